/*
 * Builds the library manager's menu bar on top of the HelpMenu base. The constructor creates the
 * items that outlive a rebuild (sidebar toggles, the two set menus and the panel toggle menu). It
 * defers three steps until the module is shown: registering listeners, building the menus and
 * assigning mnemonics. Library and cache listeners refresh the set menus in place, and a model
 * listener keeps the checkbox state and the panel toggle's enablement in step with the sidebar
 * properties. refresh() clears the set menus, removes every menu, detaches the library and model
 * listeners, and then calls the base refresh.
 */
package bratenia.ccma.libman;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.compoundset2.CompoundSetCache;
import bratenia.ccma.compoundset2.CompoundSetListener;
import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.compoundset.store.SetLibraryListener;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.desktop.IconLoader;
import bratenia.ccma.a.c.tutorial.HelpMenu;
import bratenia.ccma.sidebar.SideBarMenu;
import bratenia.ccma.ui.popup.CheckMenuItem;
import bratenia.ccma.ui.popup.ColumnMenu;
import bratenia.ccma.sidebar2.SidebarController;
import bratenia.util.OperatingSystem;

import com.google.common.base.Preconditions;

import java.util.Set;

import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;

@SuppressWarnings("serial")
final class LibManMenuBar extends HelpMenu
{
    // ------------------------------------------------------------------------
    // fields
    // ------------------------------------------------------------------------

    private final LibmanModule libMan;

    // --- menus --------------------------------------------------------------

    private final JMenu panelToggleMenu;
    /**
     * Checkbox items bound to the left and right toggle actions. Their selection is seeded from
     * the model when the View menu is built, and reset whenever show_left_sidebar or
     * show_right_sidebar changes.
     */
    private final JCheckBoxMenuItem leftSidebarItem;
    private final JCheckBoxMenuItem rightSidebarItem;
    /**
     * Built with the add-to-set action and placed inside the selected-compounds submenu. It is
     * refreshed on every set added, changed or removed in the library.
     */
    private final SetMenu selCompsMenu;
    /**
     * Built with the remove-compounds action and placed directly in the Library menu. It is
     * refreshed on library set events and on cache changes, so its contents change in place
     * without rebuilding the bar.
     */
    private final SetListMenu libraryMenuItem;

    // --- listeners ----------------------------------------------------------

    private SetLibraryListener compSetListener;
    /**
     * Registered for five model properties; its callback handles only those names.
     */
    private StateListener sidebarListener;
    /**
     * Registered with CompoundSetCache; removeListeners does not detach it.
     */
    private CompoundSetListener compoundsListener;

    // ========================================================================
    // Constructor
    // ========================================================================

    LibManMenuBar(final LibmanModule libMan)
    {
        super(libMan);

        // args
        Preconditions.checkNotNull(libMan);
        this.libMan = libMan;

        // Used only to bind the persistent items here; each build method fetches the registry
        // again.
        final ActionRegistry actions = libMan.getActionRegistry();

        // Menu items
        panelToggleMenu = new SideBarMenu(libMan);
        leftSidebarItem = new CheckMenuItem(actions.leftToggle)
        {
            @Override
            public void setIcon(Icon icon)
            {
                // no icons for checkbox menuitems
            }
        };
        // Same pattern as the left toggle: setIcon is a no-op, so no icon set through it appears
        // on the checkbox.
        rightSidebarItem = new CheckMenuItem(actions.rightToggle)
        {
            @Override
            public void setIcon(Icon icon)
            {
                // no icons for checkbox menuitems
            }
        };
        selCompsMenu = new SetMenu(libMan, actions.addToCompoundSetAction);
        libraryMenuItem = new SetListMenu(libMan, actions.removeCompsAction);

        // Order matters inside the runnable: listeners come first, then menus, whose build reads
        // the current model state. Mnemonics are assigned last, after every menu has been added.
        libMan.runWhenShown(new Runnable()
        {
            @Override
            public void run()
            {
                addListeners();
                buildMenus();
                assignMnemonics();
            }
        });
    }

    // ========================================================================
    // Base class overrides
    // ========================================================================

    @Override
    public void refresh()
    {
        // Menus are cleared, and listeners detached, before the base refresh;
        // after this the bar holds no menus.
        libraryMenuItem.clear();
        selCompsMenu.clear();

        removeAll();
        // After this, library-set and sidebar-model events no longer reach this bar.
        removeListeners();
        super.refresh();
    }

    // ========================================================================
    // Private methods
    // ========================================================================

    private void addListeners()
    {
        // listen for compound set library changes
        compSetListener = new SetLibraryListener()
        {
            @Override
            public void onSetChanged(CompoundSet set, String source)
            {
                // Each of the three library callbacks does the same thing: it rebuilds both set
                // menus whatever the set or the source.
                selCompsMenu.refresh();
                libraryMenuItem.refresh();
            }

            @Override
            public void onSetRemoved(CompoundSet set, String source)
            {
                selCompsMenu.refresh();
                libraryMenuItem.refresh();
            }

            @Override
            public void onSetAdded(CompoundSet set, String source)
            {
                selCompsMenu.refresh();
                libraryMenuItem.refresh();
            }
        };
        // Registered on the library's set collection; removeListeners detaches it from that same
        // collection.
        CompoundLibrary.getCompoundSets().addListener(compSetListener);

        this.compoundsListener = new CompoundSetListener()
        {
            @Override
            public void onCompoundSetsChanged(Set<CompoundSet> changes)
            {
                // Only the Library menu item depends on cache changes; the change set itself is
                // ignored.
                libraryMenuItem.refresh();
            }
        };

        CompoundSetCache.addListener(this.compoundsListener);

        // observe model changes affecting the view menu
        final SidebarController sidebar = libMan.getModel();
        sidebarListener = new StateListener()
        {

            @Override
            public void onStateChanged(ObservableState observed, String propertyName)
            {
                // Checkbox state is resynced only for the two show properties. The other
                // registered properties (compoundset, sel_comps, doc_sv_prohibited) only trigger
                // the enablement update below.
                if ("show_left_sidebar".equals(propertyName) || "show_right_sidebar".equals(propertyName))
                {
                    if (leftSidebarItem != null)
                    {
                        leftSidebarItem.setSelected(sidebar.isLeftShown());
                    }
                    if (rightSidebarItem != null)
                    {
                        rightSidebarItem.setSelected(sidebar.isRightShown());
                    }
                }
                // Runs for every registered property, so a doc_sv_prohibited change re-evaluates
                // the panel toggle.
                updateViewItemsEnabled();
            }
        };

        // The listener hears only the property names registered here; a new property that should
        // affect the View menu must be added to this list.
        sidebar.addPropertyListener(sidebarListener, "compoundset");
        sidebar.addPropertyListener(sidebarListener, "sel_comps");
        sidebar.addPropertyListener(sidebarListener, "show_left_sidebar");
        sidebar.addPropertyListener(sidebarListener, "show_right_sidebar");
        sidebar.addPropertyListener(sidebarListener, "doc_sv_prohibited");
    }

    private void removeListeners()
    {
        CompoundLibrary.getCompoundSets().removeListener(compSetListener);

        libMan.getModel().removeListener(sidebarListener);
    }

    private void updateViewItemsEnabled()
    {
        final SidebarController sidebar = libMan.getModel();

        // Disabled while the model reports saving as prohibited. For example, isSaveProhibited
        // true gives a disabled panel toggle menu, and false enables it again.
        panelToggleMenu.setEnabled(!sidebar.isSaveProhibited());
    }

    private void buildMenus()
    {
        // The order of the add calls sets the left-to-right order on the bar: File, Edit, View,
        // Library, Tools, then the module items for LIBMAN, then Debug only in debug mode. The
        // base buildMenu runs last.
        buildFileMenu();
        buildEditMenu();
        buildViewMenu();
        buildLibraryMenu();
        buildToolsMenu();
        addMenuItems(ModuleId.LIBMAN);
        if (UiHelper.isDebugMode())
        {
            buildDebugMenu();
        }
        buildMenu();

        // menu created only for the side effects of its construction
        ColumnMenu menu = new ColumnMenu("");
        menu.isDoubleBuffered();

        // Sets the initial enablement, because the listener fires only on later changes.
        updateViewItemsEnabled();
    }

    private void buildFileMenu()
    {
        final ActionRegistry actions = libMan.getActionRegistry();

        final JMenu menu = new ColumnMenu(Messages.menuBarFileMenuName$);

        addMenuEntry(menu, actions.importCompoundsAction);
        addMenuEntry(menu, actions.removeSelectedAction);
        menu.addSeparator();

        addMenuEntry(menu, actions.exportSetAsPackAction);
        addMenuEntry(menu, actions.exportSetAsFilesAction);
        menu.addSeparator();

        // Add 'exit' if not on Mac OS
        if (!OperatingSystem.isMac())
        {
            addMenuEntry(menu, actions.exitAction);
            menu.addSeparator();
        }

        // Placed after the exit group, so on Mac it follows the export separator directly.
        addMenuEntry(menu, actions.removeAction);

        add(menu);
    }

    private void buildEditMenu()
    {
        final ActionRegistry actions = libMan.getActionRegistry();

        final JMenu menu = new ColumnMenu(Messages.menuBarEditMenuName$);

        addMenuEntry(menu, actions.undoAction);
        addMenuEntry(menu, actions.redoAction);
        menu.addSeparator();

        addMenuEntry(menu, actions.selectAllAction);

        add(menu);
    }

    private void buildViewMenu()
    {
        final ActionRegistry actions = libMan.getActionRegistry();

        final JMenu menu = new ColumnMenu(Messages.menuBarViewMenuName$);

        // The same instance whose enabled state updateViewItemsEnabled controls.
        menu.add(panelToggleMenu);
        menu.addSeparator();

        // Seeded from the model at build time; later changes arrive through sidebarListener.
        leftSidebarItem.setSelected(libMan.getModel().isLeftShown());
        addMenuEntry(menu, leftSidebarItem);

        rightSidebarItem.setSelected(libMan.getModel().isRightShown());
        addMenuEntry(menu, rightSidebarItem);
        menu.addSeparator();

        addMenuEntry(menu, actions.showRefEditorAction);

        add(menu);
    }

    private void buildLibraryMenu()
    {
        final ActionRegistry actions = libMan.getActionRegistry();

        final ColumnMenu libraryMenu = new ColumnMenu(Messages.menuBarLibraryMenuName$);

        addMenuEntry(libraryMenu, actions.newCompoundSetAction);
        addMenuEntry(libraryMenu, actions.addSmartCompoundSetAction);
        // Adds the persistent instance, so listener refreshes update this entry without rebuilding
        // the menu.
        addMenuEntry(libraryMenu, libraryMenuItem);
        libraryMenu.addSeparator();

        final ColumnMenu selCompsSubMenu = new ColumnMenu(Messages.menuBarSelCompsSubMenuName$);
        // Nesting: Library > selected-compounds submenu, which holds the add-to-set menu, the
        // update action, a separator and then the export submenu.
        addMenuEntry(libraryMenu, selCompsSubMenu);
        addMenuEntry(selCompsSubMenu, selCompsMenu);
        addMenuEntry(selCompsSubMenu, actions.updateRefCompsAction);
        selCompsSubMenu.addSeparator();

        final ColumnMenu exportMenu = new ColumnMenu(Messages.exportCompExportFromSetMenuName$);
        // The icon is loaded from a classpath resource path.
        exportMenu.setIcon(IconLoader.load("/graphics/icons/common/24x24/export.png"));
        addMenuEntry(exportMenu, actions.exportSelectionAsPackAction);
        addMenuEntry(exportMenu, actions.exportSelectionAsFilesAction);

        addMenuEntry(selCompsSubMenu, exportMenu);

        add(libraryMenu);
    }

    private void buildToolsMenu()
    {
        final ActionRegistry actions = libMan.getActionRegistry();

        final ColumnMenu toolsMenu = new ColumnMenu(Messages.menuBarToolsMenuName$);

        addMenuEntry(toolsMenu, actions.addAction);

        add(toolsMenu);
    }

    private void buildDebugMenu()
    {
        final ActionRegistry actions = libMan.getActionRegistry();

        final JMenu menu = new ColumnMenu(Messages.menuBarDebugMenuName$);

        // Entries shown only in debug mode: three library database commands, a separator, then two
        // more commands.
        addMenuEntry(menu, actions.restartLibDbCommand);

        addMenuEntry(menu, actions.validateLibDbCommand);

        addMenuEntry(menu, actions.breakLibDbCommand);
        menu.addSeparator();

        addMenuEntry(menu, actions.fingerprintCommand);

        addMenuEntry(menu, actions.createRefPackCommand);

        add(menu);
    }
}
