/*
 * Performs a removal confirmed by RemoveCompsAction: it deletes compounds from the library, drops
 * them from a list-based set and/or deletes the set itself, then reports the outcome in the side
 * panel. forComps and forSet fix which of these steps apply. run executes them in order, moving
 * each change to the compound-set store onto the graphics thread and showing a progress dialog
 * while compounds are deleted. getInverse builds the undo command for jobs that did not delete
 * compounds from the library; it flips the long-description flag, so that run writes back the
 * saved set instead of changing it. Saving is prohibited while run executes.
 */
package bratenia.ccma.d.a.a.compounds;

import bratenia.ccma.swing.LoggedOptionPane;
import bratenia.ccma.delaydialog.DelayDialog;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.compoundset2.ListCompoundSet;
import bratenia.ccma.compoundset.store.CompoundIndex;
import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.compoundset.store.CompoundSetLibrary;
import bratenia.ccma.library.task.LibraryDbErrorTask;
import bratenia.ccma.libman.LibManWindow;
import bratenia.ccma.libman.LibmanModule;
import bratenia.ccma.libman.Messages;
import bratenia.ccma.sidebar2.SidebarController;
import bratenia.util.command.Command;
import bratenia.util.command.GraphicsResultTask;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;
import bratenia.util.ratio.BoundedCounter;

import com.google.common.base.Preconditions;

import java.util.Set;
import java.util.UUID;

import javax.swing.JOptionPane;

/**
 * RemoveCompsJob removes selected or all from conpound set CompoundLibrary, or
 * removes all compounds from a compoundSet
 */
public final class RemoveCompsJob extends SimpleCommand {
    
    private final LibmanModule context;
    /**
     * Keys to act on; forSet leaves this null unless compounds are removed from the library.
     */
    private final Set<CompoundKey> comps;
    private final CompoundSet source;
    private final boolean removeComps;
    /**
     * Not final: run revises it after deleting compounds and after asking about an empty set.
     */
    private boolean removeSet;
    /**
     * When true, run offers to delete the set once it has no compounds left; inverse commands turn
     * this off.
     */
    private final boolean checkSet;
    
    static RemoveCompsJob forComps(LibmanModule context, Set<CompoundKey> comps, CompoundSet source, boolean removeComps) {
        return new RemoveCompsJob(context, comps, source, removeComps, false, true, false);
    }
    
    static RemoveCompsJob forSet(LibmanModule context, CompoundSet source, boolean removeComps) {
        Set<CompoundKey> comps = null;
        if (removeComps) {
            // The set's compounds are looked up now, before any change is made.
            comps = CompoundLibrary.getIndex().findCompounds(source, false);
        }
        return new RemoveCompsJob(context, comps, source, removeComps, true, true, false);
    }
    
    private RemoveCompsJob(LibmanModule context, Set<CompoundKey> comps, CompoundSet source, 
            boolean removeComps, boolean removeSet, boolean checkSet, boolean useLongDescription) {
        super(false, !removeComps, useLongDescription);
        Preconditions.checkNotNull(context);
        // Each job needs either keys or a set to act on.
        Preconditions.checkState(comps != null || source != null);
        this.context = context;
        this.comps = comps;
        this.source = source;
        this.removeComps = removeComps;
        this.removeSet = removeSet;
        this.checkSet = checkSet;

        // Only removing compounds from a user set (not from the library) uses
        // the plural undo/redo names.
        boolean userSet = !removeComps && !removeSet && source instanceof ListCompoundSet;

        String undoId = Messages.pluralize(Messages.removeUndoMenuName$, userSet);
        getInt(undoId);
        String redoId = Messages.pluralize(Messages.removeRedoMenuName$, userSet);
        getLong(redoId);
    }
    
    @Override
    public void run() {
        // Passes false where RemoveCompsAction.run passes true; the UI work in this method goes
        // through GraphicsThreads or GraphicsResultTask.
        GraphicsThreads.checkGraphicsThread(false);
        super.run();
        SidebarController sidebar = context.getModel();
        LibManWindow window = context.getLibManWindow();
        sidebar.setSaveProhibited(true, getClass().getName());
        // Starts as NULL_DIALOG so the finally block can call close whether or not a progress
        // dialog was shown.
        DelayDialog dialog = DelayDialog.NULL_DIALOG;
        
        String status = null;
        int compsRemoved = 0;
        // True when compounds are taken out of a list-based set that is itself kept.
        boolean removingFromUserSet = !removeSet && source instanceof ListCompoundSet;
        try {
            if (removeComps) {
                dialog = DelayDialog.show(Messages.removeCompsDelayText$, window, DelayDialog.CancelOption.CANCEL, true);
                compsRemoved = removeCompsFromLibrary(dialog);
                dialog.close();
                
                // A result of -1 means the library operation failed; the job then goes silent and
                // hands over to LibraryDbErrorTask.
                if (compsRemoved == -1) {
                    setSilent(true);
                    context.submit(new LibraryDbErrorTask(context), false);
                }
                
                // After the deletions, the set is still deleted only if the store still holds its
                // UUID, checked on the graphics thread.
                if (!isSilent() && removeSet) {
                    removeSet = (Boolean)new GraphicsResultTask() {
                        public Boolean computeResult() {
                            return CompoundLibrary.getCompoundSets().containsSet(RemoveCompsJob.this.source.getUuid());
                        }

                        @Override
                        public Object compute() {
                            return computeResult();
                        }
                    }.computeOnGraphicsThread();
                }
            }

            if (!isSilent() && removingFromUserSet) {
                GraphicsThreads.runOnGraphicsThread(new Runnable() {
                    @Override
                    public void run() {
                        CompoundSet newSet;
                        // A normal run copies the set's members without comps and stores the copy
                        // under the same UUID and name; an undo run (long description) writes back
                        // the saved source unchanged. Example: members {a, b, c} and comps {b}
                        // give {a, c}.
                        if (!isUseLongDescription()) {
                            Set<CompoundKey> tempComps = comps;
                            Set tempMembers = new ListCompoundSet.MemberTreeSet(source.getMembers());
                            for (CompoundKey key : tempComps) {
                                tempMembers.remove(key);
                            }
                            
                            newSet = new ListCompoundSet(source.getUuid(), source.getName(), tempMembers);
                        } else {
                            newSet = source;
                        }
                        CompoundSetLibrary library = CompoundLibrary.getCompoundSets();
                        library.updateSet(newSet, "libman.undoable.change");
                    }
                });
            }
            
            // If the set is not already due for deletion, ask the user on the graphics thread
            // whether to delete it, in case it is now empty.
            if (checkSet && !removeSet) {
                removeSet = confirmRemoveEmptySet(source.getUuid());
            }
            
            if (!isSilent() && removeSet) {
                GraphicsThreads.runOnGraphicsThread(new Runnable() {
                    @Override
                    public void run() {
                        CompoundSetLibrary library = CompoundLibrary.getCompoundSets();
                        // A normal run deletes the live set looked up by UUID; an undo run adds
                        // the saved source back.
                        if (!isUseLongDescription()) {
                            CompoundSet liveSource = CompoundLibrary.getCompoundSets().getSet(source.getUuid());
                            library.removeSet(liveSource, "libman.undoable.change");
                        } else {
                            library.addSet(source, false, "libman.undoable.change");
                        }
                    }
                });
            }
            
            if (isSilent()) {
                status = Messages.removeCanceledStatusBarText$;
            } else {
                if (removeComps) {
                    status = Messages.removeCompsFromLibraryStatusMsg$;
                    // Singular for 0 or 1 removed compounds, plural from 2 up.
                    status = Messages.pluralize(status, compsRemoved > 1);
                    status = Messages.printf(status, compsRemoved);
                }

                if (removeSet) {
                    String tappable = RemoveCompsAction.setLabel(source);
                    String setStatus = Messages.removeCompSetStatusMsg$;
                    if (isUseLongDescription()) {
                        setStatus = Messages.removeCompSetUndoStatusMsg$;
                    }
                    setStatus = Messages.printf(setStatus, tappable);
                    // When both steps happened, the combined template joins the set message and
                    // the compound message.
                    if (removeComps) {
                        status = Messages.printf(Messages.removeCombinedStatusMsg$, setStatus, status);
                    } else {
                        status = setStatus;
                    }
                } else if (removingFromUserSet) {
                    int compsInSet = comps.size();
                    String setStatus = Messages.removeCompsFromSetStatusMsg$;
                    if (isUseLongDescription()) {
                        setStatus = Messages.removeCompsFromSetUndoStatusMsg$;
                    }
                    setStatus = Messages.pluralize(setStatus, compsInSet > 1);
                    
                    String tappable = RemoveCompsAction.setLabel(source);
                    setStatus = Messages.printf(setStatus, compsInSet, tappable);
                    if (removeComps) {
                        status = Messages.printf(Messages.removeCombinedStatusMsg$, setStatus, status);
                    } else {
                        status = setStatus;
                    }
                }
            }
        } finally {
            sidebar.setSaveProhibited(false, getClass().getName());
            dialog.close();
            // Posted with invokeLater so the side panel is updated on the graphics thread; status
            // is still null if an exception occurred before it was set.
            final String finalStatus = status;
            GraphicsThreads.invokeLater(new Runnable() {
                @Override
                public void run() {
                    context.getSidePanel().setTextDelayed(finalStatus);
                }
            });
        }
    }
    
    @Override
    public Command getInverse() {
        // Only jobs that did not delete compounds from the library may be inverted.
        assert !removeComps;
        // The inverse never deletes compounds and never asks about an empty set. It flips the
        // long-description flag so its run restores what this job changed, and its own inverse
        // flips the flag back.
        return new RemoveCompsJob(context, comps, source, false, removeSet, false, !isUseLongDescription());
    }
    
    /**
     * Removes the compounds from the library.
     * 
     * @return the number of compounds found in the library, or -1 if the
     *         removal failed
     */
    private int removeCompsFromLibrary(final DelayDialog dialog) {
        final CompoundLibrary library = CompoundLibrary.getInstance();

        // One-element array so the anonymous Performable can update the count.
        final int[] totals = { 0 };
        
        CompoundLibrary.Performable op = new CompoundLibrary.Performable() {  
            @Override
            public boolean perform() {
                boolean allGood = true;
                BoundedCounter counter = new BoundedCounter(dialog.getProgress(), comps.size());
                for (CompoundKey key : comps) {
                    // Stops at the first failed removal or once the progress dialog's cancel
                    // monitor trips.
                    if (!allGood || dialog.getMonitor().isTripped()) {
                        markDone();
                        break;
                    }
                    
                    // Only keys still in the library are counted and removed, but every key
                    // advances the progress counter. Example: 5 keys of which 3 are present give a
                    // count of 3.
                    if (library.containsCompound(key)) {
                        totals[0]++;
                        allGood &= library.removeCompound(key, null);
                    }
                    
                    counter.increment();
                }

                // A cancel makes the whole job silent, so run skips the later steps and shows the
                // canceled status.
                if (dialog.getMonitor().isTripped()) {
                    markDone();
                    RemoveCompsJob.this.setSilent(true);
                }

                return allGood;
            }
        };

        boolean disposable = true;
        boolean result = library.runPerformable(op, disposable);
        // A failed runPerformable overrides the count.
        return result ? totals[0] : -1;
    }
    
    /**
     * Asks the user whether the compound set should be removed, if the set
     * still exists and contains no compounds.
     * 
     * @param uuid
     *            id of the compound set
     * @return true if the user confirmed the removal, false otherwise
     */
    private boolean confirmRemoveEmptySet(final UUID uuid) {
        return (Boolean)new GraphicsResultTask() {  
            public Boolean computeResult() {
                CompoundSetLibrary store = CompoundLibrary.getCompoundSets();
                CompoundIndex index = CompoundLibrary.getIndex();
                Boolean removeFile = false;
                // Asks only if the set still exists and the index finds no compounds in it;
                // otherwise it returns false without a dialog.
                if (store.containsSet(uuid)) {
                    CompoundSet compoundSet = store.getSet(uuid);
                    Set<CompoundKey> compoundsInSet = index.findCompounds(compoundSet, true);
                    if (compoundsInSet.isEmpty()) {
                        LibManWindow window = context.getLibManWindow();
                        String message = Messages.printf(Messages.removeCompoundSetDialogText$, RemoveCompsAction.setLabel(compoundSet));
                        String removeText = Messages.removeCompsFromLibraryConfirmDialogTitle$;
                        int type = JOptionPane.YES_NO_OPTION;
                        int result = LoggedOptionPane.confirmWithOptions(window, message, removeText, type, 1);
                        // Yes counts as confirmation, because JOptionPane.YES_OPTION and OK_OPTION
                        // share the value 0.
                        removeFile = result == JOptionPane.OK_OPTION;
                    }
                }
                return removeFile;
            }

            @Override
            public Object compute() {
                return computeResult();
            }
        }.computeOnGraphicsThread();
    }    
}
