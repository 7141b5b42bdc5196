package bratenia.ccma.b.interaction;

import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.b.b.actions.AddRegionClusterCommand;
import bratenia.ccma.compound2.SelectionController;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.graph.view.MouseHandler;
import bratenia.ccma.render.base.PlotComponentBase;
import bratenia.util.GuiUtils;

import com.google.common.base.Preconditions;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.KeyStroke;

/**
 * A drawing tool that adds region clusters and shows a guide line to the user while in adding mode.
 */
final class PeakAdderTool extends PlotComponentBase
{

    private final static Color lineColor = Color.BLACK;

    private static final BasicStroke lineStroke = new BasicStroke(1.0f);

    /**
     * Set once a click has added a cluster, so that only one click is
     * handled at a time. Cleared when the mouse moves with no drag in
     * progress.
     */
    private boolean clickHandled = false;

    final KeyStroke escapeKey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);

    final CustomizerController panel;

    /**
     * <p>
     * The indicator line to paint.
     * Null when the indicator is not to be shown, otherwise set to the
     * current line.
     * </p>
     */
    private Line2D.Double guideLine = null;

    private MouseHandler mouseListener;
    private StateListener modeListener;

    /**
     * Builds the tool for the given controller and installs the mode and mouse listeners at once,
     * so dispose must be called to detach them; a null panel fails the precondition check.
     */
    public PeakAdderTool(CustomizerController panel)
    {
        super(panel);

        Preconditions.checkNotNull(panel);
        this.panel = panel;

        installListeners();
    }

    public void dispose()
    {
        removeListeners();
    }

    /**
     * Covers the whole canvas while visible so the guide line can be drawn anywhere on it, and
     * nothing otherwise.
     */
    @Override
    public Shape getShape()
    {
        if (isVisible())
            return getCanvas().getBounds();
        else
            return EMPTY_BOUNDS;
    }

    /**
     * Visible only while editable, in adding mode, not on a peak compound, and before a click has
     * been handled; each of these alone hides the guide line.
     */
    @Override
    public boolean isVisible()
    {
        SelectionController selection = panel.getCompoundNavigator();

        return super.isVisible() && selection.isUserInputEnabled()
                && selection.isAddingMode() && !selection.isPeakCompound()
                && !clickHandled;
    }

    @Override
    public void paint(Graphics2D g)
    {
        if (guideLine != null)
        {
            // The colour is put back afterwards, but the stroke is left set to the guide line
            // stroke for later painters.
            Color oldColor = g.getColor();
            g.setColor(lineColor);
            g.setStroke(lineStroke);
            g.draw(guideLine);
            g.setColor(oldColor);
        }
    }

    @Override
    public void mousePressed(MouseEvent e)
    {
        // Forwards to the superclass click handler rather than the press handler, so press events
        // reach the base click handling.
        super.mouseClicked(e);

        SelectionController selection = panel.getCompoundNavigator();

        // in adding mode, a shift-only click adds a region cluster
        // at the guide line
        if (selection.isAddingMode()
                && !selection.isPeakCompound()
                && UiHelper.isShiftOnly(e))
        {
            // get the current location of the guide line
            Point2D xypoint = new Point2D.Double(guideLine.x1, guideLine.y1);
            // Converts the guide line position into data coordinates in place; its x value is the
            // position the new cluster is added at.
            this.getView().screenToData(xypoint);
            Rectangle bounds = getView().getPlotBounds();
            // Leaves the bottom 30 pixels of the plot out of the bounds the click point is pulled
            // back into.
            bounds.height -= 30;
            Point point = e.getPoint();
            // move the event point back inside the bounds
            if (!bounds.contains(point))
            {
                // Each axis is shifted only as far as needed to reach the nearest edge, e.g. x =
                // 510 with bounds x 10..500 moves by -10.
                double xTranslation = 0;
                double yTranslation = 0;
                if (point.x > (bounds.x + bounds.width))
                    xTranslation = (bounds.x + bounds.width) - point.x;
                else if (point.x < bounds.x)
                    xTranslation = bounds.x - point.x;
                if (point.y > (bounds.y + bounds.height))
                    yTranslation = (bounds.y + bounds.height) - point.y;
                else if (point.y < bounds.y)
                    yTranslation = bounds.y - point.y;
                e.translatePoint((int) xTranslation, (int) yTranslation);
            }
            // Adds the cluster at the data x of the guide line, not at the raw click point.
            panel.submit(new AddRegionClusterCommand(panel, xypoint.getX(), true), true);

            // Hides the tool until the mouse moves with no drag active, so one press adds one
            // cluster; the press is then forwarded as a drag.
            clickHandled = true;
            this.getView().setCursorFrozen(false);
            this.getView().handlePressDeferred(e, this);
        }
    }

    /**
     * Moves the guide line to the location, or removes it when location is null, and repaints only
     * the strips covering the old and new lines.
     */
    void updateGuideLine(Point location)
    {
        Rectangle dirty = null;
        if (guideLine != null)
        {
            // we have an old line, erase it
            dirty = new Rectangle((int) guideLine.x1, (int) guideLine.y1, (int) lineStroke.getLineWidth(),
                    this.getView().getHeight());
        }

        if (location != null)
        {
            // we have a new location, create new geometry
            if (guideLine == null)
                guideLine = new Line2D.Double();

            // calculate the bounds of the indicator
            Rectangle bounds = getView().getPlotBounds();
            // Narrows the bounds by the stroke width so the clamped line stays fully inside the
            // plot on the right edge.
            bounds.width -= lineStroke.getLineWidth();

            // keep the line inside the bounds
            Point2D data = GuiUtils.clampPoint(location, bounds);
            guideLine.x1 = data.getX();
            // The line always spans the full view height at the clamped x; only x follows the
            // mouse.
            guideLine.y1 = 0;

            guideLine.x2 = data.getX();
            guideLine.y2 = this.getView().getBounds().height;

            // add the area of the line to the dirty rect
            if (dirty == null)
                dirty = new Rectangle();

            Rectangle temp = new Rectangle((int) guideLine.x1, (int) guideLine.y1, (int) lineStroke.getLineWidth(),
                    getView().getHeight());

            // Unions the old and new strips so a single repaint both erases the old line and draws
            // the new one.
            Rectangle2D.union(dirty, temp, dirty);
        } // if - we have a new location
        else
            guideLine = null;

        if (dirty != null)
            getView().repaint(dirty);
    }

    private void installListeners()
    {
        final SelectionController selection = panel.getCompoundNavigator();

        // install the state listener for when adding mode is toggled
        modeListener = new ModeListener(this, selection);
        selection.addPropertyListener(modeListener, "adding_mode");
        // install the mouse listener for when the user moves the mouse
        // over the canvas
        mouseListener = new MouseHandler()
        {

            @Override
            public void onMouseEvent(MouseEvent e)
            {
                // Any mouse move without an active drag re-arms the tool after a handled click.
                if (selection.isAddingMode() &&
                        !selection.isPeakCompound())
                {
                    if (getView().getFocusedItem() == null)
                        clickHandled = false;
                }
                if (isVisible())
                {
                    //Make sure we render the guideline
                    getView().setCursorFrozen(true);
                    updateGuideLine(e.getPoint());
                }
            }

            @Override
            public void onClose()
            {
                // if we're in adding mode and the mouse leaves the area, hide
                // the guide line
                if (selection.isAddingMode() &&
                        !selection.isPeakCompound())
                {
                    // Removes the line when the mouse leaves; with a null location only the old
                    // strip is repainted.
                    updateGuideLine(null);
                }
            }

        };
        getView().addMouseHandler(mouseListener);

    }

    private void removeListeners()
    {
        // detach the listeners we added
        panel.getCompoundNavigator().removeListener(modeListener);
        getView().removeMouseHandler(mouseListener);
    }
}
