package bratenia.util.ratio;

/**
 * BoundedCounter expresses a ratio as a count from 0 to the limit specified in its
 * constructor. Setting the count sets the ratio to count / limit. The count can never
 * go lower than zero or higher than the limit.
 */
public final class BoundedCounter {

	private final Ratio ratio;
	private int limit;

	public BoundedCounter( Ratio ratio, int limit ) {
		if( ratio == null || limit <= 0 ) {
			throw new IllegalArgumentException();
		}
		this.ratio = ratio;
		this.limit = limit;
	}

	public int getLimit() {
		return limit;
	}

	/**
	 * @return a count (0 thru limit) extrapolated from the ratio passed to
	 * the constructor.
	 */
	public int getCount() {
		// Read back from the ratio, so other writers of the ratio change the count too.
		return (int)Math.round( ratio.getValue() * limit );
	}

	/**
	 * forces the count and the ratio to the indicated value. Values less than
	 * zero are set to zero, while values higher than the limit are set to limit.
	 */
	public void setCount( int count ) {
		// Example: limit 10 and count 15 gives 10, which is ratio 1.0.
		final int usedCount = Math.max( 0, Math.min( limit, count ) );
		final double value = (double)usedCount / limit;
		ratio.setValue( value );
	}

	public void increment() {
		add( 1 );
	}

	/**
	 * Add a positive amount to the count.  The counter never goes past
	 * the limit it was constructed with.
	 *
	 * @param amt the amount to add to the count
	 * @throws IllegalArgumentException if amt is less than +1
	 */
	public void add( int amt ) {
		if( amt <= 0 ) {
			throw new IllegalArgumentException();
		}
		// Rounding in getCount means increments depend on the ratio staying exact.
		setCount( getCount() + amt );
	}

}
