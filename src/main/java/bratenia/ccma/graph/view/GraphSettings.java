package bratenia.ccma.graph.view;

import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.chemistry.IntensityUnit;
import bratenia.ccma.document.command.DocumentState;
import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.spectrum.FourierSpectrum;

public abstract class GraphSettings extends DocumentState {

    /**
     * Start with no data ('empty' drawing mode).
     */
    private static final FourierSpectrum defaultSpectrum = null;

    /**
     * Start with PPM display as default.
     */
    private static final FrequencyUnit defaultXScale = FrequencyUnit.PPM;

    /**
     * Start with SI units display by default.
     */
    private static final IntensityUnit defaultYScale = IntensityUnit.SI;

    /**
     * Current spectrum that is being displayed, or null if no spectrum.
     */
    private FourierSpectrum spectrum = defaultSpectrum;

    /**
     * Selection mode is on or off.
     */
    private boolean selectionMode = false;

    /**
     * When this turns false, selection mode is also switched off.
     */
    private boolean selectionEnabled = true;

    /**
     * Display scale in X units.
     */
    private FrequencyUnit xScale = defaultXScale;

    /**
     * Display scale in Y units.
     */
    private IntensityUnit yScale = defaultYScale;

    /**
     * Whether the user may drag items of the graph.
     */
    private boolean interactive = true;

    /**
     * Whether overview is currently shown.
     */
    private boolean overviewShown = true;

    public GraphSettings(GraphViewBase graph) {
        super(graph);
    }

    /**
     * Clears all data in this state graph for release.
     */
    @Override
    public void reset() {
        // Reset spectrum and mode.
        setSpectrum(defaultSpectrum);
        setSelectionMode(false);
        setSelectionEnabled(true);

        super.reset();
    }

    /**
     * Whether the selection mode is on.
     *
     * @return true iff selection mode is currently on.
     */
    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Set the specified selection mode.
     *
     * @param isEnabled
     *        true iff selection mode is to be enabled.
     */
    public void setSelectionMode(boolean isEnabled) {
        final boolean mode = isEnabled;
        // The change is applied on the UI thread and notifies only when the value really changes.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (selectionMode != mode) {
                    selectionMode = mode;
                    notifyListeners("selreg_mode");
                }
            }
        });
    }

    public boolean isSelectionEnabled() {
        return selectionEnabled;
    }

    public void setSelectionEnabled(boolean enabled) {
        final boolean enbld = enabled;
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (selectionEnabled != enbld) {
                    selectionEnabled = enbld;
                    notifyListeners("selreg_mode_enbld");
                    if (!enbld) {
                        // Disabling selection also forces selection mode off, which fires its own
                        // notification.
                        setSelectionMode(false);
                    }
                }
            }
        });
    }

    /**
     * <pre>
     *
     * Whether an overview window is displayed in the graph area.  With this value
     * set to true, overview is displayed.  Initially the value is true.
     * </pre>
     */
    public boolean isOverviewShown() {
        return overviewShown;
    }

    /**
     * See {@link #isOverviewShown()}.
     */
    public void setOverviewShown(boolean overviewShown) {
        final boolean state = overviewShown;
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Qualified because the parameter shadows the field.
                if (GraphSettings.this.overviewShown != state) {
                    GraphSettings.this.overviewShown = state;
                    notifyListeners("shw_ovrvw");
                }
            }
        });
    }

    /**
     * Gets the active frequency scale property.
     * @return the frequency scale unit, not null.
     */
    public FrequencyUnit getXScale() {
        assert (xScale != null);
        return xScale;
    }

    /**
     * @param scaleUnit
     *            the frequency scale unit to use, not null.
     */
    public void setXScale(final FrequencyUnit scaleUnit) {
        if (scaleUnit == null) throw new IllegalArgumentException();

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FrequencyUnit newScale;
                // The points unit is only available in debug mode; otherwise it falls back to PPM.
                if (scaleUnit == FrequencyUnit.PTS && !UiHelper.isDebugMode()) {
                    newScale = FrequencyUnit.PPM;
                } else {
                    newScale = scaleUnit;
                }

                if (newScale.equals(xScale) == false) {
                    xScale = newScale;

                    notifyListeners("x_scale");
                }
            }
        });
    }

    /**
     * @return the intensity scale unit, not null.
     */
    public IntensityUnit getYScale() {
        assert (yScale != null);
        return yScale;
    }

    /**
     * See {@link #setXScale(FrequencyUnit)}.
     */
    public void setYScale(final IntensityUnit scaleUnit) {
        if (scaleUnit == null) throw new IllegalArgumentException();

        // begin run block
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IntensityUnit newScale;
                // As with X, the points unit falls back to SI outside debug mode.
                if (scaleUnit == IntensityUnit.PTS && !UiHelper.isDebugMode()) {
                    newScale = IntensityUnit.SI;
                } else {
                    newScale = scaleUnit;
                }

                if (newScale.equals(yScale) == false) {
                    yScale = newScale;

                    notifyListeners("y_scale");
                }
            }
        });
    }

    public void setSpectrum(final FourierSpectrum s) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Compared by identity: a different but equal spectrum object still notifies.
                if (spectrum != s) {
                    spectrum = s;

                    notifyListeners("spctrum");
                }
            }
        });
    }

    /**
     * Returns the current spectrum model associated with this graph view, or null if none.
     *
     * @return spectrum model.
     */
    public FourierSpectrum getSpectrum() {
        return spectrum;
    }

    /**
     * @return true iff the user may drag items of the graph: it is interactive and user input is
     *         enabled.
     */
    public boolean isInteractive() {
        return interactive && isUserInputEnabled();
    }

    public void setInteractive(final boolean interactive) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (GraphSettings.this.interactive != interactive) {
                    GraphSettings.this.interactive = interactive;
                    notifyListeners("interactive");
                }
            }
        });
    }

    public abstract ListenerRegistry getListenerRegistry();
}
