/*
 * Stores a compound set carrying a new name under its UUID, after keeping the library's current
 * version of that set as a snapshot. The inverse is another rename that stores the snapshot, so
 * running it puts the previous version back.
 */
package bratenia.ccma.d.a.actions.compoundset;

import bratenia.ccma.a.c.window.FrameController;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.compoundset.store.CompoundSetLibrary;
import bratenia.ccma.libman.Messages;
import bratenia.util.command.Command;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import com.google.common.base.Preconditions;

public final class RenameCompoundSetCommand extends SimpleCommand {

	private final FrameController table;
	private final CompoundSet compoundSet; // the set carrying the new name
	private CompoundSet snapshot; // the stored set as it was before this rename

	public RenameCompoundSetCommand(FrameController table, CompoundSet compoundSet) {
		this(table, compoundSet, false);
	}

	private RenameCompoundSetCommand(FrameController table, CompoundSet compoundSet, boolean trackInUndo) {
		super(true, true, trackInUndo);

		Preconditions.checkNotNull(table);
		Preconditions.checkNotNull(compoundSet);

		this.getInt(Messages.renameCSUndoMenuName$);
		this.getLong(Messages.renameCSRedoMenuName$);
		this.table = table;
		this.compoundSet = compoundSet;
	}

	@Override
	public void run() {
		super.run();
		GraphicsThreads.checkGraphicsThread(true);
		CompoundSetLibrary comps = CompoundLibrary.getCompoundSets();
		// Read before updateSet, so it holds the old version. Before run it is null, and
		// getInverse would then fail the constructor's null check.
		this.snapshot = comps.getSet(this.compoundSet.getUuid());
		comps.updateSet(this.compoundSet, "libman.undoable.change");
	}

	@Override
	public Command getInverse() {
		// The inverse's own run snapshots the renamed set, so its inverse renames forward again.
		return new RenameCompoundSetCommand(this.table, this.snapshot, !this.isUseLongDescription());
	}
}
