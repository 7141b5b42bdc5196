/*
 * Holds one spectrum's calibration peak as an immutable value. The constructor checks every
 * argument. Each with* method builds a new peak that differs in one field by passing the other
 * fields back through that same constructor. Invalid input fails with Guava's NullPointerException
 * or IllegalArgumentException, so no instance can exist with a zero, unknown or out-of-range
 * concentration, a non-finite position, or a non-positive linewidth or tolerance. Holders such as
 * the settings classes can compare peaks by value through equals and hashCode.
 */
package bratenia.ccma.spectrum;

import bratenia.ccma.chemistry.Concentration;
import bratenia.ccma.chemistry.CsiExpression;

import com.google.common.base.Preconditions;

/**
 * Represents the data stored for a spectrum's calibration peak. Objects of this type are immutable.
 */
public final class CalibrationPeak {
    private final CsiExpression   nucleus;
    private final Concentration concentration;
    private final double        position;
    private final double        tolerance;
    private final double        linewidth;
    private final boolean       enabled;

    public CalibrationPeak(CsiExpression nucleus,  
                           Concentration    concentration,
                           double           position,
                           double           linewidth,
                           double           tolerance,
                           boolean          enabled) {
        // Nulls are rejected first so that the following checks can safely call methods on the
        // concentration; position is the only number allowed to be zero or negative, as long as it
        // is finite.
        Preconditions.checkNotNull(nucleus);
        Preconditions.checkNotNull(concentration);
        Preconditions.checkArgument(!concentration.isZero() && !concentration.isUnknown());
        Preconditions.checkArgument(Concentration.RANGE.contains(concentration.getValue()));
        Preconditions.checkArgument(!Double.isNaN(position));
        Preconditions.checkArgument(!Double.isInfinite(position));
        Preconditions.checkArgument(!Double.isNaN(linewidth));
        Preconditions.checkArgument(!Double.isInfinite(linewidth));
        Preconditions.checkArgument(linewidth > 0.0);
        Preconditions.checkArgument(!Double.isNaN(tolerance));
        Preconditions.checkArgument(!Double.isInfinite(tolerance));
        Preconditions.checkArgument(tolerance > 0.0);

        this.nucleus = nucleus;
        this.concentration = concentration;
        this.position = position;
        this.linewidth = linewidth;
        this.tolerance = tolerance;
        this.enabled = enabled;
    }

    public CsiExpression getNucleus() {
        return this.nucleus;
    }
    
    /** Same as {@link #getNucleus()}. */
    public CsiExpression getCsiExpression() {
        return getNucleus();
    }

    /** Same as {@link #withNucleus(CsiExpression)}. */
    public CalibrationPeak withCsi(CsiExpression nucleus) {
        return withNucleus(nucleus);
    }

    /** Same as {@link #withNucleus(CsiExpression)}. */
    public CalibrationPeak withChannelType(CsiExpression nucleus) {
        return withNucleus(nucleus);
    }

    /**
     * The receiver is left unchanged; a null nucleus is rejected by the constructor's null check
     * rather than here.
     */
    public CalibrationPeak withNucleus(CsiExpression nucleus) {
        return new CalibrationPeak(
                nucleus,
                getConcentration(),
                getPosition(),
                getLinewidth(),
                getTolerance(),
                isEnabled());
    }

    public Concentration getConcentration() {
        // Restates the constructor's invariant, which keeps holding because every field is final.
        assert !this.concentration.isZero() && !this.concentration.isUnknown();
        return this.concentration;
    }

    /**
     * Like every with* method, this re-runs all constructor checks, so an invalid value throws
     * instead of yielding a peak; for example, a zero or unknown concentration is refused.
     */
    public CalibrationPeak withConcentration(Concentration concentration) {
        return new CalibrationPeak(
                this.getNucleus(),
                concentration,
                this.getPosition(),
                this.getLinewidth(),
                this.getTolerance(),
                this.isEnabled());
    }

    public double getTolerance() {
        return this.tolerance;
    }

    public CalibrationPeak withTolerance(double tolerance) {
        return new CalibrationPeak(
                this.getNucleus(),
                this.getConcentration(),
                this.getPosition(),
                this.getLinewidth(),
                tolerance,
                this.isEnabled());
    }

    public double getPosition() {
        return this.position;
    }

    public CalibrationPeak withPosition(double position) {
        return new CalibrationPeak(
                this.getNucleus(),
                this.getConcentration(),
                position,
                this.getLinewidth(),
                this.getTolerance(),
                this.isEnabled());
    }

    /** Same as {@link #getLinewidth()}. */
    public double getLineWidth() {
        return getLinewidth();
    }

    public double getLinewidth() {
        return this.linewidth;
    }

    public CalibrationPeak withLinewidth(double linewidth) {
        return new CalibrationPeak(
                this.getNucleus(),
                this.getConcentration(),
                this.getPosition(),
                linewidth,
                this.getTolerance(),
                this.isEnabled());
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public CalibrationPeak withEnabled(boolean enabled) {
        return new CalibrationPeak(
                this.getNucleus(),
                this.getConcentration(),
                this.getPosition(),
                this.getLinewidth(),
                this.getTolerance(),
                enabled);
    }
    
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        // Doubles are compared exactly with ==; since the constructor excludes NaN, every peak
        // equals itself.
        if (obj instanceof CalibrationPeak) {
            CalibrationPeak cp = (CalibrationPeak) obj;
            result = (this.nucleus.equals(cp.nucleus) && this.concentration.equals(cp.concentration)
                    && this.tolerance == cp.tolerance && this.linewidth == cp.linewidth
                    && this.position == cp.position && this.enabled == cp.enabled);
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Each cast binds before its multiply and truncates toward zero, so a tolerance of 2.7
        // adds (int) 2.7 * 17 = 34, and tolerances 2.1 and 2.9 add the same amount; equal peaks
        // therefore always hash alike.
        return this.getNucleus().hashCode() + this.getConcentration().hashCode() * 3
                + (this.enabled ? 1 : 0) + (int) this.getTolerance() * 17
                + (int) this.getLinewidth() * 13 + (int) this.getPosition() * 31;
    }
    
    public String describe() {
        return this.toString();
    }
    
    @Override
    public String toString() {
        // The form depends on the nucleus's own isEnabled(), not on this peak's enabled field; the
        // second form also shows the concentration value in mM before the nucleus label.
        if (this.getNucleus().isEnabled()) {
            return "[Calibration Peak: " + this.getNucleus().getLabel() + "]";
        }
        else {
            return "[Calibration Peak: " + this.getConcentration().getValue() + " mM of "
                    + this.getNucleus().getLabel() + "]";
        }
    }
}
