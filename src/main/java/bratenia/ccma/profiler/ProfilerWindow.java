/*
 * Assembles the profiler module window and answers the SubtractionContext hooks with collaborators
 * it owns. The constructor creates the settings, spectrum model, result cache and action enabler
 * first. It then builds the views and panels, each of which receives this window, and builds the
 * frame last. Many hooks return one of a few shared objects: a single ProfileSettings serves as
 * navigator, state, stack slider, input controller, document state, sidebar state and graph
 * settings. setParams shows the frame and queues the opening and startup tasks. findMenuAction
 * turns action id strings into new command objects. dispose shuts down the collaborators before
 * the superclass.
 */
package bratenia.ccma.profiler;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.launcher.params.LaunchParams;
import bratenia.ccma.chemistry.ConcentrationUnit;
import bratenia.ccma.document.command.AutosaveCommand;
import bratenia.ccma.document.command.DocumentFrame;
import bratenia.ccma.document.command.DocumentState;
import bratenia.ccma.a.c.fade.MessagePanel;
import bratenia.ccma.graph.view.GraphActionBinder;
import bratenia.ccma.a.c.window.InputController;
import bratenia.ccma.graph.view.SpectrumView;
import bratenia.ccma.graph.mirror.OverviewPanel;
import bratenia.ccma.zoom.action.ZoomToCluster;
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
import bratenia.ccma.a.c.subtraction.SubtractionContext;
import bratenia.ccma.a.c.subtraction.SubtractionController;
import bratenia.ccma.a.c.subtraction.SubtractionEntry;
import bratenia.ccma.a.c.subtraction.SubtractionState;
import bratenia.ccma.a.c.tutorial.HelpActions;
import bratenia.ccma.graph.view.GraphSettings;
import bratenia.ccma.a.c.window.ModuleFrame;
import bratenia.ccma.dialog2.SaveWarnings;
import bratenia.ccma.a.b.panel.LegendPanel;
import bratenia.ccma.swing.chooser.RememberedDirectory;
import bratenia.ccma.a.b.f.columns.ChangeColumnsTask;
import bratenia.ccma.h.cache.RefreshTrigger;
import bratenia.ccma.h.cache.ResultCache;
import bratenia.ccma.h.cache.SpectrumModel;
import bratenia.ccma.h.actions.CloseProfilerCommand;
import bratenia.ccma.h.actions.FilterCompoundsCommand;
import bratenia.ccma.h.actions.SelectAllCompoundsCommand;
import bratenia.ccma.h.actions.SpectrumDetailsCommand;
import bratenia.ccma.h.actions.SwitchToProcessorCommand;
import bratenia.ccma.h.actions.adjust.AdjustColorsCommand;
import bratenia.ccma.profiler.cache.actions.adjust.ChooseColors;
import bratenia.ccma.profiler.cache.actions.adjust.ClearSelectedCompounds;
import bratenia.ccma.h.actions.adjust.ConcentrationAdjust;
import bratenia.ccma.h.actions.adjust.PinAdjust;
import bratenia.ccma.profiler.cache.actions.adjust.ScaleConcentrations;
import bratenia.ccma.h.actions.adjust.StarAdjust;
import bratenia.ccma.binning.BatchProfileTask;
import bratenia.ccma.binning.ExportCompoundTableTask;
import bratenia.ccma.binning.ExportProfiledDataTask;
import bratenia.ccma.binning.ExportProfiledPackTask;
import bratenia.ccma.binning.ImportMetaProfileTask;
import bratenia.ccma.binning.RememberSelectionTask;
import bratenia.ccma.binning.RestoreSelection;
import bratenia.ccma.binning.SpectralBinningTask;
import bratenia.ccma.h.cnxfile.actions.CloseSpectrumTask;
import bratenia.ccma.h.cnxfile.actions.CloseSpectrumTaskFactory;
import bratenia.ccma.h.cnxfile.actions.OpenSpectrumTask;
import bratenia.ccma.h.cnxfile.actions.SaveCnxFileTask;
import bratenia.ccma.compoundversion.RegenerateSumLineCommand;
import bratenia.ccma.compoundversion.SwitchCompoundVersionsCommand;
import bratenia.ccma.profiler.gui.actions.fit.AutofitAction;
import bratenia.ccma.profiler.gui.actions.fit.ClearFitAction;
import bratenia.ccma.h.commands.EnforceXformCommand;
import bratenia.ccma.h.commands.ConcUnitsCommand;
import bratenia.ccma.h.commands.ToggleNavigatorCommand;
import bratenia.ccma.h.legend.ProfilerLegend;
import bratenia.ccma.lrtable.LrTableRefresher;
import bratenia.ccma.lrtable.ProfileTable;
import bratenia.ccma.overlay3.ProfilerPanel;
import bratenia.ccma.h.selection.SelectionTable;
import bratenia.ccma.profiler.settings.ProfileSettings;
import bratenia.ccma.h.profiler.ProfilerWelcomeDialog;
import bratenia.util.command.Command;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import com.google.common.base.Preconditions;

@SuppressWarnings({ "serial", "UnusedDeclaration" })
public final class ProfilerWindow extends SubtractionContext
{

    // Every collaborator field is final and created in the constructor, so each getter below
    // returns the same instance for the life of the window.
    private final ProfileTable tableView;
    private final LrTableRefresher tableRefresher;
    private final ProfilerPanel profilerPanel;
    private final ProfilerFrame mainFrame;
    private final ProfilerStatusBar statusBar;
    private final OverviewPanel commandHandler;
    private final ProfilerLegend profilerLegend;
    private final SelectionTable selectionTable;
    private final ProfilerCompoundSelector compoundController;
    private final SidebarWidthPersister sidebarPanel;
    private final ActionEnabler actionEnabler;
    private final ProjectFileChooser actionState;
    private final RefreshTrigger filterModel;

    private final SpectrumModel commandMap;
    private final ResultCache resultCache;
    private final ProfileSettings uiState;

    public ProfilerWindow()
    {
        super(ModuleId.PROFILER);

        // Save dialogs start from a directory remembered under these three profiler-specific
        // preference keys.
        setSavePersister(RememberedDirectory.createPersisted(
                "profiler.documentdir.lastused", "profiler.documentdir.use.standard",
                "profiler.documentdir.standard"));

        GraphicsThreads.checkGraphicsThread(false);

        // ProfileSettings must exist before ProfileTable, because the table is then registered as
        // a listener on, and the profile table of, the settings' selection model.
        uiState = new ProfileSettings(this);
        commandMap = new SpectrumModel(this);
        resultCache = new ResultCache(this);
        actionEnabler = new ActionEnabler(this);

        tableView = new ProfileTable(this);
        uiState.getSelectionModel().addListener(tableView);
        uiState.getSelectionModel().setProfileTable(tableView);
        tableRefresher = new LrTableRefresher(this);
        profilerLegend = new ProfilerLegend(this);
        selectionTable = new SelectionTable(this);
        compoundController = new ProfilerCompoundSelector(this);
        profilerPanel = new ProfilerPanel(this);
        statusBar = new ProfilerStatusBar(this);
        actionState = new ProjectFileChooser(this);
        commandHandler = new OverviewPanel(this, new ActionPanel(this));
        sidebarPanel = new SidebarWidthPersister(this);
        // The frame is built after every panel it may query through the window's getters.
        mainFrame = new ProfilerFrame(this);

        // This runs only after the action enabler and the profiler panel exist, because the
        // override starts the first and builds the second's layers.
        installHierarchyListener();

        // Refreshing the enabled states and starting the result cache wait until the window is
        // shown rather than running during construction.
        runWhenShown(new Runnable()
        {
            @Override
            public void run()
            {
                actionEnabler.onChange();
                resultCache.start();
            }
        });

        // The refresh trigger is the last collaborator created and the first stopped in dispose.
        filterModel = new RefreshTrigger(this);

    }

    @Override
    protected void installHierarchyListener()
    {
        super.installHierarchyListener();

        actionEnabler.start();
        profilerPanel.buildLayers();
    }

    @Override
    public void dispose()
    {
        // Each collaborator is shut down before super.dispose(). The refresh trigger goes first,
        // and the settings object, which the table and other parts were wired to in the
        // constructor, goes last.
        filterModel.stop();
        actionEnabler.dispose();
        profilerPanel.dispose();
        compoundController.detach();
        selectionTable.reset();
        profilerLegend.dispose();
        commandHandler.release();
        actionState.dispose();
        statusBar.clear();
        sidebarPanel.dispose();
        tableRefresher.dispose();
        tableView.resetTable();
        mainFrame.dispose();
        commandMap.reset();
        resultCache.stop();
        uiState.dispose();
        super.dispose();
    }

    @Override
    public void stop()
    {
        // stop does not tear anything down itself. It queues the same CloseProfilerCommand that
        // the close-profiler-command menu id produces.
        getTaskRunner().execute(new CloseProfilerCommand(this));
    }

    @Override
    public final void setParams(LaunchParams rawParams)
    {
        GraphicsThreads.checkGraphicsThread(true);

        // The frame is made visible and raised before any task is submitted, so queued tasks run
        // with the window on screen.
        mainFrame.setVisible(true);
        mainFrame.toFront();

        // A null argument skips opening a spectrum, but the startup command below is still queued.
        if (null != rawParams)
        {
            Preconditions.checkArgument(rawParams instanceof LaunchParams);
            LaunchParams params = (LaunchParams) rawParams;

            submit(new OpenSpectrumTask(this, params), false);
        }

        // Submitted after any open task. The command warns according to whether activation allows
        // profiler saving, then shows the welcome dialog when it is enabled.
        submit(new SimpleCommand(false, false)
        {
            @Override
            public void run()
            {
                super.run();
                SaveWarnings.warnCantSave(ProfilerWindow.this, Activation.getInstance().isProfilerSaveAllowed());
                new ProfilerWelcomeDialog(ProfilerWindow.this).showIfEnabled();
            }
        }, false);
    }

    public ProfilerStatusBar getStatusBar()
    {
        return statusBar;
    }

    public ProfileTable getTableView()
    {
        return tableView;
    }

    public LrTableRefresher getTableRefresher()
    {
        return tableRefresher;
    }

    public SelectionTable getSelectionTable()
    {
        return selectionTable;
    }

    public ProfilerCompoundSelector getCompoundController()
    {
        return compoundController;
    }

    public SpectrumModel getSpectrumModel()
    {
        return commandMap;
    }

    public ResultCache getResultCache()
    {
        return resultCache;
    }

    public SideBarPanel getSidebarPanel()
    {
        return sidebarPanel;
    }

    public ProfilerLegend getProfilerLegend()
    {
        return profilerLegend;
    }

    public ProfilerPanel getProfilerPanel()
    {
        return profilerPanel;
    }

    // getNavigator, getSettings and getProfileSettings all return the same ProfileSettings
    // instance.
    public ProfileSettings getNavigator()
    {
        return uiState;
    }

    public ProfileSettings getSettings()
    {
        return uiState;
    }

    public ProfileSettings getProfileSettings()
    {
        return uiState;
    }

    public ActionEnabler getActionEnabler()
    {
        return actionEnabler;
    }

    public ProfilerFrame getMainFrame()
    {
        return mainFrame;
    }

    public OverviewPanel getOverviewPanel()
    {
        return commandHandler;
    }

    @Override
    protected AutosaveCommand createAutosaveCommand()
    {
        // When activation forbids profiler saving, null is returned, so no autosave command is
        // supplied.
        return Activation.getInstance().isProfilerSaveAllowed() ? new CloseSpectrumTaskFactory(this) : null;
    }

    @Override
    protected Command findMenuAction(String actionId)
    {
        // Each call builds a new command, so nothing is shared between invocations. actionId must
        // be non-null because it is the receiver of equals. For example, switch-to-um-command
        // yields a ConcUnitsCommand for MICROMOL_PER_LITRE. assign-selected-colors-command reads
        // ProfilerColorPanel.getSelectedColor() when the command is created. An id with no match
        // falls through to super.findMenuAction.
        Command cmd;

        if (actionId.equals("open-cnxfile-command"))
            cmd = new OpenSpectrumTask(this, new LaunchParams());
        else if (actionId.equals("save-cnxfile-command"))
            cmd = new SaveCnxFileTask(this, false);
        else if (actionId.equals("save-as-cnxfile-command"))
            cmd = new SaveCnxFileTask(this, true);
        else if (actionId.equals("close-cnxfile-command"))
            cmd = new CloseSpectrumTask(this, true);

        else if (actionId.equals("import-metaprofile-command"))
            cmd = new ImportMetaProfileTask(this);
        else if (actionId.equals("export-compound-table-command"))
            cmd = new ExportCompoundTableTask(this);
        else if (actionId.equals("export-profiled-pack-command"))
            cmd = new ExportProfiledPackTask(this);
        else if (actionId.equals("spectrum-details-command"))
            cmd = new SpectrumDetailsCommand(this);
        else if (actionId.equals("switch-to-processor-command"))
            cmd = new SwitchToProcessorCommand(this);
        else if (actionId.equals("close-profiler-command"))
            cmd = new CloseProfilerCommand(this);

        else if (actionId.equals("select-all-compounds-command"))
            cmd = new SelectAllCompoundsCommand(this);
        else if (actionId.equals("toggle-enforce-xformw-command"))
            cmd = new EnforceXformCommand(getNavigator());

        else if (actionId.equals("remember-selection-command"))
            cmd = new RememberSelectionTask(this);
        else if (actionId.equals("restore-selection-command"))
            cmd = new RestoreSelection(this);

        else if (actionId.equals("switch-to-mm-command"))
            cmd = new ConcUnitsCommand(this, ConcentrationUnit.MMOL_PER_LITRE);
        else if (actionId.equals("switch-to-um-command"))
            cmd = new ConcUnitsCommand(this, ConcentrationUnit.MICROMOL_PER_LITRE);
        else if (actionId.equals("switch-to-mgdl-command"))
            cmd = new ConcUnitsCommand(this, ConcentrationUnit.MG_PER_DLITRE);

        else if (actionId.equals("change-columns-command"))
            cmd = new ChangeColumnsTask(this, tableView);
        else if (actionId.equals("toggle-show-navigator-command"))
            cmd = new ToggleNavigatorCommand(uiState);

        else if (actionId.equals("zoom-to-prev-cluster-command"))
            cmd = new ZoomToCluster(this, false);
        else if (actionId.equals("zoom-to-next-cluster-command"))
            cmd = new ZoomToCluster(this, true);

        else if (actionId.equals("autofit-cpds-command"))
            cmd = AutofitAction.create(this);
        else if (actionId.equals("star-selected-command"))
            cmd = StarAdjust.createStarSelected(this);
        else if (actionId.equals("pin-selected-command"))
            cmd = PinAdjust.createPinSelected(this);
        else if (actionId.equals("assign-selected-colors-command"))
            cmd = AdjustColorsCommand.createSelectedColorCommand(this, ProfilerColorPanel.getSelectedColor());
        else if (actionId.equals("choose-colors-command"))
            cmd = new ChooseColors(this);
        else if (actionId.equals("scale-concs-command"))
            cmd = new ScaleConcentrations(this);
        else if (actionId.equals("clear-selected-colors-command"))
            cmd = AdjustColorsCommand.createClearSelectedColorsCommand(this);
        else if (actionId.equals("clear-fit-command"))
            cmd = ClearFitAction.create(this);
        else if (actionId.equals("unpin-selected-command"))
            cmd = PinAdjust.createUnpinSelected(this);
        else if (actionId.equals("unstar-selected-command"))
            cmd = StarAdjust.createUnstarSelected(this);
        else if (actionId.equals("clear-selected-compounds-command"))
            cmd = ClearSelectedCompounds.create(this);

        else if (actionId.equals("spectral-binning-command"))
            cmd = new SpectralBinningTask(this);
        else if (actionId.equals("filter-compounds-command"))
            cmd = new FilterCompoundsCommand(this);
        else if (actionId.equals("export-prof-data-command"))
            cmd = new ExportProfiledDataTask(this);
        else if (actionId.equals("batch-profile-command"))
            cmd = new BatchProfileTask(this);

    	else if (actionId.equals("regenerate-sumline-command"))
    		cmd = new RegenerateSumLineCommand(this);
        else if (actionId.equals("set-maxconcs-command"))
            cmd = ConcentrationAdjust.createMaxConcentration(this);
        else if (actionId.equals("switch-compound-versions"))
            cmd = new SwitchCompoundVersionsCommand( this );
        else
            cmd = super.findMenuAction(actionId);

        // cmd is whatever the matched branch built, or the superclass's answer for an id not
        // matched here.
        return cmd;
    }

    // The remaining overrides create nothing. Each returns an existing collaborator that also
    // implements the requested interface.
    @Override
    public SubtractionEntry getEntry()
    {
        return getProfilerLegend();
    }

    @Override
    public SubtractionController getController()
    {
        // The profiler panel serves as subtraction controller, overlay entries and spectrum view.
        return getProfilerPanel();
    }

    @Override
    public SubtractionState getState()
    {
        // The subtraction state is the shared ProfileSettings object.
        return getNavigator();
    }

    @Override
    public OverlayEntries getOverlayEntries()
    {
        return getProfilerPanel();
    }

    @Override
    public OverlayLegend getOverlayModel()
    {
        // The profiler legend serves as subtraction entry, overlay model and legend panel.
        return getProfilerLegend();
    }

    @Override
    public StackSlider getStackSlider()
    {
        return getNavigator();
    }

    @Override
    public OverlayActions getOverlayActions()
    {
        // The action enabler also answers the overlay actions, action binder, project navigation
        // panel, sidebar actions, preference tool item and help actions hooks.
        return getActionEnabler();
    }

    @Override
    public InputController getInputController()
    {
        return getNavigator();
    }

    @Override
    public ModuleFrame getFrame()
    {
        // getFrame and getDocumentFrame both return the ProfilerFrame built last in the
        // constructor.
        return getMainFrame();
    }

    @Override
    public LegendPanel getLegendPanel()
    {
        return getProfilerLegend();
    }

    @Override
    public SpectrumView getSpectrumView()
    {
        return getProfilerPanel();
    }

    @Override
    public GraphActionBinder getActionBinder()
    {
        return getActionEnabler();
    }

    @Override
    public ProjectNavPanel getProjectNavPanel()
    {
        return getActionEnabler();
    }

    @Override
    public DocumentFrame getDocumentFrame()
    {
        return getMainFrame();
    }

    @Override
    public DocumentState getDocumentState()
    {
        return getNavigator();
    }

    @Override
    public SidebarState getSidebarState()
    {
        return getNavigator();
    }

    @Override
    public SidebarActionSet getSidebarActions()
    {
        return getActionEnabler();
    }

    @Override
    public MessagePanel getMessagePanel()
    {
        // Messages for the module are shown through the status bar.
        return getStatusBar();
    }

    // This getter declares no @Override, unlike the hooks around it, and returns the action
    // enabler.
    public PrefManToolItem getPrefManItem()
    {
        return getActionEnabler();
    }

    @Override
    public HelpActions getHelpActions()
    {
        return getActionEnabler();
    }

    @Override
    public GraphSettings getGraphSettings()
    {
        return getNavigator();
    }

    @Override
    public AbstractProjectPanel getProjectModel()
    {
        // The project model is the ProjectFileChooser created in the constructor and disposed in
        // dispose.
        return actionState;
    }
}
