/*
 * Holds one cluster's peaks as three parallel lists of position, height and width, where index i
 * in each list describes the same peak, plus a floor and ceiling bound. Insertion and removal
 * touch all three lists at one index so their lengths stay equal, and peakCount reads the position
 * list alone on that basis. The single-property setters replace one list element in place.
 */
package bratenia.ccma.cluster;

import bratenia.util.expression.Expression;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>This type represents a segment of a given signal. Each cluster has floor and ceiling thresholds, as well as 
 * a collection of <em>peaks</em>, each with a position, height and width.</p>
 */
final class PeakCluster 
{
    //============================================================
    // Constructors
    //============================================================
    PeakCluster()
    {
        this.positions = new ArrayList(10);
        this.heights = new ArrayList(10);
        this.widths = new ArrayList(10);
        // A new cluster is unbounded: floor negative infinity and ceiling positive infinity, the
        // same values that setFloor and setCeiling restore on null.
        this.floor = Expression.NEGATIVE_INFINITY;
        this.ceiling = Expression.POSITIVE_INFINITY;
    }
    PeakCluster(PeakCluster other)
    {
        // this() already allocates empty lists, so the clears remove nothing; addAll then copies
        // the Expression references into lists owned by this object, so adding or removing peaks
        // in one cluster leaves the other as it was.
        this();
        positions.clear();
        heights.clear();
        widths.clear();
        positions.addAll(other.positions);
        heights.addAll(other.heights);
        widths.addAll(other.widths);
        this.floor = other.floor;
        this.ceiling = other.ceiling;
    }
    //============================================================
    // Structure Mutation.
    //============================================================
    public void insertPeak(int peakIndex, Expression position, Expression height, Expression width)
    {
        // All three values are checked before any list is touched, so a rejected call leaves the
        // lists the same length.
        if ((position == null) || (height == null) || (width == null))
            throw new IllegalArgumentException();
        // An index outside 0 to peakCount() makes this first add throw before the other lists
        // change.
        positions.add(peakIndex, position);
        heights.add(peakIndex, height);
        widths.add(peakIndex, width);
        assert ((heights.size() == positions.size()) && (heights.size() == widths.size()));
    }
    public void removePeak(int peakIndex)
    {
        // An out-of-range index throws on this first remove, leaving all three lists unchanged.
        positions.remove(peakIndex);
        heights.remove(peakIndex);
        widths.remove(peakIndex);
    }
    //============================================================
    // Structure Simple Query.
    //============================================================
    public int peakCount()
    {
        return positions.size();
    }
    //============================================================
    // State Mutation.
    //============================================================
    public void setHeight(int peakIndex, Expression height)
    {
        if (height == null)
            throw new IllegalArgumentException();
        // Removing and then adding at the same index replaces the element in place; an
        // out-of-range index throws on the remove, so the list never grows.
        heights.remove(peakIndex);
        heights.add(peakIndex, height);
    }
    public void setWidth(int peakIndex, Expression width)
    {
        if (width == null)
            throw new IllegalArgumentException();
        widths.remove(peakIndex);
        widths.add(peakIndex, width);
    }
    public void setPosition(int peakIndex, Expression position)
    {
        if (position == null)
            throw new IllegalArgumentException();
        positions.remove(peakIndex);
        positions.add(peakIndex, position);
    }
    //============================================================
    // State Query.
    //============================================================
    public Expression getHeight(int peakIndex)
    {
        Expression height = (Expression)heights.get(peakIndex);
        assert (height != null);
        return height;
    }
    public Expression getWidth(int peakIndex)
    {
        Expression width = (Expression)widths.get(peakIndex);
        assert (width != null);
        return width;
    }
    public Expression getPosition(int peakIndex)
    {
        Expression position = (Expression)positions.get(peakIndex);
        assert (position != null);
        return position;
    }
    public Expression getFloor()
    {
        return floor;
    }
    public void setFloor(Expression floor)
    {
        // Null is not stored: it resets the floor to negative infinity, so getFloor does not
        // return null.
        if (floor == null)
            this.floor = Expression.NEGATIVE_INFINITY;
        else
            this.floor = floor;
    }
    public Expression getCeiling()
    {
        return ceiling;
    }
    public void setCeiling(Expression ceiling)
    {
        if (ceiling == null)
            this.ceiling = Expression.POSITIVE_INFINITY;
        else
            this.ceiling = ceiling;
    }
    //============================================================
    // Overridden Methods.
    //============================================================
    @Override public String toString()
    {
        return "[PeakCluster: " + peakCount() + " peaks]";
    }
    @Override public boolean equals(Object o)
    {
        boolean result = false;
        if (o instanceof PeakCluster)
        {
            PeakCluster other = (PeakCluster)o;
            // Every field takes part, so clusters are equal only with the same bounds and the same
            // peaks in the same order.
            result = floor.equals(other.floor) && ceiling.equals(other.ceiling) && 
                    heights.equals(other.heights) && positions.equals(other.positions) && 
                    widths.equals(other.widths);
        }
        return result;
    }
    @Override public int hashCode()
    {
        // The int sum may overflow and wrap; the remainder by Integer.MAX_VALUE keeps the result
        // strictly between -Integer.MAX_VALUE and Integer.MAX_VALUE.
        return (int)((floor.hashCode() + ceiling.hashCode() + heights.hashCode() + positions.hashCode() + 
                widths.hashCode()) % Integer.MAX_VALUE);
    }
    //============================================================
    // Attributes
    //============================================================
    // State
    private Expression floor;
    private Expression ceiling;
    // Structure
    private final List heights;
    private final List positions;
    private final List widths;
}// END: PeakCluster
