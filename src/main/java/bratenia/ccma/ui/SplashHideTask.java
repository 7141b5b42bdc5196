/*
 * Hides the splash: marks it dismissed in SplashManager's shared static state, closes the native
 * splash screen, then disposes the splash dialog, deferring that until a modal dialog found for it
 * stops showing.
 */
package bratenia.ccma.ui;

import bratenia.util.GuiUtils;

import java.awt.Dialog;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

class SplashHideTask implements Runnable {
	
	public void run() {
		SplashManager.dismissed = true;
		
		SplashManager.closeSplash();
		
		if (SplashManager.splashDialog != null) {					
			final Runnable runnable = new Runnable() { 
				public void run() {
					SplashManager.splashDialog.setVisible(false); 
					SplashManager.splashDialog.dispose();
					// Clearing the field makes later runs of this task skip the dialog step.
					SplashManager.splashDialog = null;	
				}
			};
			
			final Dialog dialog = GuiUtils.findModalDialog(SplashManager.splashDialog);
			
			// with a dialog in the way, wait until it stops showing
			if ( dialog == null ) {
				runnable.run();
			} else {
				dialog.addHierarchyListener(new HierarchyListener() {
					public void hierarchyChanged(HierarchyEvent e) {
						if ( (e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && !dialog.isShowing() ) {
							// Removing the listener first means disposal runs only once, even if
							// the dialog's showing state changes again.
							dialog.removeHierarchyListener(this);
							runnable.run();
						}
					}
				});
			}
		}
	}
	
}
