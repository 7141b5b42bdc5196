package bratenia.util.ratio;

/**
 * A ScaledRatio passes its own progress on to a base Ratio. When a
 * ScaledRatio is set, the base Ratio is set to its value at construction
 * plus the new value multiplied by the scale.
 */

public class ScaledRatio extends SimpleRatio {

	private final Ratio base;
	private final double start;
	private final double scale;

	/**
	 * The base value at construction is the offset for every later set.
	 */
	public ScaledRatio( Ratio base, double scale ) {
		if( base == null || scale < 0.0 || scale > 1.0 ) {
			throw new IllegalArgumentException();
		}
		this.base = base;
		this.scale = scale;
		start = base.getValue();
	}

	@Override
	public synchronized void setValue( double value ) {
		super.setValue( value );
		// Uses the argument clamped to the range 0 to 1. Example: start 0.2,
		// scale 0.5, value 0.6 sets base to 0.5.
		base.setValue( start + ( Math.min( 1.0, Math.max( 0.0, value ) ) * scale ) );
	}
}
