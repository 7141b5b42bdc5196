/*
 * Builds the processor's menu and toolbar actions against one Processor and recomputes which of
 * them are enabled whenever onChange runs. The enabled states come from the processor's EffectTab
 * state: user input allowed, spectrum present, modified, CSI dirty, module installed and selected
 * effect. The constructor creates every action, gathers by reflection the public DelegatingAction
 * fields outside the shared graph set into modulets, and then subscribes to ModuleLauncher.
 * onChange runs the per-group update methods first and only afterwards forces modulets off while a
 * module is installed, so that last pass must stay after them. dispose unsubscribes from
 * ModuleLauncher.
 */
package bratenia.ccma.processor;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.launcher.LaunchListener;
import bratenia.ccma.application.launcher.ModuleLauncher;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.swing.ListeningAction;
import bratenia.ccma.overlay2.OverlayActions;
import bratenia.ccma.overlay.command.ToggleStackSliderTask.ToggleSliderCommand;
import bratenia.ccma.g.batch.commands.BatchConvertCommand.BatchConvertAction;
import bratenia.ccma.g.batch.commands.CloseProcessorCommand.CloseProcessorAction;
import bratenia.ccma.g.batch.commands.ProfilerCommand.ProfilerAction;
import bratenia.ccma.g.batch.commands.SpectrumDetailsCommand.SpectrumDetailsAction;
import bratenia.ccma.g.cnxfile.CloseCnxFile.CloseAction;
import bratenia.ccma.g.cnxfile.OpenCnxFile.OpenAction;
import bratenia.ccma.g.cnxfile.OpenCnxFile.OpenRecentAction;
import bratenia.ccma.g.cnxfile.SaveCnxFile.SaveAction;
import bratenia.ccma.g.cnxfile.SaveCnxFile.SaveAsAction;
import bratenia.ccma.processor.ui.commands.tools.ExportTraceCommand.ExportFreqTraceAction;
import bratenia.ccma.processor.ui.commands.tools.ExportTraceCommand.ExportTimeTraceAction;
import bratenia.ccma.processor.ui.commands.tools.ShowConverterLogCommand.ShowConverterLogAction;
import bratenia.ccma.g.jcamp.ExportJCampTask.ExportJCampAction;
import bratenia.ccma.g.commands.ccsi.InstallCcsiModuleCommand.InstallCcsiModuleAction;
import bratenia.ccma.g.commands.csi.InstallCsiModuleCommand.InstallCsiModuleAction;
import bratenia.ccma.g.commands.effect.AddReverseEffectCommand.ReverseSpectrumAction;
import bratenia.ccma.g.commands.effect.ClearEffectCommand.ClearEffectAction;
import bratenia.ccma.g.commands.effect.EditEffectCommand;
import bratenia.ccma.g.commands.effect.EditEffectCommand.EditEffectAction;
import bratenia.ccma.g.commands.effect.InstallBcModuleCommand.InstallBcModuleAction;
import bratenia.ccma.g.commands.effect.InstallEditModuleCommand.InstallScModuleAction;
import bratenia.ccma.g.commands.effect.InstallLbModuleCommand.InstallLbModuleAction;
import bratenia.ccma.g.commands.effect.InstallPhasingModuleCommand.InstallPhasingModuleAction;
import bratenia.ccma.g.commands.effect.InstallRegionDeletionModuleCommand.InstallRegionDeletionModuleAction;
import bratenia.ccma.processor.ui.commands.edit.ph.InstallPhModuleCommand.InstallPhModuleAction;
import bratenia.ccma.effect.EffectTab;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.log.Log;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.lang.reflect.Field;
import java.util.Set;

/**
 * Holds the processor's actions and keeps their enabled states up to date.
 */
public final class ActionManager extends OverlayActions {

    /**
     * These fields are public so the frame's toolbar can add them directly and so collectModulets
     * finds them through getFields, which returns only public fields; making one private would
     * drop it from the module-installed disabling.
     */
    public final OpenAction openAction;
    public final OpenRecentAction openRecentAction;
    public final SaveAction saveAction;
    public final SaveAsAction saveAsAction;
    public final CloseAction closeAction;
    public final SpectrumDetailsAction detailsAction;
    public final ProfilerAction profilerAction;
    public final CloseProcessorAction closeProcessorAction;
    public final ExportJCampAction exportJCampAction;
    public final ToggleSliderCommand toggleSliderAction;

    /**
     * Effect-module installers and spectrum reversal, enabled together by updateViewActions on
     * hasSpectrum.
     */
    public final InstallPhasingModuleAction installPhasingAction;
    public final InstallBcModuleAction installBcAction;
    public final InstallScModuleAction installScAction;
    public final InstallLbModuleAction installLbAction;
    public final InstallRegionDeletionModuleAction installRegionDeletionAction;
    public final ReverseSpectrumAction reverseSpectrumAction;

    /**
     * Tool module installers, enabled by updateToolActions whenever a spectrum is present.
     */
    public final InstallCsiModuleAction installCsiAction;
    public final InstallPhModuleAction installPhAction;
    public final InstallCcsiModuleAction installCcsiAction;

    /**
     * Converter log, trace export and batch conversion actions; batch conversion needs only user
     * input, the others also need a spectrum.
     */
    public final ShowConverterLogAction showConverterLogAction;
    public final ExportFreqTraceAction exportFreqTraceAction;
    public final ExportTimeTraceAction exportTimeTraceAction;
    public final BatchConvertAction batchConvertAction;
    public final EditEffectAction editEffectAction;
    public final ClearEffectAction clearEffectAction;

    // Used to enforce the disabled state for module actions
    private final Set modulets = Sets.newHashSet();
    /**
     * Assigned after every action is built; collectModulets and registerListeners run after it,
     * and every update method reads the state through it.
     */
    private final Processor processor;
    /**
     * Stays null until registerListeners runs in the constructor; it is kept so dispose removes
     * the same listener instance that was added.
     */
    private LaunchListener appListener = null;

    
    /**
     * The superclass constructor runs first and creates the shared graph actions that
     * collectModulets later excludes; no enabled state is set here, that happens on the first
     * onChange.
     */
    public ActionManager(Processor processor) {
        super(processor);

        // Create all actions
        openAction = new OpenAction(processor);
        openRecentAction = new OpenRecentAction(processor);
        saveAction = new SaveAction(processor);
        saveAsAction = new SaveAsAction(processor);
        closeAction = new CloseAction(processor);
        detailsAction = new SpectrumDetailsAction(processor);
        profilerAction = new ProfilerAction(processor);
        closeProcessorAction = new CloseProcessorAction(processor);
        exportJCampAction = new ExportJCampAction(processor);
        toggleSliderAction = new ToggleSliderCommand(processor);

        installPhasingAction = new InstallPhasingModuleAction(processor);
        installBcAction = new InstallBcModuleAction(processor);
        installScAction = new InstallScModuleAction(processor);
        installLbAction = new InstallLbModuleAction(processor);
        installRegionDeletionAction =  new InstallRegionDeletionModuleAction(processor);
        reverseSpectrumAction = new ReverseSpectrumAction(processor);

        installCsiAction = new InstallCsiModuleAction(processor);
        installPhAction = new InstallPhModuleAction(processor);
        installCcsiAction = new InstallCcsiModuleAction(processor);

        showConverterLogAction = new ShowConverterLogAction(processor);
        exportFreqTraceAction = new ExportFreqTraceAction(processor);
        exportTimeTraceAction = new ExportTimeTraceAction(processor);
        batchConvertAction = new BatchConvertAction(processor);
        editEffectAction = new EditEffectAction(processor);
        clearEffectAction = new ClearEffectAction(processor);

        // Save ptr
        this.processor = processor;

        // Must follow all field assignments: a field still null is not a DelegatingAction and
        // would be silently left out of modulets.
        collectModulets();
        registerListeners();
    }

    @Override
    public void dispose() {
        // The launcher listener is removed before the superclass tears down, so later profiler
        // launches or exits no longer reach onChange.
        unregisterListeners();
        super.dispose();
    }


    // Refresh the action states when the profiler is launched or exits
    private void registerListeners() {
        appListener  = new LaunchListener() {
            @Override
            public void onExit(ModuleId client) {
                // Only the profiler matters because profilerAction's enabled state depends on
                // ModuleLauncher.canLaunch(PROFILER), which changes when the profiler launches or
                // exits; events from other modules are ignored.
                if (client == ModuleId.PROFILER) {
                    onChange();
                }
            }

            @Override
            public void onLaunch(ModuleId client) {
                if (client == ModuleId.PROFILER) {
                    onChange();
                }
            }
        };

        // The launcher is a shared singleton, so this registration must be undone in dispose.
        ModuleLauncher.getInstance().addListener(appListener);
    }

    /**
     * Stops listening for module launches and exits.
     */
    private void unregisterListeners() {
        ModuleLauncher.getInstance().removeListener(appListener);
    }

    /**
     * Updates the action states.
     */
    @Override
    protected void onChange() {
        // The thread check comes before any action is touched; super.onChange refreshes the
        // inherited graph actions before the groups below.
        GraphicsThreads.checkGraphicsThread(true);
        super.onChange();

        updateCoreActions();
        updateZoomActions();
        updateViewActions();
        updateToolActions();
        updateProfilerActions();
        updateEffectActions();

        // Runs after all group updates, so each modulet keeps its computed state only when no
        // module is installed. Example: with a spectrum loaded and a module installed, an action
        // that its group update set to true becomes true && !true = false.
        final boolean modInstalled = processor.getProcessorState().isModInstalled();
        for (ListeningAction action: (Set<ListeningAction>)modulets) {
            action.setEnabled(action.isEnabled() && !modInstalled);
        }
    }

    /**
     * Collects every public action field that is not one of the shared graph actions.
     * These actions are disabled while a module is installed.
     */
    private void collectModulets() {
        // These are the actions shared with the overlay graph that stay usable while a module is
        // installed; all but toggleSliderAction come from the superclass.
        final Set set = ImmutableSet.of(
                addAction,
                removeAction,
                panAction,
                zoomAction,
                toggleSliderAction,
                stackAction,
                resetAction,
                zoomInAction,
                selectAction,
                zoomInXAction,
                zoomOutXAction,
                zoomInYAction,
                zoomOutYAction,
                exportAction,
                clearAction,
                peakAction,
                markerAction,
                moveLeftAction,
                moveRightAction,
                moveUpAction,
                moveDownAction,
                fitAction,
                gridAction,
                leftToggle,
                rightToggle);

        // getFields returns the public fields of this class and its superclasses, so inherited
        // public actions are examined too; anything that is not a DelegatingAction or is listed in
        // the set is skipped.
        for (Field field: ActionManager.this.getClass().getFields()) {
            try {
                final Object value = field.get(ActionManager.this);
                if (value instanceof DelegatingAction) {
                    final DelegatingAction action = (DelegatingAction)value;
                    if (!set.contains(action)) {
                        modulets.add(action);
                    }
                }
            } catch (Exception ex) {
                // A failed read is logged and only that field is skipped; the remaining fields are
                // still processed.
                Log.log("WARNING: error encountered populating modulet disabled actions");
            }
        }
    }

    /**
     * loaded mirrors isUserInputEnabled, and hasSpectrum additionally needs a non-null spectrum.
     * Example: loaded, spectrum present, unmodified and CSI not dirty gives save off and save-as
     * on; a dirty CSI turns both off while close, details and JCAMP export stay on.
     */
    private void updateCoreActions() {
        final EffectTab state = processor.getProcessorState();
        final FourierSpectrum spectrum = state.getSpectrum();
        final boolean csiDirty = state.isCsiDirty();
        final boolean loaded = state.isUserInputEnabled();
        final boolean hasSpectrum = loaded && spectrum != null;

        openAction.setEnabled(loaded);
        openRecentAction.setEnabled(loaded);
        saveAction.setEnabled(hasSpectrum && state.isModified() && !csiDirty);
        saveAsAction.setEnabled(hasSpectrum && !csiDirty);
        closeAction.setEnabled(hasSpectrum);
        detailsAction.setEnabled(hasSpectrum);
        // This also needs the launcher to allow a profiler launch, which is why profiler launch
        // and exit events trigger onChange.
        profilerAction.setEnabled(hasSpectrum && ModuleLauncher.getInstance().canLaunch(ModuleId.PROFILER));
        closeProcessorAction.setEnabled(loaded);
        exportJCampAction.setEnabled(hasSpectrum);
    }


    /**
     * Only the stack slider toggle is handled here; it needs user input but no spectrum.
     */
    private void updateZoomActions() {
        final boolean loaded = processor.getProcessorState().isUserInputEnabled();
        toggleSliderAction.setEnabled(loaded);
    }

    private void updateViewActions() {
        final EffectTab state = processor.getProcessorState();
        final FourierSpectrum spectrum = state.getSpectrum();
        final boolean hasSpectrum = state.isUserInputEnabled() && spectrum != null;

        installPhasingAction.setEnabled(hasSpectrum);
        installBcAction.setEnabled(hasSpectrum);
        installScAction.setEnabled(hasSpectrum);
        installLbAction.setEnabled(hasSpectrum);
        installRegionDeletionAction.setEnabled(hasSpectrum);
        reverseSpectrumAction.setEnabled(hasSpectrum);
    }

    /**
     * Specific rules for enabling/disabling the tools action buttons
     */
    private void updateToolActions() {
        final EffectTab state = processor.getProcessorState();
        final FourierSpectrum spectrum = state.getSpectrum();
        final boolean hasSpectrum = state.isUserInputEnabled() && spectrum != null;

        installCsiAction.setEnabled(hasSpectrum);
        installPhAction.setEnabled(hasSpectrum);
        installCcsiAction.setEnabled(hasSpectrum);
    }

    /**
     * batchConvertAction needs only user input, so it stays available with no spectrum loaded.
     */
    private void updateProfilerActions() {
        final EffectTab state = processor.getProcessorState();
        final FourierSpectrum spectrum = state.getSpectrum();
        final boolean loaded = state.isUserInputEnabled();
        final boolean hasSpectrum = loaded && spectrum != null;

        showConverterLogAction.setEnabled(hasSpectrum);
        exportFreqTraceAction.setEnabled(hasSpectrum);
        exportTimeTraceAction.setEnabled(hasSpectrum);
        batchConvertAction.setEnabled(loaded);
    }

    /**
     * Specific rules for enabling/disabling the edit action buttons
     */
    private void updateEffectActions() {
        final EffectTab state = processor.getProcessorState();
        final FourierSpectrum spectrum = state.getSpectrum();
        final boolean hasSpectrum = state.isUserInputEnabled() && spectrum != null;
        final boolean modEnabled = state.isModInstalled();

        // A negative selected index counts as no selection and disables both edit and clear.
        final boolean effectSelected = state.getSelectedEffect() >= 0;

        // Edit additionally requires EditEffectCommand.isSupported for this processor, and clear
        // does not. Both are off while a module is installed, apart from the modulet pass in
        // onChange.
        editEffectAction.setEnabled(hasSpectrum && !modEnabled && effectSelected && EditEffectCommand.isSupported(processor));
        clearEffectAction.setEnabled(hasSpectrum && !modEnabled && effectSelected);
    }
}
