/*
 * Draws a one-pixel vertical guide line across the plot at the mouse x. It appears only while
 * selection mode is on, the plot is enabled, no item is focused and no region is selected. Mouse
 * motion, presses through RegionPressHandler, and selection-mode changes all go through
 * updateGuide. updateGuide records the point, rebuilds or clears the line, and repaints the
 * affected area. Selection-mode changes also switch plot buffering on or off to match the mode.
 * deactivate removes the three listeners that the constructor installs.
 */
package bratenia.ccma.a.c.b.selection;

import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.graph.view.GraphSettings;
import bratenia.ccma.graph.view.GraphViewBase;
import bratenia.ccma.graph.view.MouseHandler;
import bratenia.ccma.graph.view.SpectrumView;
import bratenia.ccma.render.base.PlotComponentBase;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

/**
 * Vertical guide line at the mouse position, shown while the user can select a region.
 */
public final class RegionSelectionTool extends PlotComponentBase {

   private static final BasicStroke guideStroke = new BasicStroke(1);

   /**
    * Null whenever no guide should show; paint draws nothing in that case.
    */
   private Line2D guide = null;
   /**
    * Stored even while the guide is hidden, so turning selection mode on can place the guide where
    * the mouse last was.
    */
   private Point lastPoint = null;

   private MouseHandler mouseHandler;
   private StateListener modelListener;
   private MouseListener pressListener;

   public RegionSelectionTool(GraphViewBase controller) {
      super(controller);

      installListeners();
   }

   public void deactivate() {
      removeListeners();
   }

   private void installListeners() {
      final SpectrumView dataSet = getDataSet();
      final GraphSettings chart = getChart();

      modelListener = new StateListener() {
         @Override
         public void onStateChanged(ObservableState source, String property) {
            if ("selreg_mode".equals(property)) {
               updateGuide(lastPoint);
               // Plot buffering stays on only while selection mode is on.
               dataSet.setBuffering(chart.isSelectionMode());
            }
         }
      };
      chart.addPropertyListener(modelListener, "selreg_mode");

      mouseHandler = new MouseHandler() {
         @Override
         public void onMouseEvent(MouseEvent e) {
            if (RegionSelectionTool.this.isVisible()) {
               updateGuide(e.getPoint());
            }
         }

         @Override
         public void onClose() {
            // When the mouse handler closes, the guide is cleared through the same path with a
            // null point.
            updateGuide(null);
         }
      };
      dataSet.addMouseHandler(mouseHandler);

      // update the guide on mouse presses as well
      pressListener = new RegionPressHandler(this);
      dataSet.addMouseListener(pressListener);
   }

   private void removeListeners() {
      getChart().removeListener(modelListener);
      getDataSet().removeMouseHandler(mouseHandler);
      getDataSet().removeMouseListener(pressListener);
   }

   void updateGuide(Point point) {
      // Recorded before the visibility check, so a hidden tool still tracks the pointer.
      lastPoint = point;

      if (!isVisible()) {
         guide = null;
         return;
      }

      // The old guide's bounds are captured before the line moves, so the area it covered gets
      // repainted.
      Rectangle dirty = (guide == null ? null : guideBounds());
      SpectrumView plot = getDataSet();

      // Over a plot item there is no guide, so the item under the pointer is not crossed by a
      // line.
      boolean itemAtPoint = point != null && plot.itemAt(point) != null;

      if (point != null && itemAtPoint == false) {
         Rectangle b = plot.getBounds();
         double x1 = point.getX();
         double y1 = b.getY();
         double x2 = x1;
         // The line spans the full height of the plot bounds at the pointer x; with x 140, bounds
         // y 10 and height 300, it runs from (140,10) to (140,310).
         double y2 = b.getY() + b.getHeight();
         if (guide == null) {
            guide = new Line2D.Double(x1, y1, x2, y2);
         } else {
            guide.setLine(x1, y1, x2, y2);
         }

         Rectangle r = guideBounds();
         if (dirty != null) {
            // Old and new bounds are merged into dirty, so a single repaint erases the old line
            // and draws the new one.
            Rectangle2D.union(dirty, r, dirty);
         }
      } else {
         guide = null;
      }

      if (dirty != null) {
         plot.repaint(dirty);
      }
   }

   private Rectangle guideBounds() {
      int lw = Math.max(1, 1);
      Rectangle r = (guide == null ? new Rectangle() : guide.getBounds());
      // Widens the box by lw on each side, because a vertical line's bounds have zero width; a
      // guide at x 140 gives x 139 and width 2.
      r.setBounds(r.x - lw, r.y, r.width + 2 * lw, r.height);
      return r;
   }

   @Override
   public boolean isVisible() {
      SpectrumView plot = getDataSet();
      // All four conditions must hold; once a region is selected, the guide disappears.
      return getChart().isSelectionMode() && plot.getFocusedItem() == null && plot.isEnabled()
            && plot.toPixelRange(FrequencyUnit.PTS) == null;
   }

   @Override
   public Shape getShape() {
      return EMPTY_BOUNDS;
   }

   @Override
   public void paint(Graphics2D g) {
      if (guide != null) {
         // The guide uses the plot's foreground colour so that it matches the axes and text.
         g.setColor(getDataSet().getForeground());
         g.setStroke(guideStroke);
         g.draw(guide);
      }
   }
}
