/*
 * Builds the text lines of a status overlay drawn over the spectrum graph, reading every value
 * fresh from the controller's simulation model. onUpdate fills up to three labels: the selected
 * spin system when the model has more than one, the selected spin definitions, and the ppm center
 * of that selection converted to the model's current x scale. getExtraStatus adds a summed-area
 * line computed from the cached simulation results over the visible point range. A property
 * listener, a spin-model listener and a mouse enter/exit listener all react by calling invalidate
 * and repainting the view. The constructor registers the three listeners, and dispose must be
 * called to remove them again.
 */
package bratenia.ccma.j.overlay;

import bratenia.ccma.canvas.interaction.CanvasItem;
import bratenia.ccma.canvas.interaction.GraphPanelListener;
import bratenia.ccma.canvas.interaction.NullInteractionListener;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.desktop.PeakProfile;
import bratenia.ccma.engine.simulation.analytic.ExerciseRecord;
import bratenia.ccma.a.b.format.UnitDecimalFormat;
import bratenia.ccma.j.coupling.ResultCache;
import bratenia.ccma.j.coupling.Simulator;
import bratenia.ccma.overlay2.OverlayStatusPanel;
import bratenia.ccma.simulator.SimulatorMessages;
import bratenia.ccma.simulator.SimulatorController;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.spin.SpinModelAdapter;
import bratenia.ccma.spin.SpinModelListener;
import bratenia.ccma.spin.ValidatedSpinModel;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.util.range.DoubleRange;

import com.google.common.base.Preconditions;

import java.awt.event.MouseEvent;
import java.util.SortedSet;

/**
 * Paints status lines in the graph. They contain the selected spin system, the
 * selected spin definitions, their center and the summed area.
 */
final class GraphStatusLines extends OverlayStatusPanel {
    /**
     * Source of the model, the view and the view manager; no status value is cached here, so each
     * update reads the current state through it.
     */
    private final SimulatorController host;
    /**
     * Shared by every center line; appendCenterLine resets its unit to the model's x scale before
     * each format call.
     */
    private final UnitDecimalFormat ppmFormatter = new UnitDecimalFormat(FrequencyUnit.PPM);

    /**
     * Listens to data model changes and updates the lines.
     */
    private StateListener dataListener = null;
    /**
     * A RepaintListener on the model's spin-model listener list; it stays null until addListeners
     * runs.
     */
    private SpinModelListener spectrumListener = null;
    /**
     * Repaints only when the pointer enters or leaves one of the peak tools accepted by
     * isSelectionTarget.
     */
    private GraphPanelListener mouseListener = null;

    /**
     * Constructs an instance of a line painter.
     * 
     * @param host a controller
     * @throws NullPointerException if {@code host} is {@code null}
     */
    GraphStatusLines(final SimulatorController host) {
        super(host);

        Preconditions.checkNotNull(host);
        this.host = host;

        // Calls removeListeners first, so the listener fields are still null on the first
        // removal. It then builds and registers fresh listeners.
        addListeners();
        setOverlayMode(true);
    }

    /**
     * De-registers listeners.
     */
    @Override
    public void dispose() {
        // Unregisters the three listeners added by addListeners before the superclass disposes.
        removeListeners();
        super.dispose();
    }

    private void addListeners() {
        removeListeners();
        final Simulator model = host.getSimulationModel();

        // The same listener object serves all six property keys below and does the same work for
        // every key, ignoring which one changed.
        dataListener = new StateListener() {
            @Override
            public void onStateChanged(final ObservableState state, final String key) {
                invalidate();
                getView().repaint();
            }
        };
        model.addPropertyListener(dataListener, "sim");
        model.addPropertyListener(dataListener, "spinsys");
        model.addPropertyListener(dataListener, "sel_defs");
        model.addPropertyListener(dataListener, "x_scale");
        model.addPropertyListener(dataListener, "spctrum");
        model.addPropertyListener(dataListener, "mag_frq");

        spectrumListener = new RepaintListener();
        // The spin-model listener list belongs to the same model that the property listener was
        // added to above.
        host.getSimulationModel().getListener().addListener(spectrumListener);

        mouseListener = new MouseRepaintListener();
        getView().addListener(mouseListener);
    }

    private void removeListeners() {
        final Simulator model = host.getSimulationModel();

        // The property listener was added under six keys, and it is taken off with this single
        // call.
        model.removeListener(dataListener);
        model.getListener().removeListener(spectrumListener);
        getView().removeListener(mouseListener);
    }

    @Override
    protected String getExtraStatus() {
        // Stays null unless a spin system, a spectrum and a visible range in points are all
        // present.
        String result = null;

        final Simulator model = host.getSimulationModel();
        final ResultCache view = model.getSpinTracker();
        final ValidatedSpinModel def = model.getSpinSystem();
        final FourierSpectrum spectrum = model.getSpectrum();
        // The visible range is taken in points (PTS), the same unit as the signal centers passed
        // to PeakProfile.evaluate below.
        final DoubleRange range = host.getViewManager().toPixelRange(FrequencyUnit.PTS);
        if (def != null && spectrum != null && range != null) {
            double area = 0.0;

            // Every cached result index i is paired with def.getIntensity(i), so cache entries and
            // spin systems share one index.
            for (int i = 0; i < view.getSpectrumCount(); i++) {
                final ExerciseRecord data = view.getCachedEntry(i);
                // Per-system height scale: intensity times the spectrum's point width, e.g.
                // intensity 2.0 and width 0.5 give 1.0, which then multiplies each line amplitude.
                final double intensity =
                          def.getIntensity(i) * spectrum.widthPoint();
                for (int iSplit = 0; iSplit < data.getPeakCount(); iSplit++) {
                    final int iPoint = data.getSignalCount(iSplit);
                    final double jValue = data.getPeakWidth(iSplit);
                    for (int iLine = 0; iLine < iPoint; iLine++) {
                        final double height = intensity * data.getSignalAmplitude(iSplit, iLine);
                        final double center = data.getSignalCenter(iSplit, iLine);
                        // Each line of each split adds its profile, evaluated with the split's
                        // peak width and clipped to the visible lower and upper bounds, so only
                        // what is on screen counts.
                        area += PeakProfile.evaluate(height, center, jValue, range.getLower()
                                .doubleValue(), range.getUpper().doubleValue());
                    }
                }
            }

            // The raw sum is divided by the spectrum resolution before formatting; for example, a
            // sum of 50.0 at resolution 10 prints as 5.0.
            final double areaTru = area / spectrum.resolution();
            result = SimulatorMessages.printf(SimulatorMessages.graphStatusLinesSumlineAreaText$, 
                                            formatValue(areaTru));
        }

        return result;
    }

    @Override
    protected void onUpdate() {
        // Each append method takes the next free label index and returns the one after its line,
        // so skipped lines leave no gaps: with a single spin system the definitions line lands at
        // 0 and the center line at 1.
        appendCenterLine(appendSpinDefsLine(appendSpinSystemLine(0)));
    }

    private int appendSpinSystemLine(final int iLine) {
        int result = iLine;

        final Simulator model = host.getSimulationModel();

        final FourierSpectrum spectrum = model.getSpectrum();
        final ValidatedSpinModel def = model.getSpinSystem();
        final int allSelected = model.getSelectedDefs().size();
        if (spectrum != null && def != null && allSelected > 0) {
            // Besides a non-empty definition selection, this line needs more than one spin system
            // and a selected spin index of zero or more.
            if (def.getSpinSystemCount() > 1 && model.getSelectedSpin() >= 0) {
                final int iSpin = model.getSelectedSpin();
                setLabel(
                        SimulatorMessages.printf(SimulatorMessages.graphStatusLinesSpinSystemText$, 
                                iSpin), result++);
            }
        }

        return result;
    }

    private int appendSpinDefsLine(final int iLine) {
        int result = iLine;

        final Simulator model = host.getSimulationModel();
        final FourierSpectrum spectrum = model.getSpectrum();
        final ValidatedSpinModel def = model.getSpinSystem();
        final SortedSet<Integer> allSelected = model.getSelectedDefs();
        final int numSelected = allSelected.size();
        if (spectrum != null && def != null && numSelected > 0 && numSelected > 0) {
            String text = null;
            // One selected definition prints its own index as the first element of the sorted set;
            // several print their count, e.g. {1, 4, 7} gives the plural text with 3.
            if (numSelected == 1) {
                text =
                       SimulatorMessages.printf(SimulatorMessages.singular(SimulatorMessages.graphStatusLinesSpinDefsText$),
                               allSelected.first()); 
            } else if (numSelected > 1) {
                text =
                       SimulatorMessages.printf(SimulatorMessages.plural(SimulatorMessages.graphStatusLinesSpinDefsText$),
                               Integer.valueOf(numSelected)); 
            }

            // The text is set at this point, because the count is at least one and both branches
            // above cover that.
            setLabel(text, result++);
        }

        return result;
    }

    private int appendCenterLine(final int iLine) {
        int result = iLine;

        final Simulator model = host.getSimulationModel();
        final FourierSpectrum spectrum = model.getSpectrum();
        final ValidatedSpinModel def = model.getSpinSystem();
        final int iSpin = model.getSelectedSpin();
        final SortedSet<Integer> allSelected = model.getSelectedDefs();
        final int numSelected = allSelected.size();

        if (spectrum != null && def != null && numSelected > 0) {
            double center;
            // One definition uses its own center; several use the midpoint of the lowest and
            // highest centers, e.g. 1.2, 3.0 and 2.5 give 3.0 - 1.8 / 2 = 2.1.
            if (numSelected == 1) {
                center = def.getCenterPpm(iSpin, allSelected.first());
            } else {
                // -Double.MAX_VALUE is the lowest finite double, so the first center replaces it;
                // Double.MIN_VALUE would be the smallest positive value instead.
                double iMax = -Double.MAX_VALUE;
                double iMin = Double.MAX_VALUE;

                for (final int iDef : allSelected) {
                    final double irf = def.getCenterPpm(iSpin, iDef);
                    iMax = Math.max(iMax, irf);
                    iMin = Math.min(iMin, irf);
                }
                center = iMax - (iMax - iMin) / 2;
            }

            ppmFormatter.setValue(model.getXScale());
            // Converts the ppm center into the model's x scale, the same unit the formatter was
            // just set to and whose symbol is printed.
            final double centerUnit = spectrum.convertScale(FrequencyUnit.PPM, model.getXScale(),
                                                            center);
            String msg = SimulatorMessages.graphStatusLinesCenterText$;
            // The plural wording is chosen when more than one definition is selected, which is the
            // case where the value is a midpoint.
            msg = SimulatorMessages.pluralize(msg, numSelected > 1);
            setLabel(SimulatorMessages.printf(msg, ppmFormatter.format(centerUnit), model.getXScale().getSymbol()), result++);
        }

        return result;
    }

    /**
     * Only these three overlay types trigger a repaint on mouse enter or exit.
     */
    private final boolean isSelectionTarget(final CanvasItem type) {
        return type instanceof PeakPicker || type instanceof TriangleOverlay
                || type instanceof SingleSpinOverlay;
    }

    /**
     * Every spin-model event overridden here, whether it concerns widths, splits, J values,
     * systems, definitions, intensity, protons, couplings or centers, invalidates and repaints;
     * events not overridden keep the SpinModelAdapter behavior.
     */
    private final class RepaintListener extends SpinModelAdapter {
        @Override
        public void onWidthChanged(final int iSpin, final int iDef) {
            invalidate();
            getView().repaint();
        }

        @Override
        public void onSplitRemoved(final int iSpin, final int iDef, final int iSplit) {
            invalidate();
            getView().repaint();
        }

        @Override
        public void onSplitJValueChanged(final int iSpin, final int iDef, final int iSplit) {
            invalidate();
            getView().repaint();
        }

        @Override
        public void onSplitAdded(final int iSpin, final int iDef, final int iSplit) {
            invalidate();
            getView().repaint();
        }

        @Override
        public void onSpinSystemRemoved(final int iSpin) {
            invalidate();
            getView().repaint();
        }

        @Override
        public void onSpinSystemInserted(final int iSpin) {
            invalidate();
            getView().repaint();
        }

        @Override
        public void onSpinDefinitionRemoved(final int iSpin, final int iDef) {
            invalidate();
            getView().repaint();
        }

        @Override
        public void onSpinDefinitionInserted(final int iSpin, final int iDef) {
            invalidate();
            getView().repaint();
        }

        @Override
        public void onIntensityChanged(final int iSpin) {
            invalidate();
            getView().repaint();
        }

        @Override
        public void onProtonsChanged(final int iSpin, final int iDef) {
            invalidate();
            getView().repaint();
        }

        @Override
        public void onCouplingRemoved(final int iSpin, final int iDefA, final int iDefB) {
            invalidate();
            getView().repaint();
        }

        @Override
        public void onCouplingChanged(final int iSpin, final int iDefA, final int iDefB) {
            invalidate();
            getView().repaint();
        }

        @Override
        public void onCouplingAdded(final int iSpin, final int iDefA, final int iDefB) {
            invalidate();
            getView().repaint();
        }

        @Override
        public void onCenterChanged(final int iSpin, final int iDef) {
            invalidate();
            getView().repaint();
        }
    }

    /**
     * Reacts only to enter and exit; all other interaction events keep the NullInteractionListener
     * behavior.
     */
    private final class MouseRepaintListener extends NullInteractionListener {
        @Override
        public void onEnter(final CanvasItem target, final MouseEvent mouseEvent) {
            if (isSelectionTarget(target)) {
                invalidate();
                getView().repaint();
            }
        }

        @Override
        public void onExit(final CanvasItem target, final MouseEvent mouseEvent) {
            if (isSelectionTarget(target)) {
                invalidate();
                getView().repaint();
            }
        }
    }
}
