/*
 * Launches a new RefEditorWindow from run after the GraphicsThreads check. The nested action's
 * label is formatted with the REFEDITOR module name.
 */
package bratenia.ccma.d.a.actions;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.actions.RefEditorWindow;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.libman.Messages;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import java.awt.event.ActionListener;

public final class ShowRefEditorCommand extends SimpleCommand {

	public ShowRefEditorCommand() {
		super(true, false);
	}

	@Override
	public void run() {
		super.run();
		GraphicsThreads.checkGraphicsThread(true);
		new RefEditorWindow().launch();
	}

	public static class ShowRefEditorAction extends DelegatingAction {
		public ShowRefEditorAction(ActionListener delegate) {
			super(delegate);
			// The label is a format taking the name from ModuleId, so it always shows that
			// module's current name.
			this.name = Messages.printf(Messages.showRefEditorActonName$, ModuleId.REFEDITOR.getModuleName());
			this.actionCommandKey = "show-refeditor-command";
			this.iconName = "/graphics/icons/libman/24x24/refeditor.png";
			applyPending();
		}
	}
}
