/*
 * Main frame of the library manager. The constructor lays out the menu bar, a sidebar panel
 * wrapping the compound set table and its error view, a toolbar and a bottom panel. It then
 * registers a model listener that keeps the cursor and title current and sets the stored-bounds
 * key and the initial size. dispose() tears down the menu bar and that listener before the base
 * disposal.
 */
package bratenia.ccma.libman;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.document.command.DocumentFrame;
import bratenia.ccma.sidebar.SideBarPanel;
import bratenia.ccma.ui.CursorFactory;
import bratenia.ccma.swing.NonFloatingToolBar;
import bratenia.ccma.sidebar2.SidebarController;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

@SuppressWarnings("serial")
public final class LibManWindow extends DocumentFrame
{
    // ------------------------------------------------------------------------
    // dimensions
    // ------------------------------------------------------------------------

    public static final Dimension defaultSize = DEFAULT_SIZE;

    // ------------------------------------------------------------------------
    // fields
    // ------------------------------------------------------------------------

    private final LibmanModule libMan;

    // --- children -----------------------------------------------------------

    private LibManMenuBar menuBar;

    // --- listeners ----------------------------------------------------------

    private StateListener selectionListener;

    // ========================================================================
    // Constructor
    // ========================================================================

    LibManWindow(LibmanModule libMan) {
        // Passes the module id, the shared model and the frame icon resource path to the base
        // frame.
        super(ModuleId.LIBMAN, libMan.getModel(), "/graphics/icons/libman/32x32/libman.png");
        this.libMan = libMan;
        // With DO_NOTHING_ON_CLOSE, Swing neither hides nor disposes the frame on a close request.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        // Layout runs first so that menuBar exists before dispose can use it and the table is
        // placed before it becomes the focus default.
        buildLayout();
        setDefaultFocusComponent(libMan.getCompoundSetTable());
        initListeners();
        setBoundsKey("libman.window.bounds");
        setInitialSize(defaultSize);
        // Sets the title and cursor once now, because the listener only reacts to later changes.
        updateCursorAndTitle();
    }

    // ========================================================================
    // Base class overrides
    // ========================================================================

    @Override
    public void dispose()
    {
        // menuBar.refresh clears its menus and detaches its listeners; then this frame's own
        // listener is removed.
        menuBar.refresh();
        removeListeners();

        super.dispose();
    }

    @Override
    protected String clearContent()
    {
        // The title is built as compound mode name + separator + base text. If libMan is still
        // null, as it would be during a call from the base constructor before the assignment, only
        // the base part is used.
        StringBuffer sb = new StringBuffer();

        if (libMan != null)
        {
            sb.append(libMan.getModel().getCompoundMode().getName());
            sb.append(CommonMessages.moduleFrameTitleTextSeparator$);
        }

        sb.append(super.clearContent());
        return sb.toString();
    }

    // ========================================================================
    // Protected methods
    // ========================================================================

    @Override
    protected void layoutComponents()
    {
        super.layoutComponents();
        libMan.getActionRegistry().removeAction.performAction();
    }

    // ========================================================================
    // Private methods
    // ========================================================================

    private void initListeners()
    {
        final SidebarController sidebar = libMan.getModel();

        // update cursor and window title when the model changes
        selectionListener = new StateListener (){

            @Override
            public void onStateChanged(ObservableState observed, String propertyName) {
                updateCursorAndTitle();
            }
        };
        // Both user_input and compoundset changes recompute the cursor and the title.
        sidebar.addPropertyListener(selectionListener, "user_input");
        sidebar.addPropertyListener(selectionListener, "compoundset");
    }

    private void removeListeners()
    {
        final SidebarController sidebar = libMan.getModel();

        // stop observing the model
        if (sidebar != null)
        {
            sidebar.removeListener(selectionListener);
            // Cleared so the frame holds no reference to the detached listener.
            selectionListener = null;
        }
    }

    @SuppressWarnings("boxing")
    private void buildLayout()
    {
        Container contentPane = getContentPane();

        // top-level window layout
        contentPane.setLayout(new BorderLayout());

        // Menu
        menuBar = new LibManMenuBar(libMan);
        // Kept in a field so dispose can refresh it.
        setJMenuBar(menuBar);

        // Center panel
        JComponent panel = createCenterPanel();

        // The sidebar panel wraps the center panel and fills the CENTER region; the toolbar goes
        // NORTH and the module's side panel SOUTH.
        SideBarPanel sidebarPanel = libMan.getSidebar();
        sidebarPanel.setCenterComponent(panel);
        contentPane.add(sidebarPanel, BorderLayout.CENTER);

        // Toolbar
        contentPane.add(createToolBar(), BorderLayout.NORTH);

        // Status bar
        contentPane.add(libMan.getSidePanel(), BorderLayout.SOUTH);
    }

    private JComponent createCenterPanel()
    {
        JPanel container = new JPanel(new BorderLayout());
        JScrollPane scrollPane = new JScrollPane(libMan.getCompoundSetTable());

        // The error view sits above the scrolling compound set table.
        container.add(libMan.getCompoundSetErrorView(), BorderLayout.NORTH);
        container.add(scrollPane, BorderLayout.CENTER);

        return container;
    }

    private JComponent createToolBar()
    {
        ActionRegistry actions = libMan.getActionRegistry();

        // The toolbar reuses the same action objects as the menus, so enabled state is shared
        // between them.
        NonFloatingToolBar toolBar = new NonFloatingToolBar();

        toolBar.add(actions.importCompoundsAction);
        toolBar.add(actions.removeSelectedAction);
        toolBar.addSeparator();

        toolBar.add(actions.undoAction);
        toolBar.add(actions.redoAction);
        toolBar.addSeparator();

        toolBar.add(actions.leftToggle);
        toolBar.add(actions.rightToggle);
        toolBar.addSeparator();

        toolBar.add(actions.newCompoundSetAction);
        toolBar.add(actions.addAction);

        return toolBar;
    }

    private void updateCursorAndTitle()
    {
        // Shows the wait cursor while saving is prohibited and the default cursor otherwise. The
        // title is rebuilt on every call.
        if (!libMan.getModel().isSaveProhibited())
        {
            setCursor(CursorFactory.getDefaultCursor());
        }
        else
        {
            setCursor(CursorFactory.getWaitCursor());
        }
        setTitle(clearContent());
    }
}
