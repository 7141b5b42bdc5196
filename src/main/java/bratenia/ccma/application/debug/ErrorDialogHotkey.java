/*
 * Watches for one configured hotkey and, when it arrives unhandled, saves the application log on a
 * background thread. The watcher works only after install() registers it with the current focus
 * manager.
 */
package bratenia.ccma.application.debug;

import bratenia.ccma.a.c.tutorial.DebugLogSaver;
import bratenia.ccma.application.ActivationText;
import bratenia.util.GuiUtils;
import bratenia.util.command.NamedThread;

import java.awt.KeyEventPostProcessor;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class ErrorDialogHotkey implements KeyEventPostProcessor
{
    private static final KeyStroke hotkey = GuiUtils.getKeyStroke(ActivationText.saveApplicationLogHotkey$);
    
    private ErrorDialogHotkey()
    {
    }

    @Override
    public boolean postProcessKeyEvent(KeyEvent e)
    {
        // Post-processors run after normal dispatch, so a component that consumed this keystroke
        // takes precedence. getKeyStrokeForEvent also encodes whether the event is a press,
        // release or typed event, so only matching event kinds trigger.
        if (!e.isConsumed() && hotkey.equals(KeyStroke.getKeyStrokeForEvent(e)))
        {
            DebugLogSaver logSaver = new DebugLogSaver();
            new NamedThread("ErrorDialogHotkey", logSaver).start();
            // Returning true stops later post-processors from seeing this event.
            return true;
        }

        return false;
    }
    
    public static final void install()
    {
        KeyboardFocusManager km = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        km.addKeyEventPostProcessor(new ErrorDialogHotkey());
    }
}
