package bratenia.ccma.edit.undo;

import bratenia.ccma.application.ParameterRanges;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.model.compound.RegionCompound;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.compound2.SelectionController;
import bratenia.util.command.Command;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;
import bratenia.util.expression.Expression;
import bratenia.util.range.DoubleRange;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A command that sets the lower and upper bounds of one or more cluster ranges.
 *
 * @see #createFromValues(CustomizerController, Map, boolean)
 */
public final class RegionClusterEdit extends SimpleCommand
{

    /**
     * The customizer controller to access data for this tab
     */
    private final CustomizerController document;

    /**
     * The new cluster ranges. Keys are the cluster indices and values are the lower and upper bounds as expressions.
     */
    public final Map newValues;

    /**
     * The saved cluster range bounds before the edit was executed.
     */
    public final Map oldValues = new HashMap();

    /**
     * Whether the edit originated from interactive input; see {@link #mergeWith(Command)}.
     */
    private final boolean interactive;

    // STATIC FUNCTIONS

    /**
     * Creates a command to change the cluster ranges. Numeric bounds outside the ppm range are clamped into it.
     *
     * @param document
     *            the current data customizer context, must not be null.
     * @param values
     *            the cluster indices mapped to arrays of two expressions, the lower and the upper bound.
     * @param interactive
     *            whether the edit originated from interactive input.
     * @return the command, never null.
     */
    public static Command createFromValues(final CustomizerController document, final Map values, final boolean interactive)
    {
        // Strict is false, so numeric bounds outside the ppm range are clamped into it rather than
        // dropped.
        return new RegionClusterEdit(document, values, false, interactive, false);
    }

    /**
     * Creates a command to change the cluster ranges to the given numeric ranges.
     *
     * @param document
     *            the current data customizer context, must not be null.
     * @param ranges
     *            the cluster indices mapped to their new ranges, must not be null.
     * @param strict
     *            true to drop ranges with end points outside the ppm range, false to clamp them into it.
     * @param interactive
     *            whether the edit originated from interactive input.
     * @return the command, never null.
     */
    public static Command createFromRanges(final CustomizerController document, final Map ranges, final boolean strict, final boolean interactive)
    {
        // Every value must be a DoubleRange. Its bounds become constant expressions.
        final Map expressions = new HashMap();
        for (final Object key : ranges.keySet())
        {
            final DoubleRange range = (DoubleRange) ranges.get(key);
            expressions.put(key, new Expression[] { Expression.fromNumber(range.getLower()), Expression.fromNumber(range.getUpper()) });
        }
        return new RegionClusterEdit(document, expressions, strict, interactive, false);
    }

    /**
     * Creates an edit that shifts the given clusters by the horizontal distance between two chart points, converted to ppm.
     * Each range becomes <code>[lower-shift, upper-shift]</code>, where <code>shift</code> is the ppm equivalent of
     * <code>chartStop.getX()-chartStart.getX()</code>. Ranges whose end points leave the ppm range are dropped.
     *
     * @param document
     *            the current data customizer context, must not be null, and must show a cluster compound.
     * @param clusters
     *            the cluster indices to shift, must not be null.
     * @param chartStart
     *            the chart point where the drag started, must not be null.
     * @param chartStop
     *            the chart point where the drag finished, must not be null.
     * @param interactive
     *            whether the edit originated from interactive input.
     * @return the command, never null.
     * @throws java.lang.NullPointerException
     *             if <code>document</code> or <code>clusters</code> is null, or if no cluster compound is shown.
     */
    public static RegionClusterEdit createOffset(final CustomizerController document, final Set clusters, final Point2D chartStart, final Point2D chartStop, final boolean interactive)
    {
        Preconditions.checkNotNull(document);
        Preconditions.checkNotNull(clusters);
        // translate the drag distance into a ppm shift of the cluster ranges
        final SelectionController selection = document.getCompoundNavigator();
        final FourierSpectrum spectrum = selection.getSpectrum();
        final RegionCompound regions = selection.getClusterCompound();
        Preconditions.checkNotNull(regions);
        final double deltaPx = chartStop.getX() - chartStart.getX();
        // The horizontal drag in chart points is converted to a ppm distance. Vertical movement is
        // ignored.
        final double deltaPPM = spectrum.convertScaleInverse(FrequencyUnit.PTS, FrequencyUnit.PPM, deltaPx);
        final Map map = Maps.newHashMap();
        for (final Integer cluster : (Set<Integer>) clusters)
        {
            final DoubleRange clusterRange = regions.rangeAt(cluster);
            // Both bounds move by the same ppm amount. Example: [1.0, 2.0] with deltaPPM 0.1
            // becomes [0.9, 1.9].
            final double lower = clusterRange.getLower() - deltaPPM;
            final double upper = clusterRange.getUpper() - deltaPPM;
            map.put(cluster, new Expression[] { Expression.parse(Double.toString(lower)), Expression.parse(Double.toString(upper)) });
        }
        // Strict is true, so a shifted range that leaves the ppm range is dropped and that cluster
        // keeps its old range.
        return new RegionClusterEdit(document, map, true, interactive, false);
    }

    // Instance functions

    /**
     * Creates a new cluster range edit whereby each given cluster is given the corresponding range in <code>values</code>. The existing
     * ranges are saved at execution time for the undo-edit.
     *
     * @param document
     *            the CustomizerController document context of the current tab. Must not be null.
     * @param values
     *            the cluster indices mapped to arrays of two expressions, the lower and the upper bound.
     * @param strict
     *            <code>true</code> drops ranges whose numeric end points fall outside the ppm range. <br>
     *            <code>false</code> clamps numeric end points into the ppm range. <br>
     *            null keeps all ranges unchanged.
     * @param interactive
     *            whether the edit originated from interactive input.
     * @param silent
     *            indicates whether the edit should start silent.
     */
    private RegionClusterEdit(final CustomizerController document, final Map values, final Boolean strict, final boolean interactive, final boolean silent)
    {
        super(true, true, silent);

        Preconditions.checkNotNull(document);
        this.document = document;
        this.interactive = interactive;

        // Validate the ranges and copy them into the internal map
        newValues = new HashMap();
        // When clamping, the expressions are written back into the caller's arrays in place. Each
        // array must hold at least two entries, lower first.
        for (final Object key : values.keySet())
        {
            final Expression[] range = (Expression[]) values.get(key);
            boolean fail = false;
            // A null strict is used only by the inverse, so saved old ranges are restored exactly
            // as they were.
            if (strict == null)
            {
                // ignore any checks
            }
            else if (!strict)
            {
                // force numeric end points into the ppm range
                for (int index = 0; index < range.length; index++)
                {
                    if (!range[index].hasVariables())
                    {
                        final double pos = ParameterRanges.ppmRange.clamp(range[index].evaluateSafe());
                        range[index] = Expression.fromNumber(pos);
                    }
                }
            }
            else if (range[0].hasVariables() || range[1].hasVariables())
            {
                // ignore checks with variable arguments
            }
            else
            {
                // drop the range if an end point lies outside the ppm range
                final boolean inBoundsLower = ParameterRanges.ppmRange.contains(range[0].evaluateSafe());
                final boolean inBoundsUpper = ParameterRanges.ppmRange.contains(range[1].evaluateSafe());
                fail = !inBoundsLower || !inBoundsUpper;
            }
            // In strict mode a range with either end outside the ppm range is left out. That
            // cluster is then not touched by run().
            if (!fail)
            {
                newValues.put(key, range);
            }
        }
        // Pluralization counts the ranges that survived validation, not the ranges passed in.
        final boolean multiple = newValues.size() > 1;
        getInt(Messages.pluralize(Messages.adjustRegionClusterUndoMenuName$, multiple));
        getLong(Messages.pluralize(Messages.adjustRegionClusterRedoMenuName$, multiple));
    }

    /** {@inheritDoc} */
    @Override
    public void run()
    {
        super.run();
        GraphicsThreads.checkGraphicsThread(true);
        // save the old cluster ranges, apply the new ones and notify the rest of the system
        final SelectionController selection = document.getCompoundNavigator();
        final RegionCompound clusters = selection.getClusterCompound();
        for (final Object key : newValues.keySet())
        {
            // The old bounds are saved before replace() and overwritten on every run. The inverse
            // therefore restores the state from the latest run.
            final Expression[] oldRange = new Expression[] { clusters.getLower((Integer) key), clusters.getUpper((Integer) key) };
            oldValues.put(key, oldRange);
            final Expression[] newRange = (Expression[]) newValues.get(key);
            clusters.replace((Integer) key, newRange[0], newRange[1]);
        }
        // One change notification follows all replacements, not one per cluster.
        selection.setModified(true);
    }

    /**
     * Merges any non-interactive cluster range edit into this one.
     */
    @Override
    public boolean mergeWith(final Command command)
    {
        // A non-interactive edit is absorbed without taking over its values. This edit keeps its
        // own newValues and oldValues.
        return command instanceof RegionClusterEdit
                && !((RegionClusterEdit) command).interactive;
    }

    /** {@inheritDoc} */
    @Override
    public Command getInverse()
    {
        // The inverse reuses this edit's interactive flag. Its start-silent flag is the negation
        // of this edit's isUseLongDescription() flag.
        return new RegionClusterEdit(document, oldValues, null, interactive, !isUseLongDescription());
    }

}
