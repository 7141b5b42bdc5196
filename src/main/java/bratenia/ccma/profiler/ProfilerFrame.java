/*
 * Builds the profiler's main window: a menu bar, a toolbar of ActionEnabler actions, the sidebar
 * panel wrapping a vertical split with the graph above and the overview plus table below, and the
 * status bar. A listener on the settings' user_input property switches between the default cursor
 * and the wait cursor. The split divider position goes through Prefs under
 * profiler.splitpane.location and is read back in prepareShow. dispose removes the listener,
 * refreshes the menu and disposes the graph panel before the superclass runs.
 */
package bratenia.ccma.profiler;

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
import bratenia.ccma.profiler.settings.ProfileSettings;
import bratenia.util.command.GraphicsThreads;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;

public final class ProfilerFrame extends DocumentFrame {

	public static final Dimension defaultSize = DocumentFrame.DEFAULT_SIZE;

	private final ProfilerWindow profiler;
	private MainMenu menuBar;
	private JSplitPane splitPane;
	private GraphScrollPanel graphPanel;

	private StateListener inputListener = null;

	public ProfilerFrame( ProfilerWindow profiler ) {
		super( ModuleId.PROFILER, profiler.getSettings(), "/graphics/icons/profiler/32x32/profiler.png" );

		this.profiler = profiler;
		// Pressing the window's close button does not close the frame by itself; the close is left
		// to code that handles it.
		setDefaultCloseOperation( DO_NOTHING_ON_CLOSE );

		// buildLayout creates menuBar, splitPane and graphPanel, which dispose, loadBounds and
		// prepareShow use later.
		buildLayout();
		initListeners();

		setBoundsKey( "profiler.window.bounds" );
		setInitialSize( defaultSize );
	}

	@Override
	public void dispose() {
		removeListeners();
		menuBar.refresh();
		graphPanel.dispose();

		super.dispose();
	}

	private void initListeners() {
		// Guards against registering the listener twice.
		assert inputListener == null;
		ProfileSettings settings = profiler.getSettings();
		inputListener = new StateListener() {
			@Override
			public void onStateChanged( ObservableState source, String property ) {
				updateCursor();
			}
		};
		// Only changes of the user_input property reach updateCursor.
		settings.addPropertyListener( inputListener, "user_input" );
	}

	private void removeListeners() {
		profiler.getSettings().removeListener( inputListener );
	}

	@Override
	protected void layoutComponents() {
		super.layoutComponents();
		// closeProfilerAction is the CloseProfilerAction, so closing the window goes through the same path
		// as the menu command.
		profiler.getActionEnabler().closeProfilerAction.performAction();
	}

	@Override
	protected void loadBounds() {
		super.loadBounds();
		// Stores the current divider position under the key that prepareShow reads back.
		Prefs.setInt( "profiler.splitpane.location", splitPane.getDividerLocation() );
	}

	@Override
	protected void prepareShow() {
		super.prepareShow();
		int position = Prefs.getInt( "profiler.splitpane.location" );
		splitPane.setDividerLocation( position );
	}

	private void updateCursor() {
		if( profiler.getSettings().isUserInputEnabled() ) {
			setCursor( CursorFactory.getDefaultCursor() );
		} else {
			setCursor( CursorFactory.getWaitCursor() );
		}
	}

	private void buildLayout() {
		Container contentPane = getContentPane();
		contentPane.setLayout( new BorderLayout() );

		menuBar = new MainMenu( profiler );
		setJMenuBar( menuBar );

		JComponent viewPanel = createSplitPane();
		SideBarPanel sidebarPanel = profiler.getSidebarPanel();
		sidebarPanel.setCenterComponent( viewPanel );
		contentPane.add( sidebarPanel, BorderLayout.CENTER );

		contentPane.add( createToolBar(), BorderLayout.NORTH );
		contentPane.add( profiler.getStatusBar(), BorderLayout.SOUTH );

		// Queued on the graphics thread so it runs after construction returns, setting the cursor
		// without waiting for a user_input change.
		GraphicsThreads.invokeLater( new Runnable() {
			@Override
			public void run() {
				updateCursor();
			}
		} );
	}

	private JComponent createSplitPane() {
		splitPane = new BarSplitPane( JSplitPane.VERTICAL_SPLIT, false );
		splitPane.setOneTouchExpandable( true );
		// A weight of 1.0 gives all extra height to the graph on top, so the bottom panel keeps
		// its preferred height.
		splitPane.setResizeWeight( 1.0 );

		graphPanel = new GraphScrollPanel( profiler );

		splitPane.setTopComponent( graphPanel );
		splitPane.setBottomComponent( createBottomPanel() );

		return splitPane;
	}

	private JComponent createBottomPanel() {
		JPanel panel = new JPanel( new BorderLayout() );
		panel.add( profiler.getOverviewPanel(), BorderLayout.EAST );
		panel.add( createTablePanel(), BorderLayout.CENTER );

		int height = profiler.getOverviewPanel().getPreferredSize().height;
		// A width of 0 leaves the width to the layout; the overview panel's preferred height
		// becomes both the preferred and the minimum height of the bottom panel.
		Dimension colsize = new Dimension( 0, height );
		panel.setPreferredSize( colsize );
		panel.setMinimumSize( colsize );

		return panel;
	}

	private JComponent createTablePanel() {
		JPanel panel = new JPanel( new BorderLayout() );
		panel.add( profiler.getTableRefresher(), BorderLayout.NORTH );
		panel.add( new JScrollPane( profiler.getTableView() ), BorderLayout.CENTER );
		return panel;
	}

	private JComponent createToolBar() {
		// Fields used below that ActionEnabler does not declare, such as resetAction and
		// zoomAction, are inherited from OverlayActions; sharing the action objects makes the
		// toolbar buttons follow the enabled flags that onChange sets.
		ActionEnabler model = profiler.getActionEnabler();
		NonFloatingToolBar toolbar = new NonFloatingToolBar( SwingConstants.HORIZONTAL );

		toolbar.add( model.openSpectrumAction );
		toolbar.add( model.saveCnxFileAction );

		toolbar.addSeparator();

		toolbar.add( model.resetAction );
		toolbar.add( model.fitAction );

		toolbar.addSeparator();

		toolbar.add( model.selectAction );
		toolbar.add( model.exportAction );
		toolbar.add( model.peakAction );
		toolbar.add( model.zoomInAction );

		toolbar.addSeparator();

		toolbar.add( model.zoomOutXAction );
		toolbar.add( model.zoomInYAction );

		toolbar.addSeparator();

		toolbar.add( model.zoomAction );

		toolbar.addSeparator();

		toolbar.add( model.spectrumDetailsAction );
		toolbar.add( model.switchToProcessorAction );

		return toolbar;
	}

}
