package bratenia.ccma.edit.undo;

import bratenia.ccma.desktop.SpectrumHelper;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.Messages;
import bratenia.util.command.Command;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.awt.geom.Point2D;
import java.util.Map;
import java.util.Set;

/**
 * Runs up to three related sub-edits (peak centers, peak heights and peak widths) as a single command.
 * Depending on {@link #isUseLongDescription()} the sub-edits run in one order or in the reverse order.
 */

public abstract class CompoundEdit extends SimpleCommand
{

    // --- private instance variables ---

    /**
     * The customizer controller to access data for this tab
     */
    protected final CustomizerController document;

    /**
     * Whether the menu labels should be pluralized.
     */
    private final boolean multiple;

    /**
     * The sub-edit that handles the peak center edits, set when the edit runs.
     */
    private AdjustPeakCenters peaksEdit;

    /**
     * The sub-edit that handles the peak height edits, set when the edit runs.
     */
    private AdjustPeakHeights heightsEdit;

    /**
     * The sub-edit that handles the peak width edits, set when the edit runs.
     */
    private AdjustPeakWidths widthsEdit;

    // --- static initializers ---

    /**
     * Creates a compound edit that applies a drag from <code>referenceStart</code> to
     * <code>referenceStop</code> to the given peaks.
     *
     * @param document
     *            the customizer context of the data, must not be null.
     * @param compound
     *            the peaks to change, must not be empty.
     * @param referenceStart
     *            the start point of the drag, must not be null.
     * @param referenceStop
     *            the end point of the drag, must not be null.
     * @param setOutOfBounds
     *            the flag passed on to the sub-edits.
     * @return the compound edit, never null.
     */
    public static CompoundEdit createRange(final CustomizerController document, final SpectrumHelper.PointWeights compound, final Point2D referenceStart, final Point2D referenceStop,
            final boolean setOutOfBounds) {
        // Always returns a RangeEdit. Its constructor throws IllegalArgumentException for an empty
        // selection or a null point, and a null selection fails earlier, on its size() call.
        return new RangeEdit(document, compound, referenceStart, referenceStop, setOutOfBounds);
    }

    /**
     * Creates a compound edit from maps of new peak centers, peak heights and peak widths.
     *
     * @param document
     *            the customizer data context for the compound edit, must not be null.
     * @param peakValues
     *            the peak center edits. Can be null or empty, then no center edit is made.
     * @param heightValues
     *            the peak height edits. Can be null or empty, then no height edit is made.
     * @param widthValues
     *            the peak width edits. Can be null or empty, then no width edit is made.
     * @return the compound edit, never null.
     */
    public static CompoundEdit createMapped(final CustomizerController document, final Map peakValues,
            final Map heightValues, final Map widthValues) {
        // Any of the maps may be null. The undo labels are pluralized only when the union of all
        // key sets has more than one key.
        return new MapEdit(document, peakValues, heightValues, widthValues);
    }

    // --- constructor ---

    /**
     * Creates a new compound edit in the context of a customizer session. Sets up the default undo menu labels.
     *
     * @param document
     *            the customizer context of the data, must not be null.
     * @param multiple
     *            true if the labels should use the pluralized forms, false otherwise.
     * @param silent
     *            indicates whether the edit should start silent.
     */
    private CompoundEdit(final CustomizerController document, final boolean multiple, final boolean silent)
    {
        // The call to super must come first in a constructor, so the null check on the document
        // runs only after the base command is set up.
        super(true, true, silent);

        Preconditions.checkNotNull(document);

        // When multiple is true, both undo and redo labels use the plural form.
        getInt(Messages.pluralize(Messages.adjustPeaksUndoMenuName$, multiple));
        getLong(Messages.pluralize(Messages.adjustPeaksRedoMenuName$, multiple));

        this.document = document;
        this.multiple = multiple;
    }

    // --- member function implementations ---

    /** {@inheritDoc} */
    @Override
    public Command getInverse()
    {
        // The sub-edits are assigned only in run(), so before the first run every inverse part is
        // null. A sub-edit that was skipped stays null in the inverse.
        final AdjustPeakCenters peaksInverse = peaksEdit == null ? null : (AdjustPeakCenters) peaksEdit.getInverse();
        final AdjustPeakHeights heightsInverse = heightsEdit == null ? null : (AdjustPeakHeights) heightsEdit.getInverse();
        final AdjustPeakWidths widthsInverse = widthsEdit == null ? null : (AdjustPeakWidths) widthsEdit.getInverse();

        // The flipped isUseLongDescription() flag makes the snapshot run its sub-edits in the
        // opposite order to this edit. This way undo unwinds the widths, heights and centers in
        // reverse.
        return new Snapshot(document, multiple, peaksInverse, heightsInverse, widthsInverse, !isUseLongDescription());
    }

    /** {@inheritDoc} */
    @Override
    public boolean mergeWith(final Command command) {
        // A compound edit can only merge as a Snapshot. Every other subclass rejects merging by
        // throwing.
        throw new UnsupportedOperationException();
    }

    /** {@inheritDoc} */
    @Override
    public void run()
    {
        super.run();

        // The sub-edits change shared spectrum data, so they must run on the graphics thread.
        GraphicsThreads.checkGraphicsThread(true);

        // The two branches run the same three sub-edits in mirrored order. Keep them mirrored, or
        // an inverse would not undo the steps in reverse.
        if (isUseLongDescription())
        {
            // widths first, centers last

            widthsEdit = createWidthsEdit();
            if (widthsEdit != null)
            {
                widthsEdit.run();
            }
            heightsEdit = createHeightsEdit();
            if (heightsEdit != null)
            {
                heightsEdit.run();
            }
            peaksEdit = createPeaksEdit();
            if (peaksEdit != null)
            {
                peaksEdit.run();
            }
        }
        else
        {
            // centers first, widths last

            peaksEdit = createPeaksEdit();
            if (peaksEdit != null)
            {
                peaksEdit.run();
            }

            heightsEdit = createHeightsEdit();
            if (heightsEdit != null)
            {
                heightsEdit.run();
            }

            widthsEdit = createWidthsEdit();
            if (widthsEdit != null)
            {
                widthsEdit.run();
            }
        }
    }

    /**
     * Creates the peak center edit for this compound edit.
     *
     * @return the peak center edit, can be null to make no center edit.
     */
    protected abstract AdjustPeakCenters createPeaksEdit();

    /**
     * Creates the peak height edit for this compound edit.
     *
     * @return the peak height edit, can be null to make no height edit.
     */
    protected abstract AdjustPeakHeights createHeightsEdit();

    /**
     * Creates the peak width edit for this compound edit.
     *
     * @return the peak width edit, can be null to make no width edit.
     */
    protected abstract AdjustPeakWidths createWidthsEdit();

    /**
     * Applies a drag between two points to a set of selected peaks.
     * A height edit is generated in {@link #createHeightsEdit()} and
     * a center edit is generated in {@link #createPeaksEdit()}.
     * The call to {@link #createWidthsEdit()} returns null.
     */
    private static final class RangeEdit extends CompoundEdit
    {

        // --- private instance variables ---

        /**
         * The start point of the drag.
         */
        private final Point2D start;

        /**
         * The end point of the drag.
         */
        private final Point2D end;

        /**
         * The peaks to change.
         */
        private final SpectrumHelper.PointWeights selection;

        /**
         * The flag passed on to the sub-edits.
         */
        private final boolean inclusive;

        // --- constructors ---

        /**
         * Creates a new edit that applies a drag to the given peaks.
         *
         * @param document
         *            the customizer context of the data, must not be null.
         * @param selection
         *            the peaks to change, must not be null, and must have at least one item.
         * @param referenceStart
         *            the start point of the drag, must not be null.
         * @param referenceStop
         *            the end point of the drag, must not be null.
         * @param inclusive
         *            the flag passed on to the sub-edits.
         * @throws java.lang.IllegalArgumentException
         *             if <code>selection</code> is empty or a point is null.
         */
        private RangeEdit(final CustomizerController document, final SpectrumHelper.PointWeights selection, final Point2D referenceStart, final Point2D referenceStop,
                final boolean inclusive)
        {
            // selection.size() is read before the empty check, so pluralization counts the
            // selected peaks. A null selection throws NullPointerException here, not
            // IllegalArgumentException.
            super(document, selection.size() > 1, false);

            if (selection.isEmpty() || referenceStart == null || referenceStop == null)
            {
                throw new IllegalArgumentException();
            }

            start = referenceStart;
            end = referenceStop;
            this.selection = selection;
            this.inclusive = inclusive;
        }

        // --- member function implementations ---

        /** {@inheritDoc} */
        @Override
        protected AdjustPeakHeights createHeightsEdit()
        {
            return AdjustPeakHeights.ofRange(document, selection, start, end, inclusive);
        }

        /** {@inheritDoc} */
        @Override
        protected AdjustPeakCenters createPeaksEdit()
        {
            // The center edit needs only the selected peaks, not their weights.
            return AdjustPeakCenters.ofRange(document, selection.keySet(), start, end, inclusive);
        }

        /**
         * No-op.
         *
         * @return null.
         */
        @Override
        protected AdjustPeakWidths createWidthsEdit()
        {
            return null;
        }

    }

    /**
     * Applies maps of peak center, peak height and peak width edits.
     * Sub-edits are created in {@link #createHeightsEdit()}, {@link #createPeaksEdit()}, and {@link #createWidthsEdit()}.
     */
    private static final class MapEdit extends CompoundEdit
    {

        // --- private instance variables ---

        /**
         * The mapped peak center edits to perform
         */
        private final Map peakValues;

        /**
         * The mapped peak height edits to perform
         */
        private final Map heightValues;

        /**
         * The mapped peak width edits to perform
         */
        private final Map widthValues;

        // --- constructors ---

        /**
         * Creates a new compound edit from the given maps.
         *
         * @param document
         *            the customizer context of the data, must not be null.
         * @param peaks
         *            the peak center edits, can be null.
         * @param heights
         *            the peak height edits, can be null.
         * @param widths
         *            the peak width edits, can be null.
         */
        private MapEdit(final CustomizerController document, final Map peaks, final Map heights, final Map widths)
        {
            // Example: peaks {1}, heights {1}, widths {2} gives the union {1, 2}, so the labels
            // are plural. Maps with only key 1 give singular labels.
            super(document, hasMultipleKeys(peaks, heights, widths), false);

            // The maps are kept by reference. They are read only when run() creates the sub-edits.
            this.peakValues = peaks;
            this.widthValues = widths;
            this.heightValues = heights;
        }

        // --- private static functions

        /**
         * True iff the given maps have more than one unique key in the union
         * of their key-sets.
         *
         * @param maps
         *            the sequence of maps to search, may be null. Null elements are ignored.
         * @return True iff the given maps have more than one unique key in the union
         *         of their key-sets.
         */
        private static boolean hasMultipleKeys(final Map... maps)
        {
            final Set keys = Sets.newHashSet();
            if (maps != null)
            {
                for (final Map map : maps)
                {
                    if (map != null)
                    {
                        keys.addAll(map.keySet());
                    }
                }
            }
            // Duplicate keys across maps count once, so no keys or a single shared key gives
            // false.
            return keys.size() > 1;
        }

        // --- member function implementations ---

        /** {@inheritDoc} */
        @Override
        protected AdjustPeakHeights createHeightsEdit()
        {
            AdjustPeakHeights heightsEdit = null;
            // A null or empty map yields no height edit, so run() skips that step.
            if (heightValues != null && !heightValues.isEmpty())
            {
                heightsEdit = AdjustPeakHeights.ofAmplitudes(document, heightValues);
            }
            return heightsEdit;
        }

        /** {@inheritDoc} */
        @Override
        protected AdjustPeakCenters createPeaksEdit()
        {
            AdjustPeakCenters peaksEdit = null;
            if (peakValues != null && !peakValues.isEmpty())
            {
                peaksEdit = AdjustPeakCenters.ofCenters(document, peakValues);
            }
            return peaksEdit;
        }

        /** {@inheritDoc} */
        @Override
        protected AdjustPeakWidths createWidthsEdit()
        {
            AdjustPeakWidths widthsEdit = null;
            if (widthValues != null && !widthValues.isEmpty())
            {
                widthsEdit = AdjustPeakWidths.ofWidths(document, widthValues);
            }
            return widthsEdit;
        }
    }

    /**
     * A compound edit made of already created sub-edits. The inverse of a compound edit is a snapshot.
     */
    private static final class Snapshot extends CompoundEdit
    {

        // --- private instance variables

        /**
         * The peak center edit to maintain in this snapshot.
         */
        private final AdjustPeakCenters peaksEdit;

        /**
         * The peak height edit to maintain in this snapshot.
         */
        private final AdjustPeakHeights heightsEdit;

        /**
         * The peak width edit to maintain in this snapshot.
         */
        private final AdjustPeakWidths widthsEdit;

        // --- constructors ---

        /**
         * Creates a new compound edit snapshot for the given sub-edits and settings.
         *
         * @param document
         *            the customizer context of the data, must not be null.
         * @param multiple
         *            true if the labels should use the pluralized forms, false otherwise.
         * @param peakEdit
         *            the peak center edit to maintain in this snapshot, can be null.
         * @param amplitudeEdit
         *            the peak height edit to maintain in this snapshot, can be null.
         * @param rangeEdit
         *            the peak width edit to maintain in this snapshot, can be null.
         * @param silent
         *            indicates whether the edit should start silent.
         */
        private Snapshot(final CustomizerController document, final boolean multiple, final AdjustPeakCenters peakEdit,
                final AdjustPeakHeights amplitudeEdit, final AdjustPeakWidths rangeEdit, final boolean silent)
        {
            // The sub-edits are stored already built. The create methods hand back these same
            // instances on every run instead of making new ones.
            super(document, multiple, silent);
            peaksEdit = peakEdit;
            heightsEdit = amplitudeEdit;
            widthsEdit = rangeEdit;
        }

        // --- member function implementations ---

        /** {@inheritDoc} */
        @Override
        protected AdjustPeakHeights createHeightsEdit()
        {
            return heightsEdit;
        }

        /** {@inheritDoc} */
        @Override
        protected AdjustPeakCenters createPeaksEdit()
        {
            return peaksEdit;
        }

        /** {@inheritDoc} */
        @Override
        protected AdjustPeakWidths createWidthsEdit()
        {
            return widthsEdit;
        }

        /** {@inheritDoc} */
        @Override
        public boolean mergeWith(final Command command)
        {
            // When matches() holds, each pair of sub-edits is both null or both non-null, and
            // canMerge accepted it. A merge refusal after that is treated as a broken state.
            if (matches(command))
            {
                final Snapshot snapShot = (Snapshot) command;
                if (peaksEdit != null)
                {
                    // matches() has already guaranteed that the other snapshot has this sub-edit
                    // too.
                    assert snapShot.peaksEdit != null;
                    if (!peaksEdit.mergeWith(snapShot.peaksEdit))
                    {
                        throw new IllegalStateException();
                    }
                }
                if (heightsEdit != null)
                {
                    assert snapShot.heightsEdit != null;
                    if (!heightsEdit.mergeWith(snapShot.heightsEdit))
                    {
                        throw new IllegalStateException();
                    }
                }
                if (widthsEdit != null)
                {
                    assert snapShot.widthsEdit != null;
                    if (!widthsEdit.mergeWith(snapShot.widthsEdit))
                    {
                        throw new IllegalStateException();
                    }
                }
                return true;
            }

            return false;
        }

        /**
         * Whether the given command is a snapshot whose sub-edits can be merged into this one's.
         */
        private boolean matches(final Command command)
        {
            // For each of centers, heights and widths, the two snapshots must both lack that
            // sub-edit, or both have it with canMerge true. One present and one missing never
            // matches.
            boolean matches = false;
            if (command instanceof Snapshot)
            {
                final boolean canMergePeaks;
                final Snapshot snapShot = (Snapshot) command;
                if (peaksEdit == null && snapShot.peaksEdit == null)
                {
                    canMergePeaks = true;
                }
                else if (peaksEdit != null && snapShot.peaksEdit != null)
                {
                    canMergePeaks = peaksEdit.canMerge(snapShot.peaksEdit);
                }
                else
                {
                    canMergePeaks = false;
                }
                final boolean canMergeHeights;
                if (heightsEdit == null && snapShot.heightsEdit == null)
                {
                    canMergeHeights = true;
                }
                else if (heightsEdit != null && snapShot.heightsEdit != null)
                {
                    canMergeHeights = heightsEdit.canMerge(snapShot.heightsEdit);
                }
                else
                {
                    canMergeHeights = false;
                }
                final boolean canMergeWidths;
                if (widthsEdit == null && snapShot.widthsEdit == null)
                {
                    canMergeWidths = true;
                }
                else if (widthsEdit != null && snapShot.widthsEdit != null)
                {
                    canMergeWidths = widthsEdit.canMerge(snapShot.widthsEdit);
                }
                else
                {
                    canMergeWidths = false;
                }
                matches = canMergeHeights && canMergePeaks && canMergeWidths;
            }
            return matches;
        }

    }

}
