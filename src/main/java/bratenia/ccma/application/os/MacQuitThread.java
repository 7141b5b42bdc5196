package bratenia.ccma.application.os;

import bratenia.ccma.application.actions.QuitTask;
import bratenia.util.command.NamedThread;

import java.awt.event.WindowListener;

/**
 * Thread used to quit the application on MacOs.
 */
class MacQuitThread extends NamedThread {
    /** The listener removed from the quit window once done. */
    final WindowListener listener;
    /** The MacQuitWindowListener for which work is done in this thread. */
    final MacQuitWindowListener owner;


    /**
     * Constructor for MacQuitThread to group the argument parameters for this thread.
     * 
     * @param ql The MacQuitWindowListener for which work is done.
     * @param tn The name of this thread.
     * @param mqwl The listener to remove from the quit window.
     */
    MacQuitThread(final MacQuitWindowListener ql, final String tn,
            final WindowListener mqwl) {
        super(tn);
        owner = ql;
        listener = mqwl;
    }
   
    
    /**
     * Runs the thread that causes quitting on the MacOs platform.
     */
    @Override
    public void run() {
        // The quit task runs on this thread, not on the thread that delivered the window-opened
        // event.
        try {
            new QuitTask(false).launch();
        } finally {
            // always hide the quit window and detach the listener
            owner.quitWindow.setVisible(false);
            owner.quitWindow.removeWindowListener(listener);
        }
    }
}
