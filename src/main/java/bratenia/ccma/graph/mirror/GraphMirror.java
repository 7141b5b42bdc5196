/*
 * Renders the main chart's plot area into an off-screen image sized to the mirror panel and paints
 * that image into the panel. Listeners on the chart, the panel and the "spctrum" property request
 * updates, either at once on the graphics thread or after a one-second delay through a single
 * background UpdateThread shared by all mirrors. updateMirror checks that chart and panel are
 * ready and postpones while the user is interacting. renderImage then paints the chart at full
 * zoom, without border and through a filter, into the image, and restores the border, zoom and
 * filter afterwards.
 */
package bratenia.ccma.graph.mirror;

import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.canvas.interaction.CanvasItem;
import bratenia.ccma.canvas.interaction.ItemFilter;
import bratenia.ccma.graph.view.EmptyGraphListener;
import bratenia.ccma.graph.view.GraphViewListener;
import bratenia.ccma.graph.view.SpectrumView;
import bratenia.ccma.render.plot.AbstractSpectrumPlot;
import bratenia.ccma.plot.range.RangeRenderer;
import bratenia.ccma.render.base.PlotComponentBase;
import bratenia.ccma.a.c.b.selection.RangeSelector;
import bratenia.ccma.graph.zoom.ViewBox;
import bratenia.ccma.graph.zoom.ZoomBoxTool;
import bratenia.ccma.graph.zoom.ZoomController;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.NamedThread;
import bratenia.util.log.Log;
import bratenia.util.range.DoubleRange;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.border.Border;

/**
 * GraphMirror renders the plot area of the main chart, scaled to the size of its panel,
 *   into an image that it paints into the panel. Rendering runs on the graphics thread;
 *   delayed updates are scheduled by a shared background thread.
 */
public class GraphMirror extends PlotComponentBase {
    /**
     * Its size sets the image size, and it is repainted after each render.
     */
    private final MirrorPanel panel;
    /**
     * Reused while the panel size stays the same; paint draws nothing while it is null.
     */
    private BufferedImage image              = null;
    /**
     * Only scheduleUpdate checks this; the range-change and close listeners call the update thread
     * directly and are not blocked by it.
     */
    private boolean       painting           = false; // Used for preventing stacked updates
    /**
     * Reported by isRendering; it is reset in a finally block, so it returns to false even when
     * rendering throws.
     */
    private boolean       rendering          = false;
    private final MirrorFilter  filter       = new MirrorFilter();
    /**
     * The three listener fields keep the registered instances so that detachListeners can remove
     * exactly those; they are null until attachListeners runs.
     */
    private GraphViewListener   listener     = null;
    private ComponentListener   resizeListener = null;
    private StateListener       settingsListener  = null;

    /** Reference to the singleton update thread */
    private static final UpdateThread updateThread = new UpdateThread();


    /** Create a new graph mirror and attach all of the necessary observation listeners
     * to respond to changes in the chart.
     * @param panel - panel to paint generated image into
     */
    public GraphMirror(MirrorPanel panel) {
        // The panel must be non-null, since the chart is taken from it before any field is set.
        super(panel.getChart());
        this.panel = panel;
        // The panel gets the chart's background colour.
        this.panel.setBackground(getDataSet().getBackground());
        attachListeners();
    }

    /**
     * Only removes the listeners; an entry already queued in the update thread stays there and can
     * still trigger updateMirror later.
     */
    public void dispose() {detachListeners();}

    /** Attach observation listeners that schedule image updates */
    private void attachListeners() {
        // Detaching first keeps a repeated attach from registering the listeners twice; on the
        // first call all three fields are still null.
        detachListeners();

        // Update canvas for major appearance changes
        listener = new EmptyGraphListener() {
            // Range change and close pass onlyIfPending=true, so they only push an already queued
            // update one second further back and never queue a new one; a selection change goes
            // through scheduleUpdate(false), which can queue one.
            @Override
            public void onRangeChanged(ViewBox bounds)  { updateThread.requestUpdate(GraphMirror.this, true); }
            @Override
            public void onClose()                       { updateThread.requestUpdate(GraphMirror.this, true); }
            @Override
            public void onSelectionChanged(DoubleRange selection) {scheduleUpdate(false);} 
        };
        getDataSet().addListener(listener);
        
        // update canvas if resized
        resizeListener = new ComponentAdapter(){
            @Override
            public void componentResized(ComponentEvent e) {scheduleUpdate(true);}
            @Override 
            public void componentShown(ComponentEvent e) {scheduleUpdate(true);}
        };
        panel.addComponentListener(resizeListener);
        
        settingsListener = new StateListener() {
            @Override
            public void onStateChanged(ObservableState state, String property) {
                // Registered only for "spctrum", and the check repeats that filter; a spectrum
                // change asks for an immediate update.
                if("spctrum".equals(property))scheduleUpdate(true);
            }
        };
        getChart().addPropertyListener(settingsListener, "spctrum");
    }

    private void detachListeners() {
        getDataSet().removeListener(listener);
        panel.removeComponentListener(resizeListener);
        getChart().removeListener(settingsListener);
    }

    @Override
    public Shape  getShape() { return null; }

    @Override 
    public void   paint(Graphics2D g) {
        // The chart view is passed as the image observer, and the image is drawn unscaled at the
        // origin because it already has the panel's size.
        if(image != null) {
            g.drawImage(image, 0,0, getDataSet());
        }
    }

    /**
     * An immediate update posts updateTask to the graphics thread; otherwise the update thread
     * queues or postpones the mirror for one second. Both paths are ignored while painting is
     * true.
     */
    public void scheduleUpdate(boolean immediate) {
        if(!painting) {
            if(immediate) {GraphicsThreads.invokeLater(updateTask); }
            else {updateThread.requestUpdate(this, false);}
        }
    }

    public boolean isRendering() {return rendering;}

    /** Return filters associated with this graph mirror */
    protected ItemFilter getFilter() { return filter;}


    /** Update drawing assets and the image of this mirror */
    private void updateMirror() {
        // Both updateTask and the update thread post this method to the graphics thread, and that
        // is checked here.
        GraphicsThreads.checkGraphicsThread(true);        
        SpectrumView masterChart = getDataSet();
        final Dimension size = masterChart.getSize();
        // Ready needs the chart to be visible and strictly larger than the panel in both
        // directions, the panel to be showing and visible, and the chart not to be buffering. For
        // example, an 800x600 chart with a 260x187 panel passes. If this fails nothing is queued
        // again, so a later event has to request the update.
        boolean ready = masterChart.isVisible() && size.height > 0 && size.width > 0 && 
                        size.height > panel.getHeight() && size.width > panel.getWidth() && 
                        panel.isShowing() && panel.isVisible() && !masterChart.isBuffering();

        // Delay update for user interactions
        if(ready) {
            // While a zoom box, a zoom animation, an active range or a focused item is present,
            // the update is queued again one second later, so continued interaction keeps delaying
            // it.
            ready = !(ZoomBoxTool.isActiveTool(masterChart) || 
                      masterChart.getZoomController().isAnimating() ||
                      RangeSelector.hasActiveRange(masterChart) ||
                      masterChart.getFocusedItem() != null);
            if(!ready) {
                scheduleUpdate(false);  // Delayed update
            } else { // Update image
                painting = true;
                try {
                    rendering = true;
                    renderImage();
                } catch (Throwable t) {
                    // Errors are logged and swallowed, so the image may be left partly drawn.
                    Log.logWithCause("Unexpected problem while update GraphMirror", t);
                } finally {rendering = false;}
                painting = false;
            }
        }
    }
    
    /** Render the image to the owner panel */
    private void renderImage() {
        // A new image is allocated only when the panel size no longer matches the current one.
        if(image == null || image.getHeight() != panel.getHeight() || image.getWidth() != panel.getWidth()) {
            image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
        }
        SpectrumView masterChart = getDataSet();
        Rectangle innerBounds  = masterChart.getPlotBounds(); 
        
        // These factors map plot bounds onto the image and are computed separately, so the aspect
        // ratio is not kept. For example, 700x500 plot bounds and a 260x187 image give a width
        // factor of about 0.371 and a height factor of 0.374.
        final double scaleHeight = image.getHeight()/innerBounds.getHeight();
        final double scaleWidth  = image.getWidth()/innerBounds.getWidth();

        assert !Double.isInfinite(scaleHeight);
        assert !Double.isInfinite(scaleWidth);
        assert !Double.isNaN(scaleWidth);
        assert !Double.isNaN(scaleWidth);

        Graphics2D g2d = image.createGraphics();
        final AffineTransform transform = AffineTransform.getScaleInstance(scaleWidth, scaleHeight);
        // translate is concatenated after the scale, so points are shifted first: the plot's
        // top-left corner (x, y) goes to (0, 0) and is then scaled. The int casts drop fractional
        // offsets.
        transform.translate(-(int) innerBounds.getX(), -(int) innerBounds.getY());
        g2d.setTransform(transform);
        // The clip is set in chart coordinates after the transform, so anything the chart paints
        // outside its plot bounds is cut off.
        g2d.setClip(innerBounds);

         
        // Turn off the graph border 
        final Border currentBorder = masterChart.getBorder();
        // The border is removed only for this paint and restored two steps later.
        masterChart.setBorder(null);
        ZoomController zoomController = masterChart.getZoomController();
        // The current zoom is saved, the view is switched to ViewBox.FULL so the whole spectrum is
        // painted, and the saved zoom is set again afterwards.
        ViewBox oldZoom = zoomController.getCurrentZoom();
        zoomController.setZoom(ViewBox.FULL, ZoomController.ZoomMode.NONE, false);
        final ItemFilter itemFilter = getFilter();
        // The filter limits this paint to the items MirrorFilter accepts and is removed straight
        // after.
        masterChart.addFilter(itemFilter);
        // Antialiasing is turned off for the mirror paint, and applyAntialiasing is called once
        // the paint is done.
        masterChart.setAntialiased(false);
        masterChart.paintComponent(g2d);
        masterChart.applyAntialiasing();
        masterChart.removeFilter(itemFilter);

        // Restore border & zoom
        masterChart.setBorder(currentBorder);
        zoomController.setZoom(oldZoom, ZoomController.ZoomMode.NONE, false);

        g2d.dispose();
        // The repaint makes paint draw the new image.
        panel.repaint();
    }

    /** Background thread that waits for pending update requests and
     *  runs the due mirror updates on the graphics thread.
     */
    private static class UpdateThread extends NamedThread {
        /**
         * Each mirror maps to the time in milliseconds when its update is due, and it appears at
         * most once. A new request overwrites the time, which postpones the update. The map's own
         * monitor guards both the map and stopped.
         */
        private final Map<GraphMirror, Long> pending = Maps.newHashMap();
        /**
         * Set when run ends, after which requestUpdate ignores every request.
         */
        private boolean stopped = false;
        
        /** Create the graph mirror update thread.  */
        UpdateThread() {
            super("GraphMirrorUpdateThread");
            // Daemon at minimum priority, so it does not keep the JVM alive or compete with the
            // UI.
            setDaemon(true);
            setPriority(Thread.MIN_PRIORITY);
            // An uncaught error logs a message and interrupts the thread, which ends the run loop.
            setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler(){
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    Log.log("Shutting down GraphMirror due to unexpected error");
                    stopThread();
                }});
            // Started from the constructor, which runs when GraphMirror's static field is
            // initialised.
            start();
        }
        
        /** Request that the given graph mirror update one second from now. 
         * @param g - mirror to update 
         * @param onlyIfPending - if true, only postpone an already pending request 
         */
        public void requestUpdate(GraphMirror g, boolean onlyIfPending) {
            synchronized(pending) {
                if(!stopped) {
                    // For example, with no entry for g, a range change returns here and nothing is
                    // queued.
                    if(onlyIfPending && !pending.containsKey(g)) return;
                    // The due time is always now plus 1000 ms, so an update runs only after a full
                    // second with no further requests.
                    pending.put(g, System.currentTimeMillis() + 1000);
                    // Wakes the run loop so it can recompute its wait time.
                    pending.notify();
                }
            }
        }

        /** Run until the thread is interrupted */
        @Override public synchronized void run() {
            try {
                while(!isInterrupted()) {
                    synchronized(pending) {
                        // wait releases the pending monitor, which lets requestUpdate get in.
                        if(pending.isEmpty()) { pending.wait(); }
                        else {
                            List<GraphMirror> toUpdate = null;
                            long now = System.currentTimeMillis();
                            long minWaitTime = Long.MAX_VALUE;
                            // Mirrors whose due time has passed are collected, and minWaitTime
                            // tracks the smallest remaining delay. For example, at now=5000 with
                            // due times 4900 and 5600, the first is due (-100) and the second has
                            // 600 ms left.
                            for(GraphMirror g : pending.keySet()) {
                                long duration = pending.get(g)-now;
                                if(duration <= 0) {
                                    if(toUpdate == null) toUpdate = Lists.newLinkedList();
                                    toUpdate.add(g);
                                }
                                if(duration < minWaitTime) minWaitTime = duration;                                
                            }
                            // Reached only when nothing is due, so minWaitTime is positive. A
                            // notify from requestUpdate ends the wait early.
                            if(toUpdate == null) { assert minWaitTime != Long.MAX_VALUE; pending.wait(minWaitTime);}
                            else {
                                // Entries are removed after the loop over keySet rather than
                                // during it, which would break the iteration.
                                for(GraphMirror g : toUpdate) pending.remove(g);
                                // This only posts a Runnable, so the lock is held briefly; the
                                // mirrors are updated later on the graphics thread.
                                updateMirrors(toUpdate);
                            }
                        }
                    }
                }
            } catch (InterruptedException e) { 
                synchronized(pending) {pending.clear(); stopped = true;}
            } finally {
                // The finally block also clears and stops when run exits because the interrupt
                // flag was seen in the loop test.
                synchronized(pending) {pending.clear(); stopped = true;}
            }
            Log.log("Shutting down " + updateThread);
        }
        
        /** Immediately stop the update thread */
        public synchronized void stopThread() { interrupt(); }
        
        /** Update the given mirrors in a graphics thread */
        private void updateMirrors(final Collection<GraphMirror> mirrors) {
            // The collection is a new list that the thread no longer touches once it is handed
            // over.
            GraphicsThreads.invokeLater(new Runnable(){
                @Override public void run() { 
                    GraphicsThreads.checkGraphicsThread(true);
                    
                    for(GraphMirror m : mirrors) { 
                        // A mirror that is still busy with interaction queues itself again through
                        // scheduleUpdate(false).
                        m.updateMirror(); 
                    }
                }
            });
        }
    }

    /** Filter that only allows spectrum plots and range renderers */
    private final class MirrorFilter implements ItemFilter {
        @Override
        public boolean accepts(CanvasItem item) {
            // Every other canvas item is left out of the mirror image.
            return (item instanceof AbstractSpectrumPlot  || item instanceof RangeRenderer);
        }
    }
    /**
     * Although it is declared last, this initialiser runs before the constructor body, so it
     * exists before attachListeners registers anything that uses it.
     */
    private final Runnable updateTask = new Runnable() { @Override public void run() { updateMirror(); } };
}
