package bratenia.ccma.sidebar;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.swing.LabelCellRenderer;
import bratenia.ccma.swing.SearchComboBox;
import bratenia.util.OperatingSystem;
import bratenia.util.Platform;
import bratenia.util.command.GraphicsThreads;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;

/**
 * Displays a list of panels to the user in a combo box. Each item in the list has an ImageIcon to
 * help distinguish it from other items.
 */
public class Sidebar extends JPanel {

	/**
	 * The minimum size for the Sidebar.
	 */
	private static final Dimension panelMinimumSize = new Dimension(200, 0);

	/**
	 * The preferred size for the Sidebar.
	 */
	private static final Dimension panelPreferredSize = new Dimension(
			OperatingSystem.isLinux() ? 235 : 245, 0);

	/** Panels managed by this Sidebar. */
	private final SortedMap panels = Maps.newTreeMap();

	/** Listeners to selection changes in this Sidebar. */
	private final Set selectionListeners = Sets.newHashSet();

	/**
	 * ComboBox used to select the various components. Width is overridden
	 * to make it only take up the space it needs on the Sidebar.
	 */
	private final SearchComboBox itemCombo = new SearchComboBox() {
		@Override
		public Dimension getPreferredSize() {
			// Width is capped at the maximum size, otherwise it matches the Sidebar's inner width;
			// with a 245 wide Sidebar and no insets the preferred width is 245, below the 318 cap.
			Dimension preferred = super.getPreferredSize();
			int maxWidth = getMaximumSize().width;
			int internalWidth = Sidebar.this.getWidth()
					- getInsets().left - getInsets().right;
			preferred.width = (internalWidth > maxWidth) ? maxWidth
					: internalWidth;
			return preferred;
		}
	};

	/**
	 * ContentPanel that makes sure our JComboBox is always at the top of the
	 * Sidebar.
	 */
	private final ContentPanel contentHolder = new ContentPanel();

	/**
	 * Panel currently selected. Panel should always be found in panels
	 * when this is not null.
	 */
	private SidebarItem mSelectedItem = null;

	/**
	 * Selection key used for preference saving.
	 */
	private String mSelectedKey = null;

	/**
	 * Listener attached to our JComboBox. Detached while reloading data.
	 */
	private ItemListener itemListener;

	/**
	 * Creates a new Sidebar instance. Initializes the UI and the JComboBox
	 * listeners.
	 */
	public Sidebar() {
		initLayout();
		initListener();
	}

	/**
	 * Call when new data is being loaded, but the Sidebar should persist. This method
	 * stores the currently selected item's name under the selection key and removes
	 * all panels.
	 */
	public void reload() {
		// With assertions off, a reload before any selection simply skips saving the preference.
		assert mSelectedItem != null;
		if (mSelectedKey != null && mSelectedItem != null) {
			Prefs.setValue(mSelectedKey, mSelectedItem.getName());
		}
		// getItems returns a copy, so removing panels while iterating is allowed.
		for (final SidebarItem i : getItems()) {
			removePanel(i);
		}
		// The listener stays detached after reload; nothing here reattaches it.
		detachListener();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Component#setEnabled(boolean)
	 */
	@Override
	public void setEnabled(boolean enabled) {
		itemCombo.setEnabled(enabled);
		super.setEnabled(enabled);
	}

	/**
	 * Adds the given panel to the Sidebar.
	 * 
	 * @param item item used to represent the panel in the list
	 * @param panel panel to add to the Sidebar
	 */
	protected final void addPanel(final SidebarItem item, final JComponent panel) {
		if (item == null || panel == null) {
			throw new IllegalArgumentException("received null/bad params!");
		} else if (panels.containsKey(item)) {
			throw new IllegalArgumentException("cannot add the same panel twice!");
		}
		panels.put(item, panel);
		// A fresh model keeps the combo in the sorted key order of panels.
		itemCombo.setModel(new DefaultComboBoxModel<SidebarItem>(getItems()));
		updateSelection();
	}

	/**
	 * Removes the given panel from the Sidebar.
	 * 
	 * @param item panel to remove from the Sidebar
	 */
	protected final void removePanel(final SidebarItem item) {
		if (item == null) {
			throw new IllegalArgumentException("received null panel!");
		} else if (panels.containsKey(item)) {
			panels.remove(item);
			// Removing the item from the combo may fire a selection event, which the listener
			// ignores unless showing.
			itemCombo.removeItem(item);
			// Identity check; clearing the selection falls back to the first remaining key or
			// leaves the old one if none remain.
			if (mSelectedItem == item) {
				selectItem(null);
			}
			updateSelection();
		}
	}

	/**
	 * @return the current selected panel
	 */
	protected final SidebarItem getSelectedItem() {
		GraphicsThreads.checkGraphicsThread(true);
		assert mSelectedItem != null && !panels.isEmpty();
		return mSelectedItem;
	}

	/**
	 * Selects the given panel and shows it.
	 * 
	 * @param item panel to be made visible, can be null for default
	 */
	protected final void selectItem(SidebarItem item) {
		// A null item means the first panel in SidebarItem order; with no panels the selection
		// stays unchanged.
		if (item == null && !panels.isEmpty()) {
			item = (SidebarItem) panels.firstKey();
		}
		if (item != null && !panels.containsKey(item)) {
			throw new IllegalArgumentException("supplied panel is not in this sidebar!");
		}
		// Listeners fire only on a real change, and never for null.
		if (item != null && !item.equals(mSelectedItem)) {
			mSelectedItem = item;
			notifySelectionChanged(mSelectedItem);
		}
		// updateSelection calls back into selectItem only when mSelectedItem is null, which cannot
		// hold here once panels exist, so there is no recursion loop.
		updateSelection();
	}

	/**
	 * @return an array of the items shown by this Sidebar
	 */
	protected final SidebarItem[] getItems() {
		return (SidebarItem[]) panels.keySet().toArray(new SidebarItem[panels.size()]);
	}

	/**
	 * Selects the item last shown by the user if it is available, or the given item if not.
	 * 
	 * @param prefKey preference key used to store/access user prefs
	 * @param fallback item selected if last chosen item is not one of this Sidebar's items
	 */
	final void restoreSelection(String prefKey, SidebarItem fallback) {
		Preconditions.checkNotNull(prefKey);
		Preconditions.checkNotNull(fallback);

		this.mSelectedKey = prefKey;
		SidebarItem selected = null;
		// Matches by name only; the preference is read again for each key.
		for (Object o : panels.keySet()) {
			SidebarItem ai = (SidebarItem) o;
			if (ai.getName().equals(Prefs.getString(prefKey))) {
				selected = ai;
				break;
			}
		}
		// The fallback is used only if it belongs to this Sidebar; otherwise selectItem picks the
		// first panel.
		if (selected == null && panels.containsKey(fallback)) {
			selected = fallback;
		}
		selectItem(selected);
	}

	final void addSelectionListener(SelectionListener listener) {
		if (listener != null) {
			selectionListeners.add(listener);
		}
	}

	final void removeSelectionListener(SelectionListener listener) {
		if (listener != null) {
			selectionListeners.remove(listener);
		}
	}

	private void notifySelectionChanged(final SidebarItem item) {
		for (Object o : selectionListeners) {
			SelectionListener sl = (SelectionListener) o;
			sl.onSelectionChanged(this, item);
		}
	}

	/**
	 * Sets up the UI.
	 */
	private void initLayout() {
		setLayout(new BorderLayout());
		setPreferredSize(panelPreferredSize);
		setMinimumSize(panelMinimumSize);
		add(contentHolder, BorderLayout.CENTER);
		/*
		 * set up font
		 */
		final Font font = itemCombo.getFont();
		// The combo font is two points larger than the look and feel default.
		final Font newFont = font.deriveFont(font.getSize2D() + 2);
		itemCombo.setFont(newFont);
		itemCombo.setBorder(null);
		itemCombo.setFocusable(false);
		/*
		 * don't allow the combobox to take up full width of the panel
		 */
		final Dimension maxSize = new Dimension((int) (panelPreferredSize.width * 1.3), 100);
		itemCombo.setMaximumSize(maxSize);
		/*
		 * setup quaqua visual margin
		 */
		itemCombo.putClientProperty("Quaqua.Component.visualMargin", new Insets(0, 0, 0, 0));
		/*
		 * horizontally center the sidebar combo box
		 */
		final Box itemBox = Box.createHorizontalBox();
		final Color color = ((EtchedBorder) BorderFactory.createEtchedBorder())
				.getHighlightColor();
		itemBox.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1,
				Platform.isAqua() ? color : UIManager.getColor("Separator.foreground")));
		itemBox.add(Box.createHorizontalGlue());
		itemBox.add(itemCombo);
		itemBox.add(Box.createHorizontalGlue());
		add(itemBox, BorderLayout.NORTH);
		/*
		 * add renderer for the item combo.
		 */
		itemCombo.setRenderer(new ItemCellRenderer());
	}

	/**
	 * Initializes a listener for JComboBox changes.
	 */
	private void initListener() {
		itemListener = new ItemListener() {
			@Override
			public void itemStateChanged(final ItemEvent e) {
				// Ignores deselect events and changes made while hidden, such as model swaps
				// during setup.
				if (isShowing() && e.getStateChange() == ItemEvent.SELECTED) {
					selectItem((SidebarItem) itemCombo.getSelectedItem());
				}
			}
		};
		itemCombo.addItemListener(itemListener);
	}

	/**
	 * Removes data change listener from the combobox.
	 */
	private void detachListener() {
		itemCombo.removeItemListener(itemListener);
	}

	/**
	 * Displays the current panel and puts the combo box in the appropriate place.
	 */
	private void updateSelection() {
		if (!panels.isEmpty()) {
			if (mSelectedItem == null) {
				selectItem(null);
			} else {
				showPanel(mSelectedItem);
			}
		}
	}

	/**
	 * Shows the given sidebar panel. Does not change mSelectedItem.
	 * 
	 * @param item panel to show
	 */
	private void showPanel(final SidebarItem item) {
		// This can fire the item listener, which re-enters selectItem with the same item and so
		// does nothing further.
		itemCombo.setSelectedItem(item);
		contentHolder.setContent((JComponent) panels.get(item));
	}

	/*
	 * Renders the combo box items with their icons.
	 */
	private class ItemCellRenderer extends LabelCellRenderer {

		/**
		 * Border for the value shown in the closed combo box on Aqua and Windows.
		 */
		private final Border firstBorder = BorderFactory.createEmptyBorder(0, 5, 0, 0);

		/**
		 * Border for all other cells.
		 */
		private final Border otherBorder = BorderFactory.createEmptyBorder(2, 5, 2, 0);

		/** Cache of disabled icons by SidebarItem. */
		private final Map disabledIcons = Maps.newHashMap();

		/**
		 * Creates a new ItemCellRenderer instance.
		 */
		public ItemCellRenderer() {
			super();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * bratenia.ccma.swing.LabelCellRenderer#getListCellRendererComponent
		 * (javax.swing.JList, java.lang.Object, int, boolean, boolean)
		 */
		@Override
		public Component getListCellRendererComponent(final JList list, final Object value,
				final int index, final boolean isSelected, final boolean cellHasFocus) {
			final Component comp = super.getListCellRendererComponent(list, value, index, isSelected,
					cellHasFocus);
			if (comp instanceof JLabel) {
				final JLabel lbl = (JLabel) comp;
				ImageIcon icon = ((SidebarItem) value).getIcon();
				/*
				 * get disabled icon from the UIManager
				 */
				if (!itemCombo.isEnabled()) {
					// Disabled icons are built once per item and kept for the renderer's lifetime.
					ImageIcon di = (ImageIcon) disabledIcons.get(value);
					if (di == null) {
						/*
						 * cache the disabled icon in our map
						 */
						di = (ImageIcon) UIManager.getLookAndFeel().getDisabledIcon(lbl, icon);
						disabledIcons.put((SidebarItem) value, di);
					}
					icon = di;
				}
				lbl.setIcon(icon);
				// Index -1 is the closed combo's displayed value, which gets no vertical padding.
				lbl.setBorder((index == -1 && (Platform.isAqua() || Platform.isWindows()))
						? firstBorder : otherBorder);
			}
			return comp;
		}
	}

	/**
	 * A panel that manages the contents of the Sidebar. Shows the selected content, wrapped
	 * in a scroll pane unless it is a {@link ScrollExemptPanel}.
	 */
	private static class ContentPanel extends JPanel {

		/**
		 * Scrolling version of the panel being shown. Only displayed if panel doesn't implement
		 * the {@link ScrollExemptPanel} interface.
		 */
		private final JScrollPane scrollPane;

		/**
		 * Creates a new ContentPanel instance with a BorderLayout.
		 */
		public ContentPanel() {
			super(new BorderLayout());
			scrollPane = new JScrollPane();
			scrollPane
					.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		}

		/**
		 * Sets the content to be shown in the bottom part of the Sidebar.
		 * 
		 * @param panel new panel for the Sidebar contents.
		 */
		public void setContent(final JComponent panel) {
			if (panel == null) {
				throw new IllegalArgumentException();
			}
			removeAll();
			if (panel instanceof ScrollExemptPanel) {
				add(panel, BorderLayout.CENTER);
				/*
				 * use the scroll pane's border, replacing Metal's with an etched border
				 */
				Border b = scrollPane.getBorder();
				// The class is matched by name to avoid depending on Metal classes directly.
				if ("javax.swing.plaf.metal.MetalBorders$ScrollPaneBorder"
						.equals(b.getClass().getName())) {
					b = BorderFactory.createEtchedBorder();
				}
				setBorder(b);
			} else {
				scrollPane.setViewportView(panel);
				add(scrollPane, BorderLayout.CENTER);
				setBorder(null);
			}
			revalidate();
			repaint();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.awt.Component#getMinimumSize()
		 */
		@Override
		public Dimension getMinimumSize() {
			Dimension size;
			// Asks the viewed panel for its minimum size plus the scroll border insets only while
			// the scroll pane is showing and no explicit minimum is set.
			if (isMinimumSizeSet() || scrollPane.getParent() != this) {
				size = super.getMinimumSize();
			} else {
				final Component view = scrollPane.getViewport().getView();
				if (view == null) {
					size = super.getMinimumSize();
				} else {
					size = view.getMinimumSize();
					final Border b = scrollPane.getBorder();
					if (b != null) {
						final Insets insets = b.getBorderInsets(scrollPane);
						size.width += insets.left + insets.right;
						size.height += insets.top + insets.bottom;
					}
				}
			}
			return size;
		}
	}

}
