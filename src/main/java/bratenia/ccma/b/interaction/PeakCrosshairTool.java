/*
 * Draws a small crosshair over the plot while the selection controller is in adding mode on a peak
 * compound, and turns a left-button release into an AddPeakCommand at the crosshair's data
 * position. A state listener watches the adding-mode and user-input properties. Entering adding
 * mode freezes the data view cursor, places the crosshair at the mouse and binds Escape on the
 * data set. Leaving it undoes all three. A mouse handler moves the crosshair while the tool is
 * visible, and updateCrosshair repaints only the union of the old and new crosshair areas.
 */
package bratenia.ccma.b.interaction;

import bratenia.ccma.graph.view.MouseHandler;
import bratenia.ccma.render.base.PlotComponentBase;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.chemistry.IntensityUnit;
import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.b.b.actions.AddPeakCommand;
import bratenia.ccma.compound2.SelectionController;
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
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * This object extends the graph interaction controller to support mouse
 * clicks and crosshairs that indicate where a new peak will be placed.
 *
 */
final class PeakCrosshairTool extends PlotComponentBase
{
    private static final Color highlightColor = Color.BLACK;
    /**
     * The 1-pixel width also trims the plot bounds used for clamping and sizes the repaint
     * rectangles in crosshairBounds.
     */
    private static final BasicStroke crosshairStroke = new BasicStroke(1f);

    final CustomizerController host;
    /**
     * Bound under the name "peakAdderEsc" only while adding mode is active on a peak compound.
     */
    final KeyStroke escapeKey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
    /**
     * horizontalLine and verticalLine are either both null or both set; updateCrosshair checks
     * this on each call.
     */
    private Line2D.Double horizontalLine = null;
    private Line2D.Double verticalLine = null;
    /**
     * Clamped screen point of the crosshair center; mouseReleased adds a peak only while it is
     * non-null.
     */
    private Point2D anchorPoint = null;
    private StateListener modeListener;
    private MouseHandler mouseListener;

    PeakCrosshairTool(CustomizerController host)
    {
        super(host);
        this.host = host;
        installListeners();
    }

    public void reset()
    {
        // Clears the drawn lines and detaches both listeners.
        horizontalLine = null;
        verticalLine = null;
        removeListeners();
    }

    private final void installListeners()
    {
        removeListeners();
        final SelectionController selection = host.getCompoundNavigator();
        modeListener = new AdderState(this, selection)
        {
            @Override
            public void onStateChanged(ObservableState source, String property)
            {
                if ("adding_mode".equals(property))
                {
                    if (selection.isAddingMode() && selection.isPeakCompound())
                    {
                        host.getDataView().setCursorFrozen(true);
                        updateCrosshair(getDataSet().getMousePosition());

                        // The action is put in the action map before the key binding that refers
                        // to it by name.
                        getDataSet().getActionMap().put("peakAdderEsc", new RunAction(this));
                        getDataSet().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(escapeKey, "peakAdderEsc");
                    }
                    else if (selection.isPeakCompound())
                    {
                        host.getDataView().setCursorFrozen(false);
                        updateCrosshair(null);
                        getDataSet().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).remove(escapeKey);
                        getDataSet().getActionMap().remove("peakAdderEsc");
                    }
                }
                else if ("user_input".equals(property))
                {
                    // Any user-input change hides the crosshair; the next mouse event while the
                    // tool is visible brings it back.
                    updateCrosshair(null);
                }
            }
        };
        selection.addPropertyListener(modeListener, "adding_mode");
        selection.addPropertyListener(modeListener, "user_input");

        mouseListener = new MouseHandler()
        {
            @Override
            public void onMouseEvent(MouseEvent event)
            {
                // isVisible requires user input, adding mode and a peak compound, so moves outside
                // that state leave the crosshair unchanged.
                if (isVisible())
                {
                    updateCrosshair(event.getPoint());
                }
            }

            @Override
            public void onClose()
            {
                if (selection.isAddingMode() && selection.isPeakCompound())
                {
                    updateCrosshair(null);
                }
            }
        };
        // The handler is added to the axis, and removeListeners removes it from the axis.
        host.getDataView().addMouseHandler(mouseListener);
    }

    private final void removeListeners()
    {
        host.getCompoundNavigator().removeListener(modeListener);
        host.getDataView().removeMouseHandler(mouseListener);
    }

    @Override
    public Shape getShape()
    {
        // While visible, the tool claims the whole canvas; otherwise it claims empty bounds.
        if (isVisible())
        {
            return getCanvas().getBounds();
        }
        else
        {
            return EMPTY_BOUNDS;
        }
    }

    @Override
    public void paint(Graphics2D graphics)
    {
        if (horizontalLine != null)
        {
            Preconditions.checkNotNull(verticalLine);
            // Color and stroke are saved and restored so painters running after this one are
            // unaffected.
            Color c = graphics.getColor();
            Stroke s = graphics.getStroke();
            graphics.setColor(highlightColor);
            graphics.setStroke(crosshairStroke);
            graphics.draw(horizontalLine);
            graphics.draw(verticalLine);
            graphics.setStroke(s);
            graphics.setColor(c);
        }
    }

    @Override
    public boolean isVisible()
    {
        final SelectionController selection = host.getCompoundNavigator();
        return super.isVisible() && selection.isUserInputEnabled() && selection.isAddingMode() &&
               selection.isPeakCompound();
    }

    @SuppressWarnings("boxing")
    @Override
    public void mouseReleased(MouseEvent event)
    {
        super.mouseReleased(event);
        final SelectionController selection = host.getCompoundNavigator();
        final PeakCompound peaks = selection.getPeakCompound();
        // Acts only on a left-button release, with a peak compound present and a crosshair anchor
        // set.
        if (peaks != null && event.getButton() == MouseEvent.BUTTON1 && anchorPoint != null)
        {
            final Axis xAxis = host.getDataView();
            // screenToData converts the point in place, so a copy keeps anchorPoint in screen
            // coordinates.
            Point2D normalizedPoint = new Point2D.Double(anchorPoint.getX(), anchorPoint.getY());
            xAxis.screenToData(normalizedPoint);
            // Releases at or below zero intensity in data space add no peak.
            if (normalizedPoint.getY() > 0)
            {
                final FourierSpectrum spectrum = selection.getSpectrum();
                assert spectrum != null;
                // The x position in points becomes the peak center in ppm, and the y position in
                // intensity points becomes the height in SI units.
                final double center = spectrum.convertScale(FrequencyUnit.PTS, FrequencyUnit.PPM,
                                                            normalizedPoint.getX());
                final double height = spectrum.convertUnit(IntensityUnit.PTS, IntensityUnit.SI,
                                                           normalizedPoint.getY());
                // Stays -1 unless the primary modifier alone is held and at least one cluster is
                // selected.
                int clusterIndex = -1;
                if (UiHelper.isPrimaryModifierOnly(event))
                {
                    // Determine which cluster is closest to select
                    final Set<Integer> clusterIndices = selection.getSelectedClusters();
                    double closestDistance = Double.MAX_VALUE;
                    // Picks the selected cluster whose midpoint is nearest the center, and the
                    // first one wins a tie. For example, with center 3.0 and midpoints 2.5 and
                    // 3.8, the distances are 0.5 and 0.8, so the first cluster is chosen.
                    for (int index : clusterIndices)
                    {
                        final double distance = Math.abs(center - peaks.midpoint(index));
                        if (distance < closestDistance)
                        {
                            closestDistance = distance;
                            clusterIndex = index;
                        }
                    }
                }
                final AddPeakCommand command = new AddPeakCommand(host, clusterIndex, center, height);
                host.getTaskRunner().execute(command);
            }
        }
    }

    private void updateCrosshair(Point point)
    {
        Rectangle oldBounds = null;
        // Both lines must be null together or set together.
        Preconditions.checkState((horizontalLine == null && verticalLine == null) ||
                                 (horizontalLine != null && verticalLine != null));
        if (horizontalLine != null && verticalLine != null)
        {
            oldBounds = oldBounds != null ? oldBounds : new Rectangle();
            // Records the area of the current crosshair before it moves, so that area is repainted
            // too.
            Rectangle2D.union(crosshairBounds(true), crosshairBounds(false), oldBounds);
        }

        if (point != null)
        {
            if (horizontalLine == null || verticalLine == null)
            {
                horizontalLine = new Line2D.Double();
                verticalLine = new Line2D.Double();
            }
            // Adjust for the line width
            Rectangle plotBounds = getDataSet().getPlotBounds();
            // Shrinks the plot bounds by the stroke width so a clamped line stays inside the plot;
            // for example, a width of 400 becomes 399.
            plotBounds.width -= crosshairStroke.getLineWidth();
            plotBounds.height -= crosshairStroke.getLineWidth();
            final Point2D clampedPoint = GuiUtils.clampPoint(point, plotBounds);
            anchorPoint = clampedPoint;
            // Each arm reaches 20 pixels from the center. For example, center (100, 50) gives a
            // horizontal line from x 80 to 120 at y 50, and a vertical line from y 30 to 70 at x
            // 100.
            horizontalLine.x1 = clampedPoint.getX() - 20;
            horizontalLine.y1 = clampedPoint.getY();
            horizontalLine.x2 = clampedPoint.getX() + 20;
            horizontalLine.y2 = horizontalLine.y1;
            verticalLine.x1 = clampedPoint.getX();
            verticalLine.y1 = clampedPoint.getY() - 20;
            verticalLine.x2 = verticalLine.x1;
            verticalLine.y2 = clampedPoint.getY() + 20;
            oldBounds = oldBounds != null ? oldBounds : new Rectangle();
            // Unions the old and new areas so a single repaint both erases the old crosshair and
            // draws the new one.
            Rectangle2D.union(oldBounds, crosshairBounds(true), oldBounds);
            Rectangle2D.union(oldBounds, crosshairBounds(false), oldBounds);
        }
        else
        {
            // A null point clears the anchor too, so a later release adds no peak.
            anchorPoint = null;
            horizontalLine = null;
            verticalLine = null;
        }
        // oldBounds is null only when there was no crosshair and none is placed, in which case
        // nothing needs repainting.
        if (oldBounds != null)
        {
            getDataSet().repaint(oldBounds);
        }
    }

    private Rectangle2D.Double crosshairBounds(boolean horizontal)
    {
        Line2D.Double line = horizontal ? horizontalLine : verticalLine;
        Rectangle lineBounds = line.getBounds();
        double lineWidth = crosshairStroke.getLineWidth();
        // Starts at the line's first point and adds the stroke width to the thin side. For
        // example, a horizontal line from (80, 50) to (120, 50) gives x 80, y 50, width 41 and
        // height 1.
        return new Rectangle2D.Double(line.x1, line.y1,
                                      horizontal ? lineBounds.width + lineWidth : lineWidth,
                                      horizontal ? lineWidth : lineBounds.height + lineWidth);
    }
}
