/*
 * Shared base for commands that add keys to, or remove keys from, a list compound set. run builds
 * a member set from the current members and applies the change to it. It then stores a new
 * ListCompoundSet with the same UUID and name through the compound set library, and shows a
 * singular or plural status message.
 */
package bratenia.ccma.d.a.actions.compoundset;

import bratenia.ccma.a.c.fade.MessagePanel;
import bratenia.ccma.compoundset2.ListCompoundSet;
import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.libman.LibmanModule;
import bratenia.ccma.libman.Messages;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import java.util.Set;

public abstract class CompoundSetChangeCommand extends SimpleCommand {

	protected final LibmanModule context;
	protected ListCompoundSet compoundSet;
	protected final Set compounds;
	protected final boolean add;
	/**
	 * When true, the constructor accepts a null compoundSet; run still asserts it is non-null, so
	 * it must be set before running.
	 */
	protected final boolean nullable;

	protected CompoundSetChangeCommand(LibmanModule context, ListCompoundSet compoundSet, Set compounds, boolean add, boolean nullable,
			boolean trackInUndo) {
		super(true, true, trackInUndo);

		if (context == null || compounds == null) {
			throw new IllegalArgumentException("received null/illegal params");
		}
		// A null compoundSet passes only when nullable is true.
		if (!nullable && compoundSet == null) {
			throw new IllegalArgumentException();
		}
		this.context = context;
		this.compoundSet = compoundSet;
		this.compounds = compounds;
		this.add = add;
		this.nullable = nullable;
	}

	@Override
	public void run() {
		super.run();
		GraphicsThreads.checkGraphicsThread(true);
		assert (this.compoundSet != null);
		MessagePanel status = this.context.getSidePanel();
		String message = null;
		ListCompoundSet cs = null;
		// Changes are made to a new MemberTreeSet built from the members, not to the collection
		// getMembers() returns.
		Set members = new ListCompoundSet.MemberTreeSet(this.compoundSet.getMembers());
		Set toChange = this.compounds;

		if (this.add) {
			members.addAll(toChange);
			// Exactly one key takes the singular text with only the set name; any other size,
			// including 0, takes the plural text with the count.
			if (toChange.size() == 1) {
				message = Messages.printf(Messages.singular(Messages.editCSAddedStatusMsg$), this.compoundSet.getName());
			}
			else {
				message = Messages.printf(Messages.plural(Messages.editCSAddedStatusMsg$), toChange.size(),
					this.compoundSet.getName());
			}
		}
		else {
			members.removeAll(toChange);
			if (toChange.size() == 1) {
				message = Messages.printf(Messages.singular(Messages.editCSRemovedStatusMsg$), this.compoundSet.getName());
			}
			else {
				message = Messages.printf(Messages.plural(Messages.editCSRemovedStatusMsg$), toChange.size(),
					this.compoundSet.getName());
			}
		}
		// replace the stored set with a copy holding the changed members
		cs = new ListCompoundSet(this.compoundSet.getUuid(), this.compoundSet.getName(), members);
		// The set is replaced by UUID with the rebuilt copy rather than edited in place.
		CompoundLibrary.getCompoundSets().updateSet(cs, "libman.undoable.change");

		// Shown only after the library update, so the message follows the stored change.
		status.setTextDelayed(message);
	}
}
