package bratenia.util.range;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

/**
 * An abstract base class for Range objects. In general, this class contains methods that are commonly used to
 * validate data.
 */
public abstract class Range implements Comparable {


    /**
     * Returns a Number object of the same Number subclass (Long, Double, etc .) of getLow() and getHigh().
     *
     * @return low the low value of this range.
     */
    public abstract Number getLow();


    /**
     * Returns a Number of the same Number subclass (Long, Double, etc .) of getLow() and getHigh().
     *
     * @return high the high value of this range.
     */
    public abstract Number getHigh();


    public abstract Number coerce( double value );


    /**
     * @return true if the value passed in coerces to the low value of this Range
     * @param value perform operations on this value.
     */
    public final boolean coercesToLow( double value ) {
        // Uses Number.equals, so the coerced value must be of the same Number subclass as getLow
        // to match.
        return coerce( value ).equals( getLow() );
    }


    /**
     * @return true if this range contains the value passed in.
     * @param val perform operations on this value.
     */
    public boolean contains( double val ) {
        // NaN fails every comparison and would otherwise look merely outside.
        if( Double.isNaN( val ) ) {
            throw new IllegalArgumentException( "Cannot check for NaN in a range" );
        }

        double low = getLow().doubleValue();
        double high = getHigh().doubleValue();

        assert( low <= high ) : "LOW: " + low + " HIGH: " + high;

        // Both ends are inclusive.
        return val >= low && val <= high;
    }


    /**
     * @return the logical opposite of contains: true if the value passed in lies outside this range.
     * @param val perform operations on this value.
     */
    public boolean excludes( double val ) {
        return !contains( val );
    }


    /**
     * @return true if this range includes the entire range of the range object passed in.
     * @param range perform operations on this range.
     */
    public boolean encloses( Range range ) {
        if( range == null ) {
            throw new IllegalArgumentException( "received null parameter" );
        }

        // A range encloses itself.
        return this.contains( range.getLow().doubleValue() ) &&
                this.contains( range.getHigh().doubleValue() );
    }


    /**
     * @return true if range intersects this range at any point.
     * @param range perform operations on this range.
     */
    public boolean overlaps( Range range ) {
        if( range == null ) {
            throw new IllegalArgumentException( "received null parameter" );
        }

        // Checking both directions catches the case where one range lies strictly inside the
        // other.
        return
                this.contains( range.getLow().doubleValue() ) ||
                        this.contains( range.getHigh().doubleValue() ) ||
                        range.contains( this.getLow().doubleValue() ) ||
                        range.contains( this.getHigh().doubleValue() );
    }


    /**
     * This method will return true if either the high or low s are Double.POSITIVE_INFINITY or NEGATIVE_INFINITY.
     *
     * @return true if this range is infinite.
     */
    public boolean isInfinite() {
        return Double.isInfinite( getLow().doubleValue() ) ||
                Double.isInfinite( getHigh().doubleValue() );
    }


    /**
     * @return if the range is a point (same high and low values)
     */
    public boolean isPoint() {
        // Ranges with an infinite end are never points, even if both ends are the same infinity.
        return !isInfinite() && getLow().doubleValue() == getHigh().doubleValue();
    }


    /**
     * @return this range if it is a DoubleRange, otherwise a new DoubleRange with the same low and high
     */
    public DoubleRange toDoubleRange() {
        return ( DoubleRange.class.isInstance( this ) ) ?
                DoubleRange.class.cast( this ) :
                new DoubleRange( getLow().doubleValue(), getHigh().doubleValue() );
    }


    /**
     * @return this range if it is an IntegerRange, otherwise a new IntegerRange with the low and high cast to int
     */
    public IntegerRange toIntRange() {
        return ( IntegerRange.class.isInstance( this ) ) ?
                IntegerRange.class.cast( this ) :
                new IntegerRange( (int)getLow().doubleValue(), (int)getHigh().doubleValue() );
    }


    /**
     * @return this range if it is a LongRange, otherwise a new LongRange with the low and high cast to long
     */
    public LongRange toLongRange() {
        return ( LongRange.class.isInstance( this ) ) ?
                LongRange.class.cast( this ) :
                new LongRange( (long)getLow().doubleValue(), (long)getHigh().doubleValue() );

    }


    /**
     * Provides an canonical ordering of ranges: sorts in increasing order by low and then high
     *
     * @param range perform operations on this range.
     * @return -1, 0, or 1
     */
    public int compareRange( Range range ) {
        if( range == null ) {
            // A null range sorts before any range.
            return 1;
        }

        double rangeLow = range.getLow().doubleValue();
        double selfLow = this.getLow().doubleValue();
        double rangeHigh = range.getHigh().doubleValue();
        double selfHigh = this.getHigh().doubleValue();

        // NaN ends compare neither lower nor higher and fall through to 0.
        if( selfLow < rangeLow ) {
            return -1;
        }
        if( selfLow > rangeLow ) {
            return 1;
        }

        if( selfHigh < rangeHigh ) {
            return -1;
        }
        if( selfHigh > rangeHigh ) {
            return 1;
        }

        return 0;
    }


    /**
     * returns true if o is a Range and if low and high match
     *
     * @param o perform operations on this object.
     */
    @Override
    public boolean equals( Object o ) {
        boolean ret = false;

        // must be range instance
        if( o instanceof Range ) {
            Range in = (Range)o;
            // Number.equals compares type too, so a Long 1 and a Double 1.0 are not equal.
            boolean lowEquals = in.getLow().equals( this.getLow() );
            boolean highEquals = in.getHigh().equals( this.getHigh() );
            ret = lowEquals && highEquals;
        }

        return ret;
    }


    @Override
    public int hashCode() {
        // Consistent with equals because equal ends give equal hash codes.
        return this.getLow().hashCode() + this.getHigh().hashCode();
    }


    /**
     * Returns a new range with a low value which is the lowest low
     * and the high value of which is the highest high in this Collection
     *
     * @param ranges a collection of ranges.
     * @return the smallest bounding interval, or null for a null or empty collection
     */
    public static DoubleRange span( Collection ranges ) {
        DoubleRange out = null;

        // A null or empty collection returns null; elements must be Range or a ClassCastException
        // follows.
        if( null != ranges && 0 != ranges.size() ) {
            double min = Double.POSITIVE_INFINITY;
            double max = Double.NEGATIVE_INFINITY;

            for( Iterator i = ranges.iterator(); i.hasNext(); ) {
                Range r = (Range)i.next();
                double low = r.getLow().doubleValue();
                double high = r.getHigh().doubleValue();

                if( low < min ) {
                    min = low;
                }

                if( high > max ) {
                    max = high;
                }
            }

            // Fails with assertions on only when every range has infinite ends in the wrong
            // direction.
            assert( min != Double.POSITIVE_INFINITY && max != Double.NEGATIVE_INFINITY );

            out = new DoubleRange( min, max );
        }

        return out;
    }


    /**
     * Returns a new range with a low value which is the lowest low
     * and the high value of which is the highest high in this array of Ranges
     *
     * @param ranges an array of ranges to operate on.
     * @return the smallest bounding interval
     */
    public static DoubleRange span( Range... ranges ) {
        DoubleRange ret = null;

        if( ranges == null ) {
            ret = span( (Collection)null );
        } else {
            ret = span( Arrays.asList( ranges ) );
        }

        return ret;
    }


    /**
     * Returns a new range with a low value which is the greatest low
     * and the high value of which is the least high in this Collection
     *
     * @param ranges a collection of ranges.
     * @return the interval common to all of the given ranges, or null if there is none
     */
    public static DoubleRange intersection( Collection ranges ) {
        DoubleRange out = null;

        if( null != ranges && 0 != ranges.size() ) {
            double greatestLow = Double.NEGATIVE_INFINITY;
            double leastHigh = Double.POSITIVE_INFINITY;

            Iterator i = ranges.iterator();
            while( i.hasNext() ) {
                Range r = (Range)i.next();
                double low = r.getLow().doubleValue();
                double high = r.getHigh().doubleValue();

                if( low > greatestLow ) {
                    greatestLow = low;
                }

                if( high < leastHigh ) {
                    leastHigh = high;
                }
            }

            // Ranges that share only one point give a point range.
            if( greatestLow <= leastHigh ) {
                out = new DoubleRange( greatestLow, leastHigh );
            } else {
                // the ranges have no common interval
                out = null;
            }
        }

        return out;
    }


    /**
     * Returns a new range with a low value which is the greatest low
     * and the high value of which is the least high in this array of Ranges.
     * <br>
     * i.e. the interval common to all of the given ranges
     *
     * @param ranges an array of ranges to operate on.
     * @return the interval common to all of the given ranges, or null if there is none
     */
    public static DoubleRange intersection( Range... ranges ) {
        DoubleRange ret = null;

        if( ranges == null ) {
            ret = intersection( (Collection)null );
        } else {
            ret = intersection( Arrays.asList( ranges ) );
        }

        return ret;
    }


    @Override
    public int compareTo( Object o ) {
        // Throws ClassCastException when o is not a Range.
        return compareRange( (Range)o );
    }
}
