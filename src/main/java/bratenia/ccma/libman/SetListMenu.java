package bratenia.ccma.libman;

import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.compoundset2.CompoundSetComparator;
import bratenia.ccma.compoundset.store.CompoundIndex;
import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.compoundset.store.CompoundSetLibrary;
import bratenia.ccma.swing.ListeningAction;
import bratenia.ccma.ui.popup.ColumnMenu;
import bratenia.ccma.d.a.a.compounds.RemoveCompsAction;
import bratenia.util.GuiUtils;

import com.google.common.base.Preconditions;

import java.awt.event.ActionEvent;
import java.util.NavigableSet;
import java.util.TreeSet;
import java.util.UUID;

import javax.swing.Action;

/**
 * Menu listing the compound sets that have members.
 */
public class SetListMenu extends ColumnMenu {
    /** The libman. */
    private final LibmanModule libman;
    
    /** The set items. */
    private final NavigableSet sets = new TreeSet(new CompoundSetComparator());
    
    /**
     * Constructor.
     * 
     * @param libman the library manager instance
     * @param action the action to bind to the menu
     */
    SetListMenu(final LibmanModule libman, final Action action) {
        super(action);
        
        // Unlike SetMenu, these checks run after super(action) and throw NullPointerException.
        Preconditions.checkNotNull(libman);
        Preconditions.checkNotNull(action);
        
        // Twelve items per column, matching the overflow limit in SetMenu.
        setColumnSize(12);
        this.libman = libman;
        
        setWrapEnabled(false);
        
        // rebuild the menu when shown (i.e., refresh data)
        libman.runWhenShown(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
    }
    
    /**
     * Removes all menu items.
     */
    public void clear() {
        removeAll();
    }
    
    /**
     * Rebuild menu from current data.
     */
    void refresh() {
        // get current info
        sets.clear();
        
        final CompoundIndex index = CompoundLibrary.getIndex();
        final CompoundSetLibrary library = CompoundLibrary.getCompoundSets();
        
        // With an empty index no entries are listed, not even ALL.
        if (index.size() > 0) {
            sets.add(CompoundSet.ALL);
            
            for (final CompoundSet set : library.getAllSets()) {
                // include only sets that have members
                if (!index.findCompounds(set, false).isEmpty()) {
                    sets.add(set);
                }
            }
        }
        
        // update menu
        removeAll();
        
        for (final Object value : sets) {
            final CompoundSet set = (CompoundSet)value;
            add(new SetItemAction(set));
        }
    }
    
    /** Removes the members of a compound set. */
    private class SetItemAction extends ListeningAction {
        /**
         * Constructor.
         * 
         * @param set the set; never {@code null}
         */
        public SetItemAction(final CompoundSet set) {
            final int maxBreadth = GuiUtils.measureEmWidth(SetListMenu.this, null, 20);
            name = GuiUtils.truncateWithEllipsis(SetListMenu.this, null, set.getName(), maxBreadth);
            // The UUID string lets the action find the set again when chosen.
            actionCommandKey = set.getUuid().toString();
            applyPending();
            putValue(
                Action.SMALL_ICON,
                set.getIcon(true));
        }
        
        @Override
        public void actionPerformed(final ActionEvent ev) {
            // remove the set's members
            final UUID uuid = UUID.fromString(getActionCommand());
            final CompoundSet set;
            
            // ALL is matched by UUID first because it is handled apart from the library lookup.
            if (CompoundSet.ALL.getUuid().equals(uuid)) {
                set = CompoundSet.ALL;
                
            } else {
                // A set deleted since the menu was built gives whatever getSet returns for an
                // unknown UUID, and that is passed on to RemoveCompsAction.
                set = CompoundLibrary.getCompoundSets().getSet(uuid);
            }
            
            final RemoveCompsAction removeAction = RemoveCompsAction.forCompoundSet(libman, set);
            libman.submit(removeAction, false);
        }
    }
}
