/*
 * Shared base for the two dialog kinds shown here. The constructor passes its options up to
 * DelayDialog, creates the one DelayPanel that both subclasses display, and sets the first
 * message. Message and indeterminate updates are moved onto the graphics thread before they touch
 * the panel, so callers may make them from any thread.
 */
package bratenia.ccma.delaydialog;

import bratenia.util.Strings;
import bratenia.util.command.GraphicsThreads;

/**
 * Common DelayDialog logic
 */
abstract class AbstractDelayDialog extends DelayDialog
{
	private final DelayPanel panel;

	// ========================================================================================
	//   CONSTRUCTOR(s)
	// ========================================================================================

	public AbstractDelayDialog( String message, CancelOption cancelMode, boolean indeterminate, Object iconKey )
	{
		super( cancelMode, indeterminate, iconKey );
		// The panel is created after the superclass constructor so it can read the cancel mode,
		// icon and indeterminate flag that DelayDialog has already stored.
		this.panel = new DelayPanel( this );

		setMessage( message );
	}

	// ========================================================================================
	//   CONSTRUCTION METHOD(s)
	// ========================================================================================

	/**
	 * Called from subclass constructor to build UI components necessary for this dialog window
	 */
	abstract protected void buildContent();

	// ========================================================================================
	//   ACCESSOR(s)
	// ========================================================================================

	protected final DelayPanel getPanel()
	{
		return panel;
	}

	// ========================================================================================
	//   OVERRIDDEN METHOD(s)
	// ========================================================================================

	@Override
	protected void updateIndeterminate( boolean mode )
	{
		GraphicsThreads.runOnGraphicsThread( new Runnable() {
			@Override
			public void run()
			{
				panel.setIndeterminate( mode );
			}
		} );
	}

	@Override
	public void setMessage( final String message )
	{
		// Blank text is rejected on the caller's thread, before any work is queued, so the
		// exception reaches the caller rather than the graphics thread.
		if ( Strings.isBlank( message ) ) {
			throw new IllegalArgumentException( "bad/illegal message!" );
		}

		GraphicsThreads.runOnGraphicsThread( new Runnable() {
			@Override
			public void run()
			{
				panel.setErrorText( message );
			}
		} );
	}
}
