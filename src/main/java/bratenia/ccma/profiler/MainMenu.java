/*
 * Builds the profiler window's menu bar from the window's ActionEnabler actions and
 * ProfileSettings, and keeps its check and radio items in step with those settings. The
 * constructor creates the submenus and items that must outlive one build, registers one settings
 * listener and one preference listener, builds the top-level menus in a fixed order and then
 * assigns mnemonics. Settings changes go through a single StateListener that dispatches on the
 * property name to re-sync an item's selection or to recompute which menus are enabled. A change
 * to the recent-file count preference rebuilds the recent-files submenu, and refresh() disposes
 * parts, empties the bar and detaches both listeners.
 */
package bratenia.ccma.profiler;

import bratenia.ccma.application.AppPaths;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.launcher.params.LaunchParams;
import bratenia.ccma.application.prefs.PrefListener;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.chemistry.ConcentrationUnit;
import bratenia.ccma.desktop.IconLoader;
import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.document.command.DocumentState;
import bratenia.ccma.sidebar.SideBarMenu;
import bratenia.ccma.graph.view.FocusKeyHandler;
import bratenia.ccma.axis.XScaleMenu;
import bratenia.ccma.axis.YScaleMenu;
import bratenia.ccma.graph.zoom.ZoomMenu;
import bratenia.ccma.ui.swing.RecentFilesMenu;
import bratenia.ccma.swing.ExclusiveButtonGroup;
import bratenia.ccma.ui.popup.CheckMenuItem;
import bratenia.ccma.ui.popup.ColumnMenu;
import bratenia.ccma.ui.popup.RadioMenuItem;
import bratenia.ccma.h.cnxfile.actions.OpenSpectrumTask;
import bratenia.ccma.profiler.settings.ProfileSettings;
import bratenia.util.OperatingSystem;

import com.google.common.base.Preconditions;

import java.nio.file.Path;

import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

/******************************************************
 * The main menu bar of the profiler window; each "top-level" menu
 * is built by its own method.
 */
final class MainMenu extends FocusKeyHandler {
  //{{{ Variable definitions
  //================================================================================
  // Variable definitions
  //================================================================================

  final ProfilerWindow window;

  // File menu
  private final RecentFilesMenu recentFilesMenu;
  /**
   * Kept as a field because buildFileMenu fills it and updateEnabled switches it on and off with
   * the user-input flag.
   */
  private final JMenu exportMenu;

  // Edit menu
  private final JCheckBoxMenuItem enforceTransformItem;

  // View menu
  private final ColumnMenu unitsMenu;
  /**
   * Holds the three concentration-unit radio items in one exclusive group; the settings listener
   * asks it to reselect whenever "conc_unit" changes.
   */
  private final UnitMenu unitMenu;
  private final XScaleMenu xScaleMenu;
  private final YScaleMenu yScaleMenu;
  /**
   * Holds a ZoomMenu; buildViewMenu appends the cluster-zoom entries to it after a separator, and
   * updateEnabled disables it with the other View submenus.
   */
  private final JMenu sidebarMenu;
  private final SideBarMenu panelMenu;
  /**
   * These check items are fields so the settings listener can set their selection again when the
   * matching property changes, not only at build time.
   */
  private final JCheckBoxMenuItem leftSidebarItem;
  private final JCheckBoxMenuItem rightSidebarItem;
  private final JCheckBoxMenuItem overviewItem;
  private final JCheckBoxMenuItem stackSliderItem;
  private final JCheckBoxMenuItem navigatorItem;

  // Compounds menu
  private final ProfilerColorPanel compoundSelector;
  /**
   * Created at field initialisation, before the constructor body runs; updateEnabled enables it
   * only when input is active and at least one compound is selected.
   */
  private final JMenu clearMenu = new ColumnMenu(ProfilerMessages.menuBarCompoundsMenuClearSubmenuName$);

  // Listeners
  private StateListener settingsListener;
  /**
   * Both listener references are kept so removeListeners can detach the same instances that
   * addListeners registered.
   */
  private PrefListener recentFileListener;

  //}}}
  //{{{ Constructor
  //================================================================================
  // Constructor
  //================================================================================

  MainMenu(ProfilerWindow window) {
    super(window);
    // Throws NullPointerException before any field or menu is built.
    Preconditions.checkNotNull(window);
    this.window = window;
    // Every action placed in the menus comes from this one ActionEnabler.
    ActionEnabler actions = window.getActionEnabler();

    // File menu
    recentFilesMenu = new ProfilerRecentFilesMenu(window);
    exportMenu = new ColumnMenu(ProfilerMessages.menuBarFileMenuExportSubmenuName$);
    exportMenu.setIcon(IconLoader.loadIcon("/graphics/icons/common/24x24/export.png"));

    // Edit menu
    enforceTransformItem = new CheckMenuItem(actions.enforceXformAction);

    // View menu
    unitsMenu = new ColumnMenu(ProfilerMessages.menuBarViewMenuUnitsSubmenuName$);
    unitMenu = new UnitMenu(actions);
    xScaleMenu = new XScaleMenu(this.window);
    yScaleMenu = new YScaleMenu(this.window);
    sidebarMenu = new ZoomMenu(this.window);
    panelMenu = new SideBarMenu(this.window);
    // Because setIcon does nothing here, no icon the bound action carries, including one set
    // later, ever shows on the two sidebar items, while the other CheckMenuItems keep theirs.
    leftSidebarItem = new CheckMenuItem(actions.leftToggle) {
      @Override
      public void setIcon(Icon icon) {}; // Icons are ignored for this item
    };
    rightSidebarItem = new CheckMenuItem(actions.rightToggle) {
      @Override
      public void setIcon(Icon icon) {}; // Icons are ignored for this item
    };
    navigatorItem = new CheckMenuItem(actions.toggleNavigatorAction);
    overviewItem = new CheckMenuItem(actions.panAction);
    stackSliderItem = new CheckMenuItem(actions.toggleSliderAction);


    // Compounds menu
    compoundSelector = new ProfilerColorPanel(this.window);


    // Registers listeners once per instance; the assert at the start of addListeners requires
    // settingsListener to still be null.
    addListeners();

    // Run a full rebuild of menus
    buildMenus();

    // Runs after buildMenus, when every top-level menu, including the optional debug menu, has
    // already been added.
    assignMnemonics();
  }

  @Override
  public void refresh() {
    // Teardown order: dispose both scale menus and release the colour panel, remove every menu
    // from the bar, detach the listeners, then hand over to the superclass.
    xScaleMenu.dispose();
    yScaleMenu.dispose();
    compoundSelector.release();
    removeAll();
    removeListeners();


    super.refresh();
  }

  //}}}
  //{{{ Listeners
  //================================================================================
  // Listeners
  //================================================================================

  private void addListeners() {
    // Catches a second registration while assertions are enabled.
    assert settingsListener == null;
    final ProfileSettings settings = window.getSettings();

    // One listener serves all ten registered properties and dispatches on the name; a name that
    // matches no branch is ignored. Example: a "selcmpds" change with an empty selection makes
    // updateEnabled disable clearMenu.
    settingsListener = new StateListener() {
      @Override
      public void onStateChanged(ObservableState source, String property) {
        // "user_input" and "selcmpds" share one handler because updateEnabled reads both the input
        // flag and the selected compounds.
        if (property.equals("user_input")) {
          updateEnabled();
        }
        else if (property.equals("selcmpds")) {
          updateEnabled();
        }
        else if (property.equals("shw_nvgtr")) {
          navigatorItem.setSelected(settings.isShowNavigator());
        }
        else if (property.equals("show_left_sidebar") ||
                 property.equals("show_right_sidebar")) {
          // Either sidebar property re-syncs both items from settings, so a single event keeps the
          // pair consistent.
          if (leftSidebarItem != null) {
            leftSidebarItem.setSelected(settings.isLeftShown());
          }
          if (rightSidebarItem != null) {
            rightSidebarItem.setSelected(settings.isRightShown());
          }
        }
        else if (property.equals("conc_unit")) {
          if (unitMenu != null) {
            unitMenu.selectCurrentUnit();
          }
        }
        else if (property.equals("doc_real_file")) {
          // Only a non-null document file that reports itself read-only is added to the
          // recent-files list.
          DocumentState.DocumentFile file = settings.getDocumentFile();
          if (file != null && file.isReadOnly()) {
            recentFilesMenu.addRecentFile(file.getPath());
          }
        }
        else if (property.equals("shw_ovrvw")) {
          if (overviewItem != null) {
            overviewItem.setSelected(settings.isOverviewShown());
          }
        }
        else if (property.equals("shw_stck_slidr")) {
          if (stackSliderItem != null) {
            stackSliderItem.setSelected(settings.isStackSliderOn());
          }
        }
        else if (property.equals("enforce_xf")) {
          if (enforceTransformItem != null) {
            enforceTransformItem.setSelected(settings.isEnforceTransforms());
          }
        }
      };
    };

    // Configure settings listener
    settings.addPropertyListener(settingsListener, "user_input");
    // Each property is registered by name; the listener receives only the ten names listed here,
    // so a new branch above also needs its own registration.
    settings.addPropertyListener(settingsListener, "selcmpds");
    settings.addPropertyListener(settingsListener, "conc_unit");
    settings.addPropertyListener(settingsListener, "doc_real_file");
    settings.addPropertyListener(settingsListener, "show_left_sidebar");
    settings.addPropertyListener(settingsListener, "show_right_sidebar");
    settings.addPropertyListener(settingsListener, "shw_ovrvw");
    settings.addPropertyListener(settingsListener, "shw_stck_slidr");
    settings.addPropertyListener(settingsListener, "enforce_xf");
    settings.addPropertyListener(settingsListener, "shw_nvgtr");

    // Initialize recent file listener
    recentFileListener = new PrefListener() {
      @Override
      public void prefChanged(String key) {
        // The key is tested again here, so any other key that reaches prefChanged does nothing.
        if ("profiler.recentfile.count".equals(key)) {
          // Update the number of files that can be remembered
          if (recentFilesMenu != null) {
            // Rebuilds so the submenu follows the new count, which
            // ProfilerRecentFilesMenu.getMaxItems reads from the same key.
            recentFilesMenu.rebuildMenu();
          }
        }
      }
    };
    Prefs.addListener(recentFileListener, "profiler.recentfile.count");
  }

  private void removeListeners() {
    // Passes the exact instance registered in addListeners.
    window.getSettings().removeListener(settingsListener);
    Prefs.removeListener(recentFileListener);
  }

  /**
   * Updates the enabled state of objects on the main menu.
   */
  private void updateEnabled() {
    ProfileSettings settings = window.getSettings();
    // Example: active true with no compounds selected enables every listed submenu but leaves
    // clearMenu disabled; active false disables all of them.
    boolean active = settings.isUserInputEnabled();
    boolean compounds = !settings.getSelectedCompounds().isEmpty();

    recentFilesMenu.setEnabled(active);
    exportMenu.setEnabled(active);
    unitsMenu.setEnabled(active);
    xScaleMenu.setEnabled(active);
    yScaleMenu.setEnabled(active);
    sidebarMenu.setEnabled(active);
    panelMenu.setEnabled(active);

    // Clearing needs both an active window and a non-empty selection.
    clearMenu.setEnabled(active && compounds);
  }

  //}}}
  //{{{ Menu builders
  //================================================================================
  // Menu builders
  //================================================================================

  private void buildMenus() {
    // Each builder ends with add(...), so this call order is the order in which the top-level
    // menus are added to the bar.
    buildFileMenu();
    buildEditMenu();
    buildViewMenu();
    buildCompoundsMenu();
    buildToolsMenu();
    addMenuItems(new ModuleId[0]);

    // The debug menu is built only when UiHelper reports debug mode, after Tools.
    if (UiHelper.isDebugMode()) {
      buildDebugMenu();
    }

    buildMenu();
    // Creates an empty menu that is not added to the bar
    new ColumnMenu("").isDoubleBuffered();
  }

  private void buildFileMenu() {
    ActionEnabler actions = window.getActionEnabler();

    JMenu fileMenu = new ColumnMenu(ProfilerMessages.menuBarFileMenuName$);

    addMenuEntry(fileMenu, actions.openSpectrumAction);
    // The same instance that the "doc_real_file" branch and the recent-count preference listener
    // update.
    fileMenu.add(recentFilesMenu);
    addMenuEntry(fileMenu, actions.nextButton);
    addMenuEntry(fileMenu, actions.prevButton);
    addMenuEntry(fileMenu, actions.closeSpectrumAction);
    fileMenu.addSeparator();

    addMenuEntry(fileMenu, actions.saveCnxFileAction);
    addMenuEntry(fileMenu, actions.saveAsCnxFileAction);
    fileMenu.addSeparator();

    addMenuEntry(fileMenu, actions.switchToProcessorAction);
    fileMenu.addSeparator();

    addMenuEntry(fileMenu, actions.importMetaProfileAction);
    // The export submenu gets its entries here, even though the constructor created it and gave it
    // an icon.
    addMenuEntry(exportMenu, actions.exportCompoundTableAction);
    addMenuEntry(exportMenu, actions.exportProfiledPackAction);
    addMenuEntry(exportMenu, actions.scaleAction);
    fileMenu.add(exportMenu);
    fileMenu.addSeparator();

    addMenuEntry(fileMenu, actions.spectrumDetailsAction);
    // On macOS the preferences entry is left out of the File menu.
    if (!OperatingSystem.isMac()) { addMenuEntry(fileMenu, actions.prefManItem); }
    fileMenu.addSeparator();
    addMenuEntry(fileMenu, actions.closeProfilerAction);

    add(fileMenu);
  }

  private void buildEditMenu() {
    ActionEnabler actions = window.getActionEnabler();
    ProfileSettings settings = window.getSettings();

    JMenu editMenu = new ColumnMenu(ProfilerMessages.menuBarEditMenuName$);

    addMenuEntry(editMenu, actions.undoAction);
    addMenuEntry(editMenu, actions.redoAction);
    editMenu.addSeparator();

    addMenuEntry(editMenu, actions.labelAction);
    editMenu.addSeparator();

    addMenuEntry(editMenu, actions.selectAllAction);
    editMenu.addSeparator();

    addMenuEntry(editMenu, actions.rememberSelectionAction);
    addMenuEntry(editMenu, actions.restoreSelectionAction);
    editMenu.addSeparator();

    // The initial selection comes from settings; later changes arrive through the "enforce_xf"
    // branch of the listener.
    enforceTransformItem.setSelected(settings.isEnforceTransforms());
    addMenuEntry(editMenu, enforceTransformItem);

    add(editMenu);
  }

  private void buildViewMenu() {
    ProfileSettings settings = window.getSettings();

    ActionEnabler actions = window.getActionEnabler();

    ColumnMenu viewMenu = new ColumnMenu(ProfilerMessages.menuBarViewMenuName$);

    unitsMenu.setWrapEnabled(false);
    // The order of these calls sets the submenu order: mmol/L, µmol/L, mg/dL; getItem throws
    // IllegalArgumentException for any other unit.
    addMenuEntry(unitsMenu, unitMenu.getItem(ConcentrationUnit.MMOL_PER_LITRE));
    addMenuEntry(unitsMenu, unitMenu.getItem(ConcentrationUnit.MICROMOL_PER_LITRE));
    addMenuEntry(unitsMenu, unitMenu.getItem(ConcentrationUnit.MG_PER_DLITRE));
    viewMenu.add(unitsMenu);
    viewMenu.add(xScaleMenu);
    viewMenu.add(yScaleMenu);
    viewMenu.add(sidebarMenu);
    // The separator goes in after the ZoomMenu is placed, so the two cluster-zoom entries follow
    // whatever items the ZoomMenu already holds.
    sidebarMenu.addSeparator();
    addMenuEntry(sidebarMenu, actions.zoomToPrevClusterAction);
    addMenuEntry(sidebarMenu, actions.zoomToNextClusterAction);

    viewMenu.add(panelMenu);
    viewMenu.addSeparator();

    // Initial check states come from settings; the listener keeps them in step afterwards.
    leftSidebarItem.setSelected(settings.isLeftShown());
    rightSidebarItem.setSelected(settings.isRightShown());

    addMenuEntry(viewMenu, leftSidebarItem);
    addMenuEntry(viewMenu, rightSidebarItem);

    overviewItem.setSelected(settings.isOverviewShown());
    addMenuEntry(viewMenu, overviewItem);

    navigatorItem.setSelected(settings.isShowNavigator());
    addMenuEntry(viewMenu, navigatorItem);

    stackSliderItem.setSelected(settings.isStackSliderOn());
    addMenuEntry(viewMenu, stackSliderItem);

    viewMenu.addSeparator();
    addMenuEntry(viewMenu, actions.changeColumnsAction);

    add(viewMenu);
  }

  private void buildCompoundsMenu() {
    ActionEnabler actions = window.getActionEnabler();

    JMenu compoundsMenu = new ColumnMenu(ProfilerMessages.menuBarCompoundsMenuName$);

    addMenuEntry(compoundsMenu, actions.autofitAction);
    addMenuEntry(compoundsMenu, actions.starSelectedAction);
    addMenuEntry(compoundsMenu, actions.addPinAction);
    // On macOS the menu offers the colour-choosing action; elsewhere the colour panel itself is
    // embedded as an entry, though the panel is created, and released in refresh, on every
    // platform.
    if (OperatingSystem.isMac()) {
      addMenuEntry(compoundsMenu, actions.chooseColorsAction);
    }
    else {
      addMenuEntry(compoundsMenu, compoundSelector);
    }
    addMenuEntry(compoundsMenu, actions.scaleConcentrationsAction);
    compoundsMenu.addSeparator();
    // clearMenu is attached first and filled afterwards; it is a field so updateEnabled can toggle
    // it.
    compoundsMenu.add(clearMenu);
    addMenuEntry(clearMenu, actions.resetCompoundAction);
    clearMenu.addSeparator();
    addMenuEntry(clearMenu, actions.clearFitAction);
    addMenuEntry(clearMenu, actions.clearColorsAction);
    addMenuEntry(clearMenu, actions.unpinAction);
    addMenuEntry(clearMenu, actions.unstarAction);

    add(compoundsMenu);
  }

  private void buildToolsMenu() {
    ActionEnabler actions = window.getActionEnabler();

    JMenu toolsMenu = new ColumnMenu(ProfilerMessages.menuBarToolsMenuName$);

    addMenuEntry(toolsMenu, actions.addAction);
    addMenuEntry(toolsMenu, actions.removeAction);
    addMenuEntry(toolsMenu, actions.stackAction);
    toolsMenu.addSeparator();

    addMenuEntry(toolsMenu, actions.filterCompoundsAction);
    addMenuEntry(toolsMenu, actions.spectralBinningAction);
    addMenuEntry(toolsMenu, actions.batchProfileAction);
    addMenuEntry(toolsMenu, actions.exportProfiledDataAction);

    add(toolsMenu);
  }

  private void buildDebugMenu() {
    ActionEnabler actions = window.getActionEnabler();

    JMenu menu = new ColumnMenu(ProfilerMessages.menuBarDebugMenuName$);

    // Entries shown only in debug mode.
    addMenuEntry(menu, actions.regenerateSumLineAction);
    addMenuEntry(menu, actions.maxConcentrationAction);
    menu.addSeparator();
    addMenuEntry(menu, actions.switchCompoundVersionsAction);

    add(menu);
  }

  //}}}
  //{{{ Inner classes
  //================================================================================
  // Inner classes
  //================================================================================

  private class UnitMenu extends ExclusiveButtonGroup {
    /**
     * One item per supported unit; getItem and selectCurrentUnit both map units to these three
     * fields.
     */
    private JRadioButtonMenuItem mmolItem;
    private JRadioButtonMenuItem micromolItem;
    private JRadioButtonMenuItem mgItem;

    /**
     * Inner, not static, because selectCurrentUnit reads the outer window field, which the
     * MainMenu constructor sets before it creates this menu.
     */
    private UnitMenu(ActionEnabler actions) {
      mmolItem = new RadioMenuItem(actions.switchToMmAction);
      add(mmolItem);
      micromolItem = new RadioMenuItem(actions.switchToUmAction);
      add(micromolItem);
      mgItem = new RadioMenuItem(actions.switchToMgdlAction);
      add(mgItem);

      selectCurrentUnit();
    }

    /**
     * Returns the item for one of the three supported units; any other unit throws
     * IllegalArgumentException.
     */
    public JMenuItem getItem(ConcentrationUnit unit) {
      if (unit.equals(ConcentrationUnit.MMOL_PER_LITRE)) {
        return mmolItem;
      }
      else if (unit.equals(ConcentrationUnit.MICROMOL_PER_LITRE)) {
        return micromolItem;
      }
      else if (unit.equals(ConcentrationUnit.MG_PER_DLITRE)) {
        return mgItem;
      }
      throw new IllegalArgumentException();
    }

    /**
     * Selects the item matching the current settings unit; a unit outside the three leaves every
     * selection as it was.
     */
    private void selectCurrentUnit() {
      ConcentrationUnit unit = window.getSettings().getConcentrationUnit();
      if (unit.equals(ConcentrationUnit.MMOL_PER_LITRE)) {
        mmolItem.setSelected(true);
      }
      else if (unit.equals(ConcentrationUnit.MICROMOL_PER_LITRE)) {
        micromolItem.setSelected(true);
      }
      else if (unit.equals(ConcentrationUnit.MG_PER_DLITRE)) {
        mgItem.setSelected(true);
      }
    }
  } // end class UnitMenu

  /**
   * Static nested class, so it holds its own window reference for opening files.
   */
  private static class ProfilerRecentFilesMenu extends RecentFilesMenu {
    private final ProfilerWindow window;

    public ProfilerRecentFilesMenu(ProfilerWindow window) {
      super(window.getActionEnabler().openRecentAction);
      this.window = window;
    }

    //{{{ Overrides
    //================================================================================
    // Overrides
    //================================================================================

    @Override
    protected int getMaxItems() {
      // Reads the same preference key that recentFileListener watches, so a change there alters
      // how many files are kept.
      return Prefs.getInt("profiler.recentfile.count");
    }

    @Override
    protected void openFile(Path profilePath) {
      // Opens a chosen recent file by wrapping its path in LaunchParams and submitting an
      // OpenSpectrumTask to the window.
      OpenSpectrumTask command = new OpenSpectrumTask(window, new LaunchParams(profilePath));
      window.submit(command, false);
    }

    @Override
    protected Path getStoragePath() {
      // The recent-files list is stored at the profiler module's own path from AppPaths.
      return AppPaths.getRecentFilesFile(ModuleId.PROFILER);
    }


  } // end class ProfilerRecentFilesMenu


  //}}}

}
