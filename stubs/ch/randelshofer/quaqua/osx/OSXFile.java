/*
 * Stand-in for the Quaqua look and feel's ch.randelshofer.quaqua.osx.OSXFile, written for this
 * project because no package registry serves that library (Mac only, so a plain stand-in).
 * isTraversable tells whether a file chooser may open a directory: a readable directory that is
 * not an application bundle (a directory whose name ends in ".app").
 */
package ch.randelshofer.quaqua.osx;

import java.io.File;

public class OSXFile {

    private OSXFile() {
    }

    public static boolean isTraversable(File f) {
        return f != null && f.isDirectory() && f.canRead()
            && !f.getName().toLowerCase().endsWith(".app");
    }
}
