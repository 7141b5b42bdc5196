package bratenia.ccma.a.c.window;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.launcher.ModuleLauncher;
import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.ui.popup.AcceleratorMenuItem;
import bratenia.ccma.ui.popup.MnemonicMenuBar;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * A menuBar which extends the {@link MnemonicMenuBar} class with behavior
 * common to Action-driven menu items.
 *
 */
public class ActionMenu extends MnemonicMenuBar
{
    protected ActionMenu()
    {
    }

    /**
     * Refresh state of menu items.
     */
    public void refresh()
    {
        // noop
    }

    /**
     * Adds the specified Menu item to a menu while updating an items tips.
     *
     * @param menu      The menu to which the object is to be added
     * @param component The component to add to the menu
     */
    protected void addMenuEntry(JMenu menu, Object component)
    {
        JMenuItem mi = null;
        if (component instanceof Action)
            mi = new AcceleratorMenuItem((Action) component);
        else if (component instanceof JMenuItem)
            mi = (JMenuItem) component;
        else
            throw new IllegalArgumentException("o must be Action or JMenuItem!");

        // Tooltips are refreshed for both wrapped Actions and supplied menu items.
        UiHelper.updateToolTip(mi, null);
        menu.add(mi);
    }

    /**
     * Adds a menu for the specified modules.
     *
     * @param models the modules for which the menu is to be created
     */
    protected void addMenuItems(ModuleId... models)
    {
        // The module menu is built by the shared launcher for the given module ids.
        JMenu menu = ModuleLauncher.getInstance().createMenu(models);
        add(menu);
    }
}
