/*
 * Declares the callbacks that SpinSystemModel sends to its listeners after each change, one per
 * kind of edit. These cover spin systems inserted or removed and intensity changed, definitions
 * inserted or removed, and couplings added, changed or removed. They also cover proton count,
 * center or width changed, and splits added, removed or with a changed J value. Each callback
 * names the changed object only by indices: a spin system index, then a definition index or pair,
 * then a split index.
 */
package bratenia.ccma.spin;

/**
 * Clients who render the spin model need to know when a model object is changed in any way.
 */
public interface SpinModelListener
    {

    public void onIntensityChanged(int spinSystemIndex);


    public void onSpinSystemInserted(int spinSystemIndex);


    public void onSpinSystemRemoved(int spinSystemIndex);


    public void onSpinDefinitionInserted(int spinSystemIndex,
                                         int definitionIndex);


    /**
     * SpinSystemModel passes the index the definition held before it was removed, so it may now
     * name a different definition or none.
     */
    public void onSpinDefinitionRemoved(int spinSystemIndex,
                                        int definitionIndex);


    public void onCouplingAdded(int spinSystemIndex,
                                int definitionIndex1,
                                int definitionIndex2);


    public void onCouplingRemoved(int spinSystemIndex,
                                  int definitionIndex1,
                                  int definitionIndex2);


    public void onCouplingChanged(int spinSystemIndex,
                                  int definitionIndex1,
                                  int definitionIndex2);


    public void onProtonsChanged(int spinSystemIndex,
                                 int definitionIndex);


    public void onCenterChanged(int spinSystemIndex,
                                int definitionIndex);


    public void onWidthChanged(int spinSystemIndex,
                               int defIndex);


    public void onSplitAdded(int spinSystemIndex,
                             int definitionIndex,
                             int splitIndex);


    public void onSplitRemoved(int spinSystemIndex,
                               int definitionIndex,
                               int splitIndex);


    public void onSplitJValueChanged(int spinSystemIndex,
                                     int definitionIndex,
                                     int splitIndex);


    }
