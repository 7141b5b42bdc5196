/*
 * Builds the customizer's main window: a menu bar and a toolbar of the customizer's actions. A
 * vertical split shows the graph on top and the peak details beside the overview panel below,
 * placed in the controller's sidebar, with the status bar at the bottom. One state listener on the
 * compound navigator reacts to the user_input property by switching between the wait and default
 * cursors and re-deriving the title; dispose removes it before the panels are released. The title
 * gets the compound's type label inserted before the last " - " of the superclass title. The split
 * divider position is read from preferences when the window is about to be shown.
 */
package bratenia.ccma.customizer;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.ui.CursorFactory;
import bratenia.ccma.swing.BarSplitPane;
import bratenia.ccma.swing.NonFloatingToolBar;
import bratenia.ccma.compound.AbstractCompound;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.document.command.DocumentFrame;
import bratenia.ccma.graph.view.GraphScrollPanel;
import bratenia.ccma.sidebar.SideBarPanel;
import bratenia.ccma.b.peakbrowser.PeakDetailPane;
import bratenia.util.command.GraphicsThreads;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.WindowConstants;

public final class CustomizerFrame extends DocumentFrame {
	//==============================================================================
	// Private Fields
	//==============================================================================
	/** A runtime reference to the associated controller. */
	private final CustomizerController app;
	
	private MainMenuBar menuBar;
	private JSplitPane splitPane;
	private GraphScrollPanel topPanel;
	private PeakDetailPane bottomPanel;
	
	private StateListener selectionListener = null;

	//==============================================================================
	// Constructors
	//==============================================================================
	/**
	 * Constructs an instance of this class.
	 * @param app
	 *           - the non-null application controller.
	 */
	public CustomizerFrame(CustomizerController app) {
		// DO_NOTHING_ON_CLOSE means the window does not hide or dispose itself when the user
		// closes it.
		super(ModuleId.CUSTOMIZER, app.getCompoundNavigator(), "/graphics/icons/customizer/32x32/customizer.png");

		this.app = app;
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		buildLayout();
		initListeners();

		setBoundsKey("customizer.window.bounds");
		setInitialSize(DEFAULT_SIZE);
	}

	//==============================================================================
	// Superclass Overrides
	//==============================================================================
	@Override
	public void dispose() {
		// This call removes the state listener added in initListeners. It runs
		// first so no refresh arrives while the panels are being torn down.
		removeListeners();
		menuBar.refresh();
		bottomPanel.release();
		topPanel.dispose();
				
		super.dispose();
	}
	
	@Override
	protected String clearContent() {
		// The type label goes before the last " - ", so a superclass title "A - B" becomes "A
		// <type label> - B"; with no controller, no compound or no dash the title is returned
		// unchanged.
		String result = super.clearContent();

		if (app != null) {
			AbstractCompound comp = app.getCompoundNavigator().getCompound();

			if (comp != null) {
				int dashes = result.lastIndexOf(" - ");

				if (dashes >= 0) {
					String typeSuffix = 
							" " + Messages.pluralize(Messages.customizerFrameCompTypeTitleFlag$,
							comp.isRegion());
					result = result.substring(0, dashes) + typeSuffix + result.substring(dashes);
				}
			}
		}

		return result;
	}
	
//==============================================================================
// Private Instance Methods
//==============================================================================
/**
 * Initializes the state listener.
 */
private void initListeners() {
	selectionListener = new StateListener() {
		@Override public void onStateChanged(ObservableState source, String propertyName) {
			// Only the user_input property triggers a refresh, matching the single property the
			// listener is registered for.
			if ("user_input".equals(propertyName)) {
				refreshState();
			}
		}
	};
	app.getCompoundNavigator().addPropertyListener(selectionListener, "user_input");
}

private void removeListeners() {
	app.getCompoundNavigator().removeListener(selectionListener);
}

@Override
protected void layoutComponents() {
	app.getCustomizerActions().exitCustomizerAction.performAction();
	super.layoutComponents();
}

@Override
protected void loadBounds() {
	super.loadBounds();
	Prefs.setInt("customizer.splitpane.vertical.location", splitPane.getDividerLocation());
}

@Override
protected void prepareShow() {
	super.prepareShow();
	int divider = Prefs.getInt("customizer.splitpane.vertical.location");
	splitPane.setDividerLocation(divider);
}

private void refreshState() {
	// Wait cursor while user input is disabled, default cursor otherwise.
	if (app.getCompoundNavigator().isUserInputEnabled()) {
		setCursor(CursorFactory.getDefaultCursor());
	} else {
		setCursor(CursorFactory.getWaitCursor());
	}

	// Ensure the title is correct.
	String newTitle = clearContent();
	// The title is set only when it differs, so an unchanged state causes no title update.
	if (!getTitle().equals(newTitle)) {
		setTitle(clearContent());
	}
}

private void buildLayout() {
	Container contentPane = getContentPane();
	contentPane.setLayout(new BorderLayout());

	this.menuBar = new MainMenuBar(app);
	setJMenuBar(menuBar);

	JComponent component = buildSplitPane();
	SideBarPanel center = app.getSidebarManager();
	center.setCenterComponent(component);
	contentPane.add(center, BorderLayout.CENTER);
	getContentPane().add(buildToolBar(), BorderLayout.NORTH);
	contentPane.add(app.getStatusBar(), BorderLayout.SOUTH);

	// Initialize the state.
	GraphicsThreads.invokeLater(new Runnable() {
		// Queued rather than called directly, so the first cursor and title refresh runs later on
		// the graphics thread without waiting for a user_input change.
		@Override public void run() {
			refreshState();
		}
	});
}

//------------------------------------------------------------------------------
private JComponent buildSplitPane() {
	// Resize weight 1.0 gives all extra height to the graph on top, while the bottom keeps its
	// preferred height.
	splitPane = new BarSplitPane(JSplitPane.VERTICAL_SPLIT, false);
	splitPane.setOneTouchExpandable(true);
	splitPane.setResizeWeight(1.0);
	topPanel = new GraphScrollPanel(app);
	splitPane.setTopComponent(topPanel);
	splitPane.setBottomComponent(buildBottomPanel());
	return splitPane;
}

private JComponent buildBottomPanel() {
	JPanel bottomWrapper = new JPanel(new BorderLayout());
	bottomWrapper.add(app.getOverviewPanel(), BorderLayout.EAST);
	bottomPanel = new PeakDetailPane(app);
	bottomWrapper.add(bottomPanel, BorderLayout.CENTER);

	// Width 0 with the overview panel's preferred height makes that height both the preferred and
	// minimum height of the bottom area, so dragging the divider stops there.
	int height = app.getOverviewPanel().getPreferredSize().height;
	Dimension size = new Dimension(0, height);
	bottomWrapper.setPreferredSize(size);
	bottomWrapper.setMinimumSize(size);

	return bottomWrapper;
}

//------------------------------------------------------------------------------
private JComponent buildToolBar() {
	// The toolbar mixes this class's actions with inherited ones, grouped by separators; the
	// buttons share the action objects, so their enabled state follows CustomizerActions.onChange.
	CustomizerActions actions = app.getCustomizerActions();
	NonFloatingToolBar toolBar = new NonFloatingToolBar();

	toolBar.add(actions.newPeakAction);
	toolBar.add(actions.openAction);
	toolBar.add(actions.saveAction);
	toolBar.addSeparator();

	toolBar.add(actions.zoomInAction);
	toolBar.add(actions.resetAction);
	toolBar.addSeparator();

	toolBar.add(actions.gridAction);
	toolBar.add(actions.selectAction);
	toolBar.add(actions.exportAction);
	toolBar.add(actions.labelAction);
	toolBar.addSeparator();

	toolBar.add(actions.panAction);
	toolBar.add(actions.showNavigatorAction);
	toolBar.addSeparator();

	toolBar.add(actions.zoomAction);
	toolBar.addSeparator();

	toolBar.add(actions.compoundDetailsAction);
	toolBar.add(actions.addModeAction);
	toolBar.addSeparator();

	toolBar.add(actions.addAction);
	toolBar.add(actions.removeAction);

	return toolBar;
}
}
