package bratenia.ccma.ui.compoundset;

import bratenia.ccma.a.c.window.FrameController;
import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.compoundset.store.SetLibraryListener;
import bratenia.ccma.compoundset2.CompoundSet;

import java.util.UUID;

/**
 * Reports the compound sets that change in the library - added, removed or changed - by their
 * UUIDs, from the time its module is shown until {@link #stop()}.
 */
public abstract class CompoundSetListener {

	private SetLibraryListener libraryListener;
	/**
	 * Set by stop. It keeps a start that comes after stop from registering a listener.
	 */
	private boolean stopped = false;

	/**
	 * @param context the module whose showing starts the listening
	 */
	public CompoundSetListener(FrameController context) {
		context.runWhenShown(new Runnable() {
			@Override
			public void run() {
				start();
			}
		});
	}

	/**
	 * Called on the graphics thread with the UUIDs of changed sets.
	 */
	public abstract void onSetsChanged(UUID... uuids);

	/**
	 * Synchronized with stop, so a start and a stop on different threads cannot leave a listener
	 * registered after stop.
	 */
	private synchronized void start() {
		if (stopped) {
			return;
		}
		libraryListener = new SetLibraryListener() {
			@Override
			public void onSetAdded(CompoundSet set, String description) {
				onSetsChanged(set.getUuid());
			}

			@Override
			public void onSetRemoved(CompoundSet set, String description) {
				onSetsChanged(set.getUuid());
			}

			@Override
			public void onSetChanged(CompoundSet set, String description) {
				onSetsChanged(set.getUuid());
			}
		};
		CompoundLibrary.getCompoundSets().addListener(libraryListener);
	}

	/**
	 * Stops the reports.
	 */
	public synchronized void stop() {
		stopped = true;
		// Null if listening never started or was already stopped, so stop may be called again
		// safely.
		if (libraryListener != null) {
			CompoundLibrary.getCompoundSets().removeListener(libraryListener);
			libraryListener = null;
		}
	}
}
