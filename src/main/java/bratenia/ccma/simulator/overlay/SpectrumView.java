/*
 * Draws the simulated spectrum as a filled plot and turns mouse and popup actions on it into spin
 * selection commands. The curve is built lazily in createSampler from the ResultCache entries and
 * the spin model intensities, and stays cached until refresh drops it; refresh runs on spectrum or
 * spin system property changes, cache invalidations, and view close or range changes. A plain
 * primary press picks the nearest peak not already selected and selects its spin system and
 * definition, while shift and primary-modifier clicks extend or toggle the definition selection
 * inside the selected spin system. The popup menu offers one item naming the nearest peak's ppm
 * that performs the same selection. The shared PeakPicker keeps the last picked peak as the anchor
 * for range selection.
 */
package bratenia.ccma.simulator.overlay;

import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.graph.view.EmptyGraphListener;
import bratenia.ccma.graph.view.GraphViewListener;
import bratenia.ccma.render.plot.ChangeNotifyingPlot;
import bratenia.ccma.render.plot.StyledPlot;
import bratenia.ccma.j.commands.edit.SelectSpinSystemCommand;
import bratenia.ccma.j.coupling.CacheListener;
import bratenia.ccma.j.coupling.ResultCache;
import bratenia.ccma.j.coupling.Simulator;
import bratenia.ccma.simulator.SimLegendPanel;
import bratenia.ccma.j.overlay.ClusterKey;
import bratenia.ccma.j.overlay.PeakPicker;
import bratenia.ccma.j.overlay.SpectrumPanel;
import bratenia.ccma.simulator.SimulatorMessages;
import bratenia.ccma.simulator.SimulatorController;
import bratenia.ccma.simulator.spindef.select.SelectAllSpinsAction;
import bratenia.ccma.simulator.spindef.select.SelectSingleSpinAction;
import bratenia.ccma.simulator.spindef.select.SelectSpinRangeAction;
import bratenia.ccma.simulator.spindef.select.ToggleSpinSelectionAction;
import bratenia.ccma.a.b.format.UnitDecimalFormat;
import bratenia.ccma.ui.popup.AcceleratorMenuItem;
import bratenia.ccma.ui.popup.PopupMenuBase;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.spin.ValidatedSpinModel;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.workload.curve.Curve;
import bratenia.ccma.workload.curve.SetCurve;
import bratenia.ccma.graph.zoom.ViewBox;
import bratenia.util.range.DoubleRange;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.text.NumberFormat;
import java.util.Map;
import java.util.Set;

public class SpectrumView extends ChangeNotifyingPlot {

	
	private final SimulatorController app;
	private final PeakPicker selection;
	
	private final PopupHandler popupHandler;
	private final AcceleratorMenuItem popupLabel;
	
	/**
	 * Null means the curve must be rebuilt on the next createSampler call.
	 */
	private Curve cachedData;
	
	/**
	 * The listeners are kept in fields so unregisterListeners can remove the same instances.
	 */
	private StateListener spectrumListener;
	private CacheListener simStateListener;
	private GraphViewListener stateListener;
	private ActionListener menuListener;

	
	public SpectrumView(SimulatorController app, PeakPicker selection) {
		super(app);
		
		Preconditions.checkNotNull(selection);
		this.cachedData = null;
		this.popupHandler = new PopupHandler();
		this.popupLabel = new AcceleratorMenuItem();
		this.app = app;
		this.selection = selection;
		
		setFilled(true);
		// The area under the line takes the presses that select a definition by its peak.
		setShowOutline(true);
		setFillLevel(StyledPlot.FillLevel.LIGHT_ALPHA);
		setStyles(new StyledPlot.StyleFlag[] { StyledPlot.StyleFlag.THICK });
		setPopupMenu(popupHandler);
		
		SimLegendPanel legendPanel = this.app.getSimLegendPanel();
		bind(legendPanel, legendPanel.getSimLineId());
	
		registerListeners();
	}


	@Override
	public void dispose() {
		// stop() runs before the listeners are removed and the base plot is disposed.
		stop();
		
		unregisterListeners();
		
		super.dispose();
	}
	
	
	
	private final void registerListeners() {
		
		// Removes any earlier listeners first, so registering again replaces them.
		unregisterListeners();
		
		this.spectrumListener = new StateListener() {
			@Override
			public void onStateChanged(ObservableState source, String property) {
				// One listener serves both properties, so it checks the name itself.
				if ("spctrum".equals(property) || "sim".equals(property))
					SpectrumView.this.refresh();
			}
		};
		
		Simulator simulator = app.getSimulationModel();
		simulator.addPropertyListener(spectrumListener, "spctrum");
		simulator.addPropertyListener(spectrumListener, "sim");
		
		// Any cache invalidation, whole or partial, rebuilds the full curve.
		simStateListener = new CacheListener() {
			@Override
			public void onInvalidatedAll() {
				SpectrumView.this.refresh();
			}
			
			@Override
			public void onInvalidated(int from) {
				SpectrumView.this.refresh();
			}
		};
		
		simulator.getSpinTracker().addListener(simStateListener);
		
		stateListener = new EmptyGraphListener() {
			@Override
			public void onClose() {
				SpectrumView.this.refresh();
			}
			
			@Override
			public void onRangeChanged(ViewBox viewBox) {
				SpectrumView.this.refresh();
			}
		};
		
		app.getViewManager().addListener(stateListener);
		
		
		menuListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
	
				// Acts only for the popup item; hoveredPoint was set when the menu was prepared.
				if (evt.getSource() == SpectrumView.this.popupLabel) {
					ClusterKey key = SpectrumView.this.popupHandler.hoveredPoint;
					// The spin system command runs only when the picked peak lies in another
					// system, then the definition is selected and recorded as the anchor.
					int current = simulator.getSelectedSpin();
					if (key.getSpinIndex() != current) {
						SelectSpinSystemCommand spinSystemAction = new SelectSpinSystemCommand(SpectrumView.this.app, key.getSpinIndex());
						SpectrumView.this.app.getTaskRunner().executeNow(spinSystemAction);
					}
					
					SelectSingleSpinAction defAction = new SelectSingleSpinAction(SpectrumView.this.app, key.getPeakIndex());
					SpectrumView.this.app.getTaskRunner().executeNow(defAction);
					SpectrumView.this.selection.setSelectedPeak(key.getPeakIndex());
				}
			}
		};
		popupLabel.addActionListener(menuListener);	
	}
	
	private final void unregisterListeners() {
		
		Simulator simulator = app.getSimulationModel();
		simulator.removeListener(spectrumListener);
		simulator.getSpinTracker().removeListener(simStateListener);
		app.getViewManager().removeListener(stateListener);
		
		popupLabel.removeActionListener(menuListener);
	}
	

	
	@Override
	public Curve createSampler(DoubleRange range) {
		
		// Builds the curve once per refresh; the asserts rely on isVisible hiding the plot until
		// both a spin system and a spectrum exist.
		if (cachedData == null) {
			Simulator simulator = app.getSimulationModel();
			
			FourierSpectrum spectrum = simulator.getSpectrum();
			ValidatedSpinModel spinModel = simulator.getSpinSystem();
			ResultCache resultTracker = simulator.getSpinTracker();
			
			int num = resultTracker.getSpectrumCount();
			
			assert spectrum != null;
			assert spinModel != null;

			Map calculatedResults = Maps.newHashMap();
			// Each cache entry maps to its intensity scaled by the spectrum's point width: an
			// intensity of 0.5 with a width of 2.0 gives 1.0.
			for (int i = 0; i < num; ++i)
				calculatedResults.put(resultTracker.getCachedEntry(i), spinModel.getIntensity(i) * spectrum.widthPoint());
			cachedData = new SetCurve(calculatedResults, getView());
			
			// Listeners are told only when a new curve was built, not on cached returns.
			fireChangeListener();
		}
		
		return cachedData;
	}
	
	@Override
	public boolean isVisible() {
		Simulator simulator = app.getSimulationModel();
		// Data is only drawn when both a spin system and a spectrum are loaded, which createSampler()
		// relies on through its asserts.
		return super.isVisible() && simulator.getSpinSystem() != null && simulator.getSpectrum() != null;
	}

	@Override
	public void mousePressed(MouseEvent e) {
		
		super.mousePressed(e);
		
		// Only an unmodified primary press selects; if no peak is near, the press is left to the
		// default handling.
		if(UiHelper.hasNoModifiers(e) && UiHelper.isPrimaryButtonClick(e)) {
			ClusterKey key = pickPoint(e);
			if (key != null) {
				selectOnPress(e, key);
				// The press is handed on to the canvas after the selection has been made.
				getCanvas().handlePressDeferred(e, this);
			}
		}
	}
	
	@Override
    public void mouseClicked(MouseEvent e) {
		super.mouseClicked(e);
		
		boolean isPrimaryNoModifiers = UiHelper.isPrimaryButtonClick(e);
		boolean shift = UiHelper.isShiftOnly(e);
		boolean alt = UiHelper.isPrimaryModifierOnly(e);
		boolean shiftAlt = UiHelper.isShiftPrimary(e);
		
		// Only primary button clicks with a modifier are handled here.
		if (!isPrimaryNoModifiers || (!shift && !alt && !shiftAlt))
			return;

		ClusterKey key = pickPoint(e);
		if (key == null)
			return;
		
		// Only deal with the selected spin system.
		int selSpin = app.getSimulationModel().getSelectedSpin();
		if (key.getSpinIndex() != selSpin)
			return;
		
		// Shift and shift with the primary modifier both select a range; the primary modifier
		// alone toggles.
		if (shift || shiftAlt)
			handleModifiedClick(e, key);
		else if (alt)
			handleAltClick(e, key);
	}
	
	
	private final class PopupHandler extends PopupMenuBase {

		/**
		 * Set in onBeforePopulate each time the menu opens and read by the menu item's action
		 * listener.
		 */
		private ClusterKey hoveredPoint;
		
		
		@Override
		protected void onBeforePopulate(Component invoker, Point loc) {
			
			/*
			 * Update popupItem.
			 */
			SpectrumPanel glassPane = app.getViewManager();
			// Copied because screenToData converts in place and loc is still used by the popup
			// base.
			Point copy = new Point(loc);
			glassPane.screenToData(copy);
			Simulator simulator = app.getSimulationModel();
			ValidatedSpinModel spinSystem = simulator.getSpinSystem();
			int selSpin = simulator.getSelectedSpin();
			FourierSpectrum spectrum = simulator.getSpectrum();
			
			assert spinSystem != null && spectrum != null;
			assert selSpin >= 0;
			
			// The mouse position comes in data points and is converted to ppm to compare with peak
			// centres.
			double target = spectrum.convertScale(FrequencyUnit.PTS, FrequencyUnit.PPM, copy.getX());
			
			Set<ClusterKey> candidates = SpectrumView.this.collectCandidates();
			hoveredPoint = findNearest(target, candidates);
			
			NumberFormat format = new UnitDecimalFormat(FrequencyUnit.PPM);
			if (hoveredPoint != null) {
				String text = format.format(spinSystem.getCenterPpm(hoveredPoint.getSpinIndex(), hoveredPoint.getPeakIndex()));
				String item = SimulatorMessages.printf(SimulatorMessages.frequencySimLinePopupMenuSelectDefMenuItemName$, text);
				// An empty label tells onAfterPopulate to leave the item out.
				SpectrumView.this.popupLabel.setText(item);
			} else
				SpectrumView.this.popupLabel.setText("");
		}
		
		@Override
		protected void onPopulate(Component invoker, Point loc) {
			// none
		}
		
		@Override
		protected void onAfterPopulate(Component invoker, Point loc) {
			
			/*
			 * Add the popup item only when it has text.
			 */
			if (SpectrumView.this.popupLabel.getText().length() > 0)
				add(SpectrumView.this.popupLabel);
		}
	}
	
	/**
	 * A different spin system is selected through app.submit before the definition command runs.
	 */
	private final void selectOnPress(MouseEvent e, ClusterKey key) {
		
		Preconditions.checkNotNull(key);
		Preconditions.checkNotNull(e);
		
		// If the clicked spin system is not the current, set it current.
		Simulator simulator = app.getSimulationModel();
		int selSpin = simulator.getSelectedSpin();
		if (key.getSpinIndex() != selSpin) {
			SelectSpinSystemCommand spinSystemAction = new SelectSpinSystemCommand(app, key.getSpinIndex());
			app.submit(spinSystemAction, true);
		}

		int selDef = key.getPeakIndex();

		// One click selects only the pressed definition and makes it the anchor; two clicks select
		// all definitions; higher click counts do nothing.
		if (e.getClickCount() == 1) {
			SelectSingleSpinAction cmd = new SelectSingleSpinAction(app, selDef);
			app.getTaskRunner().executeNow(cmd);
			selection.setSelectedPeak(selDef);
		} else if (e.getClickCount() == 2) {
			SelectAllSpinsAction cmd = new SelectAllSpinsAction(app);
			app.getTaskRunner().executeNow(cmd);
		}
	}
	
	private final void handleAltClick(MouseEvent e, ClusterKey key) {
		
		Preconditions.checkNotNull(e);
		Preconditions.checkNotNull(key);
		
		int selDef = key.getPeakIndex();
		
		Simulator simulator = app.getSimulationModel();
		ValidatedSpinModel spinSystem = simulator.getSpinSystem();
		assert spinSystem != null;

		// Toggles the clicked definition and makes it the new anchor.
		ToggleSpinSelectionAction cmd = new ToggleSpinSelectionAction(app, selDef);
		app.getTaskRunner().execute(cmd);
		selection.setSelectedPeak(selDef);
	}
	
	private final void handleModifiedClick(MouseEvent e, ClusterKey key) {
		
		
		Preconditions.checkNotNull(key);
		Preconditions.checkNotNull(e);
		
		int selDef = key.getPeakIndex();
		
		// The anchor from the PeakPicker is the start of the range, -1 when no peak was picked
		// yet.
		int prev = selection.getSelectedPeak();
		
		SelectSpinRangeAction cmd = new SelectSpinRangeAction(app, prev, selDef);
		app.getTaskRunner().execute(cmd);
		
		// The anchor moves only when none existed, so after an anchor of 2 and a shift-click on 5,
		// the next shift-click still ranges from 2.
		if (prev == -1)
			selection.setSelectedPeak(selDef);
	}
	
	
	
	/**
	 * Drops the cached curve so the next createSampler() rebuilds it from the current model, then
	 * repaints.
	 */
	private final void refresh() {
		cachedData = null;
		refreshData();
		fireChangeListener();
		getCanvas().repaint();
	}
	
	/**
	 * Returns every definition of every spin system except the definitions already selected in the
	 * selected spin. With spin 0 selected, definitions 0..2 and {1} selected, spin 0 yields (0,0)
	 * and (0,2), and every definition of other spins is included.
	 */
	private final Set<ClusterKey> collectCandidates() {

		Simulator simulator = app.getSimulationModel();
		ValidatedSpinModel spinSystem = simulator.getSpinSystem();
		int selSpin = simulator.getSelectedSpin();
		assert spinSystem != null;
		assert selSpin != -1;
		
		Set<ClusterKey> candidates = Sets.newHashSet();
		
		Set<Integer> defs = simulator.getSelectedDefs();
		// The bound numSpins - 1 with <= visits the same indices as < numSpins.
		for (int spinIndex = 0, numSpins = spinSystem.getSpinSystemCount(); spinIndex <= numSpins - 1; ++spinIndex)
			for (int peakIndex = 0, numPeaks = spinSystem.getSpinDefinitionCount(spinIndex); peakIndex < numPeaks; ++peakIndex) {
				Integer defIndex = new Integer(peakIndex);
				if (spinIndex != selSpin || !defs.contains(defIndex))
					candidates.add(new ClusterKey(spinIndex, peakIndex));
			}
		
		return candidates;
	}
	
	private final ClusterKey findNearest(double target, Set<ClusterKey> keys) {
		
		Preconditions.checkNotNull(keys);
		// An empty set yields no pick, so null is returned when every peak is already selected.
		if (keys.isEmpty())
			return null;
		
		Simulator simulator = app.getSimulationModel();
		ValidatedSpinModel model = simulator.getSpinSystem();
		int selectedSpin = simulator.getSelectedSpin();
		assert model != null;
		assert selectedSpin >= 0;

		// Find the candidate nearest to the target position.
		ClusterKey nearest = null;
		double dist = Double.MAX_VALUE;
		// A linear scan over the ppm centres; the strict < keeps the first of equally near keys,
		// in the HashSet's iteration order.
		for (ClusterKey key : keys) {
			double curDist = Math.abs(model.getCenterPpm(key.getSpinIndex(), key.getPeakIndex()) - target);
			if (curDist < dist) {
				nearest = key;
				dist = curDist;
			}
		}
				
		return nearest;
	}
	
	private final ClusterKey pickPoint(MouseEvent e) {

		// Map mouse coordinates to data view coordinates
		Point2D point = new Point2D.Double(e.getPoint().getX(), e.getPoint().getY());
		// Converts a copy of the mouse point in place, so the event's own point is unchanged.
		app.getViewManager().screenToData(point);
		
		// Get model
		Simulator simulator = app.getSimulationModel();
		ValidatedSpinModel model = simulator.getSpinSystem();
		FourierSpectrum spectrum = simulator.getSpectrum();
		ClusterKey nearest = null;
		
		// Without a spectrum or a spin model no peak can be picked, and null is returned.
		if (spectrum != null && model != null) {
			
			// Translate mouse point into original data point ppm 
			double target = spectrum.convertScale(FrequencyUnit.PTS, FrequencyUnit.PPM, point.getX());		
			
			// Collect candidates
			Set<ClusterKey> candidates = collectCandidates();
			nearest = findNearest(target, candidates);
		}
		
		return nearest;
	}
}
