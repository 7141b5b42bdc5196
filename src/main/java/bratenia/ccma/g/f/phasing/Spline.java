package bratenia.ccma.g.f.phasing;

import bratenia.ccma.effects.Phasing;
import bratenia.ccma.desktop.FidTransforms;
import bratenia.math.ComplexNumber;
import bratenia.math.NumericUtils;
import bratenia.util.command.GraphicsThreads;

final class Spline
    {
    /**
     * Set in the static block at the end of the class. Its size is 0.
     */
    public static final Spline EMPTY;

    //  The two component arrays of the spline, one value per fid point.
    private final double[] firstCoefficients;
    private final double[] secondCoefficients;

    //  The phasing workspace applied when the value at a point is computed.
    private final Phasing workspace;

    //  Constructor for the empty spline
    private Spline()
	{
	firstCoefficients = new double[0];
	// Both fields share one zero-length array, so size() is 0 and valueAt answers 0 for every
	// index.
	this.secondCoefficients = firstCoefficients; // both share the same empty array
	// The empty spline gets its own fresh workspace.
	workspace = new Phasing();
	}

    /**
     * Construct a spline representation of a fid.
     * @param fidData
     *		the fid to convert to a spline representation
     * @param workspace
     *		the phasing workspace to use (null ok)
     */
    public Spline( ComplexNumber[] fidData, Phasing workspace )
	{
	// An empty fid is rejected, so only EMPTY has size 0.
	if ( fidData == null || fidData.length == 0 )
	    throw new IllegalArgumentException();
	// A null workspace is replaced with a fresh Phasing, so a spline built from a fid always has a
	// workspace.
	if ( workspace == null )
	    workspace = new Phasing();

	GraphicsThreads.checkGraphicsThread( false );

	final int length = fidData.length;
	// This is checked only when assertions are enabled. Otherwise a length that is not a power of
	// two reaches the transform unchecked.
	assert NumericUtils.isPowerOfTwo( length );

	// Both arrays have one slot per fid point; the transform fills them in place.
	this.firstCoefficients = new double[fidData.length];
	this.secondCoefficients = new double[fidData.length];

	FidTransforms.inverseFidToComponents(
		fidData, false, firstCoefficients, secondCoefficients );
	// The workspace is assigned after the transform, using the replacement if null was given.
	this.workspace = workspace;
	}

    /**
     * Construct a new Spline referencing and like another, but with a different workspace.
     * @param source
     *		the source which this constructor copies (but not exactly; components same but phasing different)
     * @param workspace
     *		the workspace to use for this new spline, which controls its phasing.
     */
    public Spline( final Spline source, final Phasing workspace )
	{
	// Unlike the fid constructor, a null workspace is kept as given here.
	if ( source == null )
	    throw new IllegalArgumentException();

	// The component arrays are shared, not copied, so the two splines hold the same components and
	// differ only in the workspace that phases them.
	this.firstCoefficients  = source.firstCoefficients;
	this.secondCoefficients = source.secondCoefficients;
	this.workspace		= workspace;
	}
    /**
     * Answers what the real valued intensity of the spline is, at the given point index.
     * The first point is index 0; indices out of range answer 0.
     *
     * @param index 0 to size() - 1
     */
    public double valueAt( int index )
	{
	// Out-of-range indices answer 0 instead of throwing, so callers may sample past either end of
	// the spline.
	final boolean rangeCheckFails =
				firstCoefficients == null ||
				index < 0 || index >= firstCoefficients.length;

	if ( rangeCheckFails )
	    return 0;
	else
	    return FidTransforms.rotatePhaseAt( workspace, firstCoefficients, secondCoefficients, index );
	}

    /**
     * Answers the number of points in the spline. This is equivalent to the original fid size,
     * which is asserted to be a power of two when the spline is built from a fid.
     */
    public int size() { return firstCoefficients.length; }


    static{	EMPTY = new Spline();	}

    } // end class Spline
