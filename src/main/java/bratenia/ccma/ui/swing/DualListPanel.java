/*
 * Lets a user pick a subset of items by moving them between an available list on the left and a
 * selected list on the right, using arrow buttons or drag and drop. Three backing lists hold the
 * state: allItems keeps the master order, while availableItems and selectedItems split it between
 * the two sides. The Swing list models are only views, rebuilt by refreshModels through each
 * side's optional case-insensitive text filter. Button clicks, drops and setSelectedItems all go
 * through moveItems, which updates both backing lists, notifies ChangeListeners when the selection
 * changed, and reselects the moved items. With ordered set, the selected side keeps the user's
 * order and can be reordered by dragging; otherwise both sides follow allItems order.
 */
package bratenia.ccma.ui.swing;

import bratenia.ccma.a.b.i.quickfilter.Filter;
import bratenia.ccma.a.b.i.quickfilter.FilterChangeListener;
import bratenia.ccma.a.b.i.quickfilter.FilterType;
import bratenia.ccma.a.b.i.quickfilter.QuickFilterField;
import bratenia.ccma.desktop.IconLoader;
import bratenia.ccma.swing.LabelCellRenderer;
import bratenia.ccma.swing.LabelProvider;
import bratenia.ccma.swing.MinWidthButton;
import bratenia.ccma.swing.SearchableList;
import bratenia.ccma.dialogs.CommonMessages;
import bratenia.util.Strings;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.DefaultListModel;
import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A List Swing component that presents the user with two lists, the left list
 * containing "available" items and the right list containing chosen items. Users
 * may move items between the two lists using buttons that appear between them.
 */
public class DualListPanel extends JPanel {

	private final SearchableList availableList = new SearchableList();
	/**
	 * Backing list of the items on the left, kept in allItems order; its list model shows only
	 * those matching the available filter.
	 */
	private final List availableItems = new ArrayList();
	private final SearchableList selectedList = new SearchableList();
	/**
	 * Backing list of the chosen items. In ordered mode it keeps the order the user placed them
	 * in, otherwise allItems order.
	 */
	private final List selectedItems = new ArrayList();
	private final JLabel availableLabel = new JLabel();
	private final SearchableFilterPane availableFilter = new SearchableFilterPane();
	private final JLabel selectedLabel = new JLabel();
	private final SearchableFilterPane selectedFilter = new SearchableFilterPane();
	private final boolean showAvailableFilter;
	private final boolean showSelectedFilter;
	/**
	 * When true, items moved to the selected side go in at a chosen position, and the selected
	 * list accepts drags from itself so it can be reordered.
	 */
	private final boolean ordered;
	private final MinWidthButton addButton = new MinWidthButton(IconLoader.loadIcon("/graphics/icons/common/16x16/right.arrow.png")); //$NON-NLS-1$
	private final MinWidthButton removeButton = new MinWidthButton(IconLoader.loadIcon("/graphics/icons/common/16x16/left.arrow.png")); //$NON-NLS-1$
	/**
	 * A hash set, so a listener added twice is held once and the notification order is
	 * unspecified.
	 */
	private final Set changeListeners = Sets.newHashSet();
	/**
	 * Master list in the order given to setItems; moveItems walks it to put returned items back in
	 * their original position.
	 */
	private final List allItems = new ArrayList();

	public DualListPanel(SortedSet<? extends LabelProvider> items, String availableTitle,
	                     String selectedTitle, boolean showAvailableFilter,
	                     boolean showSelectedFilter, boolean ordered) {
		super();
		Preconditions.checkNotNull(items);
		setAvailableTitle(availableTitle);
		setSelectedTitle(selectedTitle);
		this.showAvailableFilter = showAvailableFilter;
		this.showSelectedFilter = showSelectedFilter;
		this.ordered = ordered;
		// A prototype value fixes every cell's size from that one string instead of measuring each
		// item.
		availableList.setPrototypeCellValue("test");
		selectedList.setPrototypeCellValue("test");

		// Setup models for the lists
		DefaultListModel availableModel = new DefaultListModel();
		DefaultListModel selectedModel = new DefaultListModel();
		availableList.setModel(availableModel);
		selectedList.setModel(selectedModel);

		/* Setup transfer handlers */
		availableList.setTransferHandler(new DualListTransferHandler(true));
		// Each list gets its own handler, and the flag tells it whether it serves the available
		// list, which decides what drops it accepts. The available side drops onto cells, while an
		// ordered selected side drops between cells so the insertion point counts.
		availableList.setDragEnabled(true);
		availableList.setDropMode(DropMode.ON);
		availableList.setCellRenderer(new DropHighlightRenderer());
		selectedList.setTransferHandler(new DualListTransferHandler(false));
		selectedList.setDragEnabled(true);
		selectedList.setDropMode(ordered ? DropMode.INSERT : DropMode.ON);
		selectedList.setCellRenderer(new DropHighlightRenderer());

		// Default selection mode of multiple intervals
		availableList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		selectedList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		// Create a listener for the dual list buttons
		ActionListener buttonListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Add appends the available list's highlighted items to the end of selectedItems.
				// Remove sends the selected list's highlighted items back, where the index has no
				// effect because the available side is rebuilt in allItems order.
				if (e.getSource() == addButton) {
					int index = selectedItems.size();
					moveItems(false, availableList.getSelectedValuesList().toArray(), index);
				}
				else {
					int index = availableItems.size();
					moveItems(true, selectedList.getSelectedValuesList().toArray(), index);
				}
			}
		};

		addButton.addActionListener(buttonListener);
		removeButton.addActionListener(buttonListener);

		// Create listeners for the lists
		ListSelectionListener listListener = new ListSelectionListener() {
			// Guards against re-entry: clearing one list's selection fires this listener for that
			// list, which would otherwise clear the list that was just clicked.
			boolean updating = false;

			// Clearing the other list keeps highlighted items on one side at a time.
			public void valueChanged(ListSelectionEvent e) {
				if (!updating && e.getSource() == availableList) {
					updating = true;
					selectedList.clearSelection();
					updating = false;
				}
				else if (!updating && e.getSource() == selectedList) {
					updating = true;
					availableList.clearSelection();
					updating = false;
				}
			}
		};

		availableList.addListSelectionListener(listListener);
		selectedList.addListSelectionListener(listListener);
		FilterChangeListener filterListener = new FilterChangeListener() {
			@Override
			public void onChange() {
				refreshModels();
				// While a filter hides some selected items, view positions no longer match
				// positions in selectedItems. An ordered list therefore drops onto cells while
				// filtered, and importData appends to the end; with no filter, inserting between
				// cells is restored.
				if (DualListPanel.this.ordered) {
					boolean selectedFilter = DualListPanel.this.selectedFilter.getDualListFilter() != null;
					selectedList.setDropMode(selectedFilter ? DropMode.ON : DropMode.INSERT);
				}
			}
		};
		availableFilter.addChangeListener(filterListener);
		selectedFilter.addChangeListener(filterListener);

		layoutComponents();
		// No change event fires here, because nothing is selected yet.
		setItems(items);
	}

	/**
	 * Create a panel with no labels
	 */
	public DualListPanel(boolean showAvailableFilter, boolean showSelectedFilter, boolean ordered) {
		this(new TreeSet(), null, null, showAvailableFilter, showSelectedFilter,
		     ordered);
	}

	public void setItems(Collection<? extends LabelProvider> items) {
		Preconditions.checkNotNull(items);
		// The comparison is order-sensitive, so the same items in a new order also count as a
		// change. An equal list does nothing and keeps the current selection.
		if (!allItems.equals(new ArrayList<LabelProvider>(items))) {
			// Replacing the items sends everything back to the available side, so listeners are
			// told only if something was selected and is now lost.
			boolean fireEvent = !selectedItems.isEmpty();
			allItems.clear();
			selectedItems.clear();
			availableItems.clear();
			allItems.addAll(items);
			availableItems.addAll(items);
			refreshModels();
			if (fireEvent) {
				fireChangeEvent();
			}
		}
	}

	public <T extends LabelProvider> List<T> getSelectedItems() {
		// Returns a copy, so changes to the result do not affect the panel; the element type is
		// not checked at runtime.
		return new ArrayList<T>(selectedItems);
	}

	public void setSelectedItems(List<? extends LabelProvider> newSelectedItems) {
		Preconditions.checkNotNull(newSelectedItems);
		// Every new item must already be one of the panel's items, otherwise checkArgument throws
		// IllegalArgumentException.
		Preconditions.checkArgument(allItems.containsAll(newSelectedItems));
		if (!selectedItems.equals(newSelectedItems)) {
			// Current items are sent back first only when some of them are missing from the new
			// list. For a superset, moveItems reorders them in place instead: with ordered,
			// selected [A,B] and new [B,A,C], it removes A and B and inserts B, A, C from index 0.
			// Each moveItems call may fire a change event.
			if (!newSelectedItems.containsAll(selectedItems)) {
				moveItems(true, selectedItems.toArray(), 0);
			}
			moveItems(false, newSelectedItems.toArray(), 0);
		}
	}

	public void setAvailableTitle(String title) {
		availableLabel.setText(title);
		updateLabelSizes();
	}

	public void setSelectedTitle(String title) {
		selectedLabel.setText(title);
		updateLabelSizes();
	}

	public void addChangeListener(ChangeListener listener) {
		if (listener != null) {
			changeListeners.add(listener);
		}
	}

	public void removeChangeListener(ChangeListener listener) {
		if (listener != null) {
			changeListeners.remove(listener);
		}
	}

	/**
	 * Gives both labels the same preferred size, the larger of the two
	 */
	private void updateLabelSizes() {
		// Clearing the fixed sizes lets each label report its natural size for the current text;
		// otherwise the old shared size would come back and the labels could never shrink.
		// Example: natural widths 80 and 120 give both labels a width of 120.
		availableLabel.setPreferredSize(null);
		selectedLabel.setPreferredSize(null);
		Dimension d1 = availableLabel.getPreferredSize();
		Dimension d2 = selectedLabel.getPreferredSize();
		Dimension newSize = new Dimension(Math.max(d1.width, d2.width),
		                                  Math.max(d1.height, d2.height));
		availableLabel.setPreferredSize(newSize);
		selectedLabel.setPreferredSize(newSize);
	}

	private void layoutComponents() {
		// Three-column grid. Row one holds the two titles with an empty spacer panel in the middle
		// column; row two holds the available panel, the button column and the selected panel.
		// Only the outer columns carry weight, so resizing widens the lists and not the buttons.
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();

		/* Create a panel for the dual list buttons */
		JPanel buttonPanel = new JPanel(new GridBagLayout());
		addButton.setEnforceMinWidth(false);
		removeButton.setEnforceMinWidth(false);
		// REMAINDER puts each button on its own row, stacking add above remove.
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(10, 10, 10, 10);
		buttonPanel.add(addButton, c);
		buttonPanel.add(removeButton, c);

		/* Add the headers */
		c = new GridBagConstraints();
		JScrollPane availableScroll = new JScrollPane(availableList);
		c.insets = new Insets(0, 0, 5, 0);
		c.weightx = 1f;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		this.add(availableLabel, c);
		c.weightx = 0f;
		c.weighty = 0f;
		c.fill = GridBagConstraints.NONE;
		this.add(new JPanel(), c);
		c.weightx = 1f;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.HORIZONTAL;
		this.add(selectedLabel, c);

		/* Add the available filter + list in a panel */
		JPanel availableList = new JPanel(new BorderLayout(0, 4));
		availableFilter.setColumns(0);
		// The filter field sits below its list only when requested; refreshModels asks the pane
		// for a filter either way.
		if (showAvailableFilter) {
			availableList.add(availableFilter, BorderLayout.SOUTH);
		}
		availableList.add(availableScroll, BorderLayout.CENTER);
		c.gridwidth = 1;
		c.weightx = 1f;
		c.weighty = 1f;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(0, 0, 0, 0);
		this.add(availableList, c);
		c.weightx = 0f;
		c.weighty = 0f;
		c.fill = GridBagConstraints.NONE;
		this.add(buttonPanel, c);

		/* Add the selected filter + list in a panel */
		JPanel selectedList = new JPanel(new BorderLayout(0, 4));
		selectedFilter.setColumns(0);
		if (showSelectedFilter) {
			selectedList.add(selectedFilter, BorderLayout.SOUTH);
		}
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 1f;
		c.weighty = 1f;
		c.fill = GridBagConstraints.BOTH;
		selectedList.add(new JScrollPane(this.selectedList) {
			@Override
			public Dimension getPreferredSize() {
				Dimension d = super.getPreferredSize();
				// Copies the available scroll pane's preferred width, so both lists ask for the
				// same width and the two weighted columns start out equal.
				d.width = availableScroll.getPreferredSize().width;
				return d;
			}
		}, BorderLayout.CENTER);
		this.add(selectedList, c);
	}

	/**
	 * Moves items to one side and takes them off the other; moveToAvailable picks the destination.
	 * index is the insertion position in selectedItems and matters only when moving to an ordered
	 * selected side. Items already on the destination side are taken out and reinserted, which is
	 * how a drag within an ordered list reorders it.
	 */
	@SuppressWarnings("unchecked")
	private void moveItems(boolean moveToAvailable, Object[] items, int index) {
		List to = moveToAvailable ? availableItems : selectedItems;
		SearchableList toDisplay = moveToAvailable ? availableList : selectedList;

		// Resets the quick filter field of the destination side before the move.
		if (moveToAvailable) {
			availableFilter.clearAndTransferFocus(true, false);
		}
		else {
			selectedFilter.clearAndTransferFocus(true, false);
		}

		// Snapshot used after the move to tell whether the selection changed.
		Object[] oldSelected = selectedItems.toArray();

		for (Object o : items) {
			int i = to.indexOf(o);
			if (i >= 0) {
				to.remove(i);
				// Removing an element before the insertion point shifts later positions left by
				// one. Example: selected [A,B,C,D] with A dragged to index 3, just before D: A
				// leaves position 0, index becomes 2, and A goes into [B,C,D] at 2, giving
				// [B,C,A,D].
				if (i < index) {
					index--;
				}
			}
			// Also removes the item from the source side, so it ends up in one list only.
			if (moveToAvailable) {
				selectedItems.remove(o);
			}
			else {
				availableItems.remove(o);
			}
		}

		// On an ordered selected side the moved items go in as one block at index, in the order
		// they were given.
		if (!moveToAvailable && ordered) {
			for (int i = 0; i < items.length; i++) {
				selectedItems.add(i + index, (LabelProvider)items[i]);
			}
		}
		else {
			// Otherwise the destination is rebuilt in master order. While walking allItems, j
			// counts the destination items met so far, and a moved item is inserted at j when it
			// is reached. Example: allItems [A,B,C,D], available [B,D], moving C: A is skipped, B
			// makes j 1, and C goes in at 1, giving [B,C,D]. Items are matched here by identity,
			// not equals.
			int j = 0;
			for (Object o : allItems) {
				if (to.contains(o)) {
					j++;
				}
				else {
					Object insert = null;
					for (Object i : items) {
						if (i == o) {
							insert = i;
							break;
						}
					}
					if (insert != null) {
						to.add(j, (LabelProvider)insert);
						j++;
					}
				}
			}
		}

		// Listeners are told and the views rebuilt only when selectedItems differs from the
		// snapshot. Listeners run before refreshModels, so they see the new backing list while the
		// list models still show the old content.
		if (!Arrays.deepEquals(oldSelected, selectedItems.toArray())) {
			fireChangeEvent();
			refreshModels();
		}

		// Highlights the moved items in the destination. setSelectedValue replaces any selection
		// with the first item and scrolls to it; each further item is then added by its position
		// in the destination's backing list. index is reused here, since its earlier value is no
		// longer needed.
		for (int i = 0; i < items.length; i++) {
			if (i == 0) {
				toDisplay.setSelectedValue(items[i], true);
			}
			else {
				index = to.indexOf(items[i]);
				toDisplay.addSelectionInterval(index, index);
			}
		}
	}

	/**
	 * Rebuilds both models from the backing lists, keeping only items whose label matches that
	 * side's filter; a null filter shows every item. A side with an active filter gets the quick
	 * filter's highlight background, otherwise white. Each button is enabled while its source side
	 * has any items, whether or not any are highlighted.
	 */
	private void refreshModels() {
		DefaultListModel availableModel = (DefaultListModel)availableList.getModel();
		DefaultListModel selectedModel = (DefaultListModel)selectedList.getModel();
		availableModel.clear();
		DualListFilter availableFilter = this.availableFilter.getDualListFilter();
		for (Iterator i=availableItems.iterator(); i.hasNext();) {
			LabelProvider taName = (LabelProvider)i.next();
			if (availableFilter == null || availableFilter.matches(taName.getLabel())) {
				availableModel.addElement(taName);
			}
		}
		selectedModel.clear();
		DualListFilter selectedFilter = this.selectedFilter.getDualListFilter();
		for (Iterator i=selectedItems.iterator(); i.hasNext();) {
			LabelProvider taName = (LabelProvider)i.next();
			if (selectedFilter == null || selectedFilter.matches(taName.getLabel())) {
				selectedModel.addElement(taName);
			}
		}
		Color availableBg = availableFilter == null ? Color.WHITE : QuickFilterField.activeBackground;
		Color selectedBg = selectedFilter == null ? Color.WHITE : QuickFilterField.activeBackground;
		availableList.setBackground(availableBg);
		selectedList.setBackground(selectedBg);
		removeButton.setEnabled(!selectedItems.isEmpty());
		addButton.setEnabled(!availableItems.isEmpty());
	}

	/**
	 * Each listener gets a fresh ChangeEvent with this panel as its source.
	 */
	private void fireChangeEvent() {
		for (Iterator i = changeListeners.iterator(); i.hasNext();) {
			ChangeListener cl = (ChangeListener) i.next();
			cl.stateChanged(new ChangeEvent(DualListPanel.this));
		}
	}

	/**
	 * Matches a label that contains the filter text, ignoring case; SearchableFilterPane creates
	 * one only for non-blank text.
	 */
	static class DualListFilter extends Filter {

		public DualListFilter(String text) {
			super(text);
		}

		public boolean matches(String value) {
			return Strings.containsIgnoreCase(value, getText());
		}

	}

	/**
	 * Drag and drop for one of the two lists. Each drag carries a flavor that names the list it
	 * came from, and canImport uses it to decide which moves are allowed.
	 */
	private class DualListTransferHandler extends TransferHandler {

		private final DataFlavor availableFlavor;
		private final DataFlavor selectedFlavor;
		private final boolean isAvailableToComponent;

		private DualListTransferHandler(boolean isAvailableToComponent) {
			this.isAvailableToComponent = isAvailableToComponent;
			// The MIME types embed the hash codes of this panel's two list instances, which ties
			// each flavor to a source list rather than to a data type.
			this.availableFlavor = new DataFlavor("application/x-java-" + availableList.hashCode() + 
			                                      "dual-list-data;class=java.lang.Object", null);
			this.selectedFlavor = new DataFlavor("application/x-java-" + selectedList.hashCode() + 
			                                     "dual-list-data;class=java.lang.Object", null);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see javax.swing.TransferHandler#canImport(javax.swing.TransferHandler
		 *      .TransferSupport)
		 */
		@Override
		public boolean canImport(TransferSupport support) {
			// The available list accepts only items dragged from the selected list. The selected
			// list accepts items from the available list, and from itself only in ordered mode.
			// Paste is refused, since only drops count.
			boolean importSupported = (isAvailableToComponent && support.isDataFlavorSupported(selectedFlavor)) ||
			                          (!isAvailableToComponent && ((support.isDataFlavorSupported(selectedFlavor) && ordered) ||
			                                                       support.isDataFlavorSupported(availableFlavor)));
			return support.isDrop() && importSupported;
		}
		
		/*
		 * (non-Javadoc)
		 * 
		 * @see javax.swing.TransferHandler#getSourceActions(javax.swing.JComponent)
		 */
		@Override
		public int getSourceActions(JComponent c) {
			// Items are only ever moved between lists, never copied.
			return TransferHandler.MOVE;
		}
		
		/*
		 * (non-Javadoc)
		 * 
		 * @see javax.swing.TransferHandler#createTransferable(javax.swing.JComponent)
		 */
		@Override
		protected Transferable createTransferable(JComponent c) {
			SearchableList list = (SearchableList)c;
			Object[] items = list.getSelectedValuesList().toArray();
			// The flavor records which list the drag started from.
			DataFlavor flavor = list == availableList ? availableFlavor : selectedFlavor;
			return items == null ? null : new SelectionTransferable(items, flavor);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see javax.swing.TransferHandler#importData(javax.swing.TransferHandler
		 *      .TransferSupport)
		 */
		@Override
		public boolean importData(TransferSupport support) {
			boolean success = false;
			if (support.isDrop()) {
				// Read from the list's drop location; moveItems uses it only for an ordered
				// selected side.
				int index = ((JList.DropLocation)support.getDropLocation()).getIndex();
				try {
					// SelectionTransferable offers one flavor only, so the first one is the flavor
					// to read.
					DataFlavor dataFlavor = support.getTransferable().getTransferDataFlavors()[0];
					Object[] items = (Object[]) support.getTransferable().getTransferData(dataFlavor);
					// True when the drop lands on the available list, which means moving items
					// back to it.
					boolean insertNew = (SearchableList) support.getComponent() == availableList;
					// With a filter active on the selected side, view positions don't map onto
					// selectedItems, so dropped items go to the end.
					if (!insertNew && selectedFilter.getDualListFilter() != null) {
						index = selectedItems.size();
					}
					moveItems(insertNew, items, index);
					success = true;
				}
				catch (Exception e) {
					// Any failure while reading the drop is rethrown unchecked, with the cause
					// attached.
					throw new RuntimeException("Unable to import drop!", e);
				}
			}
			return success;
		}

		private class SelectionTransferable implements Transferable {
			
			private final Object[] items;
			private final DataFlavor flavor;

			/**
			 * Keeps the given array as is, without copying it.
			 */
			private SelectionTransferable(Object[] items, DataFlavor flavor) {
				Preconditions.checkNotNull(items);
				Preconditions.checkNotNull(flavor);
				this.items = items;
				this.flavor = flavor;
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @see
			 * java.awt.datatransfer.Transferable#getTransferDataFlavors()
			 */
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { flavor };
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @see
			 * java.awt.datatransfer.Transferable#isDataFlavorSupported(java
			 * .awt.datatransfer.DataFlavor)
			 */
			public boolean isDataFlavorSupported(DataFlavor dataFlavor) {
				return dataFlavor.equals(flavor);
			}

			public Object[] getItems(DataFlavor dataFlavor)
			    throws UnsupportedFlavorException {
				// Only the flavor given at construction is served; any other flavor raises
				// UnsupportedFlavorException.
				if (!isDataFlavorSupported(dataFlavor)) {
					throw new UnsupportedFlavorException(dataFlavor);
				}
				return items;
			}

			public Object getTransferData(DataFlavor dataFlavor)
			    throws UnsupportedFlavorException {
				return getItems(dataFlavor);
			}
		}
	}

	/**
	 * Paints the cell at the list's current drop index in the list's plain foreground and
	 * background. This replaces any highlight colours the parent renderer gave that cell during a
	 * drag.
	 */
	private static class DropHighlightRenderer extends LabelCellRenderer {

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * javax.swing.DefaultListCellRenderer#getListCellRendererComponent(javax
		 * .swing.JList, java.lang.Object, int, boolean, boolean)
		 */
		@Override
		public Component getListCellRendererComponent(JList list, Object value,
		                                              int index,
		                                              boolean isSelected,
		                                              boolean cellHasFocus) {
			Component c = super.getListCellRendererComponent(list, value, index,
			                                                 isSelected,
			                                                 cellHasFocus);
			JList.DropLocation dropLocation = list.getDropLocation();
			// In insert mode the drop index is a gap position, so the cell just after the gap is
			// the one reset.
			if (dropLocation != null && dropLocation.getIndex() == index) {
				c.setForeground(list.getForeground());
				c.setBackground(list.getBackground());
			}
			return c;
		}
	}

	/**
	 * Quick filter field with one unnamed filter type. Blank text gives no filter, which
	 * refreshModels treats as showing every item; other text gives a DualListFilter.
	 */
	private class SearchableFilterPane extends QuickFilterField {

		@Override
		protected List<FilterType> getFilterTypes() {

			FilterType qft = new FilterType() {

				@Override
				public String getLabel() {
					return "";
				}

				@Override
				public Filter createFilter(QuickFilterField ftf, String text) {
					return Strings.isBlank(text) ? null : new DualListFilter(text);
				}
			};

			return Lists.newArrayList(qft);
		}
		
		public DualListFilter getDualListFilter() {
			// Calls the parent's getFilter directly, bypassing the override below that delegates
			// here.
			return (DualListFilter)super.getFilter();
		}

		@Override
		protected String installDocumentListener() {
			// Returns the dual-list search watermark message from CommonMessages.
			return CommonMessages.dualListSearchWatermarkText$;
		}

		@Override
		public Filter getFilter() {
			// Routes the filter through getDualListFilter so that all callers receive the DualListFilter.
			return getDualListFilter();
		}
	}
}
