/*
 * Shows the help documentation. run() opens a delay dialog, then opens the module's support page
 * in a browser when that URI is reachable, and otherwise opens a local PDF, closing the dialog at
 * the end. The local PDF path is computed once per class from the program directory, and a
 * preference can replace it. The delayDialog field is shared by run() and showCantOpenDialog(),
 * which closes it before showing a warning. HelpAction is the toolbar action that triggers the
 * command.
 */
package bratenia.ccma.application.actions;

import bratenia.ccma.a.c.window.FrameController;
import bratenia.ccma.a.c.window.ModuleFrame;
import bratenia.ccma.application.ActivationText;
import bratenia.ccma.application.AppPaths;
import bratenia.ccma.application.AppUrls;
import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.launcher.ModuleLauncher;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.delaydialog.DelayDialog;
import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.swing.LoggedOptionPane;
import bratenia.ccma.ui.swing.MessagePane;
import bratenia.util.GuiUtils;
import bratenia.util.OperatingSystem;
import bratenia.util.Strings;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;
import bratenia.util.log.Log;

import java.awt.event.ActionListener;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JOptionPane;

public final class HelpCommand extends SimpleCommand {

	// ==========================================================================
	// = Fields
	// ==========================================================================

	private static final Path helpFilePath =	//
		Paths.get("Documentation/Vendor NMR Suite.pdf");

	/**
	 * Computed once when the class loads; because defaultHelpPath() throws on OTHER, class
	 * initialization fails on that operating system.
	 */
	private static final Path localHelpPath;
	static {
		localHelpPath = defaultHelpPath();
	}

	private final ModuleId module;
	/**
	 * Starts as the NULL_DIALOG placeholder rather than null, so the close() calls in run() and
	 * showCantOpenDialog() always have an object to call.
	 */
	private DelayDialog delayDialog;

	// ==========================================================================
	// = Methods
	// ==========================================================================

	public HelpCommand(ModuleId module) {
		super(false, false);

		delayDialog = DelayDialog.NULL_DIALOG;
		this.module = module;
	}

	@Override
	public void run() {
		super.run();
		try {
			String iconPath = "/graphics/icons/common/48x48/help.png";
			// With no focused editor, the delay dialog has no owner; otherwise that editor's frame
			// owns it and it offers no cancel option.
			FrameController controller = ModuleLauncher.getInstance().getFocusedEditor();
			if (controller == null) {
				delayDialog = DelayDialog.show(ActivationText.helpCommandDelayDialogText$, null, iconPath);

			} else {
				delayDialog = DelayDialog.show(ActivationText.helpCommandDelayDialogText$, controller.createFrame(), DelayDialog.CancelOption.NONE,
					false, iconPath);
			}

			// Reachability picks the route: a reachable support URI opens in the browser, and
			// anything else falls through to the local file.
			if (GuiUtils.isReachable(remoteHelpUri())) {
				openRemoteHelp();

			} else {
				Log.log("REMOTE help was unavailable: " + remoteHelpUri());
				openLocalHelp();
			}

		} finally {
			// Closing in finally keeps the delay dialog from staying open when opening help
			// throws, for example the RuntimeException from verifyLocalHelp.
			delayDialog.close();
		}

		Log.logBlankLine();
	}

	/**
	 * Builds the support URI for this module. Because Throwable is caught, a malformed URL is
	 * logged and yields null instead of throwing.
	 */
	private URI remoteHelpUri() {
		// a module without its own support URL falls back to the default one
		String url = AppUrls.getSupportUrl(module);
		if (url == null)
			url = "http://www.vendor.example/support/nmrsuite/7.7";
		URI uri = null;
		try {
			uri = new URI(url);
		} catch (Throwable t) {
			Log.logWithCause("Error forming URI", t);
		}
		return uri;
	}

	// ----------------------------------------------------------------------
	private void openRemoteHelp() {
		GraphicsThreads.checkGraphicsThread(false);

		URI uri = remoteHelpUri();

		Log.log("Launching REMOTE help documentation...");
		// A failed browser launch shows the warning dialog; only a successful one goes on to check
		// the local file.
		if (!UiHelper.openInBrowser(uri)) {
			showCantOpenDialog();

		} else {
			verifyLocalHelp();
		}
	}

	/**
	 * The hardcoded path is used when the preference holds the marker text or is blank; otherwise
	 * the preference value is made absolute. For example, docs/help.pdf resolves against the
	 * current working directory.
	 */
	private Path getLocalHelpPath() {
		Path path = localHelpPath;
		String override = Prefs.getString("help.override.local.file");
		if (!"** use hardcoded default **".equals(override)) {
			if (!Strings.isBlank(override)) {
				path = Paths.get(override).toAbsolutePath();
			}
		}
		return path;
	}

	private void openLocalHelp() {
		GraphicsThreads.checkGraphicsThread(false);

		Path path = getLocalHelpPath();

		Log.log("Launching LOCAL help documentation...");
		// A file that can't be opened gets the same warning as a failed browser launch.
		if (!GuiUtils.openFile(path)) {
			showCantOpenDialog();
		}
	}

	// -------------------------------------------------------------------------
	private void showCantOpenDialog() {
		// Closed here before the warning is shown, and closed again by run()'s finally block after
		// this returns.
		delayDialog.close();

		ModuleFrame frame = null;
		FrameController controller = ModuleLauncher.getInstance().getFocusedEditor();
		if (controller != null) {
			frame = controller.createFrame();
		}

		MessagePane pane = new MessagePane();
		// The support URL is passed as both format arguments of the message template.
		pane.setText(ActivationText.printf(ActivationText.helpCommandCantOpenDialogText$,
			"http://www.vendor.example/support/nmrsuite/7.7", "http://www.vendor.example/support/nmrsuite/7.7"));
		// The owner frame stays null when no editor has focus.
		LoggedOptionPane.message(frame, pane, ActivationText.helpCommandCantOpenDialogTitle$, JOptionPane.WARNING_MESSAGE);
	}

	// only the default local help location is checked, and only when BuildInfo.isObfuscated() holds
	private void verifyLocalHelp() {
		// Any preference value other than the marker means the hardcoded path is not the one in
		// use, so it is not checked. A missing default file throws, and run()'s finally block
		// still closes the dialog.
		boolean SKIP = ! Prefs.getString("help.override.local.file").equals("** use hardcoded default **");
		if (SKIP || !BuildInfo.isObfuscated()) return;

		if (!Files.exists(localHelpPath)) {
			throw new RuntimeException("missing local help file: " + localHelpPath);
		}
		Log.log("Verified LOCAL help at: " + localHelpPath);
	}

	// -------------------------------------------------------------------------
	private static Path defaultHelpPath() {
		Path path = null;
		// Each listed operating system uses the same rule, locating the help file under the parent
		// of the program directory; OTHER has no rule and throws UnsupportedOperationException.
		switch(OperatingSystem.getCurrent()) {
			case MAC:
			case LINUX:
			case WINDOWS:
			case SOLARIS: {
				Path parent = AppPaths.getProgramDir().getParent();
				path = (parent == null) ? AppPaths.getProgramDir() : parent.resolve(helpFilePath);
				break;
			}
			case OTHER: {
				throw new UnsupportedOperationException();
			}
		}
		assert path != null;
		return path;
	}

	// ==========================================================================
	// = toolbar button
	// ==========================================================================

	public static class HelpAction extends DelegatingAction {

		// -------------------------------------------------------------------------
		public HelpAction(ActionListener listener) {
			super(listener);

			// Unlike the module actions, the name and tooltip are fixed texts, and the keyboard
			// accelerator is parsed from the localized hot-key text.
			name = ActivationText.helpCommandHelpActionName$;
			actionCommandKey = "help-command";
			acceleratorKey = GuiUtils.getKeyStroke(ActivationText.helpCommandHelpActionHotKey$);
			description = ActivationText.helpCommandHelpActionToolTip$;
			iconName = "/graphics/icons/common/24x24/help.png";

			applyPending();
		}
	}
}
