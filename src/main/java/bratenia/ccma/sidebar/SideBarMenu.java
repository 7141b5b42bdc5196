/*
 * Builds a menu with two submenus, one for the left sidebar and one for the right, and fills each
 * with a radio item for every sidebar action the host lists for that side. The host's action set
 * supplies the entries, and its sidebar state decides which entry starts checked. The contents are
 * built once, from the constructor.
 */
package bratenia.ccma.sidebar;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.desktop.IconLoader;
import bratenia.ccma.swing.ExclusiveButtonGroup;
import bratenia.ccma.ui.popup.ColumnMenu;
import bratenia.ccma.ui.popup.RadioMenuItem;

import com.google.common.base.Preconditions;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * SideBarMenu defines the contents of a menu for selecting the items shown in the sidebars
 */
@SuppressWarnings("serial")
public final class SideBarMenu extends ColumnMenu
{
    private final SidebarHost context;

    public SideBarMenu(SidebarHost context)
    {
        Preconditions.checkNotNull(context);
        this.context = context;
        // This runs after context is assigned, because addSideBarItems reads both the action set
        // and the sidebar state from it.
        relayout();
    }

    private void relayout()
    {
        setText(CommonMessages.sideBarsSubMenuName$);
        ImageIcon iconLeft = IconLoader.loadIcon("/graphics/icons/common/24x24/show.left.sidebar.png");
        ImageIcon iconRight = IconLoader.loadIcon("/graphics/icons/common/24x24/show.right.sidebar.png");
        JMenu sidebarLeft = new ColumnMenu(CommonMessages.sideBarsSubMenuLeftLabelName$);
        sidebarLeft.setIcon(iconLeft);
        this.add(sidebarLeft);
        addSideBarItems(sidebarLeft, true);
        JMenu sidebarRight = new ColumnMenu(CommonMessages.sideBarsSubMenuRightLabelName$);
        sidebarRight.setIcon(iconRight);
        this.add(sidebarRight);
        addSideBarItems(sidebarRight, false);
    }

    private void addSideBarItems(JMenu menu, boolean left)
    {
        // Each submenu gets its own group, so the left and right radio items are grouped apart
        // from each other.
        ButtonGroup group = new ExclusiveButtonGroup();
        SidebarState state = context.getSidebarState();
        for (SidebarItemAction itemAction : context.getSidebarActions().itemsFor(left))
        {
            JRadioButtonMenuItem item = new RadioMenuItem(itemAction);
            // The icon is cleared after the item is built from its action, so the entries show no
            // icon.
            item.setIcon(null);
            group.add(item);
            menu.add(item);
            // An entry is checked only when the state's item for this side is the very same object
            // as the action's item; the comparison is by reference.
            item.setSelected((left ? state.getLeftItem() : state.getRightItem()) == itemAction.getItem());
        }
    }
}
