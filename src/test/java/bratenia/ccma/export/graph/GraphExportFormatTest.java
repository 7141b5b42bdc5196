package bratenia.ccma.export.graph;

import static bratenia.ccma.application.BehindLicenceCheck.await;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.application.BehindLicenceCheck;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.actions.ProcessorWindow;
import bratenia.ccma.application.launcher.ModuleLauncher;
import bratenia.ccma.export.graph.GraphExportSettings.ImageFormat;
import bratenia.ccma.field.range.NumberField;
import bratenia.ccma.processor.Processor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.freehep.graphics2d.VectorGraphics;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The graph export formats write a file of their kind. */
class GraphExportFormatTest
{
    @TempDir Path dir;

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
        assertTrue(png.length > 8 && png[1] == 'P' && png[2] == 'N' && png[3] == 'G');

        String svg = new String(Files.readAllBytes(export(ImageFormat.SVG, "graph")), StandardCharsets.UTF_8);
        assertTrue(svg.contains("<svg"));
    }

    private static <T extends Component> void find(Container root, Class<T> type, List<T> found)
    {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && c.isShowing()) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                find((Container) c, type, found);
            }
        }
    }

    /** The showing button of the Export Graph wizard with that text, or null. */
    private static AbstractButton button(String text)
    {
        List<AbstractButton> buttons = new ArrayList<>();
        for (Window w : Window.getWindows()) {
            if (w instanceof Dialog && w.isShowing() && "Export Graph".equals(((Dialog) w).getTitle())) {
                find(w, AbstractButton.class, buttons);
            }
        }
        return buttons.stream().filter(b -> text.equals(b.getText())).findFirst().orElse(null);
    }

    private static void click(String text) throws InterruptedException
    {
        await(() -> button(text) != null && button(text).isEnabled());
        SwingUtilities.invokeLater(button(text)::doClick);
    }

    /** The Processor's graph, shown taller than it is wide, in the Export Graph wizard's size page. */
    @Test
    void aCustomSizeOfAGraphTallerThanWideKeepsItsRatio() throws Exception
    {
        BehindLicenceCheck.start();
        List<Processor> before = ModuleLauncher.getInstance().getModules(ModuleId.PROCESSOR);
        new ProcessorWindow(null).launch();
        await(() -> ModuleLauncher.getInstance().getModules(ModuleId.PROCESSOR).size() > before.size());
        List<Processor> modules = ModuleLauncher.getInstance().getModules(ModuleId.PROCESSOR);
        modules.removeAll(before);
        Processor processor = modules.get(0);
        BehindLicenceCheck.closeFirstStartDialogs();
        try {
            SwingUtilities.invokeAndWait(() -> {
                processor.getWindow().setSize(500, 1000);
                processor.getWindow().validate();
            });
            await(() -> processor.getModel().getHeight() > processor.getModel().getWidth());
            double ratio = processor.getModel().getHeight() / (double) processor.getModel().getWidth();
            processor.getTaskRunner().execute(new ExportGraphTask(processor));
            click("Next >");
            click("Custom size");
            List<NumberField> size = new ArrayList<>();
            await(() -> {
                size.clear();
                Arrays.stream(Window.getWindows()).filter(w -> w instanceof Dialog && w.isShowing())
                        .forEach(w -> find((Dialog) w, NumberField.class, size));
                return size.size() == 2 && size.get(0).isEnabled();
            });
            // the height follows each typed width at the graph's ratio
            for (int width : new int[] { 200, 250 }) {
                SwingUtilities.invokeAndWait(() -> size.get(0).setText(String.valueOf(width)));
                await(() -> Math.abs(Double.parseDouble(size.get(1).getText()) - width * ratio) <= 1);
            }
            click("Cancel");
        } finally {
            SwingUtilities.invokeAndWait(() -> Arrays.stream(Window.getWindows())
                    .filter(w -> w instanceof Dialog).forEach(BehindLicenceCheck::dismiss));
            BehindLicenceCheck.close(processor);
        }
    }
}
