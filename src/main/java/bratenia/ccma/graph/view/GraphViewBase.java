package bratenia.ccma.graph.view;

import bratenia.ccma.a.b.panel.LegendPanel;
import bratenia.ccma.a.c.fade.MessagePanel;
import bratenia.ccma.a.c.prefman.PrefManToolItem;
import bratenia.ccma.a.c.projectfiles.ProjectNavPanel;
import bratenia.ccma.a.c.tutorial.HelpActions;
import bratenia.ccma.a.c.window.InputController;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.a.c.projectfiles.ProjectFileContext;
import bratenia.ccma.document.command.DocumentFrame;
import bratenia.ccma.document.command.DocumentState;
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
		return getInputController();
	}
	
	/**
	 * Runs r at once on the graphics thread, or queues it there from any other thread.
	 */
	public void runOnUiThread(Runnable r)
	{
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
