/*
 * Provides a welcome dialog that is gated by a boolean preference. When the FileOpener has a
 * primary file in the welcome directory and the document has no file yet, it offers Yes/No to open
 * that file; otherwise it shows a single OK button. showIfEnabled shows the dialog, saves the
 * "don't show" checkbox back into the preference, and on acceptance calls FileOpener.open. That
 * method queues three commands on the frame: build and submit the open task, apply an overlay from
 * the secondary file, then assign the document a file under the user's home directory. The later
 * commands read the open task through a shared one-element array.
 */
package bratenia.ccma.dialog2;

import bratenia.ccma.application.AppPaths;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.desktop.IconLoader;
import bratenia.ccma.document.command.AutosaveController;
import bratenia.ccma.document.command.DocumentState;
import bratenia.ccma.document.command.OpenCommand;
import bratenia.ccma.overlay2.OverlayAction;
import bratenia.ccma.overlay2.OverlayContext;
import bratenia.ccma.a.c.window.FrameController;
import bratenia.ccma.buttondialog.ButtonDialog;
import bratenia.ccma.buttondialog.ButtonType;
import bratenia.ccma.ui.swing.MessagePane;
import bratenia.ccma.app.base.ui.swing.layout.BorderPanel;
import bratenia.util.Strings;
import bratenia.util.command.Command;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;
import bratenia.util.file.PathUtil;
import bratenia.util.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class WelcomeDialog extends ButtonDialog {
	
	public static abstract class FileOpener {
		private final String name;
		private final Path primaryPath;
		private final Path secondaryPath;
		
		public FileOpener(final String name, final String primaryFilename, final String secondaryFilename) {
			Preconditions.checkNotNull(name);
			Preconditions.checkArgument(!Strings.isBlank(name));
			Preconditions.checkNotNull(primaryFilename);
			Preconditions.checkArgument(!Strings.isBlank(primaryFilename));
			
			this.name = name;
			this.primaryPath = resolvePath(primaryFilename);
			// A blank secondary filename leaves secondaryPath null, which the overlay step checks
			// before using it.
			this.secondaryPath = resolvePath(secondaryFilename);
		}

		public final boolean hasPrimaryPath() { return primaryPath != null; }
		public final String getName() { return name; }

		public final void open(final FrameController frame) {
			assert primaryPath != null;

			// Open the primary document.
			final Command[] result = new Command[] { null };
			// Creates the open task with a globals map binding "opened.file" to the primary path,
			// stores it in result[0] for the two later commands, and submits it.
			frame.submit(new SimpleCommand(true, false) {
				@SuppressWarnings("unchecked")
				@Override
				public void run() {
					ImmutableMap<Object,Object> globals = 
							ImmutableMap.of((Object) "opened.file", (Object) primaryPath);

					result[0] = createTask(frame, globals);
					if (result != null) {
						frame.submit(result[0], false);
					}
				}
			}, true);

			// Applies the secondary file as an overlay only when there is one, the open task is
			// not silent, and the frame is an OverlayContext.
			frame.submit(new SimpleCommand(false, false) {
				@Override
				public void run() {
					if (secondaryPath != null && !result[0].isSilent() && frame instanceof OverlayContext) {
						frame.submit(new OverlayAction((OverlayContext) frame, secondaryPath), true);
					}
				}
			}, false);

			// Give the opened document a file in the user's home directory
			// named after the primary file
			final Path path = Paths.get(System.getProperty("user.home"))
					.resolve(PathUtil.getBaseName(primaryPath));
			// The file is built before the command runs, so it always takes the primary file's
			// base name under the home directory, not the welcome directory.
			final DocumentState.DocumentFile file = new DocumentState.DocumentFile(path, false);

			frame.submit(new SimpleCommand(true, false) {
				@Override
				public void run() {
					// Skipped when the open task is silent, so no file is assigned to a document
					// that was not opened.
					if (!result[0].isSilent() && frame instanceof AutosaveController) {
						((AutosaveController) frame).isVisible().setFile(file);
					}
				}
			}, false);
		}

		protected abstract OpenCommand createTask(FrameController controller, Map state);
		
		/**
		 * Non-blank filenames resolve against the welcome directory; otherwise the result is null,
		 * which hasPrimaryPath reports for the primary path.
		 */
		private static Path resolvePath(final String filename) {
			Path result = null;
			if(!Strings.isBlank(filename)) {
				Path welcomeDir = AppPaths.getWelcomeDir();
				result = welcomeDir.resolve(filename);
			}
			return result;
		}
	}

	private final AutosaveController document;
	private final JCheckBox dontShowCheckBox;

	private final MessagePane messageView = new MessagePane();
	private final String prefKey;
	private final String message;
	private final FileOpener opener;


	/**
	 * The opener is not checked and may be null; the dialog then shows only OK and opens nothing.
	 */
	public WelcomeDialog(final AutosaveController document, final String message, final FileOpener opener, final String prefKey) {
		super();
		dontShowCheckBox = new JCheckBox(CommonMessages.welcomeDialogDontShowCheckbox$);
		
		// Verify preconditions
		Preconditions.checkNotNull(document);
		Preconditions.checkArgument(Prefs.isKnown(prefKey));
		Preconditions.checkArgument(!Strings.isBlank(message));
		
		this.document = document;
		this.prefKey = prefKey;
		this.message = message.trim();
		this.opener = opener;

		// Add the Don't Show This Again
		addButton(dontShowCheckBox, ButtonType.CUSTOM_LEFT);
		// The checkbox is added before initializeDialog2 so that it sits on the left of the button
		// row.
		initializeDialog2(document.getPopupMenu(), true);

		// Create a runnable to verify the window is the correct size after the
		// window is shown
		runWhenShown(new Runnable() {
			@Override
			public void run() {
				// This workaround detects whether or not the component uses
				// the correct amount of space. If it does not, the dialog
				// is packed again.
				if ( !messageView.getSize().equals( messageView.getPreferredSize() ) ) {
					// After showing, the dialog is packed again if the message view did not get
					// its preferred size.
					getDialog().pack();

					Log.log( "Fixed Bug 4409." );
				}

			}
		});
	}

	@Override
	protected void cleanup() {
		super.cleanup();
	}

	@Override
	protected JComponent createContent() {
		setTitle2(CommonMessages.printf(CommonMessages.welcomeDialogTitle$, document.getModuleType().getModuleName()));

		JLabel iconComponent = new JLabel(IconLoader.getModuleIcon(document.getModuleType()));
		iconComponent.setVerticalAlignment(SwingConstants.TOP);

		// Add padding around the components
		iconComponent.setBorder(BorderFactory.createEmptyBorder(5, 7, 0, 15));
		messageView.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));


		// The preference means "show", so the checkbox is its inverse: true preference gives an
		// unchecked box.
		dontShowCheckBox.setSelected(!Prefs.getBoolean(prefKey));
		getHeaderLabel().setVisible(false);

		return new BorderPanel(messageView, null, null, null, iconComponent);
	}

	@Override
	protected JComponent getInitialFocus() {
		// In OK-only mode the OK button is hidden and the Cancel button carries the OK label, so
		// focus falls to it.
		return getOkButton().isVisible() ? getOkButton() : getCancelButton();
	}

	/**
	 * Openable needs an opener, a resolved primary path, and a document that has no file yet.
	 */
	protected boolean isOpenable(final AutosaveController doc) {
		return opener != null
				&& opener.hasPrimaryPath()
				&& doc.isVisible().getFile() == null;
	}

	private void setUpButtonsAndMessage() {
		if(isOpenable(document)) {
			getOkButton().setText(CommonMessages.welcomeDialogYesButton$);
			getCancelButton().setText(CommonMessages.welcomeDialogNoButton$);
			getCancelButton().setVisible(true);
			// The message is a format string; the opener's name fills its argument here, and an
			// empty string fills it in OK-only mode.
			messageView.setText(Strings.format(message, new Object[] { opener.getName() }));
		}
		else {
			getOkButton().setVisible(false);
			getCancelButton().setText(CommonMessages.welcomeDialogOKButton$);
			messageView.setText(Strings.format(message, new Object[] { "" }));
		}
	}

	@Override
	public final void show() {
		GraphicsThreads.checkGraphicsThread(false);
		// Buttons and message are configured on the graphics thread before super.show displays
		// them.
		GraphicsThreads.runOnGraphicsThread(new Runnable() {
			@Override
			public void run() {
				setUpButtonsAndMessage();
			}
		});
		
		super.show();
	}
	
	public final void showIfEnabled() {
		GraphicsThreads.checkGraphicsThread(false);

		if(Prefs.getBoolean(prefKey)) {
			// Show the dialog and update the dont show again value
			show();
			// Stores the inverse of the checkbox, so checking "don't show" sets the preference to
			// false and later calls show nothing.
			Prefs.setBoolean(prefKey, !dontShowCheckBox.isSelected());

			// open the file if the dialog was accepted
			if(!isCancelled() && opener != null){
				// Runs only when the dialog was not cancelled; with the OK button hidden, the only
				// remaining button is Cancel.
				opener.open(document);
			}
		}
	}
}
