/*
 * Holds one spin definition, filled by string setters that trim and parse their text, with its
 * splits kept as two parallel lists.
 */
package bratenia.ccma.app.data.simulation.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A spin definition as read from a simulation (.xss) file: its protons, center, width and splits.
 */
public final class SpinDefinition
{
    private String id;
    private int numProtons;
    private double centerPpm;
    private double widthSw;
    private final List<Integer> splitFactors = new ArrayList<Integer>();
    private final List<Double> splitsHz = new ArrayList<Double>();

    public void setID(final String id)
    {
        this.id = id;
    }

    public String getID()
    {
        return id;
    }

    public void setNumProtons(final String value)
    {
        // Text is trimmed first; non-numeric text throws NumberFormatException and null throws
        // NullPointerException, and the old value stays.
        numProtons = Integer.parseInt(value.trim());
    }

    public int getNumProtons()
    {
        return numProtons;
    }

    public void setCenterPpm(final String value)
    {
        centerPpm = Double.parseDouble(value.trim());
    }

    public double getCenterPpm()
    {
        return centerPpm;
    }

    public void setWidthSw(final String value)
    {
        widthSw = Double.parseDouble(value.trim());
    }

    public double getWidthSw()
    {
        return widthSw;
    }

    public void addSplit(final Integer splitFactor, final Double splitHz)
    {
        // Both lists grow together, so index i in each describes the same split.
        splitFactors.add(splitFactor);
        splitsHz.add(splitHz);
    }

    public int getSplitCount()
    {
        return splitFactors.size();
    }

    public int getSplitFactor(final int index)
    {
        // Unboxes the stored factor, so a null passed to addSplit throws NullPointerException
        // here. An index outside 0 to getSplitCount minus 1 throws IndexOutOfBoundsException.
        return splitFactors.get(index);
    }

    public double getSplitHz(final int index)
    {
        return splitsHz.get(index);
    }
}
