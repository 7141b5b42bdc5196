package bratenia.util.range;

import java.math.BigDecimal;

public abstract class DecimalRange extends Range {

    /**
     * Returns the length of this range with a precise fractional component
     *
     * @return the difference between the low and high values
     * @throws ArithmeticException if members are not finite
     */
    public BigDecimal exactLength() {
        if( this.isInfinite() ) {
            throw new ArithmeticException( "Can't get length of infinite range" );
        }

        BigDecimal length;
        // Goes through double, so BigDecimal holds the exact binary value, not a decimal literal.
        BigDecimal tmpLow = new BigDecimal( this.getLow().doubleValue() );
        BigDecimal tmpHigh = new BigDecimal( this.getHigh().doubleValue() );
        // The absolute value makes the order of subtraction irrelevant.
        length = tmpLow.subtract( tmpHigh ).abs();

        return length;
    }


    /**
     * Is equivalent to high-low (except in the special cases of +/- infinity)
     *
     * @return an unrounded difference as double
     */
    public double length() {
        // Any infinite end gives positive infinity.
        return this.isInfinite() ? Double.POSITIVE_INFINITY :
                getHigh().doubleValue() - getLow().doubleValue();
    }


    /**
     * @return true if other lies within this range widened by delta on both ends
     */
    public boolean containsWithDelta( double other, double delta ) {
        if( Double.isNaN( other ) ) {
            throw new IllegalArgumentException( "Cannot check for NaN in a range" );
        }

        // A negative delta would shrink the range; NaN or infinity would make every comparison
        // meaningless.
        if( Double.isNaN( delta ) || Double.isInfinite( delta ) || delta < 0 ) {
            throw new IllegalArgumentException( "Invalid delta value" );
        }

        double low = getLow().doubleValue();
        double high = getHigh().doubleValue();

        assert( low <= high ) : "LOW: " + low + " HIGH: " + high;

        // Since delta is non-negative, the or-clauses reduce to (other + delta) >= low and (other
        // - delta) <= high.
        boolean lowInside = (other - delta) >= low || (other + delta) >= low;
        boolean highInside = (other - delta) <= high || (other + delta) <= high;

        return lowInside && highInside;
    }


    /**
     * @return true if other is contained within this range +/- delta
     */
    public boolean containsRange( Range other, double delta ) {
        if( other == null ) {
            throw new IllegalArgumentException( "received null parameter" );
        }

        return this.containsWithDelta( other.getLow().doubleValue(), delta )
                && this.containsWithDelta( other.getHigh().doubleValue(), delta );
    }


    /**
     * @return true if other contains a portion of this range +/- delta
     */
    public boolean overlapsRange( Range other, double delta ) {
        if( other == null ) {
            throw new IllegalArgumentException( "received null parameter" );
        }

        // The reverse checks have no delta applied.
        return this.containsWithDelta( other.getLow().doubleValue(), delta )
                || this.containsWithDelta( other.getHigh().doubleValue(), delta )
                || other.contains( this.getLow().doubleValue() )
                || other.contains( this.getHigh().doubleValue() );
    }


    /**
     * @return true if low and high of other are equal to low and high of this +/- delta
     */
    public boolean equalsWithDelta( final Range other, final double delta ) {
        if( Double.isNaN( delta ) || Double.isInfinite( delta ) || delta < 0 ) {
            throw new IllegalArgumentException( "Invalid delta value" );
        }

        boolean isEqual = false;

        if( other != null ) {
            double otherLow = other.getLow().doubleValue();
            double selfLow = this.getLow().doubleValue();
            double otherHigh = other.getHigh().doubleValue();
            double selfHigh = this.getHigh().doubleValue();

            boolean lowMatch = false;
            boolean highMatch = false;

            // Infinite ends match only exactly; a difference would be NaN or infinite.
            if( Double.isInfinite( otherLow ) || Double.isInfinite( selfLow ) ) {
                lowMatch = otherLow == selfLow;
            } else {
                // Example: delta 0.1, lows 1.0 and 1.05 match.
                lowMatch = delta >= Math.abs( otherLow - selfLow );
            }

            if( Double.isInfinite( otherHigh ) || Double.isInfinite( selfHigh ) ) {
                highMatch = otherHigh == selfHigh;
            } else {
                highMatch = delta >= Math.abs( otherHigh - selfHigh );
            }

            isEqual = lowMatch && highMatch;
        }

        return isEqual;
    }
}
