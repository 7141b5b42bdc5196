/*
 * Right-aligns concentration cells and formats them through a UnitDecimalFormat bound to
 * MolarityValue, showing an unknown message for two fixed sentinel values.
 */
package bratenia.ccma.lrtable;

import bratenia.ccma.chemistry.MolarityValue;
import bratenia.ccma.a.b.format.UnitDecimalFormat;
import bratenia.ccma.a.b.f.renderers.BaseLabelRenderer;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;

import com.google.common.base.Preconditions;

import javax.swing.JTable;
import javax.swing.SwingConstants;

/**
 * The Concentration table cell renderer.
 */
final class ConcentrationCellRenderer extends BaseLabelRenderer {
	private final UnitDecimalFormat formatter;

	public ConcentrationCellRenderer(ProfilerWindow profiler) {
		super(false);
		// The profiler is only null-checked and is not kept.
		Preconditions.checkNotNull(profiler);

		this.formatter = new UnitDecimalFormat(MolarityValue.class);
		setAlignment(SwingConstants.RIGHT);
	}

	@Override
	protected String formatValue(JTable table, Object value) {
		// The cell value must be a Number, and only exact equality with the sentinels selects the
		// message.
		final double v = ((Number) value).doubleValue();
		// sentinel values for an area and for a concentration that could not be determined
		return v == -3.242155312134942E07 || v == -1.213494232421553E07 ? ProfilerMessages.unknownConcOrAreaTableText$
				: formatter.format(v);
	}
}
