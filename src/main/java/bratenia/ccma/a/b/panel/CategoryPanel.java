package bratenia.ccma.a.b.panel;

import bratenia.ccma.ui.HoverListener;
import bratenia.ccma.ui.HoverTracker;
import bratenia.util.Strings;
import bratenia.util.command.GraphicsThreads;

import com.google.common.collect.Maps;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JPanel;

/**
 * A {@link JPanel} containing a set of {@link LegendEntry} that all belong to a particular {@link bratenia.ccma.a.b.panel.LegendCategory}.
 */
@SuppressWarnings("serial")
public class CategoryPanel extends JPanel {

  /**
   * Preferred height of the space at the end of the {@link CategoryPanel}.
   */
  private static final Dimension separatorSize = new Dimension( 0, 8 );

  /**
   * 0 x 0 empty {@link Dimension} used as the separator size, only shown when the category is collapsed.
   */
  private static final Dimension noSeparatorSize = new Dimension( 0, 0 );
  
  /**
   * Top parent registry.
   */
  private final LegendPanel registry;

  /**
   * Category this panel contains.
   */
  private final LegendCategory category;

  /**
   * Map of panels associated with this category.
   */
  private final Map entryPanels;

  /**
   * Category header;
   */
  private final OptionCheckBoxRow headerRow;

  /**
   * Ordering in which we should return the entries.
   */
  private final Map insertionOrder = Maps.newHashMap();

  /**
   * Comparator for the entry panels.
   */
  private final EntryOrderComparator comparator = new EntryOrderComparator();

  /**
   * Sorting value for entry IDs.
   */
  private int insertionCounter = 0;

  /**
   * Set to {@code true} to hide the entries.
   */
  private boolean collapsed = false;

  /**
   * Whether the panel is waiting to rebuild itself.
   * This is used to collapse multiple subsequent calls to {@link #scheduleRebuild()}.
   */
  private boolean rebuildPending = true;

  /**
   * This is the listener that needs to be unregistered when this panel is released.
   */
  private EntryListener registryListener;

  /**
   * Listener that is notified when this panel is hovered to repaint the hover color.
   */
  private HoverListener repaintListener;

  /**
   * Listener for changes to the main panel enabled property.
   */
  private PropertyChangeListener enabledListener;

  /*
   * Core Construction and Disposal
   * These are essential to adding the panel and cleaning it up when necessary.
   */

  /**
   * Construct a new {@code CategoryPanel} bound to the specified {@code registry} for the given category.
   *
   * @param registry the registry this panel will be bound to.
   * @param category the category represented by this panel.
   * @param actions  the header actions.
   */
  protected CategoryPanel( final LegendPanel registry, final LegendCategory category, final LegendAction... actions ) {
    if (registry == null || category == null) {
      throw new IllegalArgumentException();
    }
    LegendAction[] actions2;
    if (actions == null) {
      actions2 = new LegendAction[0];
    } else {
      actions2 = actions;
    }

    this.registry = registry;
    this.category = category;

    // Add passed-in options
    this.headerRow = this.registry.createCategoryBinding( this, category, actions2 );
    assert this.headerRow != null;

    this.entryPanels = Maps.newHashMap();

    // setup our layout.
    setLayout( new GridBagLayout() );

    // Installed after every field is assigned, because the anonymous listeners read registry and
    // entryPanels.
    installListeners();

    // schedule a build so we keep track of everything.
    scheduleRebuild();
  }

  /**
   * Clean up this panel.
   */
  public void release() {
    // Listeners are removed first so registry events during teardown schedule no further rebuilds.
    removeListeners();

    // cleanup the UI components.
    this.headerRow.reset();
    for (final Object element : entryPanels.values()) {
      final LegendEntry panel = (LegendEntry) element;
      panel.reset();
    }
    entryPanels.clear();
  }

  /**
   * Install the necessary listeners to track panel and state changes.
   */
  private void installListeners() {
    // attach a listener so we know when to launch updates to this panel.
    // we're only going to listen for changes to these properties.
    this.registryListener = new NoOpLegendListener() {
      @Override
      public void onColorChanged( final int entryId, final Color color ) {
        // The registry listener receives events for every entry, so only entries held by this
        // panel cause a rebuild. Additions and removals schedule their own rebuilds in addEntry
        // and removeEntry.
        rebuildIfPresent( entryId );
      }

      @Override
      public void onTextChanged( final int entryId, final String title ) {
        rebuildIfPresent( entryId );
      }

      @Override
      public void onTitleChanged( final int entryId, final String text ) {
        rebuildIfPresent( entryId );
      }

      @Override
      public void onEnabledChanged( final int entryId, final boolean enabled ) {
        rebuildIfPresent( entryId );
      }

      @Override
      public void onVisibleChanged( final int entryId, final boolean visible ) {
        rebuildIfPresent( entryId );
      }

      @Override
      public void onSelectedChanged( final int entryId, final boolean selected ) {
        rebuildIfPresent( entryId );
      }

      /**
       * Rebuilds if {@code entryId} is present in this panel.
       *
       * @param entryId the entry ID to test for.
       */
      private void rebuildIfPresent( final int entryId ) {
        final boolean contains = containsEntry( entryId );
        if (contains) {
          scheduleRebuild();
        }
      }
    };
    // -1 subscribes to every entry in the registry.
    this.registry.getLegendState().addListener( this.registryListener, -1 );

    // listen for hover changes so we can repaint if needed.
    this.repaintListener = new HoverListener() {
      @Override
      public void onExit() {
        repaint();
      }

      @Override
      public void onEnter() {
        repaint();
      }
    };

    HoverTracker.addListener( this.repaintListener, this );

    // listen for enabled changes within the main panel.
    this.enabledListener = new PropertyChangeListener() {
      @Override
      public void propertyChange( final PropertyChangeEvent evt ) {
        onEnabledChanged();
      }
    };
    this.registry.addPropertyChangeListener( "enabled", this.enabledListener );
  }

  /**
   * Remove any listeners that are attached to various items of state.
   */
  private void removeListeners() {
    this.registry.getLegendState().removeListener( this.registryListener );
    HoverTracker.removeListener( this.repaintListener );
    this.registry.removePropertyChangeListener( "enabled", this.enabledListener );
  }

  /*
   * State Access
   * These functions allow you to access various state
   */

  /**
   * Whether the {@code entryId} is contained in this panel.
   *
   * @param entryId the entry ID to test for.
   * @return true if present, false if otherwise.
   */
  public final boolean containsEntry( final int entryId ) {
    return this.entryPanels.containsKey( entryId );
  }

  /**
   * @return The set of entries contained by this panel.
   */
  public final Set getEntryIds() {
    return new HashSet( entryPanels.keySet() );
  }

  /**
   * Return the entry panel for the given entry ID.
   *
   * @param entryId the ID of the entry panel.
   * @return the {@link LegendEntry} matching that ID, if present.
   */
  public final LegendEntry getEntryPanel( final int entryId ) {
    if (!this.entryPanels.containsKey( entryId )) {
      throw new IllegalArgumentException();
    }
    return (LegendEntry) this.entryPanels.get( entryId );
  }

  /**
   * Whether none of the entries associated with this panel are enabled.
   *
   * @return true if there are no entries or none is enabled, false if otherwise.
   */
  public final boolean allEntriesDisabled() {
    // true means no enabled entry has been found yet; an empty panel counts as all disabled.
    boolean enabled = true;
    final boolean isEmpty = entryPanels.isEmpty();
    if (!isEmpty) {
      final EntryRegistry state = this.registry.getLegendState();
      for (final Object element : this.entryPanels.keySet()) {
        final Integer entryId = (Integer) element;
        if (state.isEntryEnabled( entryId )) {
          enabled = false;
          break;
        }
      }
    }
    return isEmpty || enabled;
  }

  /**
   * Returns the top level {@code LegendPanel} associated with this category panel.
   *
   * @return the top level {@code LegendPanel};
   */
  public final LegendPanel getRegistry() {
    assert registry != null;
    return registry;
  }

  /*
   * Entry and Row Management
   */

  /**
   * Add an entry to this category.
   *
   * @param entryId the entry ID to add.
   */
  protected final void addEntry( final int entryId ) {
    // ensure that this doesn't exist
    if (this.entryPanels.containsKey( entryId )) {
      // Duplicate IDs are rejected so each entry has exactly one panel and one insertion index.
      throw new IllegalArgumentException( "entry already added!" );
    }

    // add the panel if necessary
    assert this.category != null;
    final LegendEntry panel = this.registry.createEntry( category, entryId );
    this.entryPanels.put( entryId, panel );

    // keep track of the insertionCounter value so we can sort according to the added-by rule
    this.insertionOrder.put( entryId, this.insertionCounter++ );

    scheduleRebuild();
  }

  /**
   * Remove an entry from this category.
   *
   * @param entryId the entry ID to remove.
   */
  protected final void removeEntry( final int entryId ) {
    // ensure that we're tracking this and remove it from the categories
    final LegendEntry panel = (LegendEntry) this.entryPanels.remove( entryId );
    // Removing an unknown ID is harmless but still schedules a rebuild.
    this.insertionOrder.remove( entryId );
    if (panel != null) {
      panel.reset();
    }

    // re-schedule our build
    scheduleRebuild();
  }

  /**
   * Add the given list of options to this panel.
   *
   * @param entryId the entry ID to modify
   * @param options the options actions to add. May contain {@code null} entries.
   */
  protected final void addEntryOptions( final int entryId, final LegendAction... options ) {
    // A null array is rejected; null elements inside it are allowed.
    if (options == null || !this.entryPanels.containsKey( entryId )) {
      throw new IllegalArgumentException();
    }

    // grab the entry panel associated with the key;
    final LegendEntry entryPanel = (LegendEntry) this.entryPanels.get( entryId );
    entryPanel.addActions( options );
  }

  /**
   * Add a single option to this panel. This is a convenience method that behaves very similarly to {@link #addEntryOptions(int, LegendAction...)}.
   *
   * @param entryId the entry to add.
   * @param option  the option add.
   */
  protected final void addEntryOption( final int entryId, final LegendAction option ) {
    if (option == null || !this.entryPanels.containsKey( entryId )) {
      throw new IllegalArgumentException();
    }

    // grab the entry panel associated with the key;
    final LegendEntry entryPanel = (LegendEntry) this.entryPanels.get( entryId );
    entryPanel.installAction( option );
  }

  /**
   * Remove a single option from an entry of this panel.
   *
   * @param entryId the entry to remove it from.
   * @param option  the option to remove.
   */
  protected final void removeEntryOption( final int entryId, final LegendAction option ) {
    if (option == null || !this.entryPanels.containsKey( entryId )) {
      throw new IllegalArgumentException();
    }
    ((LegendEntry) this.entryPanels.get( entryId )).uninstallAction( option );
  }

  /**
   * Add a single option to the header of this panel.
   *
   * @param option the option to add.
   */
  protected final void addHeaderOption( final LegendAction option ) {
    this.headerRow.addOption( option );
  }

  /**
   * Remove a single option from the header of this panel.
   *
   * @param option the action to remove.
   */
  protected final void removeHeaderOption( final LegendAction option ) {
    this.headerRow.removeOption( option );
  }

  /**
   * Set whether this category is collapsed or expanded.
   *
   * @param collapse true to collapse the category, false to expand.
   */
  protected final void setCollapsed( final boolean collapse ) {
    // A rebuild is scheduled only when the state changes.
    if (collapse != this.collapsed) {
      this.collapsed = collapse;
      scheduleRebuild();
    }
  }

  /**
   * Return whether this category is collapsed or expanded.
   *
   * @return {@code true} if collapsed, {@code false} if expanded.
   * @see #setCollapsed(boolean)
   */
  protected final boolean isCollapsed() {
    return this.collapsed;
  }

  /*
   * Internal Code
   */

  /**
   * Invoked when the entire panel is enabled/disabled, our state mapping should update appropriately.
   */
  protected void onEnabledChanged() {
    final boolean enabled = this.registry.isEnabled();
    setEnabled( enabled );
  }

  /**
   * Enable or disable the components based on the value of flag.
   * This controls the visible enabled state, and in doing so it does
   * not affect the underlying enabled state of the panel.
   *
   * @param flag if this is true, the components show enabled, false if otherwise. 
   */
  private void setRowsEnabled( final boolean flag ) {
    // update menu rows
    this.headerRow.setActive( flag );
    
    // update state for all entry rows
    for (final Object element : this.entryPanels.values()) {
      final LegendEntry panel = (LegendEntry) element;
      // Called from paint: rows show active only while the panel is hovered and enabled. The hover
      // listener repaints on enter and exit to reapply this.
      panel.setActive( flag );
    }
  }

  /**
   * Schedule a rebuild of the visible panel components.
   */
  private void scheduleRebuild() {
    // mark the rebuild as pending
    this.rebuildPending = true;

    // run on the graphics thread; several pending requests result in a single rebuild.
    GraphicsThreads.invokeLater( new Runnable() {
      @Override
      public void run() {
        if (rebuildPending) {
          rebuild();
          rebuildPending = false;
        }
      }
    } );
  }

  /**
   * Build this panel and adds the correct entries based on the state model.
   */
  private void rebuild() {
    // remove all and re-add rows again;
    removeAll();

    // Actually build the layout
    final GridBagConstraints entryConstraints = new GridBagConstraints();
    entryConstraints.weightx = 1.0;
    entryConstraints.anchor = GridBagConstraints.NORTHWEST;
    entryConstraints.gridwidth = GridBagConstraints.REMAINDER;
    entryConstraints.fill = GridBagConstraints.HORIZONTAL;

    add( this.headerRow, entryConstraints );
    // The header is resynced with its model on every rebuild.
    headerRow.syncWithModel();

    if (!collapsed) {
      // A TreeSet drops elements that compare equal. Ties are broken by insertion index, so
      // distinct entries never collide under either known sort order.
      final Set sortedEntries = new TreeSet( this.comparator );
      for (final Object element : this.entryPanels.keySet()) {
        final Integer entryId = (Integer) element;
        // Disabled entries are left out of the layout entirely, not merely greyed.
        if (this.registry.getLegendState().isEntryEnabled( entryId )) {
          sortedEntries.add( this.entryPanels.get( entryId ) );
        }
      }
      for (final Object element : sortedEntries) {
        final LegendEntry panel = (LegendEntry) element;
        add( panel, entryConstraints );
        panel.scheduleRefresh();
      }
    }

    // Add a filler component to take up any space we have available
    entryConstraints.weighty = 1.0;
    entryConstraints.fill = GridBagConstraints.BOTH;
    final JPanel panel = new JPanel();
    // set both the minimum and the preferred size
    final Dimension separatorSize = this.collapsed ? noSeparatorSize : CategoryPanel.separatorSize;
    panel.setMinimumSize( separatorSize );
    panel.setPreferredSize( separatorSize );
    add( panel, entryConstraints );

    // Needed because the child components changed outside normal layout updates.
    revalidate();
    repaint();
  }

  /**
   * Update {@link LegendEntry} state before actual painting.
   *
   * @param gr graphics context to draw into.
   */
  @Override
  public void paint( final Graphics gr ) {
    final boolean panelHovered = HoverTracker.isHovered( this );
    // Set during paint, so the row state shown always matches the current hover state.
    this.setRowsEnabled( panelHovered && this.isEnabled() );
    super.paint( gr );
  }

  /*
   * Misc Functions
   */

  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    return "[CategoryPanel " + this.category.toString() + "]";
  }

  /**
   * Inner {@link Comparator} class which sorts {@link LegendEntry} depending on
   * the sort order of their parent {@link bratenia.ccma.a.b.panel.LegendCategory}.
   */
  private class EntryOrderComparator implements Comparator {

    /**
     * Method which performs some integer comparison to sort two {@link LegendEntry} objects depending on
     * the sort order associated with this category.
     *
     * @param o1 the first entry to compare.
     * @param o2 the second entry to compare.
     * @return the value 0 if the first and second object's are the same; a value less than 0 if {@code o1} is less than {@code o2};
     *         a value greater than 0 if {@code o1} is greater than {@code o2}.
     */
    public int compareEntries( final LegendEntry o1, final LegendEntry o2 ) {
      int retval = 0;

      // retrieve the entry ID from it so we know where in the insertion order it is
      final int entry1 = o1.getEntryId();
      final int entry2 = o2.getEntryId();

      // Every panel's ID must be in insertionOrder; addEntry and removeEntry keep both maps in
      // step, otherwise unboxing a missing index throws.
      final int idx1 = (Integer) insertionOrder.get( entry1 );
      final int idx2 = (Integer) insertionOrder.get( entry2 );

      // Any other sort order falls through and compares every pair as equal.
      switch (category.getSortOrder()) {
        case ORDER_ADDED:
          // Both indices are non-negative, so the subtraction cannot overflow.
          retval = idx1 - idx2;
          break;
        case ALPHABETICALLY:
          // comparison depends on the title of the entry
          final LabelStyle ent1 = registry.getLegendState().getEntry( entry1 );
          final LabelStyle ent2 = registry.getLegendState().getEntry( entry2 );
          // Titles are compared with Strings.compareVersions rather than plain string order.
          retval = Strings.compareVersions( ent1.getTitle(), ent2.getTitle() );
          // if the two titles are the same, sort according to the insertion order.
          if (retval == 0) {
            retval = idx1 - idx2;
          }
          break;
        default:
          break;
      }
      return retval;
    }

    @Override
    public int compare( final Object o1, final Object o2 ) {
      return compareEntries( (LegendEntry) o1, (LegendEntry) o2 );
    }
  }
}
