package bratenia.ccma.application.debug;

import bratenia.ccma.desktop.UiHelper;
import bratenia.util.Strings;
import bratenia.util.log.Log;

import com.google.common.collect.Maps;

import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.util.Iterator;
import java.util.Map;

public class DebugKeyDispatcher implements KeyEventDispatcher
{
    /**
     * Keys are Integer key codes in a sorted map, so the F1 listing shows keys in key code order.
     */
    Map handlers = Maps.newTreeMap();

    private DebugKeyDispatcher()
    {
        // handle function keys...
        this.handlers.put(KeyEvent.VK_F1, new ListDebugKeys());
        this.handlers.put(KeyEvent.VK_F2, new ShowMemoryStatus());
        this.handlers.put(KeyEvent.VK_F3, new RequestGarbageCollection());

        this.handlers.put(KeyEvent.VK_F4, new FindKeyboardFocusOwner());
        this.handlers.put(KeyEvent.VK_F5, new ToggleUserInputEnablement());
        this.handlers.put(KeyEvent.VK_F6, new ToggleFramesPerSecond());
        this.handlers.put(KeyEvent.VK_F7, new ToggleKeyLogging());
        this.handlers.put(KeyEvent.VK_F8, new TogglePrefsLogging());
        this.handlers.put(KeyEvent.VK_F9, new EditPreferenceOverrides());
        // F10 is left without a handler, so it passes through untouched.
        this.handlers.put(KeyEvent.VK_F11, new ShowTrayIcon());
        this.handlers.put(KeyEvent.VK_F12, new ShowUnexpectedErrorDialog());
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e)
    {
        int keyCode = e.getKeyCode();
        // Ctrl-Shift-KEY shows the help of a debug key, Ctrl-KEY runs it
        boolean isVkMatch = (e.getID() == KeyEvent.KEY_PRESSED && this.handlers.containsKey(keyCode));
        // Shift plus the primary modifier only describes the operation; the primary modifier alone
        // runs it.
        boolean isInspect = (isVkMatch && UiHelper.isShiftPrimary(e));
        boolean isExecute = (isVkMatch && UiHelper.isPrimaryModifierOnly(e));

        if (isInspect)
        {
            Log.logBlankLine();
            DebugKey handler = (DebugKey)this.handlers.get(keyCode);
            Log.log("DEBUG KEY TITLE: " + handler.getTitle()
                    + " (Ctrl-" + KeyEvent.getKeyText(keyCode) + ")");
            // The description is wrapped at 70 columns for the log.
            Log.log(Strings.wrapText("DEBUG KEY DESCRIPTION: " +
                    handler.getDescription(), 70, 0).trim());
            Log.logBlankLine();
        }
        else if (isExecute)
        {
            Log.logBlankLine();
            final DebugKey handler = (DebugKey)this.handlers.get(e.getKeyCode());
            Log.log("===== DEBUG KEY: " + handler.getTitle() + " (Ctrl-" + KeyEvent.getKeyText(keyCode) + ")");
            // The handler runs on the dispatching thread, so long work must start its own thread
            // as several handlers do.
            handler.execute();
        }

        // Return true if we handled it so no one else gets a crack at it
        return isInspect || isExecute;
    }

    /**
     * Inner class so it can read the enclosing dispatcher's handler map.
     */
    private class ListDebugKeys implements DebugKey
    {
        /**
         * Returns the name of this debug key operation.
         *
         * @return the name of this debug key operation.
         */
        @Override
        public String getTitle()
        {
            return "List All Debug Keys";
        }

        /**
         * Returns a human-readable description of this debug key operation.  This should
         * describe purpose and impact.
         *
         * @return the description of this debug key operation.
         */
        @Override
        public String getDescription()
        {
            return "Provides a list of all debug keys that are currently available.";
        }

        /**
         * Goes ahead and does whatever it is this operation does.
         */
        @Override
        public void execute()
        {
            Log.log("To see help for a debug operation, press Ctrl-Shift-KEY");
            Log.log("To execute a debug operation, press Ctrl-KEY");
            Iterator iter = handlers.keySet().iterator();
            while (iter.hasNext())
            {
                int keycode = (Integer)iter.next();
                Log.log(Strings.format("   %3s - %s",
                        new Object[]{KeyEvent.getKeyText(keycode),
                        ((DebugKey)handlers.get(keycode)).getTitle()}));
            }
        }
    }

    /**
     * Each call registers a new dispatcher with its own handler set.
     */
    public static final void install()
    {
        KeyboardFocusManager km = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        km.addKeyEventDispatcher(new DebugKeyDispatcher());
    }

}
