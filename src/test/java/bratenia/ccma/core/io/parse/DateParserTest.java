/*
 * Tests how DateParser writes and reads tab-separated bin definitions, each line holding a label
 * and two bounds. Writing reports progress through a Ratio and can be stopped by a Latch. Reading
 * skips lines without a label and two numbers, and a tripped latch or a missing file gives an
 * empty list rather than an error.
 */
package bratenia.ccma.core.io.parse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.binning2.NamedBin;
import bratenia.util.range.DoubleRange;
import bratenia.util.ratio.Latch;
import bratenia.util.ratio.Ratio;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Bin definition files: what spectral binning writes is read back as custom bins. */
class DateParserTest {

    @TempDir
    Path dir;

    /**
     * Keeps the last value set, so a test can check how far a write reported itself.
     */
    private static final class Progress implements Ratio {
        double value;

        @Override
        public void setValue(double value) {
            this.value = value;
        }

        @Override
        public double getValue() {
            return value;
        }
    }

    @Test
    void definitionsWrittenByBinningReadBackAsCustomBins() throws Exception {
        Path file = dir.resolve("bin-definitions.tsv");
        List bins = Arrays.asList(new NamedBin("Alanine 1", new DoubleRange(1.46, 1.49)),
            new NamedBin("**standard bin**", new DoubleRange(0.04, 0.08)));
        Progress progress = new Progress();

        assertTrue(DateParser.writeDefinitions(file, bins, Latch.NEVER, progress));
        // A finished write leaves the progress at exactly 1.0.
        assertEquals(1.0, progress.value);

        List read = DateParser.readBins(file, Latch.NEVER, new Progress());
        assertEquals(2, read.size());
        NamedBin first = (NamedBin) read.get(0);
        assertEquals("Alanine 1", first.getName());
        // The bounds are compared without tolerance, so the numbers must come back exactly as
        // written.
        assertEquals(1.46, first.getRange().getLower());
        assertEquals(1.49, first.getRange().getUpper());
        assertEquals("**standard bin**", ((NamedBin) read.get(1)).getName());
    }

    @Test
    void linesWithoutLabelAndTwoNumbersAreSkipped() throws Exception {
        Path file = dir.resolve("custom.tsv");
        // Of these six lines only the last has a label and two numbers: the header has no numbers,
        // the blank line nothing, a one number, b a non-number and the fifth line no label.
        Files.write(file, Arrays.asList("Bin\tStart\tEnd", "", "a\t1.0", "b\tx\t2.0", "\t1.0\t2.0", "c\t2.5\t2.0"),
            StandardCharsets.UTF_8);

        List read = DateParser.readBins(file, Latch.NEVER, new Progress());
        assertEquals(1, read.size());
        // ends given in either order make the same range
        assertEquals(2.0, ((NamedBin) read.get(0)).getRange().getLower());
    }

    @Test
    void cancelledOrUnreadableGivesNoBins() throws Exception {
        Path file = dir.resolve("bins.tsv");
        List bins = Arrays.asList(new NamedBin("a", new DoubleRange(1.0, 2.0)));
        Latch cancelled = new Latch();
        cancelled.trip();

        // With the latch already tripped, writeDefinitions stops and returns false; the write with
        // Latch.NEVER that follows makes the file on which the cancelled read is tried.
        assertFalse(DateParser.writeDefinitions(file, bins, cancelled, new Progress()));
        assertTrue(DateParser.writeDefinitions(file, bins, Latch.NEVER, new Progress()));
        assertTrue(DateParser.readBins(file, cancelled, new Progress()).isEmpty());
        assertTrue(DateParser.readBins(dir.resolve("missing.tsv"), Latch.NEVER, new Progress()).isEmpty());
    }
}
