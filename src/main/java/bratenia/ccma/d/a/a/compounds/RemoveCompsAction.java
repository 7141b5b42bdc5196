/*
 * Builds and runs the confirmation step for removing compounds or a whole compound set in the
 * library manager. The three factory methods turn a compound set, the sidebar selection or an
 * explicit key set into one of three operand shapes: a key set, a set to delete, or neither. run
 * blocks saving, picks a branch from those operands and shows a ConfirmationDialog. Unless the
 * user cancels, it submits a RemoveCompsJob that does the actual removal. The nested
 * DelegatingAction classes only set the icon, hot key, name and command key of menu and toolbar
 * entries that forward to a receiver.
 */
package bratenia.ccma.d.a.a.compounds;

import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.compoundset2.ListCompoundSet;
import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.libman.LibManWindow;
import bratenia.ccma.libman.LibmanModule;
import bratenia.ccma.libman.Messages;
import bratenia.ccma.sidebar2.SidebarController;
import bratenia.ccma.wizard2.ConfirmationDialog;
import bratenia.util.GuiUtils;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.awt.Font;
import java.awt.event.ActionListener;
import java.util.Set;

import javax.swing.JLabel;

/**
 * Command that confirms and starts the removal of compounds or of a compound
 * set.
 */
public final class RemoveCompsAction extends SimpleCommand {
    
    private final LibmanModule context;
    /**
     * Keys to remove. Null means the request targets a whole set (compoundSet, or the sidebar's
     * current set when that is null too), and an empty set means there is nothing to do.
     */
    private final Set<CompoundKey> comps;
    /**
     * Set to delete, read only when comps is null; null here then stands for the sidebar's current
     * compound mode.
     */
    private final CompoundSet compoundSet;
    
    /**
     * Create an instance used to remove all Compounds in the specified
     * CompoundSet.
     */
    public static RemoveCompsAction forCompoundSet(LibmanModule context, CompoundSet set) {
        // The ALL set is never deleted as a set: its compounds are looked up in the index and
        // removed as a key list instead, so run takes the compound-removal branch.
        if (set == CompoundSet.ALL) {
            Set<CompoundKey> keys = CompoundLibrary.getIndex().findCompounds(set, false);
            return new RemoveCompsAction(context, keys, null);
        }

        return new RemoveCompsAction(context, null, set);
    }

    /**
     * Create an instance used to remove selected compounds.
     */
    public static RemoveCompsAction forSelection(LibmanModule context) {
        Preconditions.checkNotNull(context);
        SidebarController sidebar = context.getModel();
        CompoundSet set = sidebar.getCompoundMode();
        Set<CompoundKey> keys = sidebar.getSelectedComponents();
        // With nothing selected, a mode other than ALL becomes a request to delete the current set
        // (both operands null), while ALL falls back to every compound it contains. Example: a
        // user set as mode with no selection leads to set deletion; ALL with no selection leads to
        // removal of all its keys.
        if (keys.isEmpty()) {
            if (set != CompoundSet.ALL) {
                return new RemoveCompsAction(context, null, null);
            }

            keys = CompoundLibrary.getIndex().findCompounds(set, false);
        }
        
        return new RemoveCompsAction(context, keys, null);
    }
    
    /**
     * Create an instance used to remove the rows in given in comps.
     */
    public static RemoveCompsAction forComps(LibmanModule context, Set<CompoundKey> comps) {
        Preconditions.checkNotNull(comps);
        return new RemoveCompsAction(context, comps, null);
    }

    /**
     * Construct an instance with the given operands. If comps is null, it is a
     * request to delete the given compound-set, or the current one if set is
     * null too.
     * @param context The library manager module
     * @param comps The comps to be removed, or null
     * @param set The set to delete, or null
     */
    private RemoveCompsAction(LibmanModule context, Set<CompoundKey> comps, CompoundSet set) {
        super(true , false);
        Preconditions.checkNotNull(context);
        this.context = context;
        this.comps = comps;
        this.compoundSet = set;
    }

    @Override
    public void run() {
        super.run();
        GraphicsThreads.checkGraphicsThread(true);
        SidebarController sidebar = context.getModel();
        // Saving stays prohibited, tagged with this class name, for the whole confirmation; the
        // finally block lifts it even if a dialog or lookup throws.
        sidebar.setSaveProhibited(true, getClass().getName());
        
        try {
            // Branch on the operand shape: null comps means set deletion, a non-empty key set
            // means compound removal, and an empty key set is treated like a cancel.
            if (comps == null) {
            	removeCompSetFromLibrary();
            } else if (!comps.isEmpty()) {
                removeCompsFromSet();
            } else {
            	setSilent(true);
            }
            
            // Each branch sets the silent flag when its dialog is cancelled, so cancels and empty
            // key sets both end with the canceled text in the side panel.
            if (isSilent()) {
            	String statusText = Messages.removeCanceledStatusBarText$;
            	context.getSidePanel().setTextDelayed(statusText);
            }
        } finally {
            sidebar.setSaveProhibited(false, getClass().getName());
        }
    }
    
    private void removeCompsFromSet() {
    	SidebarController sidebar = context.getModel();
    	LibManWindow w = context.getLibManWindow();
    	
    	CompoundSet currentSet = sidebar.getCompoundMode(); 
    	// Selects the keys in the sidebar so the user sees what the dialog refers to.
    	sidebar.setSelectedComponents(comps);
    	
    	boolean removeComps;
    	boolean multipleComps = comps.size() > 1;
    	
    	ConfirmationDialog dialog;
    	// In a list-based set a checkbox lets the user also remove the compounds from the library;
    	// in any other set, every answer except cancel removes them from the library.
    	if (currentSet instanceof ListCompoundSet) {
    		Set<CompoundKey> compsFromLibrary = CompoundLibrary.getIndex().findCompounds(currentSet, false);
    		// The checkbox is enabled only when none of the keys appears among the compounds the
    		// index finds for the current set.
    		boolean checkBoxEnabled = Sets.intersection(comps, compsFromLibrary).isEmpty();
    		String message = Messages.removeCompsFromSetConfirmDialogText$;
    		message = Messages.pluralize(message, multipleComps);
    		message = Messages.printf(message, setLabel(currentSet));
    		
    		String cbLabel = Messages.removeCompsFromLibraryChoiceText$;
        	cbLabel = Messages.pluralize(cbLabel, multipleComps);
    		
    		String title = Messages.removeCompsFromLibraryConfirmDialogTitle$;    		
    		boolean checkBoxSelected = false;
    		dialog = ConfirmationDialog.show(w, message, cbLabel, title, checkBoxSelected, checkBoxEnabled);
    		removeComps = dialog.isChecked();
    	} else {
    		String message = Messages.removeCompsFromLibraryConfirmDialogText$;
        	message = Messages.pluralize(message, multipleComps);
        	message = Messages.printf(message, comps.size());
        	
    		String title = Messages.removeCompsFromLibraryConfirmDialogTitle$;
    		dialog = ConfirmationDialog.show(w, message, title);
    		removeComps = !dialog.isCancelled();
    	}
    	
    	// A cancel marks the command silent; that flag both suppresses the job and makes run show
    	// the canceled status.
    	setSilent(dialog.isCancelled());
    	
    	if(!isSilent()) {
	    	// removeComps tells the job whether to delete the compounds from the library rather
	    	// than only from currentSet.
	    	RemoveCompsJob job = RemoveCompsJob.forComps(context, comps, currentSet, removeComps);
	    	context.submit(job, false);
    	}
    }
    
    private void removeCompSetFromLibrary() {
    	LibManWindow w = context.getLibManWindow();
    	SidebarController sidebar = context.getModel();
       
        boolean removeComps = false;
                    
        // A non-null compoundSet comes from forCompoundSet, and then the set's compounds are
        // removed from the library on confirmation; a null one means the sidebar's current set,
        // where the checkbox decides.
        boolean removingFromUserSet = compoundSet != null;
        CompoundSet set = (compoundSet == null) ? sidebar.getCompoundMode() : compoundSet;
        Set<CompoundKey> keysInSet = CompoundLibrary.getIndex().findCompounds(set, false);
        ConfirmationDialog dialog;
        if (removingFromUserSet) {
            String message = Messages.removeCompsFromLibraryConfirmDialogText$;
            message = Messages.pluralize(message, keysInSet.size() > 1);
            message = Messages.printf(message, keysInSet.size());
            String title = Messages.removeCompsFromLibraryConfirmDialogTitle$;
            dialog = ConfirmationDialog.show(w, message, title);
            removeComps = removingFromUserSet;
        } else {
            String message = Messages.removeCompSetConfirmDialogText$;
            message = Messages.printf(message, setLabel(set));
            String cbLabel = Messages.removeSetCompsFromLibraryChoiceText$;
            cbLabel = Messages.pluralize(cbLabel, keysInSet.size() != 1);
            String title = Messages.removeCompSetConfirmDialogTilte$;
            // For sets not created by the user the checkbox starts ticked and enabled; for
            // user-created sets it starts unticked and is enabled only while the set is empty.
            boolean checkBoxSelected = !set.isUserCreated();
            boolean checkBoxEnabled = !set.isUserCreated() || keysInSet.isEmpty(); 
            dialog = ConfirmationDialog.show(w, message, cbLabel, title, checkBoxSelected, checkBoxEnabled);
            // Compounds are removed only if the dialog was not cancelled and the box is ticked.
            removeComps = !dialog.isCancelled() && dialog.isChecked(); 
        }
    	
    	setSilent(dialog.isCancelled());
    	
        if (!isSilent()) {
        	RemoveCompsJob job = RemoveCompsJob.forSet(context, set, removeComps);
        	context.submit(job, false);
        }
    }
    
    /**
     * Returns the set name cut with an ellipsis to 20 em of the bold variant of a default JLabel
     * font, for dialog and status texts; RemoveCompsJob uses it too.
     */
    static String setLabel(CompoundSet set) {
        JLabel metrics = new JLabel();
        Font bold = metrics.getFont().deriveFont(Font.BOLD);
        int emLen = GuiUtils.measureEmWidth(metrics, bold, 20);
        String name = set.getName();
        return GuiUtils.truncateWithEllipsis(metrics, bold, name, emLen);
    }

    /**
     * Action for removing the selected compounds; RemoveAllAction and RemoveSelCompsAction share
     * its icon, hot key and name and differ only in the command key.
     */
    public static class RemoveSelectedAction extends DelegatingAction {
        public RemoveSelectedAction(ActionListener receiver) {
            super(receiver);
            iconName = "/graphics/icons/libman/24x24/remove.selected.compounds.png";
            acceleratorKey = GuiUtils.getKeyStroke(Messages.removeSelectedActionHotKey$);
            name = Messages.removeSelectedActionName$;
            actionCommandKey = "remove-command";
            applyPending();
        }
    }

    public static class RemoveAllAction extends DelegatingAction {
        public RemoveAllAction(ActionListener receiver) {
            super(receiver);
            iconName = "/graphics/icons/libman/24x24/remove.selected.compounds.png";
            acceleratorKey = GuiUtils.getKeyStroke(Messages.removeSelectedActionHotKey$);
            actionCommandKey = "remove-all-command";
            name = Messages.removeSelectedActionName$;
            applyPending();
        }
    }

    /**
     * Uses the set-deletion icon and name but the same hot key as the selection actions.
     */
    public static class RemoveSetAction extends DelegatingAction {
        public RemoveSetAction(ActionListener receiver) {
            super(receiver);
            iconName = "/graphics/icons/libman/24x24/delete.compoundset.png";
            acceleratorKey = GuiUtils.getKeyStroke(Messages.removeSelectedActionHotKey$);
            actionCommandKey = "remove-set-command";
            name = Messages.removeCompSetActionName$;
            applyPending();
        }
    }

    /**
     * The only action here without an accelerator key.
     */
    public static class RemoveCompoundsAction extends DelegatingAction {
        public RemoveCompoundsAction(ActionListener receiver) {
            super(receiver);
            iconName = "/graphics/icons/libman/24x24/remove.compounds.png";
            actionCommandKey = "remove-comps-command";
            name = Messages.removeActionName$;
            applyPending();
        }
    }

    public static class RemoveSelCompsAction extends DelegatingAction {
        public RemoveSelCompsAction(ActionListener receiver) {
            super(receiver);
            iconName = "/graphics/icons/libman/24x24/remove.selected.compounds.png";
            acceleratorKey = GuiUtils.getKeyStroke(Messages.removeSelectedActionHotKey$);
            actionCommandKey = "remove-sel-comps-command";
            name = Messages.removeSelectedActionName$;
            applyPending();
        }
    }
}
