package bratenia.ccma.edit.undo;

import bratenia.ccma.application.ParameterRanges;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.cluster.AbstractPeakCompound;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.compound2.SelectionController;
import bratenia.util.Strings;
import bratenia.util.command.Command;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;
import bratenia.util.expression.Expression;
import bratenia.util.range.DoubleRange;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.awt.event.ActionListener;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * An edit of the transform window bounds of the clusters of a peak compound.
 */
public final class TransformEdit extends SimpleCommand
{

    /**
     * Half the width, in ppm, of a default transform window around a cluster center.
     */
    public static final double tolerance;
    static
    {
        // The default window is [center - tolerance, center + tolerance].
        tolerance = ParameterRanges.halfWindowMin;
    }

    /**
     * The customizer controller to access data for this tab
     */
    private final CustomizerController document;

    /**
     * The peak compound to which we will apply this transform edit
     */
    private final PeakCompound transformData;

    /**
     * The transform window bounds saved before the edit was executed.
     */
    private final Map oldLow, oldHigh;

    /**
     * The target transform window bounds.
     */
    private final Map newLow, newHigh;

    /**
     * When true, this edit is not merged into another edit; see {@link #mergeWith(Command)}.
     */
    private final boolean suppressMerge;

    /**
     * The status bar message shown when the edit runs, or null for none.
     */
    private String statusMessage;

    // STATIC INITIALIZERS

    /**
     * Static constructor alternative for a single-valued transform edit option.
     *
     * @param document
     *            the current data customizer context, must not be null.
     * @param transformData
     *            the peak compound to affect, must not be null.
     * @param index
     *            the cluster to affect, must be non-negative.
     * @param normalEdit
     *            the new lower bound to give the transform window. Null means do not change the value.
     * @param sampleEdit
     *            the new upper bound to give the transform window. Null means do not change the value.
     * @param silent
     *            when true, the created edit is not merged into another edit.
     * @return a command whereby the given transformData will have new transform bounds. If both <tt>normalEdit</tt> and <tt>sampleEdit</tt> are infinite, the message will indicate
     *         that the transform was cleared.
     */
    public static TransformEdit createSingle(final CustomizerController document, final PeakCompound transformData, final int index, final Expression normalEdit, final Expression sampleEdit,
            final boolean silent)
    {
        Preconditions.checkNotNull(document);
        Preconditions.checkNotNull(transformData);
        Preconditions.checkArgument(index >= 0);
        // A missing key leaves that bound unchanged. A null expression therefore adds no entry.
        final Map lowerEdit = Maps.newHashMap(); // can be a single entry map
        if (normalEdit != null)
        {
            lowerEdit.put(index, normalEdit);
        }
        final Map upperEdit = Maps.newHashMap(); // can be a single entry map
        if (sampleEdit != null)
        {
            upperEdit.put(index, sampleEdit);
        }
        // The clear message is used only when both bounds are given and both evaluate to infinity.
        // One infinite bound counts as an adjustment.
        final boolean isSnap = normalEdit != null && sampleEdit != null && Double.isInfinite(normalEdit.evaluateSafe()) && Double.isInfinite(sampleEdit.evaluateSafe());
        final String clearMsg = isSnap ? Messages.singular(Messages.adjustTransformClearStatusBarMsg$) : Messages.singular(Messages.adjustTransformAdjustStatusBarMsg$);
        final TransformEdit transformEdit = new TransformEdit(document, transformData, lowerEdit, upperEdit, clearMsg, silent, false);
        transformEdit.getInt(Messages.singular(Messages.adjustTransformWindowsUndoMenuName$));
        transformEdit.getLong(Messages.singular(Messages.adjustTransformWindowsRedoMenuName$));
        return transformEdit;
    }

    /**
     * Creates an edit that shifts one bound of the transform window of the sole selected cluster.
     *
     * @param document
     *            the current data customizer context, must not be null. Must show a peak compound and have a sole selected cluster.
     * @param xShift
     *            the horizontal shift in chart points.
     * @param upperEdit
     *            true to shift the upper bound, which stays at or above the cluster center; false to shift the lower bound, which stays at or below it.
     * @param silent
     *            when true, the created edit is not merged into another edit.
     * @return an edit that shifts the transform window bound, without a status message.
     */
    public static TransformEdit createShifted(final CustomizerController document, final double xShift, final boolean upperEdit, final boolean silent)
    {
        Preconditions.checkNotNull(document);
        final SelectionController selection = document.getCompoundNavigator();
        final Compound compound = selection.getCompound();

        Preconditions.checkNotNull(compound);
        Preconditions.checkState(compound.isPeak());
        final PeakCompound peaks = (PeakCompound) compound;
        final int index = selection.getSoleClusterIndex();
        assert index >= 0;
        // xShift is negated before conversion to ppm, so a positive chart shift gives the ppm
        // shift of -xShift.
        final double shiftPPM = selection.getSpectrum().convertScaleInverse(FrequencyUnit.PTS, FrequencyUnit.PPM, -xShift);

        final DoubleRange range = peaks.rangeAt(index);
        final double centerPos = peaks.midpoint(index);

        Expression lower = null;
        Expression upper = null;
        if (upperEdit)
        {
            // The upper bound never drops below the cluster center. Example: upper 3.2, shift
            // -0.5, center 3.0 gives max(2.7, 3.0) = 3.0.
            final double upperValue = Math.max(range.getUpper() + shiftPPM, centerPos);
            upper = Expression.fromNumber(upperValue);
        }
        else
        {
            // The lower bound never rises above the cluster center.
            final double lowerValue = Math.min(range.getLower() + shiftPPM, centerPos);
            lower = Expression.fromNumber(lowerValue);
        }

        final TransformEdit edit = createSingle(document, peaks, index, lower, upper, silent);
        // createSingle always sets a message, so it is cleared here afterwards.
        edit.statusMessage = null; // a shift shows no status message
        return edit;
    }

    /**
     * Generates an edit that clears all the transform windows of the shown peak compound.
     * <p/>
     * The edit sets all lower bounds to negative infinity and all upper bounds to positive infinity.
     *
     * @param document
     *            the current data customizer context, must not be null.
     * @return a command whereby all transform windows of the shown peak compound will be cleared.
     */
    public static TransformEdit createClearAll(final CustomizerController document)
    {
        Preconditions.checkNotNull(document);
        final Compound compound = document.getCompoundNavigator().getCompound();
        Preconditions.checkNotNull(compound);
        Preconditions.checkState(compound.isPeak());
        final PeakCompound transformData = (PeakCompound) compound;
        final int countClusters = transformData.size();
        final Map lowerEdit = Maps.newHashMap(); // can be a single entry map
        final Map upperEdit = Maps.newHashMap(); // can be a single entry map
        // Every cluster index from 0 to size()-1 gets infinite bounds, which clears its window.
        for (int index = 0; index < countClusters; index++)
        {
            lowerEdit.put(index, Expression.NEGATIVE_INFINITY);
            upperEdit.put(index, Expression.POSITIVE_INFINITY);
        }
        // The suppressMerge flag is true, so another edit never absorbs this clear-all edit.
        final TransformEdit transformEdit = new TransformEdit(document, transformData, lowerEdit, upperEdit, Messages.plural(Messages.adjustTransformClearAllStatusBarMsg$), true, false);
        transformEdit.getInt(Messages.clearTransformWindowsUndoMenuName$);
        transformEdit.getLong(Messages.clearTransformWindowsRedoMenuName$);
        return transformEdit;
    }

    /**
     * Generates an edit that clears the transform windows of the selected clusters.
     *
     * @param document
     *            the current data customizer context, must not be null.
     * @return a command whereby the transform windows of the selected clusters will be cleared.
     * @throws java.lang.IllegalArgumentException
     *             if <tt>document</tt> is null.
     */
    public static TransformEdit createClearSelected(final CustomizerController document)
    {
        if (document == null)
        {
            throw new IllegalArgumentException("received null argument");
        }
        final SelectionController selection = document.getCompoundNavigator();
        final Compound compound = selection.getCompound();

        Preconditions.checkNotNull(compound);
        Preconditions.checkState(compound.isPeak());

        final PeakCompound transformData = (PeakCompound) compound;
        // A TreeSet visits the selected cluster indices in ascending order.
        final TreeSet selected = new TreeSet(selection.getSelectedClusters());
        assert selected.size() > 0;

        final Map lowerEdit = Maps.newHashMap();
        final Map upperEdit = Maps.newHashMap();
        for (final Integer index : (TreeSet<Integer>) selected)
        {
            lowerEdit.put(index, Expression.NEGATIVE_INFINITY);
            upperEdit.put(index, Expression.POSITIVE_INFINITY);
        }
        // The message is plural for any count other than one, including zero.
        final TransformEdit transformEdit = new TransformEdit(document, transformData, lowerEdit, upperEdit, Messages.pluralize(Messages.adjustTransformClearStatusBarMsg$, selected.size() != 1),
                true, false);
        transformEdit.getInt(Messages.clearTransformWindowsUndoMenuName$);
        transformEdit.getLong(Messages.clearTransformWindowsRedoMenuName$);
        return transformEdit;
    }

    /**
     * Generates an edit that sets all transform windows of the shown peak compound to their defaults.
     *
     * @param document
     *            the current data customizer context, must not be null.
     * @return a command whereby every cluster gets a default transform window around its current center.
     */
    public static TransformEdit createDefaultAll(final CustomizerController document)
    {
        Preconditions.checkNotNull(document);
        final Compound compound = document.getCompoundNavigator().getCompound();

        Preconditions.checkNotNull(compound);
        Preconditions.checkState(compound.isPeak());

        final PeakCompound transformData = (PeakCompound) compound;
        final int countClusters = transformData.size();

        final Map lowerEdit = Maps.newHashMap();
        final Map upperEdit = Maps.newHashMap();
        for (int index = 0; index < countClusters; index++)
        {
            final double center = transformData.midpoint(index);
            // Each window is rebuilt from the cluster's current center, not from its old window.
            final DoubleRange range = toRange(center);
            lowerEdit.put(index, Expression.parse(Double.toString(range.getLower())));
            upperEdit.put(index, Expression.parse(Double.toString(range.getUpper())));
        }
        final TransformEdit transformEdit = new TransformEdit(document, transformData, lowerEdit, upperEdit, Messages.pluralize(Messages.adjustTransformAdjustStatusBarMsg$, countClusters != 1),
                true, false);
        transformEdit.getInt(Messages.plural(Messages.defaultTransformWindowsUndoMenuName$));
        transformEdit.getLong(Messages.plural(Messages.defaultTransformWindowsRedoMenuName$));
        return transformEdit;
    }

    /**
     * Generates an edit that sets the transform windows of the selected clusters to their defaults.
     *
     * @param document
     *            the current data customizer context, must not be null.
     * @return a command whereby every selected cluster gets a default transform window around its current center.
     * @throws java.lang.NullPointerException
     *             if <tt>document</tt> is null or no compound is shown.
     * @throws java.lang.IllegalStateException
     *             if the shown compound is not a peak compound.
     */
    public static TransformEdit createDefaultSelected(final CustomizerController document)
    {
        Preconditions.checkNotNull(document);
        final SelectionController selection = document.getCompoundNavigator();
        final Compound compound = selection.getCompound();

        Preconditions.checkNotNull(compound);
        Preconditions.checkState(compound.isPeak());
        final PeakCompound transformData = (PeakCompound) compound;

        final Map lowerEdit = Maps.newHashMap();
        final Map upperEdit = Maps.newHashMap();
        final Set selected = selection.getSelectedClusters();
        for (final Integer index : (Set<Integer>) selected)
        {
            final double center = transformData.midpoint(index);
            final DoubleRange range = toRange(center);
            lowerEdit.put(index, Expression.parse(range.getLower().toString()));
            upperEdit.put(index, Expression.parse(range.getUpper().toString()));
        }
        final TransformEdit transformEdit = new TransformEdit(document, transformData, lowerEdit, upperEdit, Messages.pluralize(Messages.adjustTransformAdjustStatusBarMsg$, selected.size() != 1),
                true, false);
        transformEdit.getInt(Messages.plural(Messages.defaultTransformWindowsUndoMenuName$));
        transformEdit.getLong(Messages.plural(Messages.defaultTransformWindowsRedoMenuName$));
        return transformEdit;
    }

    /**
     * Computes the default transform window around a center.
     *
     * @param center
     *            the cluster center, in PPM.
     * @return the range <code>[center-tolerance, center+tolerance]</code>.
     */
    public static DoubleRange toRange(final double center)
    {
        // Example: center 3.0 gives [3.0 - tolerance, 3.0 + tolerance].
        final double lower = center - tolerance;
        final double upper = center + tolerance;
        return new DoubleRange(lower, upper);
    }

    // CONSTRUCTORS

    /**
     * Constructs a new transform edit.
     *
     * @param document
     *            the current data customizer context, must not be null.
     * @param transformData
     *            the transform data to modify, must not be null.
     * @param lower
     *            the mapping of cluster indices to their new lower transform bound. Must not be null.
     * @param upper
     *            the mapping of cluster indices to their new upper transform bound. Must not be null.
     * @param statusMsg
     *            the status bar message shown when the edit runs. Can be blank for none.
     * @param suppressMerge
     *            when true, this edit is not merged into another edit.
     * @param silent
     *            indicates whether the edit should start silent.
     */
    private TransformEdit(final CustomizerController document, final PeakCompound transformData, final Map lower, final Map upper, final String statusMsg, final boolean suppressMerge,
            final boolean silent)
    {
        super(true, true, silent);

        Preconditions.checkNotNull(document);
        Preconditions.checkNotNull(transformData);
        Preconditions.checkNotNull(lower);
        Preconditions.checkNotNull(upper);

        oldLow = Maps.newHashMap();
        oldHigh = Maps.newHashMap();

        // map with integer keys, and values being the target bounds

        statusMessage = Strings.isBlank(statusMsg) ? null : statusMsg;
        this.document = document;
        this.transformData = transformData;
        // The target maps are copied, so later changes to the caller's maps do not affect this
        // edit.
        newLow = Maps.newHashMap(lower);
        newHigh = Maps.newHashMap(upper);
        this.suppressMerge = suppressMerge;
    }

    // CONCRETE FUNCTIONS

    /** {@inheritDoc} */
    @Override
    public void run()
    {
        super.run();
        GraphicsThreads.checkGraphicsThread(true);
        boolean noop = true;
        // Save and apply the new low values
        for (final Object key : newLow.keySet())
        {
            // The old bound is saved even when it already equals the target, so the inverse covers
            // every key. The setter runs only when the value differs.
            final Expression low = ((AbstractPeakCompound) transformData).getClusterFloor((Integer) key);
            oldLow.put(key, low);
            final Expression newValue = (Expression) newLow.get(key);
            if (!low.equals(newValue))
            {
                transformData.setClusterFloor((Integer) key, newValue);
                noop = false;
            }
        }
        // Save and apply the new high values
        for (final Object key : newHigh.keySet())
        {
            final Expression high = ((AbstractPeakCompound) transformData).getClusterCeiling((Integer) key);
            oldHigh.put(key, high);
            final Expression newValue = (Expression) newHigh.get(key);
            if (!high.equals(newValue))
            {
                transformData.setClusterCeiling((Integer) key, newValue);
                noop = false;
            }
        }
        // The status message shows only when isUseLongDescription() is false.
        if (!isUseLongDescription() && !Strings.isBlank(statusMessage))
        {
            document.getStatusBar().setTextDelayed(statusMessage);
        }
        // an edit that changed nothing is silent
        setSilent(noop);
        if (!isSilent())
        {
            document.getCompoundNavigator().setModified(true);
        }
    }

    /**
     * Takes over the saved bounds of another transform edit, unless that edit suppresses merging.
     *
     * @param command
     *            the edit to merge into this one.
     * @return true if the given edit was merged in.
     */
    @Override
    public boolean mergeWith(final Command command)
    {
        boolean merged = false;
        if (command instanceof TransformEdit)
        {
            final TransformEdit other = (TransformEdit) command;
            if (!other.suppressMerge)
            {
                // putAll lets the other edit's saved bounds replace this edit's for shared keys. A
                // merged undo then restores the other edit's saved values.
                oldLow.putAll(other.oldLow);
                oldHigh.putAll(other.oldHigh);
                merged = true;
            }
        }
        return merged;
    }

    /** {@inheritDoc} */
    @Override
    public Command getInverse()
    {
        // The inverse carries the saved bounds, the same merge-suppression flag and the same
        // labels. It starts silent according to the flipped flag.
        final TransformEdit edit = new TransformEdit(document, transformData, oldLow, oldHigh, statusMessage, suppressMerge, !isUseLongDescription());
        edit.getInt(getLongDescription());
        edit.getLong(getShortDescription());
        return edit;
    }

    // ACTIONS

    /**
     * Action that clears all transform windows.
     */
    public static class ClearAllTransformAction extends DelegatingAction
    {

        /**
         * Instantiates the action.
         *
         * @param first
         *            the listener to delegate to.
         */
        public ClearAllTransformAction(final ActionListener first)
        {
            super(first);
            name = Messages.clearAllTransformWindowsActionName$;
            actionCommandKey = "clear-transforms-command";
            iconName = "/graphics/icons/customizer/24x24/clear.transforms.png";
            applyPending();
        }
    }

    /**
     * Action that clears the transform windows of the selected clusters.
     */
    public static class ClearSelectedTransformAction extends DelegatingAction
    {

        /**
         * Instantiates the action.
         *
         * @param first
         *            the listener to delegate to.
         */
        public ClearSelectedTransformAction(final ActionListener first)
        {
            super(first);
            name = Messages.clearSelectedTransformWindowsActionName$;
            actionCommandKey = "clear-selected-transforms-command";
            iconName = "/graphics/icons/customizer/24x24/clear.transforms.png";
            applyPending();
        }
    }

    /**
     * Action that sets all transform windows to their defaults.
     */
    public static class DefaultAllTransformAction extends DelegatingAction
    {

        /**
         * Instantiates the action.
         *
         * @param first
         *            the listener to delegate to.
         */
        public DefaultAllTransformAction(final ActionListener first)
        {
            super(first);
            name = Messages.defaultTransformWindowsAllActionName$;
            actionCommandKey = "all-default-transform-command";
            iconName = "/graphics/icons/customizer/24x24/create.transform.png";
            applyPending();
        }
    }

    /**
     * Action that sets the transform windows of the selected clusters to their defaults.
     */
    public static class DefaultSelectedTransformAction extends DelegatingAction
    {

        /**
         * Instantiates the action.
         *
         * @param first
         *            the listener to delegate to.
         */
        public DefaultSelectedTransformAction(final ActionListener first)
        {
            super(first);
            name = Messages.defaultTransformWindowsSelectedActionName$;
            actionCommandKey = "sel-default-transform-command";
            iconName = "/graphics/icons/customizer/24x24/create.transform.png";
            applyPending();
        }
    }

}
