/*
 * Implements every SpinModelListener callback with an empty body, so a listener can extend this
 * class and override only the events it needs; any event it does not override is ignored.
 */
package bratenia.ccma.spin;

/**
 * Pretty much what would be expected for an Adapter class, this does nothing except implement the required interface
 * methods with do-nothing behavior.
 */
public class SpinModelAdapter implements SpinModelListener {


    @Override
    public void onIntensityChanged(int spinSystemIndex) {
    }

    @Override
    public void onSpinSystemInserted(int spinSystemIndex) {
    }

    @Override
    public void onSpinSystemRemoved(int spinSystemIndex) {
    }

    /**
     * The two definition indices name the pair of spin definitions that the coupling joins within
     * the given spin system.
     */
    @Override
    public void onCouplingAdded(int spinSystemIndex,
                                int definitionIndex1, int definitionIndex2) {
    }

    @Override
    public void onCouplingChanged(int spinSystemIndex,
                                  int definitionIndex1, int definitionIndex2) {
    }

    @Override
    public void onCouplingRemoved(int spinSystemIndex,
                                  int definitionIndex1, int definitionIndex2) {
    }

    @Override
    public void onSpinDefinitionInserted(int spinSystemIndex, int definitionIndex) {
    }

    @Override
    public void onSpinDefinitionRemoved(int spinSystemIndex, int definitionIndex) {
    }

    @Override
    public void onProtonsChanged(int spinSystemIndex, int definitionIndex) {
    }

    @Override
    public void onCenterChanged(int spinSystemIndex, int definitionIndex) {
    }

    /**
     * splitIndex is the position of the new split; SpinSystemModel.addSplit passes the resolved
     * index, so an append arrives as the former split count rather than -1.
     */
    @Override
    public void onSplitAdded(int spinSystemIndex,
                             int definitionIndex, int splitIndex) {
    }

    /**
     * The parameter is named defIndex here, but it carries the same definition index as the other
     * callbacks.
     */
    @Override
    public void onWidthChanged(int spinSystemIndex, int defIndex) {
    }

    @Override
    public void onSplitRemoved(int spinSystemIndex,
                               int definitionIndex, int splitIndex) {
    }

    @Override
    public void onSplitJValueChanged(int spinSystemIndex,
                                     int definitionIndex, int splitIndex) {
    }

}
