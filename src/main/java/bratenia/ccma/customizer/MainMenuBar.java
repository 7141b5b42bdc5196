/*
 * Builds the application's menu bar from shared action objects and keeps its check items, enabled
 * states and compound submenu in step with the compound navigator. The constructor creates the
 * reusable items and registers one state listener on the navigator for eight property names, plus
 * one preference listener. It then builds the File, Edit, View, Compound and Tools menus, and a
 * Debug menu in debug mode, in that left-to-right order. Property events drive updates:
 * "user_input" recomputes enablement, selection and sidebar changes resync check items, and
 * "compound" rebuilds the compound submenu in place. refresh tears the bar down and unregisters
 * both listeners before delegating to the superclass.
 */
package bratenia.ccma.customizer;

import bratenia.ccma.application.AppPaths;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.launcher.params.LaunchParams;
import bratenia.ccma.application.prefs.PrefListener;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.desktop.IconLoader;
import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.document.command.DocumentState;
import bratenia.ccma.sidebar.SideBarMenu;
import bratenia.ccma.graph.view.FocusKeyHandler;
import bratenia.ccma.axis.XScaleMenu;
import bratenia.ccma.axis.YScaleMenu;
import bratenia.ccma.graph.zoom.ZoomMenu;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.ui.swing.RecentFilesMenu;
import bratenia.ccma.ui.popup.CheckMenuItem;
import bratenia.ccma.ui.popup.ColumnMenu;
import bratenia.ccma.compound.command.OpenCompoundCommand;
import bratenia.ccma.compound2.SelectionController;
import bratenia.util.OperatingSystem;

import com.google.common.base.Preconditions;

import java.nio.file.Path;

import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;

/**
 * Builds the Customizer's main menu bar and coordinates its contents with the rest of the UI.
 */
@SuppressWarnings("serial")
final class MainMenuBar extends FocusKeyHandler {

	/**
	 * Kept so that listener callbacks, menu rebuilds and removeListeners can reach the navigator
	 * and the actions again after construction.
	 */
	private final CustomizerController controller;

	/**
	 * Created once and added to the File menu. It gains a path when a read-only file is reported,
	 * and it is rebuilt when the recent-file count preference changes.
	 */
	private final RecentFilesMenu recentFiles;
	private final JMenu exportMenu; // submenu
    /**
     * Its selected state mirrors whether the navigator's select mode is CLUSTER. It is set when
     * the Edit menu is built and again on "sel_mode" and "compound" events.
     */
    private final JCheckBoxMenuItem clusterModeItem;	
	private final XScaleMenu xScaleMenu;
	private final YScaleMenu yScaleMenu;
	private final JMenu compoundMenu;
	private final JMenu transformMenu;
	private final JCheckBoxMenuItem sidebarLeftItem;
	private final JCheckBoxMenuItem sidebarRightItem;
    private final JCheckBoxMenuItem overviewItem;
    private final JCheckBoxMenuItem compoundNavItem;
	/**
	 * Null until the first buildCompoundMenu call, which creates it and adds it to the bar. Later
	 * calls reuse the same menu, so it keeps its place rather than a second one being appended.
	 */
	private JMenu compoundSubmenu;

	/**
	 * Held in fields so that removeListeners can unregister the same instances that addListeners
	 * registered.
	 */
	private StateListener documentListener;
    private PrefListener recentFileListener;

	/**
	 * Constructor.
	 *
	 * @param customizer Customizer controller
	 */
	MainMenuBar(final CustomizerController customizer) {
		// Java requires the superclass call first, so the superclass constructor receives
		// customizer before the null check below runs.
		super(customizer);
		Preconditions.checkNotNull(customizer);

		controller = customizer;
		CustomizerActions actions = customizer.getCustomizerActions();

		recentFiles = new RecentFileList(customizer);
		exportMenu = new ColumnMenu(Messages.menuBarFileMenuExportSubmenuName$);
		exportMenu.setIcon(IconLoader.load("/graphics/icons/common/24x24/export.png"));
	    clusterModeItem = new CheckMenuItem(actions.selectionModeAction);
		xScaleMenu = new XScaleMenu(customizer);
		yScaleMenu = new YScaleMenu(customizer);
		compoundMenu = new ZoomMenu(customizer);
		transformMenu = new SideBarMenu(customizer);

		// The empty setIcon override drops every icon, including one the action supplies when the
		// item is configured from it. As a result the two sidebar items always show without an
		// icon.
		sidebarLeftItem = new CheckMenuItem(actions.leftToggle) {
			@Override
			public void setIcon(final Icon icon) {
			}
		};

		sidebarRightItem = new CheckMenuItem(actions.rightToggle) {
			@Override
			public void setIcon(final Icon icon) {
			}
		};

	    overviewItem = new CheckMenuItem(actions.panAction);
	    compoundNavItem = new CheckMenuItem(actions.showNavigatorAction);
		
		// All final fields are assigned by this point, so listener callbacks never find them null.
		// updateEnabledState runs after building because no "user_input" event has yet arrived to
		// set the initial enablement.
		addListeners();

		buildMenus();
		updateEnabledState();
	}

	/**
	 * Disposes the two axis menus, empties the bar and unregisters both listeners before handing
	 * over to the superclass, so no callback can touch the removed items.
	 */
	@Override
	public void refresh() {
		xScaleMenu.dispose();
		yScaleMenu.dispose();
		removeAll();
		removeListeners();
		super.refresh();
	}
	
	private void addListeners() {
		// One listener serves every registered property and branches on its name. A null property
		// name would throw NullPointerException at the first equals call.
		documentListener = new StateListener() {
			@Override
			public void onStateChanged(final ObservableState state, final String property) {				
				// Events from any other kind of ObservableState are ignored.
				if (state instanceof SelectionController) {
					SelectionController document = (SelectionController)state;

					if (property.equals("user_input")) {
						updateEnabledState();
					} else if (property.equals("doc_real_file")) {
						DocumentState.DocumentFile file = document.getFile();
						// Only a non-null, read-only file is recorded; a writable file, for
						// example, leaves the recent list unchanged.
						if ((file != null) && file.isReadOnly()) {
							recentFiles.addRecentFile(file.getPath());
						}
					} else if (property.equals("sel_mode")) {
						clusterModeItem.setSelected(document.getSelectMode() == SelectionController.SelectMode.CLUSTER);
					} else if (property.equals("show_left_sidebar") ||
						 property.equals("show_right_sidebar")) {
						// Both sidebar items are resynced on either property, so a single event
						// corrects both of them.
						sidebarLeftItem.setSelected(document.isLeftShown());
						sidebarRightItem.setSelected(document.isRightShown());
					} else if (property.equals("show_cnav")) {
						compoundNavItem.setSelected(document.isShowNavigator());
					} else if (property.equals("shw_ovrvw")) {
						if (overviewItem != null) {
							overviewItem.setSelected(document.isOverviewShown());
						}
					} else if ("compound".equals(property)) {
						// The submenu is rebuilt first because the new compound may switch between
						// the peak and region layouts.
						buildCompoundMenu();
						// peak compounds follow the saved preference, other compounds always select by cluster
						if (document.isPeakCompound()) {
							clusterModeItem.setSelected(Prefs.getBoolean("customizer.select.by.cluster"));
						} else {
							clusterModeItem.setSelected(true);
						}
					}
				}
			}
		};

		SelectionController document = controller.getCompoundNavigator(); 
		document.addPropertyListener(documentListener, "user_input");
		document.addPropertyListener(documentListener, "doc_real_file");
		document.addPropertyListener(documentListener, "sel_mode");
		
		document.addPropertyListener(documentListener, "show_left_sidebar");
		document.addPropertyListener(documentListener, "show_right_sidebar");
		document.addPropertyListener(documentListener, "shw_ovrvw");
		document.addPropertyListener(documentListener, "show_cnav");
		document.addPropertyListener(documentListener, "compound");
	    // The key check makes the callback ignore any other key, even though it is registered only
	    // for this one.
	    recentFileListener = new PrefListener() {
	      @Override
	      public void prefChanged(final String key) {
	        // preference says number of recent files has changed, so update the recent file list
	        if ("customizer.recentfile.count".equals(key) && recentFiles != null) {
	          recentFiles.rebuildMenu();
	        }
	      }
	    };    
	        Prefs.addListener(recentFileListener, "customizer.recentfile.count");

	}

	private void removeListeners() {
		controller.getCompoundNavigator().removeListener(documentListener);
        Prefs.removeListener(recentFileListener);		
	}

	/**
	 * Every listed menu except the recent files menu is enabled only while the navigator holds a
	 * compound, and those are disabled together when it does not; recent files stays enabled.
	 */
	private void updateEnabledState() {
		
		// Example: with no compound open, enabled is false, so the export menu, both axis menus,
		// the zoom menu and the side-bar menu are all disabled.
		boolean enabled = controller.getCompoundNavigator().getCompound() != null;
		exportMenu.setEnabled(enabled);
		xScaleMenu.setEnabled(enabled);
		yScaleMenu.setEnabled(enabled);
		compoundMenu.setEnabled(enabled);
		transformMenu.setEnabled(enabled);
		recentFiles.setEnabled(true);
	}

	/**
	 * Call order sets the order of menus on the bar. The compound submenu, added fourth, stays in
	 * that slot on later rebuilds because the same menu object is reused.
	 */
	private void buildMenus() {
		buildFileMenu();
		buildEditMenu();
		buildViewMenu();
		buildCompoundMenu();
		buildToolsMenu();
		addMenuItems(new ModuleId[0]);

		// The Debug menu is built only when UiHelper reports debug mode.
		if (UiHelper.isDebugMode()) {
			buildDebugMenu();
		}
		
		buildMenu();
		// queried only for the call's side effect; the result is not used
		ColumnMenu dummy = new ColumnMenu("");
		dummy.isDoubleBuffered();
	}

	private void buildFileMenu() {
		CustomizerActions actions = controller.getCustomizerActions();

		JMenu menu = new ColumnMenu(Messages.menuBarFileMenuName$);
		addMenuEntry(menu, actions.newPeakAction);
		addMenuEntry(menu, actions.newRegionAction);
		addMenuEntry(menu, actions.openAction);
		menu.add(recentFiles);
		addMenuEntry(menu, actions.nextButton);
		addMenuEntry(menu, actions.prevButton);
		addMenuEntry(menu, actions.closeAction);
		menu.addSeparator();
		addMenuEntry(menu, actions.saveAction);
		addMenuEntry(menu, actions.saveAsAction);
		menu.addSeparator();
		addMenuEntry(menu, actions.importAction);
        // The export submenu is filled before being added and holds a single entry.
        addMenuEntry(exportMenu, actions.scaleAction);
        menu.add(exportMenu);
		menu.addSeparator();
		addMenuEntry(menu, actions.compoundDetailsAction);			
		// On macOS the preferences entry is left out of the File menu.
		if (!OperatingSystem.isMac()) {
			addMenuEntry(menu, actions.prefManItem);
		}
		menu.addSeparator();
		addMenuEntry(menu, actions.exitCustomizerAction);
		add(menu);
	}

	private void buildEditMenu() {
		CustomizerActions actions = controller.getCustomizerActions();
		SelectionController document = controller.getCompoundNavigator();
	
		JMenu menu = new ColumnMenu(Messages.menuBarEditMenuName$);
		addMenuEntry(menu, actions.undoAction);
		addMenuEntry(menu, actions.redoAction);
		menu.addSeparator();
		addMenuEntry(menu, actions.labelAction);
		menu.addSeparator();
		addMenuEntry(menu, actions.selectAllPeaksAction);
		menu.addSeparator();
		
		// The initial selection is taken from the current select mode; the state listener keeps it
		// current afterwards.
		clusterModeItem.setSelected(document.getSelectMode() == SelectionController.SelectMode.CLUSTER);
		menu.add(clusterModeItem);
		
		add(menu);
	}

	private void buildViewMenu() {
		SelectionController document = controller.getCompoundNavigator();
		CustomizerActions actions = controller.getCustomizerActions();

		JMenu menu = new ColumnMenu(Messages.menuBarViewMenuName$);
		menu.add(xScaleMenu);
		menu.add(yScaleMenu);
        menu.add(compoundMenu);
        // The separator and the two cluster-zoom entries are appended after the zoom menu's own
        // items.
        compoundMenu.addSeparator();
		addMenuEntry(compoundMenu, actions.zoomToPrevClusterAction);
		addMenuEntry(compoundMenu, actions.zoomToNextClusterAction);
		menu.add(transformMenu);		
		menu.addSeparator();
		// Each check item is synced to the navigator's state just before being added, so its first
		// display is correct without waiting for an event.
		sidebarLeftItem.setSelected(document.isLeftShown());
		addMenuEntry(menu, sidebarLeftItem);
		sidebarRightItem.setSelected(document.isRightShown());
		addMenuEntry(menu, sidebarRightItem);
		overviewItem.setSelected(document.isOverviewShown());
		addMenuEntry(menu, overviewItem);
		compoundNavItem.setSelected(document.isShowNavigator());
		addMenuEntry(menu, compoundNavItem);
		add(menu);
	}

	private void buildCompoundMenu() {
		CustomizerActions actions = controller.getCustomizerActions();

		Compound compound = controller.getCompoundNavigator().getCompound();
		// A missing compound counts as peak-based, so the peak layout is shown when nothing is
		// open.
		boolean isPeakBased = compound == null || compound.isPeak();

		// create menu if one doesn't exist, otherwise remove its contents
		if (compoundSubmenu == null) {
			compoundSubmenu = new ColumnMenu(Messages.menuBarCompoundMenuName$);
			add(compoundSubmenu);		
		}
		// Clearing first means repeated rebuilds replace the entries instead of duplicating them.
		compoundSubmenu.removeAll();
		
		// build peak- or region-based compound menu
		if (isPeakBased) {
			addMenuEntry(compoundSubmenu, actions.addModeAction);
			addMenuEntry(compoundSubmenu, actions.editPeaksAction);
			addMenuEntry(compoundSubmenu, actions.removePeaksAction);
			addMenuEntry(compoundSubmenu, actions.groupPeaksAction);
		 	compoundSubmenu.addSeparator();

			// A fresh transform submenu is created on each peak-based rebuild, because removeAll
			// discarded the previous one.
			JMenu subMenu = new ColumnMenu(Messages.menuBarTransformWindowMenuName$);
			addMenuEntry(subMenu, actions.editTransformAction);			
			addMenuEntry(subMenu, actions.defaultSelectedTransformAction);
			addMenuEntry(subMenu, actions.clearSelectedTransformAction);
			subMenu.addSeparator();
			addMenuEntry(subMenu, actions.defaultAllTransformAction);
			addMenuEntry(subMenu, actions.clearAllTransformAction);
			compoundSubmenu.add(subMenu);

		} else {
			addMenuEntry(compoundSubmenu, actions.addModeAction);
			addMenuEntry(compoundSubmenu, actions.editRegionClustersAction);
			addMenuEntry(compoundSubmenu, actions.removeRegionClustersAction);
		}
	}

	private void buildToolsMenu() {
		CustomizerActions actions = controller.getCustomizerActions();

		JMenu menu = new ColumnMenu(Messages.menuBarToolsMenuName$);
		addMenuEntry(menu, actions.addAction);
		addMenuEntry(menu, actions.removeAction);
		menu.addSeparator();
		addMenuEntry(menu, actions.phSensitivitiesAction);
		addMenuEntry(menu, actions.manageClusterIdsAction);
		menu.addSeparator();
		addMenuEntry(menu, actions.optimizePeaksAction);
		addMenuEntry(menu, actions.generateClusterAction);
		add(menu);
	}

	private void buildDebugMenu() {
		CustomizerActions actions = controller.getCustomizerActions();
	
		ColumnMenu menu = new ColumnMenu(Messages.menuBarDebugMenuName$);
		addMenuEntry(menu, actions.randomCompoundAction);
		add(menu);
	}

	/**
	 * Ties the generic recent-files menu to this module. Its size comes from preferences, its list
	 * is stored under the module's own path, and a chosen path is opened as a command.
	 */
	private static class RecentFileList extends RecentFilesMenu {
	
	    private final CustomizerController controller;

	    /**
	     * Constructor.
	     *
	     * @param customizer Customizer controller
	     */
	    public RecentFileList(final CustomizerController customizer) {
	      super(customizer.getCustomizerActions().openRecentAction);
	      this.controller = customizer;
	    }

	    @Override
	    protected int getMaxItems() {
	      // Read on every call, so a changed count takes effect when the preference listener
	      // triggers rebuildMenu.
	      return Prefs.getInt("customizer.recentfile.count");
	    }

	    @Override
	    protected void openFile(final Path path) {
	      // Opening goes through an OpenCompoundCommand run on the controller's task runner rather
	      // than loading the file here.
	      OpenCompoundCommand action = new OpenCompoundCommand(this.controller, new LaunchParams(path));
	      this.controller.getTaskRunner().execute(action);
	    }

	    @Override
	    protected Path getStoragePath() {
	      // Stored in a file specific to the CUSTOMIZER module, which keeps this list apart from
	      // other modules' lists.
	      return AppPaths.getRecentFilesFile(ModuleId.CUSTOMIZER);
	    }
	}
}
