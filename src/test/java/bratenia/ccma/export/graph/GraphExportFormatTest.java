/*
 * Exports a white 120 by 80 panel with one blue line through PNG and SVG and checks each file by
 * its content: the PNG signature and an svg element.
 */
package bratenia.ccma.export.graph;

import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.export.graph.GraphExportSettings.ImageFormat;

import java.awt.Color;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JPanel;

import org.freehep.graphics2d.VectorGraphics;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The graph export formats write a file of their kind. */
class GraphExportFormatTest
{
    @TempDir Path dir;

    /**
     * startExport must come before drawing and endExport after it; the file is named after name
     * plus the format's own extension.
     */
    private Path export(ImageFormat format, String name) throws Exception
    {
        JPanel graph = new JPanel();
        graph.setBackground(Color.WHITE);
        graph.setSize(120, 80);
        Path target = dir.resolve(name + format.getExtension());
        VectorGraphics gfx = format.createGraphics(target, graph);
        gfx.startExport();
        gfx.setColor(Color.BLUE);
        gfx.drawLine(0, 70, 120, 10);
        gfx.endExport();
        return target;
    }

    @Test
    void pngAndSvgExportsAreWritten() throws Exception
    {
        byte[] png = Files.readAllBytes(export(ImageFormat.PNG, "graph"));
        // A PNG signature holds the letters PNG at bytes 1 to 3.
        assertTrue(png.length > 8 && png[1] == 'P' && png[2] == 'N' && png[3] == 'G');

        String svg = new String(Files.readAllBytes(export(ImageFormat.SVG, "graph")), StandardCharsets.UTF_8);
        assertTrue(svg.contains("<svg"));
    }
}
