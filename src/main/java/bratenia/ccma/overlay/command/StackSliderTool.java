/*
 * Draws a slider in a 20-pixel strip along the left of the overlay view and lets the user press or
 * drag in it to set the StackModel total, in data points, from the mouse's vertical position.
 * Listeners for the view's range and closing, the model's total, overlay additions and removals,
 * and the slider's shown state all go through requestRepaint, which marks the geometry stale and
 * repaints the frame. paint then recomputes the strip and the slider position lazily. isVisible
 * decides whether the slider is available and adjusts the view's margins when that changes.
 * dispose must be called to detach the listeners registered in the constructor.
 */
package bratenia.ccma.overlay.command;

import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.ui.CursorFactory;
import bratenia.ccma.canvas.interaction.GraphPanel;
import bratenia.ccma.canvas.interaction.MouseTool;
import bratenia.ccma.graph.view.EmptyGraphListener;
import bratenia.ccma.graph.view.GraphViewListener;
import bratenia.ccma.graph.view.SpectrumView;
import bratenia.ccma.graph.zoom.ViewBox;
import bratenia.ccma.overlay2.OverlayContext;
import bratenia.ccma.overlay2.OverlayListener;
import bratenia.ccma.overlay2.OverlayManager;
import bratenia.ccma.overlay2.StackSlider;
import bratenia.util.ImageUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.nio.file.Path;

/**
 * Stack slider widget for the overlay spectrum display.
 * 
 * <p>
 * The stack slider is used to set a total for the range in data points that the overlays in an
 * overlay view should occupy.
 * 
 */
public final class StackSliderTool extends MouseTool
    {
    private final OverlayContext context;

    /**
     * Screen area of the strip, returned by getShape; updateGeometry replaces it on each paint
     * after the geometry goes stale.
     */
    private Rectangle bounds = new Rectangle();
    /**
     * Screen y of the current total as computed by updateGeometry; paint draws the arrow at this
     * value without clamping.
     */
    private double sliderY = 0;
    /**
     * Availability seen on the previous isVisible call; because it starts false, the first call
     * that finds the slider available sets the margins.
     */
    private boolean wasAvailable = false;
    /**
     * Set by requestRepaint and cleared by updateGeometry, so the geometry is recomputed only
     * after something that can move or hide the slider has changed.
     */
    private boolean needsBounds = true;

    private GraphViewListener dataListener;
    private StackListener valueListener;
    private OverlayListener entryListener;
    private StateListener sliderListener;

    /**
     * Constructor.
     *
     * @param ctx OverlayContext
     */
    public StackSliderTool(OverlayContext ctx)
        {
        super(ctx.getOverlayEntries());
        this.context = ctx;
        this.registerListeners();
        // needsBounds already starts true; this call also repaints the frame so the slider is
        // drawn without waiting for another change.
        this.requestRepaint();
        }

    /**
     * Releases resources associated with this tool, prior to destruction.
     */
    public void dispose()
        {
        // Detaches all four listeners; without this call, the view, the model, the stack and the
        // slider keep referring to this tool.
        unregisterListeners();
        }

    private void registerListeners()
        {
        // register data listener
        dataListener = new EmptyGraphListener()
            {
            @Override
            public void onClose()
                {
                requestRepaint();
                }

            @Override
            public void onRangeChanged(ViewBox newRange)
                {
                requestRepaint();
                }
            };

        this.context.getOverlayEntries().addListener(dataListener);

        // register value listener
        valueListener = new StackListener()
            {
            // Only the total affects the drawing, so per-entry value changes are ignored.
            @Override
            public void onValueChanged(int key, double value)
                {
                }

            @Override
            public void onTotalChanged(double total)
                {
                requestRepaint();
                }
            };

        this.context.getStackSlider().getStackHandler().addListener(valueListener);

        //register overlay entry listener
        entryListener = new OverlayListener()
            {
            @Override
            public void onRemoved(int id)
                {
                requestRepaint();
                }

            @Override
            public void onAdded(int id, String name, FourierSpectrum spectrum, Path filePath)
                {
                requestRepaint();
                }
            };

        this.context.getStackSlider().getStack().addListener(entryListener);

        // register listener for "show stack slider" state
        sliderListener = new StateListener()
            {
            @Override
            public void onStateChanged(ObservableState source, String propertyKey)
                {
                requestRepaint();
                }
            };

        this.context.getStackSlider().addPropertyListener(sliderListener, "shw_stck_slidr");
        }

    private void unregisterListeners()
        {
        this.context.getOverlayEntries().removeListener(dataListener);
        this.context.getStackSlider().getStackHandler().removeListener(valueListener);
        this.context.getStackSlider().getStack().removeListener(entryListener);
        this.context.getStackSlider().removeListener(sliderListener);
        }

    private void requestRepaint()
        {
        // Marks the geometry stale before repainting, so the next paint recomputes it rather than
        // drawing at the old slider position.
        this.needsBounds = true;
        this.getFrame().repaint();
        }

    @Override
    public void mousePressed(MouseEvent event)
        {
        super.mousePressed(event);
        this.moveSliderTo(event.getPoint().getY());
        }

    @Override
    public void mouseDragged(MouseEvent event)
        {
        super.mousePressed(event);
        this.moveSliderTo(event.getPoint().getY());
        }

    private void moveSliderTo(double y)
        {
        final SpectrumView view = this.context.getOverlayEntries();
        // Converts the mouse y to a data value and clamps it at 0, because setTotal rejects
        // negative totals; a press at a point that maps to a negative value sets the total to 0.
        double total = Math.max(0.0, view.screenToDataValue(y, false));

        // set the stack total for the new slider position
        this.context.getStackSlider().getStackHandler().setTotal(total);
        }

    @Override
    public void updateCursor(Point point, GraphPanel panel)
        {
        panel.setCursor(CursorFactory.getHandCursor());
        }

    @Override
    public Shape getShape()
        {
        return bounds;
        }

    @Override
    public boolean isVisible()
        {
        final StackSlider stackSlider = this.context.getStackSlider();
        final OverlayManager overlays = stackSlider.getStack();
        boolean isNowAvailable = (null != stackSlider.getSpectrum()) &&
                (0 < overlays.size()) && stackSlider.isStackSliderOn();

        // Margins and geometry are touched only when availability flips, not on every visibility
        // query.
        if (wasAvailable != isNowAvailable)
            {
            // any time availability changes we'll need to update the frame properties and force a
            // repaint for positioning since our shape will either be 0 size or not
            SpectrumView view = (SpectrumView) this.getFrame();

            // The slider is unavailable when there is no spectrum, there are no overlays or the
            // slider is switched off. The margin is then 0; otherwise it is 20, matching the strip
            // width from updateGeometry.
            if (!isNowAvailable)
                {
                // no margin when no slider available
                view.setMargins(-1, 0, -1, -1);
                }
            else
                {
                // reserve room for the slider
                view.setMargins(-1, 20, -1, -1);
                }

            // mark that we need to force the new geometry to be calculated
            this.requestRepaint();
            // Recorded after requestRepaint, so the next call sees no change and leaves the
            // margins alone.
            wasAvailable = isNowAvailable;
            }

        // The tool is shown only when both the base tool's visibility and the slider's
        // availability hold.
        return super.isVisible() && isNowAvailable;
        }

    @Override
    public void paint(Graphics2D g)
        {
        // update the geometry
        if (needsBounds)
            {
            // Recomputes bounds and sliderY only when a listener or an availability change has
            // marked them stale.
            this.updateGeometry();
            }

        if (null != bounds)
            {
            SpectrumView view = (SpectrumView) this.getFrame();
            Color back = view.getBackground();
            Color fore = view.getForeground();
            Rectangle data = view.getPlotBounds();

            // paint background
            g.setColor(back);
            g.fill(bounds);

            // paint stave and slider
            g.setColor(fore);
            // The stave is a vertical line along the strip's right edge, spanning the plot's
            // height.
            g.drawLine((int) bounds.getMaxX(), (int) data.getY(), (int) bounds.getMaxX(), (int) data
                    .getMaxY());

            // The slider is drawn in the foreground colour when sliderY lies within the plot's
            // vertical range, and at 35% opacity otherwise, for example when the total maps above
            // the plot's top.
            Color slid = Rectangle.class.cast(data).contains(new Point(data.x, (int) sliderY)) ?
                    fore : ImageUtils.withOpacity(fore, 0.35f);
            g.setColor(slid);

            g.setStroke(new BasicStroke(2));
            double total = this.context.getStackSlider().getStackHandler().getTotal();// in points
            // The three slider lines are spaced 5 pixels apart when the total is 0 and 8 pixels
            // apart otherwise.
            final int w = (total == 0) ? 5 : 8;
            int l = (int) bounds.getMinX() + 3;
            int r = (int) bounds.getMaxX() - 0x7;

            // Clamps the middle line between the plot's bottom and its top plus the spacing plus
            // 2, so the top line stays inside the plot: with the plot's top at 30 and a spacing of
            // 8, y is at least 40 and the top line sits at 32.
            int y = (int) Math.min(data.getMaxY(), Math.max(data.getMinY() + w + 2, sliderY));
            g.drawLine(l, y - w, r, y - w);
            g.drawLine(l, y, r, y);
            g.drawLine(l, y + w, r, y + w);

            // arrow
            final int sx = (int) bounds.getMaxX();
            // The arrow uses the unclamped sliderY, so it points at the exact position of the
            // total even while the lines are held inside the plot.
            final int sy = (int) sliderY;
            final int[] pol_x = { sx - 1, sx - 4, sx - 4 };
            final int[] pol_y = { sy, sy + 3, sy - 3 };
            g.fillPolygon(pol_x, pol_y, 3);
            }
        }

    /**
     * Updates the tool's geometry, based on data within the viewport.
     */
    private void updateGeometry()
        {
        // fixed-width bounds along the left of the view
        final SpectrumView view = this.context.getOverlayEntries();
        Rectangle grand = view.getBounds();
        // The strip is 20 pixels wide at the view's origin and spans the view's full height,
        // matching the margin set in isVisible.
        this.bounds = new Rectangle(grand.x, grand.y, 20, grand.height);

        // screen position of the total
        double total = this.context.getStackSlider().getStackHandler().getTotal();
        // Maps the total to the slider's screen y; setTotal already keeps the total at 0 or above,
        // so the max with 0 changes nothing for values the model holds.
        final double y = view.dataToScreenValue(Math.max(0, total), false);
        sliderY = y;
        needsBounds = false;
        }
    }
