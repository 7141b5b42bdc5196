package bratenia.ccma.overlay3;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.desktop.PeakUtils;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.graph.view.SpectrumView;
import bratenia.ccma.h.cache.CompoundCache;
import bratenia.ccma.lrtable.LrTableModel;
import bratenia.ccma.lrtable.ProfileTable;
import bratenia.ccma.model.compound.RegionCompound;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.compoundset.store.CompoundIndex;
import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.compoundset.store.Compoundlet;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.ui.popup.AcceleratorMenuItem;
import bratenia.ccma.ui.popup.PopupMenuBase;
import bratenia.ccma.workload.curve.WorkoutCurve;
import bratenia.util.GuiUtils;
import bratenia.util.range.DoubleRange;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

final class PeakContextMenu extends PopupMenuBase {

	/**
	 * When true, only region compounds under the pointer are offered; peak compounds are not
	 * scored.
	 */
	private final boolean exactMatch;
	private final ProfilerWindow view;
	
	/** Menu items built for the next popup. */
	List items = Lists.newLinkedList();
	
	PeakContextMenu(final ProfilerWindow view, final boolean exactMatch) {
		super();
		Preconditions.checkNotNull(view);
		this.exactMatch = exactMatch;
		this.view = view;
	}

	/**
	 * Build the items as they are about to be revealed.
	 *
	 * @param invoker the original invoker
	 * @param location the window coordinates for the invoker
	 */
	@Override
	protected void onBeforePopulate(final Component invoker, final Point location) {
		// The shares come out ordered by the comparator in computeCompoundShares, and the items
		// are built in that order.
		SortedMap compounds = computeCompoundShares(view, location, exactMatch);
		// Clears the previous items before this popup's list is built.
		items.clear();
		final LrTableModel model = (LrTableModel) view.getTableView().getModel();
		final CompoundKey selected = view.getProfileSettings().getSelectedCompound();
		final CompoundIndex catalog = CompoundLibrary.getIndex();
		for (final Object key : compounds.keySet()) {
			// Keys missing from the compound library get no menu item.
			if (catalog.containsKey((CompoundKey) key)) {
				final Compoundlet stub = catalog.getCompound((CompoundKey) key);
				final String compound = stub.getName();
				// A region compound has a share of -1; its item shows only the name, so -1 is
				// never displayed.
				final double share = (Double) compounds.get(key);
				final String text = stub.isRegion() ? compound : ProfilerMessages.printf(
						ProfilerMessages.sumlinePopupPeakCompoundName$, compound, share);
				final AcceleratorMenuItem item = new CompoundMenuItem(text, (CompoundKey) key);
				items.add(item);
				
				// The currently selected compound is disabled.
				if (GuiUtils.safeEquals(selected, key)) {
					item.setEnabled(false);
				}
				
				// A compound missing from the table is disabled.
				if (model.rowOf((CompoundKey) key) == -1) {
					item.setEnabled(false);
				}
			}
		}
	}

	@Override
	protected void onAfterPopulate(final Component invoker, final Point location) {
		// Items built in onBeforePopulate are added here in the same order.
		for (final Object item : items) {
			add((AcceleratorMenuItem) item);
		}
	}


	/**
	 * A menu item bound to a single {@link CompoundKey}. When this menu item
	 * is selected, it changes the current selection to that compound.
	 */
	private class CompoundMenuItem extends AcceleratorMenuItem {
		
		private final CompoundKey compound;
		
		private CompoundMenuItem(final String title, final CompoundKey compound) {
			super(title);
			// The key is required; a null key is refused when the item is built.
			if (compound == null) {
				throw new IllegalArgumentException();
			}
			this.compound = compound;
		}

		/** Just update the compound selection. */
		@Override
		protected void fireActionPerformed(final ActionEvent event) {
			// Listeners of the item are notified before the selection changes.
			super.fireActionPerformed(event);
			view.getProfileSettings().setSelectedCompounds(ImmutableSet.of(compound));
		}
	}

	/**
	 * Compute the percentage share of each metaprofile compound at the given location.
	 *
	 * @param view the window being queried
	 * @param location the pixel location where the popup will appear; compound shares are computed for this location
	 * @param exactMatch if true, only region compounds covering the location are included; if false, peak compounds are
	 *            also scored by their share of the summed curve height
	 * @return the compound keys mapped to their share, or -1 for region compounds, highest share first
	 */
	private static SortedMap computeCompoundShares(final ProfilerWindow view, final Point location,
			final boolean exactMatch) {
		final FourierSpectrum spectrum = view.getProfileSettings().getSpectrum();
		final MetaProfile profile = view.getProfileSettings().getMetaProfile();
		final CompoundCache cache = view.getProfileSettings().getSelectionModel();
		final SpectrumView panel = view.getProfilerPanel();

		// A peak compound counts only if its curve at the click point is above three times
		// the noise level. The click point is needed in points and in ppm.
		final double DESIRED_SIGMA = 3;
		final double sigma = PeakUtils.estimateNoise(spectrum) * DESIRED_SIGMA;
		// The pixel x is turned into a data value in points, then into ppm for the region bounds.
		final double point = panel.screenToDataValue(location.x, true);
		final double ppm = spectrum.convertScale(FrequencyUnit.PTS, FrequencyUnit.PPM, point);
		final Map shares = new HashMap();

		// First collect the heights at the click point for each
		// peak compound.
		if ((profile != null) && !exactMatch) {
			final Map candidates = Maps.newHashMap();
			double sum = 0;
			for (final Map.Entry entry : profile.getConcentrations().entrySet()) {
				final Compound compound = cache.getIndexSet((CompoundKey)entry.getKey());
				if ((compound != null) && compound.isPeak()) {
					final double value = new WorkoutCurve((PeakCompound)compound, null, view).evaluate(point);
					// Every peak curve adds to the sum, including those below the threshold, so
					// shares are percentages of the total height. Example: heights 6, 3 and 1 with
					// a threshold of 2 give shares of 60 and 30, and the third compound is
					// dropped.
					sum += value;
					if (value > sigma) {
						candidates.put(entry.getKey(), value);
					}
				}
			}
			// A zero or negative sum leaves shares empty, which avoids a division by zero.
			if (sum > 0) {
				for (final Object key : candidates.keySet()) {
					final double value = ((Double) candidates.get(key)) * 100.0 / sum;
					shares.put(key, value);
				}
			}
		}
		
		// Next, set a -1 as the score for a compound with a region there.
		if (profile != null) {
			for (final CompoundKey key : profile.getActiveSet()) {
				final Compound value = cache.getIndexSet(key);
				if ((value != null) && value.isRegion()) {
					final RegionCompound compound = (RegionCompound) value;
					final int size = compound.size();
					for (int i = 0; i < size; i++) {
						final DoubleRange interval = compound.rangeAt(i);
						// The first range of a compound that contains the click point is enough;
						// break skips the others.
						if (interval.contains(ppm)) {
							shares.put(key, -1.0);
							break;
						}
					}
				}
			}			
		}
		
		// Show the guys with the highest share at the top.
		final List order = Lists.newArrayList(shares.keySet());
		final SortedMap sorted = Maps.newTreeMap(new Comparator() {

			public int compareShares(final CompoundKey key1, final CompoundKey key2) {
				final double a = (Double) shares.get(key1);
				final double b = (Double) shares.get(key2);
				// Compares on the share, so higher shares sort first. Keys with equal shares are
				// ordered by their position in the share map, so the TreeMap keeps all of them.
				final int byShare = Double.compare(b, a);
				return byShare != 0 ? byShare : Integer.compare(order.indexOf(key1), order.indexOf(key2));
			}

			@Override
			public int compare(final Object key1, final Object key2) {
				return compareShares((CompoundKey) key1, (CompoundKey) key2);
			}
		});
		sorted.putAll(shares);
		return sorted;
	}

	/**
	 * Selects the next compound in a round-robin fashion.
	 *
	 * @param view the window to use
	 * @param location the location in windows coordinates
	 * @param exactMatch if true, only region compounds are candidates
	 */
	static void selectNextCompound(final ProfilerWindow view, final Point location, final boolean exactMatch) {
		// The list follows the same order as the popup menu.
		final List keySet = Lists.newArrayList(computeCompoundShares(view, location, exactMatch).keySet());
		final CompoundKey selected = view.getProfileSettings().getSelectedCompound();
		if (keySet.size() > 0) {
			// If the current selection is not in the list, cycling starts at the first entry;
			// after the last entry it wraps back to the first.
			final int lastIndex = keySet.indexOf(selected);
			int nextIndex;
			if (lastIndex == -1) {
				nextIndex = 0;
			} else {
				nextIndex = (lastIndex + 1) % keySet.size();
			}
			final CompoundKey next = (CompoundKey) keySet.get(nextIndex);
			assert next != null;
			ProfileTable sumLine = view.getTableView();
			sumLine.clearSelection();
			// A compound with no row in the table triggers resetFilter before it is selected.
			if (((LrTableModel) sumLine.getModel()).rowOf(next) == -1) {
				view.getSelectionTable().configure();
			}
			view.getProfileSettings().setSelectedCompounds(ImmutableSet.of(next));
		}
	}
}
