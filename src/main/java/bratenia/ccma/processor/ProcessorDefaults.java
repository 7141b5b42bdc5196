/*
 * Collects numeric bounds for processor parameter fields, mostly by aliasing ParameterRanges
 * entries, with a few defined here.
 */
package bratenia.ccma.processor;

import bratenia.ccma.application.ParameterRanges;
import bratenia.ccma.field.range.NumberLimits;
import bratenia.util.range.DoubleRange;

/**
 * Shared value ranges and field limits used by the processor.
 */
public final class ProcessorDefaults {

    /**
     * Phase values run from 0.0001 to 5000; phaseLimits repeats the same bounds for spinner use.
     */
    public static final DoubleRange phaseRange = new DoubleRange(0.0001, 5000.0D);

    /**
     * Default value within phaseRange: the unit height that a CSI's intensity expression starts
     * from.
     */
    public static final double phaseDefault = 1.0;

    /**
     * This is the same object as phaseRange, not a copy.
     */
    public static final DoubleRange defaultPhaseRange = phaseRange;

    public static final DoubleRange defaultWidthRange = ParameterRanges.ppmRangeAlias;

    public static final NumberLimits offsetLimits = ParameterRanges.offsetSpinner;

    public static final NumberLimits phaseLimits = NumberLimits.ofDoubles(0.0001, 5000.0, 1, 5);

    public static final DoubleRange offsetRange = ParameterRanges.offsetRange;

    public static final NumberLimits ppmLimits = ParameterRanges.ppmSpinner;

    /**
     * Shares the offset spinner limits rather than a width-specific entry.
     */
    public static final NumberLimits defaultWidthSpinner = ParameterRanges.offsetSpinner;

    public static final DoubleRange scaleRange =  ParameterRanges.scaleRange;

    public static final NumberLimits scaleLimits = ParameterRanges.scaleSpinner;

    /**
     * Shift and zero limits are built separately with identical bounds of -99999 to 99999.
     */
    public static final NumberLimits halfWidthLimits = ParameterRanges.halfWidthSpinner,
                                     shiftLimits = NumberLimits.ofDoubles(-99999.0, 99999.0, 2, 2),
                                     zeroLimits = NumberLimits.ofDoubles(-99999.0, 99999.0, 2, 2);

}
