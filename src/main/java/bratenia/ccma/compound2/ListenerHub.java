package bratenia.ccma.compound2;

import bratenia.ccma.graph.view.ListenerRegistry;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.cluster.AbstractPeakCompound;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.cluster.PeakCompoundListener;
import bratenia.ccma.model.compound.CompoundListener;
import bratenia.ccma.model.compound.RegionCompound;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * ListenerHub manages compound listeners on behalf of SelectionController.
 */
public final class ListenerHub extends ListenerRegistry {

    // -- Fields ----------------------------------------------------------------------------

    private final SelectionController controller;
    private Compound currentCompound = null;
    /**
     * Each map records the fireEvents flag a listener was added with, so the same flag can be
     * passed again when the listener is moved to the next compound. Adding the same listener twice
     * keeps one entry with the latest flag.
     */
    private final Map<CompoundObserver, Boolean> mixedListeners = Maps.newHashMap();
    private final Map<PeakCompoundListener, Boolean> peakListeners = Maps.newHashMap();
    private final Map<CompoundListener, Boolean> clusterListeners = Maps.newHashMap();

    // -- Construction ----------------------------------------------------------------------

    /**
     * Creates a new ListenerHub that is bound to the given controller.
     * 
     * @param controller the controller that is listened on behalf of.
     */
    ListenerHub(SelectionController controller) {
        super(controller);
        this.controller = controller;
        watchProperty("compound");
    }

    // -- Operations ------------------------------------------------------------------------

    /**
     * Unbinds this listener from the controller.
     */
    @Override
    public void unbind() {
        currentCompound = null;
        // Every registered listener is expected to have been removed before unbinding; the maps
        // are still cleared so that no listener survives when assertions are disabled.
        assert mixedListeners.isEmpty() && peakListeners.isEmpty() && clusterListeners.isEmpty();
        mixedListeners.clear();
        peakListeners.clear();
        clusterListeners.clear();
        super.unbind();
    }

    /**
     * Responds to property changes.
     * 
     * @param propertyID the identify of the property.
     * @return <code>true</code> if the property was processed; <code>false</code> otherwise.
     */
    @Override
    protected boolean handleProperty(String propertyID) {
        boolean handled = super.handleProperty(propertyID);
        // A compound change must move the remembered listeners from the old compound to the new
        // one, so rebinding happens here regardless of what the superclass did.
        if ("compound".equals(propertyID)) {
            rebind();
            handled = true;
        }
        return handled;
    }

    /**
     * Adds the specified compound listener to the controller's compound, if any. The listener is also remembered and will be transferred to the
     * next compound.
     * 
     * @param o the listener to add.
     * @param fireEvents flag passed to the compound along with the listener.
     */
    public synchronized void addListener(CompoundObserver o, boolean fireEvents) {
        if (o != null) {
            // The listener is remembered even when there is no compound yet, so it is attached as
            // soon as one is set.
            mixedListeners.put(o, fireEvents);
            Compound compound = controller.getCompound();
            if (compound != null) {
                // A mixed listener implements both listener types, so it is attached to either
                // kind of compound.
                if (compound.isPeak()) {
                    PeakCompound peakCompound = (PeakCompound) compound;
                    ((AbstractPeakCompound) peakCompound).addListener(o, fireEvents);
                } else if (compound.isRegion()) {
                    RegionCompound regionCompound = (RegionCompound) compound;
                    regionCompound.addListener(o, fireEvents);
                }
            }
        }
    }

    /**
     * Removes the specified compound listener from the controller's compound, if any. The listener is also removed from future compounds.
     * 
     * @param o the listener to remove.
     */
    public synchronized void removeListener(CompoundObserver o) {
        if (o != null) {
            // Removing from the map first keeps the listener from being carried forward even if
            // there is no current compound.
            mixedListeners.remove(o);
            Compound compound = controller.getCompound();
            if (compound != null) {
                if (compound.isPeak()) {
                    PeakCompound peakCompound = (PeakCompound) compound;
                    ((AbstractPeakCompound) peakCompound).removeListener(o);
                } else if (compound.isRegion()) {
                    RegionCompound regionCompound = (RegionCompound) compound;
                    regionCompound.removeListener(o);
                }
            }
        }
    }

    /**
     * Adds the specified listener to the controller's compound, if any. The listener is also remembered and will be transferred to the next
     * compound.
     * 
     * @param o the listener to add.
     * @param fireEvents flag passed to the compound along with the listener.
     */
    public synchronized void addPeakListener(PeakCompoundListener o, boolean fireEvents) {
        if (o != null) {
            peakListeners.put(o, fireEvents);
            Compound compound = controller.getCompound();
            // Peak listeners are only attached to peak compounds; while a region compound is
            // current they are just remembered.
            if (compound != null && compound.isPeak()) {
                PeakCompound peakCompound = (PeakCompound) compound;
                ((AbstractPeakCompound) peakCompound).addListener(o, fireEvents);
            }
        }
    }

    /**
     * Removes the specified listener from the controller's compound, if any. The listener is also removed from future compounds.
     * 
     * @param o the listener to remove.
     */
    public synchronized void removePeakListener(PeakCompoundListener o) {
        if (o != null) {
            peakListeners.remove(o);
            Compound compound = controller.getCompound();
            if (compound != null && compound.isPeak()) {
                PeakCompound peakCompound = (PeakCompound) compound;
                ((AbstractPeakCompound) peakCompound).removeListener(o);
            }
        }
    }

    /**
     * Adds the specified listener to the controller's compound, if any. The listener is also remembered and will be transferred to the next
     * compound.
     * 
     * @param o the listener to add.
     * @param fireEvents flag passed to the compound along with the listener.
     */
    public synchronized void addClusterListener(CompoundListener o, boolean fireEvents) {
        if (o != null) {
            clusterListeners.put(o, fireEvents);
            Compound compound = controller.getCompound();
            // Cluster listeners are only attached to region compounds; while a peak compound is
            // current they are just remembered.
            if (compound != null && compound.isRegion()) {
                RegionCompound regionCompound = (RegionCompound) compound;
                regionCompound.addListener(o, fireEvents);
            }
        }
    }

    /**
     * Removes the specified listener from the controller's compound, if any. The listener is also removed from future compounds.
     * 
     * @param o the listener to remove.
     */
    public synchronized void removeClusterListener(CompoundListener o) {
        if (o != null) {
            clusterListeners.remove(o);
            Compound compound = controller.getCompound();
            if (compound != null && compound.isRegion()) {
                RegionCompound regionCompound = (RegionCompound) compound;
                regionCompound.removeListener(o);
            }
        }
    }

    /**
     * Rebinds to the new compound and copies forward the desired listeners.
     */
    private synchronized void rebind() {
        // Unbind the current compound, if any.
        if (currentCompound != null && currentCompound.isPeak()) {
            // Listeners are detached from the compound that was last bound here, not from the
            // controller's current one, which has already changed by the time this runs.
            PeakCompound peakCompound = (PeakCompound) currentCompound;
            for (CompoundObserver o : mixedListeners.keySet()) {
                ((AbstractPeakCompound) peakCompound).removeListener(o);
            }
            for (PeakCompoundListener o : peakListeners.keySet()) {
                ((AbstractPeakCompound) peakCompound).removeListener(o);
            }
        }
        if (currentCompound != null && currentCompound.isRegion()) {
            RegionCompound regionCompound = (RegionCompound) currentCompound;
            for (CompoundObserver o : mixedListeners.keySet()) {
                regionCompound.removeListener(o);
            }
            for (CompoundListener o : clusterListeners.keySet()) {
                regionCompound.removeListener(o);
            }
        }

        // Bind the new compound and transfer the desired listeners.
        Compound compound = controller.getCompound();
        // The flag stored with each listener is reused so it behaves the same on every compound it
        // is moved to.
        if (compound != null && compound.isPeak()) {
            PeakCompound peakCompound = (PeakCompound) compound;
            for (CompoundObserver o : mixedListeners.keySet()) {
                ((AbstractPeakCompound) peakCompound).addListener(o, mixedListeners.get(o));
            }
            for (PeakCompoundListener o : peakListeners.keySet()) {
                ((AbstractPeakCompound) peakCompound).addListener(o, peakListeners.get(o));
            }
        }
        if (compound != null && compound.isRegion()) {
            RegionCompound regionCompound = (RegionCompound) compound;
            for (CompoundObserver o : mixedListeners.keySet()) {
                regionCompound.addListener(o, mixedListeners.get(o));
            }
            for (CompoundListener o : clusterListeners.keySet()) {
                regionCompound.addListener(o, clusterListeners.get(o));
            }
        }
        // Recorded last so the next rebind knows which compound to detach the listeners from; a
        // null compound leaves nothing attached.
        currentCompound = compound;
    }

}
