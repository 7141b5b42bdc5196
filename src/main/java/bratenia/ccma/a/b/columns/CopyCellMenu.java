/*
 * Adds a copy-to-clipboard item to a table's right-click menu for the cell under the pointer, but
 * only when that cell's column is copyable. The cell text is read once, when the menu is
 * populated, and kept by the item's action, which puts that text on the system clipboard.
 */
package bratenia.ccma.a.b.columns;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.desktop.IconLoader;
import bratenia.ccma.ui.popup.AcceleratorMenuItem;
import bratenia.ccma.ui.popup.PopupMenuBase;
import bratenia.util.Strings;

import java.awt.Component;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;

/**
 * Class containing menu that appears when right-clicking on a lrtable cell
 */
public class CopyCellMenu extends PopupMenuBase
{
	/**
	 * Loaded once and shared by every menu instance.
	 */
	private static final ImageIcon copyIcon = IconLoader
	.load("/graphics/icons/common/24x24/copy.png");
	/**
	 * One item is reused; each popup replaces its action, text, icon and enabled state.
	 */
	private final JMenuItem copyItem = new AcceleratorMenuItem();

	/**
	 * Determines whether to render copy item, and adds the item if true
	 */
	@Override
	protected void onAfterPopulate(final Component aComponent, Point aP) 
	{
		ConfigurableTable table;
		// The component must be a ConfigurableTable; any other type throws ClassCastException.
		table = (ConfigurableTable)aComponent;
		final int column = table.columnAtPoint(aP);
		// columnAtPoint returns -1 outside any column, and then no item is added.
		if(column < 0)
			return;
		final int row = table.rowAtPoint(aP);
		final ColumnSpec columnSpec = (ColumnSpec)table.getColumnModel().getColumn(column).getIdentifier();
		if (!columnSpec.isCopyable()) {
		    return;
		}

		final String cellText = table.getCellText(row, column);
		copyItem.setAction(new AbstractAction()
		{
			public void actionPerformed(ActionEvent aE)
			{
				// Blank text copies nothing.
				if (!Strings.isBlank(cellText))
				{
					StringSelection selection = new StringSelection(cellText);
					Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
					clipboard.setContents(selection, null);
				}
			}
		});

		final int columnNum = table.columnAtPoint(aP);
		if(columnNum < 0)
			return;
		
		final ColumnSpec onColumn = (ColumnSpec)table.getColumnModel().getColumn(columnNum).getIdentifier();
		// The label uses the header without its unit.
		copyItem.setText(CommonMessages.printf(CommonMessages.lrtableCopyToClipboardActionName$,
				onColumn.getHeader(false)));
    	copyItem.setIcon(copyIcon);
	    boolean enabled = !Strings.isBlank(cellText);
	    // Enabled only for non-blank text with exactly one selected row; with two rows selected
	    // the item still appears but is disabled.
	    copyItem.setEnabled(enabled && (table.getSelectedRowCount()==1));
		
		addSeparator();
		add(copyItem);
	}
}
