package bratenia.ccma.tableui;

import bratenia.ccma.compoundset.store.CompoundIndex;
import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.compoundset.store.Compoundlet;
import bratenia.ccma.compoundset.store.IndexListener;
import bratenia.ccma.compoundset.store.NoOpIndexListener;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.libman.LibmanModule;
import bratenia.ccma.ui.compoundset.CompoundSetListener;

/**
 * Abstract class that reports set changes whenever the compound index changes.
 */
public abstract class SetWatchingPanel extends CompoundSetListener {

	private IndexListener listener;

	private boolean pendingChange = false;

	/**
	 * Creates an object.
	 * @param context {@link LibmanModule} the controlling module for this panel
	 */
	public SetWatchingPanel(LibmanModule context) {
		super(context);
		// Registration waits until the module is shown, so a panel stopped before then calls
		// unregister with a null listener.
		context.runWhenShown(new Runnable() {
			@Override
			public void run() {
				register();
			}
		});
	}

	/**
	 * Removes any listeners and performs additional clean up work.
	 */
	@Override
	public void stop() {
		unregister();
		super.stop();
	}

	/**
	 * Registers listeners for when a set's data changes.
	 */
	private void register() {
		CompoundIndex index = CompoundLibrary.getIndex();
		listener = new NoOpIndexListener() {
			@Override
			public void onCompoundRemoved(Compoundlet compound, String set, boolean isActive) {
				// While the index is active, changes are only flagged; one refresh fires when it
				// turns inactive, so a batch of edits gives a single update.
				if (! isActive) {
					// Every change is reported against the set of all compounds, whatever set held
					// the compound.
					onSetsChanged(CompoundSet.ALL.getUuid());
				} else {
					pendingChange = true;
				}
			}

			@Override
			public void onCompoundAdded(Compoundlet compound, String set, boolean isActive) {
				if (! isActive) {
					onSetsChanged(CompoundSet.ALL.getUuid());
				} else {
					pendingChange = true;
				}
			}

			@Override
			public void onActiveChanged(boolean active) {
				// The flag is cleared before notifying, so each pending batch triggers at most one
				// refresh.
				if (! active && pendingChange) {
					pendingChange = false;
					onSetsChanged(CompoundSet.ALL.getUuid());
				}
			}
		};
		index.addListener(listener);
	}

	/**
	 * Removes any index listeners for this object.
	 */
	private void unregister() {
		CompoundIndex index = CompoundLibrary.getIndex();
		index.removeListener(listener);
	}
}
