package bratenia.ccma.ui;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.util.OperatingSystem;
import bratenia.util.command.GraphicsThreads;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.SplashScreen;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.Timer;

/**
 * This class manages a splash screen for Oddjob.
 */
public final class SplashManager {

	private static SplashAutoCloser autoCloser = null;
	
	static SplashDialog splashDialog = null;
	
	static boolean dismissed = false;
	
	/**
	 * Displays the specified image as a splash screen on the display
	 * until the hide method is invoked, another window is shown or 30 seconds
	 * have elapsed, whichever comes first.
	 * If an active splash screen exists, this method will first hide that one.
	 *
	 * @param imageData the image to be used in the splash window. If null,
	 * nothing is shown.
	 */
	public static synchronized void show(final Image imageData) {

		// Any earlier auto-closer is disposed before a new one starts, so two timers never race.
		if ( autoCloser != null ) {
			hide();
		}
		if ( imageData != null ) {
			// The argument passed here is false, unlike the true used by the factories; show is
			// not meant to run on the graphics thread and hands its work over below.
			GraphicsThreads.checkGraphicsThread(false);
			GraphicsThreads.runOnGraphicsThread(new Runnable() {
				public void run() {	
					boolean isShowSplash = Prefs.getBoolean("platform.splashscreen.enabled");
					// An existing native splash is reused even when the preference is off;
					// otherwise a dialog is created only if the preference enables it.
					if ( isSplashShowing() || isShowSplash ) {
						if ( isSplashShowing() ) {
							fadeIn(imageData);
						} else {
							splashDialog = new SplashDialog(imageData);
							splashDialog.setVisible(true);
						}

						// Cleared only after the splash is up, so isDismissed reads false while it
						// is shown.
						dismissed = false;

						autoCloser = new SplashAutoCloser();
						autoCloser.start();
					} else {
						splashDialog = null;
					}
				}

			});
		}
	}
	
	private static void fadeIn(final Image image) {
		final SplashScreen splash = SplashScreen.getSplashScreen();
	
		if ( splash != null && splash.isVisible() ) {
			final Graphics2D graphics = splash.createGraphics();
			final float[] opacity = new float[]{0};
			// Ticks about every 33 ms; adding 0.15 opacity each tick reaches full opacity after 7
			// ticks, about a quarter second.
			Timer fader = new Timer(33, null);
			fader.addActionListener(new ActionListener() {
				
				public void actionPerformed(ActionEvent e) {
					// Stops once fully opaque, or when the native splash has already closed.
					if ( opacity[0] >= 1 || !isSplashShowing() ) {
						Timer timer = (Timer) e.getSource();
						timer.stop();
						timer.removeActionListener(this);						
					} else {
						opacity[0] = Math.min(1, opacity[0] + 0.15f);
						
						graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 
								opacity[0]));
						graphics.drawImage(image, null, null);
						splash.update();
					}
				}
			});
			
			fader.start();
		}
	}

	/**
	 * Hides the splash window if it exists. This also disables the automatic-
	 * closing technique.
	 */
	public static synchronized void hide() {
		if (autoCloser != null) {
			autoCloser.dispose();
			autoCloser = null;
		}

		// Hiding is queued on the graphics thread, so the splash is still visible when this
		// returns.
		hideLater();
	}

	/**
	 * Answers whether the splash screen has been hidden since it was last shown.
	 *
	 * @return True if the splash screen has been dismissed, false otherwise.
	 */
	public static synchronized boolean isDismissed() {
		return dismissed;
	}
	
	private static boolean isSplashShowing() {
		SplashScreen splashScreen = SplashScreen.getSplashScreen();
		return splashScreen != null && splashScreen.isVisible();
	}

	private static synchronized void hideLater() {
		GraphicsThreads.invokeLater(new SplashHideTask());
	}

	static synchronized void closeSplash() {
		GraphicsThreads.runOnGraphicsThread(new Runnable() {
			public void run() {
				SplashScreen splashScreen = SplashScreen.getSplashScreen();
				if (splashScreen != null && splashScreen.isVisible()) {
					splashScreen.close();
				}
			}
		});
	}

	/**
	 * An automatic closer that hides the splash screen when another window is
	 * shown, or after 30 seconds, whichever comes first.
	 */
	private static class SplashAutoCloser extends javax.swing.Timer {
		
		private AWTEventListener windowListener = new AWTEventListener() {
			public void eventDispatched(AWTEvent event) {
				if (event instanceof HierarchyEvent) {
					HierarchyEvent hierarchyEvent = (HierarchyEvent) event;
					
					Component component = hierarchyEvent.getComponent();
					
					// Only a window other than the splash dialog that has just become visible
					// counts.
					boolean isAnyOtherWindowShowing = (hierarchyEvent.getChangeFlags() 
							& HierarchyEvent.SHOWING_CHANGED) != 0
							&& (component instanceof Window)
							&& component != splashDialog
							&& component.isVisible()
							
							// on the Mac, windows without a preferred width don't count
							&& !(OperatingSystem.isMac() && component.getPreferredSize().width <= 0);
					
					if (isAnyOtherWindowShowing) {
						// Once hidden, the auto-closer is disposed and won't fire again.
						hide();
					}
				}
			}};
		
		private ActionListener timeoutListener;
			
		/**
		 * Create the splash-watching timer, which automatically closes the splash
		 * when the next top-level window of interest appears, or after
		 * 30 seconds, whichever comes first.
		 */
		@SuppressWarnings("deprecation")
		public SplashAutoCloser() {
			// Fires after 30000 ms, which is the 30-second timeout.
			super(30000, null);
		
			Toolkit.getDefaultToolkit().addAWTEventListener(windowListener, AWTEvent.HIERARCHY_EVENT_MASK);
			
			timeoutListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) { 
					hide();
				}
			};
			
			addActionListener(timeoutListener);
		}

		/**
		 * Dispose this object, disabling the automatic window closer functionality.
		 */
		public void dispose() {
			// Removes the global listener too; otherwise it would keep reacting to every window
			// shown later.
			Toolkit.getDefaultToolkit().removeAWTEventListener(windowListener);	
			removeActionListener(timeoutListener);
			stop();
		}
	}

	static class SplashDialog extends JDialog {
		private SplashDialog(Image imageData) {
			super((Frame) null, false);
			setUndecorated(true);

			JLabel imageLabel = new JLabel();
			imageLabel.setBorder(null);
			imageLabel.setIcon(new ImageIcon(imageData));
			getContentPane().add(imageLabel, BorderLayout.CENTER);

			pack();

			// centre on the screen
			setLocationRelativeTo(null);
		}
	}
}
