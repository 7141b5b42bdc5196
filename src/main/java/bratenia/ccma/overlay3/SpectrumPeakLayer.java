package bratenia.ccma.overlay3;

import bratenia.ccma.a.b.panel.EntryListener;
import bratenia.ccma.a.b.panel.EntryRegistry;
import bratenia.ccma.a.b.panel.NoOpLegendListener;
import bratenia.ccma.a.b.panel.RegistryBoundRow;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.annotation.NoOpListener;
import bratenia.ccma.annotation.ProfileListener;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.graph.view.EmptyGraphListener;
import bratenia.ccma.graph.view.GraphSettings;
import bratenia.ccma.graph.view.GraphViewBase;
import bratenia.ccma.graph.view.GraphViewListener;
import bratenia.ccma.graph.zoom.ViewBox;
import bratenia.ccma.h.cache.CacheListener;
import bratenia.ccma.h.cache.CompoundCache;
import bratenia.ccma.h.cache.NoOpCacheListener;
import bratenia.ccma.profiler.settings.ProfileSettings;
import bratenia.ccma.h.legend.ProfilerLegend;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.model.compound.RegionCompound;
import bratenia.ccma.plot.range.RangeRenderer;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.util.range.DoubleRange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.LinkedList;
import java.util.List;

/**
 * A range overlay that shades the frequency ranges of the region compounds
 * in the current metaprofile. The ranges are rebuilt lazily on the next paint
 * after the spectrum, the metaprofile or the compounds change. A plain click
 * selects the next compound under the pointer.
 */
public final class SpectrumPeakLayer extends RegistryBoundRow {
	
	/** When true, the next call to paint will rebuild our geometry. */
	private boolean repaintPending = false;
	
	/** A listener for compound changes reported by the filter adapter of the {@link ProfileSettings}. */
	private ProfileListener spectrumListener;
	
	/** A listener for the selection model of the {@link ProfileSettings}. */
	private CacheListener compoundListener;
	
	/** A listener for the data set of this layer. */
	private GraphViewListener modelListener;
	
	/** A listener for the spectrum and metaprofile properties of the {@link ProfileSettings}. */
	private StateListener displayListener;
	
	/** A listener for changes to the {@link ProfilerLegend}. */
	private EntryListener profileListener;

	/**
	 * Registers its listeners at the end, after the base color and popup menu are set; the layer
	 * starts clean, so ranges are built only after a change marks it dirty.
	 */
	public SpectrumPeakLayer(final ProfilerWindow model) {
		super(model);
		
		setShowShape(true);
		setAlphaLevel(RangeRenderer.AlphaLevel.LIGHT_ALPHA);
		// The legend entry for this layer is looked up by the key from getSumLine(); the same key is
		// used for the color, the visibility check and the entry listener.
		final ProfilerLegend panel = getHost().getProfilerLegend();
		setBaseColor(panel.getLegendState().getEntryColor(panel.getSumLine()));
		setPopupMenu(new PeakContextMenu(model, true));
		repaintIfVisible();
	}

	/**
	 * Runs the base cleanup first, then removes the listeners this layer added.
	 */
	@Override
	public void dispose() {
		super.dispose();
		updateStroke();
	}

	/** Registers all listeners, removing any earlier ones first. */
	private void repaintIfVisible() {
		// Removing first keeps a second call from registering every listener twice.
		updateStroke();
		final ProfileSettings model = getProfileSettings();
		final CompoundCache cache = model.getSelectionModel();
		displayListener = new StateListener() {
			
			@Override
			public void onStateChanged(final ObservableState state, final String property) {
				// Property names must match the names passed to addPropertyListener below,
				// spelling included; a name that differs is never delivered here.
				if ("spctrum".equals(property)) {
					markDirty();
				} else if ("metaprofile".equals(property)) {
					markDirty();
				}				
			}
		};
		// This is the same settings object as model above; both come from getProfileSettings().
		final ProfileSettings settings = getProfileSettings();
		settings.addPropertyListener(displayListener, "spctrum");
		settings.addPropertyListener(displayListener, "metaprofile");
		spectrumListener = new NoOpListener() {
			
			@Override
			public void onXformChanged(final CompoundKey compound, final boolean before, final boolean after) {
				// Only the transition whose after flag is false marks the ranges dirty.
				if (!after) {
					markDirty();
				}
			}
			
			@Override
			public void onBatchChanged(final boolean start) {
				// Rebuilds once when a batch ends rather than on every change inside it.
				if (!start) {
					markDirty();
				}
			}
		};
		model.getFilterAdapter().putProfile(spectrumListener, false);
		compoundListener = new NoOpCacheListener() {

			@Override
			public void onCompoundToggled(final CompoundKey compound, final boolean active) {
				// Toggles are ignored while the selection model is loading;
				// onLoadFinished marks the ranges dirty once loading ends.
				if (!cache.isLoading()) {
					markDirty();
				}
			}
			
			@Override
			public void onLoadFinished() {
				markDirty();
			}
		};
		model.getSelectionModel().addListener(compoundListener);
		modelListener = new EmptyGraphListener() {
			
			@Override
			public void onClose() {
				markDirty();
			}
			
			@Override
			public void onRangeChanged(final ViewBox old) {
				markDirty();
			}
		};
		getDataSet().addListener(modelListener);
		final ProfilerLegend legend = getHost().getProfilerLegend();
		profileListener = new NoOpLegendListener() {
			
			@Override
			public void onSelectedChanged(final int id, final boolean selected) {
				// A selection change in the legend only repaints; the ranges stay as they are.
				getCanvas().repaint();
			}
			
			@Override
			public void onColorChanged(final int id, final Color color) {
				// Re-reads the color of this layer's own entry, whatever entry id the event
				// reports.
				setBaseColor(legend.getLegendState().getEntryColor(legend.getSumLine()));
			}
		};
		legend.addStateListener(profileListener, legend.getSumLine());
	}
	
	/** Removes all listeners registered by {@link #repaintIfVisible()}. */
	private void updateStroke() {
		// Each remove call receives the field as it is; on the first call from repaintIfVisible
		// every field is still null.
		final ProfileSettings model = getProfileSettings();
		model.removeListener(displayListener);
		model.getFilterAdapter().removeProfile(spectrumListener);
		model.getSelectionModel().removeListener(compoundListener);
		getDataSet().removeListener(modelListener);
		getHost().getProfilerLegend().removeStateListener(profileListener);
	}

	/** Edited values are ignored; the ranges come from the compounds. */
	@Override
	protected void onValuesChanged(final List<DoubleRange> values) {}

	/**
	 * Dragging isn't supported by this layer.
	 *
	 * @param from the origin of the drag
	 * @param to the destination of the drag
	 * @param flag the drag flag
	 * @return always null
	 */
	@Override
	public Object applyDrag(final Point2D from, final Point2D to, final Object flag) {
		return null;
	}

	/**
	 * This overlay is only visible if a spectrum and a metaprofile are present,
	 * the legend entry of this layer is enabled and the metaprofile has compounds.
	 * 
	 * @return true if our conditions are met
	 */
	@Override
	public boolean isVisible() {
		final ProfileSettings model = getProfileSettings();
		final FourierSpectrum spectrum = model.getSpectrum();
		final MetaProfile profile = model.getMetaProfile();
		final ProfilerLegend legend = getHost().getProfilerLegend();
		final EntryRegistry plot = legend.getLegendState();
		// The empty-keys check comes last, after the null check on profile has passed.
		return super.isVisible() && (spectrum != null) && (profile != null) && plot.isEntryVisible(legend.getSumLine()) && !profile.getActiveSet().isEmpty();
	}

	/** If we are dirty, rebuild the ranges we are being asked to paint. */
	@Override
	public void paint(final Graphics2D g) {
		// Ranges are rebuilt at most once per paint, however many change events arrived since the
		// last one.
		if (repaintPending) {
			buildPeakRanges();
			// buildPeakRanges always clears the flag, even when there is no spectrum or profile.
			assert !repaintPending;
		}
		super.paint(g);
	}
	
	@Override
	public void mousePressed(final MouseEvent event) {
		super.mousePressed(event);
		// Only an unmodified primary-button press cycles the selection; other presses are left to
		// the base class and its popup menu.
		if (UiHelper.hasNoModifiers(event) && UiHelper.isPrimaryButtonClick(event)) {
			PeakContextMenu.selectNextCompound(getHost(), event.getPoint(), true);
			// Marks the event as handled by this layer once the selection has moved.
			getCanvas().handlePressDeferred(event, this);
		}
	}

	/**
	 * Casts the base model, which the constructor received as a ProfilerWindow.
	 */
	public ProfilerWindow getHost() {
		return (ProfilerWindow) super.getModel();
	}
	
	/**
	 * Casts the base chart, which this layer treats as ProfileSettings.
	 */
	public ProfileSettings getProfileSettings() {
		return (ProfileSettings) super.getChart();
	}
	
	private void markDirty() {
		repaintPending = true;
		// Only sets the flag and asks for a repaint; the rebuild itself is deferred to paint.
		getCanvas().repaint();
	}

	/** Build the range objects for the ranges */
	private void buildPeakRanges() {
		final ProfileSettings model = getProfileSettings();
		final MetaProfile profile = model.getMetaProfile();
		final FourierSpectrum spectrum = model.getSpectrum();
		final CompoundCache view = model.getSelectionModel();
		// Stays empty when the spectrum or profile is missing, so setValues then clears every
		// shown range.
		final List ranges = new LinkedList();
		if ((profile != null) && (spectrum != null)) {
			for (final CompoundKey key : profile.getActiveSet()) {
				// Keys with no entry in the selection model, or whose compound is not a region,
				// add no ranges.
				final Compound value = view.getIndexSet(key);
				if ((value != null) && value.isRegion()) {
					final RegionCompound compound = (RegionCompound) value;
					final int size = compound.size();
					for (int i = 0; i < size; i++) {
						final DoubleRange ppm = compound.rangeAt(i);
						// Region bounds are stored in ppm; the layer draws in points, so each
						// bound is converted through the current spectrum.
						final DoubleRange range = new DoubleRange(spectrum
								.convertScale(FrequencyUnit.PPM, FrequencyUnit.PTS, ppm.getLower().doubleValue()), spectrum.convertScale(FrequencyUnit.PPM, FrequencyUnit.PTS, ppm
								.getUpper().doubleValue()));
						ranges.add(range);
					}
				}
			}
		}
		setValues(ranges);
		// Cleared only after setValues, so a paint that runs during the rebuild still sees the
		// flag set.
		repaintPending = false;
	}

	@Override
	public GraphSettings getChart() {
		return getProfileSettings();
	}

	@Override
	public GraphViewBase getModel() {
		return getHost();
	}
}
