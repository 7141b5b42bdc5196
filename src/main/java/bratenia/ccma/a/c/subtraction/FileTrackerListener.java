/*
 * Tells a FileBoundTracker which legend entry shows the first spectrum on the overlay stack. Add
 * and remove events both lead to the same recomputation, which runs later on the graphics thread.
 * It takes the first of the stack's sorted ids and finds the legend entry whose spectrum id equals
 * it. It calls onSelectionChanged only when that result differs from the tracker's lastSelection,
 * which this listener also updates.
 */
package bratenia.ccma.a.c.subtraction;

import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.overlay2.NoOpOverlayListener;
import bratenia.ccma.overlay2.OverlayManager;
import bratenia.util.GuiUtils;
import bratenia.util.command.GraphicsThreads;

import java.nio.file.Path;
import java.util.Map;

class FileTrackerListener extends NoOpOverlayListener
{
    final SubtractionState state;
    final FileBoundTracker tracker;

    FileTrackerListener(final FileBoundTracker tracker, final SubtractionState state)
    {
        this.tracker = tracker;
        this.state = state;
    }

    @Override
    public void onRemoved(final int selectionId)
    {
        updateSelection();
    }

    @Override
    public void onAdded(final int selectionId, final String description, final FourierSpectrum spectrum,
            final Path path)
    {
        updateSelection();
    }

    private void updateSelection()
    {
        GraphicsThreads.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                final OverlayManager acquisitionManager = FileTrackerListener.this.state.getStack();
                Integer selection = null;
                // An empty stack leaves selection null; this still notifies the tracker if an
                // entry was reported before.
                if (!acquisitionManager.sortedIds().isEmpty())
                {
                    final Integer acquisitionId = acquisitionManager.sortedIds().first();
                    final Map<Integer, Integer> selections =
                            FileTrackerListener.this.tracker.model.getEntry().getSpectrumIdsByEntry();
                    // If several entries map to the same id, the first in key order wins; with
                    // sorted ids {3, 7} and entries {0→7, 1→3}, selection becomes 1.
                    for (final Integer selectionForIndex : selections.keySet())
                    {
                        final Integer acquisitionIdForIndex = selections.get(selectionForIndex);
                        if (acquisitionId.equals(acquisitionIdForIndex))
                        {
                            selection = selectionForIndex;
                            break;
                        }
                    }
                }

                // Fire an event only if the state has changed.
                if (!GuiUtils.safeEquals(selection, FileTrackerListener.this.tracker.lastSelection))
                {
                    FileTrackerListener.this.tracker.lastSelection = selection;
                    FileTrackerListener.this.tracker.onSelectionChanged(FileTrackerListener.this.tracker.lastSelection);
                }
            }
        });
    }
}
