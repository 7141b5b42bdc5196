package bratenia.ccma.converter.mnova;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Stand-in: the real layout of an Mnova document is not published, so this layout is one written
 * for this project from {@link MnovaFile}'s calls; documents written by Mnova itself do not read.
 * <p>
 * The table of contents of an Mnova document, read as {@link MnovaFile} walks it: the document
 * lists its pages, a page its items, a spectrum item (type 109) its spectrum list, and each
 * spectrum entry its data block and axes. All header values are big endian:
 * <ul>
 * <li>document (offset 0): int page count, then one long offset per page;</li>
 * <li>page: int item count, then one long offset per item;</li>
 * <li>item: int type, long offset of its content;</li>
 * <li>spectrum list: int spectrum count, then one long offset per spectrum entry;</li>
 * <li>spectrum entry: int dimension count, int domain (0 = frequency), byte compressed, byte
 * real only, byte data byte order (0 = big endian), long data offset, int data size, then per
 * dimension: int point count, double observe frequency (MHz), double spectral width (Hz), float
 * reference (Hz).</li>
 * </ul>
 */
final class MnovaFormat {

    private MnovaFormat() {
    }

    static final class Document {
        int pageCount;
        long[] pageOffsets;
    }

    static final class Page {
        int itemCount;
        long[] itemOffsets;
    }

    static final class Item {
        int type;
        long contentOffset;
    }

    static final class SpectrumList {
        int spectrumCount;
        long[] entryOffsets;
    }

    static final class SpectrumEntry {
        Spectrum spectrum;
    }

    static final class Spectrum {
        int dimensionCount;
        int domain;
        boolean compressed;
        boolean realOnly;
        int byteOrder;
        long dataOffset;
        int dataSize;
        /** Indexed by axis number, 1 to dimensionCount; index 0 is unused. */
        Dimension[] dimensions;
    }

    static final class Dimension {
        int pointCount;
        double observeFrequency;
        double spectralWidth;
        float reference;
    }

    static Document readDocument(FileChannel channel) throws IOException {
        Document document = new Document();
        // The offsets follow the count at byte 4: with 3 pages they fill bytes 4 to 27.
        document.pageCount = readCount(channel, 0);
        document.pageOffsets = readOffsets(channel, 4, document.pageCount);
        return document;
    }

    /**
     * Stored offsets are used as they are, so a bad one fails in read. An index out of range
     * throws ArrayIndexOutOfBoundsException.
     */
    static Page readPage(FileChannel channel, Document document, int index) throws IOException {
        long offset = document.pageOffsets[index];
        Page page = new Page();
        page.itemCount = readCount(channel, offset);
        page.itemOffsets = readOffsets(channel, offset + 4, page.itemCount);
        return page;
    }

    static Item readItem(FileChannel channel, Page page, int index) throws IOException {
        // 12 bytes: 4 for the type and 8 for the content offset.
        ByteBuffer buf = read(channel, page.itemOffsets[index], 12);
        Item item = new Item();
        item.type = buf.getInt();
        item.contentOffset = buf.getLong();
        return item;
    }

    static SpectrumList readSpectrumList(FileChannel channel, Item item) throws IOException {
        SpectrumList list = new SpectrumList();
        list.spectrumCount = readCount(channel, item.contentOffset);
        list.entryOffsets = readOffsets(channel, item.contentOffset + 4, list.spectrumCount);
        return list;
    }

    static SpectrumEntry readSpectrumEntry(FileChannel channel, SpectrumList list, int index) throws IOException {
        long offset = list.entryOffsets[index];
        // The fixed part is 23 bytes: 4 + 4 + 1 + 1 + 1 + 8 + 4.
        ByteBuffer buf = read(channel, offset, 23);
        Spectrum spectrum = new Spectrum();
        spectrum.dimensionCount = buf.getInt();
        spectrum.domain = buf.getInt();
        // Any nonzero byte means true.
        spectrum.compressed = buf.get() != 0;
        spectrum.realOnly = buf.get() != 0;
        // The byte is sign-extended, so stored values above 127 read as negative.
        spectrum.byteOrder = buf.get();
        spectrum.dataOffset = buf.getLong();
        spectrum.dataSize = buf.getInt();
        // Checked before allocating, which bounds the dimension table at 8 × 24 = 192 bytes.
        if (spectrum.dimensionCount < 0 || spectrum.dimensionCount > 8) {
            throw new IOException("Bad dimension count " + spectrum.dimensionCount);
        }
        // One extra slot so axes can be indexed from 1.
        spectrum.dimensions = new Dimension[spectrum.dimensionCount + 1];
        // 24 bytes per axis: 4 + 8 + 8 + 4. Two axes take 48 bytes starting at offset + 23.
        ByteBuffer dims = read(channel, offset + 23, 24L * spectrum.dimensionCount);
        for (int i = 1; i <= spectrum.dimensionCount; i++) {
            Dimension dim = new Dimension();
            dim.pointCount = dims.getInt();
            dim.observeFrequency = dims.getDouble();
            dim.spectralWidth = dims.getDouble();
            dim.reference = dims.getFloat();
            spectrum.dimensions[i] = dim;
        }
        SpectrumEntry entry = new SpectrumEntry();
        entry.spectrum = spectrum;
        return entry;
    }

    private static int readCount(FileChannel channel, long offset) throws IOException {
        int count = read(channel, offset, 4).getInt();
        // The bound keeps an offset table at most 8,000,000 bytes, within the int size that read
        // allocates.
        if (count < 0 || count > 1_000_000) {
            throw new IOException("Bad count " + count + " at " + offset);
        }
        return count;
    }

    private static long[] readOffsets(FileChannel channel, long offset, int count) throws IOException {
        // 8L keeps the product a long.
        ByteBuffer buf = read(channel, offset, 8L * count);
        long[] offsets = new long[count];
        for (int i = 0; i < count; i++) {
            offsets[i] = buf.getLong();
        }
        return offsets;
    }

    private static ByteBuffer read(FileChannel channel, long offset, long size) throws IOException {
        // Comparing against size minus offset avoids overflowing offset + size. An offset past the
        // end fails for any size.
        if (offset < 0 || size > channel.size() - offset) {
            throw new IOException("Mnova table runs past the end of the file");
        }
        // The cast holds because every caller asks for at most 8,000,000 bytes.
        ByteBuffer buf = ByteBuffer.allocate((int) size);
        while (buf.hasRemaining()) {
            // A positional read leaves the channel's position untouched and may return fewer
            // bytes, hence the loop. End of file here means the file ended before the checked
            // size.
            if (channel.read(buf, offset + buf.position()) < 0) {
                throw new IOException("Unexpected end of file");
            }
        }
        // Flipped so the caller reads from the first byte. ByteBuffer's default order is big
        // endian, matching the header.
        buf.flip();
        return buf;
    }
}
