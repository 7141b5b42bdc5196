package bratenia.ccma.graph.view;

import bratenia.ccma.application.launcher.params.LaunchParams;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.document.command.OpenCommand;
import bratenia.ccma.graph.zoom.ViewBox;
import bratenia.ccma.graph.zoom.ZoomController;
import bratenia.ccma.zoom.action.AutoZoom;
import bratenia.util.command.GraphicsThreads;

import com.google.common.base.Preconditions;

import java.nio.file.Path;

/**
 * Graph document file task.
 * <list>
 * <item>Captures the current zoom if the view is to be restored
 * <item>Restores the zoom, or auto zooms, once the document is updated
 * </list>
 */
public abstract class GraphSaveTask extends OpenCommand {

    /**
     * Associated graph to which this task applies.
     */
    private final GraphViewBase graph;

    /**
     * Handle to current selection while inside save operation.
     */
    private Object savedSelection;

    /**
     * @param graph
     *            graph context, not null.
     * @param params
     *            open parameters, not null.
     */
    public GraphSaveTask(GraphViewBase graph, LaunchParams params) {
        super(graph, params);
        Preconditions.checkNotNull(graph);
        this.graph = graph;
    }

    /**
     * @return params.
     */
    protected LaunchParams getOpenParams() {
        return super.getFileSource();
    }

    /**
     * Capture current selection if the view is to be restored.
     */
    @Override
    protected void validatePath(final Path path) {
        // The base check runs first; the zoom is captured during the save so it can be restored
        // afterwards.
        super.validatePath(path);

        if (getOpenParams().isRestoreView()) {
            // Capture current selection if user requested we restore it.
            savedSelection = graph.getModel().getZoomController().getZoomBounds();
        }
    }

    /**
     * Restores the captured selection, or applies the default zoom, on the graphics thread.
     */
    @Override
    protected void updateDocumentState(final Path path) {
        super.updateDocumentState(path);

        // Zoom changes run on the graphics thread, after the document update from the save thread.
        GraphicsThreads.runOnGraphicsThread(new Runnable() {
            @Override
            public void run() {
                ZoomController zoomControl = graph.getModel().getZoomController();

                // Reset zoom history before restoring.
                zoomControl.clearHistory();
                // History and zoom are reset first, so restoring does not stack on the previous
                // view.
                zoomControl.resetZoom(ZoomController.ZoomMode.NONE, false);
                if (savedSelection != null) {
                    zoomControl.zoomToData(savedSelection, ZoomController.ZoomMode.SINGLE, true);
                } else {
                    // if the auto-zoom-on-open preference is set, auto zoom to the current zoom region.
                    boolean autoZoomOnOpen = Prefs.getBoolean("platform.graphs.autozoom.on.open");
                    if (autoZoomOnOpen) {
                        // Zooms to scale only to learn the full region, then resets, so AutoZoom
                        // starts from that box without a visible intermediate step.
                        zoomControl.zoomToScale(ZoomController.ZoomMode.NONE, false);
                        ViewBox autozoomSelection = zoomControl.getCurrentZoom();
                        zoomControl.resetZoom(ZoomController.ZoomMode.NONE, false);

                        AutoZoom autoZoom = new AutoZoom(graph, autozoomSelection);
                        graph.submit(autoZoom, false);
                    } else {
                        zoomControl.zoomToScale(ZoomController.ZoomMode.SINGLE, true);
                    }
                }
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected LaunchParams getFileSource() {
        return getOpenParams();
    }
}
