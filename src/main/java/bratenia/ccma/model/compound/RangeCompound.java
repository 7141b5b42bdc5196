package bratenia.ccma.model.compound;

import bratenia.ccma.application.ParameterRanges;
import bratenia.ccma.compound.CompoundVariables;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.chemistry.MolarityValue;
import bratenia.ccma.desktop.PeakUtils;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.util.GuiUtils;
import bratenia.util.expression.Expression;
import bratenia.util.expression.ExpressionParseException;
import bratenia.util.range.DoubleRange;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collection;

/**
 * A compound that is defined by ranges over a spectrum
 * 
 */
public class RangeCompound extends ListenableCompound
{
    /**
     * These are the values of the variables that can be used in functions
     */
    private CompoundVariables settings = new CompoundVariables();

    /** This is a cache. If the expressions don't change, we don't re-calculate them */
    private DoubleRange[] rangeCache = null;

    /**
     * Creates an empty RangeCompound
     */
    public RangeCompound()
    {}

    /**
     * Copy Constructor
     * @param compound The RangeCompound to duplicate
     */
    public RangeCompound(RangeCompound compound)
    {
        super(compound);
        settings = compound.settings;
    }

    /**
     * Sets the settings for the compound, null meaning no calculation. The
     * previous cache for the spectrum settings will be invalidated.
     */
    public final void setSpectrum(FourierSpectrum spectrum)
    {
        // The ranges are only cleared when the evaluation variables actually change.
        final CompoundVariables currentSettings = (spectrum == null) ? new CompoundVariables() : new CompoundVariables(spectrum);
        if (!GuiUtils.safeEquals(currentSettings, settings))
        {
            settings = currentSettings;
            resetRanges();
        }
    }

    /**
     * Access method for the calculation settings
     * 
     * @return The settings
     */
    public final CompoundVariables getVariables()
    {
        return settings;
    }

    /**
     * Calculates the range for a given cluster, limited to the ppm range. An Expression that fails to calculate
     * counts as 0; a range outside the ppm range becomes the empty range at 0.
     * 
     * @param cluster The peak cluster
     * @return The range
     */
    public final DoubleRange rangeAt(int cluster)
    {
        if (rangeCache == null)
            rangeCache = new DoubleRange[size()];
        if (rangeCache[cluster] == null)
        {
            Expression lower = getLower(cluster);
            double lowerExpr = 0.0;
            try
            {
                // The flags passed here differ from those in the peak evaluations. If either bound
                // fails to evaluate, it counts as 0.0.
                lowerExpr = lower.evaluateChecked(settings, false, false, true, true, true);
            }
            catch (ExpressionParseException ex) 
            {
            }
            Expression upper = getUpper(cluster);
            double upperExpr = 0.0;
            try
            {
                upperExpr = upper.evaluateChecked(settings, false, false, true, true, true);
            }
            catch (ExpressionParseException ex) 
            {
            }
            // The range is clipped to the ppm range. When there is no overlap, intersectWith
            // returns null, which becomes the empty range at 0.
            rangeCache[cluster] = new DoubleRange(lowerExpr, upperExpr).intersectWith(ParameterRanges.ppmRange);
            if (rangeCache[cluster] == null)
                rangeCache[cluster] = new DoubleRange(0, 0);

        }
        return rangeCache[cluster];
    }

    /**
     * {@inheritDoc} Resets just the ranges
     */
    @Override
    public final void insert(int index, Expression lower, Expression upper)
    {
        // Inserting shifts the cluster indices, so the whole range cache is discarded before the
        // lists change.
        rangeCache = null;
        super.insert(index, lower, upper);
    }

    /**
     * {@inheritDoc} Resets just the ranges
     */
    @Override
    public final void remove(int index)
    {
        rangeCache = null;
        super.remove(index);
    }

    /**
     * {@inheritDoc} Resets just the ranges
     */
    @Override
    public final void replace(int index, Expression lower, Expression upper)
    {
        // Replacing a bound leaves the indices unchanged, so only this cluster's cached range is
        // cleared.
        if (rangeCache != null)
            rangeCache[index] = null;
        super.replace(index, lower, upper);
    }

    /**
     * Finds the area under the compound's ranges. This takes the given waveforms into account.
     * 
     * @param waveforms An FourierSpectrum
     * @param baseline A baseline to subtract
     * @return molarity The area under the compound's range
     * @see FourierSpectrum#convertScale(FrequencyUnit,
     *      FrequencyUnit, double)
     */
    public final MolarityValue computeArea(FourierSpectrum waveforms, double[] baseline)
    {
        Preconditions.checkNotNull(waveforms);
        Preconditions.checkNotNull(waveforms.getFrequencyData());
        // If a baseline is given, it must have one entry per spectrum point so the same point
        // ranges apply to it.
        Preconditions.checkArgument(baseline == null || baseline.length == waveforms.getPointCount());
		Collection<DoubleRange> rangeCollection = Lists.newArrayListWithCapacity(size());
        for (int i = 0; i < size(); i++)
            rangeCollection.add(rangeAt(i));
		// Overlapping ranges are merged first so that shared points are not counted twice.
		Collection<DoubleRange> merged = DoubleRange.merge(rangeCollection);
        double area = 0;
        for (DoubleRange range : merged)
        {
            // The ranges are in ppm, but the areas are summed over point indices, so both bounds
            // are converted to points.
            range = new DoubleRange(
                    waveforms.convertScale(FrequencyUnit.PPM, FrequencyUnit.PTS, range.getLower()), 
                    waveforms.convertScale(FrequencyUnit.PPM, FrequencyUnit.PTS, range.getUpper()));

            area += PeakUtils.areaUnder(waveforms.getFrequencyData(), range);
            if (baseline != null)
                area -= PeakUtils.areaUnder(baseline, range);
        }
        return MolarityValue.of(area / waveforms.resolution());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object object)
    {
        boolean equal = super.equals(object);
        if (equal)
        {
            if (object instanceof RangeCompound)
            {
                RangeCompound compound = (RangeCompound) object;
                equal = settings.equals(compound.settings);
            }
            else
                equal = false;
        }
        return equal;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        long combinedCode = super.hashCode() + settings.hashCode();
        // The modulus keeps the result within int range. The sum is done in a long, so adding the
        // two hashes cannot overflow.
        return (int) (combinedCode % Integer.MAX_VALUE);
    }

    /**
     * Sets the range cache to null
     */
    final void resetRanges()
    {
        rangeCache = null;
    }
}
