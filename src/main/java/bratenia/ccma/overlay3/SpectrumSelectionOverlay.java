package bratenia.ccma.overlay3;

import bratenia.ccma.chemistry.ConcValue;
import bratenia.ccma.chemistry.Concentration;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.graph.view.SpectrumView;
import bratenia.ccma.axis.AxisTriangleOverlay;
import bratenia.ccma.workload.curve.Curve;
import bratenia.ccma.a.b.panel.EntryListener;
import bratenia.ccma.a.b.panel.EntryRegistry;
import bratenia.ccma.a.b.panel.NoOpLegendListener;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.cluster.ClusterKey;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.cluster.PeakIndex;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.annotation.NoOpListener;
import bratenia.ccma.annotation.ProfileListener;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.profiler.Colors;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.h.legend.ProfilerLegend;
import bratenia.ccma.h.cache.CacheListener;
import bratenia.ccma.h.cache.NoOpCacheListener;
import bratenia.ccma.h.actions.adjust.ConcentrationAdjust;
import bratenia.ccma.h.actions.adjust.SelectionDrag;
import bratenia.ccma.profiler.settings.ProfileSettings;
import bratenia.util.GuiUtils;
import bratenia.util.range.DoubleRange;

import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The SpectrumSelectionOverlay class is responsible for rendering graphical
 * markings that appear on the spectrum view when a compound has been selected.
 * <p>
 * The markings represent the bounds of the clusters of the selected compound,
 * both as ranges in cluster space and as a solid bar for the tallest cluster.
 */
final class SpectrumSelectionOverlay extends AxisTriangleOverlay {
    /** Composite used to render meta profile highlight. */
    static final Composite highlightComposite = 
        AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.35f);
    
    /** The stroke used to render the background highlight. */
    private static final Stroke highlightStroke =
        new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    
    /** The base style if none is provided. */
    private static final Palette defaultStyle = 
        new Palette(Colors.warningColor);

    /** The current context value of the window to which we belong. */
    private final ProfilerWindow context;
    
    /** The overlay representing the viewport. */
    private final ZoomOverlay viewport;
    
    /** Flag indicating that a geometry update is pending. */
    private boolean repaintPending = false;
    
    // Installed listeners, kept so they can be removed again.
    private StateListener spectrumListener = null;
    /**
     * Kept so removeListeners can pass the same instance back; stays null until addListeners runs.
     */
    private ProfileListener selectionListener = null;
    private EntryListener peakListener = null;
    private CacheListener compoundListener = null;
    
    /**
     * Construct a new SpectrumSelectionOverlay object for rendering on the given view,
     * attaching to the indicated model object.
     *
     * @param context The current context reference.
     * @param viewport The reference object to indicate the viewable range.
     */
    SpectrumSelectionOverlay(ProfilerWindow context, ZoomOverlay viewport) {
        // The base color is read after super() returns, so the base class must not need it during
        // construction.
        super(context);
        
        this.context = context;
        this.viewport = viewport;
        
        // Initialize the base color from the legend entry.
        ProfilerLegend profile = this.context.getProfilerLegend();
        // Seeds the color once here; peakListener keeps it current when the legend entry's color
        // changes later.
        setBaseColor(profile.getLegendState().getEntryColor(profile.getSelectedLine()));
        
        // Listeners hold references to this overlay through the anonymous classes, so dispose must
        // run removeListeners or the overlay stays reachable from the settings.
        addListeners();
    }

    /**
     * Remove our event handlers before being disposed.
     */
    @Override
    public void dispose() {
        removeListeners();
        super.dispose();
    }
    
    /**
     * Install the actual event handlers.
     */
    private void addListeners() {
        final ProfileSettings settings = context.getSettings();
        
        // Sign up for state changes to update markers as necessary.
        spectrumListener = new StateListener() {
            @Override
            public void onStateChanged(ObservableState state, String id) {
                // Spectrum, compound selection, cluster selection and meta profile changes all
                // alter the cluster rectangles, so each marks the geometry stale before asking for
                // a repaint.
                if ("spctrum".equals(id)) {
                    repaintPending = true;
                    getCanvas().repaint();
                    
                } else if ("selcmpds".equals(id)) {
                    repaintPending = true;
                    getCanvas().repaint();
                   
                } else if ("selclsts".equals(id)) {
                    repaintPending = true;
                    getCanvas().repaint();
                    
                } else if ("hovclst".equals(id)) {
                    // Change to a new hovered class
                    getCanvas().repaint();
                    
                } else if ("metaprofile".equals(id)) {
                    repaintPending = true;
                    getCanvas().repaint();
                }
            }
        };
        // One listener is registered under five ids; removeStateListener with just the listener
        // undoes all five.
        settings.addPropertyListener(spectrumListener, "spctrum");
        settings.addPropertyListener(spectrumListener, "selcmpds");
        settings.addPropertyListener(spectrumListener, "hovclst");
        settings.addPropertyListener(spectrumListener, "selclsts");
        settings.addPropertyListener(spectrumListener, "metaprofile");
        
        compoundListener = new NoOpCacheListener() {
            @Override
            public void onCompoundToggled(CompoundKey k, boolean active) {
                // Only toggles of the currently selected compound affect these markings; a null
                // key is ignored.
                if (k != null && GuiUtils.safeEquals(k, settings.getSelectedCompound()))
                {
                    repaintPending = true;
                    getCanvas().repaint();
                    
                }
            }
        };
        settings.getSelectionModel().addListener(compoundListener);
        
        // Respond to changes of the cluster values in our model, because
        // the peak lines depend on them.
        selectionListener = new NoOpListener() {
            @Override
            public void onValueChanged(ClusterKey key, ConcValue oval, ConcValue nval, boolean undoable) {
                // Value changes for clusters of other compounds leave the selected compound's
                // geometry untouched.
                CompoundKey compound = key.getCluster();
                if (compound != null && GuiUtils.safeEquals(compound, settings.getSelectedCompound()))
                {
                    repaintPending = true;
                    getCanvas().repaint();
                    
                }
            }
            
            @Override
            public void onFlagChanged(CompoundKey k, Concentration oldFlag, Concentration newFlag, boolean undoable) {
                if (k != null && GuiUtils.safeEquals(k, settings.getSelectedCompound()))
                {
                    repaintPending = true;
                    getCanvas().repaint();
                    
                }
            }
        };
        settings.getFilterAdapter().putProfile(selectionListener, false);
        
        // Follow color and selection changes of our legend entry.
        final ProfilerLegend profile = context.getProfilerLegend();
        peakListener = new NoOpLegendListener() {
            @Override
            public void onColorChanged(int index, Color color) {
                setBaseColor(
                    profile.getLegendState().getEntryColor(profile.getSelectedLine()));
            }
            
            @Override
            public void onSelectedChanged(int which, boolean selected) {
                getCanvas().repaint();
            }
        };
        // Registered against this entry's own legend index, so color changes of other entries are
        // not seen here.
        profile.addStateListener(peakListener, profile.getSelectedLine());
    }

    /** Remove all the event handlers that have been installed. */
    private void removeListeners() {
        final ProfileSettings settings = context.getSettings();
        // Each removal must match the registry used in addListeners, or the listener stays
        // installed.
        settings.removeListener(spectrumListener);
        settings.getSelectionModel().removeListener(compoundListener);
        settings.getFilterAdapter().removeProfile(selectionListener);
        context.getProfilerLegend().removeStateListener(peakListener);
    }
    
    /**
     * Returns the index of the item being dragged, as reported by the
     * superclass.
     * 
     * @return The index of the item being dragged.
     */
    @Override
    protected final int draggingIndex() {
        return super.draggingIndex();
    }
    
    /**
     * We should be visible only if our legend entry is visible and a peak
     * compound is selected.
     * 
     * {@inheritDoc}
     */
    @Override
    public boolean isVisible() {
        ProfileSettings settings = context.getSettings();
        ProfilerLegend profile = context.getProfilerLegend();
        EntryRegistry manager = profile.getLegendState();
        
        // A selected compound that is not a peak compound has no clusters to mark, so the overlay
        // hides.
        return super.isVisible() && manager.isEntryVisible(profile.getSelectedLine()) &&
            settings.getSelectedCompound() != null &&
            settings.getSelectedCompound().isPeak()
        ;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void paint(Graphics2D g) {
        // Update if necessary.
        if (repaintPending) {
            // Geometry is rebuilt lazily here rather than in the listeners, so several events
            // before one paint cost a single update.
            updateGeometry();
        }
        
        ProfileSettings settings = context.getSettings();
        MetaProfile profile = settings.getMetaProfile();
        assert settings.getSelectedCompound() != null;
        // getOnlyElement throws unless exactly one compound is selected, so painting assumes a
        // single selection.
        CompoundKey key = (CompoundKey) Iterables.getOnlyElement(settings.getSelectedCompounds());
        
        // Cache the current composite value.
        boolean highlighted = profile != null && key != null && 
            profile.containsMember(key)
        ;
        // Saved so the dimmed composite applies only to this overlay's drawing and is restored for
        // later painters.
        Composite comp = g.getComposite();
        if (highlighted) {
            g.setComposite(highlightComposite);
        }
        
        // Render highlight lines for any cluster triangles that extends beyond
        // the top of the canvas.
        paintPeakLines(g);
        
        // Paint our children objects as normal.
        super.paint(g);
        
        // Restore the cached value.
        g.setComposite(comp);
    }
    
    /**
     * Paints the highlight lines for the selected and hovered clusters along
     * the bottom edge of the canvas.
     * <p>
     * This method does nothing unless the value at the top edge of the canvas
     * is positive and the value at the bottom edge is negative.
     */
    private void paintPeakLines(Graphics2D g) {
        final SpectrumView axis = getDataSet();
        Rectangle bounds = axis.getPlotBounds();
        double s = axis.screenToDataValue(bounds.y + bounds.height, false);
        // Lines are drawn only when the plot spans both positive values at the top and negative
        // values at the bottom, so zero lies inside the view.
        boolean peak = axis.screenToDataValue(bounds.y, false) > 0 && s < 0;
        ProfileSettings settings = context.getSettings();
        PeakCompound peaks = (PeakCompound)settings.getSelectedCompoundData();

        // Exit immediately if the axis condition does not hold, or if we have
        // no peaks to work with.
        if (peaks == null || ! peak) {
            // Returning here before changing the clip or stroke leaves the graphics state
            // untouched.
            return;
        }

        // Constrain the painting of these lines to the boundary of the
        // visible spectrum.
        Shape clip = g.getClip();
        // The extra 5 pixels below the plot let the 3-pixel round-capped stroke along the baseline
        // show instead of being cut in half.
        g.setClip(new Rectangle2D.Double(bounds.x, bounds.y, bounds.width, 
            bounds.height + 5/* fudge factor for larger drawing surface */));
        
        MetaProfile profile = settings.getMetaProfile();
        FourierSpectrum spectrum = settings.getSpectrum();
        g.setStroke(highlightStroke);
        g.setColor(getBaseColor());

        // Use the selected classes, plus the hovered class if there is one.
        Set classes = settings.getSelectedClasses();
        if (settings.getHoveredClass() != null) {
            // Sets.union is a live view; it is only iterated here, so it is not copied.
            classes = Sets.union(Sets.newHashSet(settings.getHoveredClass()), classes);
        }
        
        final int baseline = bounds.y + bounds.height;
        for (ClusterKey key : (Set<ClusterKey>) classes) {
            final int cluster = key.getIndex();
            
            // Get the value of the cluster, and the value shifted by its
            // offset in the model data.
            final double value = peaks.midpoint(cluster);
            // max is the unshifted center: value minus the model shift in ppm. For example a
            // center of 3.05 with a shift of 0.02 gives 3.03, so the line spans the current shift.
            final double max = value - profile.getValue(key).getShift();
            // ...and convert these both to pixels
            final double converted = spectrum.convertScale(
                FrequencyUnit.PPM, FrequencyUnit.PTS, value
            );
            final double upperConcentration = spectrum.convertScale(
                FrequencyUnit.PPM, FrequencyUnit.PTS, max
            );
            // Both ends are converted ppm to points and then to pixels, so the line length on
            // screen is the shift in pixels.
            final int upper = (int)Math.round(axis.dataToScreenValue(converted, true));
            final int lower = 
                (int)Math.round(axis.dataToScreenValue(upperConcentration, true));
            
            // Draw this line along the bottom edge in the triangle color.
            g.setColor(triangleColor(cluster, true, false));
            g.drawLine(
                upper, baseline, 
                lower, baseline
            );
        }

        // Restore the value of the clipping region before exiting to avoid
        // messing things up further upstream.
        g.setClip(clip);
    }
    
    /**
     * Computes the cluster color, using the default style instead of the
     * given one when the cluster is selected and classified.
     * 
     * @param style The base triangle style to be applied to this color.
     * @param index The index of the cluster relating to this color computation.
     * @param selected Flag indicating the selection state of the curve.
     * @param highlighted Flag indicating that the pointer is inside the widget.
     * @param hovered Flag indicating that the pointer hovers over the cluster.
     * @param dragging Flag indicating that the object is being actively dragged.
     */
    @Override
    protected Color paletteColor(Palette style, int index, boolean selected, boolean highlighted, boolean hovered, boolean dragging) {
        final ProfileSettings settings = context.getSettings();
        final PeakCompound peaks = (PeakCompound)settings.getSelectedCompoundData();
        
        // A selected, classified cluster is drawn with the default style.
        boolean recompute = 
        	selected && peaks != null && peaks.classifyAt(index) != 0;
        // Classified selected clusters take the default warning style regardless of the style
        // passed in.
        Color rv = recompute ? 
            super.paletteColor(defaultStyle, index, selected, highlighted, hovered, dragging) :
            super.paletteColor(style, index, selected, highlighted, hovered, dragging);
        return rv;
    }
    
    /**
     * Indicate whether the given cluster may be dragged along the given axis.
     * {@inheritDoc}
     */
    @Override
    protected boolean canDrag(int index, boolean horizontal) {
        ProfileSettings settings = context.getSettings();
        
        boolean rv = false;
        if (settings.getSelectedCompound() != null) {
            // In the X axis, we can only drag if the entire compound is selected.
            if (horizontal) {
                PeakCompound peaks = (PeakCompound)settings.getSelectedCompoundData();
                if (peaks != null) {
                    // Horizontal drags move the whole compound, so they are allowed only when
                    // every cluster is selected, by comparing counts.
                    rv = peaks.size() == settings.getSelectedClasses().size();
                }
            }
            // In the Y axis, the cluster must be the active one, be dragged,
            // or be selected.
            else {
                CompoundKey key = settings.getSelectedCompound();
                ClusterKey clusterKey = new ClusterKey(key, index);
                // A vertical drag stays allowed for the cluster already being dragged, even if it
                // has since lost active or selected state.
                rv = viewport.draggingIndex() == index ||
                    (isDragging(false) && draggingIndex() == index) ||
                    settings.isClassSelected(clusterKey);
            }
        }
        
        return rv;
    }
    
    /**
     * Indicate whether the compound (horizontal) or the given cluster
     * (vertical) is snapped according to the meta profile.
     */
    @Override
    protected boolean isSnapped(int index, boolean horizontal) {
        ProfileSettings settings = context.getSettings();
        MetaProfile profile = settings.getMetaProfile();
        CompoundKey key = settings.getSelectedCompound();
        
        boolean rv = false;
        if (profile != null && key != null) {
            if (horizontal) {
                rv = profile.getConcentration(key).isEstimated();
            }
            else {
                ClusterKey clusterKey = new ClusterKey(key, index);
                rv = profile.getValue(clusterKey).isSnapped();
            }
        }
        
        return rv;
    }
    
    /**
     * Applies a drag as an adjustment of the model. Always returns
     * <code>Boolean.TRUE</code>.
     * {@inheritDoc}
     */
    @Override
    protected Object updateValue(
        int cluster, double oval, double nval, 
        boolean horizontal, Object data) 
    {
        final ProfileSettings settings = context.getSettings();
        Set keys = settings.getSelectedCompounds();
        PeakCompound peaks = (PeakCompound)settings.getSelectedCompoundData();
        
        // Adjustments are made only for a single selected peak compound; otherwise the drag is
        // swallowed but still reports TRUE.
        if (peaks != null && keys.size() == 1) {
            // The adjustment applies to all when no extra drag data is supplied and the viewport
            // is not constrained.
            boolean all = data == null && ! viewport.isConstrained();
            
            if (horizontal) {
                assert cluster < peaks.size();
                // Copied into a new set so adding the hovered cluster does not change the
                // settings' selection.
                Set active = new HashSet<ClusterKey>(settings.getSelectedClasses());
                ClusterKey hovered = settings.getHoveredClass();
                if (hovered != null) {
                    active.add(hovered);
                }
                
                // Use the new value as our guide.
                if (! active.isEmpty()) {
                    SelectionDrag adjustment = SelectionDrag.create(
                        context, active, new Point2D.Double(oval, 0.0), new Point2D.Double(nval, 0.0), all
                    );
                    context.submit(adjustment, true);
                }
            }
            // Vertical drags are always for a single compound only.
            else {
                // Vertical drags pass only the difference nval - oval, so the change is relative
                // to the current concentration.
                ConcentrationAdjust adjustment = 
                    ConcentrationAdjust.create(
                        context, (CompoundKey) Iterables.getOnlyElement(keys), nval - oval, all
                    )
                ;
                
                context.submit(adjustment, true);
            }
        }

        return Boolean.TRUE;
    }
    
    /**
     * The updateGeometry method uses the current model to reset the boundaries
     * of the clusters of the selected compound, computing their heights from
     * the curve over the visible range.
     */
    private final void updateGeometry() {
        ProfileSettings settings = context.getSettings();
        FourierSpectrum spectrum = settings.getSpectrum();
        PeakCompound peaks = (PeakCompound)settings.getSelectedCompoundData();
        
        // If there is no valid clustered data set, or no defined spectrum,
        // then we clear ourselves and exit.
        if (spectrum == null || peaks == null || peaks.getTotalPeakCount() <= 0) {
            // Clearing both rectangle sets hides stale triangles when there is no spectrum or no
            // peaks.
            this.setHorizontalRects(null);
            this.setVerticalRects(null);
        }
        else {
            final Rectangle2D display = context.getProfilerPanel().getDataBounds();
            final DoubleRange range = new DoubleRange(display.getX(), display.getX() + display.getWidth());
            final Curve curve = viewport.createSampler(range);
            final int items = peaks.size();
            assert items > 0;
            
            // Compute a number of rectangles to correspond to each of the
            // clusters in the current set.
            final List<Rectangle2D> rects = new ArrayList<Rectangle2D>(items);
            Rectangle2D tallest = null;
            final Set selected = settings.getSelectedClasses();
            final CompoundKey selCpd = (CompoundKey) Iterables.getOnlyElement(settings.getSelectedCompounds());
            final double[] ys = new double[2];
            final double[] cs = new double[2];
            // Each cluster yields one rectangle, so rects index i matches cluster index i.
            for(int i = 0; i < items; i++) {
                final int z = peaks.getPeakCount(i);
                assert z > 0;
                
                // Find the lowest and highest peak positions in this cluster.
                double start = Double.POSITIVE_INFINITY;
                double end = Double.NEGATIVE_INFINITY;
                PeakIndex startPeak = null;
                PeakIndex endPeak = null;
                for(int j = 0; j < z; j++) {
                    final double m = peaks.valueAt(i, j);
                    final double c = spectrum.convertScale(
                        FrequencyUnit.PPM, FrequencyUnit.PTS, m
                    );
                    // Points are compared after ppm-to-point conversion, so start and end are in
                    // point units whichever direction the axis runs.
                    if (c < start) {
                        start = c;
                        startPeak = new PeakIndex(i, j);
                    }
                    if (c > end) {
                        end = c;
                        endPeak = new PeakIndex(i, j);
                    }
                }
                assert !Double.isInfinite(start) && !Double.isInfinite(end);
                assert startPeak != null && endPeak != null;
                // Pad the range based on the larger width of the outermost
                // peaks.
                double dt = Math.max(
                    peaks.getPeakOffset(startPeak), 
                    peaks.getPeakOffset(endPeak)
                );
                // w is half the wider outer peak's offset scaled by spanPoint; padding is 3w each
                // side. For example an offset of 2 with spanPoint 1.5 gives w = 1.5, widening each
                // side by 4.5 points.
                double w = dt * spectrum.spanPoint() / 2;
                start -= 3*w;
                end += 3*w;

                // Find the maximum concentration in that range so we make
                // use of the full range of the axis.
                curve.range(start, end, ys, cs);
                // The rectangle height is the larger of the two values curve.range fills into cs
                // for the padded span.
                double height = Math.max(cs[0], cs[1]);
                Rectangle2D boundaries = 
                    new Rectangle2D.Double(start, 0, end - start, height)
                ; 
                rects.add(boundaries);
                
                // Only ever select the tallest from within the selected
                // clusters, or from all when none is selected.
                boolean subset = selected.size() > 0;
                // With no cluster selected, every cluster may be tallest; otherwise only selected
                // ones are considered.
                boolean contains = selected.contains(new ClusterKey(selCpd, i));
                if ((! subset || contains) && 
                    (tallest == null || boundaries.getMaxY() > tallest.getMaxY())
                    )
                {
                    tallest = boundaries;
                }
            }

            // Update both the horizontal and vertical boxes.
            setHorizontalRects(rects);
            // tallest is never null here because items > 0 and, with no selection, the first
            // cluster always qualifies. If a selection contains none of this compound's clusters,
            // it stays null and this line throws.
            Rectangle2D.Double solid = new Rectangle2D.Double(
                0, tallest.getY(), spectrum.getPointCount(), tallest.getHeight()
            );
            // setHorizontalRects already took the list, so reusing it is correct only if that call
            // copies its input.
            rects.clear();
            rects.add(solid);
            setVerticalRects(rects);
        }
        
        // Cleared even on the empty path, so a missing spectrum does not trigger a rebuild on
        // every paint.
        this.repaintPending = false;
    }
}
