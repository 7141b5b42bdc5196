/*
 * Pairs a ClosingTask built on the given LibmanModule with a DelegatingAction that carries a
 * label, command key and icon and passes its events to a delegate listener.
 */
package bratenia.ccma.d.a.actions;

import bratenia.ccma.a.c.window.ClosingTask;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.libman.LibmanModule;
import bratenia.ccma.libman.Messages;

import java.awt.event.ActionListener;

public final class ExitLibManCommand extends ClosingTask {

	public ExitLibManCommand(LibmanModule module) {
		super(module);
	}

	public static class ExitLibManAction extends DelegatingAction {
		public ExitLibManAction(ActionListener delegate) {
			super(delegate);
			name = Messages.exitLibManActionName$;
			actionCommandKey = "close-libman-command";
			iconName = "/graphics/icons/common/24x24/exit.png";
			// Called after the fields are set, so it sees their final values.
			applyPending();
		}
	}
}
