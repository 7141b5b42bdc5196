package bratenia.ccma.a.b.panel;

import bratenia.ccma.graph.view.GraphViewBase;
import bratenia.ccma.plot.range.RangeRenderer;

import java.awt.Color;

/**
 * Base class for any kind of range renderer that is seeking a color and
 * enabled flag from the registry.
 * This class will listen to the given entry ID that is passed in through
 * the {@link #bind(LegendPanel, int)} initialization method.
 * <p>
 * This class listens for any changes to the entry state and appropriately
 * responds by changing the colors or visible flag as needed.
 */
public abstract class RegistryBoundRow extends RangeRenderer {

  /**
   * {@link LegendPanel} to describe the state of this entry.
   */
  private LegendPanel registry = null;

  /**
   * Entry ID of the state in the registry.
   */
  private Integer entryId = null;

  /**
   * EntryListener to listen to the entry state changes.
   */
  private EntryListener entryListener = null;

  /**
   * Construct a new <code>RegistryBoundRow</code>
   *
   * @param view the view to attach to
   */
  public RegistryBoundRow( final GraphViewBase view ) {
    super( view );
    // Rows start with no alpha level.
    setAlphaLevel( AlphaLevel.NONE );
  }

  /*
   * RangeRenderer Functions
   */

  /**
   * Override of {@link RangeRenderer#dispose()} in order to detach the listener and release this row.
   */
  @Override
  public void dispose() {
    // assume nothing about the listener state;
    unbind();
    // Unbinding first means no registry callback reaches a released renderer.
    super.dispose();
  }

  /**
   * Bind the given registry and entry ID and setup listeners that
   * will propogate entry state to the attached range.
   *
   * @param registry the registry to bind to.
   * @param entryId  the ID of the entry to listen to.
   */
  public void bind( final LegendPanel registry, final int entryId ) {
    if (registry == null) {
      throw new IllegalArgumentException();
    }

    // replace listener, if required.
    if (this.entryId != null) {
      // Rebinding detaches the previous listener so one row never follows two entries.
      unbind();
    }

    // sanity.... we shouldn't be in this state;
    assert this.entryId == null && this.registry == null && this.entryListener == null;

    this.registry = registry;
    // Assigned before the listener is created, since syncWithEntry reads these fields.
    this.entryId = entryId;
    this.entryListener = new EntryListener() {

      @Override
      public void onEntryAdded( final int id ) {
        // Binding to an ID that is not yet registered still picks up its state once the entry is
        // added.
        syncWithEntry();
      }

      @Override
      public void onEntryRemoved( final int id, final LabelStyle oldStyle ) {
        // Ignore; do nothing.
      }

      @Override
      public void onColorChanged( final int id, final Color color ) {
        syncWithEntry();
      }

      @Override
      public void onTextChanged( final int id, final String title ) {
        // Ignore; do nothing.
      }

      @Override
      public void onTitleChanged( final int id, final String description ) {
        // Ignore; do nothing.
      }

      @Override
      public void onEnabledChanged( final int id, final boolean enabled ) {
        syncWithEntry();
      }

      @Override
      public void onVisibleChanged( final int id, final boolean visible ) {
        syncWithEntry();
      }

      @Override
      public void onSelectedChanged( final int id, final boolean selected ) {
        // Ignore; do nothing.
      }
    };
    this.registry.addStateListener( this.entryListener, this.entryId );

    // ensure everything is synced up
    syncWithEntry();
  }

  /*
   * State Listeners
   */

  /**
   * Detach the listener from the registry and forget the bound entry, if bound.
   */
  public void unbind() {
    // sanity. Registry, listener and entry ID are either all set or all unset.
    assert ( this.registry == null ) == ( this.entryListener == null ) && ( this.entryListener == null ) == ( this.entryId == null );

    // The entry ID decides whether a binding exists; registry, listener and ID are set and cleared
    // together.
    if (this.entryId != null) {
      // Detach the listener.
      this.registry.removeStateListener( this.entryListener );

      // clear initial ivars;
      this.entryId = null;
      this.registry = null;
      this.entryListener = null;
    }
  }

  /**
   * Copy the color and visibility of the bound entry onto this row, if the entry is present.
   */
  private void syncWithEntry() {
    // Called only from bind and the listener, while bound, so registry is non-null here.
    final EntryRegistry state = this.registry.getLegendState();
    final boolean contains = this.entryId != null && state.containsEntry( this.entryId );
    // An entry that is absent leaves the row unchanged.
    if (contains) {
      setBaseColor( state.getEntryColor( this.entryId ) );
      // A row is visible only while its entry is both visible and enabled.
      setVisible( state.isEntryVisible( this.entryId ) && state.isEntryEnabled( this.entryId ) );
    }
  }
}
