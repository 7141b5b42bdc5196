package bratenia.ccma.export.graph;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.document.command.DocumentFrame;
import bratenia.ccma.graph.view.GraphViewBase;
import bratenia.ccma.graph.view.SpectrumView;
import bratenia.ccma.axis.AbstractTickAxis;
import bratenia.ccma.export.graph.GraphExportSettings.ImageFormat;
import bratenia.ccma.render.plot.StyledPlot;
import bratenia.ccma.plot.range.RangeRenderer;
import bratenia.ccma.canvas.interaction.CanvasItem;
import bratenia.ccma.canvas.interaction.ItemFilter;
import bratenia.ccma.delaydialog.DelayDialog;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.swing.LoggedOptionPane;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;
import bratenia.util.log.Log;

import com.google.common.collect.Maps;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.ActionListener;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.freehep.graphics2d.VectorGraphics;

/**
 * Exports a spectrum graph image in a user-specified format
 */
public final class ExportGraphTask extends SimpleCommand
{
    // instance data members
    private final GraphViewBase context;

    /**
     * Constructor
     *
     * @param graphView a non-null instance
     */
    public ExportGraphTask(final GraphViewBase graphView)
    {
        super(false, false);

        if (graphView == null)
        {
            throw new IllegalArgumentException();
        }

        this.context = graphView;
    }

    @Override
    @SuppressWarnings("synthetic-access")
    public void run()
    {
        super.run();
        // This must run off the graphics thread, because the wizard blocks and the export itself
        // is handed to the graphics thread below.
        GraphicsThreads.checkGraphicsThread(false);

        final String key = getClass().getName();

        try
        {
            // The matching pop sits in the finally block so the input key is released even when
            // the wizard or export throws.
            context.getDocumentState().pushInput(key);

            final DocumentFrame frame = context.getDocumentFrame();
            final ExportGraphWizard wiz = new ExportGraphWizard(context);
            final GraphExportSettings settings = (GraphExportSettings) wiz.show();

            // A cancelled wizard returns null and is not reported as a failure; only a failed
            // export shows the dialog.
            if ((settings != null) && !exportGraph(settings))
            {
                final String message = CommonMessages.exportGraphErrorDialogText$;
                final String title = CommonMessages.exportGraphErrorDialogTitle$;
                LoggedOptionPane.message(frame, message, title, 2);
                // The error has already been shown to the user, so the command is marked silent to
                // keep it from being reported again.
                setSilent(true);
            }
        }
        finally
        {
            context.getDocumentState().popInput(key);
        }
    }

    /**
     * Exports the graph with the given settings.
     * @param settings to use
     * @return whether the export succeeded or not.
     */
    @SuppressWarnings("synthetic-access")
    private boolean exportGraph(final GraphExportSettings settings)
    {
        final DocumentFrame frame = context.getDocumentFrame();

        // The export runs synchronously on the graphics thread, so a failure can only surface as
        // the Throwable caught below.
        boolean result = true;

        final ImageFormat format = settings.getFormat();
        final Path target = settings.getTargetFile();
        final boolean shadeArea = settings.getShadeArea();

        final DelayDialog delay = DelayDialog.show(CommonMessages.exportGraphDelayDialogText$, frame);

        try
        {
            GraphicsThreads.runOnGraphicsThread(new Runnable()
            {
                @Override
                public void run()
                {
                    final SpectrumView graph = context.getModel();

                    // Store and temporarily strip the graph down to the desired size and margins
                    final Dimension size = graph.getSize();
                    // Size and margins are saved before any change so the finally block can
                    // restore the on-screen view even if rendering fails.
                    final int[] margins = graph.getMargins();
                    final VectorGraphics gfx;

                    try
                    {
                        // Margins are cleared so the exported image holds only the graph at the
                        // chosen pixel size.
                        graph.setMargins(0, 0, -1, -1);
                        graph.setSize(settings.getImageSize().toDimension());

                        // Create output graphics context
                        gfx = format.createGraphics(target, context.getModel());
                        gfx.startExport();

                        printGraph(context, gfx, shadeArea);
                        gfx.endExport();
                    }
                    finally
                    {
                        graph.setSize(size);
                        // The margins array is indexed 0 to 3 in the same order that setMargins
                        // takes them.
                        graph.setMargins(margins[0], margins[1], margins[2], margins[3]);
                    }
                }
            });

            if (result)
            {
                Log.log("Exported Spectrum Graphic to: " + target);
            }
        }
        catch (final Throwable t)
        {
            Log.logWithCause("Unexpected error during image export:", t);
            result = false;
        }
        finally
        {
            delay.close();
        }

        return result;
    }

    /**
     * Prints the Graph associated with the given context on the given 2D context.
     *
     * @param graphView a non-null GraphViewBase containing the spectrum graph to be printed
     * @param gfx a non-null Graphics2D
     * @param shadeArea whether shaded areas are kept in the print
     */
    static void printGraph(
        final GraphViewBase graphView,
        final Graphics2D gfx,
        final boolean shadeArea
    )
    {
        if ((graphView == null) || (gfx == null))
        {
            throw new IllegalArgumentException();
        }

        // printGraph changes graph state, so it must run on the graphics thread.
        GraphicsThreads.checkGraphicsThread(true);

        final SpectrumView graph = graphView.getModel();
        final ItemFilter filter = new GraphItemFilter();
        Object storageForStore = null;

        try
        {
            // Configure to print only a specific set of graph items
            graph.addFilter(filter);

            if (!shadeArea)
            {
                // Shading is removed only when it is not wanted; otherwise storageForStore stays
                // null and restoreHighlights does nothing.
                storageForStore = suspendHighlights(graph.getItems());
            }

            // Print the graph
            graph.print(gfx);
        }
        finally
        {
            graph.removeFilter(filter);
            // The filter is removed and highlights are restored even after a print failure, so the
            // on-screen graph is always put back.
            restoreHighlights(graph.getItems(), storageForStore);
        }
    }

    /**
     * For use with the suspendHighlights() and restoreHighlights() methods.  Returns a Map instance whose contents
     * map from CanvasItems to either StyledPlot.FillLevel or RangeRenderer.AlphaLevel values.  On exit from this
     * call, each such item will have had its level temporarily set to NONE.  To reverse the effect, call
     * restoreHighlights().
     *
     * @param collection the graph items
     *
     * @return non-null Map such that it contains zero or more mappings of CanvasItem -> StyledPlot.FillLevel or
     * RangeRenderer.AlphaLevel
     */
    static private Object suspendHighlights(final Set<CanvasItem> collection)
    {
        // Store 'hidden' fill and alpha levels in a hash map
        final Map<CanvasItem, Object> store = Maps.newHashMap();

        // An item that is both a StyledPlot and a RangeRenderer would have its fill level stored
        // and then overwritten by its alpha level under the same key.
        for (final CanvasItem item : collection)
        {
            if (item instanceof StyledPlot)
            {
                final StyledPlot plot = (StyledPlot) item;
                final StyledPlot.FillLevel level = plot.getFillLevel();

                // Only items whose level was not already NONE are recorded, so restoring touches
                // just the items this call changed.
                if (!StyledPlot.FillLevel.NONE.equals(level))
                {
                    plot.setFillLevel(StyledPlot.FillLevel.NONE);
                    store.put(plot, level);
                }
            }

            if (item instanceof RangeRenderer)
            {
                final RangeRenderer renderer = (RangeRenderer) item;
                final RangeRenderer.AlphaLevel style = renderer.getAlphaLevel();

                if (!RangeRenderer.AlphaLevel.NONE.equals(style))
                {
                    renderer.setAlphaLevel(RangeRenderer.AlphaLevel.NONE);
                    store.put(renderer, style);
                }
            }
        }

        return store;
    }

    /**
     * Reverses changes made by a prior call to suspendHighlights().  For each CanvasItem mapped within the given
     * storage map, resets the fill or alpha level of each item to its previously saved value.
     *
     * @param collection a non-null collection
     * @param storage must be the result of a prior suspendHighlights() call with the given collection; if it is
     * not a Map the method returns having no effect
     */
    @SuppressWarnings({ "boxing", "null" })
    static private void restoreHighlights(
        final Set<CanvasItem> collection,
        final Object storage
    )
    {
        if (storage instanceof Map)
        {
            final Map<?, ?> store = (Map<?, ?>) storage;

            for (final CanvasItem item : collection)
            {
                if (store.containsKey(item))
                {
                    // StyledPlot is checked first, so an item of both types gets its stored value
                    // cast as a FillLevel.
                    if (item instanceof StyledPlot)
                    {
                        ((StyledPlot) item).setFillLevel((StyledPlot.FillLevel) store.remove(item));
                    }
                    else if (item instanceof RangeRenderer)
                    {
                        ((RangeRenderer) item).setAlphaLevel((RangeRenderer.AlphaLevel) store.remove(item));
                    }
                }
            }

            // Each restored entry is removed, so an empty map shows that every suspended item was
            // still in the collection.
            assert store.size() == 0;
        }
    }

    /**
     * Concrete class that filters items down to just those used when printing a graph
     */
    static public final class GraphItemFilter implements ItemFilter
    {
        @Override
        public boolean accepts(final CanvasItem item)
        {
            // Only plots, range renderers and tick axes are drawn in the export; every other
            // canvas item is left out.
            return (item instanceof StyledPlot) || (item instanceof RangeRenderer) || (item instanceof AbstractTickAxis);
        }
    }

    /** self contained delegating action to export the graph to a file */
    public static final class ExportAction extends DelegatingAction
    {
        /**
         * Constructor
         *
         * @param delegate a non-null listener
         */
        public ExportAction(final ActionListener delegate)
        {
            super(delegate);
            this.name = CommonMessages.exportGraphActionName$;
            this.iconName = "/graphics/icons/common/24x24/export.graph.png";
            this.actionCommandKey = "export-graph-to-file-command";

            applyPending();
        }
    }

}
