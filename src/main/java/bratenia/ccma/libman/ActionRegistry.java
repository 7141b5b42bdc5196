/*
 * Builds one action object for each library-manager command, all bound to the same LibmanModule,
 * and keeps their enabled states in step with the sidebar model, the compound index and which
 * modules can be launched. Listeners on the module launcher and on two model properties call
 * onChange. onChange first classifies the current selection against the compound index, then
 * passes the derived flags to six update methods, each owning its own group of actions. The
 * constructor registers the listeners and dispose must remove them. Every update method gates its
 * actions on isSaveProhibited, so while saving is prohibited every action they touch is disabled;
 * exitAction is never touched by them.
 */
package bratenia.ccma.libman;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.launcher.LaunchListener;
import bratenia.ccma.application.launcher.ModuleLauncher;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.compoundset2.SmartCompoundSet;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.compoundset.store.CompoundIndex;
import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.sidebar.SidebarActionSet;
import bratenia.ccma.a.b.f.columns.ChangeColumnsTask;
import bratenia.ccma.d.a.actions.ExitLibManCommand;
import bratenia.ccma.d.a.actions.SelectAllCompoundsCommand;
import bratenia.ccma.d.a.actions.SendToCompoundBuilderCommand;
import bratenia.ccma.d.a.actions.ShowRefEditorCommand;
import bratenia.ccma.d.a.a.compounds.ExportCompoundsTask;
import bratenia.ccma.d.a.a.compounds.ImportCompoundsTask;
import bratenia.ccma.d.a.a.compounds.RemoveCompsAction;
import bratenia.ccma.d.a.a.compounds.UpdateRefCompsTask;
import bratenia.ccma.d.a.actions.compoundset.AddToCompoundSetCommand;
import bratenia.ccma.d.a.actions.compoundset.NewCompoundSetCommand;
import bratenia.ccma.d.a.actions.compoundset.SmartCompoundSetCommand;
import bratenia.ccma.d.a.actions.compoundset.StartRenameCompoundSetCommand;
import bratenia.ccma.debug.libcommands.CreateRefPack;
import bratenia.ccma.debug.libcommands.FingerprintPack;
import bratenia.ccma.debug.libcommands.RestartLibrary;
import bratenia.ccma.debug.libcommands.SimulateLibraryFailure;
import bratenia.ccma.debug.libcommands.ValidateLibrary;
import bratenia.ccma.sidebar2.SidebarController;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.util.command.GraphicsThreads;

import java.util.Set;

/**
 * The set of actions.
 */
public final class ActionRegistry extends SidebarActionSet {
    /**
     * Owning module; it is assigned before registerListeners runs, because the listeners and every
     * update method reach the model through it.
     */
    private final LibmanModule libman;
    /**
     * Public final fields let other classes bind to the same action instances that onChange
     * enables and disables; SetMenu, for example, wraps newCompoundSetFromSelectionAction in its
     * first menu item.
     */
    public final SmartCompoundSetCommand.AddSmartCompoundSetAction addSmartCompoundSetAction;
    public final NewCompoundSetCommand.NewCompoundSetAction newCompoundSetAction;
    public final SmartCompoundSetCommand.RemoveSmartCompoundSetAction removeSmartCompoundSetAction;
    public final StartRenameCompoundSetCommand.StartRenameCompoundSetAction startRenameCompoundSetAction;
    public final RemoveCompsAction.RemoveSetAction removeSetAction;
    /**
     * Holds the send-to-compound-builder action, enabled only for a non-empty selection with no
     * key missing from the index and with the customizer launchable.
     */
    public final SendToCompoundBuilderCommand.SendToCompoundBuilderAction addAction;
    /**
     * Holds the exit-libman action, enabled whenever saving is not prohibited.
     */
    public final ExitLibManCommand.ExitLibManAction removeAction;
    public final SelectAllCompoundsCommand.SelectAllAction selectAllAction;
    public final ChangeColumnsTask.ChangeColumnsCommand changeColumnsCommand;
    public final AddToCompoundSetCommand.AddToCompoundSetAction addToCompoundSetAction;
    public final UpdateRefCompsTask.UpdateRefCompsAction updateRefCompsAction;
    public final NewCompoundSetCommand.NewCompoundSetFromSelectionAction newCompoundSetFromSelectionAction;
    public final RemoveCompsAction.RemoveSelCompsAction removeSelCompsAction;
    public final RemoveCompsAction.RemoveCompoundsAction removeCompsAction;
    public final ImportCompoundsTask.ImportCompoundsAction importCompoundsAction;
    public final ExportCompoundsTask.ExportSelectionAsPackAction exportSelectionAsPackAction;
    public final ExportCompoundsTask.ExportSelectionAsFilesAction exportSelectionAsFilesAction;
    public final ShowRefEditorCommand.ShowRefEditorAction showRefEditorAction;
    public final ValidateLibrary.ValidateLibDbCommand validateLibDbCommand;
    public final RestartLibrary.RestartLibDbCommand restartLibDbCommand;
    public final SimulateLibraryFailure.BreakLibDbCommand breakLibDbCommand;
    public final FingerprintPack.FingerprintCommand fingerprintCommand;
    public final CreateRefPack.CreateRefPackCommand createRefPackCommand;
    public final ExportCompoundsTask.ExportSetAsPackAction exportSetAsPackAction;
    public final ExportCompoundsTask.ExportSetAsFilesAction exportSetAsFilesAction;
    public final RemoveCompsAction.RemoveSelectedAction removeSelectedAction;
    public final RemoveCompsAction.RemoveAllAction removeAllAction;
    /**
     * Taken from ModuleLauncher rather than built here, and never enabled or disabled by this
     * registry's update methods.
     */
    public final DelegatingAction exitAction;
    /**
     * Both listener fields are set only in registerListeners and kept so unregisterListeners can
     * remove the exact instances that were registered.
     */
    private LaunchListener launchListener;
    private StateListener stateListener;
    
    /**
     * Constructor.
     * 
     * @param libman the library manager instance
     */
    /* package */ActionRegistry(final LibmanModule libman) {
        super(libman);
        
        // Every action is created with the module itself; none is given the model or the index
        // directly, so each one looks them up through the module.
        addSmartCompoundSetAction = new SmartCompoundSetCommand.AddSmartCompoundSetAction(libman);
        newCompoundSetAction = new NewCompoundSetCommand.NewCompoundSetAction(libman);
        removeSmartCompoundSetAction = new SmartCompoundSetCommand.RemoveSmartCompoundSetAction(libman);
        startRenameCompoundSetAction = new StartRenameCompoundSetCommand.StartRenameCompoundSetAction(libman);
        removeSetAction = new RemoveCompsAction.RemoveSetAction(libman);
        addAction = new SendToCompoundBuilderCommand.SendToCompoundBuilderAction(libman);
        removeAction = new ExitLibManCommand.ExitLibManAction(libman);
        selectAllAction = new SelectAllCompoundsCommand.SelectAllAction(libman);
        changeColumnsCommand = new ChangeColumnsTask.ChangeColumnsCommand(libman);
        importCompoundsAction = new ImportCompoundsTask.ImportCompoundsAction(libman);
        updateRefCompsAction = new UpdateRefCompsTask.UpdateRefCompsAction(libman);
        addToCompoundSetAction = new AddToCompoundSetCommand.AddToCompoundSetAction(libman);
        newCompoundSetFromSelectionAction = new NewCompoundSetCommand.NewCompoundSetFromSelectionAction(libman);
        removeSelCompsAction = new RemoveCompsAction.RemoveSelCompsAction(libman);
        removeCompsAction = new RemoveCompsAction.RemoveCompoundsAction(libman);
        exportSelectionAsPackAction = new ExportCompoundsTask.ExportSelectionAsPackAction(libman);
        exportSelectionAsFilesAction = new ExportCompoundsTask.ExportSelectionAsFilesAction(libman);
        showRefEditorAction = new ShowRefEditorCommand.ShowRefEditorAction(libman);
        validateLibDbCommand = new ValidateLibrary.ValidateLibDbCommand(libman);
        restartLibDbCommand = new RestartLibrary.RestartLibDbCommand(libman);
        breakLibDbCommand = new SimulateLibraryFailure.BreakLibDbCommand(libman);
        fingerprintCommand = new FingerprintPack.FingerprintCommand(libman);
        createRefPackCommand = new CreateRefPack.CreateRefPackCommand(libman);
        exportSetAsPackAction = new ExportCompoundsTask.ExportSetAsPackAction(libman);
        exportSetAsFilesAction = new ExportCompoundsTask.ExportSetAsFilesAction(libman);
        removeSelectedAction = new RemoveCompsAction.RemoveSelectedAction(libman);
        removeAllAction = new RemoveCompsAction.RemoveAllAction(libman);
        // Unlike the others, this action is not constructed from libman; the registry reuses the
        // launcher's overview action.
        exitAction = ModuleLauncher.getInstance().getOverviewAction();
        
        // libman must be set before registerListeners, which calls libman.getModel(); LibmanModule
        // creates its SidebarController before this registry, so that call finds a model.
        this.libman = libman;
        registerListeners();
    }
    
    @Override
    public void dispose() {
        // Listeners are removed before the superclass is disposed, so the launcher and the model
        // stop calling onChange for this registry.
        unregisterListeners();
        super.dispose();
    }
    
    /**
     * Enable update-listening for change to domain model.
     */
    private void registerListeners() {
        // addAction and showRefEditorAction depend on canLaunch for CUSTOMIZER and REFEDITOR, so a
        // launch or exit of either module triggers a recompute; launches and exits of other
        // modules are ignored.
        launchListener = new LaunchListener() {
            @Override
            public void onExit(final ModuleId module) {
                if ((module == ModuleId.CUSTOMIZER) || (module == ModuleId.REFEDITOR)) {
                    onChange();
                }
            }
            
            @Override
            public void onLaunch(final ModuleId module) {
                if ((module == ModuleId.CUSTOMIZER) || (module == ModuleId.REFEDITOR)) {
                    onChange();
                }
            }
        };
        
        ModuleLauncher.getInstance().addListener(launchListener);
        
        // Any change to the properties registered below recomputes all action states; neither the
        // source nor the property name is inspected.
        stateListener = new StateListener() {
            @Override
            public void onStateChanged(ObservableState src, String property) {
                onChange();
            }
        };
        
        // Only these two property names are registered; changes to other model properties do not
        // reach this listener through these calls.
        libman.getModel().addPropertyListener(stateListener, "updt_comps");
        libman.getModel().addPropertyListener(stateListener, "doc_sv_prohibited");
    }
    
    /**
     * Disable update-listening for change to domain model.
     */
    private void unregisterListeners() {
        ModuleLauncher.getInstance().removeListener(launchListener);
        // The launcher listener and the property listener are removed separately because they were
        // registered on different objects.
        libman.getModel().removeListener(stateListener);
    }
    
    /**
     * Update action states.
     */
    @Override
    protected void onChange() {
        // Action states are read and written on the graphics thread, so the check comes before any
        // model access.
        GraphicsThreads.checkGraphicsThread(true);
        // Superclass actions are updated before the library-specific ones below.
        super.onChange();
        
        final SidebarController sidebar = libman.getModel();
        // Raw set of selected keys; each element is cast to CompoundKey below, so any other
        // element type throws ClassCastException.
        final Set comps = sidebar.getSelectedComponents();
        final CompoundSet compoundSet = sidebar.getCompoundMode();
        final CompoundIndex index = CompoundLibrary.getIndex();
        
        // classify the selected compounds
        boolean hasInvalidSelection = false;
        boolean hasValidSelection = false;
        
        // Example: selection [A, B] with A in the index and B not: after A only hasValidSelection
        // is set, after B both flags are set and the loop breaks. An empty selection leaves both
        // false.
        for (final Object value : comps) {
            if (index.containsKey((CompoundKey)value)) {
                hasValidSelection = true;
                
            } else {
                hasInvalidSelection = true;
            }
            
            // early termination
            if (hasInvalidSelection && hasValidSelection) {
                break;
            }
        }
        
        // True only when at least one key is selected and none of the selected keys is in the
        // index; an empty selection gives false.
        final boolean allCompsInvalid = hasInvalidSelection && !hasValidSelection;
        // Index lookup for the current compound mode with false as the second argument;
        // SetListMenu uses the same call to decide which sets have members.
        final Set filteredComps = index.findCompounds(compoundSet, false);
        // The edited set counts as empty only when both the index lookup and its member list are
        // empty, so emptyEditedSet implies emptyCurrentSet. Example: a set whose two members are
        // both missing from the index gives emptyEditedSet false but emptyCurrentSet true.
        final boolean emptyEditedSet = filteredComps.isEmpty() && compoundSet.getMembers()
                                                                             .isEmpty();
        final boolean emptyCurrentSet = filteredComps.isEmpty();
        
        // update actions sets
        updateSetActions(hasInvalidSelection);
        updateSelectionActions(emptyEditedSet);
        updateRemoveActions(allCompsInvalid, emptyEditedSet, emptyCurrentSet);
        updateDatabaseActions();
        updateRefEditorAction();
        updateExportActions(emptyEditedSet, emptyCurrentSet);
    }
    
    /**
     * Update actions for compound set handling.
     * 
     * @param hasInvalidSelection {@code true} if the user is selecting invalid compounds
     */
    private void updateSetActions(final boolean hasInvalidSelection) {
        final SidebarController sidebar = libman.getModel();
        final CompoundSet compoundSet = sidebar.getCompoundMode();
        final Set comps = sidebar.getSelectedComponents();
        // editable is the negation of isSaveProhibited and gates every action in this method.
        final boolean editable = !sidebar.isSaveProhibited();
        // Rename is allowed only for user-created sets.
        final boolean userSet = compoundSet.isUserCreated();
        final boolean isSmartSet = compoundSet instanceof SmartCompoundSet;
        final boolean compsSelected = !comps.isEmpty();
        // The customizer must be launchable for addAction; launchListener re-runs onChange when
        // that module launches or exits.
        final boolean customizeInstalled = ModuleLauncher.getInstance().canLaunch(ModuleId.CUSTOMIZER);
        
        newCompoundSetAction.setEnabled(editable);
        addSmartCompoundSetAction.setEnabled(editable);
        // Removing a smart set needs the current mode to be a SmartCompoundSet whose UUID the
        // compound-set library still holds.
        removeSmartCompoundSetAction.setEnabled(
            editable
                    && isSmartSet
                    && CompoundLibrary.getCompoundSets().containsSet(compoundSet.getUuid()));
        
        startRenameCompoundSetAction.setEnabled(editable && userSet);
        
        // the ALL set cannot be removed
        removeSetAction.setEnabled(editable && (compoundSet != CompoundSet.ALL));
        // Example: two indexed keys selected, saving allowed and customizer launchable gives
        // enabled; selecting one more key missing from the index sets hasInvalidSelection and
        // disables it.
        addAction.setEnabled(editable && compsSelected && customizeInstalled && !hasInvalidSelection);
        removeAction.setEnabled(editable);
    }
    
    /**
     * Update the selection and column actions.
     * 
     * @param emptyEditedSet {@code true} if the edited set is empty
     */
    private void updateSelectionActions(final boolean emptyEditedSet) {
        final SidebarController sidebar = libman.getModel();
        final boolean editable = !sidebar.isSaveProhibited();
        
        // Select-all needs a non-empty edited set; a set whose members are all missing from the
        // index still counts as non-empty here.
        selectAllAction.setEnabled(editable && !emptyEditedSet);
        changeColumnsCommand.setEnabled(editable);
    }
    
    /**
     * Update the import, remove and selection export actions.
     * 
     * @param allCompsInvalid {@code true} if all the compounds are invalid
     * @param emptyEditedSet {@code true} if the edited set is empty
     * @param emptyCurrentSet {@code true} if the current set is empty
     */
    private void updateRemoveActions(
        final boolean allCompsInvalid,
        final boolean emptyEditedSet,
        final boolean emptyCurrentSet)
    {
        final SidebarController sidebar = libman.getModel();
        final CompoundSet compoundSet = sidebar.getCompoundMode();
        final boolean editable = !sidebar.isSaveProhibited();
        final CompoundIndex index = CompoundLibrary.getIndex();
        final Set comps = sidebar.getSelectedComponents();
        
        final boolean hasSelection = !comps.isEmpty();
        // True only for a null description; any non-null description disables both selection
        // exports below.
        final boolean commentEmpty = compoundSet.getDescription() == null;
        
        importCompoundsAction.setEnabled(editable);
        // Also needs the model's isCanUpdateRefCompounds flag.
        updateRefCompsAction.setEnabled(editable && sidebar.isCanUpdateRefCompounds());
        
        // Remove-compounds needs entries in the index, and is off while saving is prohibited.
        removeCompsAction.setEnabled(editable && index.size() > 0);
        
        // These three need only a non-empty selection; unlike addAction they do not check whether
        // the selected keys are in the index.
        addToCompoundSetAction.setEnabled(editable && hasSelection);
        newCompoundSetFromSelectionAction.setEnabled(editable && hasSelection);
        removeSelCompsAction.setEnabled(editable && hasSelection);
        
        // Enabled only when all five conditions hold. Example: saving allowed, null description, a
        // set with indexed members, and a selection of one key missing from the index makes
        // allCompsInvalid true, so it is disabled.
        exportSelectionAsPackAction.setEnabled(
            editable
                    && commentEmpty
                    && !emptyEditedSet
                    && !allCompsInvalid
                    && !emptyCurrentSet);
        
        // Same condition as the pack export above, so the two are always enabled or disabled
        // together.
        exportSelectionAsFilesAction.setEnabled(
            editable
                    && commentEmpty
                    && !emptyEditedSet
                    && !allCompsInvalid
                    && !emptyCurrentSet);
    }
    
    /**
     * Update the Reference Editor action.
     */
    private void updateRefEditorAction() {
        // REFEDITOR launchability can change while libman runs; launchListener's reaction to that
        // module keeps this state current.
        final boolean refEditorLaunchable = ModuleLauncher.getInstance().canLaunch(ModuleId.REFEDITOR);
        showRefEditorAction.setEnabled(!libman.getModel().isSaveProhibited() && refEditorLaunchable);
    }
    
    /**
     * Update actions for database handling.
     */
    private void updateDatabaseActions() {
        // The five database commands share one condition: each is enabled exactly when saving is
        // not prohibited.
        final boolean editable = !libman.getModel().isSaveProhibited();
        validateLibDbCommand.setEnabled(editable);
        restartLibDbCommand.setEnabled(editable);
        breakLibDbCommand.setEnabled(editable);
        fingerprintCommand.setEnabled(editable);
        createRefPackCommand.setEnabled(editable);
    }
    
    /**
     * Update actions for export handling.
     * 
     * @param emptyEditedSet {@code true} if the edited set is empty
     * @param emptyCurrentSet {@code true} if the current set is empty
     */
    private void updateExportActions(final boolean emptyEditedSet, final boolean emptyCurrentSet) {
        final SidebarController sidebar = libman.getModel();
        final CompoundSet compoundSet = sidebar.getCompoundMode();
        final boolean editable = !sidebar.isSaveProhibited();
        // Since emptyEditedSet implies emptyCurrentSet, these two are decided by editable and
        // emptyCurrentSet alone.
        exportSetAsPackAction.setEnabled(editable && !emptyEditedSet && !emptyCurrentSet);
        exportSetAsFilesAction.setEnabled(editable && !emptyEditedSet && !emptyCurrentSet);
        
        // Remove-selected depends only on editable, not on whether anything is selected.
        removeSelectedAction.setEnabled(editable);
        
        // remove-all applies only to the ALL set
        removeAllAction.setEnabled(editable && (compoundSet == CompoundSet.ALL));
    }
}
