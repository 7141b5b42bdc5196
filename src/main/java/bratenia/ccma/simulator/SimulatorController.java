/*
 * Central object of the simulator module: it creates the Simulator model and every view component,
 * each handed this controller, and hands them out through getters. Most SubtractionContext
 * overrides return one of these few objects, so one instance serves many roles. setParams shows
 * the frame and queues an open action followed by a startup notice. findMenuAction turns menu
 * command strings into Command objects. stop queues a close command, and dispose releases the
 * components in a fixed order and finishes with the model and the base class.
 */
package bratenia.ccma.simulator;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.launcher.params.LaunchParams;
import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.document.command.AutosaveCommand;
import bratenia.ccma.document.command.DocumentFrame;
import bratenia.ccma.document.command.DocumentState;
import bratenia.ccma.graph.view.GraphActionBinder;
import bratenia.ccma.graph.view.GraphSettings;
import bratenia.ccma.graph.view.SpectrumView;
import bratenia.ccma.graph.mirror.OverviewPanel;
import bratenia.ccma.zoom.action.ZoomToCluster;
import bratenia.ccma.a.c.tutorial.HelpActions;
import bratenia.ccma.a.c.window.InputController;
import bratenia.ccma.a.c.window.ModuleFrame;
import bratenia.ccma.overlay2.OverlayActions;
import bratenia.ccma.overlay2.OverlayEntries;
import bratenia.ccma.overlay2.OverlayLegend;
import bratenia.ccma.overlay2.StackSlider;
import bratenia.ccma.a.c.prefman.PrefManToolItem;
import bratenia.ccma.a.c.projectfiles.AbstractProjectPanel;
import bratenia.ccma.a.c.projectfiles.ProjectNavPanel;
import bratenia.ccma.sidebar.SideBarPanel;
import bratenia.ccma.sidebar.SidebarActionSet;
import bratenia.ccma.sidebar.SidebarState;
import bratenia.ccma.a.c.fade.MessagePanel;
import bratenia.ccma.a.c.subtraction.SubtractionContext;
import bratenia.ccma.a.c.subtraction.SubtractionController;
import bratenia.ccma.a.c.subtraction.SubtractionEntry;
import bratenia.ccma.a.c.subtraction.SubtractionState;
import bratenia.ccma.swing.chooser.RememberedDirectory;
import bratenia.ccma.dialog2.SaveWarnings;
import bratenia.ccma.a.b.panel.LegendPanel;
import bratenia.ccma.simulator.control.DefaultFileSetter;
import bratenia.ccma.simulator.control.SpectrumAutoScaler;
import bratenia.ccma.j.commands.CloseSimulatorCommand;
import bratenia.ccma.j.commands.edit.AddSpinSystemCommand;
import bratenia.ccma.j.commands.edit.ReassignSpinDefCommand;
import bratenia.ccma.j.commands.edit.RemoveSpinDefCommand;
import bratenia.ccma.j.commands.edit.RemoveSpinSystemCommand;
import bratenia.ccma.j.jmodifier.command.AddJModifierCommand;
import bratenia.ccma.j.jmodifier.command.EditJModifierCommand;
import bratenia.ccma.j.jmodifier.command.GroupJModifierCommand;
import bratenia.ccma.j.jmodifier.command.RemoveJModifierCommand;
import bratenia.ccma.j.jmodifier.command.UncoupleJModifierCommand;
import bratenia.ccma.j.a.a.subtraction.ExportSubtractionAction;
import bratenia.ccma.simulator.spindef.select.SelectAllSpinsAction;
import bratenia.ccma.j.a.a.simulation.CloseSimulationAction;
import bratenia.ccma.j.a.a.simulation.OpenSimulationAction;
import bratenia.ccma.j.a.a.simulation.OpenSimulationFileAction;
import bratenia.ccma.j.a.a.simulation.SaveSimulationFileAction;
import bratenia.ccma.simulator.spindef.toggle.ToggleAddModeAction;
import bratenia.ccma.simulator.spindef.toggle.ToggleJModifierEditorAction;
import bratenia.ccma.simulator.spindef.toggle.ToggleNavigatorAction;
import bratenia.ccma.j.coupling.Simulator;
import bratenia.ccma.j.overlay.SpectrumPanel;
import bratenia.ccma.simulator.dialog.WelcomeDialog;
import bratenia.util.command.Command;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import com.google.common.base.Preconditions;

public final class SimulatorController extends SubtractionContext
{
	private final SpectrumPanel viewManager;
	private final SimulatorFrame frame;
    private final SpinSysStatusLabel statusLabel;
    private final OverviewPanel toolBar;
    private final SimLegendPanel legendPanel;
    private final SidebarPanel sidebar;
    private final AbstractProjectPanel simulatorPanel;
    private final SimulatorActions simulatorActions;
    private final SpectrumAutoScaler autoScaler;
    private final DefaultFileSetter defaultFileSetter;

	private final Simulator simulationModel;

	/**
	 * Construction order matters: the status label, side bar, file setter and auto scaler read
	 * getSimulationModel or other getters inside their own constructors, so the fields they reach
	 * must already be assigned.
	 */
	public SimulatorController()
	{
	    super(ModuleId.SIMULATOR);
	    
	    setSavePersister(RememberedDirectory.createPersisted(
	                "simulator.documentdir.lastused",
	                "simulator.documentdir.use.standard",
	                "simulator.documentdir.standard"));

		GraphicsThreads.checkGraphicsThread(false);

		// Built first because later constructors in this method, such as SpinSysStatusLabel,
		// DefaultFileSetter and SpectrumAutoScaler, register listeners on it.
		simulationModel = new Simulator(this);

		simulatorActions = new SimulatorActions(this);
        legendPanel = new SimLegendPanel(this);
		viewManager = new SpectrumPanel(this);
        statusLabel = new SpinSysStatusLabel(this);
        simulatorPanel = new SimulatorProjectPanel(this);
        toolBar = new OverviewPanel(this, new SpinSystemSidePanel(this));
        // SidebarPanel's constructor calls getSimLegendPanel and getProjectModel, so legendPanel
        // and simulatorPanel must be set before this line.
        sidebar = new SidebarPanel(this);
        frame = new SimulatorFrame(this);

        // Both register listeners on the model in their constructors; the auto scaler also posts
        // its first refresh to the graphics thread.
        autoScaler = new SpectrumAutoScaler(this);
        defaultFileSetter = new DefaultFileSetter(this);

		// Called only after every field is assigned, because the override below uses
		// simulatorActions and viewManager.
		this.installHierarchyListener();
		// Queues a call to simulatorActions.onChange through runWhenShown, which receives a
		// Runnable rather than making the call here.
		this.runWhenShown(new Runnable() { @Override public void run() { simulatorActions.onChange(); } });
	}

    @Override
    protected void installHierarchyListener()
    {
        // The base listener is installed first; then the actions are started and the spectrum view
        // builds its layers.
        super.installHierarchyListener();
        simulatorActions.start();
        viewManager.createLayers();
    }

	@Override
	public void dispose()
	{
	    // The file setter and auto scaler unregister from the model here, so they must be disposed
	    // before simulationModel.dispose further down.
	    defaultFileSetter.dispose();
	    autoScaler.dispose();
	    simulatorActions.dispose();
	    toolBar.release();
        simulatorPanel.dispose();
		viewManager.dispose();
		legendPanel.dispose();
		// clear removes the label's "sim" and "spinsys" listener from the model.
		statusLabel.clear();
		// The frame's content is emptied before the frame itself is disposed.
		frame.getContentPane().removeAll();
		frame.dispose();
		sidebar.dispose();
        simulationModel.dispose();
		// The base class is released last, after every component that took this controller.
		super.dispose();
	}
	
    @Override
    public void stop()
    {
        // Closing goes through the task runner as a command instead of tearing down here.
        getTaskRunner().execute(new CloseSimulatorCommand(this));
    }

	/**
	 * Shows the frame and opens the given simulation file, or a new simulation.
	 */
	@Override
    public final void setParams(LaunchParams params)
	{
	    // Must run on the graphics thread, since it shows and raises the frame.
	    GraphicsThreads.checkGraphicsThread(true);
		frame.setVisible(true);
		frame.toFront();
		// Non-null params open the given simulation file; null submits
		// OpenSimulationFileAction.create instead, the same action the "new-simulation-command"
		// menu entry uses.
		if (params != null)
		{
		    Preconditions.checkArgument(params instanceof LaunchParams);
			submit(new OpenSimulationFileAction(this, params), false);
		}
		else
		{
			submit(OpenSimulationFileAction.create(this), false);
		}

		// Submitted after the open action; it warns when the activation does not allow saving,
		// then shows the welcome dialog if that dialog is enabled.
		submit(new SimpleCommand(false, false)
		{
			@Override
			public void run()
			{
				super.run();
				SaveWarnings.warnCantSave(SimulatorController.this, Activation.getInstance().isSimulatorSaveAllowed());
				(new WelcomeDialog(SimulatorController.this)).showIfEnabled();
			}
		}, false);
	}

	public SpinSysStatusLabel getStatusLabel()
	{
        return statusLabel;
	}

	@Override
    public AbstractProjectPanel getProjectModel()
    {
	    return simulatorPanel;
    }

	public SpectrumPanel getViewManager()
	{
	    return viewManager;
	}

    public OverviewPanel getOverlayPanel()
	{
	    return toolBar;
    }

	public SideBarPanel getSidebar()
	{
		return sidebar;
	}

	public SimLegendPanel getSimLegendPanel()
	{
		return legendPanel;
	}

	public SimulatorActions getSimulatorActions()
	{
		return simulatorActions;
	}

	public SimulatorFrame getSimulatorFrame()
	{
		return frame;
	}

	public Simulator getSimulationModel()
	{
		return simulationModel;
	}

	@Override
    protected AutosaveCommand createAutosaveCommand()
	{
	    // Returns null when the activation disallows simulator saving; otherwise each call builds
	    // a new OpenSimulationAction.
	    return Activation.getInstance().isSimulatorSaveAllowed() ?
	           new OpenSimulationAction(this): null;
	}

	@Override
    protected Command findMenuAction(String command)
	{
		Command activeAction;

		// Each known command string builds a fresh Command; pairs such as save and save-as,
		// close-simulation's true flag, or previous and next cluster differ only in a boolean
		// argument. Any other string falls through to the base class.
		if ("new-simulation-command".equals(command))
		{
			activeAction = OpenSimulationFileAction.create(this);
		}
		else if ("open-simfile-command".equals(command))
		{
			// Opening a file passes an empty LaunchParams, where the new-simulation branch uses
			// OpenSimulationFileAction.create.
			activeAction = new OpenSimulationFileAction(this, new LaunchParams());
		}
		else if ("close-simulation-command".equals(command))
		{
			activeAction = new CloseSimulationAction(this, true);
		}
		else if ("save-simulation-command".equals(command))
		{
			activeAction = new SaveSimulationFileAction(this, false);
		}
		else if ("save-as-simulation-command".equals(command))
		{
			activeAction = new SaveSimulationFileAction(this, true);
		}
		else if ("close-simulator-command".equals(command))
		{
			activeAction = new CloseSimulatorCommand(this);
		}
		else if ("select-all-command".equals(command))
		{
			activeAction = new SelectAllSpinsAction(this);
		}
		else if ("toggle-show-navigator-command".equals(command))
		{
			activeAction = new ToggleNavigatorAction(this);
		}
		else if ("toggle-jmodifier-editor-command".equals(command))
		{
		    activeAction = new ToggleJModifierEditorAction(this);
		}
		else if (command.equals("zoom-to-prev-cluster-command"))
		{
		    activeAction = new ZoomToCluster(this, false);
		}
		else if (command.equals("zoom-to-next-cluster-command"))
		{
		    activeAction = new ZoomToCluster(this, true);
		}
        else if ("add-spinsys-command".equals(command))
        {
            activeAction = new AddSpinSystemCommand(this);
        }
        else if ("remove-spinsys-command".equals(command))
        {
            activeAction = new RemoveSpinSystemCommand(this);
        }
        else if ("toggle-addmode-command".equals(command))
        {
            activeAction = new ToggleAddModeAction(this);
        }
        else if ("reassign-spindef-command".equals(command))
        {
            activeAction = new ReassignSpinDefCommand(this);
        }
        else if ("remove-spindef-command".equals(command))
        {
            activeAction = new RemoveSpinDefCommand(this);
        }
        else if ("add-jmodifier-command".equals(command))
        {
            activeAction = new AddJModifierCommand(this);
        }
        else if ("edit-jmodifier-command".equals(command))
        {
            activeAction = new EditJModifierCommand(this);
        }
        else if ("remove-jmodifiers-command".equals(command))
        {
            activeAction = new RemoveJModifierCommand(this);
        }
        else if ("uncouple-jmodifier-command".equals(command))
        {
            activeAction = new UncoupleJModifierCommand(this);
        }
        else if ("(un)group-jmodifier-command".equals(command))
        {
            activeAction = new GroupJModifierCommand(this);
        }
        else if ("export-subtraction-command".equals(command))
        {
            activeAction = new ExportSubtractionAction(this);
        }
        else
        {
            // Strings not matched above, including any shared commands, are resolved by
            // SubtractionContext.
            activeAction = super.findMenuAction(command);
        }

		return activeAction;
	}

    @Override
    public SubtractionEntry getEntry()
    {
        // The legend panel serves as the subtraction entry, the overlay legend and the legend
        // panel.
        return getSimLegendPanel();
    }

    @Override
    public SubtractionController getController()
    {
        // The spectrum panel serves as the subtraction controller, the overlay entries and the
        // spectrum view.
        return getViewManager();
    }

    @Override
    public SubtractionState getState()
    {
        // The Simulator model serves as the subtraction state, stack slider, graph settings,
        // document state, side bar state and input controller.
        return getSimulationModel();
    }

    @Override
    public OverlayEntries getOverlayEntries()
    {
        return getViewManager();
    }

    @Override
    public OverlayLegend getOverlayModel()
    {
        return getSimLegendPanel();
    }

    @Override
    public StackSlider getStackSlider()
    {
        return getSimulationModel();
    }

    @Override
    public OverlayActions getOverlayActions()
    {
        // SimulatorActions serves as the overlay actions, action binder, project navigator, side
        // bar actions, preference tool item and help actions.
        return getSimulatorActions();
    }

    @Override
    public GraphSettings getGraphSettings()
    {
        return getSimulationModel();
    }

    @Override
    public LegendPanel getLegendPanel()
    {
        return getSimLegendPanel();
    }

    @Override
    public SpectrumView getSpectrumView()
    {
        return getViewManager();
    }

    @Override
    public GraphActionBinder getActionBinder()
    {
        return getSimulatorActions();
    }

    @Override
    public ProjectNavPanel getProjectNavPanel()
    {
        return getSimulatorActions();
    }

    @Override
    public DocumentFrame getDocumentFrame()
    {
        return getSimulatorFrame();
    }

    @Override
    public DocumentState getDocumentState()
    {
        return getSimulationModel();
    }

    @Override
    public SidebarState getSidebarState()
    {
        return getSimulationModel();
    }

    @Override
    public SidebarActionSet getSidebarActions()
    {
        return getSimulatorActions();
    }

    @Override
    public MessagePanel getMessagePanel()
    {
        // The spin system status label doubles as the message panel.
        return getStatusLabel();
    }

    @Override
    public PrefManToolItem getPrefManToolItem()
    {
        return getSimulatorActions();
    }

    @Override
    public HelpActions getHelpActions()
    {
        return getSimulatorActions();
    }

    @Override
    public InputController getInputController()
    {
        return getSimulationModel();
    }

    @Override
    public ModuleFrame createFrame()
    {
        // Returns the frame built in the constructor; no new frame is made per call.
        return getSimulatorFrame();
    }
}
