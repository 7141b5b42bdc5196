package bratenia.ccma.graph.view;

import bratenia.ccma.a.b.panel.LegendPanel;
import bratenia.ccma.a.c.b.selection.AutoZoomSelectedRegionAction;
import bratenia.ccma.a.c.b.selection.ExpandSelectedRegionAction;
import bratenia.ccma.a.c.b.selection.ToggleSelectRegionAction;
import bratenia.ccma.a.c.fade.MessagePanel;
import bratenia.ccma.a.c.prefman.PrefManToolItem;
import bratenia.ccma.a.c.projectfiles.ProjectNavPanel;
import bratenia.ccma.a.c.tutorial.HelpActions;
import bratenia.ccma.a.c.window.InputController;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.axis.IntensityUnitAction;
import bratenia.ccma.axis.SpectrumUnitAction;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.chemistry.IntensityUnit;
import bratenia.ccma.a.c.projectfiles.ProjectFileContext;
import bratenia.ccma.document.command.DocumentFrame;
import bratenia.ccma.document.command.DocumentState;
import bratenia.ccma.export.graph.CopyGraphToClipboardTask;
import bratenia.ccma.export.graph.ExportGraphTask;
import bratenia.ccma.graph.mirror.ToggleOverviewAction;
import bratenia.ccma.zoom.action.AutoZoom;
import bratenia.ccma.zoom.action.RedoZoom;
import bratenia.ccma.zoom.action.SetZoom;
import bratenia.ccma.zoom.action.UndoZoom;
import bratenia.ccma.zoom.action.ZoomOutFully;
import bratenia.ccma.zoom.action.ZoomStep;
import bratenia.util.command.Command;
import bratenia.util.command.GraphicsThreads;

/**
 * Base of every module window that shows a spectrum graph. A module hands out one graph view
 * (the spectrum panel), its settings (spectrum, scales, selection mode), its legend and its action
 * binder; the graph classes reach each other only through this object.
 * <p>
 * A module usually lets one object play several roles: the graph settings are also its document,
 * sidebar and input state, and the action binder also holds its sidebar, preference and help
 * actions.
 */
public abstract class GraphViewBase extends ProjectFileContext
{
	/**
	 * Passes moduleId to ProjectFileContext; all graph parts come from the abstract getters below.
	 */
	public GraphViewBase(ModuleId moduleId)
	{
		super(moduleId);
	}
	
	/**
	 * @return the spectrum graph panel of this module, not null.
	 */
	public abstract SpectrumView getModel();
	
	/**
	 * @return the graph settings: current spectrum, scale units, selection and overview state.
	 */
	public abstract GraphSettings getGraphSettings();
	
	/**
	 * @return the legend that lists the spectra shown in the graph.
	 */
	public abstract LegendPanel getDataSet();
	
	/**
	 * @return the actions that act on the graph (zoom, scales, selection...).
	 */
	public abstract GraphActionBinder getActionBinder();
	
	public abstract ProjectNavPanel getProjectNavPanel();
	
	public abstract DocumentState getDocumentState();
	
	public abstract DocumentFrame getDocumentFrame();
	
	public abstract PrefManToolItem getPrefManToolItem();
	
	public abstract HelpActions getHelpActions();
	
	public abstract MessagePanel getMessagePanel();
	
	/**
	 * Maps the keys of the graph actions in {@link GraphActionBinder} to their commands; any other
	 * key falls through to the superclass.
	 */
	@Override
	protected Command findMenuAction(String key)
	{
		if (key.equals("toggle-select-region-command")) return new ToggleSelectRegionAction(getModel(), getGraphSettings());
		if (key.equals("toggle-graph-overview-command")) return new ToggleOverviewAction(this);
		if (key.equals("export-graph-to-file-command")) return new ExportGraphTask(this);
		if (key.equals("export-graph-to-clipboard-command")) return new CopyGraphToClipboardTask(this);
		if (key.equals("undo-zoom-action")) return new UndoZoom(getModel());
		if (key.equals("redo-zoom-command")) return new RedoZoom(getModel());
		if (key.equals("zoom-out-fully-command")) return new ZoomOutFully(getModel());
		// ZoomStep's first flag is true to zoom in and false to zoom out; the second flag is true
		// for the vertical axis and false for the horizontal one.
		if (key.equals("inc-vertical-zoom-command")) return new ZoomStep(getModel(), true, true);
		if (key.equals("dec-vertical-zoom-command")) return new ZoomStep(getModel(), false, true);
		if (key.equals("inc-horizontal-zoom-command")) return new ZoomStep(getModel(), true, false);
		if (key.equals("dec-horizontal-zoom-command")) return new ZoomStep(getModel(), false, false);
		if (key.equals("auto-zoom-command")) return new AutoZoom(this, null);
		if (key.equals("set-zoom-command")) return new SetZoom(this);
		if (key.equals("expand-selected-region-command")) return new ExpandSelectedRegionAction(getModel(), true);
		if (key.equals("autozoom-selected-region-command")) return new AutoZoomSelectedRegionAction(this);
		// The three frequency keys and the three intensity keys each pick one unit of the current
		// settings, so PTS can be chosen on either axis.
		if (key.equals("switch-to-ppm-command")) return new SpectrumUnitAction(getGraphSettings(), FrequencyUnit.PPM);
		if (key.equals("switch-to-hz-command")) return new SpectrumUnitAction(getGraphSettings(), FrequencyUnit.HZ);
		if (key.equals("switch-to-pts-command")) return new SpectrumUnitAction(getGraphSettings(), FrequencyUnit.PTS);
		if (key.equals("switch-to-si-command")) return new IntensityUnitAction(getGraphSettings(), IntensityUnit.SI);
		if (key.equals("switch-to-ni-command")) return new IntensityUnitAction(getGraphSettings(), IntensityUnit.NI);
		if (key.equals("switch-to-ypts-command")) return new IntensityUnitAction(getGraphSettings(), IntensityUnit.PTS);
		// Unknown keys, including those of the module's own menus, are left to ProjectFileContext.
		return super.findMenuAction(key);
	}
	
	/**
	 * Same as {@link #getModel()}.
	 */
	public SpectrumView getSpectrumView()
	{
		return getModel();
	}
	
	/**
	 * Same as {@link #getGraphSettings()}.
	 */
	public GraphSettings getSettings()
	{
		return getGraphSettings();
	}
	
	/**
	 * Same as {@link #getGraphSettings()}.
	 */
	public GraphSettings getChartSettings()
	{
		return getGraphSettings();
	}
	
	/**
	 * Same as {@link #getDataSet()}.
	 */
	public LegendPanel getLegendPanel()
	{
		return getDataSet();
	}
	
	/**
	 * The input state of the graph, which tells whether user input is enabled.
	 */
	public InputController getInputState()
	{
		// Returns the superclass's input controller, not an object handed out by the module.
		return getInputController();
	}
	
	/**
	 * Runs r at once on the graphics thread, or queues it there from any other thread.
	 */
	public void runOnUiThread(Runnable r)
	{
		// On the graphics thread r has finished when this returns. From any other thread this
		// returns at once, and r runs later on the graphics thread.
		if (GraphicsThreads.isGraphicsThread()) r.run();
		else GraphicsThreads.runOnGraphicsThread(r);
	}
	
	/*
	 * The superclasses' roles, each filled by the object this module hands out for it.
	 */
	
	public DocumentState isVisible()
	{
		return getDocumentState();
	}
	
	public DocumentFrame getPopupMenu()
	{
		return getDocumentFrame();
	}
	
	public PrefManToolItem createItem()
	{
		return getPrefManToolItem();
	}
	
	public GraphActionBinder getActions()
	{
		return getActionBinder();
	}
	
	public ProjectNavPanel getStyles()
	{
		return getProjectNavPanel();
	}
	
	public MessagePanel getSidePanel()
	{
		return getMessagePanel();
	}
}
