/*
 * Reads an Mnova document and turns its first suitable spectrum into the point array and scale
 * values a SpectrumFile reports. The constructor checks the path and then calls readSpectrum.
 * readSpectrum uses findSpectrum to walk pages, items and spectrum lists until it finds an
 * uncompressed 1D frequency-domain spectrum. It then copies that spectrum's frequency, width and
 * reference into fields and decodes its float block into points. All state is set once, during
 * construction. The getters return those fields or fixed values such as -1, an empty title or null
 * parameters.
 */
package bratenia.ccma.converter.mnova;

import bratenia.ccma.desktop.FidTransforms;
import bratenia.ccma.converter.filetype.ProcessingOptionsPanel;
import bratenia.ccma.converter.filetype.SpectrumFile;
import bratenia.ccma.effects.Phasing;
import bratenia.math.ComplexNumber;
import bratenia.util.file.PathUtil;
import bratenia.util.log.Log;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

/**
 * This class implements all details required to read an Mnova File
 */
public final class MnovaFile extends SpectrumFile {

    /*
     * Left and right PPM scale values.
     */
    private double ppmCenter = Double.MAX_VALUE;
    /**
     * Holds -1 only until readSpectrum copies it from the chosen dimension, which always happens
     * before the constructor returns normally.
     */
    private double spectralWidth = -1;
    private double observeFrequency = -1;

    /**
     * Filled by readSpectrum, either from the decoded spectrum or directly from stored complex
     * pairs.
     */
    private ComplexNumber[] points = null;

    public MnovaFile(final Path path) {
        // A failed check throws IllegalArgumentException before the file is opened.
        Preconditions.checkArgument(isMnovaFile(path));
        try {
            readSpectrum(path);
        } catch (IOException e) {
            // Wrapping the IOException means a caller can never hold an instance whose fields were
            // only partly read.
            throw new RuntimeException(e);
        }
    }

    /**
     * Is the specified path a valid Mnova file
     * @param path Path to check to
     * @return True if it is valid, otherwise false
     */
    public static final boolean isMnovaFile(final Path path) {
        return path != null && Files.exists(path) && !Files.isDirectory(path)
                && PathUtil.getExtension(path).equals(".mnova");
    }

    /**
     * A method to create an {@code MnovaImporter} object.
     * @return a {@code MnovaImporter} object
     */
    public static final ProcessingOptionsPanel createImporter() {
        return new MnovaImporter();
    }

    @Override
    public double getSpectralWidth() {

        return spectralWidth;
    }

    @Override
    public double getMagnetFrequency() {

        return observeFrequency;
    }

    @Override
    public long getTimestamp() {

        return -1L;
    }

    @Override
    public String getPulseSequence() {

        return SpectrumFile.PLACEHOLDER_TEXT;
    }

    @Override
    public int getTransientCount() {

        return -1;
    }

    @Override
    public double getTemperature() {

        return -1.0;
    }

    @Override
    public double getFirstDelay() {

        return -1.0;
    }

    @Override
    public String getTitle() {

        return "";
    }

    @Override
    public double getZeroHzRatio() {

        // Stays Double.MAX_VALUE when the dimension's reference was zero, because readSpectrum
        // then leaves the field untouched.
        return ppmCenter;
    }

    @Override
    public ComplexNumber[] getDataPoints() {
        return points;
    }

    @Override
    public boolean isComplex() {

        return false;
    }

    @Override
    public List getParameters() {

        return null;
    }

    private void readSpectrum(final Path path) throws IOException {
        try (final FileChannel fileChannel = FileChannel.open(path, StandardOpenOption.READ)) {
            final MnovaFormat.Spectrum spectrum;
            final MnovaFormat.Dimension dim;
            {
                final MnovaFormat.Spectrum found = findSpectrum(fileChannel);
                spectrum = found;
                // The dimension at index 1 is the one read; a null there is rejected just like a
                // missing spectrum.
                dim = (found == null) ? null : found.dimensions[1];
                if (found == null || dim == null) {
                    throw new IOException("No uncompressed 1D spectrum available");
                }
            }

            // The X reference is measured by the number of data points, but most of the
            // application works off PPM values, so let's convert
            observeFrequency = dim.observeFrequency;
            spectralWidth = dim.spectralWidth;
            if (dim.reference != 0.0f) {
                // Converts the reference into a fraction of the point count, for example
                // pointCount 1000, reference 500 and spectralWidth 5000 give 999 + 100 = 1099,
                // then 1099 / 1000 = 1.099.
                ppmCenter = dim.pointCount - 1 + (dim.reference * dim.pointCount) / dim.spectralWidth;
                ppmCenter /= dim.pointCount;
            }

            final long fileSize = fileChannel.size();
            // Comparing the offset against fileSize - dataSize avoids overflowing a sum, for
            // example fileSize 10000, dataSize 8000 and offset 3000 fail because 3000 > 2000.
            if (spectrum.dataSize < 0 || spectrum.dataOffset < 0
                    || spectrum.dataOffset > fileSize - spectrum.dataSize) {
                throw new IOException("Spectrum data lies outside the file");
            }
            final int bytesPerPoint = spectrum.realOnly ? 4 : 8;
            // The long cast keeps the product from overflowing int. A real value takes 4 bytes and
            // a real-imaginary pair takes 8, so 1000 complex points need 8000 bytes.
            if (dim.pointCount < 0 || (long) dim.pointCount * bytesPerPoint > spectrum.dataSize) {
                throw new IOException("Point count exceeds spectrum data size");
            }

            final ByteBuffer buffer = ByteBuffer.allocate(spectrum.dataSize);
            // A stored byteOrder of 0 means big-endian, and any other value means little-endian.
            buffer.order((spectrum.byteOrder == 0) ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
            fileChannel.position(spectrum.dataOffset);
            fileChannel.read(buffer);
            // The read leaves the position at the end of the data, so rewind makes the getFloat
            // calls start at the block's first byte.
            buffer.rewind();
            // Domain 0 is the same value findSpectrum requires when it chooses a spectrum.
            final boolean freqDomain = (spectrum.domain == 0);

            if (spectrum.realOnly) {
                // Only real values are stored
                if (!freqDomain) {
                    throw new IOException("expecting freq domain data!");
                }
                final double[] data = new double[dim.pointCount];
                for (int j = 0; j < dim.pointCount; j++) {
                    // Each float is widened to double, and one float is consumed per point.
                    data[j] = buffer.getFloat();
                }
                points = FidTransforms.buildFidFromSpectrum(data);
            } else {
                if (freqDomain) {
                    // Values are stored as interleaved real and imaginary pairs
                    final double[] reals = new double[dim.pointCount];
                    final double[] imags = new double[dim.pointCount];
                    final double[] phased = new double[dim.pointCount];
                    for (int j = 0; j < dim.pointCount; ++j) {
                        reals[j] = buffer.getFloat();
                        imags[j] = buffer.getFloat();
                    }

                    final Phasing phasing = new Phasing();
                    // rotatePhase fills phased from the real and imaginary arrays using a default
                    // Phasing. Only the phased values are passed on to build the points, as the
                    // real-only branch does.
                    FidTransforms.rotatePhase(phasing, reals, imags, phased);
                    points = FidTransforms.buildFidFromSpectrum(phased);
                } else {
                    // Data points are stored as real, imaginary pairs
                    points = new ComplexNumber[dim.pointCount];
                    for (int i = 0; i < dim.pointCount; ++i) {
                        // Java evaluates arguments left to right, so the first float becomes the
                        // real part and the second the imaginary part.
                        points[i] = new ComplexNumber(buffer.getFloat(), buffer.getFloat());
                    }
                }
            }
        }
    }

    /**
     * Scans the file to find the 1D spectrum.
     *
     * @param fileChannel The channel connected to the Mnova file
     * @return the chosen spectrum, or null if none qualifies
     * @throws IOException If reading the file fails.
     */
    private MnovaFormat.Spectrum findSpectrum(final FileChannel fileChannel) throws IOException {
        MnovaFormat.Spectrum result = null;
        // The walk goes page by page, then item by item, then spectrum by spectrum, and it returns
        // at the first match, so earlier entries win. Every rejected spectrum is logged with its
        // location and reason.
        final MnovaFormat.Document document = MnovaFormat.readDocument(fileChannel);
        for (int i = 0; i < document.pageCount; i++) { // for each page
            final MnovaFormat.Page page = MnovaFormat.readPage(fileChannel, document, i);
            for (int j = 0; j < page.itemCount; j++) { // for each item
                final MnovaFormat.Item item = MnovaFormat.readItem(fileChannel, page, j);
                // Only items of type 109 carry spectrum lists; all other items are skipped without
                // a log entry.
                if (item.type == 109) { // spectrum
                    final MnovaFormat.SpectrumList spectra = MnovaFormat.readSpectrumList(fileChannel, item);
                    for (int k = 0; k < spectra.spectrumCount; k++) { // for each spectrum
                        final MnovaFormat.Spectrum spec =
                                MnovaFormat.readSpectrumEntry(fileChannel, spectra, k).spectrum;

                        final boolean is1d = spec.dimensionCount == 1;
                        final boolean isFreqDomain = spec.domain == 0;
                        // Spectra are accepted only if they are uncompressed, one-dimensional and
                        // in domain 0. The reasons below are checked in that same order.
                        final boolean choose = !spec.compressed && is1d && isFreqDomain;

                        final String locator = "Page " + i + ", item " + j + ", " +
                                "spectrum " + k + ": ";
                        if (choose) {
                            result = spec;
                            Log.log(locator + "chose this spectrum to convert.");
                            return result;
                        } else {
                            final String reason;
                            if (spec.compressed) {
                                reason = "we don't know how to uncompress this spectrum!";
                            } else if (!is1d) {
                                reason = "this is not a 1D spectrum!";
                            } else if (!isFreqDomain) {
                                reason = "this spectrum is not in the frequency domain!";
                            } else {
                                reason = "unexpected error!";
                            }
                            Log.log(locator + reason);
                        }
                    }
                }
            }
        }
        // This point is reached only when nothing qualified, so result is still null and
        // readSpectrum throws.
        return result;
    }

}
