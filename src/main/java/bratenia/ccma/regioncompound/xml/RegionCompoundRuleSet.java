/*
 * Reads a region compound into a RegionCompoundLoader and writes a RegionCompound back in the same
 * layout. Scalar fields go to setters from element text. Each cluster element instead passes its
 * lowerPPM and upperPPM attributes to addCluster, which parses them as expressions. The writer
 * emits each cluster as an element with no body whose attributes hold the infix text of its two
 * bounds, so a written file reads back through the same parse.
 */
package bratenia.ccma.regioncompound.xml;

import bratenia.ccma.compounds.model.RegionCompoundLoader;
import bratenia.ccma.model.compound.RegionCompound;
import bratenia.util.output.XmlWriter;
import bratenia.util.range.DoubleRange;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

/**
 * Digester rules and writer for the region compound format.
 */
public final class RegionCompoundRuleSet extends RuleSetBase
{
    /**
     * @see org.apache.commons.digester3.RuleSet#addRuleInstances(
     *      org.apache.commons.digester3.Digester)
     */
    @Override
    public void addRuleInstances(final Digester aDigester)
    {
        aDigester.addObjectCreate("compound", RegionCompoundLoader.class.getName());
        aDigester.addCallMethod("compound/name", "setDisplayName", 0);
        aDigester.addCallMethod("compound/author", "setAuthor", 0);
        aDigester.addCallMethod("compound/uuid", "setUUID", 0);
        aDigester.addCallMethod("compound/lastSaveDateMs", "setLastSaveDateMs", 0);
        aDigester.addCallMethod("compound/magnetFreqMHz","setMagnetFrequencyMHz", 0);
        aDigester.addCallMethod("compound/pulseSequence", "setPulseSequence", 0);
        aDigester.addCallMethod("compound/optimalPHLow", "setValidPHLow", 0);
        aDigester.addCallMethod("compound/optimalPHHigh", "setValidPHHigh", 0);
        aDigester.addCallMethod("compound/comment", "setComment", 0);
        aDigester.addCallMethod("compound/compoundID", "setCCID", 0);
        // The two-argument call runs when the cluster element ends, using the parameters collected
        // from its attributes.
        aDigester.addCallMethod("compound/cluster", "addCluster", 2);
        // Parameter 0 is the lowerPPM attribute and parameter 1 is upperPPM, matching addCluster's
        // lower and upper arguments.
        aDigester.addCallParam("compound/cluster", 0, "lowerPPM");
        aDigester.addCallParam("compound/cluster", 1, "upperPPM");

        // The loader goes to add on the object below it on the stack; getCompound on it then
        // builds the RegionCompound.
        aDigester.addSetNext("compound", "add", RegionCompoundLoader.class.getName());
    }

    /**
     * Writes the region compound as XML; both arguments must be non-null.
     */
    public static void writeRegionCompound(final XmlWriter xmlWriter, final RegionCompound compound)
    {
        Preconditions.checkNotNull(xmlWriter);
        Preconditions.checkNotNull(compound);

        // A LinkedHashMap keeps entries in insertion order, here the namespace for the root tag
        // and later lowerPPM before upperPPM.
        Map attrs = Maps.newLinkedHashMap();
        attrs.put("xmlns", "bratenia:oddjob:regioncompound:1");

        xmlWriter.startTag("compound", attrs);

        attrs.clear();

        xmlWriter.writeElement("name", null, compound.getName());
        xmlWriter.writeElement("author", null, compound.getDescription());
        xmlWriter.writeElement("uuid", attrs, compound.getId().toString());
        xmlWriter.writeElement("lastSaveDateMs", attrs, Long.toString(compound.getTime()));
        xmlWriter.writeElement("magnetFreqMHz", attrs, Double.toString(compound.getRate()));
        xmlWriter.writeElement("pulseSequence", attrs, compound.getSummary());

        DoubleRange phRange = compound.getBounds();

        // The bounds are read back through setValidPHLow and setValidPHHigh.
        xmlWriter.writeElement("optimalPHLow", attrs, Double.toString(phRange.getLower().doubleValue()));
        xmlWriter.writeElement("optimalPHHigh", attrs, Double.toString(phRange.getUpper().doubleValue()));
        xmlWriter.writeElement("comment", attrs, compound.getLabel());
        xmlWriter.writeElement("compoundID", attrs, Long.toString(compound.getRevision()));

        // For a cluster whose bounds have infix "1.2" and "1.4", the output is a cluster element
        // with lowerPPM="1.2", upperPPM="1.4" and a null body.
        int clusters = compound.size();
        for (int i=0; i<clusters; i++)
        {
            // Clearing leaves exactly the two bound attributes for each cluster, with no namespace
            // or earlier values.
            attrs.clear();
            attrs.put("lowerPPM", compound.getLower(i).getInfix());
            attrs.put("upperPPM", compound.getUpper(i).getInfix());
            xmlWriter.writeElement("cluster", attrs, null);
        }

        xmlWriter.endTag("compound");
    }

    /**
     * @see org.apache.commons.digester3.RuleSetBase#getNamespaceURI()
     */
    @Override
    public String getNamespaceURI()
    {
        // Matches the xmlns written on the root by writeRegionCompound.
        return "bratenia:oddjob:regioncompound:1";
    }
}
