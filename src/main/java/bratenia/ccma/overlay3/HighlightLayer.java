package bratenia.ccma.overlay3;

import bratenia.ccma.canvas.interaction.GraphPanel;
import bratenia.ccma.a.b.panel.EntryListener;
import bratenia.ccma.a.b.panel.EntryRegistry;
import bratenia.ccma.a.b.panel.NoOpLegendListener;
import bratenia.ccma.annotation.Annotations;
import bratenia.ccma.annotation.NoOpListener;
import bratenia.ccma.annotation.ProfileListener;
import bratenia.ccma.axis.AbstractRangeRenderer;
import bratenia.ccma.chemistry.Concentration;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.cluster.CachedValueModel;
import bratenia.ccma.cluster.ClusterKey;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.h.cache.CacheListener;
import bratenia.ccma.h.cache.NoOpCacheListener;
import bratenia.ccma.profiler.settings.ProfileSettings;
import bratenia.ccma.h.legend.ProfilerLegend;
import bratenia.ccma.profiler.Colors;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.util.GuiUtils;
import bratenia.util.ImageUtils;
import bratenia.util.range.DoubleRange;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This overlay highlights the positive and/or negative contributions of the
 * currently selected compound.
 */
final class HighlightLayer extends AbstractRangeRenderer {
	
	/** The color of markers on the side the compound contributes to. */
	private final static Color highlightColor = ImageUtils.withOpacity(Colors.warningColor, 0.4f);

	/** The owning profiler window. */
	private final ProfilerWindow window;

	/** Need to rebuild the outlines based on the compound being examined. */
	private boolean dirty = false;
	
	/** The indexes of the selected and hovered clusters that this layer will show. */
	private final Set visibleIds = Sets.newHashSet();

	// Listeners registered by installListener()
	private StateListener spectrumListener = null;
	private EntryListener displayListener = null;
	private CacheListener compoundListener = null;
	private ProfileListener rangeListener = null;
	
	/**
	 * Listens to model changes so that the <code>dirty</code> flag is set.
	 *
	 * @param view The owning window.
	 */
	HighlightLayer(final ProfilerWindow view) {
		super(view, false);
		window = view;
		final ProfilerLegend panel = window.getProfilerLegend();
		setFillColor(panel.getLegendState().getEntryColor(panel.getSelectedLine()));
		installListener();
	}
	
	/**
	 * Installs all the listeners we need so that we can refresh our outline.
	 */
	private final void installListener() {
		// Removing first keeps a second call from registering every listener twice.
		uninstallListener();
		final ProfileSettings model = window.getProfileSettings();
		spectrumListener = new StateListener() {
			
			/**
			 * For new spectrum or a new compound, just mark the ranges as
			 * dirty. For visible cluster selection, we have more work to do.
			 *
			 * @param source the object whose state changed
			 * @param change the name of the changed property
			 */
			@Override
			public void onStateChanged(final ObservableState source, final String change) {
				// These properties change which compound or spectrum the outlines come from, so
				// the ranges must be rebuilt.
				if ("spctrum".equals(change) || "selcmpds".equals(change) || "metaprofile".equals(change)) {
					dirty = true;
					getCanvas().repaint();
				} else if ("selclsts".equals(change) || "hovclst".equals(change)) {
					// Builds a copy so that adding the hovered cluster leaves the model's
					// selection untouched.
					final Set list = new HashSet(model.getSelectedClasses());
					final ClusterKey key = model.getHoveredClass();
					if (key != null) {
						list.add(key);
					}
					visibleIds.clear();
					for (final Object object : list) {
						visibleIds.add(((ClusterKey) object).getIndex());
					}
				} else if ("enforce_xf".equals(change)) {
					// Only the fill style depends on this flag, so a repaint without a rebuild is
					// enough.
					getCanvas().repaint();
				}
			}
		};
		model.addPropertyListener(spectrumListener, "spctrum");
		model.addPropertyListener(spectrumListener, "selcmpds");
		model.addPropertyListener(spectrumListener, "selclsts");
		model.addPropertyListener(spectrumListener, "hovclst");
		model.addPropertyListener(spectrumListener, "enforce_xf");
		model.addPropertyListener(spectrumListener, "metaprofile");
		
		// Mark for repainting if the selected compound is toggled.
		this.compoundListener = new NoOpCacheListener() {

			@Override
			public void onCompoundToggled(final CompoundKey compound, final boolean added) {
				// Toggling any other compound is ignored.
				if (GuiUtils.safeEquals(model.getSelectedCompound(), compound)) {
					dirty = true;
					getCanvas().repaint();
				}
			}
		};
		model.getSelectionModel().addListener(compoundListener);
		final ProfilerLegend panel = window.getProfilerLegend();
		displayListener = new NoOpLegendListener() {
			
			@Override
			public void onColorChanged(final int id, final Color color) {
				setFillColor(panel.getLegendState().getEntryColor(panel.getSelectedLine()));
			}
			
			@Override
			public void onSelectedChanged(final int id, final boolean isVisible) {
				getCanvas().repaint();
			}
		};
		// The legend entry for this layer is chosen by the key from getSelectedLine(), the same key the
		// color and visibility use.
		panel.addStateListener(displayListener, panel.getSelectedLine());
		rangeListener = new NoOpListener() {
			
			@Override
			public void onBatchChanged(final boolean starting) {
				// Repaints once when a batch ends rather than on every change inside it.
				if (!starting) {
					getDataSet().repaint();
				}
			}
			
			@Override
			public void onFlagChanged(final CompoundKey compound, final Concentration oldValue, final Concentration newValue, final boolean removed) {
				if (!removed) {
					getDataSet().repaint();
				}
			}
			
			@Override
			public void onAnnotationChanged(final CompoundKey compound, final Annotations oldValue, final Annotations newValue, final boolean removed) {
				if (!removed) {
					getDataSet().repaint();
				}
			}
		};
		window.getProfileSettings().getFilterAdapter().putProfile(rangeListener, false);
	}

	private final void uninstallListener() {
		final ProfileSettings model = window.getProfileSettings();
		
		// Kill each of the listeners
		model.removeListener(spectrumListener);
		model.getSelectionModel().removeListener(compoundListener);
		window.getProfilerLegend().removeStateListener(displayListener);
		window.getProfileSettings().getFilterAdapter().removeProfile(rangeListener);
	}

	/**
	 * Removes our listeners before the base class cleanup.
	 */
	@Override
	public void clearRanges() {
		// Listeners are removed before the base class cleanup runs.
		uninstallListener();
		super.clearRanges();
	}

	/**
	 * If the ranges are dirty, rebuild them before painting.
	 *
	 * @param g2 the graphics context used for the component
	 */
	@Override
	public void paint(final Graphics2D g2) {
		if (dirty) {
			rebuildOutline();
		}
		super.paint(g2);
	}
	
	/**
	 * Paint the visible range markers.
	 *
	 * @param g2 the graphics context used for the component
	 * @param index the index of the range to paint
	 * @param anchor the anchor point in data coordinates
	 * @param visible true to highlight positive contributions, false for negative ones
	 */
	@Override
	protected void drawMarker(final Graphics2D g2, final int index, final double anchor, final boolean visible) {

		final ProfileSettings model = window.getProfileSettings();
		final PeakCompound peakCompound = (PeakCompound) model.getSelectedCompoundData();
		// getConcentration on the metaprofile is called without a null check on the profile or the
		// compound.
		final Concentration value = model.getMetaProfile().getConcentration(peakCompound.getKey());
		
		// An unknown concentration is painted with the translucent composite.
		final Composite composite = g2.getComposite();
		if (value.isUnknown()) {
			g2.setComposite(GraphPanel.ALPHA_COMPOSITE);
		}
		// Highlight markers on the side the compound contributes to.
		final boolean good = visible ? ((CachedValueModel) peakCompound).classifyAt(index) > 0 : ((CachedValueModel) peakCompound).classifyAt(index) < 0;
		if (good) {
			final Color oldColor = g2.getColor();
			g2.setColor(highlightColor);
			super.drawMarker(g2, index, anchor, visible);
			// Restores the color so the next marker does not inherit the highlight.
			g2.setColor(oldColor);
		} else {
			super.drawMarker(g2, index, anchor, visible);
		}

		// Restore composite
		g2.setComposite(composite);
	}

	@Override
	public boolean isVisible() {
		final ProfilerLegend profileTable = window.getProfilerLegend();
		final EntryRegistry plot = profileTable.getLegendState();
		final CompoundKey compound = window.getProfileSettings().getSelectedCompound();
		// The compound key is checked for null before isPeak is called.
		return super.isVisible() && plot.isEntryVisible(profileTable.getSelectedLine()) && (compound != null) && compound.isPeak();
	}

	/**
	 * Shows a range only if it belongs to a selected or hovered cluster.
	 *
	 * @param id an identifier for this range
	 * @return a fill style that determines how the range should be painted
	 */
	@Override
	protected FillStyle getStyle(final int id) {
		final boolean enforce = window.getProfileSettings().isEnforceTransforms();
		// Only clusters that are selected or hovered are shown; enforcing transforms makes them
		// solid instead of semi-transparent.
		if (visibleIds.contains(id)) {
			return enforce ? FillStyle.SOLID : FillStyle.SEMI;
		} else {
			return FillStyle.HIDE;
		}
	}

	/**
	 * Currently, there are no draggable lines associated with this class.
	 *
	 * @param id an identifier for the data point to move
	 * @param value the new value of the data point
	 * @param shift the shift flag
	 * @param rightSide the side flag
	 */
	@Override
	protected void moveRange(final int id, final double value, final boolean shift, final boolean rightSide) {

	}

	/**
	 * Compute the ranges from the intervals of the selected peak compound; an
	 * empty interval yields a null entry.
	 */
	private final void rebuildOutline() {
		final ProfileSettings model = window.getProfileSettings();
		final PeakCompound modelCluster = (PeakCompound) model.getSelectedCompoundData();
		final FourierSpectrum spectrum = model.getSpectrum();
		final List list = Lists.newLinkedList();
		if ((modelCluster != null) && (spectrum != null)) {
			final int size = modelCluster.size();
			for (int i = 0; i < size; i++) {
				final DoubleRange interval = modelCluster.valueRange(i);
				// An empty interval adds a null entry so that list positions keep matching cluster
				// indexes.
				if (!interval.isPoint()) {
					final double high = spectrum.convertScale(FrequencyUnit.PPM, FrequencyUnit.PTS, interval.getUpper().doubleValue());
					final double low = spectrum.convertScale(FrequencyUnit.PPM, FrequencyUnit.PTS, interval.getLower().doubleValue());
					// Passes the upper bound first, so the range is built as (high, low) in
					// points.
					final DoubleRange range = new DoubleRange(high, low);
					list.add(range);
				} else {
					list.add(null);
				}
			}
		}
		setRanges(list);
		// Cleared even when no compound or spectrum was present, leaving an empty list.
		dirty = false;
	}
}
