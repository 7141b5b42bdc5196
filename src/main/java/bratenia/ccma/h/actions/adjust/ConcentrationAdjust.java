/*
 * Undoable command that sets the concentrations of peak compounds on the profiler's meta profile.
 * Static factories build it from a single key and value, from a vertical delta, from a drag
 * between two points, from a scale factor, or from the cache's values for the selection. Each
 * factory fills a key-to-Concentration map, and the constructor copies only peak keys into
 * newValues. run writes those values either key by key or as a whole color map, recording the
 * prior values in oldValues. getInverse turns oldValues into a new command that restores them, and
 * mergeWith folds another command's old values into this one.
 */
package bratenia.ccma.h.actions.adjust;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.chemistry.Concentration;
import bratenia.ccma.cluster.AbstractPeakCompound;
import bratenia.ccma.cluster.ClusterKey;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.cluster.PeakIndex;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.h.cache.CompoundCache;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.settings.ProfileSettings;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.ui.handles.PointMetrics;
import bratenia.ccma.workload.curve.WorkoutCurve;
import bratenia.util.command.Command;
import bratenia.util.command.GraphicsThreads;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class ConcentrationAdjust extends PointMetrics {
    /**
     * Values in place before run, keyed by CompoundKey; filled by applyDirect or applySnapshot and
     * extended by mergeWith, they become the targets of getInverse. Nothing clears them between
     * runs, so a repeated run adds to them.
     */
    private final Map oldValues = Maps.newHashMap();
    /**
     * Target concentrations, holding only peak keys; filled once by the constructor and only read
     * afterwards.
     */
    private final Map newValues = Maps.newHashMap();
    private final ProfilerWindow profiler;
    /**
     * Chooses applySnapshot, which replaces the whole color map, over applyDirect, which sets each
     * key on its own.
     */
    private final boolean useSnapshot;
    /**
     * Read on the other command in mergeWith: when true, that command's old values are not
     * absorbed.
     */
    private final boolean noMerge;
    /**
     * When true, run leaves the meta profile flag named after this class untouched.
     */
    private final boolean suppressFlag;

    // ----- Factories -----

    public static ConcentrationAdjust create(ProfilerWindow profiler, CompoundKey key, double delta,
            boolean noMerge) {
        // Turns a vertical delta into a concentration: base is the curve integral at the current
        // concentration, and the delta is applied as a pair of points handed to the point factory.
        // A non-peak key fails with IllegalArgumentException, and a key with no index set fails
        // with NullPointerException.
        Preconditions.checkArgument(key.isPeak());

        ProfileSettings settings = profiler.getProfileSettings();
        PeakCompound index = (PeakCompound) settings.getSelectionModel().getIndexSet(key);
        Preconditions.checkNotNull(index);

        MetaProfile meta = settings.getMetaProfile();
        Concentration conc = meta.getColor(key);

        double base;

        // A zero concentration skips the curve evaluation, so the start point sits at 0 and the
        // end point at delta.
        if (conc.isZero()) {
            base = 0.0;
        } else {
            // Evaluate a copy of the index set at the current concentration
            PeakCompound zeroCase = new PeakCompound(index);

            Set linked = null;
            // The hovered class is added to this local copy, so the set held by the settings is
            // never changed.
            Set selected = new HashSet(settings.getSelectedClasses());

            // The hovered class stands in only when nothing is selected; with neither, linked
            // stays null and is passed to WorkoutCurve as null.
            if (selected.isEmpty()) {
                ClusterKey hovered = settings.getHoveredClass();

                if (hovered != null) {
                    selected.add(hovered);
                }
            }

            if (!selected.isEmpty()) {
                linked = Sets.newHashSet();

                // Each cluster adds one PeakIndex per peak at its offset: a cluster with index 3
                // and a peak count of 2 adds (3,0) and (3,1).
                for (Iterator iter = selected.iterator(); iter.hasNext();) {
                    ClusterKey cluster = (ClusterKey) iter.next();
                    int offset = cluster.getIndex();
                    int count = ((AbstractPeakCompound) zeroCase).getPeakCount(offset);

                    for (int i = 0; i < count; i++) {
                        linked.add(new PeakIndex(offset, i));
                    }
                }
            }

            zeroCase.setUnit(conc);

            base = new WorkoutCurve(zeroCase, linked, profiler).getIntegral();
        }

        // Now calculate start and end points to pass to createBetweenPoints; simple Y offsets from the
        // current reading

        Point2D start = new Point2D.Double(Double.NaN, base);
        // The x values stay NaN and only the y values carry the reading; for example, a base of
        // 10.0 and a delta of 2.5 give y values of 10.0 and 12.5.
        Point2D end = new Point2D.Double(Double.NaN, base + delta);

        return create(profiler, key, start, end, noMerge);
    }

    public static ConcentrationAdjust create(ProfilerWindow profiler, CompoundKey key, Point2D start,
            Point2D end, boolean noMerge) {
        // Same checks as the delta factory; the Concentration from computeDelta is then handed to
        // the concentration factory, which sets the menu texts.
        Preconditions.checkArgument(key.isPeak());

        ProfileSettings settings = profiler.getProfileSettings();
        PeakCompound index = (PeakCompound) settings.getSelectionModel().getIndexSet(key);
        Preconditions.checkNotNull(index);

        Concentration concentration = computeDelta(profiler, index, start, end);
        return create(profiler, key, concentration, noMerge);
    }

    private static Concentration computeDelta(ProfilerWindow profiler, PeakCompound index, Point2D start, Point2D end) {
        Preconditions.checkNotNull(profiler);
        Preconditions.checkNotNull(index);

        double newValue;
        MetaProfile meta = profiler.getProfileSettings().getMetaProfile();

        // The whole index set is integrated with no linked peaks; a result of zero or less means
        // the current concentration cannot serve as the base, so the ratio is measured on a copy
        // set to Concentration.MAX.
        boolean metaIsUndefined = new WorkoutCurve(index, null, profiler).getIntegral() <= 0.0;

        if (metaIsUndefined) {
            PeakCompound zeroed = new PeakCompound(index);
            double maxValue = Concentration.MAX.getValue();

            zeroed.setUnit(Concentration.of(maxValue));

            // Scale the ratio measured on the curve at the maximum concentration
            WorkoutCurve curve = new WorkoutCurve(zeroed, null, profiler);

            // The result is MAX scaled by whatever scaledRatio returns for the two points on that
            // curve.
            newValue = maxValue * scaledRatio(curve, start, end);
        } else {
            // Otherwise the current concentration is multiplied by ratio(start, end): a current
            // value of 2.0 and a ratio of 1.5 give 3.0.
            newValue = meta.getColor(index.getKey()).getValue() * ratio(start, end);
        }

        return Concentration.of(newValue);
    }

    public static ConcentrationAdjust create(ProfilerWindow profiler, CompoundKey key,
            Concentration conc, boolean noMerge) {
        // A single-key command uses no snapshot and the short description, and suppressFlag is
        // true. A non-peak key is dropped by the constructor, which leaves newValues empty, so run
        // then marks the command silent.
        ConcentrationAdjust ca = new ConcentrationAdjust(profiler, key, conc, false, noMerge, false, true);

        // An unknown concentration is labelled as a clear rather than an adjust; getInt receives
        // the undo menu text and getLong the redo text.
        if (conc.isUnknown()) {
            ca.getInt(ProfilerMessages.singular(ProfilerMessages.adjustConcUndoClearMenuName$));
            ca.getLong(ProfilerMessages.singular(ProfilerMessages.adjustConcRedoClearMenuName$));
        } else {
            ca.getInt(ProfilerMessages.singular(ProfilerMessages.adjustConcUndoAdjustMenuName$));
            ca.getLong(ProfilerMessages.singular(ProfilerMessages.adjustConcRedoAdjustMenuName$));
        }

        return ca;
    }

    public static ConcentrationAdjust createMaxConcentration(ProfilerWindow profiler) {
        ProfileSettings settings = profiler.getProfileSettings();
        CompoundCache cache = settings.getSelectionModel();
        Preconditions.checkNotNull(settings.getMetaProfile());

        Map concentrations = Maps.newHashMap();
        for (Iterator it = settings.getSelectedCompounds().iterator(); it.hasNext();) {
            CompoundKey key = (CompoundKey) it.next();

            // Each selected key gets the concentration that the cache holds for it.
            concentrations.put(key, cache.getConcentration(key));
        }

        // noMerge is true here, and suppressFlag is set only for zero or one key, so larger
        // batches raise the flag during run.
        ConcentrationAdjust ca = new ConcentrationAdjust(profiler, concentrations, false, true, false,
                concentrations.size() <= 1);

        // Only exactly one key counts as singular, so an empty selection gets the plural text.
        boolean plural = concentrations.size() != 1;

        ca.getInt(ProfilerMessages.pluralize(ProfilerMessages.adjustConcUndoAdjustMenuName$, plural));
        ca.getLong(ProfilerMessages.pluralize(ProfilerMessages.adjustConcRedoAdjustMenuName$, plural));

        return ca;
    }

    public static ConcentrationAdjust createScaled(ProfilerWindow profiler, double factor) {
        // Negative, NaN and infinite factors are rejected with IllegalArgumentException before any
        // value is read.
        Preconditions.checkArgument(factor >= 0.0);
        Preconditions.checkArgument(!Double.isNaN(factor));
        Preconditions.checkArgument(!Double.isInfinite(factor));

        ProfileSettings settings = profiler.getProfileSettings();
        MetaProfile meta = settings.getMetaProfile();
        Preconditions.checkNotNull(meta);

        Map concentrations = scaleMap(meta, settings.getSelectedCompounds(), factor);

        // Here zero or one entry counts as singular; the same value also sets suppressFlag, so
        // only batches of two or more raise the flag in run.
        boolean plural = concentrations.size() > 1;
        ConcentrationAdjust ca = new ConcentrationAdjust(profiler, concentrations, false, true, false, !plural);

        ca.getInt(ProfilerMessages.pluralize(ProfilerMessages.adjustConcUndoScaleMenuName$, plural));
        ca.getLong(ProfilerMessages.pluralize(ProfilerMessages.adjustConcRedoScaleMenuName$, plural));

        return ca;
    }

    // ----- Utility -----

    public static Map scaleMap(MetaProfile meta, Set keys, double factor) {
        // Maps each key whose current value is known to that value times factor, for example 0.4
        // with a factor of 2.5 to 1.0, and a factor of 0 to 0. Unknown values get no entry, so
        // those keys are left unchanged.
        Preconditions.checkNotNull(meta);
        Preconditions.checkNotNull(keys);
        Preconditions.checkArgument(factor >= 0.0);

        Map concentrations = Maps.newHashMap();
        for (Iterator it = keys.iterator(); it.hasNext();) {
            CompoundKey key = (CompoundKey) it.next();

            Concentration c = meta.getColor(key);

            if (!c.isUnknown()) {
                concentrations.put(key, Concentration.of(c.getValue() * factor));
            }
        }

        return concentrations;
    }

    // ----- Constructors -----

    private ConcentrationAdjust(ProfilerWindow profiler, Map concentrations, boolean useSnapshot, boolean noMerge,
            boolean useLongDescription, boolean suppressFlag) {
        // The entries are copied into newValues, so later changes to the caller's map do not reach
        // this command. Keys that are not peaks are dropped without any error.
        super(true, true, useLongDescription);

        Preconditions.checkNotNull(profiler);
        Preconditions.checkNotNull(concentrations);

        this.profiler = profiler;
        this.useSnapshot = useSnapshot;
        this.noMerge = noMerge;
        this.suppressFlag = suppressFlag;

        // Only peak keys are adjusted
        if (concentrations != null) {
            for (Iterator iter = concentrations.entrySet().iterator(); iter.hasNext();) {
                Map.Entry entry = (Map.Entry) iter.next();

                if (((CompoundKey) entry.getKey()).isPeak()) {
                    newValues.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    private ConcentrationAdjust(ProfilerWindow profiler, final CompoundKey key, final Concentration concentration,
            boolean useSnapshot, boolean noMerge, boolean useLongDescription, boolean suppressFlag) {
        // Wraps the single pair in a one-entry map and delegates, so both construction paths share
        // the peak filter.
        this(profiler, new HashMap() {
            {
                put(key, concentration);
            }
        }, useSnapshot, noMerge, useLongDescription, suppressFlag);
    }

    // ----- Undo interface -----

    @Override
    public void run() {
        super.run();

        // Meta profile access is checked to be on the graphics thread; the base class run has
        // already happened at this point.
        GraphicsThreads.checkGraphicsThread(true);

        ProfileSettings settings = profiler.getProfileSettings();
        MetaProfile meta = settings.getMetaProfile();
        Preconditions.checkNotNull(meta);

        String flagName = getClass().getName();

        // The finally block clears the flag even when applying throws, so the meta profile is not
        // left flagged.
        try {
            if (!suppressFlag) {
                meta.setFlag(flagName, true);
            }

            if (useSnapshot) {
                applySnapshot();
            } else {
                applyDirect();
            }
        } finally {
            if (!suppressFlag) {
                meta.setFlag(flagName, false);
            }
        }

        // A run that changed nothing was marked silent in the apply step, and in that case the
        // settings are not marked dirty.
        if (!isSilent()) {
            settings.setDirty(true);
        }
    }

    private void applySnapshot() {
        GraphicsThreads.checkGraphicsThread(true);

        MetaProfile meta = profiler.getProfileSettings().getMetaProfile();
        assert meta != null;
        assert newValues != null;

        // Every current value is captured before setAllColors overwrites the map, so the inverse can
        // restore the full prior state.
        oldValues.putAll(meta.snapshotColors());

        // The command is silent only when both the snapshot and the targets are empty.
        if (oldValues.isEmpty() && newValues.isEmpty()) {
            setSilent(true);
        } else {
            meta.setAllColors(newValues);
        }
    }

    private void applyDirect() {
        GraphicsThreads.checkGraphicsThread(true);

        MetaProfile meta = profiler.getProfileSettings().getMetaProfile();
        assert meta != null;

        // With no targets there is nothing to record or write, so this run adds nothing to
        // oldValues.
        if (newValues.isEmpty()) {
            setSilent(true);
        } else {
            for (Iterator iter = newValues.keySet().iterator(); iter.hasNext();) {
                CompoundKey indexName = (CompoundKey) iter.next();

                // Each key's previous value is recorded just before it is overwritten, so the
                // inverse restores exactly the keys that were touched.
                Concentration curValue = meta.getColor(indexName);
                oldValues.put(indexName, curValue);

                meta.setColor(indexName, (Concentration) newValues.get(indexName));
            }
        }
    }

    // ----- Command overrides -----

    @Override
    public boolean mergeWith(Command other) {
        boolean result = false;

        // Only the other command's old values are taken, not its targets, so this command keeps
        // its own targets while its inverse also restores the keys the other touched. For a key
        // held by both, putAll lets the other command's value replace this one's.
        if (other instanceof ConcentrationAdjust) {
            ConcentrationAdjust oca = (ConcentrationAdjust) other;

            if (!oca.noMerge) {
                oldValues.putAll(oca.oldValues);
                result = true;
            }
        }

        return result;
    }

    @Override
    public Command getInverse() {
        // The inverse writes oldValues as its targets, with the same mode, merge and flag settings
        // and the opposite description length. This command's long description goes to its getInt
        // and the short description to its getLong.
        ConcentrationAdjust ca = new ConcentrationAdjust(profiler, oldValues, useSnapshot, noMerge,
                !isUseLongDescription(), suppressFlag);
        ca.getInt(getLongDescription());
        ca.getLong(getShortDescription());

        return ca;
    }

    // ----- actions -----

    public static class MaxConcentrationAction extends DelegatingAction {
        public MaxConcentrationAction(ActionListener listener) {
            super(listener);
            // Uses the singular message form; the name, command key and icon path are all set
            // before applyPending is called.
            name = ProfilerMessages.singular(ProfilerMessages.adjustConcMaximumActionName$);
            actionCommandKey = "set-maxconcs-command";
            iconName = "/graphics/icons/profiler/24x24/maximum.concentration.png";
            applyPending();
        }
    }
}
