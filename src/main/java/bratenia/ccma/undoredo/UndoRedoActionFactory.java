/*
 * Maps the undo and redo menu keys to new UndoRedoAction commands bound to this factory, and
 * leaves every other key to FrameController.
 */
package bratenia.ccma.undoredo;

import bratenia.ccma.a.c.window.FrameController;
import bratenia.ccma.application.ModuleId;
import bratenia.util.command.Command;

/**
 * Superclass for any interface which holds undo/redo actions
 */
public abstract class UndoRedoActionFactory extends FrameController {
	
	public UndoRedoActionFactory( ModuleId module ) {
		super( module );
	}

	@Override
	protected Command findMenuAction (String actionCommandKey) {
		Command action;
		
		// Each lookup builds a fresh command, and a null key throws NullPointerException.
		if(actionCommandKey.equals("undo-edit"))
			action = new UndoRedoAction(this, true);
		else if(actionCommandKey.equals("redo-edit"))
			action = new UndoRedoAction(this, false);
		else
			action = super.findMenuAction(actionCommandKey);
		
		return action;
	}
	
}
