/*
 * Checks that SpectrumExporter writes a ValidatedSpinModel to a .xss file and reads back the same
 * systems, definitions, splits and couplings. It also checks that read returns null for a
 * truncated file and for a missing one.
 */
package bratenia.ccma.simulation.xml;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.common.io.xss.SpectrumExporter;
import bratenia.ccma.spin.ValidatedSpinModel;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Writing and reading simulation (.xss) files. */
class SimulationFileTest
{
    @TempDir
    Path dir;

    @Test
    void writtenModelReadsBackEqual()
    {
        // Per the reads below, addSpinDefinition takes system, definition index, protons, centre
        // ppm and width, and addSplit gives definition 1 a factor-2 split of 4.5 Hz.
        ValidatedSpinModel model = new ValidatedSpinModel();
        model.setIntensity(0, 2.5);
        model.addSpinDefinition(0, 0, 2, 1.25, 0.5);
        model.addSpinDefinition(0, 1, 1, 3.5, 0.75);
        model.addSplit(0, 1, -1, 2, 4.5);
        model.addCoupling(0, 0, 1, 7.0);
        // Adds a second spin system, index 1, which the next line fills.
        model.addSpinSystem(-1);
        model.addSpinDefinition(1, 0, 3, 0.9, 0.25);
        Path file = dir.resolve("sim.xss");

        // export reports success as a boolean. read returns null on failure, as the second test
        // relies on.
        assertTrue(new SpectrumExporter().export(model, file));
        ValidatedSpinModel read = new SpectrumExporter().read(file);

        assertEquals(2, read.getSpinSystemCount());
        assertEquals(2.5, read.getIntensity(0));
        assertEquals(2, read.getSpinDefinitionCount(0));
        assertEquals(2, read.getProtons(0, 0));
        assertEquals(3.5, read.getCenterPpm(0, 1));
        assertEquals(0.75, read.getWidthSw(0, 1));
        assertEquals(1, read.getSplitCount(0, 1));
        assertEquals(2, read.getSplitFactor(0, 1, 0));
        assertEquals(4.5, read.getSplitJValueHz(0, 1, 0));
        // The single coupling added from definition 0 to 1 shows up as definition 0's coupled
        // index list.
        assertArrayEquals(new int[] {1}, read.getCoupledSpinIndices(0, 0));
        assertEquals(7.0, read.getCoupling(0, 0, 1));
        assertEquals(3, read.getProtons(1, 0));
        assertEquals(model.getCardinality(-1), read.getCardinality(-1));
    }

    @Test
    void unreadableFileGivesNoModel() throws Exception
    {
        Path file = dir.resolve("broken.xss");
        // The XML stops inside an open element, so the file cannot be parsed.
        Files.writeString(file, "<simulation xmlns=\"bratenia:oddjob:simulation:3\"><subSystem");
        assertNull(new SpectrumExporter().read(file));
        assertNull(new SpectrumExporter().read(dir.resolve("missing.xss")));
    }
}
