/*
 * Reads a flat compound element into a CompoundletBuilder and writes a Compoundlet back in the
 * same layout under the compoundlet:2 namespace. Each leaf element's text goes to one builder
 * setter, and the builder is then passed to add on the object below it on the Digester stack.
 * Unlike the region and cluster formats, this one carries a type element and has no clusters.
 */
package bratenia.ccma.regioncompound.xml;

import bratenia.ccma.compounds.model.CompoundletBuilder;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.compoundset.store.Compoundlet;
import bratenia.util.output.XmlWriter;
import bratenia.util.range.DoubleRange;

import com.google.common.collect.Maps;

import java.util.Map;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

public class CompoundRuleSet extends RuleSetBase
{
    @Override
    public void addRuleInstances(final Digester aDigester)
    {
        // type is read as plain text; writeCompoundlet writes either "peak" or "region" there.
        aDigester.addObjectCreate("compound", CompoundletBuilder.class.getName());

        aDigester.addCallMethod("compound/name", "setDisplayName", 0);
        aDigester.addCallMethod("compound/type", "setType", 0);
        aDigester.addCallMethod("compound/author", "setAuthor", 0);
        aDigester.addCallMethod("compound/uuid", "setUUID", 0);
        aDigester.addCallMethod("compound/lastSaveDateMs", "setLastSaveDateMs", 0);
        aDigester.addCallMethod("compound/magnetFreqMHz","setMagnetFrequencyMHz", 0);
        aDigester.addCallMethod("compound/pulseSequence", "setPulseSequence", 0);
        aDigester.addCallMethod("compound/optimalPHLow", "setValidPHLow", 0);
        aDigester.addCallMethod("compound/optimalPHHigh", "setValidPHHigh", 0);
        aDigester.addCallMethod("compound/comment", "setComment", 0);
        aDigester.addCallMethod("compound/compoundID", "setCCID", 0);

        // set reference to parent
        aDigester.addSetNext("compound", "add", CompoundletBuilder.class.getName());
    }

    /**
     * Writes the compoundlet as XML.
     *
     * @throws IllegalArgumentException if either argument is null
     */
    public static void writeCompoundlet(final XmlWriter out, final Compoundlet c)
    {
        // A null argument writes nothing and throws, so no partly written root tag is left in the
        // output.
        if ((out != null) && (c != null))
        {
            // The map holds only the namespace for the root tag and is then cleared, so it serves
            // as an empty attribute set for the child elements.
            Map map = Maps.newHashMap();
            map.put("xmlns", "bratenia:oddjob:compoundlet:2");

            out.startTag("compound", map);

            map.clear();
            // uuid and lastSaveDateMs come from the key; all other values are read from the
            // compoundlet itself.
            CompoundKey key   = c.getKey();
            DoubleRange range = c.getBounds();

            out.writeElement("name", map, c.getName());
            // Any compoundlet for which isPeak is false is written as "region".
            if (c .isPeak())
            {
                out.writeElement("type", map, "peak");
            }
            else
            {
                out.writeElement("type", map, "region");
            }
            out.writeElement("author", map, c.getDescription());
            out.writeElement("uuid", map, key.getId().toString());
            out.writeElement("lastSaveDateMs", map, Long.toString(key.getTime()));
            out.writeElement("magnetFreqMHz", map, Double.toString(c.getRate()));
            out.writeElement("pulseSequence", map, c.getSummary());
            // The two bounds of the range become optimalPHLow and optimalPHHigh, which are read
            // back through setValidPHLow and setValidPHHigh.
            out.writeElement("optimalPHLow", map, Double.toString(range.getLower().doubleValue()));
            out.writeElement("optimalPHHigh", map, Double.toString(range.getUpper().doubleValue()));
            out.writeElement("comment", map, c.getLabel());
            out.writeElement("compoundID", map, Long.toString(c.getRevision()));

            out.endTag("compound");

        }
        else
        {
            throw new IllegalArgumentException("received null params!");
        }
    }

    /**
     * @see org.apache.commons.digester3.RuleSetBase#getNamespaceURI()
     */
    @Override
    public String getNamespaceURI()
    {
        // Must match the xmlns written on the root by writeCompoundlet.
        return "bratenia:oddjob:compoundlet:2";
    }
}
