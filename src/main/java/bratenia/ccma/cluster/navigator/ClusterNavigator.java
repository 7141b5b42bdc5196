package bratenia.ccma.cluster.navigator;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.graph.view.EmptyGraphListener;
import bratenia.ccma.graph.view.GraphViewBase;
import bratenia.ccma.graph.view.GraphViewListener;
import bratenia.ccma.graph.view.SpectrumView;
import bratenia.ccma.render.base.PlotComponentBase;
import bratenia.ccma.graph.zoom.ViewBox;
import bratenia.ccma.graph.zoom.ZoomController;
import bratenia.ccma.zoom.action.AutoZoom;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.ui.CursorFactory;
import bratenia.ccma.canvas.interaction.GraphPanel;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.util.GuiUtils;
import bratenia.util.log.Log;
import bratenia.util.range.DoubleRange;
import bratenia.util.command.GraphicsThreads;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.WeakHashMap;

import javax.swing.SwingUtilities;

/**
 * ClusterNavigator
 * <p>
 * Displays and manages selection of clusters in a graph view.
 *
 */
public abstract class ClusterNavigator extends PlotComponentBase {

    private static final Font labelFont = GraphPanel.DEFAULT_FONT.deriveFont(Font.BOLD);
    static final Color defaultColor = Color.BLACK;
    static final Color highlightColor = new Color(0x33, 0x99, 0x33);
    static final Color fillColor = PointLabel.getLighterColor(defaultColor);
    /**
     * Weakly keyed by SpectrumView, so a view that is no longer referenced elsewhere drops out of
     * the static lookup without needing dispose.
     */
    private static final WeakHashMap navigatorsByContext = new WeakHashMap();
    private final GraphViewBase context;
    private final Map labelsByCluster = Maps.newHashMap();
    private final Set clusters = Sets.newHashSet();
    /**
     * Sorted by ClusterAdapter order (m/z, then key), so first() and last() give the selection's
     * span along the axis.
     */
    private final SortedSet selectedClusters = Sets.newTreeSet();
    private final Set visibleClusters = Sets.newHashSet();
    private ClusterAdapter hoveredCluster = null;
    private ClusterLabel infoLabel = null;
    private ClusterLabel overflowLabel = null;
    protected Rectangle2D bounds = EMPTY_BOUNDS;
    protected Rectangle infoBounds = EMPTY_BOUNDS;
    private Shape leftArrow = EMPTY_BOUNDS;
    private boolean leftHovered = false;
    private Rectangle2D leftHitBox = EMPTY_BOUNDS;
    private Shape rightArrow = EMPTY_BOUNDS;
    private boolean rightHovered = false;
    private Rectangle2D rightHitBox = EMPTY_BOUNDS;
    private boolean mouseDown = false;
    private boolean dirty = true;
    private GraphViewListener modelListener;

    /**
     * ctor
     * 
     * @param context graph view on which this navigator will be used
     */
    public ClusterNavigator(GraphViewBase context) {

        super(context);
        this.context = context;
        SpectrumView spectrumView = context.getModel();

        // One navigator per SpectrumView; a second one would silently replace the first in the
        // static lookup used by selectAdjacent and selectCluster.
        assert !navigatorsByContext.containsKey(spectrumView);
        navigatorsByContext.put(spectrumView, this);

        // Needs getDataSet() to be usable already, since the listener is attached to it here in
        // the constructor.
        installListener();
    }

    /**
     * Clean up this navigator and its listeners.
     */
    public void dispose() {
        GraphicsThreads.checkGraphicsThread(true);

        // Detaches before the state is cleared so that a range change during teardown cannot
        // trigger a repaint of half-cleared state.
        uninstallListener();
        navigatorsByContext.remove(getDataSet());
        // Passing null with no retained selection empties both the cluster set and the selection,
        // and also marks the navigator dirty.
        setClusters(null, false);
        labelsByCluster.clear();
        visibleClusters.clear();
        hoveredCluster = null;
        infoLabel = null;
        overflowLabel = null;
        leftArrow = EMPTY_BOUNDS;
        rightArrow = EMPTY_BOUNDS;
        leftHovered = false;
        rightHovered = false;
        // Set last, after setClusters has turned it back on through markDirty, so a disposed
        // navigator does not lay itself out again.
        dirty = false;
        leftHitBox = EMPTY_BOUNDS;
        rightHitBox = EMPTY_BOUNDS;
        infoBounds = EMPTY_BOUNDS;
        bounds = EMPTY_BOUNDS;
    }

    private void installListener() {

        modelListener = new EmptyGraphListener() {
            @Override
            public void onClose() {
                ClusterNavigator.this.markDirty();
            }

            @Override
            public void onRangeChanged(ViewBox newRange) {
                ClusterNavigator.this.markDirty();
            }
        };

        getDataSet().addListener(modelListener);
    }

    private void uninstallListener() {
        getDataSet().removeListener(modelListener);
    }

    /**
     * Layout is deferred to the next paint; every state change that moves labels or arrows must
     * come through here.
     */
    protected void markDirty() {
        dirty = true;
        getView().repaint();
    }

    /**
     * Sets the clusters in the data set to be navigated.
     * 
     * @param clusters the data set
     * @param retainSelection retain selection (in order to represent some other client operation using the
     *            selection)
     */
    protected void setClusters(Set clusters, boolean retainSelection) {
        GraphicsThreads.checkGraphicsThread(true);

        this.clusters.clear();
        if (clusters != null) {
            this.clusters.addAll(clusters);
        }

        if (retainSelection) {
            // retain selection
            Set retainedClusters = new HashSet(selectedClusters);
            retainedClusters.retainAll(this.clusters);
            this.selectedClusters.clear();
            this.selectedClusters.addAll(retainedClusters);
        } else {
            // clear selection
            selectedClusters.clear();
        }

        markDirty();
    }

    /**
     * Clients can override this to carry out some action when a cluster is clicked. Has no effect by default.
     * 
     * @param cluster cluster clicked on
     * @param event click event
     */
    protected void clusterClicked(ClusterAdapter cluster, MouseEvent event) {
        assert cluster != null && event != null;
    }

    /**
     * Gets a label to display for an individual cluster.
     * 
     * @param cluster cluster to label
     * @param name default name for the cluster
     * @return label for cluster (optional)
     */
    protected String clusterLabel(ClusterAdapter cluster, String name) {
        return null;
    }

    /**
     * Clients can override this to draw it in a special color.
     * 
     * @param cluster cluster to highlight
     * @return whether to highlight the cluster
     */
    protected boolean isHighlighted(ClusterAdapter cluster) {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public Shape getShape() {
        // Bounds also serve as the mouse hit area, so a hidden navigator takes no events.
        return isVisible() ? bounds : EMPTY_BOUNDS;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void paint(Graphics2D g) {

        // Layout needs a Graphics for font metrics, so it can only happen during paint.
        if (dirty) {
            layout(g);
        }

        // painting everything but the hovered/selected cluster labels
        g.setFont(labelFont);
        g.setColor((hoveredCluster != null && isHighlighted(hoveredCluster)) ? highlightColor : defaultColor);
        if (infoLabel != null) {
            infoLabel.draw(g);
        }

        if (leftHovered) {
            g.setColor(defaultColor);
        } else {
            g.setColor(fillColor);
        }
        g.fill(leftArrow);
        if (rightHovered) {
            g.setColor(defaultColor);
        } else {
            g.setColor(fillColor);
        }
        g.fill(rightArrow);

        // paint each of the cluster labels that fit in the display
        for (PointLabel label : (Collection<PointLabel>) labelsByCluster.values()) {
            ClusterAdapter cluster = label.getSeries();
            label.paint(g, //
                    GuiUtils.safeEquals(cluster, hoveredCluster), //
                    selectedClusters.contains(cluster), //
                    isHighlighted(cluster) ? highlightColor : defaultColor);
        }

        if (overflowLabel != null) {
            g.setColor(fillColor);
            overflowLabel.draw(g);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mouseMoved(MouseEvent ev) {
        super.mouseMoved(ev);
        updateHover();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mouseEntered(MouseEvent e) {
        super.mouseEntered(e);
        updateHover();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mouseExited(MouseEvent e) {
        super.mouseExited(e);
        updateHover();
    }

    /**
     * Updates the current hovered cluster.
     */
    private void updateHover() {

        // current pointer location, converted to the data set's coordinates
        PointerInfo info = MouseInfo.getPointerInfo();
        // With no pointer information (for example, on a headless or pointerless system), the
        // screen origin is used and then converted like any other point.
        Point p = info == null ? new Point() : new Point(info.getLocation());
        SwingUtilities.convertPointFromScreen(p, getDataSet());

        // update label
        PointLabel label = findLabelAt(p);
        ClusterAdapter cluster = label == null ? null : label.getSeries();
        if (!GuiUtils.safeEquals(cluster, hoveredCluster)) {
            hoveredCluster = cluster;
            markDirty();
        }

        // update arrows
        boolean overLeft = false;
        boolean overRight = false;
        // Labels win over arrows: an arrow counts as hovered only when the pointer is over no
        // label.
        if (label == null) {
            if (leftHitBox.contains(p)) {
                overLeft = true;
            } else if (rightHitBox.contains(p)) {
                overRight = true;
            }
        }

        if (leftHovered != overLeft) {
            leftHovered = overLeft;
            // Only the info area is repainted, and infoBounds covers both arrows after layout.
            getView().repaint(infoBounds);
        }
        if (rightHovered != overRight) {
            rightHovered = overRight;
            getView().repaint(infoBounds);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mousePressed(MouseEvent event) {
        super.mousePressed(event);

        Point p = event.getPoint();
        if (UiHelper.isPrimaryButtonClick(event)) {
            // Mouse pressed on a cluster label, left, or right arrows
            PointLabel label = findLabelAt(p);
            if (label != null) {
                // Mouse pressed on a cluster label
                // press moves selection or add to selection
                mouseDown = true;
                ClusterAdapter cluster = label.getSeries();
                Set set = Sets.newHashSet();
                // Ctrl, Shift or Ctrl+Shift with the press all extend the selection. The existing
                // selection plus the clicked label are then widened to every cluster between the
                // first and last selected.
                boolean isSpanSelection = UiHelper.isPrimaryModifierOnly((InputEvent) event)
                        || UiHelper.isShiftOnly((InputEvent) event) || UiHelper.isShiftPrimary((InputEvent) event);
                if (isSpanSelection) {
                    set.addAll(selectedClusters);
                }
                set.add(cluster);
                select(set);
                if (isSpanSelection) {
                    selectRange();
                }
            } else if (leftHitBox.contains(p)) {
                // Mouse pressed on the left navigation arrow
                moveSelection(false);
            } else if (rightHitBox.contains(p)) {
                // Mouse pressed on the right navigation arrow
                moveSelection(true);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mouseReleased(MouseEvent event) {
        super.mouseReleased(event);

        if (mouseDown) {
            mouseDown = false;
            if (!selectedClusters.isEmpty()) {
                zoomTo(selectedClusters);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mouseDragged(MouseEvent e) {
        super.mouseDragged(e);

        if (UiHelper.isPrimaryButtonClick(e)) {
            PointLabel label = findLabelAt(e.getPoint());
            if (label != null) {
                ClusterAdapter cluster = label.getSeries();
                // Only a newly reached label grows the set; selectRange then fills in every
                // cluster between the ends of the selection.
                if (!selectedClusters.contains(cluster)) {
                    Set set = Sets.newHashSet();
                    set.addAll(selectedClusters);
                    set.add(cluster);
                    select(set);
                }

                // drag selects a range of labels
                selectRange();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mouseClicked(MouseEvent event) {
        PointLabel label = findLabelAt(event.getPoint());
        if (label != null) {
            clusterClicked(label.getSeries(), event);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void updateCursor(Point p, GraphPanel panel) {
        panel.setCursor(CursorFactory.getHandCursor());
    }

    /**
     * Lays out the navigator components (cluster labels, selection arrows, info label, and overflow label).
     * 
     * @param g graphics object to use for font metrics when positioning components, etc.
     */
    private void layout(Graphics2D g) {

        SpectrumView spectrumView = context.getModel();

        // update the set of visible clusters
        updateVisibleClusters();
        // Null means nothing is laid out yet; it is filled from the label grid and/or the arrows
        // below.
        bounds = null;

        // cluster labels starts below and right of the top left corner of the view
        g.setFont(labelFont);
        Dimension dims = ClusterLabel.measure("TEMP", null, g);

        Rectangle plotBounds = spectrumView.getPlotBounds();
        // Leaves room left of the grid for the left arrow (10 offset plus 10 width) plus a 4 px
        // gap; the height adds the info label row above.
        int w = 10 + 10 + 4;
        int h = 10 + (int) dims.getHeight() + 4;
        double x = plotBounds.getX() + w;
        double y = plotBounds.getY() + h;

        // layout cluster labels
        Rectangle2D r = null;
        labelsByCluster.clear();
        if (!clusters.isEmpty()) {
            // Grid of 5 rows by 8 columns, so at most 40 labels; this must agree with the 40 used
            // for the overflow count.
            r = layoutClusters(g, clusters, x, y, 5, 8);
            if (r != null) {
                bounds = r;
            }
        }

        // setting info label - show info about the currently hovered cluster
        int maxWidth = PointLabel.getLabelSize(g).width * 8;
        String label = "";
        // Hover is refreshed against the new labels, because the old hovered cluster may no longer
        // have one.
        updateHover();
        if (hoveredCluster != null) {
            // labelsByCluster is keyed by the cluster key, not by the adapter itself.
            PointLabel pl = (PointLabel) labelsByCluster.get(hoveredCluster.getKey());
            if (pl != null) {
                label = pl.getText();
            }
        }

        // truncate string and create string label
        label = GuiUtils.truncateWithEllipsis(spectrumView, labelFont, clusterLabel(hoveredCluster, label), maxWidth);
        infoLabel = new ClusterLabel(label, null, g, x + 5, 10);
        infoBounds = infoLabel.getBounds();

        // Layout the selection arrows
        Rectangle2D arrowBounds = layoutArrows(r);
        if (arrowBounds != null) {
            if (bounds == null) {
                bounds = arrowBounds;
            } else {
                Rectangle2D.union(arrowBounds, bounds, bounds);
            }
        }

        // Add information about how many clusters are hidden by the label count limit
        overflowLabel = null;
        // Counts every cluster beyond the 40 grid cells; for example, 47 clusters gives 7 hidden.
        int hidden = clusters.size() - 40;
        if (hidden > 0) {
            overflowLabel = new ClusterLabel(CommonMessages.printf( //
                    CommonMessages.clusterNavigatorTooManyString$, hidden), null, g, x + 5, bounds.getY() + bounds.getHeight() + 5);
        }

        // inflate bounds for mouse over
        if (bounds != null) {
            // Pads 8 px on the left and right, 16 px above (to reach the info row) and 8 px below
            // the label row, so hover is kept near the edges.
            bounds = new Rectangle2D.Double( //
                    bounds.getX() - 8, //
                    bounds.getY() - 8 - 8, //
                    bounds.getWidth() + 8 + 8, //
                    bounds.getHeight() + 8 + 8 + 8);
        }

        // inflate infoBounds for mouse over
        if (bounds != null) {
            // infoBounds grows to cover the whole navigator and the overflow text, because it is
            // the region repainted when arrow hover changes.
            Rectangle2D.union(bounds, infoBounds, infoBounds);
            if (overflowLabel != null) {
                Rectangle2D.union(overflowLabel.getBounds(), infoBounds, infoBounds);
            }
        }

        // no longer dirty
        dirty = false;
    }

    /**
     * Lays out a table of cluster names, filling first by row, then by column.
     * 
     * @param g <code>Graphics</code> to use for font metrics
     * @param clusters list of clusters to layout
     * @param x starting x location
     * @param y starting y location
     * @param numRows number of rows to put labels in
     * @param numCols number of columns to put labels in
     * @return bounds of the laid out labels
     */
    private Rectangle2D layoutClusters(Graphics2D g, Collection clusters, double x, double y, int numRows, int numCols) {

        Dimension size = PointLabel.getLabelSize(g); // individual label dimensions
        // Labels are placed in m/z order, so the grid reads left to right, then top to bottom,
        // along the axis.
        Set toLabel = Sets.newTreeSet(); // sorted by m/z, then by key
        toLabel.addAll(clusters);

        int col = 0;
        int row = 0;
        int i = 0;
        for (ClusterAdapter cluster : (Set<ClusterAdapter>) toLabel) {

            row = i / numCols;
            col = (i % numCols);
            // Anything past numRows*numCols is skipped; it is still navigable with the arrows but
            // has no label.
            if (row >= numRows) {
                break;
            }

            double labelX = x + size.width * col;
            double labelY = y + size.height * row;

            PointLabel label = new PointLabel(cluster, context.getSettings().getSpectrum(), g, labelX, labelY);
            labelsByCluster.put(cluster.getKey(), label);
            i++;
        }

        // Size of the used part of the grid: for example, 11 labels with 8 columns gives 2 rows of
        // 8 columns; the +1 keeps the edge pixels inside.
        row = (int) Math.ceil((double) i / numCols);
        col = i > numCols ? numCols : i;
        return new Rectangle2D.Double(x, y, col * size.width + 1, row * size.height + 1);
    }

    /**
     * Computes positions for the left and right selection arrows.
     * 
     * @param clusterBounds location of the cluster (used to determine the left/right anchor points)
     * @return bounds of the selection arrows
     */
    private Rectangle2D layoutArrows(Rectangle2D clusterBounds) {

        Rectangle2D.Double bounds = null;
        if (clusterBounds == null) {
            leftArrow = EMPTY_BOUNDS;
            rightArrow = EMPTY_BOUNDS;
            leftHitBox = EMPTY_BOUNDS;
            rightHitBox = EMPTY_BOUNDS;
        } else {
            // Both arrows are centred vertically on the label block; each triangle is 10 px wide
            // and 10 px tall.
            double y = clusterBounds.getY() + clusterBounds.getHeight() / 2.0;
            double deltaY = 5;
            double belowY = y + deltaY;
            double aboveY = y - deltaY;
            double leftX = context.getModel().getPlotBounds().getX() + 10;
            double deltaX = 10;

            java.awt.geom.Path2D path = new java.awt.geom.Path2D.Double();
            path.moveTo(leftX, y);
            path.lineTo(leftX + deltaX, belowY);
            path.lineTo(leftX + deltaX, aboveY);
            path.closePath();
            leftArrow = path;

            // The hit box is 22 px wide, starting 8 px left of the left arrow's tip, and runs the
            // full height of the labels.
            leftHitBox = new Rectangle2D.Double( //
                    leftX - 8, //
                    clusterBounds.getY(), //
                    22, //
                    clusterBounds.getHeight());
            bounds = new Rectangle2D.Double(leftHitBox.getX(), leftHitBox.getY(), leftHitBox.getWidth(),
                    leftHitBox.getHeight());

            // The right arrow starts 4 px past the right edge of the grid.
            double rightX = clusterBounds.getX() + clusterBounds.getWidth() + 4;

            path = new java.awt.geom.Path2D.Double();
            path.moveTo(rightX, aboveY);
            path.lineTo(rightX, belowY);
            path.lineTo(rightX + deltaX, y);
            path.closePath();
            rightArrow = path;

            rightHitBox = new Rectangle2D.Double( //
                    rightX - 4 - 1, //
                    clusterBounds.getY(), //
                    23, //
                    clusterBounds.getHeight());

            Rectangle2D.union(bounds, rightHitBox, bounds);
        }

        return bounds;
    }

    /**
     * Updates which clusters are currently in view.
     */
    private void updateVisibleClusters() {

        visibleClusters.clear();

        if (!clusters.isEmpty()) {

            Rectangle2D dataBounds = context.getModel().getDataBounds();
            // Visibility is by m/z in data coordinates; endpoints follow DoubleRange.contains.
            DoubleRange r = new DoubleRange(dataBounds.getX(), dataBounds.getX() + dataBounds.getWidth());
            for (ClusterAdapter cluster : (Set<ClusterAdapter>) clusters) {
                if (r.contains(cluster.getMz())) {
                    visibleClusters.add(cluster);
                }
            }
        }
    }

    /**
     * Finds a cluster label at the specified point.
     * 
     * @param p point to check
     * @return <code>PointLabel</code> at that point
     */
    private PointLabel findLabelAt(Point p) {

        PointLabel result = null;
        if (p != null) {
            for (java.util.Iterator i = labelsByCluster.values().iterator(); i.hasNext();) {
                PointLabel label = (PointLabel) i.next();
                // Labels do not overlap, so the first hit is the only hit.
                if (label.contains(p)) {
                    result = label;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Selects, zooms to and scrolls to (if necessary) the next/previous cluster in the view.
     * 
     * @param next <code>true</code> selects and scrolls to the next cluster in the view, <code>false</code>
     *            scrolls to the previous
     */
    private void moveSelection(boolean next) {

        ClusterAdapter term = null;
        if (next) {
            // With no clusters this is null, and the selection stays empty.
            term = nextCluster();
        } else {
            term = previousCluster();
        }

        Set set = Sets.newHashSet();
        if (term != null) {
            set.add(term);
        }
        select(set);
    }

    /**
     * Selects a range of cluster labels.
     */
    private void selectRange() {
        if (!selectedClusters.isEmpty()) {
            // Builds a fresh sorted copy so that subSet can take an inclusive range of clusters
            // between the first and last selected ones.
            select(new TreeSet(clusters) //
                    .subSet( //
                            (ClusterAdapter) selectedClusters.first(), true, //
                            (ClusterAdapter) selectedClusters.last(), true));
        }
    }

    /**
     * Selects the set of <code>ClusterAdapter</code>s whose slices will be visible in the
     * <code>GraphViewBase</code> and whose labels will be rendered as selected in the cluster navigator display.
     * Note that it does not actually change the visibility of any of the slices -- clients are responsible for
     * that.
     * 
     * @param set the set of <code>ClusterAdapter</code>s to select.
     */
    private void select(Set set) {
        if (set == null) {
            set = Sets.newTreeSet();
        } else if (!clusters.containsAll(set)) {
            throw new IllegalArgumentException("cannot select a cluster that is not in this navigator!");
        }

        // Only an actual change causes a repaint, but zooming still happens on every call, so
        // clicking the same cluster again zooms back to it.
        if (!set.equals(selectedClusters)) {
            selectedClusters.clear();
            selectedClusters.addAll(set);
            markDirty();
        }

        if (!mouseDown && !set.isEmpty()) {
            zoomTo(set);
        }
    }

    /**
     * Zooms to a set of clusters.
     * 
     * @param set clusters to zoom to
     */
    private void zoomTo(Set set) {

        if (set == null || set.size() == 0) {
            throw new IllegalArgumentException();
        } else {

            SpectrumView spectrumView = context.getModel();
            FourierSpectrum spectrum = context.getSettings().getSpectrum();
            ZoomController zoomCtrl = spectrumView.getZoomController();

            if (spectrum == null) {
                // no spectrum, can't convert
                Log.log("WARNING: can't zoom to a cluster with no spectrum loaded!");
            } else {
                // determine zoom range for all clusters in the set
                DoubleRange toZoom = null;
                for (java.util.Iterator i = set.iterator(); i.hasNext();) {

                    ClusterAdapter cluster = (ClusterAdapter) i.next();
                    DoubleRange clusterRange = cluster.getMzRange().toDoubleRange();
                    if (clusterRange == null || clusterRange.isInfinite()) {
                        // zoom to a ppm width around cluster's mz
                        double delta = spectrum.convertScaleInverse(FrequencyUnit.PPM, FrequencyUnit.PTS, 0.25);
                        double mz = cluster.getMz();
                        clusterRange = new DoubleRange(mz - delta, mz + delta);
                    }

                    if (toZoom == null) {
                        toZoom = clusterRange;
                    } else {
                        toZoom = toZoom.unionWith(clusterRange);
                    }
                }

                // Holds because the set is non-empty and each infinite range was replaced by a
                // finite one.
                assert !toZoom.isInfinite();

                if (set.size() > 1) {
                    // add 10% padding for multiple selection
                    double amt = toZoom.length() * 0.1;
                    toZoom = toZoom.expand(-amt, amt);
                }

                // convert the range to the view coordinate system
                Rectangle2D baseBounds = spectrumView.getBaseBounds();
                // Clipped to the base bounds; a range entirely outside them leaves the zoom
                // unchanged.
                DoubleRange viewToZoom = toZoom.intersectWith(new DoubleRange( //
                        baseBounds.getX(), //
                        baseBounds.getX() + baseBounds.getWidth()));
                if (viewToZoom != null) {
                    double xFraction = (viewToZoom.getLower() - baseBounds.getX()) / baseBounds.getWidth();
                    // Despite its name this is the upper edge as a fraction of the width, not a
                    // width.
                    double widthFraction = (viewToZoom.getUpper() - baseBounds.getX()) / baseBounds.getWidth();
                    zoomCtrl.setZoom(AutoZoom.computeAutoZoom(context, xFraction, widthFraction),
                            ZoomController.ZoomMode.SINGLE, true);
                    // The zoom moves labels under the pointer, so hover is recomputed.
                    updateHover();
                }
            }
        }
    }

    /**
     * Returns the next cluster, wrapping around if necessary.
     * 
     * @return the next cluster
     */
    private ClusterAdapter nextCluster() {

        ClusterAdapter result = null;
        SortedSet sortedClusters = new TreeSet(clusters);

        if (sortedClusters.size() > 0) {
            // must be only selected elements in our cluster set
            assert sortedClusters.containsAll(selectedClusters);

            // When everything is selected there is no unselected cluster to step to, so the walk
            // restarts at the first.
            if (selectedClusters.size() == sortedClusters.size()) {
                // all of the clusters are selected, we have to choose one
                result = (ClusterAdapter) sortedClusters.first();
            } else if (selectedClusters.isEmpty()) {
                // no selection -- select the first cluster
                result = (ClusterAdapter) sortedClusters.first();
            } else {
                // get a cluster right after the selection
                ClusterAdapter lastSelected = (ClusterAdapter) selectedClusters.last();
                if (lastSelected.equals(sortedClusters.last())) {
                    // this is the last cluster -- we need to wrap around
                    sortedClusters.removeAll(selectedClusters);
                    result = (ClusterAdapter) sortedClusters.first();
                } else {
                    // tailSet is a view of the copy, so removing from it only affects the copy; it
                    // starts at lastSelected, which is itself removed.
                    SortedSet afterSelection = sortedClusters.tailSet(lastSelected);
                    afterSelection.removeAll(selectedClusters);
                    result = (ClusterAdapter) afterSelection.first();
                }
            }
        } else {
            Log.log("WARNING: can't find next cluster if there ARE no clusters");
        }

        return result;
    }

    /**
     * Returns the previous cluster, wrapping around as necessary.
     * 
     * @return the previous cluster
     */
    private ClusterAdapter previousCluster() {

        ClusterAdapter result = null;
        SortedSet sortedClusters = new TreeSet(clusters);

        if (sortedClusters.size() > 0) {
            // must be only selected elements in our cluster set
            assert sortedClusters.containsAll(selectedClusters);

            if (selectedClusters.size() == sortedClusters.size()) {
                // all of the clusters are selected, we have to choose one
                result = (ClusterAdapter) sortedClusters.last();
            } else if (selectedClusters.isEmpty()) {
                // no selection -- select the last cluster
                result = (ClusterAdapter) sortedClusters.last();
            } else {
                // get a cluster right before the selection
                ClusterAdapter firstSelected = (ClusterAdapter) selectedClusters.first();
                if (firstSelected.equals(sortedClusters.first())) {
                    // this is the first cluster -- we need to wrap around
                    sortedClusters.removeAll(selectedClusters);
                    result = (ClusterAdapter) sortedClusters.last();
                } else {
                    SortedSet beforeSelection = sortedClusters.headSet(firstSelected);
                    beforeSelection.removeAll(selectedClusters);
                    result = (ClusterAdapter) beforeSelection.last();
                }
            }
        } else {
            Log.log("WARNING: can't find prev cluster if there ARE no clusters");
        }

        return result;
    }

    /**
     * Convenience method to find the previous or next ClusterNavigator for a SpectrumView if there is one.
     * 
     * @param next if true, next cluster is moved to - otherwise previous cluster is moved to
     * @param spectrumView spectrumView on which ClusterNavigator operates
     */
    public static void selectAdjacent(boolean next, SpectrumView spectrumView) {
        // Does nothing when no navigator is registered for the view.
        ClusterNavigator nav = (ClusterNavigator) navigatorsByContext.get(spectrumView);
        if (nav != null) {
            nav.moveSelection(next);
        }
    }

    /**
     * Convenience method to select and zoom to a cluster on the unique ClusterNavigator instance for specified
     * SpectrumView.
     * 
     * @param cluster ClusterAdapter to select
     * @param spectrumView SpectrumView on which ClusterNavigator operates
     */
    public static void selectCluster(ClusterAdapter cluster, SpectrumView spectrumView) {
        ClusterNavigator nav = (ClusterNavigator) navigatorsByContext.get(spectrumView);
        if (nav != null) {
            Set clusters = new HashSet();
            clusters.add(cluster);

            // Throws if the cluster is not one of that navigator's clusters.
            nav.select(clusters);
        }
    }
}
