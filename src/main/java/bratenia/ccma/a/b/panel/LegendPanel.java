package bratenia.ccma.a.b.panel;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.desktop.IconLoader;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.graph.view.GraphViewBase;
import bratenia.ccma.sidebar.SidebarItem;
import bratenia.ccma.colorpicker.ColorButton;
import bratenia.util.command.GraphicsThreads;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * Panel that shows the legend entries grouped by category.
 */
public class LegendPanel extends JPanel implements Scrollable
{
    public static final SidebarItem SIDEBAR_SECTION = new SidebarItem(
            CommonMessages.legendSideBarName$,
            "legend",
            IconLoader.loadIcon("/graphics/icons/common/legend/24x24/legend.png"),
            10);

    private final GraphViewBase model;

    private final EntryRegistry legendState;

    /**
     * Keys are LegendCategory, ordered by order and then by name; values are CategoryPanel.
     */
    private final SortedMap entriesByCategory;

    private boolean needsRebuild;

    /**
     * Listens to changes of the legend state.
     */
    private EntryListener stateListener;

    /**
     * Listens for user input events.
     */
    private StateListener userInputListener;

    public LegendPanel(GraphViewBase model)
    {
        this.legendState = new EntryRegistry();
        this.entriesByCategory = Maps.newTreeMap();
        this.needsRebuild = false;

        if (model == null)
        {
            throw new IllegalArgumentException();
        }
        this.model = model;

        this.setLayout(new GridBagLayout());
        this.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        needsRebuild = true;
        this.repaint();

        addListeners();
    }

    public void dispose()
    {
        removeListeners();
        for (CategoryPanel cb : (Collection<CategoryPanel>)entriesByCategory.values())
        {
            cb.release();
        }
        legendState.release();
    }

    private void addListeners()
    {
        // State changes only mark the layout dirty. The rebuild happens in the next paint.
        stateListener = new NoOpLegendListener()
        {


            public void onEntryRemoved(int entryId, LabelStyle entry)
            {
                needsRebuild = true;
                LegendPanel.this.repaint();
            }

            public void onEntryAdded(int entryId)
            {
                needsRebuild = true;
                LegendPanel.this.repaint();
            }

            public void onEnabledChanged(int entryId, boolean enabled)
            {
                needsRebuild = true;
                LegendPanel.this.repaint();
            }

        };
        // Mask -1 subscribes to every event type.
        legendState.addListener(stateListener, -1);

        userInputListener = new StateListener()
        {
            @Override
            public void onStateChanged(ObservableState state, String propertyName)
            {
                if ("user_input".equals(propertyName))
                {
                    onUserInput();
                }
            }

        };

        // Update the enabled/disabled state of the panel.
        model.getInputState().addPropertyListener(userInputListener, "user_input");
    }

    private void removeListeners()
    {
        // remove the event listener
        legendState.removeListener(stateListener);

        // remove the user input listener
        model.getInputState().removeListener(userInputListener);
    }

    /** Attach a listener to the legend state. */
    public void addStateListener(EntryListener listener, int eventMask)
    {
        legendState.addListener(listener, eventMask);
    }

    /** Detach a listener from the legend state. */
    public void removeStateListener(EntryListener listener)
    {
        legendState.removeListener(listener);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
    }

    @Override
    public void paint(Graphics g)
    {
        // Rebuilding in paint batches many changes into a single layout pass.
        if (needsRebuild)
        {
            rebuildLayout();
            needsRebuild = false;
        }
        super.paint(g);
    }

    /**
     * Rebuild the layout only when items are added, changed, or removed.
     */
    private final void rebuildLayout()
    {
        this.removeAll();

        // Stack the category panels in one column, each filling the full width.
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.weightx = 1;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;

        for (CategoryPanel categoryPanel : (Collection<CategoryPanel>)entriesByCategory.values())
        {
            // Categories whose entries are all disabled are left out.
            if (!categoryPanel.allEntriesDisabled())
            {
                add(categoryPanel, constraints);
            }
        }

        // The last category takes up the remaining vertical space.
        if(getComponentCount() > 0)
        {
            GridBagLayout gbl = (GridBagLayout)getLayout();
            constraints.weighty = 1.0;
            constraints.fill= GridBagConstraints.BOTH;
            gbl.setConstraints(getComponent(getComponentCount()-1),constraints);
        }

        // Tell the panel to invalidate size and layout
        revalidate();
    }

    /**
     * Add an entry to the legend, creating its category if needed.
     * @param category Description of the category to display.
     * @return The entry index associated with this entry.
     */
    public final int addEntry(LabelStyle entry, LegendCategory category)
    {
        // The entry is registered in the state before any panel exists for it.
        int entryIndex = legendState.addEntry(entry);

        CategoryPanel   categoryPanel = (CategoryPanel)entriesByCategory.get(category);
        if (categoryPanel == null)
        {
            // An unknown category is created on the fly with no header actions.
            addCategoryActions(category, new LegendAction[0]);
            categoryPanel = (CategoryPanel)entriesByCategory.get(category);
            assert (categoryPanel != null);
        }
        categoryPanel.addEntry(entryIndex);

        needsRebuild = true;
        repaint();
        return entryIndex;
    }

    /**
     * Remove an entry from its category panel and from the legend state.
     * @param entryId The entry index associated with the entry to be removed.
     */
    public final void removeEntry(int entryId)
    {
        CategoryPanel categoryPanel = findCategoryPanel(entryId);
        if (categoryPanel != null)
        {
            categoryPanel.removeEntry(entryId);
        }
        // The state entry is removed even when no panel holds the id.
        legendState.removeEntry(entryId);
    }

    /**
     * Add options to an entry.
     * @param actions The options to be added.
     */
    public final void addEntryActions(int entryId, LegendAction... actions)
    {
        // Allow empty parameter list.
        if (actions == null)
        {
            throw new IllegalArgumentException();
        }

        CategoryPanel categoryPanel = findCategoryPanel(entryId);
        if (categoryPanel == null)
        {
            // An unknown entry id throws IllegalArgumentException.
            throw new IllegalArgumentException();
        }

        categoryPanel.addEntryOptions(entryId, actions);
    }

    /**
     * Remove an option from an entry.
     * @param action The option to be removed.
     */
    public final void removeEntryAction(int entryId, LegendAction action)
    {
        CategoryPanel categoryPanel = findCategoryPanel(entryId);
        if (categoryPanel == null)
        {
            throw new IllegalArgumentException("Cannot remove actions for an unknown entry!");
        }

        categoryPanel.removeEntryOption(entryId, action);
    }

    /**
     * Add a new category with the given options.
     * The category must not be null or already present.
     * @param actions The options to be added.
     */
    public final void addCategoryActions(LegendCategory category, LegendAction... actions)
    {
        // Adding a category that is already present throws, so the containsKey check below always
        // passes.
        if (category == null || entriesByCategory.containsKey(category))
        {
            throw new IllegalArgumentException("received null/bad params!");
        }

        if (actions == null)
        {
            // A null actions array is treated as empty.
            actions = new LegendAction[0];
        }

        // Create the category panel if it doesn't already exist.
        CategoryPanel categoryPanel = null;
        if (!entriesByCategory.containsKey(category))
        {
            categoryPanel = createCategoryPanel(category, actions);
            entriesByCategory.put(category, categoryPanel);

            needsRebuild = true;
            repaint();
        }
    }

    /**
     * Add an option to the given category.
     * @param action The option to be added.
     */
    public final void addCategoryAction(LegendCategory category, LegendAction action)
    {
        if (category == null || action == null || !entriesByCategory.containsKey(category))
        {
            throw new IllegalArgumentException();
        }

        CategoryPanel categoryPanel = (CategoryPanel)entriesByCategory.get(category);
        if (categoryPanel != null)
        {
            categoryPanel.addHeaderOption(action);
        }
    }

    /**
     * Removes an option from the category.
     * @param category The category the option belongs to.
     * @param action The option to be removed.
     */
    public final void removeCategoryAction(LegendCategory category, LegendAction action)
    {
        if (category == null || action == null || !entriesByCategory.containsKey(category))
        {
            throw new IllegalArgumentException();
        }

        CategoryPanel categoryPanel = (CategoryPanel)entriesByCategory.get(category);
        if (categoryPanel != null)
        {
            categoryPanel.removeHeaderOption(action);
        }
    }

    /**
     * Get the legend state of the legend entries.
     * @return The legend state of the entries on this panel.
     */
    public final EntryRegistry getLegendState()
    {
        return legendState;
    }

    /**
     * @return Returns a list of all entry event indices on the panel.
     */
    public List getEntryIndices()
    {
        List list = Lists.newLinkedList();

        // Walks categories in sorted order, so indices come grouped by category.
        Iterator itor = entriesByCategory.keySet().iterator();
        while (itor.hasNext())
        {
            LegendCategory category = (LegendCategory)itor.next();
            CategoryPanel categoryPanel = (CategoryPanel)entriesByCategory.get(category);

            // Collect the indices of the entry panels.
            for (int jj = 0, elementCount = categoryPanel.getComponentCount(); jj < elementCount; jj++)
            {
                Component component = categoryPanel.getComponent(jj);
                if (component instanceof LegendEntry)
                {
                    list.add(((LegendEntry)component).getEntryId());
                }
            }
        }
        return list;
    }


    /**
     * Create a new color iterator with the internal set of used colors pre-excluded.
     * @return The new color iterator.
     */
    public final ColorIterator createColorIterator()
    {
        return new ColorIterator(getUsedColors());
    }


    /**
     * Returns a set of currently used colors so we can exclude them when creating a new color.
     * @return an empty set.
     */
    protected Set getUsedColors()
    {
        // Returns an empty set here, so createColorIterator excludes no colors.
        return Collections.emptySet();
    }


    /**
     * Linear search over all categories. Returns null when no panel holds the id.
     */
    protected final CategoryPanel findCategoryPanel(int entryId)
    {
        CategoryPanel categoryPanel = null;

        Iterator itor = entriesByCategory.values().iterator();
        while (itor.hasNext())
        {
            CategoryPanel panel = (CategoryPanel)itor.next();
            if (panel.containsEntry(entryId))
            {
                categoryPanel = panel;
                break;
            }
        }

        return categoryPanel;
    }

    protected final CategoryPanel getCategoryPanel(LegendCategory category)
    {
        return entriesByCategory.containsKey(category) ? (CategoryPanel)entriesByCategory.get(category) : null;
    }


    protected GraphViewBase getModel()
    {
        assert (model != null);
        return model;
    }

    protected CategoryPanel createCategoryPanel(LegendCategory category, LegendAction... optionBindings)
    {
        return new CategoryPanel(this, category, optionBindings);
    }

    protected OptionCheckBoxRow createCategoryBinding(CategoryPanel categoryPanel, LegendCategory category, final LegendAction... actions)
    {
        return new OptionCheckBoxRow(category, categoryPanel, actions);
    }

    protected LegendEntry createEntry(LegendCategory category, int entryId)
    {
        CategoryPanel categoryPanel = getCategoryPanel(category);
        LabelStyle  entry = legendState.getEntry(entryId);
        if (categoryPanel == null || entry == null)
        {
            throw new IllegalArgumentException();
        }

        return new LegendEntry(categoryPanel, entryId, createEntryPicker(category, entryId, entry));
    }


    /**
     * Create a color picker for a legend entry.
     * @param category The category of the entry.
     * @param entryIndex The index of the entry.
     * @param entry The entry.
     * @return The new color picker.
     */
    protected ColorButton createEntryPicker(LegendCategory category, int entryIndex, LabelStyle entry)
    {
        CategoryPanel categoryPanel = getCategoryPanel(category);
        if (categoryPanel == null)
        {
            throw new IllegalArgumentException();
        }

        return new EntryColorPicker(categoryPanel);
    }

    protected boolean isKnownAction(LegendCategory category, String action)
    {
        if (category == null || action == null)
        {
            throw new IllegalArgumentException();
        }
        // Always returns false here, so checkCategoryAction throws for every action.
        return false;
    }
    /**
     * Process the action defined by the action string.
     * @param item
     * @param action
     * @return Returns true if the action is known and consumed
     */
    protected boolean handleEntryAction(LegendEntry item, int entryIndex, String action)
    {
        boolean consumed = false;

        // Toggle the enabled state of the entry.
        if ("legend.changed.visibilty".equals(action))
        {
            boolean disable = legendState.isEntryEnabled(entryIndex);
            legendState.setEntryEnabled(entryIndex, !disable);
            consumed = true;
        }

        // Toggle the visibility of the entry.
        else if ("legend.changed.select".equals(action))
        {
            boolean hide = legendState.isEntryVisible(entryIndex);
            legendState.setEntryVisible(entryIndex, !hide);
            consumed = true;
        }

        // Store the color chosen in the entry's color picker.
        else if ("legend.changed.color".equals(action))
        {
            Color color = item.getColor();
            legendState.setEntryColor(entryIndex, color);
            consumed = true;
        }

        // Toggle the selected (bold) state of the entry.
        else if ("legend.changed.bold".equals(action))
        {
            boolean bold = legendState.isEntrySelected(entryIndex);
            legendState.setEntrySelected(entryIndex, !bold);
            consumed = true;
        }
        return consumed;
    }


    /**
     * Catch any input events and update the event state.
     */
    protected void onUserInput()
    {
        // Must be called on the graphics thread.
        GraphicsThreads.checkGraphicsThread(true);

        // Enable the panel according to the model's input state.
        setEnabled(model.getInputState().hasPendingInput());
    }

    /**
     * Process an action coming from one of the category check boxes.
     * @param category
     * @param action
     */
    final void checkCategoryAction(LegendCategory category, String action)
    {
        if (category == null || action == null)
        {
            throw new IllegalArgumentException();
        }

        if (!isKnownAction(category, action))
        {
            throw new IllegalStateException("Unrecognized action: " + action);
        }
    }

    /**
     * Process an action coming from one of the select, color, or bold buttons.
     * @param entryIndex
     * @param action
     */
    final void checkEntryAction(int entryIndex, String action)
    {
        final CategoryPanel panel = findCategoryPanel(entryIndex);
        if (panel == null)
        {
            throw new IllegalStateException();
        }
        LegendEntry item = panel.getEntryPanel(entryIndex);

        if (!handleEntryAction(item, entryIndex, action))
        {
            throw new IllegalStateException("Unrecognized action: " + action);
        }
    }

    @Override
    public Dimension getPreferredScrollableViewportSize()
    {
        return getPreferredSize();
    }


    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
    {
        // A block scroll moves one full visible page.
        return orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
    }


    @Override
    public boolean getScrollableTracksViewportHeight()
    {
        // Don't hide the component's top or bottom.
        return getPreferredSize().height <= getVisibleRect().height;
    }


    @Override
    public boolean getScrollableTracksViewportWidth()
    {
        return true;
    }


    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
    {
        Font labelFont = UIManager.getFont("Label.font");
        if (labelFont != null)
        {
            // A unit scroll moves two lines of the label font. Without that font it moves 10
            // pixels.
            return 2 * getFontMetrics(labelFont).getHeight();
        }
        return 10;
    }



    /**
     * A default legend-related action for hiding an entry on the Legend display.
     */
    public static class HideAction extends LegendAction.EntryAction
    {
        public HideAction(LegendPanel base, int entryIndex)
        {
            super(base, entryIndex);
            // The command strings must match those handled in handleEntryAction.
            this.actionCommandKey = "legend.changed.visibilty";
            this.iconName = "/graphics/icons/common/legend/16x16/hide.item.png";
            this.description = CommonMessages.legendHideActionToolTipText$;
            this.priority = 70;
            applyPending();
        }
    }

    /**
     * A default legend-related action for selecting an item on the Legend display
     */
    public static class SelectAction extends LegendAction.EntryAction
    {
        public SelectAction(LegendPanel base, int entryIndex)
        {
            super(base, entryIndex);
            this.actionCommandKey = "legend.changed.select";
            this.priority = 50;
            applyPending();
        }
    }

    /**
     * A default legend-related action for changing the color of an item on the Legend display
     */
    public static class ColorAction extends LegendAction.EntryAction
    {
        public ColorAction(LegendPanel base, int entryIndex)
        {
            super(base, entryIndex);
            this.actionCommandKey = "legend.changed.color";
            this.priority = 60;
            applyPending();
        }
    }

    /**
     * A default legend-related action for showing an item on the Legend display in bold.
     */
    public static class BoldAction extends LegendAction.EntryAction
    {
        public BoldAction(LegendPanel base, int entryIndex)
        {
            super(base, entryIndex);
            this.actionCommandKey = "legend.changed.bold";
            this.priority =  65;
            applyPending();
        }
    }

}
