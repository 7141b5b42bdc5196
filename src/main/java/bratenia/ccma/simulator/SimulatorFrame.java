package bratenia.ccma.simulator;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.document.command.DocumentFrame;
import bratenia.ccma.graph.view.GraphScrollPanel;
import bratenia.ccma.sidebar.SideBarPanel;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.ui.CursorFactory;
import bratenia.ccma.swing.BarSplitPane;
import bratenia.ccma.swing.NonFloatingToolBar;
import bratenia.ccma.j.coupling.Simulator;
import bratenia.util.command.GraphicsThreads;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;

/**
 * The simulator window.  This class holds a graph pane and a detail panel
 * in a split pane, together with a menu bar, a tool bar and a status bar.
 */

public final class SimulatorFrame extends DocumentFrame
{
  /**
   * Inherited default size, applied to each new window by setInitialSize in the constructor.
   */
  public static final Dimension defaultSize = DEFAULT_SIZE;  // Default window dimensions for new Simulators

  private final SimulatorController context;
  private SimulatorMenuBar menuBar;
  private SimulatorDetailPanel detailPanel;
  /**
   * Set by createSplitPane during construction. loadBounds checks it for null; prepareShow does
   * not.
   */
  private JSplitPane splitPane = null;
  private GraphScrollPanel topPane;
  private StateListener simulationListener;

  /**
   * Class constructor.  Creates a new window for a particular simulation.
   *
   * @param ctx - The simulator to be shown.
   */

  public SimulatorFrame(SimulatorController ctx)
  {
    // context is assigned only after this call, so no code in the parent constructor can reach it
    // through this class.
    super(ModuleId.SIMULATOR, ctx.getSimulationModel(), "/graphics/icons/simulator/32x32/simulator.png");
    context = ctx;
    // Closing is handled through layoutComponents and the close simulator action, not by the
    // default frame close.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    // Builds every component field (menuBar, splitPane, topPane, detailPanel) that dispose and
    // prepareShow later use without a null check.
    buildContent();
    // This is the only call, so the assertion in initListeners holds.
    initListeners();
    setBoundsKey("simulator.window.bounds");
    
    setInitialSize(defaultSize);
  }

  /**
   * Release all long-term resources.
   */

  @Override
  public void dispose()
  {
    // The listener is removed before the parts it might update are released.
    removeUserInputListener();
    menuBar.refresh();
    detailPanel.release();
    topPane.dispose();
    super.dispose();
  }

  /**
   * Initialize and register listeners
   */

  private void initListeners()
  {
    // Called only once, from the constructor; a second call would register a second listener.
    assert(simulationListener == null);

    // The listener goes on this model. removeUserInputListener looks the model up again through
    // the controller, so both calls must get the same object.
    Simulator simulator = context.getSimulationModel();
    
    simulationListener = new StateListener()
    {
      @Override
      public void onStateChanged(ObservableState ctx, String property)
      {
        // Registration is for "user_input" only; this check also ignores any other property that
        // reaches the listener.
        if (property.equals("user_input"))
          updateTitleAndCursor();
      }
    };

    simulator.addPropertyListener(simulationListener, "user_input");
  }

  /**
   * Remove the user input listener
   */

  private void removeUserInputListener()
  {
    // Removes the listener from the model that initListeners registered it on, as long as the
    // controller still returns that model.
    context.getSimulationModel().removeListener(simulationListener);
  }

  /**
   * After the parent class handling, runs the close simulator action.
   */

  @Override
  protected void layoutComponents()
  {
    super.layoutComponents();

    SimulatorActions actions = context.getSimulatorActions();
    // The close simulator action runs after the parent has detached its listeners.
    actions.closeSimulatorAction.performAction();
  }

  /**
   * This method saves the location of the divider of the split pane to the Preferences object if
   * the split pane has been initialized.
   */
  
  @Override
  protected void loadBounds()
  {
    // Despite the method name, this stores the current divider location in preferences.
    super.loadBounds();
    
    if (splitPane != null)
      Prefs.setInt("simulator.vsplitpane.location", splitPane.getDividerLocation());
  }

  /**
   * This method loads the position of the divider of the split pane from the Preferences object
   * and uses it to set the currently divider location on the GUI.
   */
  
  @Override
  protected void prepareShow()
  {
    super.prepareShow();
    
    int location = Prefs.getInt("simulator.vsplitpane.location");
    // This assumes createSplitPane has already set splitPane; the constructor guarantees that.
    splitPane.setDividerLocation(location);
  }

  /**
   * This method sets the cursor based on if the context simulator has user input enabled.
   * It also builds the title and sets it if it has changed.
   */
  
  private void updateTitleAndCursor()
  {
    // Wait cursor while user input is disabled, default cursor while it is enabled.
    if (context.getSimulationModel().isUserInputEnabled())
      setCursor(CursorFactory.getDefaultCursor());
    else
      setCursor(CursorFactory.getWaitCursor());

    String title = clearContent();
    // setTitle is skipped when the title is unchanged; otherwise buildTitle is called a second
    // time.
    if (!getTitle().equals(title)) 
      setTitle(clearContent());
  }

  /**
   * This method sets the layout and content to the Simulator window. This includes the content the menubar, pane, toolbar and status bar.
   * It also invokes the updateTitleAndCursor method to keep the title and cursor updated. 
   */

  private void buildContent()
  {
    Container rootPane = getContentPane();
    // The side bar goes in the centre, the toolbar north and the status label south.
    rootPane.setLayout(new BorderLayout());

    menuBar = new SimulatorMenuBar(context);  // Create and install a menu bar

    setJMenuBar(menuBar);

    // createSplitPane assigns splitPane and topPane, and detailPanel through createBottomPanel.
    JComponent mainPanel = createSplitPane();  // Create and add the content pane

    SideBarPanel sideBarPanel = context.getSidebar();  // Add the side bar
    // The split pane sits inside the side bar, not directly in the content pane.
    sideBarPanel.setCenterComponent(mainPanel);
    rootPane.add(sideBarPanel, BorderLayout.CENTER);
    rootPane.add(createToolBar(), BorderLayout.NORTH);
    rootPane.add(context.getStatusLabel(), BorderLayout.SOUTH);

    // The update is deferred so that it runs after construction, once the frame is fully built.
    GraphicsThreads.invokeLater(new Runnable()
    {
      @Override
      public void run()
      {
        updateTitleAndCursor();
      }
    });
  }

  /**
   * This method creates and sets up the pane which contains the graph and bottom pane in the window.
   * The splitPane is made one touch expandable and given its resize weight. The method creates the top panel
   * and the bottom panel, adds them to the splitPane and then returns the splitPane. 
   * 
   * @return The newly created splitPane that the method is tasked with creating
   */
  
  private JComponent createSplitPane()
  {
    splitPane = new BarSplitPane(JSplitPane.VERTICAL_SPLIT, false);
    splitPane.setOneTouchExpandable(true);
    // A weight of 1.0 gives all extra height to the graph, so the detail panel keeps its size.
    splitPane.setResizeWeight(1.0);
    topPane = new GraphScrollPanel(context);
    splitPane.setTopComponent(topPane);
    // createBottomPanel assigns detailPanel as a side effect.
    splitPane.setBottomComponent(createBottomPanel());

    return splitPane;
  }

  /**
   * This class method creates the bottom panel of the simulator window, holding the zoom controls and the detail panel.
   * 
   * @return The bottom panel object just created 
   */
  
  private JComponent createBottomPanel()
  {
    JComponent bottomPane = new JPanel();
    bottomPane.setLayout(new BorderLayout());

    bottomPane.add(context.getOverlayPanel(), BorderLayout.EAST);
    detailPanel = new SimulatorDetailPanel(context);
    bottomPane.add(detailPanel, BorderLayout.CENTER);

    // The bottom panel's preferred and minimum height is the zoom controls' height; a width of 0
    // lets the layout decide the width.
    int height = context.getOverlayPanel().getPreferredSize().height;
    // For example, an overlay panel 40 pixels tall gives 0 x 40 as both preferred and minimum
    // size. The split pane's divider then cannot be dragged to make the bottom panel shorter than
    // 40.
    Dimension size = new Dimension(0, height);
    bottomPane.setPreferredSize(size);
    bottomPane.setMinimumSize(size);

    return bottomPane;
  }

  /**
   * This method creates the tool bar and adds the various actions retrieved from the simulator context.
   * 
   * @return The toolbar that has just been created. 
   */
  
  private JComponent createToolBar()
  {
    SimulatorActions actions = context.getSimulatorActions();
    
    // Buttons appear in the order they are added; separators split them into groups.
    NonFloatingToolBar toolBar = new NonFloatingToolBar(JToolBar.HORIZONTAL);
    toolBar.add(actions.newSimulationAction);
    toolBar.add(actions.openFileAction);
    toolBar.add(actions.saveAction);
    toolBar.addSeparator();
    toolBar.add(actions.undoAction);
    toolBar.add(actions.redoAction);
    toolBar.addSeparator();
    toolBar.add(actions.selectAction);
    toolBar.add(actions.exportAction);
    toolBar.add(actions.resetAction);
    toolBar.add(actions.zoomInAction);
    toolBar.addSeparator();
    toolBar.add(actions.panAction);
    toolBar.add(actions.toggleJModifierEditorAction);
    toolBar.addSeparator();
    toolBar.add(actions.zoomAction);
    toolBar.addSeparator();
    // The toolbar button uses addModeAction, which holds the add-mode toggle.
    toolBar.add(actions.addModeAction);
    toolBar.addSeparator();
    toolBar.add(actions.addAction);
    toolBar.add(actions.removeAction);
    
    return toolBar;
  }
}
