/*
 * Represents a closed interval of long values, with the endpoints put in order and confined to
 * MIN_BOUND through MAX_BOUND. Construction swaps reversed arguments and then checks the bounds,
 * throwing IllegalArgumentException on null or out-of-bound endpoints. nearestEndpoint and the
 * coerce bridge map a double to one endpoint, and iterator yields every long from lower to upper
 * inclusive. equals and hashCode depend only on the two endpoint values.
 */
package bratenia.util.range;

import java.util.Iterator;

public final class LongRange extends IntegralRange
  {
  private final Long lower;
  private final Long upper;

  // Endpoints are limited to the interval [ -2^55, 2^55 - 1 ]
  public final static long MAX_BOUND = (long)( Math.pow( 2.0, 55 ) ) - 1;
  public final static long MIN_BOUND = (long)( Math.pow( 2.0, 55 ) ) * -1;
  /**
   * The arguments are given high first; the constructor's swap stores MIN_BOUND as lower and
   * MAX_BOUND as upper, and format compares against that result.
   */
  public final static LongRange FULL_RANGE = new LongRange( MAX_BOUND, MIN_BOUND );

  public LongRange( Long lower, Long upper )
    {
    if( ( lower == null )||( upper == null ) ) throw new IllegalArgumentException( "null param recieved" );
    if( lower <= upper )
      { this.lower = lower; this.upper = upper; }
    else
      { this.lower = upper; this.upper = lower; }
    // The bound check runs after the swap so it tests the ordered endpoints, which means only
    // lower needs the MIN_BOUND test and only upper the MAX_BOUND test.
    if( ( this.lower >= MIN_BOUND )&&( this.upper <= MAX_BOUND ) ) return;
    else { throw new IllegalArgumentException( "You can't have Long objects larger than the MAXIMUM_RANGE" ); }
    }

  public LongRange( long low, long high )
    {
    this( new Long( low ), new Long( high ) );
    }

  public Long getLower()
    {
    assert lower <= upper : "Lower: "+lower+" Upper: "+upper;
    return lower;
    }

  public Long getUpper()
    {
    assert lower <= upper : "Lower: "+lower+" Upper: "+upper;
    return upper;
    }

  public Long nearestEndpoint( double value )
    {
    if( Double.isNaN( value ) ) throw new IllegalArgumentException( "NaN is not a legal parameter" );

    // First let's deal with the straightforward cases
    // value is +Inf
    if( value == Double.POSITIVE_INFINITY ) return upper;
    // value is -Inf
    if( value == Double.NEGATIVE_INFINITY ) return lower;

    // Validations
    assert !Double.isInfinite( value ) : "value was infinite!";

    if( contains( value ) )
      {
      assert value - lower >= 0; assert upper - value >= 0;
      // The long endpoints are widened to double for the distance comparison, and equal distances
      // pick upper, so [ 0, 10 ] with 5.0 gives 10.
      return ( ( value - lower ) < ( upper - value ) ) ? lower : upper;
      }
    else
      {
      return ( value <= lower ) ? lower : upper;
      }
    }

  @Override
  public String toString()
    { return "[ RangeL: "+format()+" ]"; }

  public String format()
    {
    if( this.equals( FULL_RANGE ) )
      return "[ MAXIMUM RANGE ]";
    else
      return "[ "+lower+", "+upper+" ]";
    }

  @Override
  public boolean equals( Object other )
    {
    boolean result = false;
    if( other instanceof LongRange )
      {
      LongRange that = (LongRange)other;
      // Long.equals compares values, and because the constructor orders the endpoints, ranges
      // built from swapped arguments are equal.
      boolean lowersAreEqual = (that.lower).equals( lower );
      boolean uppersAreEqual = (that.upper).equals( upper );
      result = ( lowersAreEqual )&&( uppersAreEqual );
      }
    return result;
    }

  @Override
  public int hashCode()
    {
     return lower.hashCode() + upper.hashCode();
    }

  @Override
  public Iterator iterator()
    {
    return new LongRangeIterator( lower, upper );
    }

  private class LongRangeIterator implements Iterator
    {
    /**
     * Because upper is at most MAX_BOUND, the cursor's last step reaches at most 2^55, far inside
     * the long range, so hasNext ends the walk.
     */
    private long current;
    private final long upper;
    public LongRangeIterator( long current, long upper )
      {
      if( current > upper ) throw new IllegalArgumentException();
      this.current = current;
      this.upper = upper;
      }
    @Override
    public boolean hasNext() { return ( current <= upper ); }
    public Long nextValue() { return current++; }
    @Override
    public void remove() { throw new UnsupportedOperationException(); }
    @Override
    public Object next() { return nextValue(); }
    }

    /**
     * @return Number - passes the operation to nearestEndpoint()
     * @see #nearestEndpoint(double value)
     */
    @Override
    public Number coerce( double doubleValue )
      { return nearestEndpoint( doubleValue ); }

    /**
     * @return Number - the max endpoint of the Range
     * @see #getUpper()
     */
    @Override
    public Number getHigh()
      { return getUpper(); }

    /**
     * @return Number - the min endpoint of the Range
     * @see #getLower()
     */
    @Override
    public Number getLow()
      { return getLower(); }

  }
