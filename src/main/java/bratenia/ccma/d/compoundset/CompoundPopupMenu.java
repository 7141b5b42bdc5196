package bratenia.ccma.d.compoundset;

import bratenia.ccma.desktop.IconLoader;
import bratenia.ccma.a.b.columns.CopyCellMenu;
import bratenia.ccma.ui.popup.AcceleratorMenuItem;
import bratenia.ccma.ui.popup.ColumnMenu;
import bratenia.ccma.libman.ActionRegistry;
import bratenia.ccma.libman.LibmanModule;
import bratenia.ccma.libman.Messages;
import bratenia.ccma.libman.SetMenu;

import java.awt.Component;
import java.awt.Point;

import javax.swing.JMenu;

/**
 * Description:
 * Popup menu for specifically the compound set table
 * Has menu items listed for the Set Menu, the select and add actions, and export
 */
final class CompoundPopupMenu extends CopyCellMenu {
    
    private final AcceleratorMenuItem selectItem;
    private final SetMenu compoundSetMenu;
    private final AcceleratorMenuItem addItem;
    private final JMenu exportMenu;
    
    private final LibmanModule libman;
    
    /**
     * Constructor
     * 
     * Creates the popup menu items
     * 
     * @param libman
     */
    CompoundPopupMenu(LibmanModule libman) {
        super();
        if (libman == null)
            throw new IllegalArgumentException("received null libman!"); //$NON-NLS-1$
        this.libman = libman;
        ActionRegistry actions = this.libman.getActionRegistry();
        
        // Action Items
        compoundSetMenu = new SetMenu(this.libman, actions.addToCompoundSetAction);
        
        selectItem = new AcceleratorMenuItem(actions.selectAllAction);
        addItem = new AcceleratorMenuItem(actions.addAction);
        
        // Export Items
        AcceleratorMenuItem exportPackItem = new AcceleratorMenuItem(actions.exportSelectionAsPackAction);
        AcceleratorMenuItem exportFilesItem = new AcceleratorMenuItem(actions.exportSelectionAsFilesAction);
        exportMenu = new ColumnMenu(Messages.exportCompExportFromSetMenuName$);
        // The icon path is resolved by IconLoader relative to the classpath root.
        exportMenu.setIcon(IconLoader.load("/graphics/icons/common/24x24/export.png")); //$NON-NLS-1$
        exportMenu.add(exportPackItem);
        exportMenu.add(exportFilesItem);
    }
         
    @Override
    public void release() {
        
        // Empty the set submenu before the base class releases the menu.
        compoundSetMenu.clear();
        super.release();
    }

    @Override
    protected void onAfterPopulate(Component component, Point position) {
        
        // Add Items to Compound Set Table & Menu Separators
        
        add(compoundSetMenu);
        add(selectItem);
        addSeparator();
        add(exportMenu);
        addSeparator();
        add(addItem);
        
        
        super.onAfterPopulate(component, position);
    }

    @Override
    protected void onBeforePopulate(Component component, Point position) {
        
        // Refreshes the set submenu before any items are added, so it reflects the current sets
        // when shown.
        compoundSetMenu.refresh();
    }
}
