package bratenia.util.range;

import java.math.BigInteger;

public abstract class IntegralRange extends Range implements Iterable {

    /**
     * Returns the number of integers in the range with a precision well suited to
     * integer based range implementations with a range that exceeds the limits of
     * long.
     *
     * @return the increment of the difference between the low and high values
     */
    public BigInteger exactSize() {
        // longValue truncates fractional ends.
        BigInteger tmpLow = BigInteger.valueOf( this.getLow().longValue() );
        BigInteger tmpHigh = BigInteger.valueOf( this.getHigh().longValue() );
        // Plus one counts both ends. Example: 3 to 7 gives 5.
        return tmpLow.subtract( tmpHigh ).abs().add( BigInteger.ONE );
    }


    /**
     * @return an inclusive number of integers contained in this range.
     */
    public long size() {
        // Can overflow a long for very wide ranges; exactSize does not.
        return getHigh().longValue() - getLow().longValue() + 1;
    }


    /**
     * @return an inclusive number of integers contained in this range.
     */
    public int intSize() {
        // Uses int values, so wide ranges can overflow.
        return getHigh().intValue() - getLow().intValue() + 1;
    }


    /**
     * @return true if val is within the inclusive range [low,high]
     */
    public boolean contains( long val ) {
        long low = getLow().longValue();
        long high = getHigh().longValue();
        assert( low <= high ) : "LOW: " + low + " HIGH: " + high;

        return val >= low && val <= high;
    }

}
