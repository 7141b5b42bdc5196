package bratenia.ccma.a.b.panel;

import bratenia.ccma.application.prefs.PrefListener;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.util.GuiUtils;
import bratenia.util.command.GraphicsThreads;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.awt.Color;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A registry of entries and their associated state.
 */
public class EntryRegistry {

  /**
   * Map containing the style calculated for each entry ID in the registry.
   */
  private final Map entries = Maps.newHashMap();

  /**
   * Map of entry-specific listeners.
   */
  private final Map entryListeners = Maps.newHashMap();

  /**
   * Set of listeners for all entries.
   */
  private final Set globalListeners = Sets.newHashSet();

  /**
   * The next available entry Id.
   */
  private int nextId = 0;

  /**
   * Updates the color of every entry whose color preference has changed.
   */
  private PrefListener preferenceListener = new PrefListener() {
    // All entries sharing a color preference key follow that preference. Must run on the graphics
    // thread.
    @Override
    public void prefChanged( final String key ) {
      GraphicsThreads.checkGraphicsThread( true );
      // setEntryColor only replaces values for existing keys, which is not a structural change, so
      // this iteration over the map stays valid.
      for (final Object element : entries.entrySet()) {
        final Map.Entry entry = (Map.Entry) element;
        final String colorKey = ( (LabelStyle) entry.getValue() ).getColorKey();
        if (GuiUtils.safeEquals( key, colorKey )) {
          // If storing the color notifies this listener again, the equality check in setEntryColor
          // ends the cycle because the color already matches.
          setEntryColor( (Integer) entry.getKey(), Prefs.getColor( colorKey ) );
        }
      }
    }
  };

  /**
   * Package private constructor so that only this package can create the registry.
   */
  EntryRegistry() {
  }

  /**
   * Cleanup this {@code EntryRegistry}.
   */
  void release() {
    // Detached first so no preference callback arrives while entries are being removed.
    Prefs.removeListener( this.preferenceListener );
    // Iterates over a copy because removeEntry removes from the map during the loop. Listeners are
    // cleared afterwards, so they still receive onEntryRemoved for every entry.
    for (final Integer entryId : (Set<Integer>) this.getEntryIds()) {
      removeEntry(entryId);
    }
    assert entries.isEmpty();
    entryListeners.clear();
    globalListeners.clear();
  }

  /*
   * State Mutators based on entry ID.
   */

  /**
   * Adds a new entry to the state model.
   *
   * @param entry the entry to add.
   * @return the ID of the newly assigned entry.
   */
  final int addEntry( final LabelStyle entry ) {
    GraphicsThreads.checkGraphicsThread( true );
    if (entry == null) {
      throw new IllegalArgumentException();
    }

    // get and increment the counter.
    int retval = nextId++;
    // retval < nextId fails only when the counter wrapped from Integer.MAX_VALUE, so that call
    // throws instead of handing out a wrapped ID.
    if (!( retval < nextId ) || containsEntry( retval )) {
      throw new IllegalStateException( "something is horribly wrong" );
    }

    // Stored before any event fires, so listeners can already query the new entry.
    entries.put( retval, entry );

    if (entry.getColorKey() != null) {
      // The one shared preference listener is registered for each color key in use.
      Prefs.addListener( this.preferenceListener, entry.getColorKey() );
    }

    fireEntryAdded( retval );

    return retval;
  }

  /**
   * Remove an entry by its ID. This does not alter the entry ID assignment.
   *
   * @param entryId the Id of the entry to remove.
   */
  final void removeEntry( final int entryId ) {
    GraphicsThreads.checkGraphicsThread( true );
    final Integer entry = entryId;
    // An unknown ID is ignored here, while the getters throw for one.
    if (containsEntry( entry )) {
      // The entry is removed before listeners run, so they see it gone and get the old style as a
      // parameter.
      fireEntryRemoved( entryId, (LabelStyle) entries.remove( entry ) );
    }
  }

  /**
   * Return whether or not this model contains an entry with the
   * provided Id.
   *
   * @param entryId the Id of the entry to check.
   * @return true if contained, false if otherwise.
   */
  public final boolean containsEntry( final int entryId ) {
    return entries.containsKey( entryId );
  }

  /**
   * Return the entry model for the given entry ID.
   *
   * @param entryId the entry to get
   * @return the style for the given entry ID.
   */
  public final LabelStyle getEntry( final int entryId ) {
    if (!containsEntry( entryId )) {
      throw new IllegalArgumentException( "received unknown entryID" );
    }
    return (LabelStyle) entries.get( entryId );
  }

  /**
   * Returns the IDs of all entries.
   *
   * @return a new set containing all the entry IDs in the registry.
   */
  public final Set getEntryIds() {
    // A copy, so callers may add or remove entries while iterating over the result.
    return new HashSet( entries.keySet() );
  }

  /*
   * Ways to access the entry state based on the ID.
   */

  /**
   * Returns the entry title.
   *
   * @param entryId the entry to get the text for.
   * @return the current text.
   */
  public final String getEntryTitle( final int entryId ) {
    if (!containsEntry( entryId )) {
      throw new IllegalArgumentException( "received unknown entryID" );
    }
    return ( (LabelStyle) entries.get( entryId ) ).getTitle();
  }

  /**
   * Sets the entry text.
   *
   * @param entryId the entry whose text we are setting.
   * @param title the new title for the entry.
   */
  public final void setEntryText( final int entryId, final String title ) {
    GraphicsThreads.checkGraphicsThread( true );
    if (!containsEntry( entryId ) || title == null) {
      throw new IllegalArgumentException( "received bad params" );
    }

    final LabelStyle curStyle = (LabelStyle) entries.get( entryId );
    // No event fires when the title is unchanged.
    if (!title.equals( curStyle.getTitle() )) {
      // The style is never changed in place; the result of withTitle replaces the map value, and
      // the other setters follow the same rule.
      entries.put( entryId, curStyle.withTitle( title ) );

      fireTextChanged( entryId, title );
    }
  }
  
  /**
  * Returns the entry tooltip.
  *
  * @param entryId the entry to get the description for.
  * @return the current description.
  */
 public final String getEntryDescription( final int entryId ) {
   if (!containsEntry( entryId )) {
     throw new IllegalArgumentException( "received unknown entryID" );
   }
   // The description is stored as the style's tooltip.
   return ( (LabelStyle) entries.get( entryId ) ).getTooltip();
 }
 
 /**
  * Sets the entry description.
  *
  * @param entryId the entry whose description we are setting.
  * @param description the new description for the entry.
  */
 public final void setEntryDescription( final int entryId, final String description ) {
   GraphicsThreads.checkGraphicsThread( true );
   if (!containsEntry( entryId ) || description == null) {
     throw new IllegalArgumentException( "received bad params" );
   }
   final LabelStyle curStyle = (LabelStyle) entries.get( entryId );
   // Description changes are reported through onTitleChanged, and title changes through
   // onTextChanged.
   if (!description.equals( curStyle.getTooltip() )) {
     entries.put( entryId, curStyle.withTooltip(description ) );
     fireDescriptionChanged( entryId, description );
   }
 }

  /**
   * Returns the color of the given entry.
   *
   * @param entryId the entry to get the color for.
   * @return the current color.
   */
  public final Color getEntryColor( final int entryId ) {
    if (!containsEntry( entryId )) {
      throw new IllegalArgumentException( "received unknown entryID" );
    }
    return ( (LabelStyle) entries.get( entryId ) ).getColor();
  }

  /**
   * Sets the color of the given entry and stores it in its color preference, if it has one.
   *
   * @param entryId the entry to set the color for.
   * @param color   the new color.
   * @see #getEntryColor(int)
   */
  public final void setEntryColor( final int entryId, final Color color ) {
    GraphicsThreads.checkGraphicsThread( true );

    if (!containsEntry( entryId ) || color == null) {
      throw new IllegalArgumentException( "received bad params" );
    }

    final LabelStyle curStyle = (LabelStyle) entries.get( entryId );
    // Listeners fire and the preference is written only when the color actually differs.
    if (!color.equals( curStyle.getColor() )) {
      entries.put( entryId, curStyle.withColor( color ) );

      fireColorChanged( entryId, color );

      final String colorKey = curStyle.getColorKey();
      if (colorKey != null) {
        Prefs.setColor( colorKey, color );
      }
    }
  }

  /**
   * Return whether or not the given entry is enabled.
   *
   * @param entryId the entry to check.
   * @return {@code true} if enabled, {@code false} if otherwise.
   */
  public final boolean isEntryEnabled( final int entryId ) {
    if (!containsEntry( entryId )) {
      throw new IllegalArgumentException( "received unknown entryID" );
    }

    // The enabled flag is stored as the style's bold flag.
    return ( (LabelStyle) entries.get( entryId ) ).getBold();
  }

  /**
   * Set the enabled status of the given entry.
   *
   * @param entryId the entry to set.
   * @param enabled {@code true} if enabled, {@code false} if otherwise.
   */
  public final void setEntryEnabled( final int entryId, final boolean enabled ) {
    GraphicsThreads.checkGraphicsThread( true );

    if (!containsEntry( entryId )) {
      throw new IllegalArgumentException( "received bad params" );
    }

    final LabelStyle curStyle = (LabelStyle) entries.get( entryId );
    if (enabled != curStyle.getBold()) {
      entries.put( entryId, curStyle.withBold( enabled ) );

      fireEnabledChanged( entryId, enabled );
    }
  }

  /**
   * Return visible status of the given entry.
   *
   * @param entryId the entry to get the visible flag for.
   * @return {@code true} if visible, {@code false} if otherwise.
   */
  public final boolean isEntryVisible( final int entryId ) {
    if (!containsEntry( entryId )) {
      throw new IllegalArgumentException( "received unknown entryID" );
    }
    // The visible flag is stored as the style's italic flag.
    return ( (LabelStyle) entries.get( entryId ) ).getItalic();
  }

  /**
   * Set the visibility of the given entry.
   *
   * @param entryId the entry to set the visible flag for.
   * @param visible {@code true} if visible, {@code false} if otherwise.
   */
  public final void setEntryVisible( final int entryId, final boolean visible ) {
    GraphicsThreads.checkGraphicsThread( true );

    if (!containsEntry( entryId )) {
      throw new IllegalArgumentException( "received bad params" );
    }

    final LabelStyle curStyle = (LabelStyle) entries.get( entryId );
    if (visible != curStyle.getItalic()) {
      entries.put( entryId, curStyle.withItalic( visible ) );

      fireVisibleChanged( entryId, visible );
    }
  }

  /**
   * Return selected status of the given entry.
   *
   * @param entryId the entry to get the selected flag for
   * @return {@code true} if selected, {@code false} if otherwise.
   */
  public final boolean isEntrySelected( final int entryId ) {
    if (!containsEntry( entryId )) {
      throw new IllegalArgumentException( "received unknown entryID" );
    }
    // The selected flag is stored as the style's underlined flag.
    return ( (LabelStyle) entries.get( entryId ) ).getUnderlined();
  }

  /**
   * Set the selected flag on the given entry.
   *
   * @param entryId  the entry to set the selected flag for.
   * @param selected {@code true} if selected, {@code false} if otherwise.
   */
  public final void setEntrySelected( final int entryId, final boolean selected ) {
    GraphicsThreads.checkGraphicsThread( true );
    if (!containsEntry( entryId )) {
      throw new IllegalArgumentException( "received bad params" );
    }

    final LabelStyle curStyle = (LabelStyle) entries.get( entryId );
    if (selected != curStyle.getUnderlined()) {
      entries.put( entryId, curStyle.withUnderlined( selected ) );

      fireSelectedChanged( entryId, selected );
    }
  }

  /*
   * Change Event Listeners
   * These notify when a state change has occurred.
   */

  /**
   * Add an listener for legend state changes or changes to an entry based {@code entryId}.
   * <p>
   * <em>Note:</em> The behavior is undefined if the same listener is attached twice to the same entryId.
   *
   * @param listener the listener to be notified.
   * @param entryId  the entry ID to listen for changes, or {@code -1} to listen to all events.
   */
  public final void addListener( final EntryListener listener, final int entryId ) {
    if (listener != null) {
      // -1 registers for every entry. Any other ID may be registered before that entry exists, and
      // its listeners then receive onEntryAdded.
      if (entryId == -1) {
        globalListeners.add( listener );
      } else {
        Set list = (Set) entryListeners.get( entryId );
        if (list == null) {
          list = Sets.newHashSet();
          this.entryListeners.put( entryId, list );
        }
        list.add( listener );
      }
    }
  }

  /**
   * Remove an listener for legend state changes previously installed by a call to {@link #addListener(EntryListener, int)}.
   *
   * @param listener the listener to be removed.
   */
  public final void removeListener( final EntryListener listener ) {
    // The listener is removed from every per-entry set and from the global set; emptied per-entry
    // sets stay in the map.
    if (listener != null) {
      for (final Object element : this.entryListeners.values()) {
        final Set set = (Set) element;
        set.remove( listener );
      }
      globalListeners.remove( listener );
    }
  }

  /*
   * Private Functions
   */

  /**
   * Private helper method to fire a new entry added event to the registered listeners.
   *
   * @param entryId the entry id.
   */
  private void fireEntryAdded( final int entryId ) {
    // search for applicable listeners and notify them
    GraphicsThreads.checkGraphicsThread( true );
    // Global listeners are notified before per-entry ones, in unspecified HashSet order. A
    // listener registered both ways is called twice. Callbacks must not add or remove listeners,
    // since these sets are being iterated.
    for (final Object element : this.globalListeners) {
      final EntryListener listener = (EntryListener) element;
      listener.onEntryAdded( entryId );
    }

    final Set list = (Set) this.entryListeners.get( entryId );
    if (list != null) {
      for (final Object element : list) {
        final EntryListener listener = (EntryListener) element;
        listener.onEntryAdded( entryId );
      }
    }
  }

  /**
   * Private helper method to fire an entry removed event to the registered listeners.
   *
   * @param entryId  the entry id.
   * @param oldStyle the style of the removed entry.
   */
  private void fireEntryRemoved( final int entryId, final LabelStyle oldStyle ) {
    assert oldStyle != null;
    // search for applicable listeners and notify them
    GraphicsThreads.checkGraphicsThread( true );
    for (final Object element : this.globalListeners) {
      final EntryListener listener = (EntryListener) element;
      listener.onEntryRemoved( entryId, oldStyle );
    }

    final Set list = (Set) this.entryListeners.get( entryId );
    if (list != null) {
      for (final Object element : list) {
        final EntryListener listener = (EntryListener) element;
        listener.onEntryRemoved( entryId, oldStyle );
      }
    }

  }

  /**
   * Private helper method to fire a color changed event to the registered listeners.
   *
   * @param entryId    the entry id.
   * @param entryColor the new color.
   */
  private void fireColorChanged( final int entryId, final Color entryColor ) {
    // search for applicable listeners and notify them
    GraphicsThreads.checkGraphicsThread( true );
    for (final Object element : this.globalListeners) {
      final EntryListener listener = (EntryListener) element;
      listener.onColorChanged( entryId, entryColor );
    }

    final Set list = (Set) this.entryListeners.get( entryId );
    if (list != null) {
      for (final Object element : list) {
        final EntryListener listener = (EntryListener) element;
        listener.onColorChanged( entryId, entryColor );
      }
    }
  }

  /**
   * Private helper method to fire a change in entry text to the registered listeners.
   *
   * @param entryId the entry id.
   * @param title the new title
   */
  private void fireTextChanged( final int entryId, final String title ) {
    // search for applicable listeners and notify them
    GraphicsThreads.checkGraphicsThread( true );
    for (final Object element : this.globalListeners) {
      final EntryListener listener = (EntryListener) element;
      listener.onTextChanged( entryId, title );
    }

    final Set list = (Set) this.entryListeners.get( entryId );
    if (list != null) {
      for (final Object element : list) {
        final EntryListener listener = (EntryListener) element;
        listener.onTextChanged( entryId, title );
      }
    }
  }
  
  /**
  * Private helper method to fire a change in entry description to the registered listeners.
  *
  * @param entryId the entry id.
  * @param description the new description
  */
 private void fireDescriptionChanged( final int entryId, final String description) {
   // search for applicable listeners and notify them
   GraphicsThreads.checkGraphicsThread( true );
   for (final Object element : this.globalListeners) {
     final EntryListener listener = (EntryListener) element;
     // Descriptions go out through onTitleChanged.
     listener.onTitleChanged( entryId, description );
   }

   final Set list = (Set) this.entryListeners.get( entryId );
   if (list != null) {
     for (final Object element : list) {
       final EntryListener listener = (EntryListener) element;
       listener.onTitleChanged( entryId, description );
     }
   }
 }

  /**
   * Private helper method to fire an enabled state change event to
   * the registered listeners.
   *
   * @param entryId the entry id.
   * @param enabled the new enabled state.
   */
  private void fireEnabledChanged( final int entryId, final boolean enabled ) {
    // search for applicable listeners and notify them
    GraphicsThreads.checkGraphicsThread( true );
    for (final Object element : this.globalListeners) {
      final EntryListener listener = (EntryListener) element;
      listener.onEnabledChanged( entryId, enabled );
    }

    final Set list = (Set) this.entryListeners.get( entryId );
    if (list != null) {
      for (final Object element : list) {
        final EntryListener listener = (EntryListener) element;
        listener.onEnabledChanged( entryId, enabled );
      }
    }
  }

  /**
   * Private helper method to fire a visible state change event to
   * the registered listeners.
   *
   * @param entryId the entry id.
   * @param visible the new visible state.
   */
  private void fireVisibleChanged( final int entryId, final boolean visible ) {
    // search for applicable listeners and notify them
    GraphicsThreads.checkGraphicsThread( true );
    for (final Object element : this.globalListeners) {
      final EntryListener listener = (EntryListener) element;
      listener.onVisibleChanged( entryId, visible );
    }

    final Set list = (Set) this.entryListeners.get( entryId );
    if (list != null) {
      for (final Object element : list) {
        final EntryListener listener = (EntryListener) element;
        listener.onVisibleChanged( entryId, visible );
      }
    }
  }

  /**
   * Private helper method to fire a selected change event to the registered listeners.
   *
   * @param entryId  the entry id.
   * @param selected the new selected state.
   */
  private void fireSelectedChanged( final int entryId, final boolean selected ) {
    // search for applicable listeners and notify them
    GraphicsThreads.checkGraphicsThread( true );
    for (final Object element : this.globalListeners) {
      final EntryListener listener = (EntryListener) element;
      listener.onSelectedChanged( entryId, selected );
    }

    final Set list = (Set) this.entryListeners.get( entryId );
    if (list != null) {
      for (final Object element : list) {
        final EntryListener listener = (EntryListener) element;
        listener.onSelectedChanged( entryId, selected );
      }
    }
  }
}
