package bratenia.ccma.application.os;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Window listener for instances of {@link QuitWindow}.
 */
class MacQuitWindowListener extends WindowAdapter {
    /**
     * The quit window this listener is attached to.
     */
    final QuitWindow quitWindow;


    /**
     * Constructor for MacQuitWindowListener.
     * 
     * @param qw The Window to which this WindowAdapter is attached.
     */
    MacQuitWindowListener(final QuitWindow qw) {
        super();
        quitWindow = qw;
    }


    /**
     * This method issues the QuitTask as soon as the Window has appeared on the screen. A different
     * thread is used.
     */
    @Override
    public void windowOpened(final WindowEvent we) {
        // This listener is passed both as owner and as the listener to remove, so the thread
        // detaches exactly this one. Each open while still attached starts another thread.
        new MacQuitThread(this, "MacUtilsQuitThread", this).start();
    }
}
