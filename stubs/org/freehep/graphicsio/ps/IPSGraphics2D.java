/*
 * Stand-in for org.freehep.graphicsio.ps.IPSGraphics2D, a class that the freehep-graphicsio-ps
 * 2.4 jar on the classpath does not hold, written for this project: a thin subclass of freehep's
 * own PSGraphics2D that writes a component's drawing to a PostScript (EPS) file, with the static
 * factory that the project calls.
 */
package org.freehep.graphicsio.ps;

import java.awt.Component;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.UncheckedIOException;

public class IPSGraphics2D extends PSGraphics2D {

    public IPSGraphics2D(File file, Component component) throws FileNotFoundException {
        super(file, component);
    }

    /** @throws UncheckedIOException if the file cannot be opened for writing */
    public static IPSGraphics2D getIPSGraphics2D(File file, Component component) {
        try {
            return new IPSGraphics2D(file, component);
        } catch (FileNotFoundException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
