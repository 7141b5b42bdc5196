package bratenia.ccma.library;

import java.util.List;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.Rule;
import org.apache.commons.digester3.RuleSetBase;
import org.xml.sax.Attributes;

/**
 * Digester rules of the compounds of the legacy library format: each compound, cluster and peak
 * element gives a {@link CompoundData}, {@link Group} or {@link PeakData}, added to the root list in
 * document order.
 */
final class CompoundRules extends RuleSetBase
{
    @Override
    public void addRuleInstances(final Digester digester)
    {
        digester.addObjectCreate("*/compound", CompoundData.class);
        digester.addRule("*/compound", new AddToRoot());
        digester.addCallMethod("*/compound/ccid", "setCCID", 0);
        digester.addCallMethod("*/compound/name", "setName", 0);
        digester.addCallMethod("*/compound/inchi", "setInchi", 0);
        digester.addCallMethod("*/compound/smiles", "setSmiles", 0);
        digester.addCallMethod("*/compound/molecularWeight", "setMolecularWeight", 0);
        digester.addCallMethod("*/compound/libraryConcentration", "setLibraryConcExpnMM", 0);
        // No object is created for a cluster inside a transformGroup, so this call goes to the
        // enclosing CompoundData.
        digester.addCallMethod("*/compound/transformGroup/cluster", "addClusterToCurrentTransformGroup", 0);
        // Called with no arguments when the transformGroup element ends, after all its cluster ids
        // have been added.
        digester.addCallMethod("*/compound/transformGroup", "closeCurrentTransformGroup", 0, new Class[0]);

        digester.addObjectCreate("*/compound/cluster", Group.class);
        digester.addRule("*/compound/cluster", new AddToRoot());
        digester.addCallMethod("*/compound/cluster/id", "setClusterID", 0);
        digester.addCallMethod("*/compound/cluster/floor", "setFloorExpn", 0);
        digester.addCallMethod("*/compound/cluster/ceiling", "setCeilingExpn", 0);

        digester.addObjectCreate("*/compound/cluster/peak", PeakData.class);
        digester.addRule("*/compound/cluster/peak", new AddToRoot());
        digester.addCallMethod("*/compound/cluster/peak/id", "setPeakID", 0);
        digester.addCallMethod("*/compound/cluster/peak/required", "setRequiredExpn", 0);
        digester.addCallMethod("*/compound/cluster/peak/center", "setCenterExpn", 0);
        digester.addCallMethod("*/compound/cluster/peak/height", "setHeightExpn", 0);
        digester.addCallMethod("*/compound/cluster/peak/width", "setWidthExpn", 0);
    }

    /**
     * Adds the object on top of the stack to the root list when its element starts, so that the
     * list keeps the document order (a compound before its clusters, a cluster before its peaks).
     */
    static final class AddToRoot extends Rule
    {
        @Override
        public void begin(final String namespace, final String name, final Attributes attributes)
        {
            ((List) getDigester().getRoot()).add(getDigester().peek());
        }
    }
}
