package bratenia.ccma.reference.panel;

import bratenia.ccma.metacompound.MetaCompound;

/**
 * An interface to update the panel area of the Reference panel
 */
public interface CompoundObserver {
    /**
     * Called with the newly selected compound so the section can refresh what it displays.
     */
    public void updateFromCompound(MetaCompound compound);
}
