package bratenia.ccma.a.c.window;

import bratenia.util.command.GraphicsThreads;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * Used for saving out the location and size of the PersistentFrame as they change.
 */
class BoundsTracker extends ComponentAdapter {
	
	// -----------------------------------------------------------------
	// fields
	// -----------------------------------------------------------------
	
	/** reference to the enclosing frame (for the save method on componentResized/Moved) */
	final PersistentFrame frame;
	
	
	// -----------------------------------------------------------------
	// constructor
	// -----------------------------------------------------------------
	
	/**
	 * Constructor
	 * @param frame - not {@code null}
	 */
	BoundsTracker(PersistentFrame frame) {
		// Holds the frame strongly; the frame drops this tracker in detachListeners when it is
		// disposed.
		this.frame = frame;
	}
	
	// -----------------------------------------------------------------
	// event handling
	// -----------------------------------------------------------------
	
	/**
	 * @see java.awt.event.ComponentAdapter#componentResized(java.awt.event.ComponentEvent)
	 */
	@Override
	public void componentResized(ComponentEvent e) {
		this.saveLater();
	}
	
	/**
	 * @see java.awt.event.ComponentAdapter#componentMoved(java.awt.event.ComponentEvent)
	 */
	@Override
	public void componentMoved(ComponentEvent e) {
		this.saveLater();
	}
	
	
	/**
	 * Posts a task on the EDT to run {@link PersistentFrame#loadBounds}
	 * @postconditions a task waits on the EDT to run
	 */
	private void saveLater() {
		// the save must occur on the EDT
		GraphicsThreads.invokeLater(new Runnable() {
			public void run() {
				// save the bounds
				if (BoundsTracker.this.frame.isShowing()) {
					BoundsTracker.this.frame.loadBounds();
				}
			}
		});
	}
}
