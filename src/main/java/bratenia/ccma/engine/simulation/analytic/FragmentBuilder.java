package bratenia.ccma.engine.simulation.analytic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Collects the spins of one spin system, their couplings and their splits, for {@link Simulator}.
 * Spins are numbered in the order they are added; couplings and splits belong to the last spin
 * added. A coupling given from both ends is kept once.
 */
public class FragmentBuilder
{
    /**
     * -1 means the count is not set yet. Until it is set, every method except setSpinCount throws.
     */
    private int spinCount = -1;
    private double[] centersPpm;
    private double[] widths;
    private double[][] couplingsHz;
    private final List<List<Double>> splitsHz = new ArrayList<List<Double>>();
    private boolean finished;

    protected final void setSpinCount(final int count)
    {
        // The count can be set only once. A count of 0 is allowed, and finish then succeeds with
        // no spins.
        if (count < 0 || spinCount != -1)
            throw new IllegalStateException();
        spinCount = count;
        centersPpm = new double[count];
        widths = new double[count];
        couplingsHz = new double[count][count];
        for (double[] row : couplingsHz)
            Arrays.fill(row, Double.NaN);
    }

    /**
     * @param centerPpm center of the spin
     * @param widthSw   line width, as a fraction of the spectrum's span
     */
    protected final void addSpin(final double centerPpm, final double widthSw)
    {
        checkOpen();
        // The number of split lists is also the number of spins added so far, and so the index of
        // the next spin.
        if (splitsHz.size() >= spinCount)
            throw new IllegalStateException("more spins than the spin count");
        centersPpm[splitsHz.size()] = centerPpm;
        widths[splitsHz.size()] = widthSw;
        splitsHz.add(new ArrayList<Double>());
    }

    /** Couples the last spin added to the spin with the given index. */
    protected final void addCoupling(final int otherSpin, final double jHz)
    {
        final int spin = lastSpin();
        // A spin that has not been added yet may be named, as long as its index is below the
        // count.
        if (otherSpin < 0 || otherSpin >= spinCount || otherSpin == spin)
            throw new IllegalArgumentException("bad spin " + otherSpin);
        // Both cells are written, so a coupling given again from the other end overwrites rather
        // than doubles it; the later value wins.
        couplingsHz[spin][otherSpin] = jHz;
        couplingsHz[otherSpin][spin] = jHz;
    }

    /** Splits every line of the last spin added in two, jHz apart. */
    protected final void addSplit(final double jHz)
    {
        splitsHz.get(lastSpin()).add(jHz);
    }

    protected final void finish()
    {
        checkOpen();
        // Finishing needs exactly the set number of spins.
        if (spinCount == -1 || splitsHz.size() != spinCount)
            throw new IllegalStateException("spins missing");
        finished = true;
    }

    private int lastSpin()
    {
        checkOpen();
        if (splitsHz.isEmpty())
            throw new IllegalStateException("no spin added");
        return splitsHz.size() - 1;
    }

    private void checkOpen()
    {
        // This fails both before the count is set and after finish.
        if (finished || spinCount == -1)
            throw new IllegalStateException();
    }

    final boolean isFinished()
    {
        return finished;
    }

    final int getSpinCount()
    {
        return spinCount;
    }

    final double getCenterPpm(final int spin)
    {
        return centersPpm[spin];
    }

    final double getWidthSw(final int spin)
    {
        return widths[spin];
    }

    /** The J values (Hz) that split the given spin: one per coupled spin, then its splits. */
    final List<Double> getSplittings(final int spin)
    {
        final List<Double> result = new ArrayList<Double>();
        // Couplings come in the order of the other spin's index, before the spin's own splits.
        for (int other = 0; other < spinCount; other++)
            if (!Double.isNaN(couplingsHz[spin][other]))
                result.add(couplingsHz[spin][other]);
        result.addAll(splitsHz.get(spin));
        return result;
    }
}
