/*
 * Stand-in for the Quaqua look and feel's ch.randelshofer.quaqua.QuaquaUtilities, written for
 * this project because no package registry serves that library (a Mac look and feel, never active
 * on Linux, so a plain stand-in). isOnActiveWindow tells whether a component sits in the active
 * window.
 */
package ch.randelshofer.quaqua;

import java.awt.Component;
import java.awt.Window;

import javax.swing.SwingUtilities;

public class QuaquaUtilities {

    private QuaquaUtilities() {
    }

    public static boolean isOnActiveWindow(Component c) {
        if (c == null)
            return false;
        final Window w = c instanceof Window ? (Window) c : SwingUtilities.getWindowAncestor(c);
        return w != null && w.isActive();
    }
}
