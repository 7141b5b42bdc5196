/*
 * Creates and owns the spectrum processor module's components and hands them out to each other and
 * to the SubtractionContext framework. The constructor builds the EffectTab state first, then the
 * ActionManager, legend, pipeline, status bar, views, project panel, history and sidebar, and the
 * window last, each taking this Processor. Only then are listeners installed, and the first action
 * refresh waits until the UI is shown. Many of the framework's role getters return the same few
 * objects, so the state, action manager, pipeline, legend panel, window and status bar each serve
 * several interfaces. Menu commands are built per request from a fixed name table.
 */
package bratenia.ccma.processor;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.launcher.params.LaunchParams;
import bratenia.ccma.dialog2.SaveWarnings;
import bratenia.ccma.a.b.panel.LegendPanel;
import bratenia.ccma.swing.chooser.RememberedDirectory;
import bratenia.ccma.document.command.AutosaveCommand;
import bratenia.ccma.document.command.DocumentFrame;
import bratenia.ccma.document.command.DocumentState;
import bratenia.ccma.a.c.fade.MessagePanel;
import bratenia.ccma.graph.view.GraphActionBinder;
import bratenia.ccma.graph.view.GraphSettings;
import bratenia.ccma.graph.view.SpectrumView;
import bratenia.ccma.graph.mirror.OverviewPanel;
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
import bratenia.ccma.a.c.window.InputController;
import bratenia.ccma.a.c.window.ModuleFrame;
import bratenia.ccma.g.batch.commands.BatchConvertCommand;
import bratenia.ccma.g.batch.commands.CloseProcessorCommand;
import bratenia.ccma.g.batch.commands.ProfilerCommand;
import bratenia.ccma.g.batch.commands.SpectrumDetailsCommand;
import bratenia.ccma.g.cnxfile.CloseCnxFile;
import bratenia.ccma.g.cnxfile.CnxOpenFactory;
import bratenia.ccma.g.cnxfile.OpenCnxFile;
import bratenia.ccma.g.cnxfile.SaveCnxFile;
import bratenia.ccma.processor.ui.commands.tools.ExportTraceCommand;
import bratenia.ccma.processor.ui.commands.tools.ShowConverterLogCommand;
import bratenia.ccma.g.jcamp.ExportJCampTask;
import bratenia.ccma.g.commands.ccsi.InstallCcsiModuleCommand;
import bratenia.ccma.g.commands.csi.InstallCsiModuleCommand;
import bratenia.ccma.g.commands.effect.AddReverseEffectCommand;
import bratenia.ccma.g.commands.effect.ClearEffectCommand;
import bratenia.ccma.g.commands.effect.EditEffectCommand;
import bratenia.ccma.g.commands.effect.InstallBcModuleCommand;
import bratenia.ccma.g.commands.effect.InstallEditModuleCommand;
import bratenia.ccma.g.commands.effect.InstallLbModuleCommand;
import bratenia.ccma.g.commands.effect.InstallPhasingModuleCommand;
import bratenia.ccma.g.commands.effect.InstallRegionDeletionModuleCommand;
import bratenia.ccma.processor.ui.commands.edit.ph.InstallPhModuleCommand;
import bratenia.ccma.ui.panels.DetailPanel;
import bratenia.ccma.effect.EffectTab;
import bratenia.ccma.effecthistory.HistoryPanel;
import bratenia.ccma.processor3.ProcessorPipeline;
import bratenia.ccma.processor2.ProcessorWelcomeDialog;
import bratenia.util.command.Command;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import com.google.common.base.Preconditions;

/**
 * This is the main entry point for the spectrum processor module.
 */
public final class Processor extends SubtractionContext {
    /**
     * Also serves as SubtractionController, OverlayEntries and SpectrumView through the getters
     * below.
     */
    private final ProcessorPipeline pipeline;
    private final ProcessorFrame window;
    /**
     * Returned by getDetailPanel and shown inside the frame's scroll pane; released in dispose.
     */
    private final DetailPanel spectrumView;
    private final ProcessorState statusBar;
    private final OverviewPanel toolbarPanel;
    private final ProcessorLegendPanel legendPanel;
    /**
     * Handed to the sidebar at construction.
     */
    private final HistoryPanel engine;
    private final ProcessorSidebar processorPane;
    private final AbstractProjectPanel workArea;
    /**
     * Doubles as OverlayActions, GraphActionBinder, ProjectNavPanel, SidebarActionSet,
     * PrefManToolItem and HelpActions.
     */
    private final ActionManager actions;
    /**
     * Doubles as SubtractionState, StackSlider, GraphSettings, DocumentState, SidebarState and
     * InputController, and is the state ActionManager reads its enabling rules from.
     */
    private final EffectTab processorState;

    /**
     * Create the processor
     */
    public Processor() {
        // The save persister ties the remembered document directory to three preference keys: the
        // last used one, whether to use the standard one, and the standard one itself.
        super(ModuleId.PROCESSOR);

        setSavePersister(RememberedDirectory.createPersisted(
                "processor.documentdir.lastused",
                "processor.documentdir.use.standard",
                "processor.documentdir.standard"));

        GraphicsThreads.checkGraphicsThread(false);

        // Create all components, each of which receives a reference to Processor during construction
        processorState = new EffectTab(this);
        // The state is built first so it already exists whenever the actions query it through
        // getProcessorState.
        actions = new ActionManager(this);
        legendPanel = new ProcessorLegendPanel(this);
        pipeline = new ProcessorPipeline(this);
        statusBar = new ProcessorState(this);
        spectrumView = new DetailPanel(this);
        workArea = new ProjectPanel(this);
        // The overview panel gets its own SpectrumTab built here; no getter exposes that tab.
        toolbarPanel = new OverviewPanel(this, new SpectrumTab(this));
        engine = new HistoryPanel(this);
        processorPane = new ProcessorSidebar(this, engine);
        // The window is built last because ProcessorFrame's constructor asks this processor for
        // the state, action manager, sidebar pane, status bar, overview panel and detail panel,
        // all of which must already exist.
        window = new ProcessorFrame(this);


        // Listeners are registered only after every component exists, since
        // ActionManager.start and the pipeline listeners may reach other components through
        // this processor.
        installHierarchyListener();

        // Set the actions display states when the UI is displayed
        runWhenShown(
                new Runnable() {
                    @Override
                    public void run() {
                        // Until this runs, the actions keep whatever enabled state they were
                        // constructed with.
                        actions.onChange();
                    }
                });
    }

    @Override
    protected void installHierarchyListener() {
        // The superclass hookup runs first, then the action manager is started, then the pipeline
        // creates its stages; the constructor calls this only once every component exists.
        super.installHierarchyListener();
        actions.start();
        pipeline.createStages();
    }

    @Override
    public void dispose() {
        // The action manager goes first, which detaches its launcher listener before the parts it
        // reads are released; the window's content is emptied before the window is disposed, and
        // the superclass is torn down last.
        actions.dispose();
        toolbarPanel.release();
        workArea.dispose();
        pipeline.dispose();
        legendPanel.dispose();
        statusBar.clear();
        window.getContentPane().removeAll();
        window.dispose();
        spectrumView.release();
        processorPane.dispose();
        processorState.dispose();
        super.dispose();
    }

    @Override
    public void stop() {
        // Closing is queued on the task runner as a CloseProcessorCommand rather than disposing
        // directly, the same command the close-processor menu name maps to.
        getTaskRunner().execute(new CloseProcessorCommand(Processor.this));
    }

    @Override
    public final void setParams(LaunchParams params) {
        GraphicsThreads.checkGraphicsThread(true);
        // The window is shown and raised even when params is null; in that case only the follow-up
        // command is queued.
        window.setVisible(true);
        window.toFront();
        if (params != null) {
            // Only LaunchParams are accepted; any other LaunchParams type fails with
            // IllegalArgumentException. A null params opens nothing.
            Preconditions.checkArgument(params instanceof LaunchParams);
            submit(new OpenCnxFile(this, params), false);
        }

        // Queued after the command that loads the cnx file.
        submit(new SimpleCommand(false, false) {
            @Override
            public void run() {
                super.run();
                // The save warning receives whether processor saving is activated, and
                // showIfEnabled lets the welcome dialog decide for itself whether to appear.
                SaveWarnings.warnCantSave(Processor.this, Activation.getInstance().isProcessorSaveAllowed());
                new ProcessorWelcomeDialog(Processor.this).showIfEnabled();
            }
        }, false);
    }

    /**
     * @return the |processorPane|
     */
    public SideBarPanel getProcessorPane() {
        return processorPane;
    }

    /**
     * @return the |spectrumView|
     */
    public DetailPanel getDetailPanel() {
        return spectrumView;
    }

    /**
     * @return the |statusBar|
     */
    public ProcessorState getStatusBar() {
        return statusBar;
    }

    /**
     * @return the |workArea|
     */
    @Override
    public AbstractProjectPanel getProjectModel() {
        return workArea;
    }

    /**
     * @return the |legendPanel|
     */
    public ProcessorLegendPanel getProcessorLegendPanel() {
        return legendPanel;
    }

    /**
     * @return the |pipeline|
     */
    public ProcessorPipeline getProcessorPipeline() {
        return pipeline;
    }

    /**
     * @return the |toolbarPanel|
     */
    public OverviewPanel getOverviewPanel() {
        return toolbarPanel;
    }

    /**
     * @return the |actions|
     */
    public ActionManager getActionManager() {
        return actions;
    }

    /**
     * @return the |window|
     */
    public ProcessorFrame getWindow() {
        return window;
    }

    /**
     * @return the |processorState|
     */
    public EffectTab getProcessorState() {
        return processorState;
    }

    /**
     * @return an instance of |CnxOpenFactory|, or null when saving is not allowed
     */
    @Override
    protected AutosaveCommand createAutosaveCommand() {
        // Activation is checked on each call, so each request reflects the current save
        // permission.
        return Activation.getInstance().isProcessorSaveAllowed() ? new CnxOpenFactory(this) : null;
    }

    /**
     * Returns the command for the given command identifier.
     * @param commandName the command identifier
     * @return a command
     */
    @Override
    protected Command findMenuAction(String commandName) {
        // Each call builds a new command instance, and names not listed fall through to the
        // superclass lookup. Example: "save-as-cnxfile-command" yields SaveCnxFile with true, and
        // "save-cnxfile-command" yields the same class with false.
        Command command;
        if ("open-cnxfile-command".equals(commandName)) {
            // The menu open command gets fresh empty LaunchParams, unlike setParams, which passes
            // the caller's.
            command = new OpenCnxFile(this, new LaunchParams());
        } else if (commandName.equals("save-cnxfile-command")) {
            command = new SaveCnxFile(this, false);
        } else if (commandName.equals("save-as-cnxfile-command")) {
            command = new SaveCnxFile(this, true);
        } else if (commandName.equals("close-cnxfile-command")) {
            command = new CloseCnxFile(this, true);
        } else if ("spectrum-details-command".equals(commandName)) {
            command = new SpectrumDetailsCommand(this);
        } else if (commandName.equals("switch-to-profiler-command")) {
            command = new ProfilerCommand(this);
        } else if ("close-processor-command".equals(commandName)) {
            command = new CloseProcessorCommand(this);
        } else if ("export-jcamp-command".equals(commandName)) {
            command = new ExportJCampTask(this);
        } else if ("install-phasing-modulet".equals(commandName)) {
            command = new InstallPhasingModuleCommand(this, -1);
        } else if ("install-bc-modulet".equals(commandName)) {
            command = new InstallBcModuleCommand(this, -1);
        } else if ("install-sc-modulet".equals(commandName)) {
            command = new InstallEditModuleCommand(this, -1);
        } else if ("install-lb-modulet".equals(commandName)) {
            command = new InstallLbModuleCommand(this, -1);
        } else if ("install-rd-modulet".equals(commandName)) {
            command = new InstallRegionDeletionModuleCommand(this, -1);
        } else if ("reverse-spectrum".equals(commandName)) {
            command = new AddReverseEffectCommand(this);
        } else if ("install-csi-modulet".equals(commandName)) {
            command = new InstallCsiModuleCommand(this);
        } else if ("install-ph-modulet".equals(commandName)) {
            command = new InstallPhModuleCommand(this);
        } else if ("install-ccsi-modulet".equals(commandName)) {
            command = new InstallCcsiModuleCommand(this);
        } else if ("show-converter-log-command".equals(commandName)) {
            command = new ShowConverterLogCommand(this);
        } else if ("export-freqtrace-command".equals(commandName)) {
            // Both trace exports share ExportTraceCommand: false is mapped from the
            // frequency-trace name and true from the time-trace name.
            command = new ExportTraceCommand(this, false);
        } else if ("export-timetrace-command".equals(commandName)) {
            command = new ExportTraceCommand(this, true);
        } else if ("batch-convert-spectra-command".equals(commandName)) {
            command = new BatchConvertCommand(this);
        } else if ("edit-effect-command".equals(commandName)) {
            command = new EditEffectCommand(this);
        } else if ("clear-effect-command".equals(commandName)) {
            command = new ClearEffectCommand(this);
        } else {
            command = super.findMenuAction(commandName);
        }
        return command;
    }

    /**
     * The role getters below expose the same objects under the interfaces SubtractionContext and
     * its parents ask for; changing a field's type means keeping it compatible with every role it
     * fills.
     */
    @Override
    public SubtractionEntry getEntry() {
        return getProcessorLegendPanel();
    }

    @Override
    public SubtractionController getController() {
        return getProcessorPipeline();
    }

    @Override
    public SubtractionState getState() {
        return getProcessorState();
    }

    @Override
    public OverlayEntries getOverlayEntries() {
        return getProcessorPipeline();
    }

    @Override
    public OverlayLegend getOverlayModel() {
        return getProcessorLegendPanel();
    }

    @Override
    public StackSlider getStackSlider() {
        return getProcessorState();
    }

    @Override
    public OverlayActions getOverlayActions() {
        return getActionManager();
    }

    @Override
    public GraphSettings getGraphSettings() {
        return getProcessorState();
    }

    @Override
    public LegendPanel getLegendPanel() {
        return getProcessorLegendPanel();
    }

    public SpectrumView getGraphView() {
        return getProcessorPipeline();
    }

    public GraphActionBinder getGraphActions() {
        return getActionManager();
    }

    @Override
    public ProjectNavPanel getProjectNavPanel() {
        return getActionManager();
    }

    /**
     * The window serves as both DocumentFrame and ModuleFrame.
     */
    @Override
    public DocumentFrame getDocumentFrame() {
        return getWindow();
    }

    @Override
    public DocumentState getDocumentState() {
        return getProcessorState();
    }

    @Override
    public SidebarState getSidebarState() {
        return getProcessorState();
    }

    @Override
    public SidebarActionSet getSidebarActions() {
        return getActionManager();
    }

    /**
     * The status bar is the message panel, so messages sent here appear in the strip the frame
     * places at the bottom of the window.
     */
    @Override
    public MessagePanel getMessagePanel() {
        return getStatusBar();
    }

    public PrefManToolItem getPrefManItem() {
        return getActionManager();
    }

    @Override
    public HelpActions getHelpActions() {
        return getActionManager();
    }

    @Override
    public InputController getInputController() {
        return getProcessorState();
    }

    public ModuleFrame getModuleFrame() {
        return getWindow();
    }

}
