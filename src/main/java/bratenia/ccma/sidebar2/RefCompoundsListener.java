/*
 * Listens to the compound index. It starts a new checker thread when a compound is added or
 * removed outside of loading, or when the active state turns false.
 */
package bratenia.ccma.sidebar2;

import bratenia.ccma.compoundset.store.Compoundlet;
import bratenia.ccma.compoundset.store.NoOpIndexListener;

class RefCompoundsListener extends NoOpIndexListener
{
	final SidebarController controller;

	
	/* Constructor */
	
	RefCompoundsListener(SidebarController controller)
	{
		this.controller = controller;
		
	}
	
	
	/* Overidden methods */
	
	@Override
	public void onCompoundAdded(Compoundlet compoundlet, String library, boolean isLoading)
	{
		if (!isLoading)
			startCanUpdateCheck();
	}

	@Override
	public void onCompoundRemoved(Compoundlet compoundlet, String library, boolean isLoading)
	{
		if (!isLoading)
			startCanUpdateCheck();
	}

	@Override
	public void onActiveChanged(boolean b)
	{
		if (!b)
			startCanUpdateCheck();
	}
	
	
	/* Private methods */
	
	private void startCanUpdateCheck()
	{
		// Each event starts a new thread, so several checks may run at once. The controller's
		// setter notifies only when the value differs from the current one.
		new RefCompoundsChecker(this, "canUpdateRefCompoundsChecker").start();
	}
}
