package bratenia.ccma.dialogs;

import bratenia.ccma.swing.LoggedOptionPane;
import bratenia.ccma.a.c.tutorial.DebugLogSaver;
import bratenia.ccma.a.c.window.FrameController;
import bratenia.ccma.application.BuildInfo;
import bratenia.util.Strings;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.NamedThread;
import bratenia.util.log.Log;

import java.awt.KeyboardFocusManager;
import java.awt.Window;

import javax.swing.JOptionPane;

public class ErrorDialogs {

	/**
	 * Shows dialog with the following properties:
	 * <ul>
	 * <li>Parent Frame = window (or the active window if null)</li>
	 * <li>Message Text = CommonMessages.commonErrUnknownErrText$</li>
	 * <li>Dialog Title = CommonMessages.commonErrUnknownErrTitle$</li>
	 * <li>Buttons = OK and Save Log</li>
	 * <li>The debug log is saved when the Save Log button is pressed</li>
	 * </ul>
	 *
	 */
	public static void showError(Window window)
	{
		showError((Object) window);
	}

	/**
	 * Shows dialog with the following properties:
	 * <ul>
	 * <li>Parent Frame = frame</li>
	 * <li>Message Text = CommonMessages.commonErrUnknownErrText$</li>
	 * <li>Dialog Title = CommonMessages.commonErrUnknownErrTitle$</li>
	 * <li>Buttons = OK and Save Log</li>
	 * <li>The debug log is saved when the Save Log button is pressed</li>
	 * </ul>
	 *
	 * @param frame
	 */
	public static void showError(FrameController frame)
	{
		showError((Object) frame);
	}

	/**
	 * Shows dialog with the following properties:
	 * <ul>
	 * <li>Parent Frame = active window</li>
	 * <li>Message Text = CommonMessages.commonErrUnknownErrText$</li>
	 * <li>Dialog Title = CommonMessages.commonErrUnknownErrTitle$</li>
	 * <li>Buttons = OK and Save Log</li>
	 * <li>The debug log is saved when the Save Log button is pressed</li>
	 * </ul>
	 *
	 */
	public static void showError()
	{
		showError((Object) null);
	}

	/**
	 * Shows dialog with the following properties:
	 * <ul>
	 * <li>Parent Frame = dialog</li>
	 * <li>Message Text = messageText</li>
	 * <li>Dialog Title = dialogTitle</li>
	 * <li>Buttons = OK and Save Log</li>
	 * <li>The debug log is saved when the Save Log button is pressed</li>
	 * </ul>
	 *
	 * @param dialog
	 * @param messageText
	 * @param dialogTitle
	 * @param hasCancel
	 */
	public static void showError(Window dialog, String messageText,
	                                    String dialogTitle,
	                                    boolean hasCancel)
	{
		showError((Object) dialog, messageText, dialogTitle, hasCancel);
	}

	public static void showError(FrameController frame, String messageText,
	                                    String dialogTitle,
	                                    boolean hasCancel)
	{
		showError((Object) frame, messageText, dialogTitle, hasCancel);
	}

	/**
	 * Shows dialog with the following properties:
	 * <ul>
	 * <li>Parent Frame = active window</li>
	 * <li>Message Text = messageText</li>
	 * <li>Dialog Title = dialogTitle</li>
	 * <li>Buttons = OK and Save Log</li>
	 * <li>The debug log is saved when the Save Log button is pressed</li>
	 * </ul>
	 *
	 * @param messageText
	 * @param dialogTitle
	 * @param hasCancel
	 */
	public static void showError(String messageText,
	                                    String dialogTitle,
	                                    boolean hasCancel)
	{
		showError((Object) null, messageText, dialogTitle, hasCancel);
	}

	/**
	 * Overloads funnel through Object so one path resolves the parent, whether Window,
	 * FrameController or null, both for the dialog and for the log saver.
	 */
	private static void showError(final Object possibleContext)
	{
		showError(possibleContext, CommonMessages.commonErrUnknownErrText$,
				CommonMessages.commonErrUnknownErrTitle$, true);
	}

	/**
	 * Shows an error icon if hasCancel is set, otherwise a warning icon. When Save Log
	 * is chosen the debug log is saved, on a new thread if called from a graphics thread.
	 */
	private static void showError(final Object possibleContext, String messageText,
			String dialogTitle,
			boolean hasCancel)
	{
		String displayMessage;

		// A blank message is still shown after logging a stack trace, so the caller that left it
		// out can be found.
		if ( Strings.isBlank(messageText) )
		{
			Log.log("ERROR: no error message provided!");
			Log.logStackTrace();
		}

		displayMessage = CommonMessages.printf(
				CommonMessages.commonErrUnexpectedErrorText$, messageText, BuildInfo.getSupportEmail());

		// hasCancel only chooses the icon; the buttons are always OK and Save Log.
		int messageType =
				(hasCancel ? JOptionPane.ERROR_MESSAGE : JOptionPane.WARNING_MESSAGE);

		Object[] options = {
				CommonMessages.commonErrUnknownErrOKButtonText$,
				CommonMessages.commonErrUnknownErrSaveLogButtonText$
		};
		Window window = resolveParentWindow(possibleContext);
		int result = LoggedOptionPane.option(window, displayMessage, dialogTitle,
				JOptionPane.YES_NO_OPTION, messageType, null, options, options[0]);
		// Index 1 is Save Log in options; any other result, including closing the dialog, does
		// nothing.
		if ( result == 1 )
		{
			DebugLogSaver command;
			if ( possibleContext instanceof Window )
				command = new DebugLogSaver( (Window) possibleContext );
			else if ( possibleContext instanceof FrameController )
				command = new DebugLogSaver( (FrameController) possibleContext );
			else
				command = new DebugLogSaver();
			// Saving is moved off a graphics thread so the work does not run on that thread.
			if ( GraphicsThreads.isGraphicsThread() )
				new NamedThread( "ErrorDialogStarter", command ).start();
			else
				command.run();
		}
	}

	/**
	 * A FrameController resolves through createFrame; if there is no context or that yields null,
	 * the active window is used, then the focused window; the result may still be null.
	 */
	private static Window resolveParentWindow(Object possibleContext) {

		Window window = null;

		if ( possibleContext != null )
		{
			if ( possibleContext instanceof FrameController )
			{
				window = ( (FrameController) possibleContext ).createFrame();
			}
			else if ( possibleContext instanceof Window )
			{
				window = (Window) possibleContext;
			}
		}

		if ( window == null )
		{
			KeyboardFocusManager keyboardFocusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
			window = keyboardFocusManager.getActiveWindow();
			if ( window == null )
				window = keyboardFocusManager.getFocusedWindow();
		}
		return window;
	}
}
