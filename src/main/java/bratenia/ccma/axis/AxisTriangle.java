/*
 * A closed triangular path for one axis selection handle. Alongside its outline it carries the
 * selection index, an anchor point, two display flags and the orientation. Its outline is added
 * with moveTo/lineTo after construction.
 */
package bratenia.ccma.axis;

import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

/** Triangle used in selection axis triangle graphic. */
final class AxisTriangle extends Path2D.Double {
  AxisTriangle(int ix, Point2D point, boolean highlighted, boolean inside, boolean horizontal) {
    this.index = ix;
    this.point = point;
    this.highlighted = highlighted;
    this.inside = inside;
    this.horizontal = horizontal;
  }
  
  final int getIndex() {
    return index;
  }
  
  final Point2D getPoint() {
    return point;
  }
  
  final boolean isHighlighted() {
    return highlighted;
  }
  
  final boolean isInside() {
    return inside;
  }
  
  final boolean isHorizontal() {
    return horizontal;
  }
  
  @Override
  public String toString() {
    // Prints X for a horizontal handle and Y for a vertical one, then the index and the anchor
    // truncated to whole pixels. For example, horizontal index 2 at (140.7, 300.2) prints
    // "[AxisTriangle: X2 (140, 300 px)]".
    return "[AxisTriangle: "+(horizontal ? "X" : "Y")+index+" ("+(int)point.getX()+", "+(int)point.getY()+" px)]";
  }
  
  private final int index;
  private final Point2D point;
  private final boolean highlighted;
  private final boolean inside;
  private final boolean horizontal;
}
