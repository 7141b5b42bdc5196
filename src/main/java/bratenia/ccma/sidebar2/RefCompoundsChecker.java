/*
 * Runs on its own named thread to recompute whether reference compounds can be updated, then
 * passes the result to the owning listener's SidebarController.
 */
package bratenia.ccma.sidebar2;

import bratenia.ccma.compoundset.store.ReferenceUuids;
import bratenia.util.command.NamedThread;

class RefCompoundsChecker extends NamedThread
{
	final RefCompoundsListener owner;


	/* Constructor */
		
	RefCompoundsChecker(RefCompoundsListener owner, String name)
	{
		super(name);
		this.owner = owner;
	}
	
	
	/* Overidden methods */
	
	@Override
	public void run()
	{
		// Uses the same rule as the controller's initial value; the setter applies the result
		// through runOnUiThread.
		owner.controller.setCanUpdateRefCompounds(!ReferenceUuids.isSupported());
	}
}
