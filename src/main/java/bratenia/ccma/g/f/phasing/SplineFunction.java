package bratenia.ccma.g.f.phasing;

import bratenia.ccma.workload.curve.Curve;

/**
 * A glue class to adapt a spline to be treated as a curve function.
 */
final class SplineFunction implements Curve
    {
    private Spline   spline;

    /**
     * Construct a spline function whose curve is the spline's point values.
     * @param spline
     *		the spline to render as a curve
     */
    public SplineFunction( final Spline spline )
	{
	if ( spline == null )
	    throw new IllegalArgumentException();
	this.spline = spline;
	}


    /* (non-Javadoc)
     * @see Curve#range(double, double, double[], double[])
     */
    @Override
    public final void range( final double startX, final double endX, double[] minmaxX, double[] minmaxY )
	{
	assert minmaxX.length == 2 && minmaxY.length == 2 : "assertion 1";
	assert startX <= endX                             : "assertion 2";


	if ( spline.size() == 0 )
	    {
	    minmaxX[0] = startX;
	    minmaxY[0] = 0;

	    minmaxX[1] = endX;
	    minmaxY[1] = 0;
	    }

	double minX = startX;
	double minY = evaluate(minX);


	double maxX = endX;
	double maxY = evaluate(maxX);

	// The step used to sample the x interval for lesser or larger points.
	double stepSize = 1;


	// Unit steps from the first integral position reach every point index in the interval;
	// from 2.5 to 5 the samples are 3, 4 and 5.
	for( double x = Math.ceil( startX ); x <= endX; x += stepSize )
	    {
	    final double y = evaluate(x);

	    if ( y > maxY  )
		{
		maxX = x;
		maxY = evaluate(maxX);
		}

	    if ( y < minY  )
		{
		minX = x;
		minY = evaluate(minX);
		}
	    }

	// Finally, specify lo, hi on both X and Y.
	minmaxX[0] = Math.min( minX, maxX );
	minmaxX[1] = Math.max( minX, maxX );

	minmaxY[0] = evaluate( minmaxX[0] );
	minmaxY[1] = evaluate( minmaxX[1] );
	}

    /* (non-Javadoc)
     * @see Curve#isEmpty()
     */
    @Override
    public final boolean isEmpty()
	{
	// The identity test catches the shared EMPTY instance; the size test covers any other
	// zero-length spline.
	return spline == Spline.EMPTY || spline.size() == 0;
	}


    /* (non-Javadoc)
     * @see Curve#evaluate(double)
     */
    @Override
    public final double evaluate( final double indexX )
	{
	// Here, we calculate a weighted average for non-integral x positions.

	// Range check, and find the neighbouring points
	final int low	= (int)Math.floor( indexX );
	final int high	= (int)Math.ceil (indexX);
	final int size	= spline.size();

	final double value;

	// For an integral x, floor equals ceil, so the point is read directly and the zero run below
	// is never divided by.
	if ( low == high )
	    {
	    // Positions outside the spline count as 0, so the curve falls to zero beyond both ends.
	    value = ( low < 0 || low >= size ) ? 0 : spline.valueAt(low);
	    }
	else
	    {
	    // simple linear interpolation
	    final double lowValue	= ( low  < 0 || low  >= size ) ? 0 : spline.valueAt(low );
	    final double highValue	= ( high < 0 || high >= size ) ? 0 : spline.valueAt(high);

	    final double slope = highValue - lowValue;
	    final double run = high - low;

	    // For x = 2.25 with values 4 at index 2 and 8 at index 3, the result is 4 + 0.25 * 4 = 5.
	    value = lowValue + (indexX - low) * (slope / run);
	    }

	return value;
	}
    }
