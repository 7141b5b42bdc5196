/*
 * Builds the right-click menu for the project file table from the panel's current selection each
 * time it pops up. After the base menu populates, a selected directory gets one expand-or-collapse
 * item and a selected file gets "open" and "open in new window" items; with no selection nothing
 * is added. One shared ActionListener, attached at construction and detached in release, sends
 * clicks back to the panel's openSelected or to the model's expand and collapse. The selection is
 * read again at click time, not kept from popup time.
 */
package bratenia.ccma.a.c.projectfiles;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.desktop.IconLoader;
import bratenia.ccma.ui.popup.AcceleratorMenuItem;
import bratenia.ccma.ui.popup.PopupMenuBase;

import com.google.common.base.Preconditions;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JMenuItem;

final class ProjectContextMenu extends PopupMenuBase{

    // The Static Resources
    private final static Icon folderOpenIcon  = IconLoader.getIcon("/graphics/icons/common/24x24/document.folder.png");
    /**
     * The open-folder icon goes with the expand label and the closed-folder icon with the collapse
     * label, and expandItem switches between the two pairs.
     */
    private final static Icon folderClosedIcon  = IconLoader.getIcon("/graphics/icons/common/24x24/folder.closed.png");

    // The Menu Items
    private final JMenuItem openItem;
    private final JMenuItem openNewWindowItem;
    /**
     * This one item serves both directions: its text and icon are rewritten on every popup to
     * match the selected directory's current expansion state in the model.
     */
    private final JMenuItem expandItem;

    // The Infrastructure
    private final AbstractProjectPanel panel;

    // Listeners
    private ActionListener actionListener;

    ProjectContextMenu(AbstractProjectPanel aPanel){

        super();

        Preconditions.checkNotNull(aPanel);

        panel = aPanel;

        openItem = new AcceleratorMenuItem(CommonMessages.projectPanelOpenActionName$, IconLoader.getIcon("/graphics/icons/common/24x24/open.png"));
        openNewWindowItem = new AcceleratorMenuItem(CommonMessages.projectPanelOpenNewWinActionName$, IconLoader.getIcon("/graphics/icons/common/24x24/open.png"));
        expandItem = new AcceleratorMenuItem(CommonMessages.projectPanelExpandActionName$, folderOpenIcon);

        // Attaches the shared listener to all three items; release detaches it again, so release
        // must be called when the menu is discarded.
        initialize();

    }

    @Override
    public void release() {
        // Detaches this menu's listeners before the base class releases its own resources.
        uninstallListeners();
        super.release();
    }

    @Override
    protected void onAfterPopulate(Component aInvoker, Point aPopupLocation) {

        // The base populate runs first, so the project items are appended after anything the base
        // class adds.
        super.onAfterPopulate(aInvoker, aPopupLocation);

        ProjectFile selection = panel.getSelectedItem();

        // With no selected row, none of the project items are added.
        if (selection != null){
            if (selection.isDirectory()){
                // Example: an expanded directory shows the collapse label with the closed-folder
                // icon, and a collapsed one shows the expand label with the open-folder icon.
                if (panel.getModel().isExpanded(selection.getAbsolutePath())){
                    expandItem.setText(CommonMessages.projectPanelCollapseActionName$);
                    expandItem.setIcon(folderClosedIcon);
                }
                else{
                    expandItem.setText(CommonMessages.projectPanelExpandActionName$);
                    expandItem.setIcon(folderOpenIcon);
                }
                add(expandItem);
            }
            else {
                add(openItem);
                add(openNewWindowItem);
            }
        }

    }

    private void initialize() {

        actionListener = new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent aEvent) {

                // Read at click time, so the action applies to whatever row is selected when the
                // item fires.
                ProjectFile selection = panel.getSelectedItem();

                // Both open items go through openSelected, which returns without action for a null
                // or directory selection; the flag only chooses a new window over the current one.
                if (aEvent.getSource() == openItem || aEvent.getSource() == openNewWindowItem){
                    boolean openNewWindow = aEvent.getSource() == openNewWindowItem;
                    panel.openSelected(openNewWindow);
                }
                else if (aEvent.getSource() == expandItem && selection != null){
                    ProjectTableModel model = panel.getModel();
                    // Toggles the directory the same way a double-click on its first column does
                    // in the panel.
                    if (model.isExpanded(selection.getAbsolutePath())){
                        model.collapse(selection.getAbsolutePath());
                    }
                    else{
                        model.expand(selection.getAbsolutePath());
                    }
                }

            }
        };
        openItem.addActionListener(actionListener);
        openNewWindowItem.addActionListener(actionListener);
        expandItem.addActionListener(actionListener);

    }

    /**
     * Removes the exact listener instance that initialize added to each item.
     */
    private void uninstallListeners() {
        openItem.removeActionListener(actionListener);
        openNewWindowItem.removeActionListener(actionListener);
        expandItem.removeActionListener(actionListener);
    }

}
