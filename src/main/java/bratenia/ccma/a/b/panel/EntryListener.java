package bratenia.ccma.a.b.panel;

import java.awt.Color;

/**
 * Interface to implement to be notified of state changes in an {@link EntryRegistry}.
 * This interface provides granular callbacks that will be fired when specific state
 * components change.
 */
public interface EntryListener {

  /**
   * Fired when an entry is added to the registry.
   *
   * @param entryId the id of the added entry.
   */
  void onEntryAdded( int entryId );

  /**
   * Fired when an entry is removed from the registry.
   *
   * @param entryId  the id of the removed entry.
   * @param oldStyle the style of the removed entry
   */
  void onEntryRemoved( int entryId, LabelStyle oldStyle );

  /**
   * Fired when a color is changed for the given Id.
   *
   * @param entryId      the Id of the entry.
   * @param currentColor the new color.
   */
  void onColorChanged( int entryId, final Color currentColor );

  /**
   * Fired when the title is changed for the given Id.
   *
   * @param entryId the Id of the entry.
   * @param title   the new title.
   */
  void onTextChanged( final int entryId, final String title );

  /**
   * Fired when the description is changed for the given Id.
   *
   * @param entryId        the Id of the entry.
   * @param entryDiscription the received description
   */
  void onTitleChanged( final int entryId, final String entryDiscription) ;

  /**
   * Fired when the enabled state is changed for the given Id.
   *
   * @param entryId the Id of the entry.
   * @param enabled {@code true} if enabled, false if otherwise.
   */
  void onEnabledChanged( int entryId, final boolean enabled );

  /**
   * Fired when the visible state is changed for the given Id.
   *
   * @param entryId the Id of the entry.
   * @param visible {@code true} if visible, false if otherwise.
   */
  void onVisibleChanged( int entryId, final boolean visible );

  /**
   * Fired when the selected state is changed for the given Id.
   *
   * @param entryId  the Id of the entry.
   * @param selected {@code true} if selected, false if otherwise.
   */
  void onSelectedChanged( int entryId, final boolean selected );
}
