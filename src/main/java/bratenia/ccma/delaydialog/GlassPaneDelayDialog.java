/*
 * Shows the delay panel as the glass pane of a parent window instead of as a separate window. On
 * the graphics thread, buildContent dismisses any dialog already registered for that window, saves
 * the window's glass pane, installs the padded panel and registers itself in a shared map. dismiss
 * reverses these steps and releases the panel's listeners.
 */
package bratenia.ccma.delaydialog;

import bratenia.ccma.ui.CursorFactory;
import bratenia.util.command.GraphicsThreads;

import java.awt.Component;
import java.awt.Window;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.BorderFactory;
import javax.swing.JRootPane;
import javax.swing.RootPaneContainer;
import javax.swing.border.Border;

/**
 * A DelayDialog implementation which is actually a fancy replacement JPanel shown over the top of the
 * main window's glass pane
 */
final class GlassPaneDelayDialog extends AbstractDelayDialog
{
	/**
	 * Maps each parent window to its showing dialog, keeping at most one per window. Weak keys
	 * mean an entry alone does not keep a window reachable.
	 */
	private static final Map dialogs = new WeakHashMap();
	private final Window parent;

	private Component savedGlassPane;

	// ========================================================================================
	//   CONSTRUCTOR(s)
	// ========================================================================================

	GlassPaneDelayDialog( String message, Window parent, CancelOption cancelMode, boolean indeterminate, Object iconKey )
	{
		// With no icon key, the parent window itself is passed as the key and is used as the
		// icon's identifier. This runs before the null check below.
		super( message, cancelMode, indeterminate, (iconKey == null) ? parent : iconKey );
		if ( parent == null ) {
			throw new IllegalArgumentException( "parent window must not be null!" );
		}
		GraphicsThreads.checkGraphicsThread( false );

		this.parent = parent;

		buildContent();
	}

	// ========================================================================================
	//   CONSTRUCTION METHOD(s)
	// ========================================================================================

	@Override
	protected void buildContent()
	{
		DelayPanel panel = getPanel();
		panel.setPadded( true );
		panel.setCursor( CursorFactory.getWaitCursor() );

		GraphicsThreads.runOnGraphicsThread( new Runnable() {
			@Override
			public void run()
			{
				// Showing a second dialog over the same window first removes the earlier one,
				// which restores that dialog's saved glass pane.
				if ( dialogs.containsKey( parent ) ) {
					((GlassPaneDelayDialog) dialogs.get( parent )).dismiss();
				}

				if ( parent instanceof RootPaneContainer ) {
					final RootPaneContainer container = (RootPaneContainer) parent;

					// Configure the border so our replacement glass pane is positioned where the glass pane would be positioned ...
					savedGlassPane = container.getGlassPane();
					// Each inset is the window size minus the root pane size minus twice the root
					// pane origin. For a window 600 high with a root pane 570 high at y 10, top is
					// 600 - 570 - 20 = 10.
					JRootPane rootPane = container.getRootPane();
					// top
					int top = parent.getHeight() - rootPane.getHeight() - rootPane.getY() * 2;
					// left
					int left = parent.getWidth() - rootPane.getWidth() - rootPane.getX() * 2;
					// bottom, right
					final Border border = BorderFactory.createEmptyBorder( top, left, 0, 0 );

					// show the dialog
					panel.setBorder( border );
					container.setGlassPane( panel );
					dialogs.put( parent, GlassPaneDelayDialog.this );
					panel.setVisible( true );
					return;
				}
				throw new UnsupportedOperationException();
			}
		} );
	}

	// ========================================================================================
	//   OVERRIDDEN METHOD(s)
	// ========================================================================================

	@Override
	protected void dismiss()
	{
		GraphicsThreads.runOnGraphicsThread( new Runnable() {
			@Override
			public void run()
			{
				DelayPanel panel = getPanel();
				// The visibility check makes any dismiss call after the first do nothing.
				if ( panel.isVisible() ) {
					panel.setVisible( false );
					((RootPaneContainer) parent).setGlassPane( savedGlassPane );
					savedGlassPane = null;
					dialogs.remove( parent );
					panel.release();
				}
			}
		} );
	}
}
