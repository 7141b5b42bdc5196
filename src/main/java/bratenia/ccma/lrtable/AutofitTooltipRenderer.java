/*
 * Renders a cell holding a collection as its size, centered, and gives a peak compound a tooltip
 * that lists each item as a formatted ppm midpoint. The view row is converted to a model row,
 * whose compound key is resolved through the selection model. A missing compound, a non-peak
 * compound, a null value or an empty list gives no tooltip. Each render refreshes the tooltip
 * before the superclass paints the cell.
 */
package bratenia.ccma.lrtable;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.a.b.columns.CompoundTableModel;
import bratenia.ccma.a.b.columns.ConfigurableTable;
import bratenia.ccma.a.b.f.renderers.BaseLabelRenderer;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.settings.ProfileSettings;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.awt.Component;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingConstants;

class AutofitTooltipRenderer extends BaseLabelRenderer {
	/**
	 * Two decimals with a unit suffix, so 3.14159 becomes "3.14 ppm".
	 */
	private static final NumberFormat ppmFormat = new DecimalFormat("0.00 ppm");

	private final ProfilerWindow host;

	public AutofitTooltipRenderer(ProfilerWindow host)
	{
		super(false);
		if (host == null)
			throw new IllegalArgumentException();

		this.host = host;
		setAlignment(SwingConstants.CENTER);
	}

	@Override
	public String formatValue(JTable table, Object value) {
		Collection<? extends Object> rawList = (Collection) value;
		return Integer.toString(rawList.size());
	}

	@Override
	protected String tooltipText(ConfigurableTable sourceTable, final Object value, final int rowIndex, final int columnIndex) {
		final ProfileTable host = (ProfileTable) sourceTable;
		// Rows may be sorted or filtered, so the view row must map to a model row before the
		// compound lookup.
		final int modelRow = host.convertRowIndexToModel(rowIndex);
		final CompoundTableModel source = (CompoundTableModel) host.getModel();

		final CompoundKey key = source.compoundAt(modelRow);

		final ProfileSettings sourItr = this.host.getSettings();
		Compound compound = sourItr.getSelectionModel().getCompound(key);

		List<String> moreW = null;
		if (compound != null && compound.isPeak() && value != null) {
			final PeakCompound peak = (PeakCompound) compound;
			// Each item must be an Integer; it is turned into that index's midpoint by the peak.
			final List<String> strings =
					Lists.newLinkedList(Iterables.transform((Iterable) value, new Function() {
						public String formatPpm(Integer input) {
							return ppmFormat.format(peak.midpoint(input.intValue()));
						}

						public Object apply(Object input) {
							return formatPpm((Integer) input);
						}
					}));

			moreW = strings;
			// The sort compares strings, then reverses them: "7.20 ppm" and "10.05 ppm" sort to
			// ["10.05 ppm", "7.20 ppm"] and end as ["7.20 ppm", "10.05 ppm"].
			Collections.sort(moreW);
			Collections.reverse(moreW);
		}

		String tooltip = null;
		if (moreW != null && !moreW.isEmpty()) {
			final String selectionRegion = Joiner.on(", ").join(moreW);
			// One midpoint uses the singular message, and more than one uses the plural.
			tooltip = moreW.size() == 1 ? ProfilerMessages.printf(ProfilerMessages.singular(ProfilerMessages.lrtableAutofitTooltipText$),
					selectionRegion)
					: ProfilerMessages.printf(ProfilerMessages.plural(ProfilerMessages.lrtableAutofitTooltipText$),
							selectionRegion);
		}

		return tooltip;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus,
			int row, int column) {
		updateTooltip(table, value, row, column);
		return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	}

}
