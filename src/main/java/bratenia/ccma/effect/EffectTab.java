package bratenia.ccma.effect;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.spectrum.AcquisitionSettings;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.effects.EffectHistory;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.metaprofile.MetaProfileCache;
import bratenia.ccma.metaprofile.MetaProfileHost;
import bratenia.ccma.graph.view.ListenerRegistry;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.chemistry.IntensityUnit;
import bratenia.ccma.processor.Processor;

import com.google.common.base.Preconditions;

/**
 * Processor state behind the effect tab. It tracks the selected and the edited
 * effect of the selected spectrum and keeps the view preferences up to date.
 */
public final class EffectTab extends MetaProfileHost {

    private boolean csiDirty = false;
    private boolean modInstalled = false;
    private int selectedEffect = -1;
    private int editedEffect = -1;

    private EffectListener effectListener;
    private AcquisitionSettings.Listener historyListener;

    public EffectTab(Processor processor) {
        super(processor);
        initListeners();
    }

    @Override
    public void dispose() {
        // The spectrum is cleared first so the selected and edited effects drop to -1 and fire
        // their changes while listeners and the history cache are still attached.
        setSpectrum((FourierSpectrum) null);
        removeListeners();
        // The history cache is disposed only after its history listener has been removed from it
        // in removeListeners.
        history.unbind();
        super.dispose();
    }

    @Override
    public void reset() {
        // The CSI flag is cleared before the superclass reset, so the "csi_dirty" change, if any,
        // fires first.
        setCsiDirty(false);
        super.reset();
    }

    /**
     * Observes user preferences, and clears the selected and edited effects
     * whenever the effect history changes. This method is invoked in the
     * constructor.
     */
    private void initListeners() {
        // EffectListener's constructor pushes the stored preferences into this tab before it
        // registers, so loading them never writes them back to the preferences.
        effectListener = new EffectListener();
        effectListener.registerListeners();

        historyListener = new AcquisitionSettings.Listener() {
            @Override
            public void onSettingChanged(AcquisitionSettings settings, String property) {
                // Any change in the effect history can shift or remove indices, so both selections
                // are cleared rather than checked. Both setters run in this order, the selected
                // effect before the edited one.
                setSelectedEffect(-1);
                setEditedEffect(-1);
            }
        };
        // This runs from the constructor, yet the history field is declared further down. Field
        // initializers run before the constructor body, so the cache already exists here.
        createProfileCache().addListener(historyListener, "effhist");
    }

    /**
     * Stops listening to the effect history and user preferences.
     * This method is invoked when this tab is disposed.
     */
    private void removeListeners() {
        effectListener.unregisterListeners();
        createProfileCache().removeListener(historyListener, null);
    }

    @Override
    public MetaProfileCache createProfileCache() {
        return history;
    }

    /**
     * Field initializers run before the constructor body, so this field is assigned by the time
     * initListeners calls createProfileCache.
     */
    private final MetaProfileCache history = new MetaProfileCache(this);

    /**
     * Returns true if there is a selected spectrum and the CSI dirty flag is
     * set.
     * 
     * @return true if a spectrum is selected and the CSI dirty flag is set
     */
    public boolean isEffectReady() {
        // Both conditions must hold: a dirty CSI flag without a spectrum does not count as ready.
        return getSpectrum() != null && csiDirty;
    }

    /**
     * @return true if the CSI settings were changed and not yet saved
     */
    public boolean isCsiDirty() {
        return csiDirty;
    }

    /**
     * Sets the CSI dirty flag.
     *
     * @param dirty
     *            The new value of the flag.
     */
    public void setCsiDirty(final boolean dirty) {
        // The change is applied through execute, and the event fires only when the value actually
        // changes, so repeated calls with the same value stay silent.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (csiDirty != dirty) {
                    csiDirty = dirty;
                    notifyListeners("csi_dirty");
                }
            }
        });
    }

    /**
     * Returns true if a modulet is installed.
     *
     * @return whether there is a modulet installed in the processor
     *
     * @see bratenia.ccma.modulet.Modulet
     */
    public boolean isModInstalled() {
        return modInstalled;
    }

    /**
     * @param isModInstalled
     *            Set <b>true</b> if a modulet is installed, or <b>false</b>
     *            otherwise.
     * @see bratenia.ccma.modulet.Modulet
     */
    public void setModInstalled(final boolean isModInstalled) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Modulet asserts this flag before install and after uninstall, so it is expected
                // to flip exactly once each way.
                if (modInstalled != isModInstalled) {
                    modInstalled = isModInstalled;
                    notifyListeners("mod_inst");
                }
            }
        });
    }

    /**
     * Returns the index of the selected effect in the selected spectrum's
     * effect history, or -1 if there is no selected effect. An index that is
     * no longer valid is reset to -1.
     *
     * @return The index of the currently selected effect, or -1.
     */
    public int getSelectedEffect() {
        // The history may have shrunk or the spectrum changed since the index was stored. A stale
        // index is reset to -1 here, so a plain getter can fire "sel_effct".
        if (!isValidEffectIndex(selectedEffect)) {
            setSelectedEffect(-1);
        }

        return selectedEffect;
    }

    /**
     * Sets the selected effect in the currently selected spectrum. This method
     * also accepts the index -1, which indicates that there should be no
     * selected effect.
     *
     * @param index
     *            The effect index to select in the currently selected
     *            spectrum, or -1.
     */
    public void setSelectedEffect(final int index) {
        // The index is checked against the spectrum selected at call time. Anything except -1 or 0
        // up to size - 1 throws IllegalArgumentException; with no spectrum, only -1 is accepted.
        Preconditions.checkArgument(isValidEffectIndex(index));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (selectedEffect != index) {
                    selectedEffect = index;
                    notifyListeners("sel_effct");
                }
            }
        });
    }

    /**
     * Returns the index of the edited effect in the selected spectrum's effect
     * history, or -1 if there is no edited effect. An index that is no longer
     * valid is reset to -1.
     * 
     * @return The index of the currently edited effect, or -1.
     */
    public int getEditedEffect() {
        // As in getSelectedEffect, a stale index is reset here, which can fire "edit_effct" from a
        // getter.
        if (!isValidEffectIndex(editedEffect)) {
            setEditedEffect(-1);
        }

        return editedEffect;
    }

    /**
     * Sets the edited effect in the currently selected spectrum. This method
     * also accepts the index -1, which indicates that there should be no
     * currently edited effect.
     *
     * @param index
     *            The effect index to edit in the currently selected spectrum,
     *            or -1.
     */
    public void setEditedEffect(final int index) {
        // Same rule as setSelectedEffect: -1, or an index below the current history size.
        Preconditions.checkArgument(isValidEffectIndex(index));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (editedEffect != index) {
                    editedEffect = index;
                    notifyListeners("edit_effct");
                }
            }
        });
    }

    /**
     * Sets the selected spectrum.
     *
     * @param datafile
     *            Set this to be the new selected spectrum.
     */
    @Override
    public void setSpectrum(FourierSpectrum datafile) {
        // The effects are cleared before the spectrum is replaced, because an index that fits the
        // old history may be out of range for the new one.
        setEditedEffect(-1);
        setSelectedEffect(-1);

        super.setSpectrum(datafile);
    }

    /**
     * Returns true if the given index is -1 or a valid index into the
     * currently selected spectrum's effect history.
     *
     * @return true if the given effect index is -1 or the effect history has
     *         the index.
     */
    private boolean isValidEffectIndex(int index) {
        boolean valid = false;
        if (index == -1) {
            valid = true; // No selection is OK.
        } else {
            FourierSpectrum datafile = getSpectrum();
            if (datafile != null) {
                EffectHistory history = datafile.getEffectHistory();
                // For example, with a history of 3 effects the valid indices are 0, 1 and 2; -2
                // and 3 are both rejected.
                valid = index >= 0 && index < history.size();
            }
        }

        return valid;
    }

    /** Same as {@link #getListenerRegistry()}: listeners on the settings of the current spectrum. */
    public ListenerRegistry getAcquisitionSettings() {
        return getListenerRegistry();
    }

    /** Same as {@link #getListenerRegistry()}. */
    public ListenerRegistry getSettingsRegistry() {
        return getListenerRegistry();
    }

    /**
     * Returns the listener registry of this object.
     * 
     * @return The history listener registry.
     * @see #createProfileCache()
     */
    @Override
    public ListenerRegistry getListenerRegistry() {
        // Listener registration goes to the history cache, so listeners added through this tab are
        // removed from the same object in removeListeners.
        return createProfileCache();
    }

    /**
     * Loads the view settings from the preferences and stores them back when
     * they change.
     *
     * @see #registerListeners()
     */
    private class EffectListener implements StateListener {
        /**
         * Creates a new listener and applies the stored preferences to this
         * tab.
         */
        public EffectListener() {
            FrequencyUnit xScaleUnit = FrequencyUnit.fromKey(Prefs.getString("processor.xscale"));
            // If the key is missing or unknown, fromKey returns null and the default unit is used
            // instead, so the scale is never set to null.
            setXScale(xScaleUnit == null ? FrequencyUnit.PPM : xScaleUnit);

            IntensityUnit yScaleUnit = IntensityUnit.fromKey(Prefs.getString("processor.yscale"));
            setYScale(yScaleUnit == null ? IntensityUnit.SI : yScaleUnit);

            setLeftShown(Prefs.getBoolean("processor.show.sidebar.left"));
            setRightShown(Prefs.getBoolean("processor.show.sidebar.right"));
            setOverviewShown(Prefs.getBoolean("processor.show.overview"));
            setStackSliderOn(Prefs.getBoolean("processor.show.stackslider"));
        }

        /**
         * Updates the preferences for this tab if vertical scale, horizontal
         * scale, sidebar visibility, overview graph visibility or stack slider
         * visibility is changed.
         *
         * @param state
         *            The origin of this event; should be this object.
         * @param property
         *            The property that has changed.
         * @see bratenia.ccma.state.StateListener#onStateChanged(bratenia.ccma.state.ObservableState, String)
         */
        @Override
        public void onStateChanged(ObservableState state, String property) {
            // The property names must match the ones registered in registerListeners exactly, or a
            // preference will silently stop being saved.
            if ("x_scale".equals(property)) {
                FrequencyUnit xScale = getXScale();
                // A null scale is not written, so the last stored key is kept.
                if (xScale != null) {
                    Prefs.setValue("processor.xscale", xScale.getKey());
                }
            } else if ("y_scale".equals(property)) {
                IntensityUnit yScale = getYScale();
                if (yScale != null) {
                    Prefs.setValue("processor.yscale", yScale.getKey());
                }
            } else if ("show_left_sidebar".equals(property)) {
                Prefs.setBoolean("processor.show.sidebar.left", isLeftShown());
            } else if ("show_right_sidebar".equals(property)) {
                Prefs.setBoolean("processor.show.sidebar.right", isRightShown());
            } else if ("shw_ovrvw".equals(property)) {
                Prefs.setBoolean("processor.show.overview", isOverviewShown());
            } else if ("shw_stck_slidr".equals(property)) {
                Prefs.setBoolean("processor.show.stackslider", isStackSliderOn());
            }
        }

        /**
         * Sets up this object to respond to these events. Any objects created
         * using this constructor should be sure to unregister listeners.
         *
         * @see #unregisterListeners()
         */
        public void registerListeners() {
            addPropertyListener(this, "x_scale");
            addPropertyListener(this, "y_scale");
            addPropertyListener(this, "show_left_sidebar");
            addPropertyListener(this, "show_right_sidebar");
            addPropertyListener(this, "shw_ovrvw");
            addPropertyListener(this, "shw_stck_slidr");
        }

        /**
         * Unregisters this object from listening to events. Users of the
         * {@link #registerListeners()} method should be sure to call this
         * method at some appropriate point in the future.
         */
        public void unregisterListeners() {
            // One call removes this listener from all six properties it was registered for.
            removeListener(this);
        }
    }
}
