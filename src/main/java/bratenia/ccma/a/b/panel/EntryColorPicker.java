package bratenia.ccma.a.b.panel;

import bratenia.ccma.colorpicker.ColorButton;
import bratenia.util.command.GraphicsThreads;

import com.google.common.collect.Sets;

import java.awt.Color;
import java.util.Set;

/**
* Color button for a legend entry that keeps track of the colors used by the entries
* of its category.
*/
public class EntryColorPicker extends ColorButton
{
    final CategoryPanel entry;
    private EntryListener listener;

    public EntryColorPicker(CategoryPanel entry)
    {
        if (entry == null)
        {
            throw new IllegalArgumentException();
        }
        this.entry = entry;

        installListeners();

        // Populate the recent colors.
        fireActionPerformed();
    }

    @Override
    public void release()
    {
        uninstallListeners();
    }

    private void installListeners()
    {
        listener = new NoOpLegendListener()
        {
            @Override public void onColorChanged(int entryId, Color color)
            {
                refreshEntry(entryId);
            }

            @Override public void onEntryAdded(int entryId)
            {
                // Refresh later, once the entry has been removed.
                GraphicsThreads.invokeLater(new Runnable()
                    {
                        @Override public void run()
                        {
                            refreshEntry(entryId);
                        }
                    });
            }

            @Override public void onEntryRemoved(int entryId, LabelStyle entry)
            {
                refreshEntry(entryId);
            }

            private void refreshEntry(int entryId)
            {
                if (entry.containsEntry(entryId))
                {
                    fireActionPerformed();
                }
            }

        };
        // Mask -1 listens to all events.
        entry.getRegistry().addStateListener(listener, -1);
    }

    private void uninstallListeners()
    {
        // Detaches the listener, so later color changes no longer refresh the recent colors.
        entry.getRegistry().removeStateListener(listener);
    }

    /**
     * Collects the colors of the category's entries and passes them to the color button
     * as its recent colors.
     */
    final void fireActionPerformed()
    {
        EntryRegistry state = entry.getRegistry().getLegendState();

        // A set, so a color used by several entries appears only once.
        Set set = Sets.newHashSet();
        for (Integer id : (Set<Integer>) entry.getEntryIds())
        {
            Color color = state.getEntryColor(id);
            set.add(color);
        }
        setRecentColors(set);
    }

}
