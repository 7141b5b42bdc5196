/*
 * Selects every row of the module's compound set table. run does not select directly: it wraps the
 * selectAll call in a second command and submits that to the module.
 */
package bratenia.ccma.d.a.actions;

import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.a.b.columns.ConfigurableTable;
import bratenia.ccma.libman.LibmanModule;
import bratenia.ccma.libman.Messages;
import bratenia.ccma.d.compoundset.CompoundSetTable;
import bratenia.util.GuiUtils;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import java.awt.event.ActionListener;

/**
 * Command to select (highlight) all compounds.
 */
public final class SelectAllCompoundsCommand extends SimpleCommand {

	private final LibmanModule context;

	public SelectAllCompoundsCommand(LibmanModule context) {
		super(true, false);
		if (context == null) {
			throw new IllegalArgumentException();
		}
		this.context = context;
	}

	@Override
	public void run() {
		GraphicsThreads.checkGraphicsThread(true);
		super.run();

		// Kept as a final local so the anonymous command can reach it when it runs.
		final CompoundSetTable table = this.context.getCompoundSetTable();
		SimpleCommand selectCommand = new SimpleCommand(true, false) {
			@Override
			public void run() {
				// The base run comes first, as in the outer command, before the table is touched.
				super.run();
				((ConfigurableTable) table).selectAll();
			}
		};
		// The rows change only when the module executes this submitted command, not in the outer
		// run itself.
		this.context.submit(selectCommand, false);
	}

	public static class SelectAllAction extends DelegatingAction {
		public SelectAllAction(ActionListener delegate) {
			super(delegate);
			name = Messages.selectAllActionName$;
			acceleratorKey = GuiUtils.getKeyStroke(Messages.selectAllActionHotKey$);
			actionCommandKey = "select-all-compounds";
			iconName = "/graphics/icons/common/24x24/select.all.png";
			applyPending();
		}
	}
}
