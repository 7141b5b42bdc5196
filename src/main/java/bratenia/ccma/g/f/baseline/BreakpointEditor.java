/*
 * Lets the user add, move and delete the points of a baseline correction with the mouse and draws
 * them as small circles in the processing-tools color. A primary-button release without shift adds
 * a point, snapped with the signal map unless the primary modifier alone is held; a drag moves the
 * point nearest the drag start; a click while the delete marker shows removes a point. Each edit
 * builds a new correction and hands it to the owning BaselinePlot through applyChange. Point
 * shapes are cached in screen coordinates and rebuilt on the next paint after markDirty. Two hover
 * helpers, a vertical cursor line and a slashed delete marker, follow the pointer and the modifier
 * keys and repaint only their own rectangles.
 */
package bratenia.ccma.g.f.baseline;

import bratenia.ccma.graph.view.EmptyGraphListener;
import bratenia.ccma.graph.view.GraphViewListener;
import bratenia.ccma.graph.view.SpectrumView;
import bratenia.ccma.application.prefs.PrefListener;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.autophase.BaselineCorrector;
import bratenia.ccma.canvas.interaction.CanvasItem;
import bratenia.ccma.canvas.interaction.GraphPanelListener;
import bratenia.ccma.canvas.interaction.NullInteractionListener;
import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.effects.BaselineCorrection;
import bratenia.ccma.graph.zoom.ViewBox;
import bratenia.ccma.graph.zoom.ZoomBoxTool;
import bratenia.ccma.render.base.PlotComponentState;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.util.GuiUtils;
import bratenia.util.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

class BreakpointEditor extends PlotComponentState
{
    private static final Color         BREAKPOINT_COLOR = Color.RED;
    private static final BasicStroke   THICK_STROKE     = new BasicStroke(3.0f);
    private static final BasicStroke   THIN_STROKE      = new BasicStroke(1.0f);

    private final BaselinePlot         owner;
    /**
     * Signal map with one flag per spectrum point, used only to fit newly added points.
     */
    private final boolean[]            flags;

    /**
     * Union of one 20 by 20 square per point; it is the layer's hit shape and decides whether the
     * pointer is over a point.
     */
    private final GeneralPath          hitPath          = new GeneralPath();
    /**
     * Holds the visible circles; a hash set, so draw order is unspecified, which does not matter
     * as all share one color.
     */
    private final Set                  breakpointShapes = Sets.newHashSet();


    /**
     * Screen x of the cursor line, or null while the line is hidden.
     */
    private Double                     hoverX      = null;
    /**
     * Screen position of the point the delete marker is drawn on, or null while no marker shows.
     */
    private Point2D                    hoverPoint  = null;
    private boolean                    dirty       = true;
    private Color                      color;

    private GraphViewListener          repaintListener;
    private MouseListener              mouseListener;
    private MouseMotionListener        mouseMotionListener;
    private GraphPanelListener         moduleListener;
    private PrefListener               colorListener;

    /**
     * Pressing and releasing each modifier key both trigger the "update" action, so the helpers
     * change without the mouse moving.
     */
    private KeyStroke addKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_CONTROL, InputEvent.CTRL_DOWN_MASK);;
    private KeyStroke addKeyStrokeRelease = KeyStroke.getKeyStroke(KeyEvent.VK_CONTROL, 0, true);
    private KeyStroke removeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_META, InputEvent.META_DOWN_MASK);
    private KeyStroke removeKeyStrokeRelease = KeyStroke.getKeyStroke(KeyEvent.VK_META, 0, true);
    private KeyStroke toggleKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_SHIFT, InputEvent.SHIFT_DOWN_MASK);
    private KeyStroke toggleKeyStrokeRelease = KeyStroke.getKeyStroke(KeyEvent.VK_SHIFT, 0, true);

    // ==================================================
    // Constructor(s)
    // ==================================================

    /**
     * Edits the breakpoints of a baseline correction.
     *
     * @param flags one flag per point of the spectrum
     */
    BreakpointEditor(BaselinePlot owner, boolean[] flags)
    {
        super(owner.getHost());

        Preconditions.checkNotNull(flags);
        // The flag array must match the spectrum size, since fitting indexes both with the same
        // point index.
        Preconditions.checkArgument(flags.length == owner.getHost().getProcessorState().getSpectrum().getSize());

        this.owner = owner;
        this.flags = flags;

        updateColors();
        // One layer above the AreaOverlay's 36.
        setLayer(37);
        registerListeners();
    }


    // ==================================================
    // Public Methods
    // ==================================================

    public void detach()
    {
        unregisterListeners();
        // Clearing with a null point also repaints the area of the last cursor line, so no line is
        // left behind.
        updateCursorLine(null, false, false);
    }


    // ==================================================
    // Private Methods
    // ==================================================

    private void registerListeners()
    {
        final SpectrumView view = getDataSet();

        // Shapes are stored in screen coordinates, so a range change or close makes them stale.
        repaintListener = new EmptyGraphListener() {
            @Override
            public void onClose()
            {
                dirty = true;
                view.repaint();
            }


            @Override
            public void onRangeChanged(ViewBox oldBox)
            {
                dirty = true;
                view.repaint();
            }
        };
        view.addListener(repaintListener);

        /*
         * mouseReleased(): add a new breakpoint
         */
        mouseListener = new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e)
            {
                // The release point is clamped into the plot bounds first and then converted to
                // data coordinates in place.
                Point2D location = GuiUtils.clampPoint(e.getPoint(), view.getPlotBounds());
                view.screenToData(location);
                FourierSpectrum spectrum = owner.getHost().getProcessorState().getSpectrum();
                final BaselineCorrection bc = (BaselineCorrection) owner.getTarget();

                // Shift alone is the delete mode, so a shift-only release never adds a point.
                boolean createPoint = spectrum != null && spectrum.getFrequencyData() != null && UiHelper.isPrimaryButtonClick(e) && !UiHelper.isShiftOnly(e);

                if (createPoint) {
                    assert spectrum != null;

                    double[] freqs = spectrum.getFrequencyData();

                    // unless the primary modifier is held, fit the breakpoint to the spectrum
                    if (!UiHelper.isPrimaryModifierOnly(e)) {
                        // The data x is rounded to a point index, e.g. 41.6 gives 42; outside the
                        // frequency array the raw clamped location is kept.
                        int index = (int) Math.round(location.getX());
                        if (index >= 0 && index < freqs.length) {
                            location.setLocation(BaselineCorrector.localFitPoint(index, freqs, flags));
                        }
                    }

                    // addPoint returns a new correction; the current target is not changed until
                    // applyChange.
                    BaselineCorrection newBc = bc.addPoint(location);
                    owner.applyChange(newBc, true);
                }
            }


            @Override
            public void mouseExited(MouseEvent e)
            {
                // Leaving the view hides both helpers.
                updateCursorLine(null, false, false);
                updateBreakpointHover(null, false);
            }
        };
        view.addMouseListener(mouseListener);

        mouseMotionListener = new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e)
            {
                // Motion and drag update both helpers with the event's own modifier state.
                updateCursorLine(e.getPoint(), UiHelper.isShiftOnly(e), UiHelper.isPrimaryModifierOnly(e));
                updateBreakpointHover(e.getPoint(), UiHelper.isShiftOnly(e));
            }


            @Override
            public void mouseDragged(MouseEvent e)
            {
                updateCursorLine(e.getPoint(), UiHelper.isShiftOnly(e), UiHelper.isPrimaryModifierOnly(e));
                updateBreakpointHover(e.getPoint(), UiHelper.isShiftOnly(e));
            }
        };
        view.addMouseMotionListener(mouseMotionListener);

        /*
         * clear the hover helpers when the mouse enters another canvas item
         */
        moduleListener = new NullInteractionListener() {
            @Override
            public void onEnter(CanvasItem item, MouseEvent e)
            {
                if (item != BreakpointEditor.this) {
                    updateCursorLine(null, false, false);
                    updateBreakpointHover(null, false);
                }
            }
        };
        view.addListener(moduleListener);

        // handle color changes
        colorListener = new PrefListener() {
            @Override
            public void prefChanged(String key)
            {
                if ("processor.color.processingtools".equals(key)) {
                    updateColors();
                }
            }
        };
        Prefs.addListener(colorListener, "processor.color.processingtools");

        // refresh the helpers when modifier keys are pressed or released
        view.getActionMap().put("update", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                Point location = GuiUtils.getPointerLocation(view);
                if (location != null) {
                    int modifiers = e.getModifiers();
                    // Any event with the shift bit set counts as shift here, unlike the shift-only
                    // test used for mouse events.
                    boolean shiftOnly = (modifiers & InputEvent.SHIFT_MASK) != 0;
                    boolean primaryModifier = (modifiers & InputEvent.CTRL_MASK) != 0;
                    updateCursorLine(location, shiftOnly, primaryModifier);
                    updateBreakpointHover(location, shiftOnly);
                }
            }
        });
        // Window-wide bindings fire while any component of the focused window has focus, not just
        // the view.
        view.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(removeKeyStroke, "update");
        view.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(removeKeyStrokeRelease, "update");
        view.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(addKeyStroke, "update");
        view.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(addKeyStrokeRelease, "update");
        view.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(toggleKeyStroke, "update");
        view.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(toggleKeyStrokeRelease, "update");
    }


    /**
     * Remove all listeners added by {@link #registerListeners()}.
     */
    private void unregisterListeners()
    {
        SpectrumView view = getDataSet();
        view.removeListener(repaintListener);
        view.removeMouseListener(mouseListener);
        view.removeMouseMotionListener(mouseMotionListener);
        view.removeListener(moduleListener);
        Prefs.removeListener(colorListener);

        // Each binding and the action added above is removed, so a later editor can register them
        // again.
        view.getActionMap().remove("update");
        view.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).remove(removeKeyStroke);
        view.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).remove(removeKeyStrokeRelease);
        view.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).remove(addKeyStroke);
        view.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).remove(addKeyStrokeRelease);
        view.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).remove(toggleKeyStroke);
        view.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).remove(toggleKeyStrokeRelease);
    }


    @Override
    public Shape getShape()
    {
        // The hit shape is the square union, so the layer is hit anywhere within 10 pixels of a
        // point's center on each axis.
        return hitPath;
    }


    @Override
    public void paint(Graphics2D g2)
    {
        if (dirty) {
            rebuildShapes();
        }

        // draw our breakpoints
        g2.setColor(color);

        // Circles are drawn and filled with the stroke the graphics context already holds.
        Iterator it = breakpointShapes.iterator();
        while (it.hasNext()) {
            Shape shape = (Shape) it.next();
            g2.draw(shape);
            g2.fill(shape);
        }

        // draw our cursor (add-control-point/removal) helper bar
        SpectrumView view = getDataSet();
        // Helpers are hidden while the zoom box tool is active or the view is disabled, as after
        // every target change.
        boolean ready = !ZoomBoxTool.isActiveTool(view) && view.isEnabled();

        if (ready && hoverX != null) {
            g2.setStroke(THIN_STROKE);

            Rectangle bounds = view.getPlotBounds();
            // The line runs from 5 pixels above the plot to 10 pixels below it.
            int top = (int) bounds.getY() - 5;
            int bottom = (int) (bounds.getY() + bounds.getHeight()) + 10;
            g2.drawLine(hoverX.intValue(), top, hoverX.intValue(), bottom);
        }

        // draw the hover breakpoint marker (delete-control-point helper)
        if (ready && hoverPoint != null) {
            // The marker is always red with a 3 pixel stroke, whatever the preference color.
            g2.setColor(BREAKPOINT_COLOR);
            g2.setStroke(THICK_STROKE);
            g2.draw(breakpointShape(hoverPoint));
        }
    }


    /**
     * Move a breakpoint to the dragged-to location.
     */
    @Override
    public Object applyDrag(Point2D origin, Point2D destination, Object hint)
    {
        // The hover marker is cleared first so its old rectangle is repainted on its own.
        updateBreakpointHover(null, false); // kill this so it repaints separately

        int dragIndex;
        // The first drag call has no hint and picks the point nearest the origin; the returned
        // index comes back as the hint, so the same point is moved for the whole drag.
        if (hint == null) {
            dragIndex = nearestBreakpointIndex(origin);
        } else {
            dragIndex = ((Integer) hint).intValue();
        }

        SpectrumView view = getDataSet();
        BaselineCorrection bc = (BaselineCorrection) owner.getTarget();
        // The destination is clamped into the plot bounds before conversion, so a point cannot be
        // dragged off the plot.
        Point2D dest = GuiUtils.clampPoint(destination, view.getPlotBounds());

        // only move the breakpoint while at least two breakpoints exist
        if (bc.pointCount() >= 2) {
            view.screenToData(dest);
            BaselineCorrection newBc = bc.replacePoint(dragIndex, dest);

            // The second argument is true only on the first call of a drag, as with a newly added
            // point.
            owner.applyChange(newBc, hint == null);
        }

        return new Integer(dragIndex);
    }


    @Override
    public void mouseClicked(MouseEvent e)
    {
        super.mouseClicked(e);
        BaselineCorrection bc = (BaselineCorrection) owner.getTarget();

        // Deleting needs the hover marker, which already enforced shift alone, the pointer on a
        // point and more than two points.
        if (hoverPoint != null) {
            Point2D clickPoint = new Point2D.Double();
            clickPoint.setLocation(e.getPoint());

            // try to delete the breakpoint nearest to the mouse
            int deleteIdx = nearestBreakpointIndex(clickPoint);

            if (deleteIdx == -1) {
                /*
                 * The hover point was set, yet we haven't found a near breakpoint! This shouldn't
                 * happen
                 */
                Log.log("WARNING: got spurious breakpoint delete request!");
            } else {
                // removePoint returns a new correction, handed to the owner like the other edits.
                BaselineCorrection newBc = bc.removePoint(deleteIdx);
                owner.applyChange(newBc, true);
            }
        }
    }


    @Override
    public void mouseEntered(MouseEvent e)
    {
        super.mouseEntered(e);
        // Entering the layer refreshes both helpers at once, so they are right before the first
        // move.
        updateBreakpointHover(e.getPoint(), UiHelper.isShiftOnly(e));
        updateCursorLine(e.getPoint(), UiHelper.isShiftOnly(e), UiHelper.isPrimaryModifierOnly(e));
    }


    /**
     * Mark the breakpoint shapes for rebuilding and repaint the view.
     */
    void markDirty()
    {
        // Called by the owning BaselinePlot after a target change; shapes are rebuilt on the next
        // paint.
        dirty = true;
        getDataSet().repaint();
    }


    private void updateCursorLine(Point2D screen, boolean shiftOnly, boolean primaryModifier)
    {
        SpectrumView view = getDataSet();

        // hide the line without a point, with a modifier held, over a breakpoint or with an active cursor
        boolean clearCursorLine = !(screen != null && !shiftOnly && !primaryModifier && (hitPath == null || !hitPath.contains(screen)) && view.getFocusedItem() == null);

        Double oldX = this.hoverX;
        this.hoverX = clearCursorLine ? null : Double.valueOf(screen.getX());

        // Compares Double references; when both are null nothing is repainted.
        if (hoverX != oldX) {
            Rectangle oldRect = null;
            Rectangle newRect = null;
            Rectangle dirtyRect = null;

            Rectangle viewBounds = view.getPlotBounds();
            int top = (int) viewBounds.getY() - 5;
            int height = (int) viewBounds.getHeight() + 10;
            // The repaint strip is 4 pixels wide, centered on x, e.g. x 100 repaints 98 to 102.
            int width = (int) THIN_STROKE.getLineWidth() * 4;

            if (oldX != null) {
                oldRect = new Rectangle(oldX.intValue() - width / 2, top, width, height);
            }
            if (hoverX != null) {
                newRect = new Rectangle(hoverX.intValue() - width / 2, top, width, height);
            }

            dirtyRect = newRect;
            if (dirtyRect == null) {
                dirtyRect = oldRect;
            } else if (oldRect != null) {
                // Writes the union of the old and new strips into newRect, which is dirtyRect, so
                // one repaint covers both.
                Rectangle2D.union(oldRect, newRect, dirtyRect);
            }

            if (dirtyRect != null) {
                view.repaint(dirtyRect);
            }
        }
    }


    private void updateBreakpointHover(Point2D screen, boolean shiftOnly)
    {
        BaselineCorrection bc = (BaselineCorrection) owner.getTarget();

        // show the delete marker only with shift held over a breakpoint while more than two exist
        boolean clearHoverPoint = screen != null && shiftOnly && hitPath.contains(screen) && bc.pointCount() > 2 && !isActive(true) ? false : true;

        Point2D oldPoint = hoverPoint;
        hoverPoint = clearHoverPoint ? null : screen;
        if (hoverPoint != null) {
            // The marker snaps to the nearest point in screen coordinates rather than following
            // the pointer.
            hoverPoint = bc.getSlot(nearestBreakpointIndex(screen));
            getDataSet().dataToScreen(hoverPoint);
        }

        // repaint the breakpoint if we've changed our target
        if (hoverPoint != oldPoint) {
            Rectangle oldRect = null;
            Rectangle newRect = null;
            Rectangle dirtyRect = null;
            if (oldPoint != null) {
                oldRect = breakpointShape(oldPoint).getBounds();
            }
            if (hoverPoint != null) {
                newRect = breakpointShape(hoverPoint).getBounds();
            }

            dirtyRect = newRect;
            if (dirtyRect == null) {
                dirtyRect = oldRect;
            } else if (oldRect != null) {
                Rectangle2D.union(oldRect, newRect, dirtyRect);
            }

            if (dirtyRect != null) {
                // Grown by 2 pixels so the outer half of the 3 pixel marker stroke is repainted
                // too.
                GuiUtils.inflateRectangle(dirtyRect, 2.0);
                getDataSet().repaint(dirtyRect);
            }
        }
    }


    private GeneralPath breakpointShape(Point2D point)
    {
        double cx = point.getX();
        double cy = point.getY();
        double d = 9; // radius
        Ellipse2D.Double ellipse = new Ellipse2D.Double();
        // The circle is 18 pixels across, with radius 9 around the point.
        ellipse.setFrameFromCenter(cx, cy, cx + d, cy + d);
        GeneralPath bounds = new GeneralPath(ellipse);

        // diagonal slash across the circle
        Line2D.Double line = new Line2D.Double();
        // In screen coordinates, where y grows downward, 135 degrees lands lower left and -45
        // degrees upper right; with radius 8 both ends sit about 5.66 pixels from the center on
        // each axis.
        double degrees_nw = Math.toRadians(135);
        double degrees_se = Math.toRadians(-45);
        d -= 1; // keeps the slash inside the circle

        Point2D.Double nw = new Point2D.Double();
        nw.setLocation(cx + d * Math.cos(degrees_nw), cy + d * Math.sin(degrees_nw));
        Point2D.Double se = new Point2D.Double();
        se.setLocation(cx + d * Math.cos(degrees_se), cy + d * Math.sin(degrees_se));

        line.setLine(nw, se);
        bounds.append(line, false);
        return bounds;
    }


    private int nearestBreakpointIndex(Point2D point)
    {
        BaselineCorrection bc = (BaselineCorrection) owner.getTarget();
        Point2D nearest = null;
        double shortestDistance = Double.POSITIVE_INFINITY;

        // Each point is copied before converting it to screen coordinates, since dataToScreen
        // changes its argument in place.
        for (Point2D p : (Iterable<Point2D>) bc) {
            Point2D graphPoint = new Point2D.Double();
            graphPoint.setLocation(p);
            getDataSet().dataToScreen(graphPoint);

            double distance = graphPoint.distanceSq(point);
            // Squared distances are compared; on a tie the earlier point is kept.
            if (distance < shortestDistance) {
                nearest = p;
                shortestDistance = distance;
            }
        }

        int deleteIdx = -1;
        if (nearest != null) {
            // Returns -1 only when the correction has no points.
            deleteIdx = bc.indexOf(nearest);
        }
        return deleteIdx;
    }


    private void rebuildShapes()
    {
        breakpointShapes.clear();
        hitPath.reset();

        BaselineCorrection bc = (BaselineCorrection) owner.getTarget();
        int numPts = bc.pointCount();

        // Each point gets one visible circle and one hit square, both centered on its screen
        // position.
        for (int i = 0; i < numPts; i++) {
            Point2D point = bc.getPoint(i);
            getDataSet().dataToScreen(point);

            double x = point.getX();
            double y = point.getY();
            double cornerX = x - 4;
            double cornerY = y - 4;

            // the visible breakpoint is a small circle
            Ellipse2D.Double ellipse = new Ellipse2D.Double();
            // A corner 4 pixels away makes an 8 pixel circle, e.g. a point at (100, 50) spans 96
            // to 104 on x.
            ellipse.setFrameFromCenter(x, y, cornerX, cornerY);
            breakpointShapes.add(ellipse);

            /*
             * For hit testing, use a larger square around the circle.
             */
            Rectangle2D.Double border = new Rectangle2D.Double();
            // The corner 10 pixels away makes a 20 pixel square, so that point's hit area spans 90
            // to 110 on x.
            border.setFrameFromCenter(x, y, cornerX - 6, cornerY - 6);
            hitPath.append(border, false);
        }
        dirty = false;
    }


    private void updateColors()
    {
        // The same preference key as the AreaOverlay, so both layers change color together.
        color = Prefs.getColor("processor.color.processingtools");

        getDataSet().repaint();
    }
}
