/*
 * Opens a customizer window for each compound key in a set. Each compound is loaded from the
 * shared CompoundLibrary, and a window is scheduled through ModuleLauncher with the compound as
 * its launch parameter. The work sits between the sidebar's beginOperation and endOperation calls,
 * keyed by the class name. Keys missing from the library, and keys reached after the launcher
 * stops accepting customizers, are not counted as opened. Their number is reported in one warning
 * dialog unless the command has gone silent.
 */
package bratenia.ccma.d.a.actions;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.launcher.ModuleLauncher;
import bratenia.ccma.application.actions.CustomizerWindow;
import bratenia.ccma.application.launcher.params.LaunchParams;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.swing.LoggedOptionPane;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.library.task.LibraryDbErrorTask;
import bratenia.ccma.libman.LibManWindow;
import bratenia.ccma.libman.LibmanModule;
import bratenia.ccma.libman.Messages;
import bratenia.ccma.sidebar2.SidebarController;
import bratenia.util.GuiUtils;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import com.google.common.collect.ImmutableMap;

import java.awt.event.ActionListener;
import java.util.Set;

import javax.swing.JOptionPane;

public class SendToCompoundBuilderCommand extends SimpleCommand {

	private final LibmanModule context;
	private Set compounds;

	public SendToCompoundBuilderCommand(LibmanModule context, Set compounds) {
		super(false, false);
		if (context == null || compounds == null) {
			throw new IllegalArgumentException("received null parameter");
		}

		// Rejecting an empty set means run always has at least one key, so errorCount starts from
		// a positive size.
		if (compounds.isEmpty()) {
			throw new IllegalArgumentException("received empty map");
		}

		this.context = context;
		this.compounds = compounds;
	}

	@Override
	public void run() {
		super.run();

		GraphicsThreads.checkGraphicsThread(false);

		SidebarController sidebar = this.context.getModel();
		LibManWindow parent = this.context.getLibManWindow();
		ModuleLauncher ml = ModuleLauncher.getInstance();

		CompoundLibrary comps = CompoundLibrary.getInstance();

		// Counts only windows scheduled while the launcher still accepted a customizer; the set
		// size minus this becomes the warning count.
		int opened = 0;
		String name = getClass().getName();
		try {
			sidebar.beginOperation(name);

			// While set, the next compound is still tried even though the launcher
			// reports that no customizer can be launched.
			boolean limitToOne = !ml.canLaunch(ModuleId.CUSTOMIZER);

			if (!isSilent()) {

				// Trace with the launcher accepting at first: a key is scheduled and counted. If
				// the launcher now refuses, limitToOne turns true, so the next key is still
				// scheduled but not counted. limitToOne then drops to false, and the key after
				// that breaks the loop.
				for (CompoundKey key : (Set<CompoundKey>) this.compounds) {

					boolean launchable = ml.canLaunch(ModuleId.CUSTOMIZER);

					if (!limitToOne && !launchable) {
						break;
					}

					// A missing key gets no message of its own here, but it still adds one to
					// errorCount below.
					if (!comps.containsCompound(key)) {
						continue;
					}

					Compound c = comps.loadCompound(key);
					// Going silent also suppresses the warning dialog below, so the submitted
					// LibraryDbErrorTask is the only report of this failure.
					if (c == null) {
						// the library could not be read
						setSilent(true);
						this.context.submit(new LibraryDbErrorTask(this.context), false);
						break;
					}
					LaunchParams params = new LaunchParams(ImmutableMap.of("compound.model", c));
					CustomizerWindow cw = new CustomizerWindow(params);
					ModuleLauncher.setTaskScheduled(cw, true);

					if (launchable) {
						opened++;
					}

					limitToOne = !limitToOne && !ml.canLaunch(ModuleId.CUSTOMIZER);
				}

				assert this.compounds.size() == opened || !ml.canLaunch(ModuleId.CUSTOMIZER);
			}

			int errorCount = this.compounds.size() - opened;

			if (!isSilent() && errorCount > 0) {
				// With one error the singular text is used as is; otherwise the plural text is
				// formatted with the count, e.g. 3 keys with 1 opened gives 2.
				LoggedOptionPane.message(parent,
					errorCount == 1
						? Messages.singular(Messages.sendToCompoundBuilderErrorDialogText$)
						: Messages.printf(Messages.plural(Messages.sendToCompoundBuilderErrorDialogText$), errorCount),
					Messages.sendToCompoundBuilderErrorDialogTitle$, JOptionPane.WARNING_MESSAGE);
			}
		}
		finally {
			// In finally, so the operation is ended even when loading or launching throws.
			sidebar.endOperation(name);
		}
	}

	public static class SendToCompoundBuilderAction extends DelegatingAction {

		public SendToCompoundBuilderAction(ActionListener delegate) {
			super(delegate);
			name = Messages.sendToCompoundBuilderActionName$;
			acceleratorKey = GuiUtils.getKeyStroke(Messages.sendToCompoundBuilderActionHotKey$);
			actionCommandKey = "switch-to-compound-builder-command";
			iconName = "/graphics/icons/libman/24x24/send.to.compound.builder.png";
			applyPending();
		}
	}
}
