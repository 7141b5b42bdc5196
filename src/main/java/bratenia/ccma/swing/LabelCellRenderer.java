/*
 * Shows list values through LabelProvider labels instead of toString(), then adds a leading space
 * when Platform reports no cell padding, and leaves the rest to DefaultListCellRenderer.
 */
package bratenia.ccma.swing;

import bratenia.util.Platform;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Custom cell renderer that uses a LabelProvider
 */
public class LabelCellRenderer  extends DefaultListCellRenderer
{
	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
			boolean cellHasFocus)
	{
		if (value instanceof LabelProvider)
		{
			value = ((LabelProvider) value).getLabel();
		}

		// A null value is passed on unpadded.
		if (! Platform.hasCellPadding() && (value != null))
		{
			value = " " + value.toString();
		}

		return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
	}
}
