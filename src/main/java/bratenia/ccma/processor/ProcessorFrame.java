package bratenia.ccma.processor;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.ui.CursorFactory;
import bratenia.ccma.swing.BarSplitPane;
import bratenia.ccma.swing.NonFloatingToolBar;
import bratenia.ccma.document.command.DocumentFrame;
import bratenia.ccma.graph.view.GraphScrollPanel;
import bratenia.ccma.sidebar.SideBarPanel;
import bratenia.ccma.effect.EffectTab;
import bratenia.util.command.GraphicsThreads;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;

/**
 * The top-level processor frame.
 */
public final class ProcessorFrame extends DocumentFrame  {

    private final Processor processor;
    private MainMenuBar menuBar;
    private JSplitPane splitPane = null;
    private GraphScrollPanel topPanel;
    private StateListener cursorListener = null;
    

    /**
     * Constructor
     */
    public ProcessorFrame(Processor processor) {
        // The processor state must already exist, since the frame observes it from construction.
        super(ModuleId.PROCESSOR, processor.getProcessorState(), "/graphics/icons/processor/32x32/processor.png");

        this.processor = processor;
        // The window is not closed directly; layoutComponents routes closing through the
        // close-processor action.
        this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        // Components are built before listeners so the first cursor update finds the content in
        // place.
        buildContent();
        initListeners();

        // Bounds key and default size are set after the content exists because prepareShow also
        // positions the split pane.
        setBoundsKey("processor.window.bounds");
        setInitialSize(DEFAULT_SIZE);
    }

    @Override
    public void dispose() {
        // Detaches the user-input listener so the state no longer calls into a disposed frame.
        removeListeners();// remove user-input listener
        menuBar.refresh();
        // The menu bar is detached before disposal so it holds no reference to the frame.
        setMenuBar(null);
        topPanel.dispose();
        super.dispose();
    }

    // Register a state listener for user input to update the cursor
    private void initListeners() {
        // The listener may be registered only once per frame.
        assert cursorListener == null;
        final EffectTab state = processor.getProcessorState();
        cursorListener = new StateListener() {
            @Override
            public void onStateChanged(ObservableState source, String key) {
                // Only the user_input key updates the cursor.
                if (key.equals("user_input")) {
                    updateCursor();
                }
            }
        };

        state.addPropertyListener(cursorListener, "user_input");
    }

    /**
     * Removes the user-input listener from the processor state.
     */
    private void removeListeners() {
        final EffectTab state = processor.getProcessorState();
        state.removeListener(cursorListener);
    }

    /**
     * Closing the window runs the close-processor action.
     */
    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        // Closing the window performs the same action as the menu command, so the close rules
        // apply.
        processor.getActionManager().closeProcessorAction.performAction();
    }

    @Override
    protected void loadBounds() {
        super.loadBounds();

        // The divider location is saved with the window bounds and restored in prepareShow;
        // splitPane must already exist.
        Prefs.setInt("processor.splitpane.location", splitPane.getDividerLocation());
    }

    @Override
    protected void prepareShow() {
        super.prepareShow();

        final int location = Prefs.getInt("processor.splitpane.location");
        splitPane.setDividerLocation(location);
    }

    // The "user input" state has changed. Updates the cursor in response
    private void updateCursor() {
        final EffectTab state = processor.getProcessorState();
        // A loaded state shows the default cursor; anything else shows the wait cursor.
        if (state.isUserInputEnabled())
            setCursor(CursorFactory.getDefaultCursor());
        else
            setCursor(CursorFactory.getWaitCursor());
    }

    /**
     * creates the panel, toolbars, etc....
     */
    private void buildContent() {

        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

        menuBar = new MainMenuBar(processor);
        setJMenuBar(menuBar);

        JComponent splitPane = buildSplitPane();
        SideBarPanel sidebarPanel = processor.getProcessorPane();
        sidebarPanel.setCenterComponent(splitPane);

        contentPane.add(sidebarPanel, BorderLayout.CENTER);
        contentPane.add(buildToolBar(), BorderLayout.NORTH);
        contentPane.add(processor.getStatusBar(), BorderLayout.SOUTH);

        // Deferred so the first cursor update runs after construction finishes on the graphics
        // thread.
        GraphicsThreads.invokeLater(new Runnable() {
            @Override
            public void run() {
                updateCursor();// sets the default cursor if a spectrum is loaded, otherwise the wait cursor
            }
        });
    }

    private JComponent buildSplitPane() {
        splitPane = new BarSplitPane(JSplitPane.VERTICAL_SPLIT, false);
        splitPane.setOneTouchExpandable(true);
        // A resize weight of 1 gives all extra height to the graph on top; the bottom keeps its
        // size.
        splitPane.setResizeWeight(1);

        topPanel = new GraphScrollPanel(processor);
        splitPane.setTopComponent(topPanel);
        splitPane.setBottomComponent(buildBottomPanel());

        return splitPane;
    }

    private JComponent buildBottomPanel() {
        JPanel bottomPanel = new JPanel();
        bottomPanel.setLayout(new BorderLayout());
        bottomPanel.add(processor.getOverviewPanel(), BorderLayout.EAST);
        bottomPanel.add(buildScrollPane(), BorderLayout.CENTER);

        // Set the preferred and minimum height of the bottom panel to the
        // preferred height of the overview panel
        final int height = processor.getOverviewPanel().getPreferredSize().height;
        // Width 0 leaves width to the layout; only the height is pinned to the overview panel's
        // preferred height.
        final Dimension d = new Dimension(0, height);
        bottomPanel.setPreferredSize(d);
        bottomPanel.setMinimumSize(d);

        return bottomPanel;
    }

    /**
     * Wraps the spectrum view in a scroll pane.
     * @return the new scroll pane
     */
    private JComponent buildScrollPane() {
        final JScrollPane pane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        pane.setBorder(null);
        pane.getViewport().add( processor.getDetailPanel());
        return pane;
    }

    /**
     * creates and returns the processor toolbar
     * @return the toolbar
     */
    private JComponent buildToolBar() {

        // The toolbar adds the same action objects that ActionManager enables and disables, so its
        // buttons follow those states.
        final ActionManager actions = processor.getActionManager();// delegating actions
        NonFloatingToolBar toolBar = new NonFloatingToolBar(JToolBar.HORIZONTAL);
        toolBar.add(actions.openAction);
        toolBar.add(actions.saveAction);
        toolBar.addSeparator();

        toolBar.add(actions.leftToggle);
        toolBar.add(actions.rightToggle);
        toolBar.addSeparator();
        toolBar.add(actions.selectAction);
        toolBar.add(actions.exportAction);
        toolBar.add(actions.resetAction);
        toolBar.add(actions.zoomInAction);
        toolBar.addSeparator();
        toolBar.add(actions.addAction);
        toolBar.add(actions.removeAction);
        toolBar.addSeparator();
        toolBar.add(actions.zoomAction);
        toolBar.addSeparator();

        toolBar.add(actions.detailsAction);
        toolBar.add(actions.profilerAction);
        return toolBar;
    }

}
