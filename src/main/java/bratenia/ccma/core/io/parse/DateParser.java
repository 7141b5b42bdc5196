package bratenia.ccma.core.io.parse;

import bratenia.ccma.binning2.NamedBin;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.util.log.Log;
import bratenia.util.ratio.Latch;
import bratenia.util.ratio.Ratio;
import bratenia.util.range.DoubleRange;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Reads and writes bin definition files: tab-separated text with a header line, then one line per
 * bin holding its label, start and end in ppm. The definitions that spectral binning writes can be
 * read back as custom bins.
 */
public final class DateParser {

    private static final String SEPARATOR = "\t";

    private DateParser() {
    }

    /**
     * Writes the bins in the given order.
     *
     * @return true if the file was written; false on an error or when the monitor was tripped
     */
    public static boolean writeDefinitions(Path file, List bins, Latch monitor, Ratio progress) {
        // Every item must be a NamedBin; any other item throws a ClassCastException, which is not
        // caught here.
        Preconditions.checkNotNull(file);
        Preconditions.checkNotNull(bins);
        boolean result = false;
        // UTF-8 on both writing and reading, so labels read back unchanged. An existing file is
        // overwritten.
        try (BufferedWriter writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            writer.write(ProfilerMessages.spectralBinningResultsBinLabelHeader$ + SEPARATOR
                + ProfilerMessages.spectralBinningResultsBinStartHeader$ + SEPARATOR
                + ProfilerMessages.spectralBinningResultsBinEndHeader$);
            writer.newLine();
            int index = 0;
            for (Object item : bins) {
                if (monitor.isTripped()) {
                    // A trip leaves the lines written so far in the file, and the result is false.
                    break;
                }
                NamedBin bin = (NamedBin) item;
                DoubleRange range = bin.getRange();
                // A label holding a tab splits into more than three fields and is skipped when
                // read back.
                writer.write(bin.getName() + SEPARATOR + range.getLower() + SEPARATOR + range.getUpper());
                writer.newLine();
                // The loop body only runs when bins is not empty, so the division is safe; the
                // third of four bins gives 0.75.
                progress.setValue((double) ++index / bins.size());
            }
            // Checked again after the loop, so a trip after the last bin also gives false.
            result = !monitor.isTripped();
        } catch (IOException ex) {
            Log.logWithCause("ERROR: can't write bin definitions " + file, ex);
        }
        return result;
    }

    /**
     * Reads the bins of a definition file. Lines that do not hold a label and two numbers, such
     * as the header, are skipped.
     *
     * @return the bins in file order; empty if the file can't be read or the monitor was tripped
     */
    public static List readBins(Path file, Latch monitor, Ratio progress) {
        Preconditions.checkNotNull(file);
        List bins = Lists.newArrayList();
        try {
            List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
            int index = 0;
            for (String line : lines) {
                if (monitor.isTripped()) {
                    // Bins already read are dropped, so a tripped read never returns a partial
                    // list.
                    bins.clear();
                    break;
                }
                NamedBin bin = parseBin(line);
                if (bin != null) {
                    bins.add(bin);
                }
                // Progress counts every line, including the header and skipped lines.
                progress.setValue((double) ++index / lines.size());
            }
        } catch (IOException ex) {
            Log.logWithCause("ERROR: can't read bins " + file, ex);
            bins.clear();
        }
        return bins;
    }

    /** The bin on a line, or null if the line holds no label and two numbers. */
    static NamedBin parseBin(String line) {
        // split drops trailing empty fields: "a\t1\t" gives two fields and is skipped.
        String[] fields = line.split(SEPARATOR);
        NamedBin bin = null;
        if (fields.length == 3 && !fields[0].trim().isEmpty()) {
            try {
                // parseDouble also accepts forms such as "1e3" and "NaN". Header text fails here
                // and lands in the catch.
                double start = Double.parseDouble(fields[1].trim());
                double end = Double.parseDouble(fields[2].trim());
                bin = new NamedBin(fields[0].trim(), new DoubleRange(start, end));
            } catch (IllegalArgumentException ex) {
                // a header or a bad number: no bin on this line
                bin = null;
            }
        }
        return bin;
    }
}
