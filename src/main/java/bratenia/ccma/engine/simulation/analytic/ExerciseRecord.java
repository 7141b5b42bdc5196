package bratenia.ccma.engine.simulation.analytic;

/**
 * The lines that {@link Simulator} computed for one spin system: for each spin its line positions
 * and amplitudes (in points, amplitudes non-negative and adding up to 1 per spin) and its line
 * width in points. Each result is its own map key: two simulations never stand for each other.
 */
public final class ExerciseRecord
{
    /**
     * One shared instance: its zero-length arrays give 0 spins and 0 lines for -1.
     */
    private static final ExerciseRecord EMPTY =
        new ExerciseRecord(new double[0][], new double[0][], new double[0]);

    private final double[][] positions;
    private final double[][] amplitudes;
    private final double[] widths;

    /**
     * The arrays are kept as given, not copied, so the caller must not change them afterwards.
     * Only code in this package can build a record.
     */
    ExerciseRecord(final double[][] positions, final double[][] amplitudes, final double[] widths)
    {
        this.positions = positions;
        this.amplitudes = amplitudes;
        this.widths = widths;
    }

    /** A result without spins. */
    public static ExerciseRecord empty()
    {
        return EMPTY;
    }

    /** The number of spins. */
    public int getPeakCount()
    {
        return widths.length;
    }

    /** The number of lines of the spin, or of all spins for -1. */
    public int getSignalCount(final int spin)
    {
        // Any negative spin other than -1 throws ArrayIndexOutOfBoundsException.
        if (spin != -1)
            return positions[spin].length;
        int count = 0;
        for (double[] lines : positions)
            count += lines.length;
        return count;
    }

    /** Position in points of a line of the spin. */
    public double getSignalCenter(final int spin, final int line)
    {
        return positions[spin][line];
    }

    public double getSignalAmplitude(final int spin, final int line)
    {
        return amplitudes[spin][line];
    }

    /** Line width in points of the spin. */
    public double getPeakWidth(final int spin)
    {
        return widths[spin];
    }
}
