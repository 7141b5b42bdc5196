/*
 * Draws a small black crosshair that follows the mouse over the simulator plot while the simulator
 * is in adding mode, and turns a left-button release into a command that adds a spin definition at
 * the chosen frequency. The constructor registers a state listener on the simulator model and a
 * mouse handler on the view manager, and both feed updateCrosshair. updateCrosshair keeps the two
 * line fields and the anchor point in step and repaints only the area the crosshair covered before
 * and after the move. paint draws the current lines, and mouseReleased reads the anchor left by
 * the last update. While adding mode is on, Escape is bound to an action that toggles the mode.
 */
package bratenia.ccma.j.overlay;

import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.graph.view.MouseHandler;
import bratenia.ccma.j.commands.edit.AddSpinDefinitionCommand;
import bratenia.ccma.j.coupling.Simulator;
import bratenia.ccma.render.base.PlotComponentBase;
import bratenia.ccma.simulator.SimulatorController;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.util.GuiUtils;

import com.google.common.base.Preconditions;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.KeyStroke;

final class PeakAdder extends PlotComponentBase {
  private static final Color     lineColor        = Color.BLACK;

  /**
   * One-pixel stroke; updateCrosshair and crosshairBounds also use this width when clamping the
   * anchor and sizing repaint areas.
   */
  private static final BasicStroke lineStroke       = new BasicStroke(1f);

  final SimulatorController         owner;

  /**
   * Escape with no modifiers, bound to the exit action only while adding mode is on.
   */
  final KeyStroke escKey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);

  /**
   * The horizontal and vertical segments are either both null or both set; updateCrosshair checks
   * this on entry and paint relies on it.
   */
  private Line2D.Double          horizontalLine   = null;

  private Line2D.Double          verticalLine     = null;

  /**
   * Crosshair centre in pixels, clamped into the plot bounds; null while no crosshair is shown,
   * which makes mouseReleased add nothing.
   */
  private Point2D                anchorPoint      = null;

  /**
   * Kept so removeListeners can detach exactly the listeners that were registered.
   */
  private StateListener          addingModeListener;
  private MouseHandler           mouseListener;

  PeakAdder(final SimulatorController owner) {
    super(owner);
    this.owner = owner;
    installListeners();
  }

  /**
   * installListeners is only called from the constructor, so after reset the overlay no longer
   * follows mode changes or mouse moves.
   */
  public void reset() {
    horizontalLine = null;
    verticalLine = null;
    removeListeners();
  }

  @SuppressWarnings("synthetic-access")
  private final void installListeners() {
    // Detaching first keeps a repeated install from registering a second pair of listeners.
    removeListeners();
    final Simulator cpl = owner.getSimulationModel();

    // make sure the drawing is up-to-date with the app state
    addingModeListener = new StateListener() {
      @Override
      public void onStateChanged(final ObservableState src, final String key) {
        if ("adding_mode".equals(key)) {
          // Entering adding mode freezes the view cursor, places the crosshair at the current
          // mouse position and binds Escape; leaving the mode reverses each step, and
          // updateCrosshair(null) hides the crosshair.
          if (cpl.isAddingMode() == true) {
            // turn on mouse tracking in the simulator graph
            owner.getViewManager().setCursorFrozen(true);
            updateCrosshair(getDataSet().getMousePosition());
            // The action is stored before the key binding that names it, and on exit the binding
            // is removed before the action.
            getDataSet().getActionMap().put("peakAdderEsc", new PeakAdderEscAction(owner, cpl));
            getDataSet().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(escKey, "peakAdderEsc");
          } else {
            // turn off mouse tracking in the simulator graph
            owner.getViewManager().setCursorFrozen(false);
            updateCrosshair(null);
            getDataSet().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).remove(escKey);
            getDataSet().getActionMap().remove("peakAdderEsc");
          }
        } else if ("user_input".equals(key)) {
            // Any user-input change hides the crosshair; the next mouse event brings it back if
            // isVisible still holds.
            updateCrosshair(null);
         }
      }
    };
    cpl.addPropertyListener(addingModeListener, "adding_mode");
    cpl.addPropertyListener(addingModeListener, "user_input");

    // Draw the peak cursor under the mouse
    mouseListener = new MouseHandler() {
      @Override
      public void onMouseEvent(final MouseEvent e) {
        // isVisible includes adding mode and enabled user input, so the crosshair only tracks the
        // mouse while a peak can be added.
        if (PeakAdder.this.isVisible()) {
          updateCrosshair(e.getPoint());
        }
      }

      @Override
      public void onClose() {
        if (cpl.isAddingMode() == true) {
          updateCrosshair(null);
        }
      }
    };
    owner.getViewManager().addMouseHandler(mouseListener);
  }

  private final void removeListeners() {
    owner.getSimulationModel().removeListener(addingModeListener);
    getDataSet().removeMouseHandler(mouseListener);
  }

  @Override
  public Shape getShape() {
    Shape result;
    // While visible the overlay claims the whole canvas bounds; otherwise it claims no area.
    if (isVisible()) {
      result = getCanvas().getBounds();
    } else {
      result = EMPTY_BOUNDS;
    }
    return result;
  }

  @Override
  public void paint(final Graphics2D g) {
    if (horizontalLine != null) {
      Preconditions.checkNotNull(verticalLine);
      // The previous colour and stroke are saved and put back so painters drawn after this overlay
      // are not affected.
      final Color oldColor = g.getColor();
      final Stroke oldStroke = g.getStroke();
      g.setColor(lineColor);
      g.setStroke(lineStroke);
      g.draw(horizontalLine);
      g.draw(verticalLine);
      g.setStroke(oldStroke);
      g.setColor(oldColor);
    }
  }
  
  @Override
  public boolean isVisible() {
    final Simulator cpl = owner.getSimulationModel();
    // Requires the base visibility plus enabled user input and adding mode.
    return super.isVisible() && cpl.isUserInputEnabled() && cpl.isAddingMode();
  }

  @Override
  public void mouseReleased(final MouseEvent e) {
    super.mouseReleased(e);
    final Simulator cpl = owner.getSimulationModel();
    // Only a left-button release with a spin system loaded and a crosshair anchor present can add
    // a peak.
    if (cpl.getSpinSystem() != null && e.getButton() == MouseEvent.BUTTON1 && anchorPoint != null) {
      // get data point for anchor pixels
      final SpectrumPanel sm = owner.getViewManager();

      // NOTE: don't modify anchorPoint here!
      final Point2D pt = new Point2D.Double(anchorPoint.getX(), anchorPoint.getY());
      // screenToData converts the point it is given, which is why a copy is passed and anchorPoint
      // stays in pixels.
      sm.screenToData(pt);
      // only add peak above baseline
      if (pt.getY() > 0) {
        final FourierSpectrum sp = cpl.getSpectrum();
        assert sp != null;
        // The data x is in points; it is converted to ppm, and the resulting command runs on the
        // owner's task runner. A release at a y of zero or below does nothing.
        final double freq = sp.convertScale(FrequencyUnit.PTS, FrequencyUnit.PPM, pt.getX());
        final AddSpinDefinitionCommand cmd = new AddSpinDefinitionCommand(owner, freq);
        owner.getTaskRunner().execute(cmd);
      }
    }
  }

  /**
   * Moves, creates or hides the crosshair (null pt hides it) and repaints the union of the old and
   * new areas. For example, a move from (100,50) to (130,50) repaints roughly x 80 to 151 and y 30
   * to 71.
   */
  private void updateCrosshair(final Point pt) {
    Preconditions.checkState((horizontalLine == null && verticalLine == null)
            || (horizontalLine != null && verticalLine != null));
    
    Rectangle dirtyBounds = null;
    // Each arm reaches 20 pixels on either side of the anchor, so the crosshair is 40 pixels
    // across.
    final int x_ext = 20;
    final int y_ext = 20;

    // erase old line
    if (horizontalLine != null && verticalLine != null) {
      if (dirtyBounds == null) {
        dirtyBounds = new Rectangle();
      }
      // The old area is collected before the lines change, so the repaint also erases the previous
      // crosshair.
      Rectangle2D.union(crosshairBounds(true), crosshairBounds(false), dirtyBounds);
    }

    // draw new line
    if (pt != null) {

      if (horizontalLine == null || verticalLine == null) {
        horizontalLine = new Line2D.Double();
        verticalLine = new Line2D.Double();
      }

      // snag the current chart rectangle (in pixels)
      final Rectangle chartRect = getDataSet().getPlotBounds();
      // adjusting it for line width
      chartRect.width -= lineStroke.getLineWidth();
      chartRect.height -= lineStroke.getLineWidth();
      // and clamp the anchor inside
      anchorPoint = GuiUtils.clampPoint(pt, chartRect);

      // create the horizontal line
      horizontalLine.x1 = anchorPoint.getX() - x_ext;
      horizontalLine.y1 = anchorPoint.getY();
      horizontalLine.x2 = anchorPoint.getX() + x_ext;
      horizontalLine.y2 = horizontalLine.y1;

      // create the vertical line
      verticalLine.x1 = anchorPoint.getX();
      verticalLine.y1 = anchorPoint.getY() - y_ext;
      verticalLine.x2 = verticalLine.x1;
      verticalLine.y2 = anchorPoint.getY() + y_ext;
      if (dirtyBounds == null) {
        dirtyBounds = new Rectangle();
      }
      // The new arms are merged into the same rectangle, so a single repaint covers both erase and
      // draw.
      Rectangle2D.union(dirtyBounds, crosshairBounds(true), dirtyBounds);
      Rectangle2D.union(dirtyBounds, crosshairBounds(false), dirtyBounds);
    } else {
      // Clearing the anchor as well means a later release adds no peak.
      anchorPoint = null;
      horizontalLine = null;
      verticalLine = null;
    }
    // dirtyBounds stays null only when there was no old crosshair and pt is null; nothing is
    // repainted then.
    if (dirtyBounds != null) {
      getDataSet().repaint(dirtyBounds);
    }
  }

  /**
   * Builds the repaint rectangle for one arm from its first point, padded by the stroke width. A
   * horizontal arm from x 80 to 120 at y 50 gives about x 80, y 50, width 41, height 1.
   */
  private Rectangle2D.Double crosshairBounds(final boolean isHorizontal) {
    final Line2D.Double line = isHorizontal ? horizontalLine : verticalLine;
    final Rectangle path = line.getBounds();
    final double w = lineStroke.getLineWidth();
    return new Rectangle2D.Double(line.x1, line.y1,
            isHorizontal ? path.width + w : w, isHorizontal ? w : path.height + w);
  }
}
