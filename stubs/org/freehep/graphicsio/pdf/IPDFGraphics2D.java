/*
 * Stand-in for org.freehep.graphicsio.pdf.IPDFGraphics2D, a class that the freehep-graphicsio-pdf
 * 2.4 jar on the classpath does not hold, written for this project: a thin subclass of freehep's
 * own PDFGraphics2D that writes a component's drawing to a PDF file, with the static factory that
 * the project calls.
 */
package org.freehep.graphicsio.pdf;

import java.awt.Component;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.UncheckedIOException;

public class IPDFGraphics2D extends PDFGraphics2D {

    public IPDFGraphics2D(File file, Component component) throws FileNotFoundException {
        super(file, component);
    }

    /** @throws UncheckedIOException if the file cannot be opened for writing */
    public static IPDFGraphics2D getIPDFGraphics2D(File file, Component component) {
        try {
            return new IPDFGraphics2D(file, component);
        } catch (FileNotFoundException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
