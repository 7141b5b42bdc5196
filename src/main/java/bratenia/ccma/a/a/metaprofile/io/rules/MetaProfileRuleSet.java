/*
 * Maps element paths under metaprofile/compound onto MetaProfileBuilder calls for reading, and
 * writes the same layout back from a MetaProfile. When reading, child elements end before their
 * compound, so every setter has run by the time the compound element's own rules commit it. When
 * writing, each active compound gets uuid, lastSaveDateMs and only its non-default parts, so a
 * saved file reads back as valid compounds.
 */
package bratenia.ccma.a.a.metaprofile.io.rules;

import bratenia.ccma.annotation.Annotations;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.chemistry.Concentration;
import bratenia.ccma.chemistry.ConcValue;
import bratenia.ccma.cluster.ClusterKey;
import bratenia.ccma.compound.CompoundKey;
import bratenia.util.Strings;
import bratenia.util.output.XmlWriter;

import com.google.common.collect.Maps;

import java.util.Set;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

/**
 * RuleSet for loading/saving metaprofile.xml files.
 */
public class MetaProfileRuleSet extends RuleSetBase {

    /** Constructor */
    public MetaProfileRuleSet() {
    }

    /**
     * With a count of 0, addCallMethod passes the element body text as the only argument. Each
     * addCallParam fills a parameter of the most recently registered call, from the named
     * attribute or, without one, from the body text. So each param line must follow its own method
     * line.
     */
    @Override
    public void addRuleInstances(final Digester digester) {

        digester.addCallMethod ("metaprofile/compound/uuid", "setUUID", 0);
        digester.addCallMethod ("metaprofile/compound/lastSaveDateMs", "setLastSaveDateMs", 0);

        // For example, concentrationMM with automatic="true" and body 2.5 calls
        // setConcentrationMM("2.5", "true"); without the attribute the second argument is null,
        // which the builder reads as false.
        digester.addCallMethod ("metaprofile/compound/concentrationMM", "setConcentrationMM", 2);
        digester.addCallParam  ("metaprofile/compound/concentrationMM", 0);
        digester.addCallParam  ("metaprofile/compound/concentrationMM", 1, "automatic");

        digester.addCallMethod ("metaprofile/compound/transformPPM", "addTransformPPM", 3);
        digester.addCallParam  ("metaprofile/compound/transformPPM", 0);
        // The cluster index comes from the "cluster" attribute, and the ppm from the body.
        digester.addCallParam  ("metaprofile/compound/transformPPM", 1, "cluster");
        digester.addCallParam  ("metaprofile/compound/transformPPM", 2, "automatic");

        // The marker elements call methods that take no arguments. Both highlighted and pinned set
        // the pinned annotation.
        digester.addCallMethod ("metaprofile/compound/annotations/starred", "addStarAnnotation");
        digester.addCallMethod ("metaprofile/compound/annotations/highlighted", "addPinnedAnnotation");  // read only, no longer written
        digester.addCallMethod ("metaprofile/compound/annotations/pinned", "addPinnedAnnotation");  // current
        digester.addCallMethod ("metaprofile/compound/annotations/color", "addDisplayColor", 0);

        digester.addCallMethod ("metaprofile/compound/flagged", "addFlagged");

        // Digester fires end rules in reverse order of registration, so setType and then
        // setBackupName run before commitCompound reads the name and type. Registering
        // commitCompound last would commit first and lose both.
        digester.addCallMethod ("metaprofile/compound", "commitCompound");
        digester.addCallMethod ("metaprofile/compound", "setBackupName", 1);
        digester.addCallParam  ("metaprofile/compound", 0, "backupName");
        digester.addCallMethod ("metaprofile/compound", "setType", 1);
        digester.addCallParam  ("metaprofile/compound", 0, "type");
    }


    // Returns the namespace URI.
    // This method is used to uniquely identify an XML format.
    @Override  // RuleSetBase
    public String getNamespaceURI() {
        // The same string is written as the xmlns attribute of the root element.
        return "bratenia:oddjob:metaprofile:2";
    }


    /** Writes metaProfile to output. */
    public static void writeMetaProfile(final XmlWriter output, final MetaProfile metaProfile) {
        if (output == null || metaProfile == null) {
            throw new IllegalArgumentException();
        }

        // header
        output.writeDeclaration();
        // The root element carries only the namespace attribute.
        final java.util.Map attrs = Maps.newHashMap();
        attrs.put("xmlns", "bratenia:oddjob:metaprofile:2");
        output.startTag("metaprofile", attrs);
        output.writeNewline();

        // each active compound
        final java.util.Map compoundAttrs = Maps.newHashMap();
        // Only compounds in the active set are written.
        for (final CompoundKey compound : metaProfile.getActiveSet()) {
            boolean changed = false;

            // compound attrs
            compoundAttrs.clear();
            // These attributes are what setBackupName and setType read back.
            compoundAttrs.put("backupName", compound.getName());
            compoundAttrs.put("type", compound.isPeak() ? "peak" : "region");
            output.startTag("compound", compoundAttrs);

            // normal tags
            output.writeElement("uuid", null, "" + compound.getId());
            // Written as a decimal number, which setLastSaveDateMs parses.
            output.writeElement("lastSaveDateMs", null, "" + compound.getTime());

            // concentrationMM
            final Concentration conc = metaProfile.getColor(compound);
            // An unknown concentration is left out, and the reader then keeps
            // Concentration.UNKNOWN.
            if (!conc.isUnknown()) {
                // The map is reused, so it is cleared first; otherwise backupName and type would
                // end up on this element too.
                compoundAttrs.clear();
                if (conc.isEstimated())
                    compoundAttrs.put("automatic", "true");
                output.writeElement("concentrationMM", compoundAttrs, "" + conc.getValue());
                changed = true;
            }

            // transformPPM
            final java.util.Map clusterPpms = metaProfile.getValuesFor(compound);
            for (final ClusterKey cluster : (Set<ClusterKey>) clusterPpms.keySet()) {
                final ConcValue ppm = (ConcValue) clusterPpms.get(cluster);

                if (!ppm.isUnknown()) {
                    assert cluster.getCluster().equals(compound);
                    compoundAttrs.clear();
                    // The index goes out as the cluster attribute that addTransformPPM parses.
                    compoundAttrs.put("cluster", "" + cluster.getIndex());
                    if (ppm.isAutomatic())
                        compoundAttrs.put("automatic", "true");
                    output.writeElement("transformPPM", compoundAttrs, "" + ppm.getValue());
                    changed = true;
                }
            }

            // annotations
            final Annotations annotations = metaProfile.getAnnotation(compound);
            // The annotations block is only written when it differs from the default.
            if (!annotations.isDefault()) {
                output.startTag("annotations");
                if (annotations.isStarred())
                    output.writeElement("starred", null, null);
                if (annotations.isPinned())
                    output.writeElement("pinned", null, null);
                if (annotations.getColor() != null) {
                    // getRGB includes the alpha bits, so opaque red is written as -65536, and the
                    // reader turns it back into opaque red.
                    final String rgb = "" + annotations.getColor().getRGB();
                    assert !Strings.isBlank(rgb);
                    output.writeElement("color", null, rgb);
                }
                output.endTag("annotations");
                changed = true;
            }

            // flagged
            if (metaProfile.containsMember(compound)) {
                output.writeElement("flagged", null, null);
                changed = true;
            }

            // /compound
            output.endTag("compound");
            output.writeNewline();

            // Every written compound has a concentration, a ppm, annotations or a flag, which
            // keeps it out of the builder's "boring" rejection on reload.
            assert changed;  // this compound at least was saved for a reason
        }

        // An empty profile still gets a well-formed, empty root element, plus this comment.
        if (metaProfile.getActiveCount() == 0) {
            output.writeComment("No data yet!");
            output.writeNewline();
        }

        // /metaprofile
        output.endTag("metaprofile");
        // Flushed after the closing root tag.
        output.flush();
    }

}  // end class MetaProfileRuleSet
