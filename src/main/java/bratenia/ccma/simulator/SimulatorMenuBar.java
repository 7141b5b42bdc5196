/*
 * Builds the simulator's menu bar from the shared actions that the controller holds, and keeps
 * part of it in step with the simulation model and the preferences. The constructor creates the
 * submenus and check items as fields, registers the listeners, fills the File, Edit, View,
 * Simulation and Tools menus, and then sets the enabled state. Later model property events update
 * the check items, the recent-files list and the enablement through those same fields. refresh()
 * tears this down: it disposes two scale menus, removes every menu and unregisters both listeners.
 */
package bratenia.ccma.simulator;

import bratenia.ccma.application.AppPaths;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.launcher.params.LaunchParams;
import bratenia.ccma.application.prefs.PrefListener;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.desktop.IconLoader;
import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.ui.swing.RecentFilesMenu;
import bratenia.ccma.ui.popup.AcceleratorMenuItem;
import bratenia.ccma.ui.popup.CheckMenuItem;
import bratenia.ccma.ui.popup.ColumnMenu;
import bratenia.ccma.document.command.DocumentState;
import bratenia.ccma.graph.view.FocusKeyHandler;
import bratenia.ccma.axis.XScaleMenu;
import bratenia.ccma.axis.YScaleMenu;
import bratenia.ccma.graph.zoom.ZoomMenu;
import bratenia.ccma.sidebar.SideBarMenu;
import bratenia.ccma.j.a.a.simulation.OpenSimulationFileAction;
import bratenia.ccma.j.coupling.Simulator;
import bratenia.util.OperatingSystem;

import com.google.common.base.Preconditions;

import java.nio.file.Path;

import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;

/**
 * The menu item bar for the Simulator.
 */
final class SimulatorMenuBar extends FocusKeyHandler
{

    /** The project. */
    private final SimulatorController project;
    /**
     * One listener serves all seven model properties registered below and switches on the property
     * name; it is kept in a field so that refresh() can remove it.
     */
    private StateListener projectListener;
    /**
     * Watches only the recent-file count preference and rebuilds the recent-files submenu when
     * that count changes.
     */
    private PrefListener recentFilesListener;

    /**
     * Gains an entry when the model reports a read-only document file. Its length comes from a
     * preference, and updateEnabledState disables it when there is no spin system.
     */
    private final RecentFilesMenu recentFiles;
    /**
     * Holds the scaleAction entry and is placed in the File menu; it is disabled while no spin
     * system exists.
     */
    private final JMenu exportMenu;
    /**
     * These four submenus are enabled or disabled together in updateEnabledState. Only
     * clusterNavItem and sidebarItem are disposed in refresh().
     */
    private final XScaleMenu clusterNavItem;
    private final YScaleMenu sidebarItem;
    private final JMenu clusterNavMenu;
    private final JMenu spectrumItem;
    /**
     * The five check items wrap actions, and their selection mirrors model flags: it is set when
     * the View menu is built and updated on each matching property event.
     */
    private final JCheckBoxMenuItem leftSidebarCheck;
    private final JCheckBoxMenuItem rightSidebarCheck;
    private final JCheckBoxMenuItem overviewCheck;
    private final JCheckBoxMenuItem navigatorCheck;
    private final JCheckBoxMenuItem couplingsCheck;

    /**
     * Constructor.
     * 
     * @param project
     */
    SimulatorMenuBar(SimulatorController project)
    {
        // Java requires super(project) to run first, so the null check follows it. If the
        // superclass accepts null, a null project stops here with a NullPointerException before
        // any field is set.
        super(project);
        Preconditions.checkNotNull(project);

        this.project = project;
        // The actions are fetched once to build the check items; the build methods fetch them
        // again from the controller.
        SimulatorActions actions = project.getSimulatorActions();

        this.recentFiles = new SimulatorRecentFilesMenu(project);
        this.exportMenu = new ColumnMenu(SimulatorMessages.menuBarFileMenuExportSubmenuName$);
        this.exportMenu.setIcon(IconLoader.loadIcon("/graphics/icons/common/24x24/export.png"));

        this.clusterNavItem = new XScaleMenu(project);
        this.sidebarItem = new YScaleMenu(project);
        this.clusterNavMenu = new ZoomMenu(project);
        this.spectrumItem = new SideBarMenu(project);

        // Icons set on this item are ignored
        this.leftSidebarCheck = new CheckMenuItem(actions.leftToggle)
                {public void setIcon(Icon defaultIcon){}};
        
        // Icons set on this item are ignored
        this.rightSidebarCheck = new CheckMenuItem(actions.rightToggle)
                {public void setIcon(Icon defaultIcon){}};
        
        // Unlike the two sidebar items, this item keeps any icon that its action supplies.
        this.overviewCheck = new CheckMenuItem(actions.panAction);

        // The same two toggle actions are also listed in the Tools menu, so each action backs two
        // menu items.
        this.navigatorCheck = new CheckMenuItem(actions.toggleNavigatorAction);
        this.couplingsCheck = new CheckMenuItem(actions.toggleJModifierEditorAction);

        // Listeners are registered before the menus are built, and the enabled state is computed
        // last. A new bar therefore starts disabled when the model has no spin system yet.
        registerProjectListeners();
        this.buildMenus();
        this.updateEnabledState();
    }

    /** {@inheritDoc} */
    @Override
    public void refresh()
    {
        // Only these two scale menus get an explicit dispose. The other submenus are simply
        // removed with the rest of the bar by removeAll().
        this.clusterNavItem.dispose();
        this.sidebarItem.dispose();
        this.removeAll();

        // Detaching stops model and preference events from updating items that are no longer in
        // the bar.
        unregisterProjectListeners();
        super.refresh();
    }

    /**
     * Registers all project listeners for the menu bar.
     */
    private void registerProjectListeners()
    {
        Simulator model = this.project.getSimulationModel();
        this.projectListener = new StateListener()
        {
            public void onStateChanged(ObservableState source, String property)
            {
                // The cast holds because the listener is registered only on the controller's
                // Simulator at 492 to 498.
                Simulator model = (Simulator) source;
                if ("doc_real_file".equals(property))
                {
                    // Only a non-null, read-only file is added to the recent list; any other file
                    // change leaves the list untouched.
                    DocumentState.DocumentFile file = model.getFile();
                    if(file != null && file.isReadOnly())
                        recentFiles.addRecentFile(file.getPath());
                }
                else if (property.equals("user_input"))
                {
                    // A user_input event re-checks whether a spin system exists and enables or
                    // disables the submenus to match.
                    updateEnabledState();
                }
                else if (property.equals("show_nav"))
                {
                    // Each flag event copies the model's current value into its check item, so a
                    // toggle made elsewhere shows up here.
                    navigatorCheck.setSelected(model.isShowNav());
                }
                else if (property.equals("show_couplings"))
                {
                    couplingsCheck.setSelected(model.isShowCouplings());
                }
                else if (property.equals("show_left_sidebar") || 
                         property.equals("show_right_sidebar"))
                {
                    if(leftSidebarCheck != null)
                        leftSidebarCheck.setSelected(model.isLeftShown());
                    if(rightSidebarCheck != null)
                        rightSidebarCheck.setSelected(model.isRightShown());
                }
                else if(property.equals("shw_ovrvw"))
                {
                    if(overviewCheck != null)
                        overviewCheck.setSelected(model.isOverviewShown());
                }
            }
        };

        // The registered names must match the strings compared in onStateChanged exactly, for
        // example "shw_ovrvw". A name registered here but spelled differently there would be
        // delivered and then ignored.
        model.addPropertyListener(projectListener, "user_input");
        model.addPropertyListener(projectListener, "doc_real_file");
        model.addPropertyListener(projectListener, "show_nav");
        model.addPropertyListener(projectListener, "show_couplings");
        model.addPropertyListener(projectListener, "show_left_sidebar");
        model.addPropertyListener(projectListener, "show_right_sidebar");
        model.addPropertyListener(projectListener, "shw_ovrvw");

        this.recentFilesListener = new PrefListener()
        {
            public void prefChanged(String key)
            {
                // This key is the same one SimulatorRecentFilesMenu.getMaxItems reads, so a new
                // count takes effect on the rebuild.
                if ("simulator.recentfile.count".equals(key))
                {
                    if (recentFiles != null)
                        recentFiles.rebuildMenu();
                }
            }
        };

        // The preference listener is static and global, so unregisterProjectListeners must remove
        // it, or it would outlive this bar.
        Prefs.addListener(this.recentFilesListener, "simulator.recentfile.count");
    }

    /**
     * Unregisters all project listeners for the menu bar.
     */
    private void unregisterProjectListeners()
    {
        Simulator model = this.project.getSimulationModel();
        // Both removals use the exact listener objects stored at registration.
        model.removeListener(this.projectListener);
        Prefs.removeListener(this.recentFilesListener);
    }

    /**
     * Sets whether or not components of the menu bar are enabled.
     */
    private void updateEnabledState()
    {
        // The only test is whether a spin system exists. For example, after the spin system is
        // removed, the export, recent-files and four view submenus are all disabled; items that
        // sit directly in other menus are not changed here.
        boolean enabled = this.project.getSimulationModel().getSpinSystem() != null;
        this.exportMenu.setEnabled(enabled);
        this.recentFiles.setEnabled(enabled);
        this.clusterNavItem.setEnabled(enabled);
        this.sidebarItem.setEnabled(enabled);
        this.clusterNavMenu.setEnabled(enabled);
        this.spectrumItem.setEnabled(enabled);
    }

    /** Builds all the menus for the menu bar. */
    private void buildMenus()
    {
        // The build calls run in this order, so the menus they add follow File, Edit, View,
        // Simulation, Tools. The Debug menu is added only in debug mode, and buildMenu() runs
        // after it.
        this.buildFileMenu();
        this.buildEditMenu();
        this.buildViewMenu();
        this.buildSimulationMenu();
        this.buildToolsMenu();
        this.addMenuItems(new ModuleId[0]);

        if (UiHelper.isDebugMode())
        {
            this.buildDebugMenu();
        }
        this.buildMenu();

        ColumnMenu help = new ColumnMenu("");
        help.isDoubleBuffered();
    }

    /** Adds all items to the File menu. */
    private void buildFileMenu()
    {
        // Entries go in through addMenuEntry, while the prebuilt submenus (recentFiles,
        // exportMenu) are added with menu.add.
        SimulatorActions actions = this.project.getSimulatorActions();
        JMenu menu = new ColumnMenu(SimulatorMessages.menuBarFileMenuName$);

        addMenuEntry(menu, actions.newSimulationAction);
        addMenuEntry(menu, actions.openFileAction);
        menu.add(this.recentFiles);
        addMenuEntry(menu, actions.nextButton);
        addMenuEntry(menu, actions.prevButton);
        addMenuEntry(menu,actions.closeSimulationAction);
        menu.addSeparator();
        addMenuEntry(menu,actions.saveAction);
        addMenuEntry(menu, actions.saveAsAction);
        menu.addSeparator();
        // scaleAction is placed into exportMenu before exportMenu itself is added to File.
        addMenuEntry(this.exportMenu,actions.scaleAction);
        menu.add(this.exportMenu);
        // The preferences entry and its separator appear only when the operating system is not
        // macOS.
        if (!OperatingSystem.isMac())
        {
        	menu.addSeparator();
        	addMenuEntry(menu,actions.prefManItem);
        }
        menu.addSeparator();
        addMenuEntry(menu,actions.closeSimulatorAction);
        
        this.add(menu);
    }

    /**
     * Undo and redo come first, then labelling, then select-all, with separators between the
     * groups.
     */
    private void buildEditMenu() {
        SimulatorActions actions = this.project.getSimulatorActions();
        JMenu menu = new ColumnMenu(SimulatorMessages.menuBarEditMenuName$);
        
        addMenuEntry(menu,actions.undoAction);
        addMenuEntry(menu,actions.redoAction);
        menu.addSeparator();

         addMenuEntry(menu,actions.labelAction);
         menu.addSeparator();
        
        addMenuEntry(menu,actions.selectAllSpinsAction);

        this.add(menu);
    }

    /** Adds all items to the View menu. */
    private void buildViewMenu()
    {
        // The check selections are copied from the model here because the listener only reacts to
        // later changes. Without this, the items would start unchecked whatever the model says.
        Simulator model = this.project.getSimulationModel();
        SimulatorActions actions = this.project.getSimulatorActions();

        JMenu menu = new ColumnMenu(SimulatorMessages.menuBarViewMenuName$);

        menu.add(this.clusterNavItem);
        menu.add(this.sidebarItem);
        
        menu.add(this.clusterNavMenu);
        // The separator goes in after the ZoomMenu's own contents and before the two cluster
        // items.
        this.clusterNavMenu.addSeparator();
        
        AcceleratorMenuItem zoomPrev = new AcceleratorMenuItem(actions.zoomToPrevClusterAction);
        // setText replaces the action's name with the message text, so the menu shows
        // zoomToClusterPrevName$.
        zoomPrev.setText(SimulatorMessages.zoomToClusterPrevName$);
        addMenuEntry(this.clusterNavMenu,zoomPrev);
        
        AcceleratorMenuItem zoomNext = new AcceleratorMenuItem(actions.zoomToNextClusterAction);
        zoomNext.setText(SimulatorMessages.zoomToClusterNextName$);
        addMenuEntry(this.clusterNavMenu,zoomNext);
        
        menu.add(this.spectrumItem);
        menu.addSeparator();        
        
        this.leftSidebarCheck.setSelected(model.isLeftShown());
        addMenuEntry(menu, this.leftSidebarCheck);
        this.rightSidebarCheck.setSelected(model.isRightShown());
        addMenuEntry(menu, this.rightSidebarCheck);
        this.overviewCheck.setSelected(model.isOverviewShown());
        addMenuEntry(menu, this.overviewCheck);
        this.navigatorCheck.setSelected(model.isShowNav());
        addMenuEntry(menu, this.navigatorCheck);
        this.couplingsCheck.setSelected(model.isShowCouplings());
        addMenuEntry(menu, this.couplingsCheck);

        this.add(menu);
    }

    /** Adds all items to the Simulation menu. */
    private void buildSimulationMenu()
    {
        // Actions are grouped by separators: spin systems, then spin definitions, then J
        // modifiers, then uncouple and group.
        SimulatorActions actions = this.project.getSimulatorActions();
        JMenu menu = new ColumnMenu(SimulatorMessages.menuBarSimulationMenuName$);

        addMenuEntry(menu,actions.addSpinSystemAction);
        addMenuEntry(menu,actions.removeSpinSystemAction);
        menu.addSeparator();
        addMenuEntry(menu,actions.addModeAction);
        addMenuEntry(menu,actions.reassignSpinDefAction);
        addMenuEntry(menu,actions.removeSpinDefAction);
        menu.addSeparator();
        addMenuEntry(menu,actions.addJModifierAction);
        addMenuEntry(menu,actions.editJModifierAction);
        addMenuEntry(menu,actions.removeJModifierAction);
        menu.addSeparator();
        addMenuEntry(menu,actions.uncoupleJModifierAction);    
        addMenuEntry(menu,actions.groupJModifierAction);
        this.add(menu);
    }

    /** Adds all items to the Tools menu. */
    private void buildToolsMenu()
    {
        SimulatorActions actions = this.project.getSimulatorActions();
        JMenu menu = new ColumnMenu(SimulatorMessages.menuBarToolsMenuName$);

        // These actions also back navigatorCheck and couplingsCheck in the View menu.
        addMenuEntry(menu,actions.toggleJModifierEditorAction);
        addMenuEntry(menu,actions.toggleNavigatorAction);

        add(menu);
    }

   /**
    * Built only when UiHelper.isDebugMode() is true, and it holds just the subtraction export
    * action.
    */
   private void buildDebugMenu()
    {
        SimulatorActions actions = this.project.getSimulatorActions();
        JMenu menu = new ColumnMenu(SimulatorMessages.menuBarDebugMenuName$);

        addMenuEntry(menu,actions.exportSubtractionAction);
        
        add(menu);
    }

    /**
     * Implementation of <code>RecentFilesMenu</code> for the Simulator.
     */
    private static class SimulatorRecentFilesMenu extends RecentFilesMenu
    {
        private final SimulatorController window;

        public SimulatorRecentFilesMenu(SimulatorController window)
        {
            // Each recent entry is tied to the controller's openRecentAction.
            super(window.getSimulatorActions().openRecentAction);
            this.window = window;
        }

        @Override
        protected int getMaxItems()
        {
            // The limit is read from the preference on each call, so a changed count applies once
            // the menu is rebuilt.
            return Prefs.getInt("simulator.recentfile.count");
        }

        @Override
        protected void openFile(Path file)
        {
            // Opening a recent file builds a fresh OpenSimulationFileAction for that path and
            // submits it to the controller with false.
            OpenSimulationFileAction action = new OpenSimulationFileAction(this.window, new LaunchParams(file));
            this.window.submit(action, false);
        }

        @Override
        protected Path getStoragePath()
        {
            // The list is stored in a file specific to the Simulator module.
            return AppPaths.getRecentFilesFile(ModuleId.SIMULATOR);
        }
    }
}
