/*
 * Reads spectrum metadata and binary data for Bruker datasets. The constructor loads the
 * acquisition parameter text and an optional title. The getters pull single "##$KEY=" values out
 * of that text through findValue and findDouble. readData turns a file of 32-bit integers into
 * doubles. Subclasses supply the data file and a byte order; when getByteOrder gives null,
 * readData guesses the order by checking whether the values look plausible in big-endian form.
 * Missing numeric parameters come back as -1 rather than throwing, so callers must treat -1 as
 * unknown.
 */
package bratenia.ccma.converter.bruker;

import bratenia.ccma.converter.filetype.SpectrumFile;
import bratenia.util.file.PathUtil;
import bratenia.util.log.Log;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Date;

/**
 * Base class for Bruker readers; parameters are read from JCAMP-style "##$KEY=" lines.
 */
abstract class AbstractBrukerReader extends SpectrumFile {
    /**
     * Full acquisition parameter text, searched by every parameter getter in this class; the
     * constructor asserts it is not null.
     */
    protected final String acqusText;
    /**
     * Trimmed contents of the title file, or "" when the title path is null or not readable.
     */
    protected final String titleText;

    /**
     * Returns the byte order readData should use; null means none is recorded, and readData then
     * decides by inspecting the data itself.
     */
    protected abstract ByteOrder getByteOrder();

    /**
     * The title path may be null or unreadable, but the acquisition file is always read.
     */
    protected AbstractBrukerReader(Path acqu, Path title) {
        this.acqusText = this.readText(acqu);
        if (title != null && PathUtil.isReadable(title)) {
            this.titleText = this.readText(title).trim();
        } else {
            this.titleText = "";
        }
        assert (this.acqusText != null) && (this.titleText != null);
    }

    @Override
    public double getSpectralWidth() {
        Double swh = this.findDouble("##$SW_h=", this.acqusText);
        return swh == null ? -1.0 : swh;
    }

    @Override
    public double getMagnetFrequency() {
        Double sf = this.findDouble("##$SFO1=", this.acqusText);
        return sf == null ? -1.0 : sf;
    }

    @Override
    public long getTimestamp() {
        long timestamp = -1;
        Double temp = this.findDouble("##$DATE=", this.acqusText);
        if (temp != null) {
            // DATE holds seconds, so it is scaled to milliseconds; a value of 1000 gives 1000000.
            // Any fractional part is dropped by longValue before scaling.
            timestamp = new Date(temp.longValue() * 1000L).getTime();
        }
        return timestamp;
    }

    @Override
    public String getPulseSequence() {
        String n;
        String temp = this.findValue("##$PULPROG=", this.acqusText);
        if (temp != null) {
            // Angle brackets around the program name are blanked and then trimmed away, so
            // "<zg30>" becomes "zg30".
            n = temp.replace('<', ' ');
            n = n.replace('>', ' ');
            n = n.trim();
        } else {
            // Falls back to the inherited placeholder text when there is no PULPROG line.
            n = PLACEHOLDER_TEXT;
        }
        return n;
    }

    @Override
    public int getTransientCount() {
        Double ns = this.findDouble("##$NS=", this.acqusText);
        return ns == null ? -1 : ns.intValue();
    }

    @Override
    public double getTemperature() {
        Double reff = this.findDouble("##$TE=", this.acqusText);
        return reff == null ? -1.0d : reff;
    }

    @Override
    public double getFirstDelay() {
        double freq = -1.0d;
        // D is a multi-line array parameter, so parseArray is used instead of findValue. Element 1
        // is returned, so values "0 0.5 1" give 0.5.
        String[] nuclei = this.parseArray("##$D=", this.acqusText);
        if (nuclei != null && nuclei.length >= 2 && nuclei[1] != null) {
            try {
                freq = Double.parseDouble(nuclei[1]);
            } catch (NumberFormatException e) {
                Log.log("Couldn't parse " + nuclei[1] + " into a double!");
            }
        }
        return freq;
    }

    @Override
    public String getTitle() {
        assert (this.titleText != null);
        return this.titleText;
    }

    @Override
    public double getZeroHzRatio() {
        // Double.MAX_VALUE stands for no zero-Hz ratio; Bruker1rReader returns the same value when
        // its OFFSET parameter is missing.
        return Double.MAX_VALUE;
    }

    /**
     * Reads the whole file as 32-bit signed integers converted to doubles, one per four bytes;
     * trailing bytes beyond a multiple of four are ignored. An IOException yields an empty array
     * instead of propagating.
     */
    protected final double[] readData(Path path) {
        Preconditions.checkNotNull(path);
        double[] data = null;
        try {
            FileChannel channel = FileChannel.open(path, StandardOpenOption.READ);
            Throwable primary = null;
            try {
                long size = channel.size();
                // The whole file goes into one byte array sized from the channel, so the int view
                // covers the full file length.
                byte[] db = new byte[(int) size];
                ByteBuffer ftBuf = ByteBuffer.wrap(db);
                ftBuf.rewind();
                channel.read(ftBuf);
                ftBuf.rewind();
                ByteOrder bo = this.getByteOrder();
                // A recorded big-endian order needs no change, because a wrapped ByteBuffer starts
                // out big-endian.
                if (bo != null) {
                    if (bo.equals(ByteOrder.LITTLE_ENDIAN)) {
                        Log.log("Using little endian byte order.");
                        ftBuf.order(ByteOrder.LITTLE_ENDIAN);
                    }
                } else if (!this.isSaneDataBlock(db)) {
                    // no byte order given and the data looks wrong read as big endian
                    Log.log("Flipping to little endian byte order.");
                    ftBuf.order(ByteOrder.LITTLE_ENDIAN);
                }
                IntBuffer dataBuf = ftBuf.asIntBuffer();
                data = new double[db.length / 4];
                for (int index = 0; index < data.length && dataBuf.remaining() > 0; ++index) {
                    data[index] = (double) dataBuf.get();
                }
            } catch (Throwable t) {
                // Storing the failure lets the finally block attach any close error to it as
                // suppressed instead of replacing it.
                primary = t;
                throw t;
            } finally {
                if (channel != null) {
                    if (primary != null) {
                        try {
                            channel.close();
                        } catch (Throwable suppressed) {
                            primary.addSuppressed(suppressed);
                        }
                    } else {
                        channel.close();
                    }
                }
            }
        } catch (IOException e) {
            Log.logWithCause("Unexpected problem reading datablock", e);
            data = new double[0];
        }
        return data;
    }

    /**
     * Returns the trimmed text after the first occurrence of key, up to the next newline (char 10)
     * or the end of data. For example, key "##$NS=" in "##$NS= 16\n" gives "16". Returns null when
     * key is null or empty, data is null or the key is absent. An empty value is returned as ""
     * but logged like a missing one.
     */
    protected final String findValue(String key, String data) {
        String value = null;
        if (key != null && !"".equals(key) && data != null) {
            int start = data.indexOf(key);
            if (start != -1) {
                start += key.length();
                int end = data.indexOf(10, start);
                if (end == -1) {
                    end = data.length();
                }
                value = data.substring(start, end).trim();
            }
        }
        if (value == null || "".equals(value)) {
            Log.log("Couldn't find value for token: " + key);
        }
        return value;
    }

    /**
     * Parses findValue's result as a Double. Returns null when the key is missing or the text is
     * not a number, such as "" or "<zg30>", which is logged.
     */
    protected final Double findDouble(String key, String data) {
        Double value = null;
        String temp = this.findValue(key, data);
        if (temp != null) {
            try {
                value = new Double(temp);
            } catch (NumberFormatException e) {
                Log.log("Couldn't parse a number out of : " + temp);
            }
        }
        return value;
    }

    /**
     * Collects the whitespace-separated tokens on the lines after the key line, up to the next
     * "##" marker or the end of data, capped at 256 values. For "##$D= (0..2)\n0 0.5 1\n##$DE=..."
     * the key line is skipped and the result is {"0", "0.5", "1"}. Returns null when nothing was
     * collected.
     */
    protected final String[] parseArray(String key, String data) {
        String[] value = null;
        int start = -1;
        ArrayList<String> tempVal = null;
        String separator = "\n";

        int temp = -1;
        int maxValues = 256;

        if (key != null && !"".equals(key) && data != null) {
            start = data.indexOf(key);

            if (start != -1) {
                // The block for this key ends where the next parameter's "##" begins.
                temp = data.indexOf("##", start + key.length());
                if (temp == -1) {
                    temp = data.length() - 1;
                }
            }

            if (start != -1 && temp != -1) {
                String[] tester = data.substring(start, temp).split(separator);

                if (tester != null && tester.length > 1) {
                    for (int i = 1; i < tester.length; ++i) {
                        String[] arrayVals = tester[i].split("\\s+");
                        for (int k = 0; k < arrayVals.length; ++k) {
                            if (tempVal == null) {
                                tempVal = new ArrayList(32);
                            }
                            if (tempVal.size() < maxValues) {
                                tempVal.add(arrayVals[k].trim());
                            } else {
                                break;
                            }
                        }
                    }
                }
            }
        }
        if (tempVal == null || "".equals(tempVal)) {
            Log.log("Couldn't find value for token: " + key);
        } else {
            String[] temparray = new String[tempVal.size()];
            temparray = tempVal.toArray(temparray);
            value = temparray;
        }
        return value;
    }

    /**
     * Decides whether the bytes make sense as big-endian integers. The block fails when more than
     * half of its nonzero values exceed a third of Integer.MAX_VALUE in magnitude. For 100 values
     * with 20 zeros and 50 large ones, counter is 80 and 2*50 > 80, so it fails. A null or
     * all-zero block passes.
     */
    private boolean isSaneDataBlock(byte[] dataBlock) {
        boolean result = true;
        if (dataBlock != null) {
            // wrap gives big-endian order, so this tests the data as readData would read it
            // without a byte order change.
            IntBuffer db = ByteBuffer.wrap(dataBlock).asIntBuffer();
            //1/3 of the max size of a signed int
            int highThresholdLevel = Integer.MAX_VALUE / 3;
            int negCount = 0;
            int counter = db.remaining();
            while (db.remaining() > 0) {
                int val = db.get();
                if (val != 0) {
                    if (Math.abs(val) > highThresholdLevel) {
                        ++negCount;
                    }
                } else {
                    --counter;
                }
            }
            /*
             * if more than half of the nonzero points are higher than
             * highThresholdLevel, the block is taken as not sane.
             */
            if (2 * negCount > counter) {
                Log.log("" + negCount + " of " + counter + " points " + " were unusually high.");
                result = false;
            }
        }
        return result;
    }
}
