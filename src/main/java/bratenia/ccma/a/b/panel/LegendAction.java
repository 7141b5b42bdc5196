package bratenia.ccma.a.b.panel;

import bratenia.ccma.swing.ListeningAction;

import java.awt.event.ActionEvent;

/**
 * Base class for the actions shown on the legend, ordered by priority.
 */
public abstract class LegendAction extends ListeningAction
{
    protected int priority; // Priority of this action.

    public LegendAction()
    {
        // Actions that set no priority default to the largest value.
        this.priority = Integer.MAX_VALUE;
    }

    /**
     * @return Returns the priority of this action.
     */
    public final int getPriority()
    {
        return priority;
    }

    /**
     * An action bound to a single legend entry.
     */
    public static class EntryAction extends LegendAction
    {
        private final LegendPanel legendPanel;
        private final int entryIndex;

        public EntryAction(LegendPanel legendPanel, int entryIndex)
        {
            // The entry index must be zero or more.
            if (legendPanel == null || entryIndex < 0)
            {
                throw new IllegalArgumentException();
            }
            this.legendPanel = legendPanel;
            this.entryIndex = entryIndex;
        }

        /**
         * Forwards the action command to the legend panel.
         */
         @Override
        public final void actionPerformed(ActionEvent e)
        {
            // An unrecognised command makes checkEntryAction throw IllegalStateException.
            this.legendPanel.checkEntryAction(entryIndex, e.getActionCommand());
        }
    }

    /**
     * An action bound to a legend category.
     */
    public static class CategoryAction extends LegendAction
    {
        private final LegendPanel legendPanel;
        private final LegendCategory category;

        public CategoryAction(LegendPanel legendPanel, LegendCategory category)
        {
            if (legendPanel == null || category == null)
            {
                throw new IllegalArgumentException();
            }
            this.legendPanel = legendPanel;
            this.category = category;
        }

        /**
         * Forwards the action command to the legend panel.
         */
         @Override
        public final void actionPerformed(ActionEvent e)
        {
             legendPanel.checkCategoryAction(category, e.getActionCommand());
        }
    }
}
