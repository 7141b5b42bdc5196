/*
 * A vertical stack of one component per row, where subclasses supply the grid constraints and how
 * to create and fill a row. setItemCount reconciles the rows with a target count: it rebinds
 * existing rows, creates and binds missing ones, removes extra ones and then adds the new rows
 * below the kept ones. The children list mirrors the components added to the panel, in row order.
 */
package bratenia.ccma.reference.panel;

import com.google.common.collect.Lists;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

abstract class GridPanel
	extends
		JPanel
{
	
	/**
	 * Rows in order; this must stay in step with the panel's own components for the asserts to
	 * hold.
	 */
	private List children = Lists.newArrayList();
	
	public GridPanel() {
		setLayout(new GridBagLayout());
	}
	
	abstract GridBagConstraints createConstraints();
	abstract void setRowIndex(GridBagConstraints constraints, int row);
	abstract JComponent createComponent(int row);
	abstract void bindComponent(JComponent comp, int row);

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		
		// propagate to all of the children
		for (JComponent child : (List<JComponent>) children)
			child.setEnabled(enabled);
	}
	
	/**
	 * Example with 3 rows: a count of 5 rebinds rows 0 to 2, then creates rows 3 and 4. A count of
	 * 1 rebinds row 0 and removes rows 1 and 2. A count of 0 removes all rows.
	 */
	public void setItemCount(int count) {
		// Add, update, and remove rows until the right number are present.
		List fresh = Lists.newArrayList();
		for (int j = 0; j < count; ++j) {
			final JComponent comp;
			if (j < children.size()) 
				comp = (JComponent) children.get(j);
			else {
				comp = createComponent(j);
				fresh.add(comp);
			}
			
			// New components are bound before they are added to the panel.
			bindComponent(comp, j);
		}
		
		// components that should be removed from the GUI
		List stale = Lists.newArrayList();
		for (int j = count; j < children.size(); ++j) {
			JComponent comp = (JComponent) children.get(j);
			remove(comp);
			stale.add(comp);
		}
		
		children.removeAll(stale);
		
		final GridBagConstraints c = createConstraints();
		// Fresh components exist only when count exceeds the old size, in which case nothing was
		// removed, so they start at the old row count.
		final int start = children.size();
		for (int j = 0; j < fresh.size(); ++j) {
			final JComponent comp = (JComponent) fresh.get(j);
			setRowIndex(c, j + start);
			children.add(comp);
			add(comp, c);
		}
		
		// These asserts hold only if no other code adds components to this panel.
		assert count == children.size();
		assert count == getComponentCount();
	}
	
}
