/*
 * Represents a closed interval of int values whose endpoints are put in order on construction, so
 * lower never exceeds upper; the getters assert this and the other methods rely on it. Instances
 * are immutable, and expand returns a new range. nearestEndpoint, clamp and the coerce bridge map
 * a double onto the range, and iterator yields every int from lower to upper inclusive. equals and
 * hashCode depend only on the two endpoint values.
 */
package bratenia.util.range;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class IntegerRange extends IntegralRange
  {
  private final Integer lower;
  private final Integer upper;

  public final static IntegerRange FULL_RANGE = new IntegerRange( Integer.MIN_VALUE, Integer.MAX_VALUE );

  public IntegerRange( Integer lower, Integer upper )
    {
    if( ( lower == null )||( upper == null ) ) { throw new IllegalArgumentException( "null param recieved" ); }
    // Reversed arguments are swapped rather than rejected, which keeps lower <= upper for every
    // instance, so new IntegerRange( 5, 1 ) and new IntegerRange( 1, 5 ) hold the same endpoints.
    if( lower <= upper )
      { this.lower = lower; this.upper = upper; }
    else
      { this.lower = upper; this.upper = lower; }
    }

  public IntegerRange( int low, int high )
    {
    this( new Integer( low ), new Integer( high ) );
    }

  public IntegerRange unionWith( IntegerRange other )
    {
    List<IntegerRange> ranges = Lists.newLinkedList();
    ranges.add( this );
    if( other != null )
      { ranges.add( other ); }
    return hull( ranges );
    }

  public Integer getLower()
    {
    assert lower <= upper : "Lower: "+lower+" Upper: "+upper;
    return lower;
    }

  public Integer getUpper()
    {
    assert lower <= upper : "Lower: "+lower+" Upper: "+upper;
    return upper;
    }

  public Integer nearestEndpoint( double value )
    {
    // NaN is rejected up front because every comparison with it is false, which would let it fall
    // through to the endpoint arithmetic below.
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
      // Ties go to upper because the comparison is strict: for [ 2, 6 ] and 4.0 both distances are
      // 2.0, so 6 is returned.
      return ( ( value - lower ) < ( upper - value ) ) ? lower : upper;
      }
    else
      {
      // Outside the range, the nearer endpoint is the one on the value's side.
      return ( value <= lower ) ? lower : upper;
      }
    }

  public Integer clamp( double value )
    {
    if( Double.isNaN( value ) ) throw new IllegalArgumentException( "NaN is not a legal parameter" );

    if( value < lower ) return lower;
    if( value > upper ) return upper;
    // The cast truncates toward zero, so 2.7 in [ 0, 5 ] yields 2 and -2.7 in [ -5, 0 ] yields -2.
    return (int)value;
    }

  /**
   * Null amounts are treated as zero.
   */
  public IntegerRange expand( Integer low, Integer high )
    {
    if (low == null) low = 0;
    if (high == null) high = 0;
    // The constructor puts the sums in order, so a shift that crosses the endpoints still gives a
    // valid range: [ 0, 2 ] expanded by ( 5, 0 ) becomes [ 2, 5 ].
    return new IntegerRange( getLower() + low, getUpper() + high );
    }

  public IntegerRange expand( int low, int high )
    {
    return expand( new Integer( low ), new Integer( high ) );
    }

  @Override
  public String toString()
    { return "[ RangeI: "+format()+" ]"; }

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
    if( other instanceof IntegerRange )
      {
      IntegerRange that = (IntegerRange)other;
      boolean lowersAreEqual = (that.lower).equals( lower );
      boolean uppersAreEqual = (that.upper).equals( upper );
      result = ( lowersAreEqual )&&( uppersAreEqual );
      }
    return result;
    }

  @Override
  public int hashCode()
    {
     // Adding the two endpoint hashes keeps equal ranges hashing alike, while different ranges can
     // collide, such as [ 0, 4 ] and [ 1, 3 ], which both hash to 4.
     return lower.hashCode() + upper.hashCode();
    }

  @Override
  public Iterator iterator()
    {
    return new IntegerRangeIterator( lower, upper );
    }

  private class IntegerRangeIterator implements Iterator
    {
    /**
     * The cursor is held as a long so that it can step past Integer.MAX_VALUE after the last
     * value; hasNext then turns false instead of the counter wrapping to Integer.MIN_VALUE and
     * looping forever.
     */
    private long current;
    private final int upper;
    public IntegerRangeIterator( int current, int upper )
      {
      if( current > upper ) throw new IllegalArgumentException();
      this.current = current;
      this.upper = upper;
      }
    @Override
    public boolean hasNext() { return ( current <= upper ); }
    public Integer nextValue() { return (int)current++; }
    @Override
    public void remove() { throw new UnsupportedOperationException(); }
    @Override
    public Object next() { return nextValue(); }
    }

  public static IntegerRange hull( Collection<IntegerRange> ranges )
    {
    if( ranges == null || ranges.size() == 0 )
      { return null; }

    IntegerRange result;
    int lower_ = Integer.MIN_VALUE;
    int upper_ = Integer.MAX_VALUE;
    for( IntegerRange range : ranges )
      {
      int newLow, newHigh;
      newLow = range.getLower();
      newHigh = range.getUpper();
      if( newLow > lower_ ) { lower_ = newLow; }
      if( newHigh < upper_ ) { upper_ = newHigh; }
      }
    if( lower_ <= upper_ )
      { result = new IntegerRange( lower_, upper_ ); }
    else
      { result = null; }
    return result;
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
