/*
 * Turns key-event logging on or off each time execute runs. While on, every typed, pressed and
 * released event is logged with its target's class name and whether it was consumed.
 */
package bratenia.ccma.application.debug;

import bratenia.util.log.Log;

import java.awt.Component;
import java.awt.KeyEventPostProcessor;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;

class ToggleKeyLogging implements DebugKey
{
    /**
     * This holds the installed processor, with null meaning logging is off. Because it is static,
     * all instances share the on/off state.
     */
    private static KeyEventPostProcessor postProcessor = null;

    @Override
    public String getTitle()
    {
        return "Toggle Key Logging";
    }

    @Override
    public String getDescription()
    {
        return "Toggles keylogging mode on and off.  When it is on, all key " +
                "events from the user will be logged to the debug stream. The" +
                " log line will tell you which key was pressed, which compon" +
                "ent (focus owner) it was dispatched to, and whether or or not it was consumed " +
                "(handled) by that component.";
    }

    @Override
    public void execute()
    {
        KeyboardFocusManager m = KeyboardFocusManager.getCurrentKeyboardFocusManager();

        if (postProcessor == null)
        {
            postProcessor = new KeyLogPostProcessor();
            Log.log("Turned keyboard logging ON");
            m.addKeyEventPostProcessor(postProcessor);
        }
        else
        {
            // Removal needs the same instance that was added. Clearing the field afterwards lets
            // the next execute install a fresh one.
            m.removeKeyEventPostProcessor(postProcessor);
            postProcessor = null;
            Log.log("Turned keyboard logging OFF");
        }
    }

    private static class KeyLogPostProcessor implements KeyEventPostProcessor
    {

        @Override
        public boolean postProcessKeyEvent(KeyEvent e)
        {
            Component target = e.getComponent();
            // A null source component is logged as the text null instead of causing a failure.
            String targetName = target == null ? "null" : target.getClass().getSimpleName();
            switch (e.getID())
            {
                case KeyEvent.KEY_TYPED:
                    // KEY_TYPED events carry a character rather than a meaningful key code, so the
                    // character is logged here while pressed and released events use the key text.
                    Log.log("TYPED '" + e.getKeyChar() + "' on " + targetName +
                            "(consumed: " + e.isConsumed() + ")");
                    break;

                case KeyEvent.KEY_PRESSED:
                    Log.log("PRESSED '" + KeyEvent.getKeyText(e.getKeyCode()) + "' on " + targetName +
                            " (consumed: " + e.isConsumed() + ")");
                    break;

                case KeyEvent.KEY_RELEASED:
                    Log.log("RELEASED '" + KeyEvent.getKeyText(e.getKeyCode()) + "' on " + targetName +
                            " (consumed: " + e.isConsumed() + ")");
                    break;
            }

            // Returning false lets other post-processors still handle the event, so logging never
            // changes how keys behave.
            return false;
        }
    }
}
