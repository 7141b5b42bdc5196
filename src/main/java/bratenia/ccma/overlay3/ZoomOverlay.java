/*
 * Shows a ghost of the selected peak compound while the meta profile's concentration for it is
 * unknown. The ghost is drawn from a copy of the compound whose concentration is chosen from the
 * current zoom state and the heights of its visible peaks. updateGhost recomputes the active flag,
 * the ghost concentration and the copy whenever the settings, the profile flags and annotations,
 * or the selection change, and prepareSpectrum swaps the copy in for drawing. A press on the
 * overlay, a press on a marker or range item, or a non-empty class selection commits the ghost
 * concentration through one combined adjust command. That commit also sets the dragging flag,
 * which a release clears and which changes the applyDrag call and the isConstrained result.
 */
package bratenia.ccma.overlay3;

import bratenia.ccma.workload.curve.WorkoutCurve;
import bratenia.ccma.render.plot.StyledPlot;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.annotation.Annotations;
import bratenia.ccma.cluster.AbstractPeakCompound;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.annotation.NoOpListener;
import bratenia.ccma.annotation.ProfileListener;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.chemistry.Concentration;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.canvas.interaction.CanvasItem;
import bratenia.ccma.canvas.interaction.GraphPanelListener;
import bratenia.ccma.canvas.interaction.NullInteractionListener;
import bratenia.ccma.graph.view.SpectrumView;
import bratenia.ccma.graph.zoom.ViewBox;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.h.cache.CacheListener;
import bratenia.ccma.h.cache.CompoundCache;
import bratenia.ccma.h.cache.NoOpCacheListener;
import bratenia.ccma.h.actions.adjust.AdjustConcentrationAndTransformCommand;
import bratenia.ccma.h.actions.adjust.ConcentrationAdjust;
import bratenia.ccma.h.actions.adjust.SelectionDrag;
import bratenia.ccma.profiler.settings.ProfileSettings;
import bratenia.util.GuiUtils;
import bratenia.util.range.DoubleRange;

import com.google.common.base.Preconditions;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Draws the selected compound dashed and faint at a ghost concentration which
 * is scaled very roughly based on the current zoom state. When the user
 * mouses-down, the ghost concentration is committed.
 */
final class ZoomOverlay extends DragSelectionOverlay {

    /**
     * True only while the key, the meta profile and the selected compound all exist and the
     * profile's concentration for the key is unknown; updateGhost sets ghostConc and ghostProfile
     * together with it.
     */
    private boolean active = false;
    private Concentration ghostConc = null;
    private PeakCompound ghostProfile = null;

    /**
     * Set by commitGhost, and cleared by a mouse release on the overlay or the data set, or by a
     * class selection made while no canvas item has focus.
     */
    private boolean dragging = false;

    private StateListener entryListener;
    private ProfileListener compoundListener;
    private CacheListener profileListener;

    private GraphPanelListener mouseListener;

    /**
     * Fallback concentration of 1.0, used when there is no compound to measure or no visible
     * positive height.
     */
    private static final Concentration unitConc = Concentration.of(1.0);

    /**
     * Each mode gives the fraction of the chosen bounds' height that the ghost's tallest visible
     * point should reach; the constructor rejects fractions outside (0, 1].
     */
    private enum ZoomMode {
        FULLZOOM(0.30),
        ZOOMEDIN(0.70),
        HIDDEN(0.06),
        ;
        final double fraction;
        ZoomMode(double fraction) {
            if (fraction > 1.0 || fraction <= 0.0)
                throw new IllegalArgumentException();
            this.fraction = fraction;
        }
        public double getFraction() {
            return fraction;
        }
    }

    ZoomOverlay(ProfilerWindow f_) {
        super(f_);
        attachListeners();
        updateGhost();
    }

    @Override
    public void dispose() {
        detachGhostListeners();
        ghostProfile = null;
        super.dispose();
    }

    private void attachListeners() {
        detachGhostListeners();
        final ProfileSettings settings = getSettings();
        entryListener = new StateListener() {
            @Override
            public void onStateChanged(ObservableState source, String property) {
                if (property.equals("selcmpds"))
                    updateGhost();
                else if ("metaprofile".equals(property))
                    updateGhost();
                else if ("selclsts".equals(property)) {
                    // Only a non-empty class selection commits; clearing the classes leaves the
                    // ghost as it is.
                    if (!settings.getSelectedClasses().isEmpty()) {
                        commitGhost();
                        // Outside a press no release follows to clear the flag.
                        if (getCanvas().getFocusedItem() == null)
                            dragging = false;
                    }
                }
            }
        };
        settings.addPropertyListener(entryListener, "selclsts");
        settings.addPropertyListener(entryListener, "selcmpds");
        settings.addPropertyListener(entryListener, "metaprofile");

        compoundListener = new NoOpListener() {
            @Override
            public void onFlagChanged(CompoundKey key, Concentration previous, Concentration current, boolean isDeferred) {
                if (key.equals(getCompoundKey())) {
                    updateGhost();
                }
            }
            @Override
            public void onAnnotationChanged(CompoundKey key, Annotations before, Annotations after, boolean isDeferred) {
                if (key.equals(getCompoundKey())) {
                    updateGhost();
                }
            }
        };
        settings.getFilterAdapter().putProfile(compoundListener, false);

        profileListener = new NoOpCacheListener() {
            @Override
            public void onCompoundToggled(CompoundKey key, boolean added) {
                if (key.equals(getCompoundKey())) {
                    updateGhost();
                }
            }
        };
        settings.getSelectionModel().addListener(profileListener);

        mouseListener = new NullInteractionListener() {
            @Override
            public void onPress(CanvasItem entry, MouseEvent e) {
                // Only presses on the marker and range items created by EntryLayer commit the
                // ghost; presses on other canvas items are ignored here.
                if (entry instanceof CompoundMarkerItem || entry instanceof CompoundRangeItem) {
                    commitGhost();
                }
            }
            @Override
            public void onRelease(CanvasItem entry, MouseEvent e) {
                dragging = false;
            }
        };
        getDataSet().addListener(mouseListener);
    }

    private void detachGhostListeners() {
        ProfileSettings c = getSettings();
        c.removeListener(entryListener);
        c.getFilterAdapter().removeProfile(compoundListener);
        c.getSelectionModel().removeListener(profileListener);
        getDataSet().removeListener(mouseListener);
    }

    @Override
    public Object applyDrag(Point2D start, Point2D end, Object originalData) {
        // While dragging, the superclass receives the DragSelectionOverlay class object in place
        // of the original drag data.
        return dragging ? super.applyDrag(start, end, DragSelectionOverlay.class)
                            : super.applyDrag(start, end, originalData);
    }

    /**
     * The ghost is committed before the inherited press handling runs.
     */
    @Override public void mousePressed(MouseEvent e) { commitGhost(); super.mousePressed(e); }
    @Override public void mouseReleased(MouseEvent e) { dragging = false; super.mouseReleased(e); }

    @Override
    protected PeakCompound prepareSpectrum(PeakCompound actualCompound) {
        // The ghost copy replaces the actual compound only while active; otherwise the superclass
        // decides what is drawn.
        if (active) {
            assert ghostProfile != null;
            return ghostProfile;
        }
        return super.prepareSpectrum(actualCompound);
    }

    /*
     * If a ghost-compound is defined, updates 'active', 'ghostConc', and 'ghostProfile'; and repaints
     * any relevant view-component if any of these values changed. */
    private void updateGhost() {
        ProfileSettings ps = getWindow().getProfileSettings();
        MetaProfile profile = ps.getMetaProfile();
        CompoundKey key = getCompoundKey();
        Compound cmpd = (key == null) ? null : ps.getSelectionModel().getCompound(key);
        assert (cmpd == null) || cmpd.isPeak();

        // The unknown check reads the meta profile, whereas the HIDDEN floor in scaleFor reads the
        // selection cache's concentration for the same key.
        boolean wantActive = (key != null) && (profile != null) && (cmpd != null) && profile.getConcentration(key).isUnknown();
        Concentration wantGhostConc = null;
        PeakCompound wantGhostProfile = null;
        if (wantActive) {
            wantGhostConc = computeGhost();
            assert (wantGhostConc != null) && !wantGhostConc.isZero() : "bad ghostConc " + wantGhostConc;
            // A fresh copy is made on each update and carries the ghost concentration as its unit.
            wantGhostProfile = new PeakCompound((PeakCompound)cmpd);
            wantGhostProfile.setUnit(wantGhostConc);
        }

        // The styles are swapped and the curve is invalidated only when the flag, the
        // concentration or the copied compound differs from the stored value.
        boolean foundChange = ((wantActive != active)
                || !GuiUtils.safeEquals(wantGhostConc, ghostConc)
                || !GuiUtils.safeEquals(wantGhostProfile, ghostProfile));
        if (foundChange) {
            active = wantActive;
            ghostConc = wantGhostConc;
            ghostProfile = wantGhostProfile;
            if (active) {
                setFillLevel(StyledPlot.FillLevel.LIGHT_ALPHA);
                setStyles(StyledPlot.StyleFlag.DASHED, StyledPlot.StyleFlag.ALPHA);
            } else {
                setFillLevel(StyledPlot.FillLevel.HEAVY_ALPHA);
                setStyles();
            }
            invalidateCurve();
        }
    }

    /*
     * Computes the ghost concentration for the current key.
     * Guarantees that this value will be greater than Zero. */
    private Concentration computeGhost() {
        SpectrumView ah = getDataSet();
        ProfileSettings ps = getWindow().getProfileSettings();
        FourierSpectrum spect = ps.getSpectrum();
        CompoundKey key = getCompoundKey();
        PeakCompound cmpd = (key == null) ? null : (PeakCompound)ps.getSelectionModel().getCompound(key);
        if (cmpd == null)
            return unitConc;
        // The test copy is set to concentration 1.0, so the factor that scaleFor returns is a
        // multiple of that unit concentration.
        PeakCompound testCmpd = new PeakCompound(cmpd);
        testCmpd.setUnit(Concentration.of(1.0));
        Rectangle2D dd = ah.getDataBounds();
        DoubleRange plotRange = new DoubleRange(dd.getX(), dd.getX()+dd.getWidth());
        ZoomMode zoomMode;
        // Full zoom, or data bounds whose top is at or below zero, select FULLZOOM; otherwise a
        // peak point inside the x-range of the data bounds selects ZOOMEDIN, and no such point
        // selects HIDDEN.
        if (ViewBox.FULL.equals(ah.getZoomController().getCurrentZoom())) {
            zoomMode = ZoomMode.FULLZOOM;
        } else if (dd.getMaxY() <= 0.0) {
            zoomMode = ZoomMode.FULLZOOM;
        } else if (hasVisiblePoints(plotRange, testCmpd, spect)) {
            zoomMode = ZoomMode.ZOOMEDIN;
        } else {
            zoomMode = ZoomMode.HIDDEN;
        }
        return scaleFor(testCmpd, zoomMode);
    }

    private Concentration scaleFor(PeakCompound cmpd, ZoomMode zoomMode) {
        Preconditions.checkNotNull(cmpd);
        SpectrumView panel = getDataSet();
        ProfileSettings ps = getWindow().getProfileSettings();
        FourierSpectrum spect = ps.getSpectrum();
        // Consider only the peaks visible in the plot
        Rectangle2D vr = (zoomMode == ZoomMode.ZOOMEDIN) ? panel.getDataBounds()
                                    : panel.getPlotBounds();
        DoubleRange vrr = new DoubleRange(vr.getX(), vr.getX()+vr.getWidth());
        double max;
        if (hasVisiblePoints(vrr, cmpd, spect)) {
            WorkoutCurve curve = new WorkoutCurve(cmpd, null, getWindow());
            double lower = vrr.getLower();
            double upper = vrr.getUpper();
            double[] xExtents = new double[2];
            double[] yExtents = new double[2];
            // The larger of the two y extents that range reports is taken as the curve's height
            // over the visible x-range.
            curve.range(lower, upper, xExtents, yExtents);
            max = Math.max(yExtents[0], yExtents[1]);
        } else {
            max = -1.0;
        }
        double factor;
        if (max > 0.0) {
            // Example: plot bounds 200 high in FULLZOOM give a target of 0.30 × 200 = 60, and a
            // measured height of 15 then gives a factor of 4.
            double rangeHeight = zoomMode.getFraction() * vr.getHeight();
            if (zoomMode == ZoomMode.ZOOMEDIN) {
                // In ZOOMEDIN the target is shifted by the bounds' minimum y, and the shift is
                // undone if the result is not positive; for example, a height of 100 and minY −80
                // give 70 − 80 = −10, which goes back to 70.
                rangeHeight += vr.getMinY();
                if (rangeHeight <= 0.0)
                    rangeHeight -= vr.getMinY();
            }
            // Any target that is still not positive falls back to 1.0, so the factor stays
            // positive.
            if (rangeHeight <= 0.0)
                rangeHeight = 1.0;
            double desiredMax = rangeHeight;
            factor = desiredMax / max;
            if (zoomMode == ZoomMode.HIDDEN) {
                CompoundCache cache = ps.getSelectionModel();
                CompoundKey key = getCompoundKey();
                if (key != null) {
                    Concentration minConc = cache.getConcentration(key);
                    if (!minConc.isUnknown() && !minConc.isZero()) {
                        // In HIDDEN mode the factor never drops below a known, non-zero
                        // concentration that the selection cache holds for the key.
                        factor = Math.max(factor, minConc.getValue());
                    }
                }
            }
        } else {
            // Without a visible positive height there is nothing to scale against, so the ghost
            // uses concentration 1.0.
            factor = unitConc.getValue();
        }

        return Concentration.of(factor);
    }

    private boolean hasVisiblePoints(DoubleRange plotRange, PeakCompound cmpd, FourierSpectrum spect) {
        int nPeaks = cmpd.size();
        for (int group = 0 ; group < nPeaks; group++) {
            // Assumes every PeakCompound passed in is also an AbstractPeakCompound.
            int nMult = ((AbstractPeakCompound)cmpd).getPeakCount(group);
            for (int i = 0 ; i < nMult ; i++) {
                double pos = cmpd.valueAt(group, i);
                double posInPoints = spect.convertScale(FrequencyUnit.PPM, FrequencyUnit.PTS, pos);
                // A point counts only when its position, converted from PPM to points, lies within
                // the range and its scaled value is positive; the first such point ends the
                // search.
                boolean visible = (plotRange.contains(posInPoints)) && (cmpd.scaledAt(group, i) > 0.0);
                if (visible) {
                    return true;
                }
            }
        }
        return false;
    }

    private void commitGhost() {
        if (active) {
            // Set before the submission, so applyDrag and isConstrained report the drag state
            // until the matching release.
            dragging = true;

            ProfilerWindow f_ = getWindow();

            CompoundKey key = getCompoundKey();
            MetaProfile profile = f_.getProfileSettings().getMetaProfile();
            assert (profile != null);

            // The committed concentration is the ghost value last computed by updateGhost, not one
            // recomputed at press time.
            ConcentrationAdjust concAdjust = ConcentrationAdjust.create(f_, key, ghostConc, true);
            SelectionDrag xformAdjust = SelectionDrag.create(f_, true);

            f_.submit(
                    new AdjustConcentrationAndTransformCommand(
                            f_, concAdjust, xformAdjust),
                            true);

            // Recomputed afterwards, so the active flag, the styles and the drawn copy follow
            // whatever the submitted command changed.
            updateGhost();
        }
    }

    /**
     * True from a press that committed a ghost until the matching release.
     */
    boolean isConstrained() {
        return dragging;
    }

}
