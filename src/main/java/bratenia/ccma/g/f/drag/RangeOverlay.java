/*
 * Draws the draggable handle rectangle for a satellite correction term over the spectrum plot and
 * turns handle drags into edits of that term. Plot close and view-range events only call
 * markDirty; the next paint rebuilds the RangeHandles curve and the rectangle before the base
 * class paints. Horizontal drags go to DragMath.dragTime and vertical ones to DragMath.dragScale,
 * and the result is applied to the tool. A preference listener keeps the base colour current, and
 * dispose detaches both listeners.
 */
package bratenia.ccma.g.f.drag;

import bratenia.ccma.application.prefs.PrefListener;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.effects.SatelliteCorrectionTerm;
import bratenia.ccma.graph.view.EmptyGraphListener;
import bratenia.ccma.graph.view.GraphViewListener;
import bratenia.ccma.graph.view.SpectrumView;
import bratenia.ccma.axis.AxisTriangleOverlay;
import bratenia.ccma.graph.zoom.ViewBox;

import com.google.common.collect.Lists;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

final class RangeOverlay extends AxisTriangleOverlay
{
    private final ProcessingModule tool;
    private final SpectrumView plot;
    private RangeHandles renderer;
    /**
     * Starts true so the first paint builds the curve and rectangle; it is cleared only at the end
     * of buildVerticalTriangles.
     */
    private boolean dirty = true;
    /**
     * Kept so removeListeners can detach the same instances that addListeners registered.
     */
    private /*@Nullable*/ GraphViewListener plotListener;
    private /*@Nullable*/ PrefListener colorListener;

    RangeOverlay ( final ProcessingModule tool )
    {
        super(tool.getHost( ));

        this.tool = tool;
        this.plot = tool.getHost( ).getProcessorPipeline( );

        updateColor( );

        this.setLayer(92);

        addListeners( );
    }

    @Override
    public void dispose ( )
    {
        removeListeners( );

        super.dispose( );
    }

    @Override
    public void paint ( final Graphics2D g )
    {
        if (this.dirty)
        {
            // The curve must be rebuilt first, because buildVerticalTriangles evaluates it at the
            // term's position to get the rectangle's height.
            this.renderer = new RangeHandles(
                    this.plot, (SatelliteCorrectionTerm) this.tool.getTarget( ));

            buildVerticalTriangles( );
        }

        super.paint(g);
    }

    /**
     * Only flags the overlay and requests a repaint; the rebuild is deferred to paint.
     */
    void markDirty ( )
    {
        this.dirty = true;
        this.plot.repaint( );
    }

    /**
     * Horizontal handle moves change the position and vertical ones the height. updateUndo is true
     * only when lastResult is null, and this method always returns TRUE.
     */
    @Override
    protected Object updateValue ( final int id, final double oldValue, final double newValue,
                                   final boolean horizontal, final Object lastResult )
    {
        final SatelliteCorrectionTerm newModel;

        if (horizontal)
        {
            final Point2D.Double start = new Point2D.Double(oldValue, Double.NaN);
            final Point2D.Double end = new Point2D.Double(newValue, Double.NaN);

            newModel = DragMath.dragTime(this.tool, start, end);
        }
        else
        {
            final Point2D.Double start = new Point2D.Double(Double.NaN, oldValue);
            final Point2D.Double end = new Point2D.Double(Double.NaN, newValue);

            newModel = DragMath.dragScale(this.tool, start, end);
        }
        boolean updateUndo = lastResult == null;

        this.tool.applyChange(newModel, updateUndo);

        return Boolean.TRUE;
    }

    private void updateColor ( )
    {
        // new Color(int) treats the RGB value as opaque, so any alpha in the preference colour is
        // dropped.
        final int color = Prefs.getColor("processor.color.processingtools").getRGB();

        this.setBaseColor(new Color(color));
    }

    private void addListeners ( )
    {
        this.plotListener = new EmptyGraphListener( )
        {
            @Override
            public void onClose ( )
            {
                RangeOverlay.this.markDirty( );
            }

            @Override
            public void onRangeChanged ( final ViewBox range )
            {
                RangeOverlay.this.markDirty( );
            }
        };
        this.plot.addListener(this.plotListener);

        this.colorListener = new PrefListener( )
        {
            @Override
            public void prefChanged ( final String name )
            {
                if ("processor.color.processingtools".equals(name))
                {
                    updateColor( );
                }
            }
        };
        Prefs.addListener(this.colorListener, "processor.color.processingtools");
    }

    private void removeListeners ( )
    {
        this.plot.removeListener(this.plotListener);

        Prefs.removeListener(this.colorListener);
    }

    /**
     * Sets a single rectangle as both the horizontal and the vertical handle list. It spans 1.5
     * widths either side of the position and runs from 0 up to the curve's value there; for
     * example, position 100 and width 4 give x from 94 to 106. With no spectrum or no target, both
     * lists are cleared.
     */
    private final void buildVerticalTriangles ( )
    {
        final SatelliteCorrectionTerm model = (SatelliteCorrectionTerm) this.tool.getTarget( );

        if (this.tool.getHost( ).getProcessorState( ).getSpectrum( ) == null || model == null)
        {
            this.setHorizontalRects((List) null);
            this.setVerticalRects(null);
        }
        else
        {
            final double pidCenter = model.getPosition( );
            final double pidLimit = 3.0 * model.getWidth( );

            final double left = Math.min(Double.MAX_VALUE, pidCenter - pidLimit / 2.0);
            final double right = Math.max(-Double.MAX_VALUE, pidCenter + pidLimit / 2.0);

            final double top = this.renderer.evaluate(pidCenter);
            final List rects = Lists.newArrayList( );

            rects.add(
                    new Rectangle2D.Double(left, 0.0, right - left, top));

            this.setHorizontalRects(rects);
            this.setVerticalRects(rects);
        }

        this.dirty = false;
    }
}
