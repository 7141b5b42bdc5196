package bratenia.ccma.effects;

import bratenia.math.ComplexNumber;
import bratenia.math.SplineInterpolator;
import bratenia.ccma.desktop.FidTransforms;
import bratenia.util.Strings;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
  * Baseline correction passes in a set of 2D points defining the
  * baseline at several points on a spectrum. These points are used in 
  * order to fit the baseline.
  * The points are listed in ascending order of x-value.
  */
public final class BaselineCorrection extends Effect implements Iterable
{
  /**
   * Breakpoints sorted ascending by x and read-only; every entry is also a key in indexMap.
   */
  private final List        points;
  private final SplineInterpolator spline;
  /**
   * Stable index positions: removePoint leaves a null hole instead of shifting, so indexes handed
   * out earlier still name the same node.
   */
  private final List        slots;
  private final Map         indexMap;

  /**
   * Treats x values within 0.01 as equal, so it is not transitive and only suits duplicate
   * detection and sorting of points already spread apart.
   */
  private static final Comparator xOrder = new PointComparator();

  public BaselineCorrection (Point2D... data)
  {
    // A spline needs at least two breakpoints; fewer throws before any list is built.
    if (data.length < 2)
      throw new IllegalArgumentException
        ("must have at least 2 breakpoints");

    List<Point2D> src = Lists.newLinkedList();
    // Each point is checked against those already accepted, so two inputs at the same x end up
    // 0.01 apart rather than both landing in the spline.
    for (Point2D pt : data)
      src.add(makeUnique (pt, src));

    points = sortedView (src);
    spline = buildInterpolator (src);
    // At construction slots and points hold the same list, so slot i starts as the i-th point by x
    // after sorting, not the i-th argument.
    slots = points;
    indexMap = indexMap (slots);

    assert (slots.size() >= points.size());
    assert (points.size() == indexMap.size());
  }
  
  public BaselineCorrection (double x0, double y0, double x1, double y1) 
  { this (new Point2D.Double (x0, y0), new Point2D.Double (x1, y1)); }

  private BaselineCorrection (List base, List slots, Map indexMap)
  {
    // A null list becomes empty, which then makes buildInterpolator throw for having fewer than
    // two points.
    if (base == null)
      base = Lists.newLinkedList();

    points = sortedView (base);
    spline = buildInterpolator (base);
    this.slots = slots;
    this.indexMap = indexMap;

    assert (this.slots.size() >= points.size());
    assert (points.size() == this.indexMap.size());
  }

  /**
    * Sorts the given list ascending by x value in place and returns
    * an unmodifiable view of it.
    */
  private static List sortedView (List base)
  {
    // Sorts the caller's list in place; callers pass a fresh copy so no other instance's list is
    // reordered.
    Collections.sort (base, xOrder);
    return Collections.unmodifiableList (base);
  }

  /**
   * Shifts the point left by 0.01 until no existing point compares equal. For example 5.0 against
   * an existing 5.0 becomes 4.99; if 4.99 is also taken it becomes 4.98.
   */
  private Point2D makeUnique (Point2D pt, List<Point2D> source)
  {
    boolean dupe;
    do
    {
      dupe = false;
      for (Point2D other : source)
        if (xOrder.compare (pt, other) == 0)
        {
          pt = new Point2D.Double (pt.getX() - 0.01, pt.getY());
          dupe = true;
          break;
        }
    } while (dupe);

    return pt;
  }

  /**
   * Maps each point to its slot position; this is what lets indexOf find a point after sorting has
   * moved it in the points list.
   */
  private static Map indexMap (List slots)
  {
    Map result = Maps.newHashMap();
    for (int i = 0; i < slots.size(); ++i)
      result.put (slots.get(i), i);

    return result;
  }
  
  private static SplineInterpolator buildInterpolator (List points)
  {
    if (points.size() < 2)
      throw new IllegalArgumentException();

    // Convert to the representation used by SplineInterpolator
    double[] x, y;
    x = new double[points.size()];
    y = new double[x.length];

    int i = 0;
    for (Object pt0 : points)
    {
      Point2D pt = (Point2D) pt0;
      x[i] = pt.getX();
      y[i] = pt.getY();
      ++i;
    }

    return new SplineInterpolator (x, y);
  }

  /**
    * Creates a new object with a single node modified.
    *
    * @param index The index of the node to modify.
    */
  public BaselineCorrection replacePoint (int index, Point2D newPoint)
  {
    if ( (index < 0) || (index >= slots.size()))
      throw new IllegalArgumentException();
    if (newPoint == null)
      throw new IllegalArgumentException();

    // Uniqueness is checked against all current points, including the one being replaced, so a
    // small move can be nudged away from its own old position.
    newPoint = makeUnique (newPoint, points);

    // create a copy of the list
    final List newPoints = new LinkedList (points);

    // replace point in the new list
    final Point2D oldPoint = getSlot (index);
    // Removes by equality on the point value; getSlot returns a clone, which still compares equal
    // to the stored point.
    newPoints.remove (oldPoint);
    newPoints.add (newPoint);

    // copy the slots and update in copy
    final List newSlots = new ArrayList (slots);
    newSlots.set (index, newPoint);

    final List newSlots2 = Collections.unmodifiableList (newSlots);

    // copy the map and update
    final Map newMap = new HashMap (indexMap);
    final Integer index2 = (Integer) newMap.remove (oldPoint);

    // The map and the slot list must agree on where the old point lives.
    assert (index2.intValue() == index);

    newMap.put (newPoint, index);
    final Map newMap2 = Collections.unmodifiableMap (newMap);

    return new BaselineCorrection (newPoints, newSlots2, newMap2);
  }

  /**
    * Creates a new object with a single node inserted.
    */
  public BaselineCorrection addPoint (Point2D newPoint)
  {
    if (newPoint == null)
      throw new IllegalArgumentException();

    // add point to copy of the list
    newPoint = makeUnique (newPoint, points);
    List newPoints = new LinkedList (points);
    newPoints.add (newPoint);

    // add slot to copy
    List newSlots = new ArrayList (slots);
    newSlots.add (newPoint);
    newSlots = Collections.unmodifiableList (newSlots);

    // add index to copy
    final int index = newSlots.size() - 1;
    final Map newMap = new HashMap (indexMap);
    newMap.put (newPoint, index);
    final Map newMap2 = Collections.unmodifiableMap (newMap);

    return new BaselineCorrection (newPoints, newSlots, newMap2);
  }

  /**
    * Rebuilds the baseline without a single node.
    *
    * If this call would result in a number of nodes less than two,
    * returns this object.
    */
  public BaselineCorrection removePoint (int index)
  {
    if ( (index < 0) || (index >= slots.size()) )
      throw new IllegalArgumentException();

    // With two or fewer nodes nothing is removed, keeping the spline valid.
    if (points.size() <= 2)
      return this;
    else
    {
      final List copy = new LinkedList (points);
      final Point2D slot = getSlot (index);
      copy.remove (slot);

      final List newSlots = new ArrayList (slots);
      // Leaves a null at this slot so later slot indexes do not shift; getSlot on it throws.
      newSlots.set (newSlots.indexOf (slot), null);
      final List newSlots2 = Collections.unmodifiableList (newSlots);

      final Map newMap = new HashMap (indexMap);
      assert (newMap.containsKey (slot));
      newMap.remove (slot);
      final Map newMap2 = Collections.unmodifiableMap (newMap);

      return new BaselineCorrection (copy, newSlots2, newMap2);
    }
  }

  /**
    * Returns the number of points.
    */
  public int pointCount() 
  {
    // The constructors reject fewer than two points, so a size of one should never occur.
    assert (points.size() != 1);
    return points.size(); 
  }

  public Point2D getPoint (int i) 
  {
    if ( (i < 0) || (i >= points.size()))
      throw new ArrayIndexOutOfBoundsException (i);

    // Returns a clone so callers cannot change a stored point and break the sort order or the map
    // keys.
    return (Point2D) ((Point2D) points.get (i)).clone();
  }

  public Point2D getSlot (int i)
  {
    // Null here marks a slot whose node was removed.
    final Point2D result = (Point2D) slots.get (i);
    if (result == null)
      throw new IllegalArgumentException();
    return (Point2D) result.clone();
  }

  public int indexOf (Point2D pt)
  {
    final Integer i = (Integer) indexMap.get (pt);
    if (i == null)
      throw new IllegalArgumentException();
    return i.intValue();
  }

  /**
    * Returns true if the baseline has exactly two nodes.
    */
  public boolean hasTwoPoints() { return (pointCount() == 2); }

  /**
    * Returns the baseline value at the given point.
    */
  public double valueAt (double x)
  {
    return spline.evaluate (x);
  }

  public boolean equals (Object o)
  {
    if (o instanceof BaselineCorrection)
    {
      BaselineCorrection that = (BaselineCorrection) o;
      // Compares only the sorted points; slot layout is ignored, so two instances with different
      // hole patterns can be equal.
      return this.points.equals (that.points);
    }
    else
      return false;
  }

  /**
    * Returns a hashcode where the points appear in an unspecified order.
    */
  public int hashCode () 
  {
    // Summing gives the same hash for the same points in any order, consistent with equals.
    int result = 0;
    Iterator it = points.iterator();
    while (it.hasNext())
      result += ((Point2D) it.next()).hashCode();
    return result;
  }
  
  /**
   * An identity is only when every breakpoint has y exactly 0.0; the spline through them is
   * assumed flat.
   */
  public boolean isIdentity () 
  {
    // baseline correction with all points on the x-axis is 
    // an identity
    boolean result = true;
    Iterator it = points.iterator();
    while (result && it.hasNext())
    {
      Point2D pt = (Point2D) it.next();
      if (pt.getY() != 0.0)
        result = false;
    }
    return result;
  }

  /**
    * Evaluates the baseline at each x-value (index),
    * then subtracts that from the spectrum.
    */
  double[] applySpectrum (final double[] spectrum, final boolean replace)
  {
    final int n = spectrum.length;
    final double[] result;

    if (replace)
      result = spectrum;
    else
    {
      // preserve the original array and return a copy
      result = new double[n];
      System.arraycopy (spectrum, 0, result, 0, n);
    }

    // The spectrum index is used directly as the spline x, so breakpoint x values are in points,
    // not ppm or Hz.
    if (!isIdentity())
      for (int i = 0; i < n; ++i)
        result [i] -= valueAt ((double) i);

    return result;
  }

  ComplexNumber[] applySpectrumToFid (double[] spectrum, final boolean replace)
  {
    double[] result = applySpectrum (spectrum, replace);
    return FidTransforms.buildFidFromSpectrum (result);
  }

  double[] applyFidToSpectrum (ComplexNumber[] fid, final boolean replace)
  {
    if (fid == null)
      throw new IllegalArgumentException();

    double[] spectrum = FidTransforms.phaseCorrectedReal (fid);

    // apply to the spectrum representation, replacing the existing spectrum
    double[] result = applySpectrum (spectrum, true);

    return result;
  }

  ComplexNumber[] applyFid (ComplexNumber[] fid, final boolean replace)
  {
    double[] result = applyFidToSpectrum (fid, replace);

    return FidTransforms.buildFidFromSpectrum (result);
  }
  
  Domain domain () { return Domain.FREQ; }

  public String toString ()
  {
    return Strings.format ("[Baseline Correction using %d breakpoints]", 
      pointCount());
  }

  public String describe () { return toString (); }

  /**
    * Provides a read-only iterator that returns a clone of each
    * point.
    *
    * The points are guaranteed to appear in ascending order by x-value.
    */
  public Iterator iterator () { return new PointIterator(); }

  private class PointIterator implements Iterator
  {
    private int index = 0;

    public boolean hasNext () { return (index < points.size()); }

    public Point2D nextPoint ()
    { return (Point2D) ((Point2D) points.get (index++)).clone(); }

    public void remove () { throw new UnsupportedOperationException(); }

    public Object next ()
    { return nextPoint(); }
  }

  /**
    * Orders points by x value, treating x values closer than 0.01
    * as equal.
    */
  private static class PointComparator implements Comparator
  {
    public int comparePoints (Point2D p1, Point2D p2)
    {
      final double x1 = p1.getX();
      final double x2 = p2.getX();

      // Tolerance of 0.01 matches the step used by makeUnique, so a nudged point is just outside
      // equality with its neighbour.
      if (Math.abs (x1 - x2) < 0.01)  // within tolerance
        return 0;
      else if (x1 - x2 < 0)
        return -1;
      else
        return +1;
    }

    public int compare (Object o1, Object o2)
    { return comparePoints ( (Point2D) o1, (Point2D) o2); }
  }
}
