/*
 * Stand-in for org.freehep.graphicsio.IImageGraphics2D, a class that the freehep-graphicsio 2.4
 * jars on the classpath do not hold, written for this project: a thin subclass of freehep's own
 * ImageGraphics2D that writes a component's drawing to a raster image file (format "PNG", "GIF",
 * or any other that freehep's ImageGraphics2D writes), with the static factory that the project
 * calls.
 */
package org.freehep.graphicsio;

import java.awt.Component;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.UncheckedIOException;

public class IImageGraphics2D extends ImageGraphics2D {

    public IImageGraphics2D(File file, Component component, String format) throws FileNotFoundException {
        super(file, component, format);
    }

    /** @throws UncheckedIOException if the file cannot be opened for writing */
    public static IImageGraphics2D getIImageGraphics2D(File file, Component component, String format) {
        try {
            return new IImageGraphics2D(file, component, format);
        } catch (FileNotFoundException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
