/*
 * Wires undo and redo into the menus: an UndoRedoAction command performs one undo or redo on the
 * factory's CommandInvoker, while UndoAction and RedoAction hold the button name, icon, command
 * key and accelerator. Their command keys match the ones UndoRedoActionFactory.findMenuAction
 * turns into commands, and updateLabel renames each button from the top of the UndoHistory.
 */
package bratenia.ccma.undoredo;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.ui.KeyStrokeSuppressor;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.util.GuiUtils;
import bratenia.util.command.CommandInvoker;
import bratenia.util.command.SimpleCommand;
import bratenia.util.command.UndoHistory;

import java.awt.event.ActionListener;

import javax.swing.KeyStroke;

/**
 * Command that undoes or redoes the last edit.
 *
 */
public class UndoRedoAction extends SimpleCommand {
	private static final KeyStroke undoHotKey = GuiUtils.getKeyStroke( CommonMessages.undoRedoUndoActionHotKey$ ); 
	private static final KeyStroke redoHotKey = GuiUtils.getKeyStroke( CommonMessages.undoRedoRedoActionHotKey$);
	
	private final UndoRedoActionFactory factory; 
	
	/**
	 * isUndo is stored in the long-description flag, which run and the hotkey choice read back:
	 * true means undo, false means redo. The matching hotkey stays suppressed from here until run
	 * finishes.
	 */
	public UndoRedoAction(UndoRedoActionFactory factory, boolean isUndo) {
		super(false, false);

		if (factory == null) {
			throw new IllegalArgumentException();
		}		
		this.factory = factory;
		
		setUseLongDescription(isUndo);
		
		getInt(CommonMessages.undoRedoUndoActionName$);
		getLong(CommonMessages.undoRedoRedoActionName$);

		if( isUseLongDescription() ) {
			KeyStrokeSuppressor.suppressKeyStroke( undoHotKey);
		} else {
			KeyStrokeSuppressor.suppressKeyStroke( redoHotKey);
		}
	}

	
	/**
	 * Performs an undo or a redo, depending on how this action was created.
	 */
	@Override
	public void run() {
		// The finally block releases the hotkey even when undo or redo throws.
		try {
			super.run();
			CommandInvoker invoker = factory.getTaskRunner();
			if( isUseLongDescription()) {
				invoker.undo();
			} else {
				invoker.redo();
			}
		} finally {
			if( isUseLongDescription()) {
				KeyStrokeSuppressor.unsuppressKeyStroke( undoHotKey);
			} else {
				KeyStrokeSuppressor.unsuppressKeyStroke( redoHotKey);
			}
		}
	}

	public static  class UndoAction extends DelegatingAction {
		public UndoAction (  ActionListener delegate ) {
			super( delegate);
			name = CommonMessages.undoRedoUndoActionName$;
			iconName = "/graphics/icons/common/24x24/undo.png";
			actionCommandKey = "undo-edit";
			acceleratorKey = undoHotKey;	
			// The pending name, icon, key and accelerator take effect only through applyPending;
			// the action starts disabled until UndoRedoPanel.onChange enables it.
			applyPending();			
			setEnabled( false);
		}
		
		/**
		 * Falls back to the default name when the history is null, has nothing to undo, or the top
		 * entry has no description.
		 */
		public void updateLabel( UndoHistory history) {
			name = null;
			if( history != null && history.peekUndo() != null) {
				name = history.peekUndo().getDescription();
			} 
			
			if( name == null) {
				name = CommonMessages.undoRedoUndoActionName$;
			} 
			applyPending();
		}
	}
	
	public static class RedoAction extends DelegatingAction {
		public RedoAction ( ActionListener delegate ) {
			super( delegate);
			name = CommonMessages.undoRedoRedoActionName$;
			iconName = "/graphics/icons/common/24x24/redo.png";
			actionCommandKey = "redo-edit";
			acceleratorKey = redoHotKey;	
			applyPending();
			setEnabled( false);
		}
		
		/**
		 * Works like UndoAction.updateLabel, but reads the redo side of the history.
		 */
		public void updateLabel( UndoHistory history) {
			name = null;
			if( history != null && history.peekRedo() != null) {
				name = history.peekRedo().getDescription();
			} 
			
			if( name == null) {
				name = CommonMessages.undoRedoRedoActionName$;
			}
			applyPending();
		}
	}
	
	
}
