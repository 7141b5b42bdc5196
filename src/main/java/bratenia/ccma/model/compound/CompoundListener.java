package bratenia.ccma.model.compound;

import bratenia.ccma.compound.CellSource;
import bratenia.util.expression.Expression;

/**
 * A listener for changes to the clusters of a compound
 * 
 */
public interface CompoundListener extends CellSource
{
    /**
     * Indication that a cluster was inserted or removed
     * 
     * @param index Cluster index
     * @param enabled true if inserted, false if removed
     */
    public void onClusterToggled(int index, boolean enabled);

    /**
     * Called when the functions associated with clusters changes
     * 
     * @param index The cluster that has changed functions
     * @param lower The replacement lower function (null if no change)
     * @param upper The replacement upper function (null if no change)
     */
    public void onFunctionsChange(int index, Expression lower, Expression upper);
}
