/*
 * Keeps the undo and redo actions in step with the model: on each change it enables them and
 * renames them from the factory's undo history.
 */
package bratenia.ccma.undoredo;

import bratenia.ccma.a.c.window.ModelObserver;
import bratenia.util.command.UndoHistory;

/**
 * Holds the undo and redo actions and keeps them in step with the undo history.
 */
public class UndoRedoPanel extends ModelObserver {
	

	public final UndoRedoAction.UndoAction undoAction;
	public final UndoRedoAction.RedoAction redoAction;
	private final UndoRedoActionFactory factory;
	
	public UndoRedoPanel ( UndoRedoActionFactory factory ) {
		super(factory);
		undoAction = new UndoRedoAction.UndoAction(factory);
		redoAction = new UndoRedoAction.RedoAction(factory);
		this.factory = factory;
		assert this.factory != null;
	}

	@Override
	protected void onChange() {
		super.onChange();
		// Both actions stay disabled unless the input controller reports pending input, even when
		// the history has entries. Unlike updateLabel, the next lines need a non-null history.
		boolean enabled = factory.getInputController().hasPendingInput();
		UndoHistory history = factory.getTaskRunner().getUndoHistory();		
		undoAction.setEnabled(enabled && history.peekUndo() != null);
		redoAction.setEnabled(enabled && history.peekRedo() != null);
		undoAction.updateLabel(history);
		redoAction.updateLabel(history);
	}
}
