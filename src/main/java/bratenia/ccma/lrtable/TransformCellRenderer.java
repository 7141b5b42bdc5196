/*
 * Shows an integer rank as one of three centered messages: not transformed for 0, in bounds when
 * positive, and out of bounds when negative.
 */
package bratenia.ccma.lrtable;

import bratenia.ccma.a.b.f.renderers.BaseLabelRenderer;
import bratenia.ccma.profiler.ProfilerMessages;

import javax.swing.JTable;
import javax.swing.SwingConstants;

class TransformCellRenderer extends BaseLabelRenderer {
	public TransformCellRenderer() {
		super(false);
		setAlignment(SwingConstants.CENTER);
	}

	@Override
	public String formatValue(JTable host, Object newValue) {
		final int rank = ((Integer) newValue).intValue();
		switch (rank) {
		case 0:
			return ProfilerMessages.lrtableNotTransformedCellText$;
		default:
			// For example, 2 gives the in-bounds text and -1 the out-of-bounds text.
			return rank > 0 ? ProfilerMessages.lrtableTransformedInBoundsCellText$
					: ProfilerMessages.lrtableTransformedOutBoundsCellText$;
		}
	}
}
