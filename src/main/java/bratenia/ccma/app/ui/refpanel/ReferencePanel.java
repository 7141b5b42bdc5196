/*
 * Shows reference details for the currently selected MetaCompound in a fixed-width sidebar panel.
 * When the selection is MetaCompound.UNKNOWN it shows a placeholder; otherwise it shows a content
 * panel whose sections each receive the selection through updateFromCompound. The refresh is lazy:
 * it runs from setSelection only while the panel is visible and has a parent, and otherwise waits
 * until the panel becomes visible or gains an ancestor. Listeners are registered in the
 * constructor and must be removed with detach. The items set is shared by the layout, the refresh
 * and the enabling of sections from the input controller's "user_input" state.
 */
package bratenia.ccma.app.ui.refpanel;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.desktop.IconLoader;
import bratenia.ccma.a.c.window.FrameController;
import bratenia.ccma.a.c.window.InputController;
import bratenia.ccma.sidebar.ScrollExemptPanel;
import bratenia.ccma.sidebar.SidebarItem;
import bratenia.ccma.metacompound.MetaCompound;
import bratenia.ccma.metacompound.MetaCompoundRegistry;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.reference.panel.AlternateNamesPanel;
import bratenia.ccma.reference.panel.CasRegistryPanel;
import bratenia.ccma.app.ui.refpanel.sections.ClusterSelectionPanel;
import bratenia.ccma.reference.panel.CompoundObserver;
import bratenia.ccma.reference.panel.ExternalRefsPanel;
import bratenia.ccma.reference.panel.FormulaPanel;
import bratenia.ccma.reference.panel.InchiPanel;
import bratenia.ccma.reference.panel.IupacPanel;
import bratenia.ccma.reference.panel.NamePanel;
import bratenia.ccma.reference.panel.ReferenceCategoryPanel;
import bratenia.ccma.reference.panel.SmilesPanel;
import bratenia.ccma.reference.panel.WordmarkPanel;
import bratenia.util.GuiUtils;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ReferencePanel
		extends
			JPanel
		implements
			ScrollExemptPanel, ReferenceModel {
	
	/*-[ Public Constants ]---------------------------------------------------*/

	public static final Color BACKGROUND_COLOR = new Color(0xEDF3FE);

	/*-[ Private Constants ]--------------------------------------------------*/
	
	private static final ImageIcon ICON = IconLoader.loadIcon("/graphics/icons/common/refpanel/24x24/reference.pane.png");
	/**
	 * Static initializers run in textual order, so ICON is already loaded here; declaring this
	 * entry above ICON would hand it a null icon.
	 */
	public static final SidebarItem SIDE_BAR_ENTRY = new SidebarItem(CommonMessages.refPanelSideBarName$, "refpanel",
			ICON, 20);
	
	/**
	 * The 250-pixel width is also reported by ScrollableGridPanel as its preferred viewport width,
	 * so both stay in step.
	 */
	private static final Dimension PANEL_SIZE = new Dimension(250, 0);
	/**
	 * Measured once at class load from a one-letter label in the default font, so one scroll step
	 * moves by roughly one text line.
	 */
	private static final int ROW_HEIGHT = (new JLabel("M")).getPreferredSize().height;
	
	/*-[ Instance Variables ]-------------------------------------------------*/

	private final FrameController model;

	/**
	 * Compared by identity against UNKNOWN in updateContent, so the first refresh shows the
	 * placeholder.
	 */
	private MetaCompound selection = MetaCompound.UNKNOWN;

	/**
	 * The components being managed by this panel. Update this when adding or
	 * removing components from the panel to make sure that they are enabled/
	 * disabled when no user input is available.
	 */
	private Set items = Sets.newHashSet();

	/**
	 * Only one of contentPanel and emptyPanel is a child of this panel at a time; updateContent
	 * swaps them.
	 */
	private final JPanel contentPanel = new JPanel(new BorderLayout());
	private final JPanel emptyPanel = new WordmarkPanel();
	/**
	 * Built in the constructor rather than here because it needs a reference to this panel.
	 */
	private final ClusterSelectionPanel itemsList;

	/**
	 * The listener instances are kept so that unregisterListeners can remove exactly the objects
	 * that were added.
	 */
	private PropertyChangeListener ancestorListener;
	private ChangeListener changeListener;
	private StateListener highlightListener;

	/*-[ Public Methods ]-----------------------------------------------------*/

	public ReferencePanel(FrameController model) {
		Preconditions.checkNotNull(model);

		this.model = model;
		// Must exist before buildLayout, which adds it both to items and to the scrolled grid.
		this.itemsList = new ClusterSelectionPanel(this);

		// The layout fills items before any listener that iterates over it is registered.
		buildLayout();
		registerListeners();
	}

	/**
	 * Call when the panel is discarded; otherwise the input controller keeps a listener that
	 * refers to this panel.
	 */
	public void detach() {
		unregisterListeners();
	}

	@Override
	public void setVisible(boolean visible) {
		// Refreshes only on a hidden-to-visible change and before super.setVisible, so a selection
		// set while hidden is shown at once.
		if (!isVisible() && visible)
			updateContent();

		super.setVisible(visible);
	}

	public final void setSelection(MetaCompound metaCompound) {
		Preconditions.checkNotNull(metaCompound);
		
		// Setting an equal compound does nothing, which avoids pushing the same data into every
		// section again.
		if (!GuiUtils.safeEquals(metaCompound, selection)) {
			selection = metaCompound;
			// Without a parent the refresh is skipped; the ancestor listener catches up when the
			// panel is attached.
			if (this.isVisible() && getParent() != null)
				updateContent();
		}
	}
	
	public final MetaCompound getSelection() {
		return selection;
	}
	
	public Object getSelectionValue() {
		// Loads the structure from the registry on every call using the selection's ccid; no
		// result is cached here.
		return MetaCompoundRegistry.loadStructure(selection.getCcid());
	}

	/*-[ Protected Methods ]--------------------------------------------------*/

	protected void onItemsChanged(Set items) {
		// do nothing
	}

	/**
	 * The selection state lives in itemsList, and this panel keeps no copy of it.
	 */
	protected final void setItems(Set items) {
		itemsList.setSelection(items);
	}

	protected void setItemColor(Color color) {
		itemsList.setHighlightColor(color);
	}

	/*-[ Private Methods ]----------------------------------------------------*/

	private void registerListeners() {
		// JComponent fires "ancestor" with the new parent when the panel is added and with null
		// when it is removed, so only attachment while visible triggers a refresh.
		ancestorListener = new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				if ("ancestor".equals(event.getPropertyName()) && isVisible() && event.getNewValue() != null)
					updateContent();
			}
		};
		addPropertyChangeListener(ancestorListener);

		changeListener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent event) {
				// Forwards the list's current selection to the onItemsChanged hook, which does
				// nothing unless a subclass overrides it.
				Set selectedItems = itemsList.getSelection();
				onItemsChanged(selectedItems);
			}
		};
		itemsList.addChangeListener(changeListener);

		// enable the sections only while user input is available
		final InputController inputController = model.getInputController();
		// On each "user_input" change, every managed component is enabled when input is pending
		// and disabled otherwise. Until the first change, the components keep their default
		// enabled state.
		highlightListener = new StateListener() {

			@Override
			public void onStateChanged(ObservableState observableState, String changedKey) {
				// Every member of items is added in buildLayout, and each is used both as a
				// CompoundObserver and as a JComponent.
				for (CompoundObserver item : (Set<CompoundObserver>) items) {
					boolean enabled = inputController.hasPendingInput();
					((JComponent) item).setEnabled(enabled);
				}
			}

		};
		// The listener is registered for the "user_input" key only.
		model.getInputController().addPropertyListener(highlightListener, "user_input");
	}

	/**
	 * Removes the same three instances stored by registerListeners.
	 */
	private void unregisterListeners() {
		removePropertyChangeListener(ancestorListener);
		itemsList.removeChangeListener(changeListener);
		model.getInputController().removeListener(highlightListener);
	}

	private void buildLayout() {
		setLayout(new BorderLayout());
		setPreferredSize(PANEL_SIZE);

		contentPanel.setBackground(BACKGROUND_COLOR);

		NamePanel namePanel = new NamePanel();
		FormulaPanel formulaPanel = new FormulaPanel();
		AlternateNamesPanel altNamePanel = new AlternateNamesPanel();
		IupacPanel iupacPanel = new IupacPanel();
		CasRegistryPanel casRegPanel = new CasRegistryPanel();
		InchiPanel inchiPanel = new InchiPanel();
		SmilesPanel smilesPanel = new SmilesPanel();
		ExternalRefsPanel extRefsPanel = new ExternalRefsPanel();
		ReferenceCategoryPanel refCatPanel = new ReferenceCategoryPanel();
		
		// Being in this set is what gets a component refreshed and enabled; itemsList is included
		// although it sits apart in the grid. HashSet order is not kept, so sections are updated
		// in no fixed order.
		items.add(namePanel);
		items.add(itemsList);
		items.add(formulaPanel);
		items.add(altNamePanel);
		items.add(iupacPanel);
		items.add(casRegPanel);
		items.add(inchiPanel);
		items.add(smilesPanel);
		items.add(extRefsPanel);
		items.add(refCatPanel);

		/*
		 * Put the name panel above the scroll pane and all the rest inside of
		 * it. Having the name panel outside the scroll pane means that it stays
		 * in the same place regardless of where we've scrolled.
		 */
		contentPanel.add(namePanel, BorderLayout.NORTH);

		// A Scrollable panel, so the scroll pane gives it the viewport width and only vertical
		// scrolling happens.
		JPanel lowerPanel = new ScrollableGridPanel();
		lowerPanel.setLayout(new GridBagLayout());
		lowerPanel.setBackground(BACKGROUND_COLOR);

		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setViewportView(lowerPanel);
		scrollPane.setBorder(null);

		contentPanel.add(scrollPane, BorderLayout.CENTER);

		// Create the constraints for the components in the bottom grid.
		GridBagConstraints c = new GridBagConstraints();
		// The same constraints object is reused, so each setting stays in force for all later
		// adds. REMAINDER puts every component on its own full-width row.
		c.weightx = 1.0;
		c.gridwidth = GridBagConstraints.REMAINDER;

		// Added before anchor and fill are set, so itemsList keeps its preferred size and is
		// centered in its row.
		lowerPanel.add(itemsList, c);
		
		// The sections added from here on are left-aligned and stretched to the full row width.
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		lowerPanel.add(formulaPanel, c);
		lowerPanel.add(altNamePanel, c);
		lowerPanel.add(iupacPanel, c);
		lowerPanel.add(casRegPanel, c);
		lowerPanel.add(inchiPanel, c);
		lowerPanel.add(smilesPanel, c);
	
		c.insets = new Insets(0, 0, 0, 0);
		lowerPanel.add(refCatPanel, c);
		
		// horizontal divider line between the sections
		JPanel line = new JPanel();
		// A 10-pixel transparent strip whose 1-pixel bottom matte border draws the divider.
		line.setPreferredSize(new Dimension(0, 10));
		line.setOpaque(false);
		line.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.BLACK));
		lowerPanel.add(line, c);
		
		JPanel whiteSpace = new JPanel();
		whiteSpace.setPreferredSize(new Dimension(0, 10));
		// Setting the minimum size equal to the preferred size stops the gap from collapsing when
		// vertical space is short.
		whiteSpace.setMinimumSize(whiteSpace.getPreferredSize());
		whiteSpace.setOpaque(true);
		whiteSpace.setBackground(Color.WHITE);
		c.insets = new Insets(0, 0, 0, 0);
		lowerPanel.add(whiteSpace, c);

		lowerPanel.add(extRefsPanel, c);
		
		// The filler is the only component with a nonzero weighty, so it takes all spare height
		// and keeps the sections at the top. fill BOTH lets its white background cover that space.
		c.weighty = 0.1;
		c.insets = new Insets(0, 0, 0, 0);
		c.fill = GridBagConstraints.BOTH;
		final JPanel fillerPanel = new JPanel();
		fillerPanel.setPreferredSize(new Dimension(0, 0));
		fillerPanel.setMinimumSize(fillerPanel.getPreferredSize());
		fillerPanel.setOpaque(true);
		fillerPanel.setBackground(Color.WHITE);
		lowerPanel.add(fillerPanel, c);
	}
	
	private void updateContent() {
		// On the first call the panel has no children, so the placeholder is added to make
		// getComponent(0) valid.
		if (getComponentCount() == 0)
			add(emptyPanel, BorderLayout.CENTER);

		if (selection == MetaCompound.UNKNOWN) {
			// Children are swapped only when the wrong one is showing, so an ordinary selection
			// change causes no relayout.
			if (getComponent(0) != emptyPanel) {
				removeAll();
				add(emptyPanel, BorderLayout.CENTER);

				// revalidate and repaint are needed after removeAll and add, or the old child
				// stays painted.
				revalidate();
				repaint();
			}
		} else {
			if (getComponent(0) != contentPanel) {
				removeAll();
				add(contentPanel, BorderLayout.CENTER);

				revalidate();
				repaint();
			}

			// Runs on every refresh with a known compound, even when the child was not swapped.
			// With UNKNOWN selected, the sections keep their previous data.
			for (CompoundObserver item : (Set<CompoundObserver>) items)
				item.updateFromCompound(selection);
		}
	}

	/*-[ Private Classes ]----------------------------------------------------*/

	private class ScrollableGridPanel
			extends
				JPanel
			implements
				Scrollable {

		ScrollableGridPanel() {
			super();
		}

		@Override
		public Dimension getPreferredScrollableViewportSize() {
			// Reports the fixed 250-pixel width together with the panel's full preferred height.
			return new Dimension(PANEL_SIZE.width, getPreferredSize().height);
		}

		@Override
		public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
			return ROW_HEIGHT;
		}

		/**
		 * The block increment is one page minus one row. For example, with 400 visible pixels and
		 * a 16-pixel row it scrolls 384 pixels, so one row stays in view.
		 */
		@Override
		public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
			// a full page less one row
			return visibleRect.height - this.getScrollableUnitIncrement(visibleRect, orientation, direction);
		}

		@Override
		public boolean getScrollableTracksViewportWidth() {
			// Width always follows the viewport, so sections wrap to the sidebar width instead of
			// scrolling sideways.
			return true;
		}

		@Override
		public boolean getScrollableTracksViewportHeight() {
			// When the content is shorter than the view, the panel stretches to the viewport
			// height so the white filler covers the rest; when it is taller, it keeps its natural
			// height and scrolls.
			return getPreferredSize().height <= getVisibleRect().height;
		}

	}
}
