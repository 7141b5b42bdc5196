/*
 * Lays out a center component with an optional left and right sidebar, using two horizontal split
 * panes, and shows both, one or neither as the host's SidebarState says. A subclass must call
 * initializeSideBars, which fills both sidebars with the same items and adds a left and a right
 * action per item. It then defers width restore, selection restore, listener registration and the
 * first layout to a callback the host runs when shown. After that, state property changes drive
 * layout, enablement and selection, and sidebar selection changes are written back to the state.
 * Sidebar widths are saved to Prefs on each resize and on dispose.
 */
package bratenia.ccma.sidebar;

import com.google.common.base.Preconditions;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.swing.BarSplitPane;
import bratenia.util.command.GraphicsThreads;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

/**
 * A panel with a center component flanked by an optional left and an optional
 * right sidebar
 */
@SuppressWarnings("serial")
public abstract class SideBarPanel extends JPanel
{
    /**
     * Both stay null until initializeSideBars runs; getLeftSideBar and getRightSideBar fail fast
     * while they are null.
     */
    private Sidebar leftSideBar;
    private Sidebar rightSideBar;

    private final String leftWidthKey;
    private final String rightWidthKey;

    /**
     * A placeholder center that stays in place until setCenterComponent replaces it.
     */
    private JComponent centerComponent = new JPanel();
    /**
     * outerSplit carries the left sidebar and innerSplit the right one; when both are shown,
     * innerSplit is nested as outerSplit's right component.
     */
    private final JSplitPane outerSplit = new BarSplitPane(JSplitPane.HORIZONTAL_SPLIT);
    private final JSplitPane innerSplit = new BarSplitPane(JSplitPane.HORIZONTAL_SPLIT);

    private final SidebarHost context;
    /**
     * The listener instances are kept so unregisterListeners can remove the exact objects that
     * were added.
     */
    private ComponentListener resizeListener;
    private SelectionListener sideBarListener;
    private StateListener eventListener;

    // These keys are used to persist widths to preferences
    protected SideBarPanel(SidebarHost host, String leftWidthKey, String rightWidthKey)
    {
        // The two keys are not checked here; restoreWidths and saveWidths pass them to Prefs as
        // they are.
        Preconditions.checkNotNull(host);
        context = host;
        this.leftWidthKey = leftWidthKey;
        this.rightWidthKey = rightWidthKey;
    }

    /**
     * Called only from the shown callback, after both selections are restored, because the
     * SideBarSyncListener constructor reads and may change both sidebars' selections.
     */
    private void registerListeners()
    {
        resizeListener = new ComponentAdapter()
        {
            @Override
            @SuppressWarnings("synthetic-access")
            public void componentResized(ComponentEvent event)
            {
                // One listener serves both sidebars, and the event source tells them apart. The
                // actual width is copied into the preferred width because saveWidths reads
                // preferred sizes, so the width the user dragged to is what gets stored.
                if (event.getSource() == rightSideBar)
                {
                    setRightWidth(rightSideBar.getSize().width);
                }
                else if (event.getSource() == leftSideBar)
                {
                    setLeftWidth(leftSideBar.getSize().width);
                }

                // Both widths are written on every resize, whichever sidebar moved.
                saveWidths();
            }
        };

        leftSideBar.addComponentListener(resizeListener);
        rightSideBar.addComponentListener(resizeListener);

        sideBarListener = new SideBarSyncListener();
        leftSideBar.addSelectionListener(sideBarListener);
        rightSideBar.addSelectionListener(sideBarListener);

        // The state is captured once here; the listener reads items from this instance, not from a
        // later getSidebarState().
        final SidebarState state = context.getSidebarState();
        eventListener = new StateListener()
        {
            @Override
            @SuppressWarnings("synthetic-access")
            public void onStateChanged(ObservableState observable, String property)
            {
                // One listener handles five properties. user_input toggles enablement, a
                // visibility change rebuilds the layout, and an item change moves that side's
                // sidebar to the state's item.
                if ("user_input".equals(property))
                {
                    refreshEnabled();
                }
                else if ("show_left_sidebar".equals(property)
                        || "show_right_sidebar".equals(property))
                {
                    layoutComponents();
                }
                else if ("left_sidebar_item".equals(property))
                {
                    leftSideBar.selectItem(state.getLeftItem());
                }
                else if ("right_sidebar_item".equals(property))
                {
                    rightSideBar.selectItem(state.getRightItem());
                }
            }
        };

        state.addPropertyListener(eventListener, "user_input");
        state.addPropertyListener(eventListener, "show_left_sidebar");
        state.addPropertyListener(eventListener, "show_right_sidebar");
        state.addPropertyListener(eventListener, "left_sidebar_item");
        state.addPropertyListener(eventListener, "right_sidebar_item");
    }

    /**
     * Each listener is removed from every object it was added to in registerListeners.
     */
    private void unregisterListeners()
    {
        leftSideBar.removeComponentListener(resizeListener);
        rightSideBar.removeComponentListener(resizeListener);
        leftSideBar.removeSelectionListener(sideBarListener);
        rightSideBar.removeSelectionListener(sideBarListener);
        // Removal goes through a fresh getSidebarState() call, so it only detaches if that returns the
        // same state object the listener was added to.
        context.getSidebarState().removeListener(eventListener);
    }

    /**
     * The layout is rebuilt at once, so the new center takes the old one's place in whichever
     * split or layout slot it occupied.
     */
    public void setCenterComponent(JComponent comp)
    {
        Preconditions.checkNotNull(comp);
        centerComponent = comp;
        layoutComponents();
    }

    /**
     * Returns a snapshot of the four state values as they were before the change. Passing that
     * object back as sel takes the SideBarState branch, which sets all four values and so restores
     * them. The snapshot requires both items to be non-null, so a null item fails before anything
     * changes.
     */
    @SuppressWarnings("synthetic-access")
    public Object applySelection(Object sel, boolean status)
    {
        GraphicsThreads.checkGraphicsThread(true);

        SidebarState state = context.getSidebarState();
        SideBarState oldState = new SideBarState(state.isLeftShown(), state.isRightShown(),
                state.getLeftItem(), state.getRightItem());
        if (sel instanceof SidebarItem)
        {
            SidebarItem item = (SidebarItem) sel;
            boolean left = state.isLeftShown(), right = state.isRightShown();
            // An item already shown on a visible side is left alone. Otherwise it replaces the
            // left item if the left side is visible, or else the right item if only the right side
            // is visible.
            if ((left && state.getLeftItem() == item) || (right && state.getRightItem() == item))
            {
                // no-op in this case; leave things as they are now
            }
            else if (left)
            {
                state.setLeftItem(item);
            }
            else if (right)
            {
                state.setRightItem(item);
            }
            else if (status)
            {
                if (state.getLeftItem() == item)
                {
                    state.setLeftShown(true);
                }
                else if (state.getRightItem() == item)
                {
                    state.setRightShown(true);
                }
                else
                {
                    state.setLeftShown(true);
                    state.setLeftItem(item);
                }
            }
        }
        else if (sel instanceof SideBarState)
        {
            SideBarState newState = (SideBarState) sel;
            state.setLeftShown(newState.leftVisible);
            state.setRightShown(newState.rightVisible);
            state.setLeftItem(newState.leftItem);
            state.setRightItem(newState.rightItem);
        }
        else
        {
            // Any other kind of sel, including null, is rejected.
            throw new IllegalArgumentException();
        }

        return oldState;
    }

    public void dispose()
    {
        // Widths are saved before the listeners are detached and the sidebars are reloaded.
        saveWidths();

        unregisterListeners();
        leftSideBar.reload();
        rightSideBar.reload();
    }

    @Override
    public void addNotify()
    {
        // Both getters are called only for their checks, so adding the panel before
        // initializeSideBars fails here with a clear message.
        getLeftSideBar();
        getRightSideBar();
        super.addNotify();
    }

    @Override
    public void setEnabled(boolean isEnabled)
    {
        // Enablement goes to both sidebars as well as to the panel; refreshEnabled calls this with
        // the state's user-input flag.
        leftSideBar.setEnabled(isEnabled);
        rightSideBar.setEnabled(isEnabled);
        super.setEnabled(isEnabled);
    }

    /**
     * Initialize Sidebars using the given items. Ordering of the items follows order of keys
     * in the map. Initializes persisted selection for both leftsidebar and rightsidebar, and
     * falls back to resorting to the given "default" value if no selection could be restored. 
     * 
     * @param items map of items
     */
    protected void initializeSideBars(Map<SidebarItem, JComponent> items,
            final String leftName, final SidebarItem leftDefault,
            final String rightName, final SidebarItem rightDefault)
    {
        Preconditions.checkNotNull(items);
        Preconditions.checkArgument(!items.isEmpty());
        // The result of createSideBar is checked, so an override that returns null fails here
        // rather than later.
        leftSideBar = Preconditions.checkNotNull(createSideBar());
        rightSideBar = Preconditions.checkNotNull(createSideBar());

        // Each entry is added to both sidebars with the same component object, in the map's
        // iteration order. Two actions are registered per item, one for each side.
        for (Map.Entry<SidebarItem, JComponent> item : items.entrySet())
        {
            leftSideBar.addPanel(item.getKey(), item.getValue());
            rightSideBar.addPanel(item.getKey(), item.getValue());

            context.getSidebarActions().addItem(new SidebarItemAction(context, item.getKey(), true));
            context.getSidebarActions().addItem(new SidebarItemAction(context, item.getKey(), false));
        }

        // A resize weight of 1.0 gives extra width to innerSplit's left component, the center, so
        // the right sidebar keeps its width. outerSplit keeps the default weight of 0, so its left
        // sidebar keeps its width too.
        innerSplit.setResizeWeight(1.0);
        this.setLayout(new BorderLayout());
        // This work waits until the host runs the callback.
        context.runWhenShown(new Runnable()
        {
            @Override
            public void run()
            {
                restoreWidths();
                leftSideBar.restoreSelection(leftName, leftDefault);
                rightSideBar.restoreSelection(rightName, rightDefault);
                // The restored selections are copied into the state, so the state matches the
                // sidebars before any listener is attached.
                context.getSidebarState().setLeftItem(leftSideBar.getSelectedItem());
                context.getSidebarState().setRightItem(rightSideBar.getSelectedItem());
                // Listeners are registered only after those state writes, so the writes don't
                // reach them. The first layout then uses the current visibility flags.
                registerListeners();
                layoutComponents();
            }
        });
    }

    /**
     * Creates and returns a sidebar implementation. This is intended to allow subclasses of SideBarPanel 
     * to use instances of subclasses of Sidebar rather than the base class.
     * 
     * @return a Sidebar
     */
    protected Sidebar createSideBar()
    {
        return new Sidebar();
    }


    protected final Sidebar getLeftSideBar()
    {
        return Preconditions.checkNotNull(leftSideBar, "initializeSideBars hasn't been called!");
    }

    protected final Sidebar getRightSideBar()
    {
        return Preconditions.checkNotNull(rightSideBar, "initializeSideBars hasn't been called!");
    }

    protected void refreshEnabled()
    {
        setEnabled(context.getSidebarState().isUserInputEnabled());
    }

    /**
     * Restores the widths of the left sidebar and right sidebar from the preferences
     */
    private void restoreWidths()
    {
        // A stored value of -1 is skipped, which leaves that sidebar's preferred width unchanged.
        if (Prefs.getInt(leftWidthKey) != -1)
        {
            setLeftWidth(Prefs.getInt(leftWidthKey));
        }
        if (Prefs.getInt(rightWidthKey) != -1)
        {
            setRightWidth(Prefs.getInt(rightWidthKey));
        }

    }

    private void saveWidths()
    {
        Prefs.setInt(leftWidthKey, getLeftWidth());
        Prefs.setInt(rightWidthKey, getRightWidth());
    }

    /**
     * Only the width carries meaning. getLeftWidth reads the same preferred width back, and that
     * is the value saveWidths stores.
     */
    private void setLeftWidth(int width)
    {
        leftSideBar.setPreferredSize(new Dimension(width, 0));
    }

    private int getLeftWidth()
    {
        return leftSideBar.getPreferredSize().width;
    }

    private void setRightWidth(int width)
    {
        rightSideBar.setPreferredSize(new Dimension(width, 0));
    }

    private int getRightWidth()
    {
        return rightSideBar.getPreferredSize().width;
    }

    private void layoutComponents()
    {
        SidebarState state = context.getSidebarState();
        boolean lvis = state.isLeftShown();
        boolean rvis = state.isRightShown();
        // All four split slots are emptied first, so the sidebars and center are detached before
        // being placed again in a different arrangement.
        removeAll();
        outerSplit.setLeftComponent(null);
        outerSplit.setRightComponent(null);
        innerSplit.setLeftComponent(null);
        innerSplit.setRightComponent(null);
        // Both shown gives outer(left | inner(center | right)). Left only gives outer(left |
        // center), right only gives inner(center | right), and neither puts the center directly in
        // the panel.
        if (lvis && rvis)
        {
            outerSplit.setLeftComponent(leftSideBar);
            outerSplit.setRightComponent(innerSplit);
            innerSplit.setLeftComponent(centerComponent);
            innerSplit.setRightComponent(rightSideBar);
            add(outerSplit, BorderLayout.CENTER);
        }
        else if (lvis)
        {
            outerSplit.setLeftComponent(leftSideBar);
            outerSplit.setRightComponent(centerComponent);
            add(outerSplit, BorderLayout.CENTER);
        }
        else if (rvis)
        {
            innerSplit.setLeftComponent(centerComponent);
            innerSplit.setRightComponent(rightSideBar);
            add(innerSplit, BorderLayout.CENTER);
        }
        else
        {
            add(centerComponent, BorderLayout.CENTER);
        }
        // Revalidation makes Swing lay out the new component tree.
        this.revalidate();
    }

    /**
     * An immutable snapshot of visibility and items, used as applySelection's return value and
     * input. Both items must be non-null.
     */
    private static class SideBarState
    {
        private final boolean leftVisible;
        private final boolean rightVisible;
        private final SidebarItem leftItem;
        private final SidebarItem rightItem;

        private SideBarState(boolean leftVis, boolean rightVis, SidebarItem leftItem,
                SidebarItem rightItem)
        {
            leftVisible = leftVis;
            rightVisible = rightVis;
            Preconditions.checkNotNull(leftItem);
            Preconditions.checkNotNull(rightItem);
            this.leftItem = leftItem;
            this.rightItem = rightItem;
        }
    }

    /**
     * Caches each side's last selection. When one sidebar is switched to the item the other side
     * shows, the other side takes the first side's previous item, which swaps them.
     */
    private class SideBarSyncListener implements SelectionListener
    {
        private SidebarItem leftItem;
        private SidebarItem rightItem;

        @SuppressWarnings("synthetic-access")
        public SideBarSyncListener()
        {
            // make sure both sidebars don't show the same item; the right one
            // moves on to the item after the left one's, or to the first item
            if (leftSideBar.getSelectedItem() == rightSideBar.getSelectedItem())
            {
                SidebarItem li = leftSideBar.getSelectedItem();
                SidebarItem foundIt = null;
                boolean ll = false;
                for (SidebarItem item : rightSideBar.getItems())
                {
                    if (ll)
                    {
                        foundIt = item;
                        break;
                    }
                    if (item == li)
                    {
                        ll = true;
                    }
                }
                if (foundIt == null)
                {
                    foundIt = rightSideBar.getItems()[0];
                }
                rightSideBar.selectItem(foundIt);
            }
            leftItem = leftSideBar.getSelectedItem();
            rightItem = rightSideBar.getSelectedItem();
            Preconditions.checkState(leftItem != rightItem);
            leftSideBar.selectItem(leftItem);
            rightSideBar.selectItem(rightItem);
        }

        @Override
        @SuppressWarnings("synthetic-access")
        public void onSelectionChanged(Sidebar componentId, SidebarItem itemId)
        {
            SidebarActionSet outline = context.getSidebarActions();
            SidebarState state = context.getSidebarState();
            boolean isLeft = (componentId == leftSideBar);
            // Since && binds tighter than ||, this is true when the state's item for the changed
            // side differs from itemId. In that case this side's actions for itemId are
            // deselected, and then the state is updated.
            if (isLeft && state.getLeftItem() != itemId || !isLeft && state.getRightItem() != itemId)
            {
                // the state doesn't show this item yet; deselect its actions for this side
                for (SidebarItemAction action : outline.itemsFor(isLeft))
                {
                    if (action.getItem() == itemId)
                    {
                        action.deselect();
                    }
                }
                if (isLeft)
                {
                    state.setLeftItem(itemId);
                }
                else
                {
                    state.setRightItem(itemId);
                }
            }
            // Swap example: left shows A and right shows B; the user picks B on the left, so the
            // right sidebar is set to the cached left item A.
            if (componentId == leftSideBar && rightSideBar.getSelectedItem() == itemId)
            {
                rightSideBar.selectItem(leftItem);
            }
            if (componentId == rightSideBar && leftSideBar.getSelectedItem() == itemId)
            {
                leftSideBar.selectItem(rightItem);
            }
            // The cache is refreshed after any swap, so the next change swaps against the current
            // selections.
            leftItem = leftSideBar.getSelectedItem();
            rightItem = rightSideBar.getSelectedItem();
        }
    }
}
