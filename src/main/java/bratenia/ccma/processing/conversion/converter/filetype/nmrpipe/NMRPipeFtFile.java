package bratenia.ccma.processing.conversion.converter.filetype.nmrpipe;

import bratenia.ccma.converter.filetype.ProcessingOptionsPanel;
import bratenia.ccma.desktop.FidTransforms;
import bratenia.math.ComplexNumber;
import bratenia.util.log.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * A processed (Fourier transformed) 1D NMRPipe spectrum: the 2048-byte header followed by the
 * real points as 32-bit floats (and, for complex data, the imaginary points after them).
 */
public class NMRPipeFtFile extends NMRPipeFile {

    public NMRPipeFtFile(Path path) {
        super(path);
    }

    /**
     * A method to create a {@code NMRPipeFtImporter} object.
     * @return a {@code NMRPipeFtImporter} object
     */
    public static final ProcessingOptionsPanel createImporter() {
        return new NMRPipeFtImporter();
    }

    /**
     * Is the specified path a regular file with a valid NMRPipe header of a transformed spectrum
     * @param path Path to check
     * @return True if it is, otherwise false
     */
    public static final boolean isFtFile(Path path) {
        final float[] header = readValidHeader(path);
        // Any path without a readable valid header yields false, not an exception.
        return header != null && parseFtFlag(header) == 1;
    }

    /**
     * Reads the real points of the spectrum and builds the matching FID from them.
     *
     * @return an array of complex FID points, or null if reading failed
     */
    @Override
    public ComplexNumber[] getDataPoints() {
        ComplexNumber[] points = null;
        final int pointCount = getHeaderPointCount();
        if (pointCount <= 0) {
            Log.log("Bad spectrum size " + pointCount);
        } else {
            // Four bytes per real point, for example 4096 points need 16384 bytes; the imaginary
            // points that follow are not read.
            final int size = pointCount * 4;
            final ByteBuffer buf = ByteBuffer.allocate(size);
            try (FileChannel fileChannel = FileChannel.open(path, StandardOpenOption.READ)) {
                // Skips the 2048-byte header.
                fileChannel.position(2048);
                // A single read must fill the buffer; a short read or end of file (-1) is logged
                // and null is returned.
                final int nread = fileChannel.read(buf);
                if (nread != size) {
                    Log.log("Only read " + nread + " out of " + size + " bytes");
                } else {
                    // The byte order must be set before getFloat; it comes from the header, not
                    // from the platform.
                    buf.order(getByteOrder());
                    // Rewinds after the read filled the buffer, so the floats are taken from the
                    // start.
                    buf.position(0);
                    final double[] realParts = new double[pointCount];
                    for (int j = 0; j < pointCount; j++) {
                        realParts[j] = buf.getFloat();
                    }
                    points = FidTransforms.buildFidFromSpectrum(realParts);
                }
            } catch (IOException e) {
                Log.logWithCause("ERROR reading spectrum points:", e);
            }
        }
        return points;
    }

    @Override
    public boolean isComplex() {
        // Only the real points are used, and the FID is built from them, hence false.
        return false;
    }

    /**
     * In addition to the standard header validation, an FTFLAG of 1 is required.
     */
    @Override
    protected boolean isValid() {
        // This matches isFtFile, which also requires an FTFLAG of 1.
        return super.isValid() && getFtFlag() == 1;
    }
}
