/*
 * Shows the delay panel as the content of an undecorated, always-on-top, non-modal window centred
 * in a given rectangle, or on the screen centre when no rectangle is given. The window is built
 * and placed on the calling thread and made visible on the graphics thread. dismiss hides the
 * window, releases the panel's listeners and disposes the window.
 */
package bratenia.ccma.delaydialog;

import bratenia.ccma.desktop.IconLoader;
import bratenia.util.ImageUtils;
import bratenia.util.OperatingSystem;
import bratenia.util.command.GraphicsThreads;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JDialog;

/**
 * Implementation of a basic delay dialog
 */
final class PlainDelayDialog extends AbstractDelayDialog
{
	private final JDialog dialog = new JDialog( (Frame) null, false );
	private final Rectangle bounds;

	// ========================================================================================
	//   CONSTRUCTOR(s)
	// ========================================================================================

	PlainDelayDialog( String message, Rectangle bounds, CancelOption cancelMode, boolean indeterminate, Object iconKey )
	{
		super( message, cancelMode, indeterminate, iconKey );
		GraphicsThreads.checkGraphicsThread( false );
		if ( bounds == null ) {
			// default to showing just in the center of the current screen
			Point p = GraphicsEnvironment.getLocalGraphicsEnvironment().getCenterPoint();
			// A zero-size rectangle at the centre point, so the centring arithmetic below puts the
			// window's middle on that point.
			bounds = new Rectangle( p );
		}
		this.bounds = bounds;

		buildContent();
	}

	// ========================================================================================
	//   CONSTRUCTION METHOD(s)
	// ========================================================================================

	@Override
	protected void buildContent()
	{
		DelayPanel panel = getPanel();
		dialog.setAlwaysOnTop( true );
		dialog.setContentPane( panel );
		dialog.setUndecorated( true );
		dialog.setIconImage( IconLoader.loadIcon( (Object) null ).getImage() );
		dialog.pack();
		if ( OperatingSystem.isWindows() ) {
			// When setWindowOpaque reports success, the panel switches to padded mode, which makes
			// it 16 pixels larger each way. The window is then packed again to fit.
			boolean set = ImageUtils.setWindowOpaque( dialog, true );
			panel.setPadded( set );
			if ( set ) {
				dialog.pack();
			}
		}
		Dimension size = dialog.getSize();
		// For a 300 by 120 window centred on point 960,540: x = 960 + (0 - 300) / 2 = 810, and y =
		// 540 + (0 - 120) / 2 = 480.
		int x = bounds.x + (bounds.width - size.width) / 2;
		int y = bounds.y + (bounds.height - size.height) / 2;
		dialog.setLocation( x, y );
		GraphicsThreads.runOnGraphicsThread( new Runnable() {
			@Override
			public void run()
			{
				dialog.setVisible( true );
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
				if ( dialog.isVisible() ) {
					dialog.setVisible( false );
					panel.release();
					dialog.dispose();
				}
			}
		} );
	}
}
