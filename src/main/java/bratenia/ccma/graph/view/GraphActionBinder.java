/*
 * Navigation panel that owns the graph's menu and toolbar actions and keeps their enabled state in
 * step with the view. start registers listeners on the spectrum view, the graph settings and the
 * view's size, then schedules onChange on the UI thread. Every listener funnels into onChange,
 * which recomputes each action's enabled flag from user-input state, zoom animation, zoom history,
 * the loaded spectrum and the current selection. dispose removes those listeners and detaches the
 * region-selection action.
 */
package bratenia.ccma.graph.view;

import bratenia.ccma.a.c.b.selection.AutoZoomSelectedRegionAction;
import bratenia.ccma.a.c.b.selection.ExpandSelectedRegionAction;
import bratenia.ccma.a.c.b.selection.ToggleSelectRegionAction;
import bratenia.ccma.axis.IntensityUnitAction;
import bratenia.ccma.axis.SpectrumUnitAction;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.export.graph.CopyGraphToClipboardTask;
import bratenia.ccma.export.graph.ExportGraphTask;
import bratenia.ccma.graph.mirror.ToggleOverviewAction;
import bratenia.ccma.graph.zoom.ViewBox;
import bratenia.ccma.graph.zoom.ZoomController;
import bratenia.ccma.a.c.projectfiles.ProjectNavPanel;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.zoom.action.AutoZoom;
import bratenia.ccma.zoom.action.RedoZoom;
import bratenia.ccma.zoom.action.SetZoom;
import bratenia.ccma.zoom.action.UndoZoom;
import bratenia.ccma.zoom.action.ZoomOutFully;
import bratenia.ccma.zoom.action.ZoomStep;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

public class GraphActionBinder extends ProjectNavPanel
{
	/**
	 * Each public field is built from the same graph in the constructor; the assigned action
	 * class, not the field name, decides what it does (zoomInXAction holds a vertical zoom-in
	 * step).
	 */
	public final ToggleSelectRegionAction.ToggleSelectRegionCommand zoomAction;
	public final ToggleOverviewAction.ToggleOverviewMenuItem panAction;
	public final DelegatingAction resetAction;
	public final DelegatingAction zoomInAction;
	public final DelegatingAction selectAction;
	public final DelegatingAction zoomInXAction;
	public final DelegatingAction zoomOutXAction;
	public final DelegatingAction zoomInYAction;
	public final DelegatingAction zoomOutYAction;
	public final DelegatingAction exportAction;
	public final DelegatingAction clearAction;
	public final DelegatingAction peakAction;
	public final DelegatingAction markerAction;
	public final DelegatingAction moveLeftAction;
	public final DelegatingAction moveRightAction;
	public final DelegatingAction moveUpAction;
	public final DelegatingAction moveDownAction;
	public final DelegatingAction fitAction;
	public final DelegatingAction gridAction;
	public final ExportGraphTask.ExportAction scaleAction;
	public final CopyGraphToClipboardTask.CopyGraphToClipboardAction labelAction;
	
	/**
	 * Graph that all actions act on; its model and settings are where the listeners are
	 * registered.
	 */
	private final GraphViewBase view;
	private GraphViewListener graphListener = null;
	private StateListener spectrumListener = null;
	private ComponentListener componentListener = null;
	
	public GraphActionBinder(GraphViewBase g)
	{
		super(g);
		
		this.zoomAction = new ToggleSelectRegionAction.ToggleSelectRegionCommand(g);
		this.panAction = new ToggleOverviewAction.ToggleOverviewMenuItem(g);
		this.scaleAction = new ExportGraphTask.ExportAction(g);
		this.labelAction = new CopyGraphToClipboardTask.CopyGraphToClipboardAction(g);
		this.resetAction = new UndoZoom.UndoZoomAction(g);
		this.zoomInAction = new RedoZoom.RedoZoomAction(g);
		this.selectAction = new ZoomOutFully.ZoomOutFullyAction(g);
		this.zoomInXAction = new ZoomStep.VerticalZoomInAction(g);
		this.zoomOutXAction = new ZoomStep.VerticalZoomOutAction(g);
		this.zoomInYAction = new ZoomStep.HorizontalZoomInAction(g);
		this.zoomOutYAction = new ZoomStep.HorizontalZoomOutAction(g);
		this.exportAction = new AutoZoom.AutoZoomAction(g);
		this.clearAction = new SetZoom.SetZoomAction(g);
		this.peakAction = new ExpandSelectedRegionAction.ExpandSelectedRegionCommand(g);
		this.markerAction = new AutoZoomSelectedRegionAction.AutoZoomCommand(g);
		this.moveLeftAction = new SpectrumUnitAction.PpmUnitItem(g);
		this.moveRightAction = new SpectrumUnitAction.HzUnitItem(g);
		this.moveUpAction = new SpectrumUnitAction.PtsUnitItem(g); 
		this.moveDownAction = new IntensityUnitAction.SiUnitItem(g);
		this.fitAction = new IntensityUnitAction.NiUnitItem(g);
		this.gridAction = new IntensityUnitAction.YptsUnitItem(g);
		
		this.view = g;
		
		assert view != null;
	}
	
	@Override
	public void start()
	{
		super.start();
		
		registerListeners();
		
		// Initial enabled states are computed once on the UI thread after registration, since
		// otherwise they would only update when some event arrives.
		view.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				onChange();
			}
		});
	}
	
	@Override
	public void dispose()
	{	
		// Listeners are removed first, so onChange no longer runs on actions being torn down.
		unregisterListeners();
		
		zoomAction.detach();
		
		super.dispose();
	}
	
	private void registerListeners()
	{
		final SpectrumView spectrumView = view.getModel();
		
		// Only range and enabled changes matter here; the other callbacks stay no-ops from
		// EmptyGraphListener.
		graphListener = new EmptyGraphListener() {
			@Override
			public void onRangeChanged(ViewBox r)
			{
				onChange();
			}
			
			@Override
			public void onEnabledChanged(boolean enabled)
			{
				onChange();
			}
		};
		
		spectrumView.addListener(graphListener);
		
		spectrumListener = new StateListener() {
			
			@Override
			public void onStateChanged(ObservableState source, String key)
			{
				// Selection mode, its enabled flag and the loaded spectrum each change which
				// actions apply; the listener is registered for exactly these three keys.
				if ("selreg_mode".equals(key)) onChange();
				else if ("spctrum".equals(key))
				{
					onChange();
				}
				else if ("selreg_mode_enbld".equals(key))
				{
					onChange();
				}
			}
		};
		
		GraphSettings gs = view.getSettings();
		gs.addPropertyListener(spectrumListener, "selreg_mode");
		gs.addPropertyListener(spectrumListener, "selreg_mode_enbld");
		gs.addPropertyListener(spectrumListener, "spctrum");
		
		componentListener = new ComponentAdapter() {
			
			// Previous emptiness is tracked so onChange runs only on transitions, e.g. 0x0 to
			// 400x300 or back, not on every resize.
			private boolean wasEmpty = false;
			
			@Override
			public void componentResized(ComponentEvent e)
			{
				boolean isEmpty = spectrumView.getWidth() <= 0 || spectrumView.getHeight() <= 0;
				
				if ((isEmpty && !wasEmpty) || (!isEmpty && wasEmpty)) onChange();
				
				wasEmpty = isEmpty;
			}
		};
		
		spectrumView.addComponentListener(componentListener);
	}
	
	private void unregisterListeners()
	{
		view.getModel().removeListener(graphListener);
		view.getSettings().removeListener(spectrumListener);
		view.getModel().removeComponentListener(componentListener);
	}

	@Override
	protected void onChange()
	{
		super.onChange();
		
		GraphSettings gs = view.getSettings();
		SpectrumView spectrumView = view.getModel();
		ZoomController zoom = spectrumView.getZoomController();
		
		// Disabled input or a running zoom animation disables the overview action and, through
		// spectrumExists, every spectrum-dependent action.
		boolean enabled = gs.isUserInputEnabled() && !zoom.isAnimating();
		boolean spectrumExists = enabled && gs.getSpectrum() != null;
		// A view with zero width or height disables the clipboard and export actions.
		boolean isHidden = spectrumView.getWidth() <= 0 || spectrumView.getHeight() <= 0;
				
		zoomAction.setEnabled(spectrumExists && gs.isSelectionEnabled());
		panAction.setEnabled(enabled);
		labelAction.setEnabled(!isHidden && spectrumExists);
		scaleAction.setEnabled(!isHidden && spectrumExists);
		
		// Undo and redo follow the zoom history; zoom-out-fully and auto-zoom apply only when not
		// already at full zoom.
		resetAction.setEnabled(spectrumExists && zoom.canUndo());
		zoomInAction.setEnabled(spectrumExists && zoom.canRedo());
		selectAction.setEnabled(spectrumExists && !zoom.isFullZoom());

		// The boolean result of ZoomStep.applyZoom gates each step action; the second argument is
		// true for the zoom-in actions and the third is true for the vertical pair.
		zoomInXAction.setEnabled(spectrumExists && ZoomStep.applyZoom(spectrumView, true, true));
		zoomOutXAction.setEnabled(spectrumExists && ZoomStep.applyZoom(spectrumView, false, true));

		zoomInYAction.setEnabled(spectrumExists && ZoomStep.applyZoom(spectrumView, true, false));
		zoomOutYAction.setEnabled(spectrumExists && ZoomStep.applyZoom(spectrumView, false, false));
		
		exportAction.setEnabled(spectrumExists && !zoom.isFullZoom());
		clearAction.setEnabled(spectrumExists);
		
		// toPixelRange returns null when there is no selection or no spectrum, so these two
		// selection actions need an active selection.
		peakAction.setEnabled(spectrumExists && spectrumView.toPixelRange(FrequencyUnit.PTS) != null);
		markerAction.setEnabled(spectrumExists && spectrumView.toPixelRange(FrequencyUnit.PTS) != null);
	}
}
