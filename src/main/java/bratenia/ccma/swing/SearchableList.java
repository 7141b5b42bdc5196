/*
 * A JList that renders and type-searches items by their LabelProvider label and shows a
 * PopupMenuBase on the platform's popup trigger. getNextMatch routes JList's built-in prefix
 * search to the static findMatch, which SearchComboBox also calls with its own model.
 */
package bratenia.ccma.swing;

import bratenia.ccma.ui.popup.PopupMenuBase;
import bratenia.ccma.desktop.UiHelper;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.text.Position;

public class SearchableList extends JList
{
	private boolean searchEnabled = false;
	private PopupMenuBase popupMenu = null;

	private int anchorIndex = -1;

	public SearchableList()
	{
		initialize();
	}

	public SearchableList(ListModel dataModel)
	{
		super(dataModel);
		initialize();
	}

	@Override
	public int getNextMatch(String prefix, int startIndex, Position.Bias bias)
	{
		return findMatch(prefix, startIndex, bias, getModel());
	}

	/**
	 * Case-insensitive prefix search that starts at startIndex, wraps around, and gives -1 after
	 * one full lap without a match; for five items, forward from 3 checks 3, 4, 0, 1, 2. The model
	 * must be non-empty and startIndex within 0 to size - 1.
	 */
	public static final int findMatch(String prefix, int startIndex, Position.Bias bias, ListModel lm)
	{
		int result = -1;
		prefix = prefix.toLowerCase();
		int size = lm.getSize();
		int incr = (bias == Position.Bias.Forward) ? 1 : -1;
		int index = startIndex;
		do
		{
			Object o = lm.getElementAt(index);
			if (o != null)
			{
				String string = null;
				if (o instanceof LabelProvider)
				{
					string = ((LabelProvider) o).getLabel();
				}
				else
				{
					string = o.toString();
				}

				if (string.toLowerCase().startsWith(prefix))
				{
					return index;
				}
			}
			// Adding size keeps the backward step non-negative: (0 - 1 + 5) % 5 = 4.
			index = (index + incr + size) % size;
		}
		while (index != startIndex);
		return result;
	}

	public void setPopupMenu(PopupMenuBase column)
	{
		// The old menu is released before being replaced; passing null just releases it.
		if (this.popupMenu != null)
		{
			this.popupMenu.release();
		}
		this.popupMenu = column;
	}

	@Override
	protected void processMouseEvent(MouseEvent e)
	{
		// Check for popup triggers on both press and release
		if (e.getID() == MouseEvent.MOUSE_PRESSED || e.getID() == MouseEvent.MOUSE_RELEASED)
		{
			showPopupIfTriggered(e);
		}
		super.processMouseEvent(e);
	}

	/**
	 * Returns true if the list is disabled or the mouse is not over a visible cell.
	 */
	private boolean isOutsideCell(MouseEvent me)
	{
		int index = locationToIndex(me.getPoint());
		Rectangle vis = getVisibleRect();
		// locationToIndex returns the nearest cell even below the last item, so the cell bounds
		// are checked too.
		return (!isEnabled() || index < 0 || !getCellBounds(index, index).contains(
				me.getPoint())
				|| vis == null || !vis.contains(me.getPoint()));
	}

	private void showPopupIfTriggered(MouseEvent me)
	{
		ListSelectionModel selectionModel = getSelectionModel();
		if ((selectionModel != null) && !isOutsideCell(me) && me.isPopupTrigger())
		{
			int row = locationToIndex(me.getPoint());

			// Right-clicking an already selected row keeps a multi-row selection; otherwise only
			// that row is selected.
			if (!selectionModel.isSelectedIndex(row))
			{
				selectionModel.setSelectionInterval(row, row);
			}

			if (popupMenu != null)
			{
				popupMenu.show(me.getComponent(), me.getX(), me.getY());
			}
		}
	}

	private void initialize()
	{
		setCellRenderer(new LabelCellRenderer());
		UiHelper.mirrorArrowKeys(this);
		UiHelper.addWasdKeys(this);
	}
}
