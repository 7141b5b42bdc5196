package bratenia.ccma.d.a.actions.compoundset;

import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.compoundset2.ListCompoundSet;
import bratenia.ccma.libman.LibmanModule;
import bratenia.ccma.libman.Messages;
import bratenia.util.command.Command;
import bratenia.util.command.GraphicsThreads;

import com.google.common.collect.Sets;

import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Set;

public class AddToCompoundSetCommand extends CompoundSetChangeCommand {

	/**
	 * Does not modify the CompoundSet directly, it creates a command with only those compounds not
	 * already members of the compound set and then may choose not to execute based on the contents of the
	 * command.
	 */
	public static AddToCompoundSetCommand create(LibmanModule context, ListCompoundSet compoundSet, Set compounds) {
		// All arguments must be non-null and the compound set must hold at least one key.
		if (context == null || compoundSet == null || compounds == null || compounds.isEmpty()) {
			throw new IllegalArgumentException("received null/illegal params");
		}
		// Keys that are already members are dropped, so both undo and the status text count only
		// real additions.
		Set addSet = Sets.newHashSet();
		for (Iterator iter = compounds.iterator(); iter.hasNext();) {
			CompoundKey key = (CompoundKey) iter.next();
			if (!compoundSet.containsMember(key)) {
				addSet.add(key);
			}
		}
		// Passes add true, nullable true and undo tracking false.
		return new AddToCompoundSetCommand(context, compoundSet, addSet, true, true, false);
	}

	private AddToCompoundSetCommand(LibmanModule context, ListCompoundSet compoundSet, Set compounds, boolean add,
			boolean nullable, boolean trackInUndo) {
		super(context, compoundSet, compounds, add, nullable, trackInUndo);
		this.getInt(Messages.editCSAddToUndoMenuName$);
		this.getLong(Messages.editCSAddToRedoMenuName$);
	}

	@Override
	public void run() {

		GraphicsThreads.checkGraphicsThread(true);

		// A command that was silenced earlier does nothing when it runs again.
		if (isSilent()) {
			return;
		}

		if (compounds.isEmpty()) {
			// every compound is already a member: nothing to record, just tell the user
			setSilent(true);
			super.context.getSidePanel().setTextDelayed(
				Messages.printf(Messages.editCSAlreadyContainsStatusMsg$, this.compoundSet.getName()));
		}
		else {
			super.run();
		}
	}

	@Override
	public Command getInverse() {
		// The inverse flips add, so undo removes exactly the keys that this command added.
		return new AddToCompoundSetCommand(context, compoundSet, compounds, !add, false, !isUseLongDescription());
	}

	public static class AddToCompoundSetAction extends DelegatingAction {
		public AddToCompoundSetAction(ActionListener catcher) {
			super(catcher);
			actionCommandKey = "compoundset-addcomp-command";
			name = Messages.editCSAddActionName$;
			iconName = "/graphics/icons/libman/24x24/add.to.compoundset.png";
			applyPending();
		}
	}
}
