/*
 * Keeps one canvas item per entry of the profiler legend in step with that legend. Legend add and
 * remove events only set the dirty flag and queue a refresh on the graphics thread. The refresh
 * compares the legend's current key map with the entries map: it removes items whose uuid has
 * vanished and creates a marker item for peak keys or a range item for other keys. Items are
 * registered through the inherited addItem and removeItem, and dispose clears all items before it
 * detaches the legend listener.
 */
package bratenia.ccma.overlay3;

import bratenia.ccma.a.c.subtraction.SubtractionController;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.canvas.interaction.CanvasItem;
import bratenia.ccma.a.b.panel.EntryListener;
import bratenia.ccma.a.b.panel.LabelStyle;
import bratenia.ccma.a.b.panel.NoOpLegendListener;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.util.command.GraphicsThreads;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Just manages hooking-up and adjusting a set of overlay components to the
 * entries of the profile table.
 */
public class EntryLayer extends SubtractionController {

    private final ProfilerWindow host;
    /**
     * Maps each legend uuid to its canvas item, which is either a CompoundMarkerItem or a
     * CompoundRangeItem; removeEntry relies on this when it casts.
     */
    private final Map<Integer, Object> entries = Maps.newHashMap();
    /**
     * Shared by scheduleRefresh and the task it queues, and it merges bursts of events: only the
     * first queued task that sees it set does the rebuild and clears it.
     */
    boolean dirty = true;

    private EntryListener modelListener;

    public EntryLayer(ProfilerWindow o) {
        super(o);
        if (o == null) throw new IllegalArgumentException();
        this.host = o;
        attachListeners();
    }

    @Override
    public void dispose() {
        clearEntries();
        detachListeners();
        super.dispose();
    }

    private void attachListeners() {
        modelListener = new NoOpLegendListener() {
            @Override
            public void onEntryAdded(int index) {
                scheduleRefresh();
            }
            @Override
            public void onEntryRemoved(int index, LabelStyle oldEntry) {
                scheduleRefresh();
            }
        };
        // Every addition or removal triggers a full rebuild against the table.
        host.getProfilerLegend().addStateListener(modelListener, -1);
    }

    private void detachListeners() {
        host.getProfilerLegend().removeStateListener(modelListener);
    }

    /**
     * Must run on the graphics thread with a uuid that is not yet present; the key's isPeak picks
     * between the marker item and the range item.
     */
    private void addEntry(Integer uuid, CompoundKey key) {
        GraphicsThreads.checkGraphicsThread(true);
        Preconditions.checkNotNull(key);
        Preconditions.checkNotNull(uuid);
        assert !entries.containsKey(uuid) : "entry is already added";
        CanvasItem entry = key.isPeak()
                ? new CompoundMarkerItem(host, key, uuid.intValue())
                : new CompoundRangeItem(host, key, uuid.intValue());
        entries.put(uuid, entry);
        addItem(entry);
    }

    private void removeEntry(Integer uuid) {
        GraphicsThreads.checkGraphicsThread(true);
        CanvasItem entry = (CanvasItem) entries.get(uuid);
        assert entry != null : "entry should be there to remove!";
        // The item leaves the canvas before its listeners are detached and it is disposed, so no
        // disposed item is left on the canvas.
        removeItem(entry);
        entries.remove(uuid);
        if (entry instanceof CompoundMarkerItem) {
            CompoundMarkerItem a = (CompoundMarkerItem)entry;
            a.detachListeners();
            a.dispose();
        } else {
            CompoundRangeItem a = (CompoundRangeItem)entry;
            a.detachListeners();
            a.dispose();
        }
    }

    private void clearEntries() {
        // removeEntry() modifies the map, so iterate over a copy of the keys
        for (Integer uuid : new ArrayList<>(entries.keySet()))
            removeEntry(uuid);
        assert entries.size() == 0;
    }

    private void scheduleRefresh() {
        // Example: three legend additions in one burst queue three tasks; the first rebuilds once
        // and clears the flag, and the other two see it false and do nothing.
        GraphicsThreads.checkGraphicsThread(true);
        dirty = true;
        GraphicsThreads.invokeLater(new Runnable() {
            @Override public void run() {
                if (dirty) {
                    refreshEntries();
                    dirty = false;
                }
            }
        });
    }

    private void refreshEntries() {
        Map<Integer, CompoundKey> latest = host.getProfilerLegend().getEntryCompounds();
        // The snapshot keeps the first loop valid while removeEntry changes the map, and the
        // second loop checks it so only uuids that were absent before the refresh get new items.
        Map<Integer, Object> current = new HashMap<>(entries);
        for (Integer uuid : current.keySet()) {
            if (!latest.containsKey(uuid)) {
                removeEntry(uuid);
            }
        }
        for (Integer uuid : latest.keySet()) {
            if (!current.containsKey(uuid)) {
                addEntry(uuid, latest.get(uuid));
            }
        }
    }

}
