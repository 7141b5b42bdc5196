/*
 * Shared numeric bounds for editor fields: DoubleRange objects bound plain values, and
 * NumberLimits objects from ofDoubles and ofLongs set spinner bounds and settings. All are static
 * finals built at class load in source order, so a field can only refer to fields declared above
 * it. Some reuse another field's object, or bounds taken from chemistry types. halfWindowMin reads
 * a preference at class load, so Prefs must be usable when this class is first touched.
 */
package bratenia.ccma.application;

import static bratenia.ccma.field.range.NumberLimits.ofDoubles;
import static bratenia.ccma.field.range.NumberLimits.ofLongs;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.chemistry.Concentration;
import bratenia.ccma.chemistry.MolecularWeight;
import bratenia.ccma.chemistry.PHValue;
import bratenia.ccma.field.range.NumberLimits;
import bratenia.util.range.DoubleRange;

public final class ParameterRanges {
    // Ppm
    public static final DoubleRange ppmRange = new DoubleRange( -999, 999);
    /**
     * Same bounds as ppmRange, kept as a separate spinner object.
     */
    public static final NumberLimits ppmSpinner = ofDoubles( -999, 999, 1, 5);
    // Temperature
    public static final NumberLimits temperatureSpinner = ofDoubles( 273, 333, 2, 2);
    // Ph
    public static final NumberLimits pHSpinner =
        ofDoubles( PHValue.MINIMUM.getValue(), PHValue.MAXIMUM.getValue(), 2, 2);
    public static final NumberLimits pHSpinnerRange = ofDoubles( 0, 14, 2, 2);
    public static final DoubleRange phRange = new DoubleRange( 15, 2000);
    /**
     * Takes its bounds from phRange, 15 to 2000, rather than the 0 to 14 of pHSpinnerRange.
     */
    public static final NumberLimits phSpinnerRange =
        ofDoubles( phRange.getLower(), phRange.getUpper(), 2, 2);
    // Count
    public static final NumberLimits countSpinner = ofLongs( 1, Long.MAX_VALUE, 0, 20);
    // ppm reference
    public static final NumberLimits ppmReferenceSpinner =
        ofDoubles( MolecularWeight.RANGE.getLower(), MolecularWeight.RANGE.getUpper(), 4, 4);
    /**
     * Bounds come from Concentration.RANGE, while the spinner above takes MolecularWeight.RANGE.
     */
    public static final NumberLimits ppmReferenceSpinnerLow =
        ofDoubles( Concentration.RANGE.getLower(), Concentration.RANGE.getUpper(), 0, 4);
    // Scale
    public static final DoubleRange scaleRange = new DoubleRange( 0.01, 1000.0);
    public static final NumberLimits scaleSpinner = ofDoubles( 0.01, 1000.0, 1, 4);
    // Width
    public static final DoubleRange widthRange = new DoubleRange( 0, 5000);
    public static final NumberLimits widthSpinner = ofDoubles( 0, 5000, 1, 5);
    // Offset
    public static final DoubleRange offsetRange = new DoubleRange( -999, 999);
    /**
     * The same object as ppmSpinner, so both fields always share bounds and settings.
     */
    public static final NumberLimits offsetSpinner = ppmSpinner;
    /**
     * Lower and upper bounds are both 0, so 0 is the only value in range.
     */
    public static final NumberLimits zeroSpinner = ofDoubles( 0, 0, 1, 4);
    /**
     * The preference is read once at class load and passed through clamp with bounds 0.0000001 and
     * 1000; a later preference change does not affect it.
     */
    public static final double halfWindowMin = new DoubleRange( 0.0000001, 1000.0)
        .clamp( Prefs.getDouble( "platform.library.xform.halfwindow.min"));
    public static final DoubleRange intensityRange = new DoubleRange( 0.01, 1000.0);
    /**
     * Float.MIN_VALUE is the smallest positive float, so this range excludes zero and all negative
     * values.
     */
    public static final DoubleRange floatRange = new DoubleRange( Float.MIN_VALUE, Float.MAX_VALUE);
    /**
     * Same object as offsetRange, -999 to 999.
     */
    public static final DoubleRange ppmRangeAlias = offsetRange;
    /**
     * One tenth of Concentration's upper bound; it must be declared before the half-width fields
     * that use it.
     */
    public static final double maxHalfWidth = Concentration.RANGE.getUpper() * .1;
    // Half width
    public static final DoubleRange halfWidthRange = new DoubleRange( 0.0001, maxHalfWidth);
    public static final NumberLimits halfWidthSpinner = ofDoubles( 0.0001, maxHalfWidth, 0, 4);
    // Shift
    public static final NumberLimits shiftSpinner = ofDoubles( 0.0, 1000.0, 2, 6);
    // Intensity
    public static final DoubleRange intensityRangeAlias = intensityRange;
    /**
     * Bounds come from intensityRange through its alias, so the spinner runs from 0.01 to 1000.
     */
    public static final NumberLimits intensitySpinner = ofDoubles( intensityRangeAlias.getLower(),
        intensityRangeAlias.getUpper(), 2, 2);
}
