/*
 * Stand-in for org.freehep.graphicsio.svg.ISVGGraphics2D, a class that the freehep-graphicsio-svg
 * 2.4 jar on the classpath does not hold, written for this project: a thin subclass of freehep's
 * own SVGGraphics2D that writes a component's drawing to an SVG file, with the static factory
 * that the project calls.
 */
package org.freehep.graphicsio.svg;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

public class ISVGGraphics2D extends SVGGraphics2D {

    public ISVGGraphics2D(File file, Component component) throws IOException {
        super(file, component);
    }

    /** @throws UncheckedIOException if the file cannot be opened for writing */
    public static ISVGGraphics2D getISVGGraphics2D(File file, Component component) {
        try {
            return new ISVGGraphics2D(file, component);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
