/*
 * Reads a processed real spectrum stored in a file named 1r and finds its parameter files at fixed
 * relative positions: procs or proc and title beside the file, acqus or acqu three directory
 * levels above it. The spectrum integers are read by the inherited readData, using the BYTORDP
 * parameter from the processing text, and then turned back into a FID. OFFSET from the same text
 * gives the zero-Hz ratio.
 */
package bratenia.ccma.converter.bruker;

import bratenia.ccma.desktop.FidTransforms;
import bratenia.ccma.converter.filetype.ProcessingOptionsPanel;
import bratenia.math.ComplexNumber;
import bratenia.util.file.PathUtil;
import bratenia.util.log.Log;

import com.google.common.base.Preconditions;

import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class Bruker1rReader extends AbstractBrukerReader {
    private final String procsText;
    private final Path dataPath;

    /**
     * A dataset is valid only when both the acquisition and processing parameter files can be
     * found from this path.
     */
    public static final boolean isValidDataset(Path path) {
        return Bruker1rReader.findAcqusFile(path) != null && Bruker1rReader.findProcsFile(path) != null;
    }

    public static final ProcessingOptionsPanel create() {
        return new Bruker1rPanel();
    }

    /**
     * path must name a 1r file; the lookup helpers return null for anything else.
     */
    public Bruker1rReader(Path path) {
        super(Bruker1rReader.findAcqusFile(path), Bruker1rReader.findTitleFile(path));
        assert (Bruker1rReader.isFile1r(path));
        Preconditions.checkNotNull(path);
        this.dataPath = path;
        this.procsText = this.readText(Bruker1rReader.findProcsFile(path));
    }

    private static Path findProcsFile(Path path) {
        Path file = null;
        if (Bruker1rReader.isFile1r(path)) {
            // procs is preferred over proc in the same directory; the result is null when neither
            // exists.
            Path parent = path.toAbsolutePath().getParent();
            if (parent != null) {
                file = parent.resolve("procs");
                if (!Files.exists(file)) {
                    file = parent.resolve("proc");
                    if (!Files.exists(file)) {
                        file = null;
                    }
                }
            }
        }
        return file;
    }

    /**
     * Walks up three levels from the file, so for dir/pdata/1/1r the acquisition file is looked
     * for in dir.
     */
    private static Path findAcqusFile(Path path) {
        Path file = null;
        if (Bruker1rReader.isFile1r(path)) {
            Path parent = path.toAbsolutePath().getParent();
            if (parent != null) {
                parent = parent.getParent();
            }
            if (parent != null) {
                parent = parent.getParent();
            }
            if (parent != null) {
                file = parent.resolve("acqus");
                if (!Files.exists(file)) {
                    file = parent.resolve("acqu");
                    if (!Files.exists(file)) {
                        file = null;
                    }
                }
            }
        }
        return file;
    }

    private static Path findTitleFile(Path path) {
        Path file = null;
        if (Bruker1rReader.isFile1r(path)) {
            Path parent = path.toAbsolutePath().getParent();
            if (parent != null) {
                file = parent.resolve("title");
                if (!Files.exists(file)) {
                    file = null;
                }
            }
        }
        return file;
    }

    private static boolean isFile1r(Path path) {
        // The name match ignores case, so "1R" is accepted; directories are rejected.
        return path != null && !Files.isDirectory(path) && PathUtil.getBaseName(path).toString().toLowerCase().equals("1r");
    }

    @Override
    public ComplexNumber[] getDataPoints() {
        assert (this.dataPath != null);
        // readData returns an empty array on I/O failure, which lands in the error branch and
        // makes this method return null.
        double[] dataBlock = this.readData(this.dataPath);
        ComplexNumber[] fidData = null;
        if (dataBlock != null && dataBlock.length > 0) {
            fidData = FidTransforms.buildFidFromSpectrum(dataBlock);
        } else {
            Log.log("ERROR: cannot process an empty spectrum");
        }
        return fidData;
    }

    @Override
    public boolean isComplex() {
        return false;
    }

    @Override
    public List getParameters() {
        return new ArrayList();
    }

    @Override
    public double getZeroHzRatio() {
        Double temp = this.findDouble("##$OFFSET=", this.procsText);
        // Scales OFFSET by SFO1 over SW_h. With OFFSET 10, SFO1 500 and SW_h 10000, the ratio is
        // 10 * 500 / 10000 = 0.5. A missing OFFSET gives Double.MAX_VALUE, matching the inherited
        // default.
        return temp == null ? Double.MAX_VALUE : temp * this.getMagnetFrequency() / this.getSpectralWidth();
    }

    @Override
    protected ByteOrder getByteOrder() {
        ByteOrder order = null;
        // "big" or "1" means big-endian; "little", "2" or "0" means little-endian. Any other
        // value, or a missing one, leaves null so that readData guesses from the data.
        String temp = this.findValue("##$BYTORDP=", this.procsText);
        if (temp != null) {
            String tempb = temp.trim();
            if ("big".equalsIgnoreCase(tempb) || "1".equals(tempb)) {
                order = ByteOrder.BIG_ENDIAN;
            }
            if ("little".equalsIgnoreCase(tempb) || "2".equals(tempb)) {
                order = ByteOrder.LITTLE_ENDIAN;
            }
            if ("0".equals(tempb)) {
                order = ByteOrder.LITTLE_ENDIAN;
            }
        }
        return order;
    }
}
