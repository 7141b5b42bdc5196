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
import bratenia.ccma.h.legend.CompoundColorMenu;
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
  private final JMenu exportMenu;

  // Edit menu
  private final JCheckBoxMenuItem enforceTransformItem;

  // View menu
  private final ColumnMenu unitsMenu;
  private final UnitMenu unitMenu;
  private final XScaleMenu navigatorMenu;
  private final YScaleMenu viewerMenu;
  private final JMenu sidebarMenu;
  private final SideBarMenu panelMenu;
  private final JCheckBoxMenuItem leftSidebarItem;
  private final JCheckBoxMenuItem rightSidebarItem;
  private final JCheckBoxMenuItem overviewItem;
  private final JCheckBoxMenuItem stackSliderItem;
  private final JCheckBoxMenuItem navigatorItem;

  // Compounds menu
  private final CompoundColorMenu compoundSelector;
  private final JMenu clearMenu = new ColumnMenu(ProfilerMessages.menuBarCompoundsMenuClearSubmenuName$);

  // Listeners
  private StateListener settingsListener;
  private PrefListener recentFileListener;

  //}}}
  //{{{ Constructor
  //================================================================================
  // Constructor
  //================================================================================

  MainMenu(ProfilerWindow window) {
    super(window);
    Preconditions.checkNotNull(window);
    this.window = window;
    ActionEnabler actions = window.getPlotModel();

    // File menu
    recentFilesMenu = new ProfilerRecentFilesMenu(window);
    exportMenu = new ColumnMenu(ProfilerMessages.menuBarFileMenuExportSubmenuName$);
    exportMenu.setIcon(IconLoader.loadIcon("/graphics/icons/common/24x24/export.png"));

    // Edit menu
    enforceTransformItem = new CheckMenuItem(actions.refreshAction);

    // View menu
    unitsMenu = new ColumnMenu(ProfilerMessages.menuBarViewMenuUnitsSubmenuName$);
    unitMenu = new UnitMenu(actions);
    navigatorMenu = new XScaleMenu(this.window);
    viewerMenu = new YScaleMenu(this.window);
    sidebarMenu = new ZoomMenu(this.window);
    panelMenu = new SideBarMenu(this.window);
    leftSidebarItem = new CheckMenuItem(actions.leftSidebarAction) {
      @Override
      public void setIcon(Icon icon) {}; // Icons are ignored for this item
    };
    rightSidebarItem = new CheckMenuItem(actions.rightSidebarAction) {
      @Override
      public void setIcon(Icon icon) {}; // Icons are ignored for this item
    };
    navigatorItem = new CheckMenuItem(actions.collapseAction);
    overviewItem = new CheckMenuItem(actions.overviewAction);
    stackSliderItem = new CheckMenuItem(actions.sortAction);


    // Compounds menu
    compoundSelector = new CompoundColorMenu(this.window);


    addListeners();

    // Run a full rebuild of menus
    buildMenus();

    initialize();
  }

  @Override
  public void refresh() {
    navigatorMenu.dispose();
    viewerMenu.dispose();
    compoundSelector.beforeShow();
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
    assert settingsListener == null;
    final ProfileSettings settings = window.getSettings();

    settingsListener = new StateListener() {
      @Override
      public void onStateChanged(ObservableState source, String property) {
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
        if ("profiler.recentfile.count".equals(key)) {
          // Update the number of files that can be remembered
          if (recentFilesMenu != null) {
            recentFilesMenu.rebuildMenu();
          }
        }
      }
    };
    Prefs.addListener(recentFileListener, "profiler.recentfile.count");
  }

  private void removeListeners() {
    window.getSettings().removeListener(settingsListener);
    Prefs.removeListener(recentFileListener);
  }

  /**
   * Updates the enabled state of objects on the main menu.
   */
  private void updateEnabled() {
    ProfileSettings settings = window.getSettings();
    boolean active = settings.isUserInputEnabled();
    boolean compounds = !settings.getSelectedCompounds().isEmpty();

    recentFilesMenu.setEnabled(active);
    exportMenu.setEnabled(active);
    unitsMenu.setEnabled(active);
    navigatorMenu.setEnabled(active);
    viewerMenu.setEnabled(active);
    sidebarMenu.setEnabled(active);
    panelMenu.setEnabled(active);

    clearMenu.setEnabled(active && compounds);
  }

  //}}}
  //{{{ Menu builders
  //================================================================================
  // Menu builders
  //================================================================================

  private void buildMenus() {
    buildFileMenu();
    buildEditMenu();
    buildViewMenu();
    buildCompoundsMenu();
    buildToolsMenu();
    addModuleMenus(new ModuleId[0]);

    if (UiHelper.isDebugMode()) {
      buildDebugMenu();
    }

    addTrailingMenus();
    // Creates an empty menu that is not added to the bar
    new ColumnMenu("").isDoubleBuffered();
  }

  private void buildFileMenu() {
    ActionEnabler actions = window.getPlotModel();

    JMenu fileMenu = new ColumnMenu(ProfilerMessages.menuBarFileMenuName$);

    addItem(fileMenu, actions.runAction);
    fileMenu.add(recentFilesMenu);
    addItem(fileMenu, actions.newAction);
    addItem(fileMenu, actions.importAction);
    addItem(fileMenu, actions.stopAction);
    fileMenu.addSeparator();

    addItem(fileMenu, actions.stepAction);
    addItem(fileMenu, actions.stepOverAction);
    fileMenu.addSeparator();

    addItem(fileMenu, actions.sampleFilterAction);
    fileMenu.addSeparator();

    addItem(fileMenu, actions.clearAction3);
    addItem(exportMenu, actions.saveAction);
    addItem(exportMenu, actions.exportAction4);
    addItem(exportMenu, actions.exportAction2);
    fileMenu.add(exportMenu);
    fileMenu.addSeparator();

    addItem(fileMenu, actions.zoomAction4);
    if (!OperatingSystem.isMac()) { addItem(fileMenu, actions.quitAction); }
    fileMenu.addSeparator();
    addItem(fileMenu, actions.closeAction);

    add(fileMenu);
  }

  private void buildEditMenu() {
    ActionEnabler actions = window.getPlotModel();
    ProfileSettings settings = window.getSettings();

    JMenu editMenu = new ColumnMenu(ProfilerMessages.menuBarEditMenuName$);

    addItem(editMenu, actions.undoAction);
    addItem(editMenu, actions.redoAction);
    editMenu.addSeparator();

    addItem(editMenu, actions.cutAction);
    editMenu.addSeparator();

    addItem(editMenu, actions.selectAllAction);
    editMenu.addSeparator();

    addItem(editMenu, actions.removeAction2);
    addItem(editMenu, actions.pinAction);
    editMenu.addSeparator();

    enforceTransformItem.setSelected(settings.isEnforceTransforms());
    addItem(editMenu, enforceTransformItem);

    add(editMenu);
  }

  private void buildViewMenu() {
    ProfileSettings settings = window.getSettings();

    ActionEnabler actions = window.getPlotModel();

    ColumnMenu viewMenu = new ColumnMenu(ProfilerMessages.menuBarViewMenuName$);

    unitsMenu.setWrapEnabled(false);
    addItem(unitsMenu, unitMenu.getItem(ConcentrationUnit.MMOL_PER_LITRE));
    addItem(unitsMenu, unitMenu.getItem(ConcentrationUnit.MICROMOL_PER_LITRE));
    addItem(unitsMenu, unitMenu.getItem(ConcentrationUnit.MG_PER_DLITRE));
    viewMenu.add(unitsMenu);
    viewMenu.add(navigatorMenu);
    viewMenu.add(viewerMenu);
    viewMenu.add(sidebarMenu);
    sidebarMenu.addSeparator();
    addItem(sidebarMenu, actions.markAction);
    addItem(sidebarMenu, actions.highlightAction);

    viewMenu.add(panelMenu);
    viewMenu.addSeparator();

    leftSidebarItem.setSelected(settings.isLeftShown());
    rightSidebarItem.setSelected(settings.isRightShown());

    addItem(viewMenu, leftSidebarItem);
    addItem(viewMenu, rightSidebarItem);

    overviewItem.setSelected(settings.isOverviewShown());
    addItem(viewMenu, overviewItem);

    navigatorItem.setSelected(settings.isShowNavigator());
    addItem(viewMenu, navigatorItem);

    stackSliderItem.setSelected(settings.isStackSliderOn());
    addItem(viewMenu, stackSliderItem);

    viewMenu.addSeparator();
    addItem(viewMenu, actions.resetAction3);

    add(viewMenu);
  }

  private void buildCompoundsMenu() {
    ActionEnabler actions = window.getPlotModel();

    JMenu compoundsMenu = new ColumnMenu(ProfilerMessages.menuBarCompoundsMenuName$);

    addItem(compoundsMenu, actions.openAction);
    addItem(compoundsMenu, actions.deleteAction);
    addItem(compoundsMenu, actions.renameAction);
    if (OperatingSystem.isMac()) {
      addItem(compoundsMenu, actions.hideAction);
    }
    else {
      addItem(compoundsMenu, compoundSelector);
    }
    addItem(compoundsMenu, actions.showAction);
    compoundsMenu.addSeparator();
    compoundsMenu.add(clearMenu);
    addItem(clearMenu, actions.lockAction);
    clearMenu.addSeparator();
    addItem(clearMenu, actions.editAction);
    addItem(clearMenu, actions.duplicateAction);
    addItem(clearMenu, actions.attachAction);
    addItem(clearMenu, actions.detachAction);

    add(compoundsMenu);
  }

  private void buildToolsMenu() {
    ActionEnabler actions = window.getPlotModel();

    JMenu toolsMenu = new ColumnMenu(ProfilerMessages.menuBarToolsMenuName$);

    addItem(toolsMenu, actions.toolAction1);
    addItem(toolsMenu, actions.toolAction2);
    addItem(toolsMenu, actions.toolAction3);
    toolsMenu.addSeparator();

    addItem(toolsMenu, actions.unitAction);
    addItem(toolsMenu, actions.profileAction);
    addItem(toolsMenu, actions.traceAction);
    addItem(toolsMenu, actions.selectAction3);

    add(toolsMenu);
  }

  private void buildDebugMenu() {
    ActionEnabler actions = window.getPlotModel();

    JMenu menu = new ColumnMenu(ProfilerMessages.menuBarDebugMenuName$);

    addItem(menu, actions.threadAction);
    addItem(menu, actions.compareAction);
    menu.addSeparator();
    addItem(menu, actions.groupAction);

    add(menu);
  }

  //}}}
  //{{{ Inner classes
  //================================================================================
  // Inner classes
  //================================================================================

  private class UnitMenu extends ExclusiveButtonGroup {
    private JRadioButtonMenuItem mmolItem;
    private JRadioButtonMenuItem micromolItem;
    private JRadioButtonMenuItem mgItem;

    private UnitMenu(ActionEnabler actions) {
      mmolItem = new RadioMenuItem(actions.viewAction);
      add(mmolItem);
      micromolItem = new RadioMenuItem(actions.searchAction);
      add(micromolItem);
      mgItem = new RadioMenuItem(actions.expandAction);
      add(mgItem);

      selectCurrentUnit();
    }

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

  private static class ProfilerRecentFilesMenu extends RecentFilesMenu {
    private final ProfilerWindow window;

    public ProfilerRecentFilesMenu(ProfilerWindow window) {
      super(window.getPlotModel().recentFiles);
      this.window = window;
    }

    //{{{ Overrides
    //================================================================================
    // Overrides
    //================================================================================

    @Override
    protected int getMaxItems() {
      return Prefs.getInt("profiler.recentfile.count");
    }

    @Override
    protected void openFile(Path profilePath) {
      OpenSpectrumTask command = new OpenSpectrumTask(window, new LaunchParams(profilePath));
      window.submit(command, false);
    }

    @Override
    protected Path getStoragePath() {
      return AppPaths.getRecentFilesFile(ModuleId.PROFILER);
    }


  } // end class ProfilerRecentFilesMenu


  //}}}

}
