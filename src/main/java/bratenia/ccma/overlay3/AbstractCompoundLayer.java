package bratenia.ccma.overlay3;

import bratenia.ccma.annotation.NoOpListener;
import bratenia.ccma.annotation.ProfileListener;
import bratenia.ccma.chemistry.Concentration;
import bratenia.ccma.chemistry.ConcValue;
import bratenia.ccma.cluster.AbstractPeakCompound;
import bratenia.ccma.cluster.ClusterKey;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.cluster.PeakIndex;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.graph.view.EmptyGraphListener;
import bratenia.ccma.graph.view.GraphSettings;
import bratenia.ccma.graph.view.GraphViewBase;
import bratenia.ccma.graph.view.GraphViewListener;
import bratenia.ccma.graph.zoom.ViewBox;
import bratenia.ccma.h.cache.CacheListener;
import bratenia.ccma.h.cache.NoOpCacheListener;
import bratenia.ccma.profiler.settings.ProfileSettings;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.render.plot.AbstractSpectrumPlot;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.workload.curve.CompositeCurve;
import bratenia.ccma.workload.curve.Curve;
import bratenia.ccma.workload.curve.WorkoutCurve;
import bratenia.util.range.DoubleRange;

import com.google.common.collect.Sets;

import java.util.Set;

abstract class AbstractCompoundLayer extends AbstractSpectrumPlot {
	private final ProfilerWindow window;
	
	/** The cached compound curve; null when it must be rebuilt. */
	private CompositeCurve cache = null;
	
	/** Called if the compound values change. */
	private ProfileListener compoundChangeListener;

	/** Called if the compound selection changes. */
	private CacheListener compoundListener;

	/** Called if we changed the data. */
	private GraphViewListener modelListener;

	/** Called when the spectrum or the metaprofile property changes. */
	private StateListener displayListener;

	/**
	 * Constructs a layer for this renderer.
	 * @param window the owning window
	 */
	AbstractCompoundLayer(final ProfilerWindow window) {
		super(window);
		this.window = window;
		attachListeners();
	}
	
	@Override
	public void dispose() {
		super.dispose();
		detachListeners();
	}

	/** Connect to the appropriate models. */
	private void attachListeners() {
		// Removing first keeps a second call from registering every listener twice.
		detachListeners();
		final ProfileSettings model = window.getProfileSettings();
		
		// Update if the current compound has a new value.
		compoundChangeListener = new NoOpListener() {

			@Override
			public void onValueChanged(final ClusterKey key, final ConcValue oldValue, final ConcValue newValue, final boolean removed) {
				final ProfileSettings model = window.getProfileSettings();
				final CompoundKey compound = key.getCluster();
				// Only changes to the compound this layer draws drop the cached curve; the
				// compound must also still be in the selection model.
				if (compound.equals(getCompoundKey())) {
					if (model.getSelectionModel().getIndexSet(compound) != null) {
						invalidateCurve();
					}
				}
			}
			
			@Override
			public void onFlagChanged(final CompoundKey compound, final Concentration oldValue, final Concentration newValue, final boolean removed) {
				final ProfileSettings model = window.getProfileSettings();
				if (compound.equals(getCompoundKey())) {
					if (model.getSelectionModel().getIndexSet(compound) != null) {
						invalidateCurve();
					}
				}
			}

		};
		model.getFilterAdapter().putProfile(compoundChangeListener, false);

		// Update if the compound is toggled.
		compoundListener = new NoOpCacheListener() {

			@Override
			public void onCompoundToggled(final CompoundKey compound, final boolean added) {
				// A toggle drops the cache even when the compound was removed; isVisible then
				// hides the layer.
				if (compound.equals(getCompoundKey())) {
					invalidateCurve();
				}

			}
		};
		model.getSelectionModel().addListener(compoundListener);

		// Update if the data model changes.
		modelListener = new EmptyGraphListener() {
			@Override
			public void onClose() {
				invalidateCurve();
			}

			@Override
			public void onRangeChanged(final ViewBox oldValue) {
				invalidateCurve();
			}
		};
		getDataSet().addListener(modelListener);

		// Add a listener for changes to the spectrum and the metaprofile.
		displayListener = new StateListener() {

			@Override
			public void onStateChanged(final ObservableState source, final String change) {
			    if ("spctrum".equals(change)) {
			    	invalidateCurve();
			    } else if ("metaprofile".equals(change)) {
			    	invalidateCurve();
			    }
			}
		};
		// getSettings() returns the same settings object as window.getProfileSettings() when the
		// chart is that window's settings.
		final ProfileSettings settings = getSettings();
		settings.addPropertyListener(displayListener, "spctrum");
		settings.addPropertyListener(displayListener, "metaprofile");
	}

	/**
	 * Disconnect from appropriate models.
	 */
	private void detachListeners() {
		final ProfileSettings model = window.getProfileSettings();
		model.getFilterAdapter().removeProfile(compoundChangeListener);
		model.getSelectionModel().removeListener(compoundListener);
		getDataSet().removeListener(modelListener);
		model.removeListener(displayListener);
	}

	/**
	 * Gets the key of the compound this layer draws.
	 *
	 * @return the compound key
	 */
	protected abstract CompoundKey getCompoundKey();
	
	/**
	 * Gets the clusters of the compound to draw.
	 *
	 * @return the cluster keys, or null to draw the whole compound
	 */
	protected abstract Set getClusterKeys();

	/**
	 * Set the cached curve to null and repaint.
	 */
    protected void invalidateCurve() {
    	// Null marks the curve for rebuilding; the next createSampler call builds it.
    	cache = null;
    	refreshData();
    	getCanvas().repaint();
    }
	
	/**
	 * Subclasses can perform post-processing on the peak compound before the
	 * curve is built. This default implementation returns it unchanged.
	 *
	 * @param spectrum the peak compound to use
	 * @return possibly modified peak compound
	 */
	protected PeakCompound prepareSpectrum(final PeakCompound spectrum) {
		return spectrum;
	}

	/**
	 * Only display if a spectrum is loaded and the compound of this layer is
	 * a peak compound.
	 *
	 * @return true if the spectrum plot is visible
	 */
	@Override
	public boolean isVisible() {
		final ProfileSettings model = window.getProfileSettings();
		final FourierSpectrum spectrum = model.getSpectrum();
		final Compound compound = model.getSelectionModel().getIndexSet(getCompoundKey());
		return super.isVisible() && (spectrum != null) && (compound != null) && compound.isPeak();
	}
	
	/**
	 * Returns the cached curve, building it first if needed.
	 * 
	 * @param bounds the requested range; not used
	 * @return the curve, or null if the compound is not a peak compound
	 */
	@Override
	public Curve createSampler(final DoubleRange bounds) {
		Curve workout = cache;
		// Builds the curve only when the cache is empty; later calls reuse it until invalidateCurve
		// clears it.
		if (cache == null) {
			final ProfileSettings model = window.getProfileSettings();
			final CompoundKey compound = getCompoundKey();
			final Set canonical = getClusterKeys();
			Compound modelCompound = model.getSelectionModel().getIndexSet(compound);
			PeakCompound newSpline = null;
			if ((modelCompound != null) && modelCompound.isPeak()) {
				final PeakCompound spectrum = prepareSpectrum((PeakCompound) modelCompound);
				newSpline = spectrum;
			}
			if (newSpline != null) {
				// A null cluster set gives a curve for every peak of the compound.
				if (canonical == null) {
					workout = cache = new WorkoutCurve(newSpline, null, getWindow());
				} else {
					final Set set = Sets.newHashSet();
					for (final ClusterKey key : (Set<ClusterKey>) canonical) {
						// Every cluster key must belong to this layer's compound, otherwise its
						// peak indexes would address the wrong compound.
						if (!key.getCluster().equals(compound)) {
							throw new IllegalStateException("wrong backing compound: " + key.getCluster() + " vs. "
									+ compound);
						}					
						final int value = key.getIndex();
						final int size = ((AbstractPeakCompound) newSpline).getPeakCount(value);
						for (int i = 0; i < size; i++) {
							// Example: a cluster with index 2 and three peaks adds PeakIndex(2,0),
							// (2,1) and (2,2).
							set.add(new PeakIndex(value, i));
						}
					}
					workout = cache = new WorkoutCurve(newSpline, set, getWindow());
				}
			}
		} 
		// Stays null when the compound is missing or is not a peak compound, and the empty cache
		// is retried on the next call.
		return workout;
	}
	
	public ProfilerWindow getWindow() {
		return (ProfilerWindow) super.getModel();
	}

	public ProfileSettings getSettings() {
		return (ProfileSettings) super.getChart();
	}

	@Override
	public GraphSettings getChart() {
		return getSettings();
	}

	@Override
	public GraphViewBase getModel() {
		return getWindow();
	}
	
}
