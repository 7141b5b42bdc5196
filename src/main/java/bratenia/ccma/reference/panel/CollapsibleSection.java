/*
 * A reference section with a clickable title bar and a body grid of WrappingLabel rows. The body's
 * visibility follows the title's checked state, both initially and on each toggle. Content is
 * replaced through setItems, setItem or setEntries, which funnel into setEntries: it copies map
 * keys and values into two parallel lists and asks ItemGrid to reuse, create or remove rows to
 * match. A section with no entries hides itself.
 */
package bratenia.ccma.reference.panel;

import bratenia.ccma.ui.swing.ActionButton.LinkAction;
import bratenia.util.Strings;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

abstract class CollapsibleSection
	extends
		RefPanelSection
{

	private final ExpandablePanel titleField;
	private final ItemGrid body = new ItemGrid();
	
	/**
	 * The wrap mode is applied to every label, both on creation and on rebinding.
	 */
	private final WrappingLabel.WrapMode cellFactory;
	
	public CollapsibleSection(String title, String key, WrappingLabel.WrapMode wrap) {
		Preconditions.checkArgument(!Strings.isBlank(title));
		Preconditions.checkNotNull(wrap);
		
		setLayout(new BorderLayout());
		
		this.cellFactory = wrap;
		
		titleField = new ExpandablePanel(title, key, true);
		titleField.setBorder(BorderFactory.createEmptyBorder(defaultInsets.top, defaultInsets.left, defaultInsets.bottom, defaultInsets.right));
		add(titleField, BorderLayout.NORTH);
		
		// create the expandable body
		body.setOpaque(false);
		add(body, BorderLayout.CENTER);
		// The body starts out matching the title's initial checked state.
		body.setVisible(titleField.isChecked());
		
		// toggle the body when the expand/collapse button is clicked
		titleField.addToggleListener(new ActionListener() {
		
			@Override
			public void actionPerformed(ActionEvent e) {
				boolean expand = titleField.isChecked();
				body.setVisible(expand);
			}
		
		});
	}
	
	/**
	 * Read by createConstraints, so an override affects only rows created after it takes effect.
	 */
	protected Insets getPadding() {
		return RefPanelSection.indentedInsets;
	}
	
	@Override 
	public void setEnabled(boolean enabled) {
		// Enables the title and the body; GridPanel passes the state on to each row.
		super.setEnabled(enabled);
		titleField.setEnabled(enabled);
		body.setEnabled(enabled);
	}
	
	ExpandablePanel getTitleField() {
		return titleField;
	}
	
	/** Replace all items with the labels set in the method. */
	void setItems(String... items) {
		// A null array is treated as empty, which hides the section.
		if (items == null)
			items = new String[0];
		
		// A linked map keeps the given order, and duplicate labels collapse into one row. Each
		// entry gets a null action.
		Map map = Maps.newLinkedHashMap();
		for (String s : items)
			map.put(s, null);
		
		setEntries(map);
	}
	
	/**
	 * Set a single item, with the given label and link. Replaces any existing
	 * entries.
	 */
	void setItem(String entry, LinkAction action) {
		Preconditions.checkArgument(!Strings.isBlank(entry));
		
		Map map = Maps.newHashMap();
		map.put(entry, action);
		setEntries(map);
	}

	/** Replace all items in the grid with the items in the map. */
	void setEntries(Map entries) {
		Preconditions.checkNotNull(entries);
		
		// keySet and values of the same map iterate in matching order, so labels.get(i) pairs with
		// actions.get(i).
		body.labels.clear();
		body.labels.addAll(entries.keySet());
		
		body.actions.clear();
		body.actions.addAll(entries.values());
		
		// Add, update, and remove rows until the right number are present.
		body.setItemCount(entries.size());
		
		// hide this if there are no entries.
		setVisible(!entries.isEmpty());
	}
	
	private class ItemGrid
			extends
				GridPanel
	{
		
		/**
		 * Parallel lists indexed by row, replaced as a whole by setEntries before each
		 * setItemCount.
		 */
		private List labels = Lists.newArrayList();
		private List actions = Lists.newArrayList();
		
		@Override
		GridBagConstraints createConstraints() {
			GridBagConstraints c = new GridBagConstraints();
			c.gridwidth = 1;
			c.weightx = 1.0;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.HORIZONTAL;
			// The padding is taken from the enclosing section, so subclasses can override
			// getPadding.
			c.insets = CollapsibleSection.this.getPadding();
			// A single column; setRowIndex moves gridy to each new row.
			c.gridx = 0;
			c.gridy = 0;
			return c;
		}
		
		@Override
		void setRowIndex(GridBagConstraints c, int row) {
			c.gridy = row;
		}
		
		WrappingLabel createLabel(int index) {
			return new WrappingLabel(
					(String) labels.get(index), 
					(LinkAction) actions.get(index), 
					cellFactory
				);
		}
		
		void bindLabel(WrappingLabel instance, int index) {
			instance.setText((String) labels.get(index));
			instance.setLink((LinkAction) actions.get(index));
			instance.setWrapping(cellFactory);
		}
		
		@Override
		void bindComponent(JComponent instance, int index) {
			bindLabel((WrappingLabel) instance, index);
		}
		
		@Override
		JComponent createComponent(int index) {
			return createLabel(index);
		}
		
	}

}
