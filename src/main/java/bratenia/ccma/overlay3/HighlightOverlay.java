/*
 * Draws thick, non-draggable highlight ranges over the spectrum for the region compound named by
 * the subclass's getKey. Listeners on the filter adapter, the selection cache, the spectrum view
 * and two settings properties react to changes that could affect those ranges by calling
 * markDirty, which only sets a flag and repaints. The next paint then rebuilds the ranges by
 * converting each range of the region from PPM to the current spectrum's point units, and then
 * hands off to the inherited painting. isVisible keeps the overlay hidden unless a spectrum is
 * loaded and the key resolves to a region compound.
 */
package bratenia.ccma.overlay3;

import bratenia.ccma.graph.view.EmptyGraphListener;
import bratenia.ccma.graph.view.GraphSettings;
import bratenia.ccma.graph.view.GraphViewBase;
import bratenia.ccma.graph.view.GraphViewListener;
import bratenia.ccma.plot.range.RangeRenderer;
import bratenia.ccma.graph.zoom.ViewBox;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.model.compound.RegionCompound;
import bratenia.ccma.annotation.NoOpListener;
import bratenia.ccma.annotation.ProfileListener;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.a.b.panel.RegistryBoundRow;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.h.cache.CacheListener;
import bratenia.ccma.h.cache.NoOpCacheListener;
import bratenia.ccma.profiler.settings.ProfileSettings;
import bratenia.util.range.DoubleRange;

import com.google.common.collect.Lists;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.util.List;

/**
 * HighlightOverlay is a drawing overlay that displays highlighting ranges
 * around region compounds.
 */
abstract class HighlightOverlay extends RegistryBoundRow {

    private final ProfilerWindow host;
    /**
     * Starts false, so paint leaves the ranges alone until a listener has flagged a change.
     */
    private boolean dirty = false;

    private ProfileListener compoundListener;
    private CacheListener profileListener;
    private GraphViewListener spectrumListener;
    private StateListener keyListener;

    HighlightOverlay(ProfilerWindow host) {
        super(host);
        // Starts hidden; isVisible adds its own checks on top of this base flag.
        setStyles(RangeRenderer.LineStyle.THICK);
        setVisible(false);
        this.host = host;
        attachListeners();
    }

    @Override
    public void dispose() {
        super.dispose();
        detachListeners();
    }

    private void attachListeners() {
        detachListeners(); // just in case
        final ProfileSettings settings = host.getProfileSettings();

        compoundListener = new NoOpListener() {
            @Override
            public void onXformChanged(CompoundKey changedKey, boolean newSelectedState, boolean isDeferred) {
                // Deferred transform changes are skipped here; onBatchChanged marks the overlay
                // dirty once the pending batch has finished.
                if (!isDeferred && changedKey.equals(getKey())) {
                    markDirty();
                }
            }
            @Override
            public void onBatchChanged(boolean pending) {
                if (!pending) {
                    markDirty();
                }
            }
        };
        settings.getFilterAdapter().putProfile(compoundListener, false);

        profileListener = new NoOpCacheListener() {
            @Override
            public void onCompoundToggled(CompoundKey key, boolean added) {
                if (key.equals(getKey())) {
                    markDirty();
                }
            }
            @Override
            public void onLoadFinished() {
                markDirty();
            }
        };
        settings.getSelectionModel().addListener(profileListener);

        spectrumListener = new EmptyGraphListener() {
            @Override
            public void onRangeChanged(ViewBox newRange) {
                markDirty();
            }
            @Override
            public void onClose() {
                markDirty();
            }
        };
        getDataSet().addListener(spectrumListener);

        keyListener = new StateListener() {
            @Override
            public void onStateChanged(ObservableState source, String property) {
                if ("spctrum".equals(property)) {
                    markDirty();
                } else if ("metaprofile".equals(property)) {
                    markDirty();
                }
            }
        };
        ProfileSettings settings2 = getProfileSettings();
        settings2.addPropertyListener(keyListener, "spctrum");
        settings2.addPropertyListener(keyListener, "metaprofile");
    }

    private void detachListeners() {
        ProfileSettings settings = host.getProfileSettings();
        settings.getFilterAdapter().removeProfile(compoundListener);
        settings.getSelectionModel().removeListener(profileListener);
        getDataSet().removeListener(spectrumListener);
        settings.removeListener(keyListener);
    }

    // The "key" is whatever we pay attention to in the UI.
    protected abstract CompoundKey getKey();

    /**
     * Cheap to call often: many events between two paints lead to a single rebuild, done lazily in
     * paint.
     */
    protected void markDirty() {
        dirty = true;
        getCanvas().repaint();
    }

    // Nothing is draggable
    @Override protected void onValuesChanged(List<DoubleRange> ranges) {}
    @Override public Object applyDrag(Point2D start, Point2D end, Object originalData) {return null;}

    @Override
    public boolean isVisible() {
        ProfileSettings ps = host.getProfileSettings();
        FourierSpectrum spectrum = ps.getSpectrum();
        Compound cmpd = ps.getSelectionModel().getIndexSet(getKey());
        // All four conditions must hold; for example, a peak compound under the key keeps the
        // overlay hidden even when the base visibility flag is set.
        return super.isVisible()
                && spectrum != null
                && cmpd != null
                && cmpd.isRegion()
                ;
    }

    @Override
    public void paint(Graphics2D g) {
        // Rebuilding here rather than inside the listeners does the conversion work at most once
        // per repaint.
        if (dirty) {
            rebuildPoints();
            assert !dirty;
        }
        super.paint(g);
    }

    public ProfilerWindow getHost() {
        return (ProfilerWindow)super.getModel();
    }

    public ProfileSettings getProfileSettings() {
        return (ProfileSettings)super.getChart();
    }

    private void rebuildPoints() {
        ProfileSettings ps = getProfileSettings();
        CompoundKey key = getKey();
        Compound cmpd = ps.getSelectionModel().getIndexSet(key);
        // When no region is selected, the previous ranges are kept as they are and only the flag
        // is cleared.
        RegionCompound selected = (cmpd != null) && cmpd.isRegion() ? (RegionCompound)cmpd : null;
        if (selected != null) {
            FourierSpectrum spectrum = ps.getSpectrum();
            List<DoubleRange> newRanges = Lists.newLinkedList();
            int count = selected.size();
            for (int i = 0 ; i < count ; i++) {
                DoubleRange cs = selected.rangeAt(i);
                // The lower and upper bounds of each range are converted separately from PPM to
                // points, and the new list replaces all values in a single setValues call.
                newRanges.add(new DoubleRange(
                        spectrum.convertScale(FrequencyUnit.PPM, FrequencyUnit.PTS, cs.getLower().doubleValue()),
                        spectrum.convertScale(FrequencyUnit.PPM, FrequencyUnit.PTS, cs.getUpper().doubleValue())
                        ));
            }
            setValues(newRanges);
        }
        dirty = false;
    }

    /**
     * These two overrides send the base class's chart and model lookups to the profile settings
     * and the host window.
     */
    @Override
    public GraphSettings getChart() {return getProfileSettings();}

    @Override
    public GraphViewBase getModel() {return getHost();}

}
