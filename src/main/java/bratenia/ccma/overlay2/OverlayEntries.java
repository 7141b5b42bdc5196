/*
 * Keeps one PeakOverlayItem graph item per entry in the overlay model's spectrum-id map. Add and
 * remove events from the model set a dirty flag and queue a refresh on the graphics thread; the
 * refresh compares the current items with the map, removing items whose entry is gone and creating
 * bound items for new ones. Input blocking during overlay changes goes through the stack slider's
 * push and pop. dispose removes every item before unregistering the listener.
 */
package bratenia.ccma.overlay2;

import bratenia.ccma.a.b.panel.EntryListener;
import bratenia.ccma.a.b.panel.LabelStyle;
import bratenia.ccma.a.b.panel.NoOpLegendListener;
import bratenia.ccma.graph.view.SpectrumView;
import bratenia.util.command.GraphicsThreads;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OverlayEntries extends SpectrumView
{
    private final OverlayContext context;
    /**
     * Raw map from entry id to its PeakOverlayItem; only the graphics thread changes it.
     */
    private final Map entries = Maps.newHashMap();
    /**
     * Starts true so the first queued refresh runs.
     */
    boolean entriesDirty = true;
    private EntryListener listener;

    public OverlayEntries(OverlayContext context)
    {
        super(context);
        if (context == null) throw new IllegalArgumentException();
        this.context = context;
        registerListeners();
    }

    @Override public void dispose()
    {
        removeAllEntries();
        unregisterListeners();
        super.dispose();
    }

    private void registerListeners()
    {
        listener = new NoOpLegendListener()
        {
            @Override public void onEntryAdded(int entryId)
            {
                scheduleRefresh();
                // Bounds are recomputed at once, while the item refresh itself is deferred.
                recomputeBounds();
            }
            @Override public void onEntryRemoved(int entryId, LabelStyle label)
            {
                scheduleRefresh();
                recomputeBounds();
            }
        };
        context.getOverlayModel().addStateListener(listener, -1);
    }

    private void unregisterListeners()
    {
        context.getOverlayModel().removeStateListener(listener);
    }

    /**
     * While the overlays are being changed (true), the graph takes no user input.
     */
    void setEnabledState(boolean changing)
    {
        // The stack slider keeps input blocked until a popInput with this same class-name key, so
        // true and false calls must balance.
        GraphicsThreads.checkGraphicsThread(true);
        final String key = OverlayEntries.class.getName();
        if (changing) context.getStackSlider().pushInput(key);
        else context.getStackSlider().popInput(key);
    }

    private void addEntry(Integer id, Integer overlayId)
    {
        GraphicsThreads.checkGraphicsThread(true);
        if (id == null || overlayId == null) throw new IllegalArgumentException();
        // A duplicate id is caught only with assertions enabled; otherwise put replaces the map
        // value for that id.
        assert !entries.containsKey(id) : "entry is already added";
        PeakOverlayItem entry = new PeakOverlayItem(context, overlayId);
        entry.bind(context.getOverlayModel(), id.intValue());
        entries.put(id, entry);
        addItem(entry);
    }

    private void removeEntry(Integer id)
    {
        GraphicsThreads.checkGraphicsThread(true);
        PeakOverlayItem entry = (PeakOverlayItem)entries.get(id);
        assert entry != null : "entry should be there to remove!";
        // The item is taken out of the view and the map before it is stopped and disposed.
        removeItem(entry);
        entries.remove(id);
        entry.stop();
        entry.dispose();
    }

    private void removeAllEntries()
    {
        // iterate over a copy, since removeEntry modifies the map
        for (Object obj : new HashMap(entries).keySet())
        {
            Integer id = (Integer)obj;
            removeEntry(id);
        }
        assert entries.size() == 0;
    }

    /**
     * Coalesces events: each one queues a task, but the first task to run refreshes and clears the
     * flag, so with two entries added before the queue drains the later task finds the flag false
     * and skips.
     */
    private void scheduleRefresh()
    {
        GraphicsThreads.checkGraphicsThread(true);
        entriesDirty = true;
        GraphicsThreads.invokeLater(new Runnable()
        {
            @Override public void run()
            {
                if (entriesDirty)
                {
                    refreshEntries();
                    entriesDirty = false;
                }
            }
        });
    }

    private void refreshEntries()
    {
        final Map newEntries = context.getOverlayModel().getSpectrumIdsByEntry();
        // A copy is iterated because removeEntry changes the entries map during the loop.
        final Map oldEntries = new HashMap(entries);
        final Set oldKeys = oldEntries.keySet();
        for (Object obj : oldKeys)
        {
            final Integer id = (Integer)obj;
            if (newEntries.containsKey(id)) continue;
            removeEntry(id);
        }
        final Set newKeys = newEntries.keySet();
        for (Object obj : newKeys)
        {
            final Integer id = (Integer)obj;
            // Ids present in both maps keep their existing item without rebinding, even if the
            // mapped overlay id changed.
            if (oldEntries.containsKey(id)) continue;
            addEntry(id, (Integer)newEntries.get(id));
        }
    }

    @Override protected List getSeries()
    {
        List result = super.getSeries();
        // context is still null if getSeries runs during the superclass constructor, before the
        // field is assigned.
        if (context != null)
        {
            OverlayManager stack = context.getStackSlider().getStack();
            // Each stacked overlay's spectrum is appended after the base series, in the stack's
            // iteration order.
            for (Integer id : (Iterable<Integer>)stack) result.add(stack.specOf(id.intValue()));
        }
        return result;
    }
}
