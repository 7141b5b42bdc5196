package bratenia.ccma.libman;

import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.compoundset2.CompoundSetComparator;
import bratenia.ccma.compoundset2.ListCompoundSet;
import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.swing.ListeningAction;
import bratenia.ccma.ui.popup.AcceleratorMenuItem;
import bratenia.ccma.ui.popup.ColumnMenu;
import bratenia.ccma.d.a.actions.compoundset.AddToCompoundSetCommand;
import bratenia.ccma.sidebar2.SidebarController;
import bratenia.util.GuiUtils;

import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * A submenu listing all valid compound sets that items can be added to.
 */
public final class SetMenu extends ColumnMenu {
    /**
     * Fully transparent 16x16 image, so overflow entries reserve the same icon gutter as set
     * entries that carry real icons.
     */
    private static final Icon blankIcon = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
    
    private final LibmanModule libman;
    /**
     * Sorted by CompoundSetComparator, so menu order follows that comparator rather than library
     * order; refilled on every refresh.
     */
    private final NavigableSet sets = new TreeSet(new CompoundSetComparator());
    /**
     * Built once and kept across rebuilds; every rebuild re-adds it as the first entry.
     */
    private final AcceleratorMenuItem currentSetItem;
    /**
     * Non-null only while more than twelve sets are listed; dropped at the start of each rebuild.
     */
    private ColumnMenu overflowMenu = null;
    
    /**
     * Constructor.
     * 
     * @param libman the library manager instance.
     * @param action the action to bind to the menu
     * @throws IllegalArgumentException if any argument is {@code null}
     */
    public SetMenu(final LibmanModule libman, final Action action) {
        super(action);
        
        // Checked after super(action), so a null action reaches the superclass before this check
        // runs.
        if ((libman == null) || (action == null)) {
            throw new IllegalArgumentException("received null libman");
        }
        
        this.libman = libman;
        
        // Wrapping is off because long lists go into the overflow submenu instead of extra
        // columns.
        setWrapEnabled(false);
        
        currentSetItem = new AcceleratorMenuItem(
            this.libman.getActionRegistry().newCompoundSetFromSelectionAction);
        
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
    public void refresh() {
        // get current info
        sets.clear();
        
        // The set currently shown in the sidebar is dropped, since adding the selection to the set
        // it came from is pointless.
        final SidebarController sidebar = libman.getModel();
        // Only sets returned by getCompoundSetsOfKind are offered; the cast in rebuildMenu expects
        // each to be a ListCompoundSet.
        sets.addAll(CompoundLibrary.getCompoundSets().getCompoundSetsOfKind());
        sets.remove(sidebar.getCompoundMode());
        
        rebuildMenu();
    }
    
    /**
     * Recreate menu content, replacing the previous menu entirely. Sets beyond the twelfth are
     * placed in an overflow submenu.
     */
    private void rebuildMenu() {
        // clear existing
        if (overflowMenu != null) {
            overflowMenu.removeAll();
            overflowMenu = null;
        }
        
        removeAll();
        add(currentSetItem);
        
        // No separator when only the current-selection item is shown.
        if (!sets.isEmpty()) {
            addSeparator();
        }
        
        // add sets
        int count = 1;
        
        for (final Object value : sets) {
            final ListCompoundSet set = (ListCompoundSet)value;
            
            if (count > 12) {
                if (overflowMenu == null) {
                    overflowMenu = new ColumnMenu.ColumnMenuPopup() {
                        @Override
                        protected ColumnMenu.ColumnMenuPopup createSubMenu() {
                            final ColumnMenu.ColumnMenuPopup popup = super.createSubMenu();
                            popup.setIcon(blankIcon);
                            return popup;
                        }
                    };
                    overflowMenu.setIcon(blankIcon);
                    overflowMenu.setColumnSize(12);
                    add(overflowMenu);
                }
                
                overflowMenu.add(new SetAction(set));
                
            } else {
                add(new SetAction(set));
            }
            
            count++;
        }
        
        // The menu's enabled state follows its bound action after each rebuild.
        setEnabled(getAction().isEnabled());
    }
    
    /** Adds the current selection to a compound set. */
    private class SetAction extends ListeningAction {
        /**
         * Constructor.
         * 
         * @param set the target set; never {@code null}
         */
        public SetAction(final ListCompoundSet set) {
            // Names are cut to about 20 em wide with an ellipsis; the full identity travels in the
            // UUID command key.
            final int maxBreadth = GuiUtils.measureEmWidth(SetMenu.this, null, 20);
            name = GuiUtils.truncateWithEllipsis(SetMenu.this, null, set.getName(), maxBreadth);
            // The UUID string is the only link back to the set; actionPerformed looks the set up
            // again by it, so renames after the menu is built do not matter.
            actionCommandKey = set.getUuid().toString();
            
            // Pushes the name and command key set above into the action before the icon is added.
            applyPending();
            putValue(
                Action.SMALL_ICON,
                set.getIcon(true));
        }
        
        @Override
        public void actionPerformed(final ActionEvent ev) {
            // confirm current selection
            final SidebarController sidebar = libman.getModel();
            // Selection is read when the item is chosen, not when the menu was built.
            final Set comps = sidebar.getSelectedComponents();
            
            // add to active set
            final UUID uuid = UUID.fromString(getActionCommand());
            final CompoundSet dest = CompoundLibrary.getCompoundSets().getSet(uuid);
            
            // A set deleted since the menu was built yields no ListCompoundSet here and ends in
            // IllegalStateException.
            if (dest instanceof ListCompoundSet) {
                final AddToCompoundSetCommand command = AddToCompoundSetCommand.create(
                        libman,
                        (ListCompoundSet)dest,
                        comps);
                libman.submit(command, false);
            } else { // should not be possible
                throw new IllegalStateException();
            }
        }
    }
}
