package bratenia.ccma.processing.conversion.converter.filetype.nmrpipe;

import bratenia.ccma.converter.filetype.ProcessingOptionsPanel;
import bratenia.math.ComplexNumber;
import bratenia.math.NumericUtils;
import bratenia.util.file.PathUtil;
import bratenia.util.log.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an NMRPipe 1D time-domain file. The header must pass the general checks and also have
 * FTFLAG 0, AQSIGN 0 or 16, and QUADFLAG 0.
 */
public class NMRPipeFidFile extends NMRPipeFile {

    public NMRPipeFidFile(Path path) {
        // The superclass throws IllegalArgumentException when the header cannot be read or the FID
        // checks fail.
        super(path);
    }

    /**
     * A method to create a {@code NMRPipeFidImporter} object.
     * @return a {@code NMRPipeFidImporter} object
     */
    public static final ProcessingOptionsPanel createImporter() {
        return new NMRPipeFidImporter();
    }

    /**
     * Is the specified path an existing file with the .fid extension
     * @param path Path to check
     * @return True if it is, otherwise false
     */
    public static final boolean isNMRPipeFidFile(Path path) {
        return path != null && Files.exists(path) && !Files.isDirectory(path)
                && PathUtil.getExtension(path).equals(".fid");
    }

    /**
     * Is the specified path a .fid file whose header describes a supported NMRPipe FID
     * @param path Path to check
     * @return True if it is, otherwise false
     */
    public static final boolean readHeaderFromFile(Path path) {
        // Only an existing .fid file is opened. Its header must pass both the general checks and
        // the FID checks.
        final float[] header = isNMRPipeFidFile(path) ? readValidHeader(path) : null;
        return header != null && isFidHeader(header);
    }

    /**
     * Reads the FID data from the associated file. Note that the point count comes from the
     * header, whereas it is not uncommon for there to be trailers on a FID, so we hope the
     * header is right.
     *
     * @return an array of complex FID points, or null if reading failed
     */
    @Override
    public ComplexNumber[] getDataPoints() {
        ComplexNumber[] points = null;
        final int pointCount = getHeaderPointCount();
        if (pointCount <= 0) {
            Log.log("Bad FID size " + pointCount);
        } else {
            Log.log("FID size is " + pointCount);
            // Each point takes 8 bytes: one real float and one imaginary float. For example, 1024
            // points need 8192 bytes.
            final int size = pointCount * 8;

            final ByteBuffer buf = ByteBuffer.allocate(size);
            try (FileChannel fileChannel = FileChannel.open(path, StandardOpenOption.READ)) {
                // Point data starts right after the 2048-byte header, which holds 512 floats of 4
                // bytes each.
                fileChannel.position(2048);
                // A single read is used. EOF or a short read is logged and leaves points null.
                final int nread = fileChannel.read(buf);
                if (nread == -1) {
                    Log.log("Unexpected EOF reading spectrum");
                } else if (nread != size) {
                    Log.log("Only read " + nread + " out of " + size + " bytes");
                } else {
                    // The byte order comes from the magic-number check on the header at
                    // construction time.
                    buf.order(getByteOrder());
                    buf.position(0);
                    final double[] realParts = new double[pointCount];
                    for (int j = 0; j < pointCount; j++) {
                        // The file stores all real values first, followed by the whole block of
                        // imaginary values.
                        realParts[j] = buf.getFloat();
                    }
                    final double[] imagParts = new double[pointCount];
                    for (int j = 0; j < pointCount; j++) {
                        imagParts[j] = buf.getFloat();
                    }
                    int newSize = pointCount;
                    final boolean isPowerTwo = NumericUtils.isPowerOfTwo(newSize);
                    if (!isPowerTwo) {
                        // The array is padded up to a power of two, e.g. 1000 points become 1024.
                        // The extra 24 points are filled with zero.
                        newSize = NumericUtils.nextPowerOfTwoInt(newSize);
                    }

                    points = new ComplexNumber[newSize];
                    final int aqSign = getAqSign(header);
                    for (int i = 0; i < newSize; i++) {
                        // Data might not be a power of 2
                        if (i < pointCount) {
                            // Incoming sign varies based on quadrature; assume AQ_MODE = QSEQ,
                            // i.e., real first followed by imag.
                            if (aqSign == 16) {
                                points[i] = new ComplexNumber(realParts[i], imagParts[i]);
                            } else {
                                // isFidHeader only admits AQSIGN 0 or 16, so 0 is the only other
                                // value that can reach here.
                                assert aqSign == 0;
                                points[i] = new ComplexNumber(realParts[i], -imagParts[i]);
                            }
                        } else {
                            points[i] = ComplexNumber.ZERO;
                        }
                    }

                    // Scale the first point when the header gives a factor.
                    final double scale = getFirstPointScale();
                    // A header value of -1 means no factor is given. Any other value multiplies
                    // the first point, e.g. 0.5 halves it.
                    if (scale != -1) {
                        points[0] = points[0].scale(scale);
                    }
                }
            } catch (IOException e) {
                Log.logWithCause("ERROR reading fid points:", e);
            }
        }
        // The result is null for a nonpositive point count, EOF, a short read, or an IOException.
        return points;
    }

    /**
     * Creates and returns a list of acquisition parameters. These are not read for
     * an NMRPipe file.
     *
     * @return an empty list
     */
    @Override
    public List getParameters() {
        return new ArrayList();
    }

    @Override
    public boolean isComplex() {
        return true;
    }

    /**
     * Returns true if the header describes a supported NMRPipe FID file. In
     * addition to the standard header validation, an FTFLAG of 0 is required for the file to
     * be valid.
     *
     * @return true if the header represents a valid NMRPipe FID file.
     */
    @Override
    protected boolean isValid() {
        // The base constructor calls this override, so the FID rules are applied when the object
        // is built.
        return isFidHeader(header);
    }

    private static boolean isFidHeader(final float[] header) {
        // The checks run in order and stop at the first failure: general header, then FTFLAG 0,
        // then AQSIGN, then QUADFLAG.
        boolean result = isValidHeader(header);

        if (result) {
            // An FTFLAG of 0 is required for FID files.
            if (parseFtFlag(header) != 0) {
                result = false;
            } else {
                final int aqSign = getAqSign(header);
                if (aqSign != 0 && aqSign != 16) {
                    result = false;

                    Log.log("Unsupported AQSIGN " + aqSign);
                } else {
                    final int quadFlag = getQuadFlag(header);
                    if (quadFlag != 0) {
                        result = false;
                        Log.log("Unsupported QUADFLAG " + quadFlag);
                    }
                }
            }
        }
        return result;
    }

    /**
     * @return the AQSIGN header value
     */
    private static int getAqSign(final float[] header) {
        // The cast truncates the stored float to an int.
        return (int) header[64];
    }

    /**
     * @return the QUADFLAG header value
     */
    private static int getQuadFlag(final float[] header) {
        return (int) header[56];
    }

    private double getFirstPointScale() {
        return header[418];
    }

}
