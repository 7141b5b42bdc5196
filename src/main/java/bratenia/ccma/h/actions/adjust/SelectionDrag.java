package bratenia.ccma.h.actions.adjust;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.chemistry.ConcValue;
import bratenia.ccma.cluster.ClusterKey;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.settings.ProfileSettings;
import bratenia.ccma.ui.handles.PointMetrics;
import bratenia.util.command.Command;
import bratenia.util.command.GraphicsThreads;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.awt.geom.Point2D;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Undoable command that moves the transform (ppm shift) of clusters in the profile's meta
 * profile: the shift of each cluster grows by the horizontal distance of a drag. The new values
 * are fixed at construction and the old ones recorded when it runs, so the inverse restores them.
 */
public final class SelectionDrag extends PointMetrics {
    private final Map oldValues = Maps.newHashMap();
    private final Map newValues = Maps.newHashMap();
    private final ProfilerWindow profiler;
    private final boolean noMerge;

    // ----- Factories -----

    /**
     * Shifts each of the given clusters by the horizontal distance from start to end.
     */
    public static SelectionDrag create(ProfilerWindow profiler, Set clusters, Point2D start, Point2D end,
            boolean noMerge) {
        // Both must be non-null; an empty set gives a command with no values, which runs silently.
        Preconditions.checkNotNull(profiler);
        Preconditions.checkNotNull(clusters);

        MetaProfile meta = profiler.getProfileSettings().getMetaProfile();
        Preconditions.checkNotNull(meta);

        return new SelectionDrag(profiler, shiftMap(meta, clusters, deltaX(start, end)), noMerge, false);
    }

    /**
     * Keeps the transforms of the selected clusters as they are; combined with a concentration
     * change it lets one undo step restore both.
     */
    public static SelectionDrag create(ProfilerWindow profiler, boolean noMerge) {
        Preconditions.checkNotNull(profiler);

        ProfileSettings settings = profiler.getProfileSettings();
        MetaProfile meta = settings.getMetaProfile();
        Preconditions.checkNotNull(meta);

        return new SelectionDrag(profiler, shiftMap(meta, settings.getSelectedClasses(), 0.0), noMerge, false);
    }

    /**
     * Maps each cluster to its current shift plus the delta. A cluster without a value starts at
     * zero; the moved value is no longer automatic.
     */
    static Map shiftMap(MetaProfile meta, Set clusters, double delta) {
        Map values = Maps.newHashMap();
        for (Iterator it = clusters.iterator(); it.hasNext();) {
            ClusterKey key = (ClusterKey) it.next();
            ConcValue current = meta.getValue(key);
            // A missing or empty value counts as 0. For example, a current shift of 1.20 and a
            // delta of 0.05 give 1.25.
            double base = current == null || current.isEmpty() ? 0.0 : current.getValue();
            values.put(key, ConcValue.of(base + delta, false));
        }
        return values;
    }

    // ----- Constructor -----

    private SelectionDrag(ProfilerWindow profiler, Map values, boolean noMerge, boolean useLongDescription) {
        super(true, true, useLongDescription);
        this.profiler = profiler;
        this.noMerge = noMerge;
        newValues.putAll(values);
        getInt(ProfilerMessages.adjustXformsUndoAdjustMenuName$);
        getLong(ProfilerMessages.adjustXformsRedoAdjustMenuName$);
    }

    // ----- Undo interface -----

    @Override
    public void run() {
        super.run();

        // This must run on the graphics thread.
        GraphicsThreads.checkGraphicsThread(true);

        ProfileSettings settings = profiler.getProfileSettings();
        MetaProfile meta = settings.getMetaProfile();
        Preconditions.checkNotNull(meta);

        // With nothing to change, the command marks itself silent, and the settings are not marked
        // dirty.
        if (newValues.isEmpty()) {
            setSilent(true);
        } else {
            // The flag named after this class is set while the values change and cleared in
            // finally, even if setValue throws.
            String flagName = getClass().getName();
            try {
                meta.setFlag(flagName, true);
                for (Iterator iter = newValues.entrySet().iterator(); iter.hasNext();) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    ClusterKey key = (ClusterKey) entry.getKey();
                    // Each old value is recorded before it is overwritten; it may be null for a
                    // cluster that had no value, and the inverse writes it back.
                    oldValues.put(key, meta.getValue(key));
                    meta.setValue(key, (ConcValue) entry.getValue());
                }
            } finally {
                meta.setFlag(flagName, false);
            }
        }

        // Only a command that is not silent marks the profile settings dirty.
        if (!isSilent()) {
            settings.setDirty(true);
        }
    }

    // ----- Command overrides -----

    @Override
    public boolean mergeWith(Command other) {
        boolean result = false;

        if (other instanceof SelectionDrag) {
            SelectionDrag osd = (SelectionDrag) other;

            // Only the other command's noMerge decides; this command's flag is not checked.
            if (!osd.noMerge) {
                // Only the other command's old values are absorbed, so undoing the merged command
                // restores the state before the earlier command ran.
                oldValues.putAll(osd.oldValues);
                result = true;
            }
        }

        return result;
    }

    @Override
    public Command getInverse() {
        // The inverse is built from the old values recorded by run, so it must only be taken after
        // run. It flips the long-description flag and swaps the two descriptions, so undo and redo
        // texts change places.
        SelectionDrag sd = new SelectionDrag(profiler, oldValues, noMerge, !isUseLongDescription());
        sd.getInt(getLongDescription());
        sd.getLong(getShortDescription());
        return sd;
    }
}
