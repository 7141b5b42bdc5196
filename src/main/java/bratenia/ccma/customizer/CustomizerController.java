/*
 * Builds and wires every part of the Customizer module and serves as the single context object all
 * of them are given. The constructor creates each collaborator with this controller, and the order
 * matters: some constructors read parts that were assigned earlier. setParams shows the frame and
 * queues the command that opens, imports or creates a compound, and then a notice step.
 * findMenuAction turns menu ids into fresh commands. The many getters near the end expose a few
 * collaborators under the base class's interface types, and dispose tears the parts down in a
 * fixed order.
 */
package bratenia.ccma.customizer;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.launcher.params.LaunchParams;
import bratenia.ccma.ui.FileType;
import bratenia.ccma.dialog2.SaveWarnings;
import bratenia.ccma.swing.chooser.RememberedDirectory;
import bratenia.ccma.document.command.DocumentFrame;
import bratenia.ccma.document.command.AutosaveCommand;
import bratenia.ccma.document.command.DocumentState;
import bratenia.ccma.a.c.window.ModuleFrame;
import bratenia.ccma.a.c.window.InputController;
import bratenia.ccma.a.c.prefman.PrefManToolItem;
import bratenia.ccma.overlay2.OverlayActions;
import bratenia.ccma.overlay2.OverlayEntries;
import bratenia.ccma.overlay2.OverlayLegend;
import bratenia.ccma.overlay2.StackSlider;
import bratenia.ccma.a.c.projectfiles.AbstractProjectPanel;
import bratenia.ccma.a.c.projectfiles.ProjectNavPanel;
import bratenia.ccma.sidebar.SideBarPanel;
import bratenia.ccma.sidebar.SidebarActionSet;
import bratenia.ccma.sidebar.SidebarState;
import bratenia.ccma.a.c.fade.MessagePanel;
import bratenia.ccma.a.c.subtraction.SubtractionController;
import bratenia.ccma.a.c.subtraction.SubtractionEntry;
import bratenia.ccma.a.c.subtraction.SubtractionState;
import bratenia.ccma.a.c.subtraction.SubtractionContext;
import bratenia.ccma.a.c.tutorial.HelpActions;
import bratenia.ccma.graph.view.GraphActionBinder;
import bratenia.ccma.graph.view.SpectrumView;
import bratenia.ccma.graph.view.GraphSettings;
import bratenia.ccma.graph.mirror.OverviewPanel;
import bratenia.ccma.zoom.action.ZoomToCluster;
import bratenia.ccma.compound2.SelectionController;
import bratenia.ccma.spectrum2.SpectrumUpdater;
import bratenia.ccma.spectrum2.CompoundPathController;
import bratenia.ccma.spectrum2.SelectionSync;
import bratenia.ccma.b.b.actions.CompoundDetailsCommand;
import bratenia.ccma.b.b.actions.ExitCustomizerCommand;
import bratenia.ccma.b.b.actions.GroupPeaksAction;
import bratenia.ccma.b.b.actions.ManageClusterIdsAction;
import bratenia.ccma.b.b.actions.RemovePeaksAction;
import bratenia.ccma.b.b.actions.RemoveRegionClustersAction;
import bratenia.ccma.edit.undo.EditPeaks;
import bratenia.ccma.edit.undo.EditRegionClusters;
import bratenia.ccma.edit.undo.EditTransform;
import bratenia.ccma.edit.undo.TransformEdit;
import bratenia.ccma.compound.command.CloseCompoundCommand;
import bratenia.ccma.compound.command.CompoundViewFactory;
import bratenia.ccma.compound.command.ImportCompoundCommand;
import bratenia.ccma.compound.command.OpenCompoundCommand;
import bratenia.ccma.compound.command.SaveCompoundCommand;
import bratenia.ccma.editor.random.RandomCompound;
import bratenia.ccma.b.b.peakselect.SelectAllPeaksCommand;
import bratenia.ccma.b.toggle.AddModeToggle;
import bratenia.ccma.b.toggle.SelectionModeToggle;
import bratenia.ccma.b.toggle.ShowNavigatorToggle;
import bratenia.ccma.b.b.sensitivity.GenerateClusterAction;
import bratenia.ccma.b.b.sensitivity.OptimizePeaksAction;
import bratenia.ccma.b.b.sensitivity.PhSensitivitiesCommand;
import bratenia.ccma.b.dialog.WelcomeDialog;
import bratenia.ccma.b.interaction.Axis;
import bratenia.util.command.Command;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import com.google.common.base.Preconditions;

import java.nio.file.Path;

/**
 * Front controller for Customizer
 */
public final class CustomizerController extends SubtractionContext {

    /**
     * Each of these is created exactly once in the constructor and released in dispose; several of
     * them are also handed out under other interface types by the getters below.
     */
    private final Axis dataView;
    private final OverviewPanel overviewPanel;
    private final LegendPanel navigatorPanel;
    private final SidebarManager sidebarManager;
    private final StatusBar statusBar;
    private final AbstractProjectPanel panelProvider;
    private final CustomizerFrame frame;
    private final CustomizerActions customizerActions;
    private final SelectionSync selectionController;
    private final SpectrumUpdater commandHistory;
    private final CompoundPathController zoomController;
    private final SelectionController compoundNavigator;

    /**
     * Creates the Customizer controller
     */
    public CustomizerController() {
        // The module id is fixed here, so the base class handles this instance as the Customizer
        // module.
        super(ModuleId.CUSTOMIZER);

        // The save directory is remembered through three preference keys under the customizer
        // prefix, kept together by the persister.
        setSavePersister(RememberedDirectory.createPersisted(
                "customizer.documentdir.lastused", "customizer.documentdir.use.standard", "customizer" +
                        ".documentdir.standard"));

        GraphicsThreads.checkGraphicsThread(false);

        // The navigator is created first because StatusBar's constructor registers listeners on
        // getCompoundNavigator(); it would get null if statusBar were built earlier.
        compoundNavigator = new SelectionController(this);
        customizerActions = new CustomizerActions(this);
        navigatorPanel = new LegendPanel(this);
        dataView = new Axis(this);
        // navigatorPanel and panelProvider must already be assigned here, since SidebarManager's
        // constructor puts getNavigatorPanel() and getProjectModel() into its sidebar model map.
        statusBar = new StatusBar(this);
        panelProvider = new ProjectFileController(this);
        overviewPanel = new OverviewPanel(this, new PeakPanelController(this));
        sidebarManager = new SidebarManager(this);
        frame = new CustomizerFrame(this);
        selectionController = new SelectionSync(this);
        commandHistory = new SpectrumUpdater(this);
        zoomController = new CompoundPathController(this);
        // Runs after every field is assigned, so the overridden installHierarchyListener can use
        // customizerActions and dataView.
        installHierarchyListener();

        // The action state refresh goes through runWhenShown instead of running inline while the
        // controller is still being built.
        runWhenShown(new Runnable() {
            @Override
            public void run() {
                customizerActions.onChange();
            }
        });
    }

    /** {@inheritDoc} */
    @Override
    protected void installHierarchyListener() {
        // The base listener is installed first, then the actions are started, and only then are
        // the view layers set up.
        super.installHierarchyListener();
        customizerActions.start();
        dataView.initializeLayers();
    }

    /** Cleans up the references in managed objects */
    @Override
    public void dispose() {
        // statusBar.clear() removes its listeners from the compound navigator, so the navigator is
        // disposed near the end, after that call. The frame's content is removed before the frame
        // itself is disposed.
        zoomController.stop();
        commandHistory.dispose();
        selectionController.stop();
        overviewPanel.release();
        panelProvider.dispose();
        dataView.dispose();
        navigatorPanel.dispose();
        customizerActions.dispose();
        statusBar.clear();
        sidebarManager.dispose();
        frame.getContentPane().removeAll();
        frame.dispose();
        compoundNavigator.dispose();
        super.dispose();
    }

    /** Queues the exit command */
    @Override
    public void stop() {
        // Stopping does not tear anything down here; it only queues an exit command on the task
        // runner, so the exit runs after any tasks queued before it.
        getTaskRunner().execute(new ExitCustomizerCommand(this));
    }

    /** Shows the frame and queues the open command and the startup notices */
    @Override
    public final void setParams(LaunchParams params) {
        // Must be called on the graphics thread; the constructor makes the same check with false.
        GraphicsThreads.checkGraphicsThread(true);

        frame.setVisible(true);
        frame.toFront();

        // Three cases pick the first command. Null params create a new compound; true is the same
        // flag that findMenuAction uses for new-peak-compound-command. Params that carry a file
        // use ImportCompoundCommand when the path matches the CCA file type and
        // OpenCompoundCommand otherwise. Params without a file still go to OpenCompoundCommand.
        if (params != null) {
            Preconditions.checkArgument(params instanceof LaunchParams);
            LaunchParams customizerParams = (LaunchParams)params;
            if (customizerParams.hasFile()) {
                Path path = params.getPath();
                OpenCompoundCommand openCommand;
                if (FileType.CCA.matches(path)) {
                    openCommand = new ImportCompoundCommand(this, customizerParams);
                } else {
                    openCommand = new OpenCompoundCommand(this, customizerParams);
                }
                submit(openCommand, false);
            } else {
                submit(new OpenCompoundCommand(this, customizerParams), false);
            }
        } else {
            submit(OpenCompoundCommand.createCompound(this, true), false);
        }
        // This step is queued after the open command. It runs the base run, passes the
        // activation's save-allowed flag to the save warning, and then shows the welcome dialog if
        // it is enabled.
        submit(new SimpleCommand(false, false) {
            @Override
            public void run() {
                super.run();
                SaveWarnings.warnCantSave(CustomizerController.this, Activation.getInstance().isCustomizerSaveAllowed());
                new WelcomeDialog(CustomizerController.this).showIfEnabled();
            }
        }, false);
    }

    /** {@inheritDoc} */
    public StatusBar getStatusBar() {
        return statusBar;
    }

    /** {@inheritDoc} */
    @Override
    public AbstractProjectPanel getProjectModel() {
        return panelProvider;
    }

    /** {@inheritDoc} */
    public SideBarPanel getSidebarManager() {
        return sidebarManager;
    }

    /** {@inheritDoc} */
    public LegendPanel getNavigatorPanel() {
        return navigatorPanel;
    }

    /** {@inheritDoc} */
    public Axis getDataView() {
        return dataView;
    }

    /** {@inheritDoc} */
    public OverviewPanel getOverviewPanel() {
        return overviewPanel;
    }

    /** Gets the Customizer frame */
    public CustomizerFrame getCustomizerFrame() {
        return frame;
    }

    /** {@inheritDoc} */
    public SelectionController getCompoundNavigator() {
        return compoundNavigator;
    }

    /** {@inheritDoc} */
    public CustomizerActions getCustomizerActions() {
        return customizerActions;
    }

    /**
     * Autosave exists only when activation allows Customizer saving; otherwise no autosave command
     * is returned.
     */
    @Override
    protected AutosaveCommand createAutosaveCommand() {
        return Activation.getInstance().isCustomizerSaveAllowed() ? new CompoundViewFactory(this) : null;
    }

    /**
     * Maps a menu id to a newly built command on every call, so two lookups of one id give two
     * separate commands. For example, "new-region-compound-command" becomes createCompound(this,
     * false) and "save-as-compound-command" becomes SaveCompoundCommand(this, true). Ids not
     * listed here go to the base class.
     */
    @Override
    protected Command findMenuAction(String id) {
        Command command;

        if (id.equals("new-peak-compound-command")) {
            command = OpenCompoundCommand.createCompound(this, true);
        } else if (id.equals("new-region-compound-command")) {
            command = OpenCompoundCommand.createCompound(this, false);
        } else if (id.equals("open-compound-command")) {
            command = new OpenCompoundCommand(this, new LaunchParams());
        } else if (id.equals("save-compound-command")) {
            command = new SaveCompoundCommand(this, false);
        } else if (id.equals("save-as-compound-command")) {
            command = new SaveCompoundCommand(this, true);
        } else if (id.equals("close-compound-command")) {
            command = new CloseCompoundCommand(this, true);
        } else if (id.equals("compound-details-command")) {
            command = new CompoundDetailsCommand(this);
        } else if (id.equals("close-customizer-command")) {
            command = new ExitCustomizerCommand(this);
        } else if (id.equals("import-compound-command")) {
            command = new ImportCompoundCommand(this, new LaunchParams());
        } else if (id.equals("toggle-selection-mode-command")) {
            command = new SelectionModeToggle(this);
        } else if (id.equals("toggle-show-navigator-command")) {
            // This toggle is given the navigator itself, while the other commands here are given
            // the controller.
            command = new ShowNavigatorToggle(compoundNavigator);
        } else if (id.equals("zoom-to-prev-cluster-command")) {
            command = new ZoomToCluster(this, false);
        } else if (id.equals("zoom-to-next-cluster-command")) {
            command = new ZoomToCluster(this, true);
        } else if (id.equals("select-all-peaks-command")) {
            command = new SelectAllPeaksCommand(this);
        } else if (id.equals("edit-peaks-command")) {
            command = new EditPeaks(this);
        } else if (id.equals("edit-region-clusters-command")) {
            command = new EditRegionClusters(this);
        } else if (id.equals("toggle-addmode-command")) {
            command = new AddModeToggle(this);
        } else if (id.equals("remove-peaks-command")) {
            command = RemovePeaksAction.create(this);
        } else if (id.equals("remove-regioncluster-command")) {
            command = RemoveRegionClustersAction.create(this);
        } else if (id.equals("group-peaks-command")) {
            command = new GroupPeaksAction(this);
        } else if (id.equals("edit-transform-command")) {
            command = EditTransform.forSelection(this);
        } else if (id.equals("sel-default-transform-command")) {
            command = TransformEdit.createDefaultSelected(this);
        } else if (id.equals("clear-selected-transforms-command")) {
            command = TransformEdit.createClearSelected(this);
        } else if (id.equals("all-default-transform-command")) {
            command = TransformEdit.createDefaultAll(this);
        } else if (id.equals("clear-transforms-command")) {
            command = TransformEdit.createClearAll(this);
        } else if (id.equals("gen-cluster-command")) {
            command = new GenerateClusterAction(this);
        } else if (id.equals("optimize-peaks-command")) {
            command = new OptimizePeaksAction(this);
        } else if (id.equals("ph-sensitivities-command")) {
            command = new PhSensitivitiesCommand(this);
        } else if (id.equals("manage-cluster-ids-command")) {
            command = new ManageClusterIdsAction(this);
        } else if (id.equals("random-compound-command")) {
            command = new RandomCompound(this);
        } else {
            command = super.findMenuAction(id);
        }

        return command;
    }

    /**
     * The overrides from here on expose only four collaborators. The navigator panel serves as
     * subtraction entry, overlay legend and legend panel. The data view serves as subtraction
     * controller, overlay entries and spectrum view. The compound navigator and the actions each
     * fill six roles, so changing one of those classes affects every role listed.
     */
    @Override
    public SubtractionEntry getEntry() {
        return getNavigatorPanel();
    }

    @Override
    public SubtractionController getController() {
        return getDataView();
    }

    @Override
    public SubtractionState getState() {
        return getCompoundNavigator();
    }

    @Override
    public OverlayEntries getOverlayEntries() {
        return getDataView();
    }

    @Override
    public OverlayLegend getOverlayModel() {
        return getNavigatorPanel();
    }

    @Override
    public StackSlider getStackSlider() {
        return getCompoundNavigator();
    }

    @Override
    public OverlayActions getOverlayActions() {
        return getCustomizerActions();
    }

    @Override
    public GraphSettings getGraphSettings() {
        return getCompoundNavigator();
    }

    @Override
    public bratenia.ccma.a.b.panel.LegendPanel getLegendPanel() {
        return getNavigatorPanel();
    }

    @Override
    public SpectrumView getSpectrumView() {
        return getDataView();
    }

    @Override
    public GraphActionBinder getActionBinder() {
        return getCustomizerActions();
    }

    /**
     * The project navigation role is filled by the actions object, not by panelProvider.
     */
    @Override
    public ProjectNavPanel getProjectNavPanel() {
        return getCustomizerActions();
    }

    @Override
    public DocumentFrame getDocumentFrame() {
        return getCustomizerFrame();
    }

    @Override
    public DocumentState getDocumentState() {
        return getCompoundNavigator();
    }

    @Override
    public SidebarState getSidebarState() {
        return getCompoundNavigator();
    }

    @Override
    public SidebarActionSet getSidebarActions() {
        return getCustomizerActions();
    }

    @Override
    public MessagePanel getMessagePanel() {
        return getStatusBar();
    }

    @Override
    public PrefManToolItem getPrefManToolItem() {
        return getCustomizerActions();
    }

    @Override
    public HelpActions getHelpActions() {
        return getCustomizerActions();
    }

    @Override
    public InputController getInputController() {
        return getCompoundNavigator();
    }

    /**
     * Returns the frame built in the constructor, so every call yields the same instance.
     */
    @Override
    public ModuleFrame createFrame() {
        return getCustomizerFrame();
    }

}
