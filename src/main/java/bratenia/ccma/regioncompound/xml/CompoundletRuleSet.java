/*
 * Reads the compoundlet:1 layout into the same CompoundletBuilder used for compoundlet:2, under a
 * compoundlet root and with older element names such as validPHLow and ccid. No writer exists
 * here, so this format is read only.
 */
package bratenia.ccma.regioncompound.xml;

import bratenia.ccma.compounds.model.CompoundletBuilder;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

public class CompoundletRuleSet extends RuleSetBase
{
    @Override
    public void addRuleInstances(final Digester aDigester)
    {
        aDigester.addObjectCreate("compoundlet", CompoundletBuilder.class.getName());

        // Both backupname and displayname go to setDisplayName, one call per element in document
        // order.
        aDigester.addCallMethod("compoundlet/backupname", "setDisplayName", 0);
        aDigester.addCallMethod("compoundlet/displayname", "setDisplayName", 0);
        aDigester.addCallMethod("compoundlet/author", "setAuthor", 0);
        aDigester.addCallMethod("compoundlet/uuid", "setUUID", 0);
        aDigester.addCallMethod("compoundlet/lastSaveDateMs", "setLastSaveDateMs", 0);
        aDigester.addCallMethod("compoundlet/magnetFreqMHz","setMagnetFrequencyMHz", 0);
        aDigester.addCallMethod("compoundlet/pulseSequence", "setPulseSequence", 0);
        aDigester.addCallMethod("compoundlet/validPHLow", "setValidPHLow", 0);
        aDigester.addCallMethod("compoundlet/validPHHigh", "setValidPHHigh", 0);
        aDigester.addCallMethod("compoundlet/comment", "setComment", 0);
        // ccid maps to the same setter as compoundID in the version 2 layout.
        aDigester.addCallMethod("compoundlet/ccid", "setCCID", 0);

        // set reference to parent
        aDigester.addSetNext("compoundlet", "add", CompoundletBuilder.class.getName());
    }

    /**
     * @see org.apache.commons.digester3.RuleSetBase#getNamespaceURI()
     */
    @Override
    public String getNamespaceURI()
    {
        // Version 1 namespace; CompoundRuleSet handles version 2 with the same builder.
        return "bratenia:oddjob:compoundlet:1";
    }
}
