package bratenia.ccma.graph.view;

import bratenia.ccma.a.b.format.SignificantDigitsFormat;
import bratenia.ccma.application.ParameterRanges;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.chemistry.IntensityUnit;
import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.a.c.fade.MessagePanel;
import bratenia.ccma.graph.zoom.ViewBox;
import bratenia.ccma.spectrum.AcquisitionSettings;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.text.NumberFormat;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Status bar for GraphViewBase.
 */
public class GraphStatusBar extends MessagePanel {

    /**
     * The spectrometer frequency is formatted with the format of a parameter range named for pH,
     * as written here.
     */
    private static final NumberFormat freqFormat = ParameterRanges.phSpinnerRange.createFormat();
    private static final NumberFormat phFormat = ParameterRanges.pHSpinner.createFormat();

    /**
     * Current location formatters, one for X and one for Y.
     */
    private final SignificantDigitsFormat xFormatter;
    private final SignificantDigitsFormat yFormatter;

    /**
     * Listens to animations; clears status text if display is too zoomed for reasonable reading.
     */
    private GraphViewListener animationListener = null;

    /**
     * Listens to mouse events; updates status bar location label.
     */
    private MouseHandler mouseListener = null;

    /**
     * Update location when scale changes.
     */
    private StateListener spectrumListener = null;

    /**
     * Update frequency and pH labels when spectrum settings change.
     */
    private AcquisitionSettings.Listener peakListener = null;

    /**
     * Holds spectrum frequency field as seen in the status bar.
     */
    private JLabel freqLabel;

    /**
     * Holds spectrum pH field as seen in the status bar.
     */
    private JLabel phLabel;

    /**
     * Location label component.
     */
    private JLabel locationLabel;

    /**
     * Graph whose status is shown.
     */
    private final GraphViewBase graph;

    /**
     * {@link #setCursorPoint(Point)} called since last {@link #updateLocation()}.
     */
    private boolean repaintNeeded = true;

    /**
     * Last point where mouse was over graph; null if not over graph.
     */
    private Point cursorPoint = null;

    public GraphStatusBar(
            GraphViewBase graph
            ) {
        if (graph == null) throw new IllegalArgumentException();
        this.graph = graph;

        // Create number formatters.
        this.xFormatter = new SignificantDigitsFormat(1, 8);
        this.yFormatter = new SignificantDigitsFormat(1, 6);

        // Attach the listeners to the graph.
        layoutComponents();
    }

    /**
     * Clears the status bar, then removes the listeners from the graph.
     */
    @Override
    public void clear() {
        super.clear();

        removeListeners();
    }

    /**
     * Updates the location label if the cursor point changed since the last update,
     * then paints.
     */
    @Override
    public void paint(Graphics g) {
        // Recomputing only when the point changed keeps the conversions out of ordinary repaints.
        if (repaintNeeded) updateLocation();
        super.paint(g);
    }

    /**
     * Attaches listeners to the graph view and its settings.
     */
    private void layoutComponents() {

        final SpectrumView spectrumView = graph.getModel();

        // Attach a listener to clear out status for overzoom.
        this.animationListener = new EmptyGraphListener() {
            // Set on reset so the over-zoom message is cleared on the next range change.
            private boolean overZoomed = false;

            @Override
            public void onRangeChanged(ViewBox range) {
                if (overZoomed) {
                    resetText();
                    overZoomed = false;
                }
            }

            @Override
            public void onReset() {
                overZoomed = true;

                // Show message about assumed reason for display failure.
                setTextDelayed(CommonMessages.graphOverZoomedStatusBarText$);
            }

            /**
             * Show frame rates when exiting animation mode if the show-fps preference is on.
             */
            @Override
            public void onEnabledChanged(boolean animating) {
                // Frame rates are shown only when animation ends and the preference is on.
                boolean showFPS = !animating && Prefs.getBoolean("platform.graphs.animation.showfps");
                if (showFPS) {
                    int[] rates = spectrumView.getZoomController().getFrameRates();
                    setTextDelayed(CommonMessages.printf(
                            CommonMessages.graphAnimatedZoomFpsStatusBarText$,
                            rates[0], rates[1], rates[2]));
                }
            }
        };
        spectrumView.addListener(this.animationListener);

        // Attach a listener to mouse interaction events.
        this.mouseListener = new MouseHandler() {
            @Override
            public void onMouseEvent(MouseEvent event) {
                setCursorPoint(event.getPoint());
            }

            @Override
            public void onClose() {
                setCursorPoint((Point) null);
            }
        };
        spectrumView.addMouseHandler(this.mouseListener);

        // Attach a property change listener to spectrum model events.
        final GraphSettings graphSettings =
                graph.getSettings();
        this.spectrumListener = new StateListener() {
            @Override
            public void onStateChanged(ObservableState state, String key) {
                String message = null;
                if ("x_scale".equals(key)) {
                    message = CommonMessages.printf(
                            CommonMessages.graphSetXScaleStatusBarText$,
                            graphSettings.getXScale().getLabel());
                    setTextDelayed(message);
                } else if ("y_scale".equals(key)) {
                    message = CommonMessages.printf(
                            CommonMessages.graphSetYScaleStatusBarText$,
                            graphSettings.getYScale().getLabel());
                    setTextDelayed(message);
                } else if ("selreg_mode".equals(key)) {
                    if (graphSettings.isSelectionMode()) {
                        setTextDelayed(CommonMessages.graphSelectRegionStatusBarText$);
                    }
                } else if ("spctrum".equals(key)) {
                    // Clear location label when spectrum changes.
                    setCursorPoint((Point) null);
                    updateFreqLabel();
                    updatePhLabel();
                }
            }
        };
        // Registered per key; removeListeners removes it with a single call.
        graphSettings.addPropertyListener(this.spectrumListener, "x_scale");
        graphSettings.addPropertyListener(this.spectrumListener, "y_scale");
        graphSettings.addPropertyListener(this.spectrumListener, "selreg_mode");
        graphSettings.addPropertyListener(this.spectrumListener, "spctrum");

        // Attach a listener to follow changes of spectrum frequency or pH.
        peakListener = new AcquisitionSettings.Listener() {
            @Override
            public void onSettingChanged(AcquisitionSettings settings, String key) {
                if (key.equals("specfreq")) {
                    updateFreqLabel();
                } else if (key.equals("ph")) {
                    updatePhLabel();
                }
            }
        };
        graphSettings.getListenerRegistry().addListener(peakListener, "specfreq");
        graphSettings.getListenerRegistry().addListener(peakListener, "ph");
    }

    private void setCursorPoint(Point point) {
        this.cursorPoint = point;
        repaintNeeded = true;
        repaint();
    }

    /**
     * Removes all listeners.
     */
    private void removeListeners() {
        SpectrumView spectrumView = graph.getModel();
        GraphSettings graphSettings = graph.getSettings();

        // Remove animation listener.
        spectrumView.removeListener(this.animationListener);

        // Remove mouse listener.
        spectrumView.removeMouseHandler(this.mouseListener);

        // Remove the property listener.
        graphSettings.removeListener(this.spectrumListener);
        
        // Remove peak list listener
        graphSettings.getListenerRegistry().removeListener(peakListener, null);
    }

    @Override
    protected void initContent() {
        super.initContent();

        // Add total spectrum frequency to status bar.
        freqLabel = createLabel("MMMMMMMMMMM");
        addLabel(freqLabel);

        // Add spectrum pH to status bar.
        phLabel = createLabel("MMMMMMMM");
        addLabel(phLabel);

        // Set up the mouseover location readout (right aligned).
        locationLabel = createLabel("MMMMMMMMMMMMM");
        locationLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        addLabel(locationLabel);
    }

    /**
     * Converts the cursor point to data coordinates and shows it in the location label,
     * formatted to the precision of the current view.
     */
    private void updateLocation() {
        SpectrumView spectrumView = graph.getModel();
        GraphSettings graphSettings = graph.getSettings();
        FourierSpectrum spectrum = graphSettings.getSpectrum();

        // calculate points-based location
        if (cursorPoint != null && spectrum != null) {
            Point2D data = new Point2D.Double(cursorPoint.getX(), cursorPoint.getY());
            spectrumView.screenToData(data);

            // update formatters which track current unit definitions
            FrequencyUnit xUnit = graphSettings.getXScale();
            IntensityUnit yUnit = graphSettings.getYScale();

            // threshold values scaled for status bar display
            double yLowPrec = spectrum.convertUnitInverse(IntensityUnit.PTS, yUnit, spectrumView.getYScale());
            double xHighPrec = spectrum.convertScaleInverse(FrequencyUnit.PTS, xUnit, spectrumView.getXScale());

            xFormatter.setValue(xHighPrec);
            yFormatter.setValue(yLowPrec);

            // current values scaled for status bar display
            double xEffective = spectrum.convertScale(FrequencyUnit.PTS, xUnit, data.getX());
            double yEffective = spectrum.convertUnit(IntensityUnit.PTS, yUnit, data.getY());

            String value = CommonMessages.printf(CommonMessages.graphLocationStatusBarText$,
                    xFormatter.format(xEffective),
                    xUnit.getLabel(),
                    yFormatter.format(yEffective),
                    yUnit.getLabel());
            locationLabel.setText(value);
            // repaintNeeded is cleared only here, so with no spectrum or cursor the label is
            // recleared on every paint.
            repaintNeeded = false;
        } else {
            // clear it when mouse leaves graph area
            locationLabel.setText("");
        }
    }

    /**
     * Displays the spectrum frequency in status bar.
     */
    private void updateFreqLabel() {
        // Determine the current spectrum frequency.
        FourierSpectrum model = graph.getSettings().getSpectrum();

        // Update the label.
        if (model == null) {
            freqLabel.setText("");
        } else {
            double f = model.getSpecFreq();
            String s = CommonMessages.printf(CommonMessages.graphMagnetFreqStatusBarText$, freqFormat.format(f));
            freqLabel.setText(s);
        }
    }

    /**
     * Displays the spectrum pH in status bar.
     */
    private void updatePhLabel() {
        // Determine the current spectrum ph.
        FourierSpectrum model = graph.getSettings().getSpectrum();

        // Update the label.
        if (model == null) {
            phLabel.setText("");
        } else {
            // Assumes a non-null spectrum always has a pH.
            double value = model.getPhase().getValue();
            String s = CommonMessages.printf(CommonMessages.graphPHStatusBarText$, phFormat.format(value));
            phLabel.setText(s);
        }
    }
}
