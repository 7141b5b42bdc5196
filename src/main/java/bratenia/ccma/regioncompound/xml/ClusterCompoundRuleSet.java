/*
 * Maps a peak compound XML document onto a three-level builder tree and writes a PeakCompound back
 * with the same element names. The root compound creates a PeakCompoundBuilder, each cluster
 * creates a TransformBoundsBuilder, and each peak creates a PeakBuilder. The text of each leaf
 * element goes to a setter on whichever builder is on top of the Digester stack. When an element
 * ends, its builder is attached to the one below it, peaks first, then clusters, then the
 * compound. writeCompound writes the namespace that getNamespaceURI returns.
 */
package bratenia.ccma.regioncompound.xml;

import bratenia.ccma.compounds.model.PeakBuilder;
import bratenia.ccma.compounds.model.PeakCompoundBuilder;
import bratenia.ccma.compounds.model.TransformBoundsBuilder;
import bratenia.ccma.cluster.AbstractPeakCompound;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.util.output.XmlWriter;
import bratenia.util.range.DoubleRange;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

/**
 * Digester rules and writer for the peak cluster compound format.
 */
public final class ClusterCompoundRuleSet extends RuleSetBase
{
    /**
     * @see org.apache.commons.digester3.RuleSet#addRuleInstances(
     *      org.apache.commons.digester3.Digester)
     */
    @Override
    public void addRuleInstances(final Digester aDigester)
    {
        // ObjectCreate pushes a new builder when the element starts and pops it when the element
        // ends, so the leaf rules below act on it.
        aDigester.addObjectCreate("compound", PeakCompoundBuilder.class.getName());
        // A parameter count of 0 passes the element's body text as the only argument.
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
        aDigester.addCallMethod("compound/calibrationConcMM", "setCalibrationConcMM", 0);

        // Each cluster element pushes its own TransformBoundsBuilder, so the peak and bound rules
        // nested under it target that cluster.
        aDigester.addObjectCreate("compound/cluster", TransformBoundsBuilder.class.getName());
        aDigester.addCallMethod("compound/cluster/lowerTransformBoundPpm", "setLowerTransformBoundPpm", 0);
        aDigester.addCallMethod("compound/cluster/upperTransformBoundPpm", "setUpperTransformBoundPpm", 0);

        aDigester.addObjectCreate("compound/cluster/peak", PeakBuilder.class.getName());
        aDigester.addCallMethod("compound/cluster/peak/centerPpm", "setCenterPpm", 0);
        aDigester.addCallMethod("compound/cluster/peak/amplitudeSi", "setAmplitudeSi", 0);
        aDigester.addCallMethod("compound/cluster/peak/widthSw", "setWidthSw", 0);

        // SetNext fires at element end, passing the top object to the method on the object beneath
        // it; each peak is therefore added to its cluster before the cluster closes.
        aDigester.addSetNext("compound/cluster/peak", "addPeak", PeakBuilder.class.getName());
        aDigester.addSetNext("compound/cluster", "addCluster", TransformBoundsBuilder.class.getName());
        // The finished compound builder goes to add on whatever object the caller pushed before
        // parsing.
        aDigester.addSetNext("compound", "add", PeakCompoundBuilder.class.getName());

    }

    /**
     * Writes the compound as XML; both arguments must be non-null.
     */
    public static void writeCompound(final XmlWriter xmlWriter, final PeakCompound compound)
    {
        Preconditions.checkNotNull(xmlWriter);
        Preconditions.checkNotNull(compound);

        // Only the namespace goes on the root; the map is then cleared and reused as the empty
        // attribute set for the child elements.
        Map attrs = Maps.newLinkedHashMap();
        attrs.put("xmlns", "bratenia:oddjob:compound:1");

        xmlWriter.startTag("compound", attrs);

        attrs.clear();

        xmlWriter.writeElement("name", null, compound.getName());
        // The description is written as author, which the reader passes back through setAuthor.
        xmlWriter.writeElement("author", null, compound.getDescription());
        xmlWriter.writeElement("uuid", attrs, compound.getId().toString());
        xmlWriter.writeElement("lastSaveDateMs", attrs, Long.toString(compound.getTime()));
        xmlWriter.writeElement("magnetFreqMHz", attrs, Double.toString(compound.getRate()));
        xmlWriter.writeElement("pulseSequence", attrs, compound.getSummary());

        // The two bounds of this range are written as optimalPHLow and optimalPHHigh, which the
        // reader passes to setValidPHLow and setValidPHHigh.
        DoubleRange phRange = compound.getBounds();

        xmlWriter.writeElement("optimalPHLow", attrs, Double.toString(phRange.getLower().doubleValue()));
        xmlWriter.writeElement("optimalPHHigh", attrs, Double.toString(phRange.getUpper().doubleValue()));
        xmlWriter.writeElement("comment", attrs, compound.getLabel());
        xmlWriter.writeElement("compoundID", attrs, Long.toString(compound.getRevision()));
        xmlWriter.writeElement("calibrationConcMM", attrs, compound.getBaseline().getInfix());

        // size() is the cluster count; each index i then gives the cluster's floor, ceiling and
        // peak count.
        int clusters = compound.size();
        for (int i=0; i<clusters; i++)
        {
            int peaks;

            xmlWriter.startTag("cluster", attrs);

            // The cast requires the compound to be an AbstractPeakCompound, otherwise a
            // ClassCastException is thrown here.
            xmlWriter.writeElement("lowerTransformBoundPpm",
                        attrs,
                        ((AbstractPeakCompound)compound).getClusterFloor(i)
                                                        .getInfix());
            xmlWriter.writeElement("upperTransformBoundPpm",
                        attrs,
                        ((AbstractPeakCompound)compound).getClusterCeiling(i)
                                                        .getInfix());

            peaks = ((AbstractPeakCompound)compound).getPeakCount(i);
            for(int j=0; j<peaks; j++)
            {
                // Each peak is opened and closed inside its cluster, so the output nests as
                // compound/cluster/peak, matching the reading paths.
                xmlWriter.startTag("peak", attrs);

                xmlWriter.writeElement("centerPpm",
                            attrs,
                            ((AbstractPeakCompound)compound).getPeakHeight(i, j)
                                                            .getInfix());
                xmlWriter.writeElement("amplitudeSi",
                            attrs,
                            compound.getPeakPosition(i, j)
                                    .getInfix());
                xmlWriter.writeElement("widthSw",
                            attrs,
                            ((AbstractPeakCompound)compound).getPeakWidth(i, j)
                                                            .getInfix());

                xmlWriter.endTag("peak");
            }


            // The cluster is closed only after all of its peaks are written.
            xmlWriter.endTag("cluster");
        }

        xmlWriter.endTag("compound");
    }

    /**
     * @see org.apache.commons.digester3.RuleSetBase#getNamespaceURI()
     */
    @Override
    public String getNamespaceURI()
    {
        // Matches the xmlns written on the root by writeCompound.
        return "bratenia:oddjob:compound:1";
    }
}
