package bratenia.ccma.delaydialog;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.desktop.IconLoader;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.Sleeper;
import bratenia.util.ratio.Latch;
import bratenia.util.ratio.Ratio;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.awt.Rectangle;
import java.awt.Window;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * API intended for use during long running operations which require the user to wait through a modal
 * delay while the operations are being performed.
 * <p>Progress can be monitored by calling the getProgress() method and invoking setValue() on the returned
 * Ratio. This operation can be safely done from any thread.</p>
 * <p>Calling close() or ending the try-with-resources block will close the dialog (removing it from the
 * user interface).</p>
 */
public abstract class DelayDialog implements AutoCloseable
{
	/**
	 * Dialog to use in place of the real delay dialogs -- for default initialization
	 */
	public static final DelayDialog NULL_DIALOG = new NullDelayDialog();

	// Immutables
	private final Latch monitor;
	private final Ratio progress;
	/**
	 * Captured at construction and used by close() to keep the dialog on screen for at least one
	 * second.
	 */
	private final long startTime;

	// State data
	private boolean closed = false;

	// Members
	private final ImageIcon icon;
	private final Set listeners = Sets.newHashSet();
	private final CancelOption cancelMode;
	private boolean indeterminate;

	// ========================================================================================
	//   STATIC METHOD DISPLAY METHODS
	// ========================================================================================

	public static DelayDialog show( String message )
	{
		return show( message, CancelOption.NONE, false );
	}

	public static DelayDialog show( String message, CancelOption cancelMode, boolean indeterminate )
	{
		// A null Rectangle selects the plain dialog centred on the current screen.
		return show( message, (Rectangle) null, cancelMode, indeterminate, null );
	}

	public static DelayDialog show( String message, Window parent )
	{
		return show( message, parent, CancelOption.NONE, false );
	}

	public static DelayDialog show( String message, Window parent, CancelOption mode, boolean indeterminate )
	{
		// These factories must not run on the graphics thread, since close() and the constructors
		// sleep or wait on it.
		GraphicsThreads.checkGraphicsThread( false );
		return show( message, parent, mode, indeterminate, null );
	}

	public static DelayDialog show( String message, Window parent, CancelOption mode, boolean indeterminate, Object iconKey )
	{
		GraphicsThreads.checkGraphicsThread( false );
		return new GlassPaneDelayDialog( message, parent, mode, indeterminate, iconKey );
	}

	public static DelayDialog show( String message, Rectangle parentBounds, Object iconKey )
	{
		return show( message, parentBounds, CancelOption.NONE, false, iconKey );
	}

	public static DelayDialog show( String message, Rectangle parentBounds, CancelOption mode, boolean indeterminate, Object iconKey )
	{
		GraphicsThreads.checkGraphicsThread( false );
		return new PlainDelayDialog( message, parentBounds, mode, indeterminate, iconKey );
	}

	// ========================================================================================
	//   CONSTRUCTOR(s)
	// ========================================================================================

	/**
	 * Constructor taking just the icon key
	 *
	 * @param cancelMode  the CancelOption to use
	 * @param indeterminate  the starting state of the progress bar
	 * @param iconKey  the icon key, as either a String, ImageIcon or other (if other, treated as the unique identifier for the icon)
	 */
	protected DelayDialog( CancelOption cancelMode, boolean indeterminate, Object iconKey )
	{
		// The default progress is an ObservableProgress; DelayPanel casts to that type, so a
		// panel-backed dialog needs it.
		this( cancelMode, indeterminate, iconKey, new Latch(), new ObservableProgress() );
	}

	protected DelayDialog( CancelOption cancelMode, boolean indeterminate, Object iconKey, Latch monitor, Ratio progress )
	{
		Preconditions.checkNotNull( monitor );
		Preconditions.checkNotNull( progress );

		this.progress = progress;
		this.monitor = monitor;
		this.cancelMode = cancelMode;
		this.indeterminate = indeterminate;

		this.startTime = System.currentTimeMillis();

		// A String is first tried as an icon name; if that gives nothing or the missing icon, the
		// string itself is passed on as a key.
		if ( iconKey instanceof String ) {
			ImageIcon test = IconLoader.loadIcon( (String) iconKey );
			if ( test == null || test == IconLoader.MISSING_ICON ) {
				// iconKey is actually a hash or unique key for a specific icon instance ...
				this.icon = IconLoader.loadIcon( iconKey );
			}
			else {
				this.icon = test;
			}
		}
		else if ( iconKey instanceof ImageIcon ) {
			ImageIcon test = (ImageIcon) iconKey;
			// An ImageIcon with zero width or height is not shown as is and goes through the
			// loader instead.
			if ( test.getIconHeight() > 0 && test.getIconWidth() > 0 ) {
				this.icon = test;
			}
			else {
				this.icon = IconLoader.loadIcon( iconKey );
			}
		}
		else {
			this.icon = IconLoader.loadIcon( iconKey );
		}

		assert icon != null;
	}

	// ========================================================================================
	//   ABSTRACT METHODS
	// ========================================================================================

	/**
	 * Set the message which is being displayed to the user.This method can safely be called from any thread
	 * and the message change will be done appropriately.
	 *
	 * @param message  the updated message text.  Must not be either null or the empty string
	 */
	public abstract void setMessage( String message );

	/**
	 * Update the UI to display or not display determinate versus indeterminate progress indicator
	 *
	 * @param indeterminate  if true, display UI in indeterminate mode
	 */
	protected abstract void updateIndeterminate( boolean indeterminate );

	/**
	 * Called by the specific implementations to dismiss the delay dialog from the screen.
	 */
	protected abstract void dismiss();

	// ========================================================================================
	//   GET/SET METHOD(s)
	// ========================================================================================

	/**
	 * Return the CancelOption of this delay dialog
	 *
	 * @return the CancelOption
	 */
	public final CancelOption getCancelMode()
	{
		return cancelMode;
	}

	/**
	 * Return a flag indicating whether the progress indicator is in indeterminate mode or not.
	 *
	 * @return true if the progress indicator is set to indeterminate
	 */
	public final synchronized boolean isIndeterminate()
	{
		return indeterminate;
	}

	/**
	 * Set the indeterminate mode for the progress indicator.
	 */
	public final void setIndeterminate( boolean mode )
	{
		// The UI update runs even when the mode is unchanged, so calling this again re-applies the
		// current mode.
		if ( indeterminate != mode ) {
			synchronized ( this ) {
				indeterminate = mode;
			}
		}
		updateIndeterminate( mode );
	}

	// ========================================================================================
	//   CONCRETE METHOD(s)
	// ========================================================================================

	/**
	 * Dismiss the delay dialog being shown on the GUI.<br/>
	 * Note: if the dialog has not been visible for a full second before calling close() then
	 * this method will pause before completing.
	 */
	@Override
	public final void close()
	{
		GraphicsThreads.checkGraphicsThread( false );
		// Only the first call does anything; later calls return at once.
		if ( !closed ) {
			// Example: shown at t=0 and closed at t=300 ms, it sleeps until t=1000; closed after 1
			// s with progress at 1, it pauses 100 ms so the full bar stays visible.
			long earliestClose = startTime + (1000L);
			if ( System.currentTimeMillis() >= earliestClose && getProgress().getValue() == 1D ) {
				Sleeper.sleep( 100L );
			}
			else {
				Sleeper.sleepUntil( earliestClose );
			}

			dismiss();
			// Listeners are dropped on close, so they are never notified after dismissal.
			listeners.clear();
			closed = true;
		}
	}

	// ========================================================================================
	//   ACCESSOR(s)
	// ========================================================================================

	/**
	 * Return the Latch object used by this delay dialog.
	 */
	public final Latch getMonitor()
	{
		return monitor;
	}

	/**
	 * Return the Ratio object used by this delay dialog.
	 */
	public final Ratio getProgress()
	{
		return progress;
	}

	/**
	 * This method is used to notify ChangeListeners of this DelayDialog and then clear them
	 */
	protected final synchronized void notifyListeners()
	{
		// Each listener is called once, then the set is cleared so a second cancel notifies
		// nobody.
		for ( Object o : listeners ) {
			((ChangeListener) o).stateChanged( new ChangeEvent( this ) );
		}
		listeners.clear();
	}

	protected final ImageIcon getIcon()
	{
		return icon;
	}

	// ========================================================================================
	//   INNER CLASS(es)
	// ========================================================================================

	public enum CancelOption
	{
		/**
		 * NONE has empty text because no button is added for it.
		 */
		NONE(""), CANCEL(CommonMessages.delayDialogCancelButtonText$), STOP(CommonMessages.delayDialogStopButtonText$);

		private final String text;

		private CancelOption( String text )
		{
			this.text = text;
		}

		String getText()
		{
			return text;
		}
	}

	/**
	 * Null "version" of a DelayDialog -- NEVER displays ...
	 */
	private static class NullDelayDialog extends DelayDialog
	{

		public NullDelayDialog()
		{
			// Uses Latch.NEVER and Ratio.ZERO instead of observable objects, since this dialog
			// builds no panel.
			super( CancelOption.NONE, false, null, Latch.NEVER, Ratio.ZERO );
		}

		@Override
		public void setMessage( String message )
		{
			// do nothing
		}

		@Override
		protected void updateIndeterminate( boolean mode )
		{
			// do nothing
		}

		@Override
		protected void dismiss()
		{
			// do nothing
		}
	}
}
