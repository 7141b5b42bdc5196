/*
 * Draws the peaks of the selected spin definitions within the selected spin system as a filled,
 * outlined curve, and turns clicks and drags on it into selection and adjustment commands run
 * through the controller's task runner. createSampler builds a SetCurve from the cached simulation
 * result and keeps it in cachedShape until invalidateCurve clears it. Property, view-range,
 * result-cache and spin-model listeners, registered by the constructor, either call
 * invalidateCurve or reset selectedPeak. selectedPeak remembers the last clicked spin definition
 * and serves as the anchor for shift-click range selection. dispose stops the plot, removes the
 * listeners and releases the popup menu.
 */
package bratenia.ccma.j.overlay;

import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.engine.simulation.analytic.ExerciseRecord;
import bratenia.ccma.graph.view.EmptyGraphListener;
import bratenia.ccma.graph.view.GraphViewListener;
import bratenia.ccma.graph.zoom.ViewBox;
import bratenia.ccma.j.commands.edit.AdjustCentersAndScalingCommand;
import bratenia.ccma.j.coupling.CacheListener;
import bratenia.ccma.j.coupling.ResultCache;
import bratenia.ccma.j.coupling.Simulator;
import bratenia.ccma.render.plot.AbstractSpectrumPlot;
import bratenia.ccma.render.plot.StyledPlot;
import bratenia.ccma.simulator.SimLegendPanel;
import bratenia.ccma.simulator.SimulatorController;
import bratenia.ccma.simulator.SpinDefPopupMenu;
import bratenia.ccma.simulator.spindef.select.SelectAllSpinsAction;
import bratenia.ccma.simulator.spindef.select.SelectSingleSpinAction;
import bratenia.ccma.simulator.spindef.select.SelectSpinRangeAction;
import bratenia.ccma.simulator.spindef.select.ToggleSpinSelectionAction;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.spin.SpinModelAdapter;
import bratenia.ccma.spin.SpinModelListener;
import bratenia.ccma.spin.ValidatedSpinModel;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.workload.curve.Curve;
import bratenia.ccma.workload.curve.SetCurve;
import bratenia.util.command.CommandInvoker;
import bratenia.util.range.DoubleRange;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.Set;

/**
 * Draws the set of peaks in the currently selected spin (if any) onto a plot. This can be used to
 * click on individual peaks and is used with selection and adjustment commands in simulator mode.
 */

public final class PeakPicker extends AbstractSpectrumPlot {
	private final SimulatorController host;
    /**
     * -1 means no anchor; otherwise it holds the index of a spin definition and is used as the
     * start of a range selection.
     */
    private int selectedPeak = -1;
    /**
     * Set as this plot's popup menu, and released in dispose.
     */
    private final SpinDefPopupMenu highlightLayer;
	/**
	 * null means the next createSampler call rebuilds the curve from the current model.
	 */
	private Curve cachedShape = null;
	private StateListener dataListener;
    private GraphViewListener layoutListener;
    private SpinModelListener viewListener;
    private CacheListener peakListener;
    
    /**
     * Constructs a plot for painting peak information.
     *
     * @param host a controller
     * 
     * @throws NullPointerException
     *             if host is null
     */
    PeakPicker(final SimulatorController host) {
        super(host);
        
        this.host = host;

        setFilled(true);
        setFillLevel(StyledPlot.FillLevel.HEAVY_ALPHA);
        setShowOutline(true);

        final SimLegendPanel model = host.getSimLegendPanel();
        bind(model, model.getSelectionLineId());

        highlightLayer = new SpinDefPopupMenu(host);
        setPopupMenu(highlightLayer);

        // registerListeners first calls unregisterListeners, which at this point is passed
        // listener fields that are still null.
        registerListeners();
    }

    public int getSelectedPeak() {
    	return selectedPeak;
    }

    public void setSelectedPeak(final int peakIndex) {
    	// Only the field changes; nothing is invalidated, repainted or notified.
    	if (selectedPeak != peakIndex) {
    		selectedPeak = peakIndex;
    	}
    }

    @Override
	public void dispose() {
	    stop();
	    unregisterListeners();
	    
        highlightLayer.release();
		
	    super.dispose();
	}
    
	@Override
	public Curve createSampler(final DoubleRange range) {
		// The curve is cached until invalidateCurve clears it. Selection, spectrum, range and cache
		// changes all go through invalidateCurve.
		if (cachedShape == null) {
			final Simulator model = host.getSimulationModel();
			final FourierSpectrum spectrum = model.getSpectrum();
			final ValidatedSpinModel def = model.getSpinSystem();
			final ResultCache view = model.getSpinTracker();
			final int selectedSpin = model.getSelectedSpin();
			// These conditions match what isVisible checks, apart from the spectrum; with
			// assertions disabled, none of them is checked here.
			assert(spectrum != null);
			assert(def != null);
			assert(selectedSpin >= 0);
			
	        final ExerciseRecord data = view.getCachedEntry(selectedSpin);
			
			// The selected definitions are mapped to indices within the selected spin system; an
			// empty result gives an empty SetCurve and skips the spectrum access.
			final int[] allSelected = def.getSpinIndices(selectedSpin, 
					model.getSelectedDefs());
			if (allSelected.length == 0) {
				cachedShape = new SetCurve();
			}
			else {
				final double widthPoint = spectrum.widthPoint();
				// The same scale the status lines use for their area: system intensity times point
				// width, e.g. 1.5 and 0.2 give 0.3.
				final double level = def.getIntensity(selectedSpin) * widthPoint;
				cachedShape = new SetCurve(data, allSelected, level, getView());
			}
		}

		return cachedShape;
	}
	
	@Override
	public boolean isVisible() {
	    final Simulator model = host.getSimulationModel();
	    final ValidatedSpinModel def = model.getSpinSystem();
	    final int selectedSpin = model.getSelectedSpin();
	    final Set<Integer> allSelected = model.getSelectedDefs();
		
		// The spectrum is not part of this test, only the spin system, a selected spin index of
		// zero or more and a non-empty definition selection.
		return super.isVisible() && def != null && selectedSpin >= 0 &&
		       !allSelected.isEmpty();
	}

	@Override
	public Object applyDrag(final Point2D startDrag, final Point2D dropPoint, final 
			Object followupMsg) {
		final SpectrumPanel panel = host.getViewManager();
		// screenToData rewrites the point it is given, so copies are converted and the caller's
		// startDrag and dropPoint keep their screen values.
		final Point2D.Double anchor1 = new Point2D.Double(startDrag.getX(), startDrag.getY());
		final Point2D.Double anchor2 = new Point2D.Double(dropPoint.getX(), dropPoint.getY());
		// Both drag ends are converted to data coordinates on the panel before the command runs.
		panel.screenToData(anchor1);
		panel.screenToData(anchor2);
		
		final Simulator model = host.getSimulationModel();
		final FourierSpectrum spectrum = model.getSpectrum();
		final ValidatedSpinModel def = model.getSpinSystem();
		final int selectedSpin = model.getSelectedSpin();
	    
		// Returns null when there is nothing to adjust, and Boolean.TRUE once the command has been
		// executed.
		if (spectrum == null || def == null || selectedSpin < 0 || 
		        model.getSelectedDefs().size() <= 0) {
		    return null;
		}
		
		final AdjustCentersAndScalingCommand cmd;
			
		// The last argument is true only when no followup message was passed in.
		cmd = AdjustCentersAndScalingCommand.create(host, anchor1, anchor2, 
				followupMsg == null);

		final CommandInvoker manager = host.getTaskRunner();
		manager.executeNow(cmd);
		
		return Boolean.TRUE;
	}

	@Override
	public void mouseClicked(final MouseEvent mouseEvent) {
	    super.mouseClicked(mouseEvent);
		
	    // The superclass still handles every button first; the selection logic below runs only for
	    // the primary button.
	    if (mouseEvent.getButton() != MouseEvent.BUTTON1) {
	        return;
	    }
	    
		final Point2D location = new Point2D.Double(mouseEvent.getPoint().getX(),
				mouseEvent.getPoint().getY());
		host.getViewManager().screenToData(location);
		
		final Simulator model = host.getSimulationModel();
		final FourierSpectrum spectrum = model.getSpectrum();
		final ValidatedSpinModel def = model.getSpinSystem();
		
	    if (spectrum == null || def == null) {
	        return;
	    }
	    
		// The data x arrives in points and is converted to ppm, the unit getCenterPpm uses in
		// findNearestPeak, despite the variable name.
		final double ptsXPos =
		        spectrum.convertScale(FrequencyUnit.PTS, FrequencyUnit.PPM, 
		                location.getX());
		// Only definitions that are already selected are candidates, so a click picks among the
		// current selection.
		final int nearest = findNearestPeak(ptsXPos, model.getSelectedDefs());
		
		if (nearest == -1) {
			return;
		}
		
        // Shift, alone or together with the primary modifier, wins over the primary modifier
        // alone: it selects a range, the primary modifier alone toggles, and a plain click selects
        // one definition.
        final boolean shiftHolds =
                UiHelper.isShiftOnly(mouseEvent) || 
                    UiHelper.isShiftPrimary(mouseEvent);
        final boolean wantsAdd =
                UiHelper.isPrimaryModifierOnly(mouseEvent);

		if (shiftHolds) {
			selectPeakRange(mouseEvent, nearest);
		}
		else if (wantsAdd) {
			addPeakToSelection(mouseEvent, nearest);
		}
		else {
			selectSinglePeak(mouseEvent, nearest);
		}
	}
	
	private void selectSinglePeak(final MouseEvent mouseEvent, final int newPeakIndex) {
		if (mouseEvent == null || newPeakIndex < 0) {
			throw new IllegalArgumentException();
		}
		final CommandInvoker manager = host.getTaskRunner();
		final int count = mouseEvent.getClickCount();
		// Click counts other than one or two, such as a triple click, do nothing.
		if (count == 1) {
			// A single click selects a single spin
			manager.executeNow(new SelectSingleSpinAction(host, newPeakIndex));
			setSelectedPeak(newPeakIndex);
		}
		else if (count == 2) {
			// Two quick clicks behaves like the select all command
			manager.executeNow(new SelectAllSpinsAction(host));
		}
	}
	
	private void addPeakToSelection(final MouseEvent mouseEvent, final int newPeakIndex) {
		if (mouseEvent == null || newPeakIndex < 0) {
			throw new IllegalArgumentException();
		}
		final CommandInvoker manager = host.getTaskRunner();
		manager.executeNow(new ToggleSpinSelectionAction(host, newPeakIndex));
		// The toggled definition becomes the anchor even if the toggle removed it; the sel_defs
		// listener then clears it when it is no longer selected.
		setSelectedPeak(newPeakIndex);
	}

	private void selectPeakRange(final MouseEvent mouseEvent, final int newPeakIndex) {
		if (mouseEvent == null || newPeakIndex < 0) {
			throw new IllegalArgumentException();
		}
		
		final CommandInvoker manager = host.getTaskRunner();
		// The range runs from the current anchor, which may be -1 when none exists, to the clicked
		// definition.
		manager.executeNow(new SelectSpinRangeAction(host, selectedPeak, newPeakIndex));
		
		// The anchor is kept after a range selection, so repeated shift-clicks extend from the
		// same start; only a missing anchor is replaced by the clicked definition.
		if (selectedPeak == -1) {
			setSelectedPeak(newPeakIndex);
		}
	}

	private final void invalidateCurve() {
	    // The cache is cleared before refreshData and repaint, so the next createSampler call
	    // builds a new curve.
	    cachedShape = null;
		refreshData();
	    getView().repaint();
	}

	private final void registerListeners() {
		unregisterListeners();
		final Simulator simulator = host.getSimulationModel();
		
        dataListener = new StateListener() {
            @Override
            public void onStateChanged(final ObservableState state, final String property) {
	            // Spectrum, simulation, selection and spin system changes all change the inputs
	            // createSampler reads, so each one discards the cached curve.
	            if ("spctrum".equals(property) || "sim".equals(property)
	                    || "sel_defs".equals(property) || "spinsys".equals(property)) {
	                invalidateCurve();
	            }
	            
	            // a new simulation or spin system clears the last clicked peak
	            if ("sim".equals(property) ||
	                    "spinsys".equals(property)) {
	    	        setSelectedPeak(-1);
	            }
	            
	            // the last clicked peak is cleared once it is no longer selected
	            if ("sel_defs".equals(property)) {
	                final Set<Integer> defs = simulator.getSelectedDefs();
	                // For example, an anchor of 4 is reset to -1 when the selection becomes {1,
	                // 2}.
	                if (selectedPeak != -1 &&
	                        !defs.contains(selectedPeak)) {
	        	        setSelectedPeak(-1);
	                }
	            }
            }
        };
        simulator.addPropertyListener(dataListener, "spctrum");
        simulator.addPropertyListener(dataListener, "sim");
        simulator.addPropertyListener(dataListener, "sel_defs");
        simulator.addPropertyListener(dataListener, "spinsys");
        
        layoutListener = new EmptyGraphListener() {
            @Override
            public void onClose() {
                invalidateCurve();
            }
            
            @Override
            public void onRangeChanged(final ViewBox newArebox) {
                // The view is handed to SetCurve when it is built, so a range change also forces a
                // rebuild.
                invalidateCurve();
            }
        };
        host.getViewManager().addListener(layoutListener);
        
        peakListener = new CacheListener() {
            @Override
            public void onInvalidatedAll() {
                invalidateCurve();
            }

            @Override
            public void onInvalidated(final int iSpin) {
                // Invalidation of another spin system's cached result leaves the curve as it is.
                if (iSpin == host.getSimulationModel().getSelectedSpin()) {
                    invalidateCurve();
                }
            }
        };
        simulator.getSpinTracker().addListener(peakListener);
        
        // Structural changes reset the anchor, because inserting or removing a definition or
        // system can change what a stored index refers to.
        viewListener = new SpinModelAdapter() {
            @Override
            public void onSpinDefinitionInserted(final int iSpin, final int defIndex) {
                setSelectedPeak(-1);
            }

            @Override
            public void onSpinDefinitionRemoved(final int iSpin, final int defIndex) {
                setSelectedPeak(-1);
            }

            @Override
            public void onSpinSystemInserted(final int iSpin) {
                setSelectedPeak(-1);
            }

            @Override
            public void onSpinSystemRemoved(final int iSpin) {
                setSelectedPeak(-1);
            }
        };
        simulator.getListener().addListener(viewListener);
	}

	private final void unregisterListeners() {
	    final Simulator simulator = host.getSimulationModel();
	    // Each listener is removed from the same source it was added to in registerListeners.
	    simulator.removeListener(dataListener);
	    host.getViewManager().removeListener(layoutListener);
	    simulator.getSpinTracker().removeListener(peakListener);
	    simulator.getListener().removeListener(viewListener);
	}
	
    /**
     * Searches all selected spin definitions and returns the spin definition
     * index whose center is nearest to the given position in ppm.
     * 
     * @param ptsXPos a position in ppm
     * @param selectedSpins all selected spin definitions in the current spin system
     * 
     * @return a valid local index if found or {@code -1} otherwise
     * 
     * @throws IllegalArgumentException if {@code selectedSpins} is null or empty
     */
    private int findNearestPeak(final double ptsXPos, final Set<Integer> selectedSpins) {
        if (selectedSpins == null || selectedSpins.isEmpty()) {
            throw new IllegalArgumentException();
        }
        
        int result = -1;
        
        final Simulator model = host.getSimulationModel();
        final ValidatedSpinModel def = model.getSpinSystem();
        final int selectedSpin = model.getSelectedSpin();
        // Returns -1 when there is no spin system or no selected spin index.
        if (def != null && selectedSpin >= 0) {
            double nearest = Double.MAX_VALUE;
            for (final int selectedDef : selectedSpins) {
                final double center = def.getCenterPpm(selectedSpin, selectedDef);
                final double rightD = Math.abs(ptsXPos - center);
                // The strict comparison keeps the first of equally near centers; getSelectedDefs
                // is a SortedSet, so the lower index wins, e.g. centers 1.0 and 3.0 at position
                // 2.0 give the first one.
                if (rightD < nearest) {
                    nearest = rightD;
                    result = selectedDef;
                }
            }            
        }
        
        return result;
    }
}
