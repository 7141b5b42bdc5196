package bratenia.ccma.processing.conversion.converter.filetype.nmrpipe;

import bratenia.ccma.converter.filetype.SpectrumFile;
import bratenia.util.log.Log;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * NMR pipe file reader.
 */
abstract class NMRPipeFile extends SpectrumFile {
    /**
     * The header is read once in the constructor and is never null afterwards, since construction
     * throws otherwise.
     */
    final protected Path path;
    final protected float[] header;

    /**
     * Set by readHeaderFromFile during construction. It stays null only if the header bytes could
     * not be read, and then construction fails.
     */
    private ByteOrder byteOrder;

    /**
     * Require subclass to call one of the factory methods.
     */
    protected NMRPipeFile(final Path path) {
        Preconditions.checkNotNull(path);
        this.path = path;
        // This instance call also records the byte order, so getByteOrder works as soon as
        // construction succeeds.
        header = readHeaderFromFile(path);
        if (header == null) {
            throw new IllegalArgumentException("No NMRPipe data in file");
        }

        // isValid is overridable and runs from this constructor. Overrides see path and header
        // already assigned, but not their own fields.
        if (!isValid()) {
            throw new IllegalArgumentException("Not a supported nmrpipe file");
        }
    }

    protected ByteOrder getByteOrder() {
        assert byteOrder != null;
        return byteOrder;
    }

    /**
     * Returns the timestamp recorded in the header, or -1 if no date is set.
     */
    @Override
    public long getTimestamp() {
        assert header != null;
        final int month = (int) header[294];
        final int _date = (int) header[295];
        final int year = (int) header[296];
        final int hours = (int) header[283];
        final int mins = (int) header[284];
        final int secs = (int) header[285];
        // A zero month, day or year means no date is recorded, so -1 is returned.
        if (month == 0 || _date == 0 || year == 0) {
            return -1L;
        }
        final Calendar cal = Calendar.getInstance();
        // Calendar months are zero-based, so header month 1 becomes January. Time is taken in the
        // default time zone.
        cal.set(year, month - 1, _date, hours, mins, secs);
        return cal.getTimeInMillis();
    }

    /**
     * The first delay is not read from the header.
     */
    @Override
    public double getFirstDelay() {
        return -1.0;
    }

    /**
     * Returns an empty list; the spectrum's defined parameters are not read.
     */
    @Override
    public List getParameters() {
        return new ArrayList<>();
    }

    @Override
    public double getMagnetFrequency() {
        return header[119];
    }

    @Override
    public int getTransientCount() {
        return -1;
    }

    @Override
    public String getPulseSequence() {
        return PLACEHOLDER_TEXT;
    }

    /**
     * Returns the spectral width.
     */
    @Override
    public double getSpectralWidth() {
        return header[100];
    }

    @Override
    public String getTitle() {
        return "";
    }

    /**
     * Returns the ratio at which 0 Hz lies.
     */
    @Override
    public double getZeroHzRatio() {
        // Double.MAX_VALUE means no offset center is known.
        Double center = Double.MAX_VALUE;

        final double dmxval = header[101];
        if (dmxval != 0) {
            // There is a center value.
            final Double result = (dmxval + getSpectralWidth()) / getSpectralWidth();
            // A ratio within 0.0001 of 0.5 is treated as a centered spectrum and left at
            // MAX_VALUE.
            if (Math.abs(0.5 - result) > .0001) {
                center = result;
            }
        }

        return center;
    }

    /**
     * Returns the header temperature converted to Kelvin.
     */
    @Override
    public double getTemperature() {
        // NMRPipe stores Celsius, we use Kelvin
        return header[157] + 273.15;
    }

    protected boolean isValid() {
        return isValidHeader(header);
    }

    protected int getFtFlag() {
        return parseFtFlag(header);
    }

    protected int getHeaderPointCount() {
        // The point count is stored as a float and truncated by the cast. A result of zero or less
        // is rejected by getDataPoints.
        return (int) header[99];
    }

    /**
     * Detects whether the given buffer has a big endian or little endian byte
     * order.
     *
     * @param buf
     *            the buffer to check
     * @return ByteOrder.BIG_ENDIAN, ByteOrder.LITTLE_ENDIAN, or null if byte
     *         order could not be determined
     */
    static protected ByteOrder detectByteOrder(final ByteBuffer buf) {
        if (buf == null) {
            throw new IllegalArgumentException();
        }

        ByteOrder result = null;

        // Check the float at byte offset 8 for the magic number.
        if (buf.getFloat(8) == 2.345f) {
            // if we read a big endian version of 2.345, this file must be big
            // endian
            result = ByteOrder.BIG_ENDIAN;
        } else {
            // Otherwise try reading it as little endian.
            buf.order(ByteOrder.LITTLE_ENDIAN);
            final float magic = buf.getFloat(8);

            // if we read a little endian 2.345, this file must be little endian
            if (magic == 2.345f) {
                result = ByteOrder.LITTLE_ENDIAN;
            } else {
                Log.log("Could not find byte order from " + magic);
            }
        }
        return result;
    }

    /**
     * Validates the given header
     *
     * @param header
     *            the header values to check
     * @return true if the header is consistent with a supported NMRPipe file
     */
    static protected boolean isValidHeader(final float[] header) {
        if (header == null) {
            throw new IllegalArgumentException();
        }


        // Make sure the magic number is zero
        if (header[0] != 0.0f) {
            Log.log("Not an nmrpipe file");
            return false;
        }

        // IEEE format
        if (header[1] != 4.0086362E09f) {
            Log.log("Not IEEE format");
            return false;
        }

        // Number of dimensions
        if ((int) header[9] != 1) {
            Log.log("Expecting one and only one dimension");
            return false;
        }

        final int flag = parseFtFlag(header);
        // This accepts FTFLAG 0 or 1. The FID subclass narrows it further to 0 only.
        if (flag != 1 && flag != 0) {
            Log.log("Unrecognized FTFLAG " + flag);
            return false;
        }

        return true;
    }

    static protected int parseFtFlag(final float[] header) {
        if (header == null) {
            throw new IllegalArgumentException();
        }
        return (int) header[220];
    }

    /**
     * Reads the header of the file into a 512 element float array.
     *
     * @param buf
     *            the buffer containing the header bytes
     * @return an array containing the header or null if the read failed
     *
     */
    static protected float[] readHeaderFromBuffer(final ByteBuffer buf) {
        if (buf == null) {
            throw new IllegalArgumentException();
        }

        // 512 floats equal 2048 bytes, which matches the data offset used by the FID reader.
        final float[] floats = new float[512];

        // Reading starts from byte 0 whatever the previous position was, and the relative getFloat
        // calls then advance through the buffer.
        buf.position(0);

        for (int idx = 0; idx < floats.length; ++idx) {
            try {
                floats[idx] = buf.getFloat();
            } catch (BufferUnderflowException e) {
                // The logged index is 1-based.
                Log.log("Failed to read at " + (idx + 1) + " / " + floats.length);
                return null;
            }
        }

        return floats;
    }

    private float[] readHeaderFromFile(final Path p) {
        final ByteBuffer buf = readHeaderBytes(p);
        if (buf == null) {
            return null;
        }
        // The order is recorded before parsing so that later data reads use the same order as the
        // header.
        byteOrder = buf.order();
        return readHeaderFromBuffer(buf);
    }

    /**
     * Reads the header of the file without making a reader, as the path tests of the other
     * formats do.
     *
     * @return the header, or null if the file holds no supported NMRPipe header
     */
    static protected float[] readValidHeader(final Path p) {
        // isRegularFile also rejects missing paths and directories. In those cases the method
        // returns null without opening the file.
        final ByteBuffer buf = p == null || !Files.isRegularFile(p) ? null : readHeaderBytes(p);
        final float[] header = buf == null ? null : readHeaderFromBuffer(buf);
        return header != null && isValidHeader(header) ? header : null;
    }

    /**
     * Reads the 512 header floats' bytes in the byte order that the header shows.
     *
     * @return the bytes, or null if they could not be read or show no byte order
     */
    static private ByteBuffer readHeaderBytes(final Path p) {
        Preconditions.checkNotNull(p);
        ByteBuffer result = null;

        // Read a full 512 floats, enough to read all the header fields
        try (FileChannel fc = FileChannel.open(p, StandardOpenOption.READ)) {
            final ByteBuffer buf = ByteBuffer.allocate(512 * 4);
            // Only one read is attempted. Anything less than the full 2048 bytes is treated as
            // having no header.
            final int nread = fc.read(buf);
            if (nread == -1) {
                // Premature EOF
                Log.log("Premature EOF reading FDATA");
            } else if (nread != 512 * 4) {
                // Only read a portion of the requested bytes
                Log.log("Only read " + nread + " out of " + (512 * 4) + " bytes");
            } else {
                final ByteOrder order = detectByteOrder(buf);
                if (order != null) {
                    // The detected order is applied so that the relative getFloat calls in
                    // readHeaderFromBuffer decode correctly.
                    result = buf.order(order);
                }
            }
        } catch (IOException e) {
            Log.logWithCause("ERROR: NMRPipe file", e);
        }
        return result;
    }

}
