/*
 * Builds the processor module's menu bar: File, Edit, View, Processing and Tools menus, plus a
 * Debug menu in debug mode, filled mostly from actions on the app's ActionManager. The constructor
 * creates the submenus and check items, registers listeners, builds the menus and assigns
 * mnemonics, in that order. A state listener on the app's EffectTab keeps enabled states, check
 * marks and the recent files list in step with property changes. A preference listener rebuilds
 * the recent files menu when its count preference changes. refresh disposes the scale menus,
 * clears the bar and removes both listeners before calling the superclass refresh.
 */
package bratenia.ccma.processor;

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
import bratenia.ccma.ui.popup.CheckMenuItem;
import bratenia.ccma.ui.popup.ColumnMenu;
import bratenia.ccma.document.command.DocumentState.DocumentFile;
import bratenia.ccma.graph.view.FocusKeyHandler;
import bratenia.ccma.axis.XScaleMenu;
import bratenia.ccma.axis.YScaleMenu;
import bratenia.ccma.graph.zoom.ZoomMenu;
import bratenia.ccma.sidebar.SideBarMenu;
import bratenia.ccma.g.cnxfile.OpenCnxFile;
import bratenia.ccma.effect.EffectTab;
import bratenia.util.OperatingSystem;

import com.google.common.base.Preconditions;

import java.nio.file.Path;

import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;

/**
 *  Menubar for the app.
 */
final class MainMenuBar extends FocusKeyHandler
{
    /**
     * Source of the ActionManager, the EffectTab state and the task runner; also passed to each
     * submenu and to the superclass.
     */
    private final Processor app;
    private final RecentFilesMenu recentFilesMenu;
    private final JMenu exportMenu;
    private final XScaleMenu zoomMenu;
    private final YScaleMenu rulerMenu;
    private final JMenu gridMenu;
    private final JMenu toolbarMenu;
    private final JCheckBoxMenuItem leftSidebarToggle;
    private final JCheckBoxMenuItem rightSidebarToggle;
    private final JCheckBoxMenuItem overviewToggle;
    private final JCheckBoxMenuItem stickySliderToggle;
    /**
     * Kept so unregisterListeners removes the same instance that registerListeners added; null
     * until registerListeners runs.
     */
    private StateListener appListener;
    private PrefListener recentFilesListener;


    MainMenuBar (final Processor app)
    {
        super (app);
        // The check runs after super(app), so a null app reaches the superclass constructor before
        // it is rejected here.
        Preconditions.checkNotNull (app);
        this.app = app;

        final ActionManager actions = app.getActionManager ();

        // Must exist before registerListeners, whose listeners call addRecentFile and rebuildMenu
        // on it.
        recentFilesMenu = new ProcessorRecentFilesMenu (app);

        // Sub menus of the File and View menus.
        exportMenu = new ColumnMenu (ProcessorMessages.menuBarFileMenuExportSubmenuName$);
        exportMenu.setIcon (IconLoader.loadIcon ("/graphics/icons/common/24x24/export.png"));
        // The field named zoomMenu holds an XScaleMenu, rulerMenu a YScaleMenu and gridMenu a
        // ZoomMenu; updateEnabledState and refresh address them by field name.
        zoomMenu = new XScaleMenu (app);
        rulerMenu = new YScaleMenu (app);
        gridMenu = new ZoomMenu (app);
        toolbarMenu = new SideBarMenu (app);

        // The sidebar items are shown without an icon.
        leftSidebarToggle = new CheckMenuItem (actions.leftToggle)
        {
            @Override
            public void setIcon (final Icon icon)
            {
            } // stub out to prevent icon being added.
        };
        rightSidebarToggle = new CheckMenuItem (actions.rightToggle)
        {
            @Override
            public void setIcon (final Icon icon)
            {
            }
        };

        // Built from panAction; its check mark is seeded from isOverviewShown in buildViewMenu and
        // then updated on "shw_ovrvw".
        overviewToggle = new CheckMenuItem (actions.panAction);
        stickySliderToggle = new CheckMenuItem (actions.toggleSliderAction);

        // Runs only after every final field is assigned, because the listener bodies read those
        // fields.
        registerListeners ();
        buildMenus ();
        assignMnemonics ();
    }

    /** Tears down this menu's contents and listeners, then refreshes the menu bar. */
    @Override
    public void refresh ()
    {
        // Only the two scale menus are disposed; the grid and toolbar submenus are just removed by
        // removeAll.
        zoomMenu.dispose ();
        rulerMenu.dispose ();
        removeAll ();

        // Without this step the old listeners would keep updating items that are no longer in the
        // bar.
        unregisterListeners ();
        super.refresh ();
    }


    /**
     * Register all this menu's listeners.
     */
    private void registerListeners ()
    {
        // Guards against a second registration, which unregisterListeners would only partly undo;
        // checked only when assertions are enabled.
        assert appListener == null;

        final EffectTab state = app.getProcessorState ();

        appListener = new StateListener ()
        {
            @Override
            public void onStateChanged (final ObservableState theSource, final String thePropName)
            {
                // The cast assumes only the EffectTab passed to addPropertyListener ever
                // notifies this listener.
                final EffectTab effectState = (EffectTab)theSource;
                // Both events recompute enablement from the current state rather than from the
                // event, so their order does not matter.
                if (thePropName.equals ("user_input") || thePropName.equals ("mod_inst"))
                {
                    updateEnabledState ();
                }
                else if (thePropName.equals ("doc_real_file"))
                {
                    final DocumentFile df = effectState.getDocumentFile ();
                    // A null document file is ignored, and only read-only files are added to the
                    // recent files list.
                    if (df != null && df.isReadOnly ())
                    {
                        recentFilesMenu.addRecentFile (df.getPath ());
                    }
                }
                else if (thePropName.equals ("show_left_sidebar") ||
                         thePropName.equals ("show_right_sidebar"))
                {
                    if (leftSidebarToggle != null)
                    {
                        // Either sidebar event refreshes both check marks, so a single event
                        // brings both in line with the state.
                        leftSidebarToggle.setSelected (effectState.isLeftShown ());
                    }

                    if (rightSidebarToggle != null)
                    {
                        rightSidebarToggle.setSelected (effectState.isRightShown ());
                    }
                }
                else if (thePropName.equals ("shw_ovrvw"))
                {
                    if (overviewToggle != null)
                    {
                        overviewToggle.setSelected (effectState.isOverviewShown ());
                    }
                }
                else if (thePropName.equals ("shw_stck_slidr"))
                {
                    if (stickySliderToggle != null)
                    {
                        stickySliderToggle.setSelected (effectState.isStackSliderOn ());
                    }
                }
            }
        };

        // Each of the seven names registered here matches a branch in onStateChanged.
        state.addPropertyListener (appListener, "user_input");
        state.addPropertyListener (appListener, "shw_ovrvw");
        state.addPropertyListener (appListener, "shw_stck_slidr");
        state.addPropertyListener (appListener, "doc_real_file");
        state.addPropertyListener (appListener, "show_left_sidebar");
        state.addPropertyListener (appListener, "show_right_sidebar");
        state.addPropertyListener (appListener, "mod_inst");

        recentFilesListener = new PrefListener ()
        {
            @Override
            public void prefChanged (final String thePrefName)
            {
                // Only the count preference triggers a rebuild; getMaxItems reads that same
                // preference for the new size.
                if ("processor.recentfile.count".equals (thePrefName))
                {
                    if (recentFilesMenu != null)
                    {
                        recentFilesMenu.rebuildMenu ();
                    }
                }
            }
        };
        Prefs.addListener (recentFilesListener, "processor.recentfile.count");
    }

    private void unregisterListeners ()
    {
        // No property name is given, so this is expected to drop the listener from all seven
        // names; app must return the same EffectTab it returned at registration.
        app.getProcessorState ().removeListener (appListener);
        Prefs.removeListener (recentFilesListener);
    }

    /**
     * Example: with user input enabled and a mod installed, export and recent files are disabled
     * while the four View submenus stay enabled. With user input disabled, all six are disabled
     * whatever the mod state.
     */
    private void updateEnabledState ()
    {
        final EffectTab effectState = app.getProcessorState ();
        final boolean isUserInputEnabled = effectState.isUserInputEnabled ();
        final boolean isModInstalled = effectState.isModInstalled ();

        // Export and recent files also need no mod installed; the View submenus depend on user
        // input alone.
        exportMenu.setEnabled (isUserInputEnabled && !isModInstalled);
        recentFilesMenu.setEnabled (isUserInputEnabled && !isModInstalled);
        zoomMenu.setEnabled (isUserInputEnabled);
        rulerMenu.setEnabled (isUserInputEnabled);
        gridMenu.setEnabled (isUserInputEnabled);
        toolbarMenu.setEnabled (isUserInputEnabled);
    }

    private void buildMenus ()
    {
        // The call order sets the left-to-right order of the menus in the bar.
        buildFileMenu ();
        buildEditMenu ();
        buildViewMenu ();
        buildProcessingMenu ();
        buildToolsMenu ();

        addMenuItems (new ModuleId[0]);

        // The debug menu is added only if debug mode is on when the menus are built.
        if (UiHelper.isDebugMode ())
        {
            buildDebugMenu ();
        }

        buildMenu ();

        // An empty menu that is created and then discarded.
        final JMenu hackMenu = new ColumnMenu ( "");
        hackMenu.isDoubleBuffered ();
    }

    private void buildFileMenu ()
    {
        final ActionManager actions = app.getActionManager ();
        final JMenu menu = new ColumnMenu (ProcessorMessages.menuBarFileMenuName$);

        addMenuEntry (menu, actions.openAction);

        // The recent files submenu sits right after Open, and its enabled state follows
        // updateEnabledState.
        menu.add (recentFilesMenu);

        addMenuEntry (menu, actions.nextButton);
        addMenuEntry (menu, actions.prevButton);
        addMenuEntry (menu, actions.closeAction);
        menu.addSeparator ();

        addMenuEntry (menu, actions.saveAction);
        addMenuEntry (menu, actions.saveAsAction);
        menu.addSeparator ();

        addMenuEntry (menu, actions.profilerAction);
        menu.addSeparator ();

        // Export entries go into the shared exportMenu field, whose enabled state
        // updateEnabledState controls.
        addMenuEntry (exportMenu, actions.scaleAction);
        addMenuEntry (exportMenu, actions.exportJCampAction);
        menu.add (exportMenu);
        menu.addSeparator ();

        addMenuEntry (menu, actions.detailsAction);
        // The preferences entry is left out of the File menu on macOS.
        if (!OperatingSystem.isMac ())
        {
            addMenuEntry (menu, actions.prefManItem);
        }
        menu.addSeparator ();

        addMenuEntry (menu, actions.closeProcessorAction);

        add (menu);
    }

    private void buildEditMenu ()
    {
        final ActionManager actions = app.getActionManager ();
        final JMenu menu = new ColumnMenu (ProcessorMessages.menuBarEditMenuName$);

        addMenuEntry (menu, actions.undoAction);
        addMenuEntry (menu, actions.redoAction);
        menu.addSeparator ();

        addMenuEntry (menu, actions.labelAction);
        add (menu);
    }

    private void buildViewMenu ()
    {
        final EffectTab state = app.getProcessorState ();
        final JMenu menu = new ColumnMenu (ProcessorMessages.menuBarViewMenuName$);

        menu.add (zoomMenu);
        menu.add (rulerMenu);
        menu.add (gridMenu);
        menu.add (toolbarMenu);
        menu.addSeparator ();

        // Check marks are seeded from the current state here, because the listener only reacts to
        // later changes.
        leftSidebarToggle.setSelected (state.isLeftShown ());
        addMenuEntry (menu, leftSidebarToggle);

        rightSidebarToggle.setSelected (state.isRightShown ());
        addMenuEntry (menu, rightSidebarToggle);

        overviewToggle.setSelected (state.isOverviewShown ());
        addMenuEntry (menu, overviewToggle);

        stickySliderToggle.setSelected (state.isStackSliderOn ());
        addMenuEntry (menu, stickySliderToggle);

        add (menu);
    }

    private void buildProcessingMenu ()
    {
        final ActionManager actions = app.getActionManager ();
        final ColumnMenu menu = new ColumnMenu (ProcessorMessages.menuBarProcessingMenuName$);

        addMenuEntry (menu, actions.installScAction);
        addMenuEntry (menu, actions.installPhasingAction);
        addMenuEntry (menu, actions.installBcAction);
        addMenuEntry (menu, actions.installLbAction);
        addMenuEntry (menu, actions.installCsiAction);
        addMenuEntry (menu, actions.installRegionDeletionAction);

        add (menu);
    }

    private void buildToolsMenu ()
    {
        final ActionManager actions = app.getActionManager ();

        final JMenu menu = new ColumnMenu (ProcessorMessages.menuBarToolsMenuName$);

        addMenuEntry (menu, actions.installPhAction);
        addMenuEntry (menu, actions.installCcsiAction);
        addMenuEntry (menu, actions.reverseSpectrumAction);
        menu.addSeparator ();

        addMenuEntry (menu, actions.batchConvertAction);

        add (menu);
    }

    /**
     * Holds the log and trace export actions; it appears only when buildMenus sees debug mode.
     */
    private void buildDebugMenu ()
    {
        final ActionManager actions = app.getActionManager ();
        final JMenu menu = new ColumnMenu (ProcessorMessages.menuBarDebugMenuName$);

        addMenuEntry (menu, actions.showConverterLogAction);
        addMenuEntry (menu, actions.exportFreqTraceAction);
        addMenuEntry (menu, actions.exportTimeTraceAction);

        add (menu);
    }


    /**
     *  The 'Recent Files' menu.
     */
    private static class ProcessorRecentFilesMenu extends RecentFilesMenu
    {
        /**
         * Used to open files and to reach the task runner; the superclass gets only the
         * openRecentAction.
         */
        private final Processor app;

        /**
         * Create a recent files menu for this menu bar.
         * @param newApp The main gui app.
         */
        public ProcessorRecentFilesMenu (final Processor newApp)
        {
            super (newApp.getActionManager ().openRecentAction);
            app = newApp;
        }

        @Override
        protected int getMaxItems ()
        {
            // The preference is read on each call, so a new count takes effect at the next rebuild
            // that the menu bar's preference listener triggers.
            return Prefs.getInt ("processor.recentfile.count");
        }

        @Override
        protected void openFile (final Path thePath)
        {
            // The chosen path is wrapped in LaunchParams and passed to an OpenCnxFile task, which
            // is handed to the app's task runner.
            final OpenCnxFile action =
                    new OpenCnxFile (app, new LaunchParams (thePath));
            app.getTaskRunner ().execute (action);
        }

        @Override
        protected Path getStoragePath ()
        {
            // The recent files list is stored in the PROCESSOR module's own file, separate from
            // other modules.
            return AppPaths.getRecentFilesFile (ModuleId.PROCESSOR);
        }
    }
}
