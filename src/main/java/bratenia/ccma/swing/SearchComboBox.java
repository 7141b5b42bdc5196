package bratenia.ccma.swing;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.text.Position;

/**
 * Basic combo box that uses search capability
 */
public class SearchComboBox extends JComboBox
{
	public SearchComboBox()
	{
		initialize();
	}

	public SearchComboBox(Object[] items)
	{
		super(items);
		initialize();
	}

	public class KeySearchManager implements KeySelectionManager
	{
		@Override
		public int selectionForKey(char c, ComboBoxModel model)
		{
			String find = Character.toString(c);
			int size = model.getSize();
			if (size == 0)
			{
				return -1;
			}
			// Search starts just after the current item and wraps; with nothing selected (-1) it
			// starts at 0. An empty model has no match.
			int start = (getSelectedIndex() + 1 + size) % size; // start after the current selection
			return SearchableList.findMatch(find, start, Position.Bias.Forward, model);
		}
	}

	private void initialize()
	{
		setRenderer(new LabelCellRenderer());
		setKeySelectionManager(new KeySearchManager());
	}


}
