package bratenia.ccma.cluster;

import bratenia.ccma.application.ParameterRanges;
import bratenia.ccma.chemistry.Concentration;
import bratenia.ccma.chemistry.ConcValue;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.chemistry.MolarityValue;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.compound.CompoundVariables;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.desktop.PeakProfile;
import bratenia.math.NumericUtils;
import bratenia.util.GuiUtils;
import bratenia.util.expression.Expression;
import bratenia.util.expression.ExpressionParseException;
import bratenia.util.range.DoubleRange;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Partial implementation of a peak compound that caches fitted values. Values are not re-calculated if their peaks'
 * functions don't change.
 * 
 */
public abstract class CachedValueModel extends AbstractPeakCompound
{
    /**
     * These are the values of the variables that can be used in functions
     */
    private CompoundVariables settings = new CompoundVariables();

    /**
     * The fitted values for each cluster
     */
    private List<ConcValue> values = Lists.newArrayList();

    /**
     * The unit of concentration for the values
     */
    private Concentration unit = Concentration.ZERO;

    /** This is a cache. If the expressions don't change, we don't re-calculate them */
    private Double[][] valueCache = null;

    /** This is a cache. If the expressions don't change, we don't re-calculate them */
    private Double[][] ratioCache = null;

    /** This is a cache. If the expressions don't change, we don't re-calculate them */
    private Double[][] scaledCache = null;

    /** This is a cache. If the expressions don't change, we don't re-calculate them */
    private Concentration totalScale = null;

    /** This is a cache. If the expressions don't change, we don't re-calculate them */
    private DoubleRange[] rangeCache = null;

    /**
     * Creates an empty <code>CachedValueModel</code>
     */
    CachedValueModel()
    {}

    /**
     * Copy Constructor
     * 
     * @param model The model to duplicate
     */
    CachedValueModel(CachedValueModel model)
    {
        // The settings object is shared with the source model rather than copied, and the caches
        // start out null, so the copy recomputes its values on first use.
        super(model);
        settings = model.settings;
        // The value list is copied so that setCluster on the copy cannot change the source model.
        values = Lists.newArrayList(model.values);
        unit = model.unit;
    }

    /**
     * Sets the value associated with a cluster. This presumes that all the
     * data matches up (are of the same library, correspond to each other,
     * etc).
     */
    public final void setCluster(int index, ConcValue value)
    {
        // A null value is stored as EMPTY, which sign() treats as "no value set".
        value = (value == null) ? ConcValue.EMPTY : value;
        // Every cached height in this cluster includes the cluster's value, so the whole row is
        // replaced with an empty one of the current peak count.
        if (valueCache != null)
            valueCache[index] = new Double[getPeakCount(index)];
        values.set(index, value);
    }

    /**
     * Sets the unit of concentration for the values, rescaling the cached scaled values.
     */
    public final void setUnit(Concentration unit)
    {
        // A null unit is treated as zero, which makes aggregate() return ZERO.
        unit = (unit == null) ? Concentration.ZERO : unit;
        // Scaled values computed under a zero unit cannot be rescaled by a ratio because the
        // division would be by zero, so the cache is dropped instead.
        if (this.unit.isZero())
            scaledCache = null;
        else if (scaledCache != null)
        {
            // Cached scaled values are proportional to the unit, so they are rescaled in place.
            // For example, going from a unit of 2 to a unit of 4 gives a ratio of 2, and a cached
            // 0.5 becomes 1.0.
            double ratio = unit.getValue() / this.unit.getValue();
            for (int i = 0; i < scaledCache.length; i++)
            {
                // Rows may be null, and entries may not have been computed yet, so both cases are
                // skipped.
                int length = (scaledCache[i] == null) ? 0 : scaledCache[i].length;
                for (int j = 0; j < length; j++)
                {
                    Double oldValue = scaledCache[i][j];
                    if (oldValue != null)
                        scaledCache[i][j] = oldValue * ratio;
                }
            }
        }
        // The old unit must still be in place while the ratio is computed, so it is only replaced
        // at the end.
        this.unit = unit;
    }

    /**
     * Access method for the unit of concentration of the values
     */
    public final Concentration getUnit()
    {
        return unit;
    }

    /**
     * Loads the unit and the cluster values of this model from a profile
     * 
     * @param instance The new values
     */
    public final void loadFrom(MetaProfile instance)
    {
        if (instance != null)
        {
            CompoundKey key = getKey();
            // The unit is set before the values. Each setCluster call then resets the height cache
            // for its own cluster.
            setUnit(instance.getConcentration(key));
            // Cluster indices follow this model's current size. The profile is queried by
            // ClusterKey for each index.
            for (int i = 0, I = size(); i < I; i++)
                setCluster(i, instance.getValue(new ClusterKey(key, i)));
        }
    }

    /**
     * Sets the settings for the compound, null meaning no calculation. All the
     * caches are invalidated when the settings change; the fitted values are kept.
     */
    public final void setSpectrum(FourierSpectrum spectrum)
    {
        // A null spectrum gives empty variables. The caches are only cleared when the variables
        // actually differ, so repeated calls with equal settings keep the cached results.
        final CompoundVariables currentSettings = (spectrum == null) ? new CompoundVariables() : new CompoundVariables(spectrum);
        if (!GuiUtils.safeEquals(currentSettings, settings))
        {
            settings = currentSettings;
            resetCaches();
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
     * Determines the "middle" of the values defined by this model.
     * 
     * @param index The peak cluster
     * @return The mid-point. We don't simply average the values, because the values can have radically different
     *         ranges. We consider all the points in form the model of one peak cluster and find the mid point of that
     */
    public double midpoint(int index)
    {
        DoubleRange range = valueRange(index);
        // With no peaks the range is FULL_RANGE, and the midpoint is reported as 0 rather than an
        // infinite sum. For example, heights of 1.0 and 3.0 give a midpoint of 2.0.
        return range.isInfinite() ? 0.0 : ((range.getLower() + range.getUpper()) / 2.0);
    }


    /**
     * Calculates the range of the values defined by this model.
     * 
     * @param index The peak cluster
     * @return The range. We consider all the points in form the model of one peak cluster and find the range of that
     */
    public DoubleRange valueRange(int index)
    {
        int numPeaks = getPeakCount(index);
        DoubleRange range = DoubleRange.FULL_RANGE;
        if (numPeaks > 0)
        {
            double min = valueAt(index, 0);
            double max = min;
            for (int i = 1; i < numPeaks; i++)
            {
                double profileValue = valueAt(index, i);
                min = Math.min(min, profileValue);
                max = Math.max(max, profileValue);
            }
            range = new DoubleRange(min, max);
        }
        return range;
    }

    /**
     * Evaluates the baseline function to find the scaling factor
     */
    public Concentration getTotalScale()
    {
        if (totalScale == null)
        {
            Expression baseline = getBaseline();
            double totalScaleValue = 1.0;
            try
            {
                // If the baseline fails to evaluate, the scale falls back to 1.0. The fallback is
                // cached like a real result.
                totalScaleValue = baseline.evaluateChecked(settings, false, true, true, true, true);
            }
            catch (ExpressionParseException e)
            {
                // Bad baseline
            }
            totalScale = Concentration.of(totalScaleValue, false);
        }
        return totalScale;
    }

    /**
     * Evaluates the height function of a peak, offset by the cluster's value
     */
    public double valueAt(int cluster, int peak)
    {
        if (valueCache == null)
            valueCache = newCache();
        // A null entry means "not computed yet". Each entry is filled lazily and then kept until
        // it is invalidated.
        if (valueCache[cluster][peak] == null)
        {
            Expression expression = getPeakHeight(cluster, peak);
            double profileBase = 0;
            try
            {
                assert values.size() == size();
                profileBase = expression.evaluateChecked(settings, false, true, true, true, true);
            }
            catch (ExpressionParseException e)
            {
                // Bad formulas for this compound
            }
            // The cluster's fitted value is added to the evaluated height before clamping. A
            // formula that fails to evaluate counts as 0, so the peak sits at the cluster value.
            double profileValue = ParameterRanges.offsetRange.clamp(values.get(cluster).getValue() + profileBase);
            valueCache[cluster][peak] = profileValue;
        }
        return valueCache[cluster][peak];
    }

    /**
     * Evaluates the width function of a peak
     */
    public double ratioAt(int cluster, int peak)
    {
        if (ratioCache == null)
            ratioCache = newCache();
        if (ratioCache[cluster][peak] == null)
        {
            double ratio = 1.0;
            Expression expression = getPeakWidth(cluster, peak);
            try
            {
                // If the width formula fails, the ratio defaults to 1.0. The result is always
                // clamped to scaleRange.
                ratio = expression.evaluateChecked(settings, false, true, true, true, true);
            }
            catch (ExpressionParseException e)
            {
                // Bad formulas for this compound
            }
            ratio = ParameterRanges.scaleRange.clamp(ratio);
            ratioCache[cluster][peak] = ratio;
        }
        return ratioCache[cluster][peak];
    }

    /**
     * Evaluates the position function of a peak, scaled by the unit over the total scale
     */
    public double scaledAt(int cluster, int peak)
    {
        if (scaledCache == null)
            scaledCache = newCache();
        if (scaledCache[cluster][peak] == null)
        {
            double scaled = 0;
            Expression expression = getPeakPosition(cluster, peak);
            try
            {
                scaled = expression.evaluateChecked(settings, false, true, true, true, true);
            }
            catch (ExpressionParseException e)
            {
                // Bad formulas for this compound
            }
            scaled = ParameterRanges.widthRange.clamp(scaled);
            double totalScaleValue = getTotalScale().getValue();
            // This depends on both the unit and the total scale, which is why setUnit rescales
            // this cache and setBaseline discards it.
            double ratio = unit.getValue() / totalScaleValue;
            assert ratio >= 0;
            scaledCache[cluster][peak] = scaled * ratio;
        }
        return scaledCache[cluster][peak];
    }

    /**
     * Evaluates the floor and ceiling functions of a cluster
     */
    public DoubleRange rangeAt(int cluster)
    {
        if (rangeCache == null)
            rangeCache = new DoubleRange[size()];
        if (rangeCache[cluster] == null)
        {
            // A bound that fails to evaluate stays infinite, leaving that side of the range open.
            double lowerExp = Double.NEGATIVE_INFINITY, upperExp = Double.POSITIVE_INFINITY;
            Expression lower = getClusterFloor(cluster);
            Expression upper = getClusterCeiling(cluster);
            try
            {
                lowerExp = lower.evaluateChecked(settings, false, true, true, true, true);
            }
            catch (ExpressionParseException e)
            {
                // Bad formulas for this compound
            }
            try
            {
                upperExp = upper.evaluateChecked(settings, false, true, true, true, true);
            }
            catch (ExpressionParseException e)
            {
                // Bad formulas for this compound
            }
            rangeCache[cluster] = new DoubleRange(lowerExp, upperExp);
        }
        return rangeCache[cluster];
    }

    /**
     * Determines the sign of this model: 0 if no value is set, -1 if any cluster lies outside its range,
     * otherwise 1.
     */
    public int sign()
    {
        assert values.size() == size();
        boolean positive = false, negative = false;

        // Whether any value is set
        for (ConcValue value : values)
        {
            // The loop stops at the first value that is not EMPTY.
            if (!positive && !value.isEmpty())
            {
                positive = true;
                break;
            }
        }

        // Whether any cluster lies outside its range
        for (int i = 0, I = size(); i < I; i++)
        {
            if (0 != classifyAt(i))
            {
                negative = true;
                break;
            }
        }

        // The result is 0 when no value is set, even if some cluster lies outside its range.
        return positive ? (negative ? -1 : 1) : 0;
    }

    /**
     * Classifies the mid-point of a cluster against the cluster's range
     */
    public int classifyAt(int cluster)
    {
        final double value = midpoint(cluster);
        final DoubleRange range = rangeAt(cluster);
        double valueToTest = value;
        // The midpoint is rounded to 5 decimal places only against a bounded range, so
        // floating-point noise at a bound still counts as inside.
        if (!range.isInfinite())
            valueToTest = NumericUtils.round(valueToTest, 5);
        if (range.contains(valueToTest))
            return 0; // Value is in range
        else if (range.nearestEndpoint(valueToTest) == range.getLower())
            return -1; // Below the range
        else
            return 1; // Above the range
    }

    /**
     * {@inheritDoc} Resets the caches.
     */
    @Override
    protected final void insertCluster(int index, PeakCluster cluster)
    {
        // Every index-based cache would be shifted by the insertion, so all of them are discarded.
        // totalScale does not depend on cluster indices and is kept.
        scaledCache = null;
        ratioCache = null;
        valueCache = null;
        rangeCache = null;
        // The new cluster starts with an EMPTY value, which keeps values the same size as the
        // cluster list.
        if (values != null)
            values.add(index, ConcValue.EMPTY);
        super.insertCluster(index, cluster);
    }

    /**
     * {@inheritDoc} Resets the scaled, profile, ratio, and range caches
     */
    @Override
    public final void removeCluster(int index)
    {
        scaledCache = null;
        ratioCache = null;
        valueCache = null;
        rangeCache = null;
        values.remove(index);
        super.removeCluster(index);
    }

    /**
     * {@inheritDoc} Only clears the caches if they're not already null
     */
    @Override
    public final void insertPeak(final int cluster, final int peak, final Expression profileHeight,
            final Expression scaled, final Expression ratio)
    {
        // Each row is resized to the peak count the cluster will have after the insert, because
        // the count is read before super updates it. This discards the whole row, not just the one
        // peak.
        if (scaledCache != null)
            scaledCache[cluster] = new Double[getPeakCount(cluster) + 1];
        if (ratioCache != null)
            ratioCache[cluster] = new Double[getPeakCount(cluster) + 1];
        if (valueCache != null)
            valueCache[cluster] = new Double[getPeakCount(cluster) + 1];
        super.insertPeak(cluster, peak, profileHeight, scaled, ratio);
    }

    /**
     * {@inheritDoc} Resets only the cluster's cached values
     */
    @Override
    public final void removePeak(int cluster, int peak)
    {
        // Rows are sized to the peak count the cluster will have after the removal, since the
        // count is read before super updates it.
        if (scaledCache != null)
            scaledCache[cluster] = new Double[getPeakCount(cluster) - 1];
        if (ratioCache != null)
            ratioCache[cluster] = new Double[getPeakCount(cluster) - 1];
        if (valueCache != null)
            valueCache[cluster] = new Double[getPeakCount(cluster) - 1];
        super.removePeak(cluster, peak);
    }

    /**
     * {@inheritDoc} Resets the scaling cache, but not the profile height, ratio caches
     */
    @Override
    public final void setBaseline(Expression baseline)
    {
        // Scaled values divide by the total scale, so both caches are cleared together.
        totalScale = null;
        scaledCache = null;
        super.setBaseline(baseline);
    }

    /**
     * {@inheritDoc} Resets just the scale cache for the peak
     */
    @Override
    public final void setPeakPosition(int cluster, int peak, Expression scaled)
    {
        if (scaledCache != null)
            scaledCache[cluster][peak] = null;
        super.setPeakPosition(cluster, peak, scaled);
    }

    /**
     * {@inheritDoc} Resets just the profile height cache for the peak
     */
    @Override
    public final void setPeakHeight(int cluster, int peak, Expression profileHeight)
    {
        if (valueCache != null)
            valueCache[cluster][peak] = null;
        super.setPeakHeight(cluster, peak, profileHeight);
    }

    /**
     * {@inheritDoc} Resets just the ratio cache for the peak
     */
    @Override
    public final void setPeakWidth(int cluster, int peak, Expression ratio)
    {
        if (ratioCache != null)
            ratioCache[cluster][peak] = null;
        super.setPeakWidth(cluster, peak, ratio);
    }

    /**
     * {@inheritDoc} Resets just the ranges
     */
    @Override
    public final void setClusterFloor(int cluster, Expression parameter)
    {
        if (rangeCache != null)
            rangeCache[cluster] = null;
        super.setClusterFloor(cluster, parameter);
    }

    /**
     * {@inheritDoc} Resets just the ranges
     */
    @Override
    public final void setClusterCeiling(int cluster, Expression parameter)
    {
        if (rangeCache != null)
            rangeCache[cluster] = null;
        super.setClusterCeiling(cluster, parameter);
    }

    /**
     * Sums the areas of all peaks, restricted to the given range unless it is unbounded on both sides.
     */
    public final MolarityValue aggregate(DoubleRange range, FourierSpectrum spectrum)
    {
        Preconditions.checkNotNull(spectrum);
        MolarityValue concentration;
        range = (range == null) ? DoubleRange.FULL_RANGE : range;
        if (unit == null || unit.isUnknown())
            concentration = MolarityValue.UNKNOWN;
        else if (unit.isZero())
            concentration = MolarityValue.ZERO;
        else
        {
            final double resn = spectrum.widthPoint();
            final double span = spectrum.spanPoint();
            double sum = 0.0;
            for (int i = 0, I = size(); i < I; i++)
            {
                for (int j = 0, J = getPeakCount(i); j < J; j++)
                {
                    final double width = scaledAt(i, j) * resn;
                    final double ratio = ratioAt(i, j) * span;
                    // The area is restricted only if at least one bound is finite. Otherwise the
                    // total area is used and the peak position is not needed.
                    if (!Double.isInfinite(range.getLower()) || !Double.isInfinite(range.getUpper()))
                    {
                        final double position = spectrum.convertScale(FrequencyUnit.PPM, FrequencyUnit.PTS, valueAt(i, j));
                        sum += PeakProfile.areaInRange(width, position, ratio, range.getLower(), range.getUpper());
                    }
                    else
                        sum += PeakProfile.totalArea(width, ratio);
                }
            }
            // The sum is divided by the spectrum resolution to turn a point-based area into a
            // molarity.
            concentration = MolarityValue.of(sum / spectrum.resolution());
        }
        return concentration;
    }

    /**
     * Determines whether this model has the same values and expressions as another compound
     * 
     * @param object The object to compare to this model
     * @return Whether this model has the same values and expressions as the other compound
     */
    @Override
    public boolean equals(Object object)
    {
        boolean sameAs = super.equals(object);
        if (sameAs)
        {
            if (object instanceof CachedValueModel)
            {
                CachedValueModel rhs = (CachedValueModel) object;
                sameAs = settings.equals(rhs.settings);
                sameAs = sameAs && values.equals(rhs.values);
                sameAs = sameAs && unit.equals(rhs.unit);
            }
            else
                sameAs = false;
        }
        return sameAs;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        long baseCode = super.hashCode();
        long combinedCode = baseCode;
        // The unit's value is a double, so this sum is computed in floating point and then
        // narrowed back to a long.
        combinedCode += settings.hashCode() + values.hashCode() + 12345 * unit.getValue();
        // The modulus keeps the result within int range, but the result can be negative.
        int maxIntBasedCode = (int) (combinedCode % Integer.MAX_VALUE);
        return maxIntBasedCode;
    }

    /**
     * Creates a new two-dimensional cache matching up with the model's current peak structure
     * 
     * @return The new cache
     */
    private Double[][] newCache()
    {
        Double[][] cache = new Double[size()][];
        for (int i = 0; i < cache.length; i++)
            cache[i] = new Double[getPeakCount(i)];
        return cache;
    }

    /**
     * Nulls all the caches
     */
    void resetCaches()
    {
        totalScale = null;
        scaledCache = null;
        valueCache = null;
        ratioCache = null;
        rangeCache = null;
    }
}
