package bratenia.ccma.conversion;

import bratenia.ccma.chemistry.Concentration;
import bratenia.ccma.chemistry.CsiExpression;
import bratenia.ccma.chemistry.PHValue;
import bratenia.math.NumericUtils;
import bratenia.util.GuiUtils;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;

/**
 * An immutable value class for the information needed to convert a data set in the Profiler GUI.
 */
public final class ConversionConditions {

    private final CsiExpression source;
    private final Concentration concentration;
    private final PHValue ph;
    private final double phError;
    private final int zeroFillFactor;
    private final boolean autoPhase;
    private final InterpolationMode interpolation;
    private final double shift;
    private final boolean solventSuppressed;
    private final double tolerance;
    private final Map extras;

    /**
     * The constructor.
     * 
     * @param s the source CSI expression which identifies the file
     * @param c the sample concentration to be used for the conversion
     * @param p the sample pH, a PPM value or unknown
     * @param pe the std. deviation to be used with PPM values, in PPM units
     * @param zf the zero-filling to use in FT processing (-1 --> no bound)
     * @param ap use auto-phasing or use a non-linear correction method
     * @param im the interpolation mode to get from metabase to user units
     * @param sh the pH-like shift to insert into non-pH-based ranges or -1 for no overlap
     * @param t the ratio peak matching tolerance -- must be >= 0
     * @param ss whether solvent suppression was used
     * @param e a map of extra converter properties, or null for none
     */
    public ConversionConditions(final CsiExpression s, final Concentration c, PHValue p,
        final double pe, final int zf, final boolean ap, final InterpolationMode im,
        final double sh, final double t, final boolean ss, final Map e) {
        // Validate argument ranges
        Preconditions.checkNotNull(s);
        Preconditions.checkNotNull(c);
        // Constructor checks stop an invalid instance from being built; withExtra goes back
        // through them as well.
        Preconditions.checkArgument(t >= 0.0);
        Preconditions.checkNotNull(im);
        Preconditions.checkArgument(pe >= 0.0);
        // A zero or unknown concentration is rejected.
        Preconditions.checkArgument(!c.isZero() && !c.isUnknown());
        // The zero-fill factor must be negative (no bound) or a positive power of two, e.g. 1, 2
        // or 8; zero and 3 throw.
        Preconditions.checkArgument(zf < 0 || zf > 0 && NumericUtils.isPowerOfTwo(zf));
        // shift must be finite; negative values are normalised below.
        Preconditions.checkArgument(!Double.isInfinite(sh) && !Double.isNaN(sh));

        // Initialize fields
        source = s;
        // ph is not checked and may be null; equals and hashCode allow for that.
        ph = p;
        phError = pe;
        concentration = c;
        solventSuppressed = ss;
        tolerance = t;
        zeroFillFactor = zf;
        autoPhase = ap;
        interpolation = im;
        // Every negative shift is stored as -1, so -0.5 and -3 give equal objects.
        shift = sh < 0.0 ? -1.0 : sh;
        if (e == null) {
            extras = Collections.EMPTY_MAP;
        } else {
            // This is a read-only view of the caller's map, so later changes by the caller still
            // show through, and they can move hashCode.
            extras = Collections.unmodifiableMap(e);
        }
    }

    /**
     * Returns a new set of conversion conditions with one additional key/value pair.
     * 
     * @param key the key
     * @param value the value to be set paired with the key or null to remove the key
     * @return a new set of conversion conditions. This is different from the current set by having
     * the key/pair argument included.
     */
    public ConversionConditions withExtra(String key, String value) {
        Preconditions.checkNotNull(key);

        // The copy keeps this instance unchanged; removing a key that is absent just returns an
        // equal copy.
        Map newextras = Maps.newHashMap(getExtras());

        if (value == null) {
            newextras.remove(key);
        } else {
            newextras.put(key, value);
        }

        return new ConversionConditions(getSource(), getConcentration(), getPh(),
            getPhError(), getZeroFillFactor(), getAutoPhase(),
            getInterpolation(), getShift(), getTolerance(),
            isSolventSuppressed(), newextras);
    }

    // Getters
    /** Accessor. */
    public CsiExpression getSource() {
        return source;
    }

    /** Accessor. */
    public Concentration getConcentration() {
        return concentration;
    }

    /** Accessor. */
    public PHValue getPh() {
        return ph;
    }

    /** Accessor. */
    public double getPhError() {
        return phError;
    }

    /** Accessor. */
    public int getZeroFillFactor() {
        assert zeroFillFactor < 0 || zeroFillFactor > 0 && NumericUtils.isPowerOfTwo(zeroFillFactor);
        return zeroFillFactor;
    }

    /** Accessor. */
    public boolean getAutoPhase() {
        return autoPhase;
    }

    /** Accessor. */
    public InterpolationMode getInterpolation() {
        return interpolation;
    }

    /** Accessor. */
    public double getShift() {
        return shift;
    }

    /** Accessor. */
    public boolean isSolventSuppressed() {
        return solventSuppressed;
    }

    /** Accessor. */
    public double getTolerance() {
        return tolerance;
    }

    /** Accessor. */
    public Map getExtras() {
        return extras;
    }

    // Other overrides
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[Conversion: ");
        sb.append(getSource().getLabel());
        sb.append(", ");
        sb.append(getConcentration().getValue());
        sb.append(" mM");
        sb.append(", pH: ");
        sb.append(getPh());
        sb.append("+/-");
        sb.append(getPhError());
        sb.append(", ");
        // Negative (unbounded) zero-fill factors are left out of the text.
        sb.append(getZeroFillFactor() < 0 ? "" : "zf: " + getZeroFillFactor());
        return sb.toString();
    }

    @Override
    public boolean equals(Object obj) {
        boolean test;
        if (obj == this) {
            test = true;
        } else if (obj instanceof ConversionConditions) {
            ConversionConditions that = (ConversionConditions) obj;
            // Doubles are compared with ==, so NaN phError never compares equal, even to itself.
            test = true && source.equals(that.source) && concentration.equals(that.concentration)
                && solventSuppressed == that.solventSuppressed && GuiUtils.safeEquals(ph, that.ph)
                && phError == that.phError && zeroFillFactor == that.zeroFillFactor
                && GuiUtils.safeEquals(tolerance, that.tolerance)
                && GuiUtils.safeEquals(interpolation, that.interpolation) && autoPhase ==
                that.autoPhase && shift == that.shift && extras.equals(that.extras);
        } else {
            test = false;
        }
        return test;
    }

    @Override
    public int hashCode() {
        int i1 = source.hashCode() * 3;
        // The double fields are truncated to int, so values differing only in the fraction hash
        // the same; this is consistent with equals.
        int i2 = (int) concentration.getValue() * 7;
        int i3 = solventSuppressed ? 11 : 13;
        int i4 = ph == null ? 17 : ph.hashCode();
        int i5 = (int) phError * 7;
        int i6 = zeroFillFactor * 19;
        int i7 = (int) tolerance * 23;
        int i8 = interpolation.hashCode();
        int i9 = autoPhase ? 27 : 29;
        // Sums of int products can overflow and wrap, which is acceptable for a hash.
        int i10 = (int) (shift * 101);
        int i11 = extras.hashCode();
        return i1 + i2 + i3 + i4 + i5 + i6 + i7 + i8 + i9 + i10 + i11;
    }

    // Inner classes
    /**
     * The type-safe enumerator for interpolation modes.
     */
    public static enum InterpolationMode {
        /** No interpolation mode. */
        NONE("none"), /** Linear interpolation. */
        LINEAR("linear"), /** Spline interpolation. */
        SPLINE("spline");

        private InterpolationMode(String aLabel) {
            label = aLabel;
        }

        // Static methods
        /**
         * Gets as InterpolationMode value from a label value.
         * 
         * @param label the label to search for
         * @return the mode whose label matches exactly or NONE if there is no match
         */
        public static InterpolationMode fromLabel(String label) {
            // Any label that does not match exactly, including null, gives NONE; matching is
            // case-sensitive.
            InterpolationMode result = NONE;
            InterpolationMode[] vals = values();
            for (InterpolationMode mode : vals) {
                if (mode.getLabel().equals(label)) {
                    result = mode;
                    break;
                }
            }

            return result;
        }

        // Getters
        /** Accessor. */
        public String getLabel() {
            return label;
        }

        // Fields
        private String label;
    }
}
