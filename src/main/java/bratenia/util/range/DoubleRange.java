package bratenia.util.range;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A range representing a mathematical interval with two Double endpoints.
 * Neither endpoint may be NaN; the endpoints are stored in ascending order.
 */
public final class DoubleRange extends DecimalRange
  {
  private final Double lower;
  private final Double upper;

  /**
   * Built from the two infinities, so format() prints it specially and hull() or clamp() against
   * it never narrows a value.
   */
  public static final DoubleRange FULL_RANGE = new DoubleRange( Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY );

  public DoubleRange( Double lower, Double upper )
    {
    if( ( lower == null )||( upper == null ) ) throw new IllegalArgumentException( "null param recieved" );
    // NaN is rejected because every comparison with NaN is false, which would break the ordering
    // and all later tests against the endpoints.
    if( Double.isNaN( lower )||Double.isNaN( upper ) ) throw new IllegalArgumentException( "Ranges cannot include NaN as endpoints" );

    // Endpoints given in either order are swapped, so new DoubleRange( 5, 2 ) stores lower 2 and
    // upper 5; every other method relies on lower <= upper.
    if( lower <= upper )
      { this.lower = lower; this.upper = upper; }
    else
      { this.lower = upper; this.upper = lower; }
    }

  public DoubleRange( double low, double high )
    { this( new Double( low ), new Double( high ) ); }

  /**
   * @return Double - The minimal endpoint of the Range
   */
  public Double getLower()
    {
    assert lower <= upper : "Lower: "+lower+" Upper: "+upper;
    return lower;
    }

  /**
   * @return Double - The maximal endpoint of the Range
   */
  public Double getUpper()
    {
    assert lower <= upper : "Lower: "+lower+" Upper: "+upper;
    return upper;
    }

  /**
   * @param value The value whose nearest endpoint is wanted
   * @return Double - the endpoint closest to <code>value</code>
   */
  public Double nearestEndpoint( double value )
    {
    // The infinity checks come before any subtraction. With an infinite endpoint or value, a
    // difference would be infinite, so the distance comparison below could not pick an endpoint.
    if( Double.isNaN( value ) ) throw new IllegalArgumentException( "NaN is not a legal parameter" );
    // First let's deal with the straightforward cases

    // value is lower
    if( value == lower ) return lower;
    // value is upper
    if( value == upper ) return upper;
    // lower is infinite (there is nothing smaller)
    if( lower == Double.NEGATIVE_INFINITY ) return upper;
    // upper is infinite (there is nothing larger)
    if( upper == Double.POSITIVE_INFINITY ) return lower;
    // value is +Inf
    if( value == Double.POSITIVE_INFINITY ) return upper;
    // value is -Inf
    if( value == Double.NEGATIVE_INFINITY ) return lower;

    // Validations
    assert !Double.isInfinite( value ) : "value was infinite!";
    assert !lower.isInfinite() : "lower_ was infinite!";
    assert !upper.isInfinite() : "upper_ was infinite!";

    // For a contained value the endpoint with the smaller distance wins, and ties go to upper: in
    // [ 0, 10 ], 5 gives 10 and 4.9 gives 0.
    if( contains( value ) )
      {
      assert value - lower >= 0; assert upper - value >= 0;
      return ( ( value - lower ) < ( upper - value ) ) ? lower : upper;
      }
    else
      {
      // Outside the range the nearer endpoint is the one on the value's side: in [ 0, 10 ], -3
      // gives 0 and 12 gives 10.
      return ( value <= lower ) ? lower : upper;
      }
    }

  /**
   * Returns the smallest DoubleRange containing both this and <code>other</code>.
   */
  public DoubleRange unionWith( DoubleRange other )
    {
    List<DoubleRange> ranges = Lists.newLinkedList();
    ranges.add( this );
    // A null other is left out, so the union is just a copy of this range.
    if( other != null )
      { ranges.add( other ); }
    return hull( ranges );
    }

  /**
   * Returns the DoubleRange of values found in both this and <code>other</code>,
   * or null if they do not overlap.
   */
  public DoubleRange intersectWith( DoubleRange other )
    {
    List<DoubleRange> ranges = Lists.newLinkedList();
    ranges.add( this );
    if( other != null )
      { ranges.add( other ); }
    // Returns null when the two ranges share no values; with a null other the result equals this
    // range.
    return intersectionOf( ranges );
    }

  /**
   * Returns the value limited to [ lower, upper ]: in [ 0, 10 ], -2 gives 0, 15 gives 10 and 3.5
   * gives 3.5.
   */
  public Double clamp( double value )
    {
    if( Double.isNaN( value ) ) throw new IllegalArgumentException( "NaN is not a legal parameter" );

    // The domain of Doubles and Ints and Longs
    // ( linear and discrete ) seem to be the same here
    if( value < lower ) return lower;
    if( value > upper ) return upper;
    return value;
    }

  /**
   * Null or NaN amounts are treated as zero.
   */
  public DoubleRange expand( Double low, Double high )
    {
    if( ( low == null )||( low.isNaN() ) ) { low = 0.0; }
    if( ( high == null )||( high.isNaN() ) ) { high = 0.0; }

    // Low and high are added to the endpoints as given, so a negative low widens the range
    // downward; if the sums cross, the constructor swaps them.
    return new DoubleRange( lower + low, upper + high );
    }

  public DoubleRange expand( double low, double high )
    {
    return expand( new Double( low ), new Double( high ) );
    }

  @Override
  public String toString()
    { return "[ RangeD: "+format()+" ]"; }

  public String format()
    {
    // Only a range equal to FULL_RANGE gets the special text; any other range prints both
    // endpoints.
    if( this.equals( FULL_RANGE ) )
      return "[ INFINITE RANGE ]";
    else
      return "[ "+lower+", "+upper+" ]";
    }

  /**
   * Returns the smallest DoubleRange containing all of <code>ranges</code>,
   * or null if there are none.
   */
  public static DoubleRange hull( Collection<DoubleRange> ranges )
    {
    if( ranges == null || ranges.size() == 0 )
      { return null; }

    DoubleRange result;
    // The running bounds start at the opposite infinities, so the first range always replaces
    // both; e.g. [ 1, 3 ] and [ 5, 8 ] give [ 1, 8 ].
    double lower_ = Double.POSITIVE_INFINITY;
    double upper_ = Double.NEGATIVE_INFINITY;
    for( DoubleRange range : ranges )
      {
      double newLow, newHigh;
      newLow = range.getLower();
      newHigh = range.getUpper();
      if( newLow < lower_ ) { lower_ = newLow; }
      if( newHigh > upper_ ) { upper_ = newHigh; }
      }

    assert ( lower_ != Double.POSITIVE_INFINITY )&&( upper_ != Double.NEGATIVE_INFINITY );

    result = new DoubleRange( lower_, upper_ );
    return result;
    }
  /**
   * A varargs wrapper for the hull(Collection ranges) function
   *
   * @return DoubleRange
   */
   public static DoubleRange hullOf( DoubleRange... DoubleRanges )
   {
     // A null array is passed on as a null collection, so hull() returns null rather than the call
     // failing.
     if ( DoubleRanges == null ) return DoubleRange.hull( (Collection<DoubleRange>)null );
     return DoubleRange.hull( Arrays.asList( DoubleRanges ) );
   }

  /**
   * Returns the DoubleRange common to all of <code>ranges</code>, or null
   * if there are none or they share no values.
   */
  public static DoubleRange intersectionOf( Collection<DoubleRange> ranges )
    {
    if( ranges == null || ranges.size() == 0 )
      { return null; }

    DoubleRange result;
    // The running bounds start at the full line and only shrink: [ 1, 5 ] and [ 3, 8 ] give [ 3, 5
    // ], while [ 1, 2 ] and [ 3, 4 ] leave lower above upper and give null.
    double lower_ = Double.NEGATIVE_INFINITY;
    double upper_ = Double.POSITIVE_INFINITY;

    for( DoubleRange range : ranges )
      {
      double newLow, newHigh;
      newLow = range.getLower();
      newHigh = range.getUpper();
      if( newLow > lower_ ) { lower_ = newLow; }
      if( newHigh < upper_ ) { upper_ = newHigh; }
      }
    if( lower_ <= upper_ )
      { result = new DoubleRange( lower_, upper_ ); }
    else
      { result = null; }
    return result;
    }

  /**
   * Merges overlapping ranges of <code>ranges</code> into single ranges.
   */
  public static Collection merge( Collection ranges )
    {
    // Elements are cast to DoubleRange one by one, so any other element type throws
    // ClassCastException here; a null collection gives an empty list.
    List<DoubleRange> aList = Lists.newArrayListWithCapacity( ( ranges == null ) ? 0 : ranges.size() );
    if( ranges != null )
      { for( Object object : ranges ) { aList.add( (DoubleRange)object ); } }

    // Sorting by natural ordering puts overlapping ranges next to each other
    Collections.sort( aList );

    // Index-based loop allows us to mutate the list
    for( int i = 0; i < ( aList.size() - 1 ); ++i )
      {
      DoubleRange currentRange = aList.get( i );
      DoubleRange laterRange = aList.get( i + 1 );
      // Each overlapping neighbour is folded into the current range and the same index is checked
      // again, so a chain like [ 1, 3 ], [ 2, 5 ], [ 4, 6 ] ends as one range [ 1, 6 ].
      if( currentRange.overlaps( laterRange ) )
        {
        DoubleRange combo = hullOf( new DoubleRange[] { currentRange, laterRange } );
        aList.set( i, combo );
        aList.remove( i + 1 );
        // Since we've removed an object from the list, so we must decrement
        // the iteration counter so as to avoid out of bounds errors and skip
        // list elements
        --i;
        }
      }
    return aList;
    }

    /**
     * @return Double - passes the operation to nearestEndpoint()
     * @see #nearestEndpoint(double value)
     */
    @Override
    public Double coerce( double doubleValue )
      { return nearestEndpoint( doubleValue ); }

    /**
     * @return Double - the max endpoint of the Range
     * @see #getUpper()
     */
    @Override
    public Double getHigh()
      { return getUpper(); }

    /**
     * @return Double - the min endpoint of the Range
     * @see #getLower()
     */
    @Override
    public Double getLow()
      { return getLower(); }

  }
