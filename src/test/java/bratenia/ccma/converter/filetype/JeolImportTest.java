/*
 * Builds a JEOL FID file byte by byte in a temporary directory. The test checks that FileType
 * detects it and that SpectrumFile reads back its width, frequency, pulse sequence and points. It
 * also checks that a file with a different magic string yields no SpectrumFile.
 */
package bratenia.ccma.converter.filetype;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JeolImportTest {
    @TempDir
    Path dir;

    /**
     * A 1D JEOL FID as the reader reads one: the 1360-byte header (big endian, 64-bit complex data on
     * a seconds axis), one parameter record of 64 bytes, then the real and the negated imaginary points.
     */
    private Path write(String name, String magic, int points) throws Exception {
        // The size is the 1360-byte header, 16 bytes, the 64-byte record, and 16 bytes per point:
        // 8 for the real and 8 for the imaginary double.
        ByteBuffer b = ByteBuffer.allocate(1360 + 16 + 64 + 16 * points);
        b.put(magic.getBytes()).put((byte) 0).put((byte) 1).putShort((byte) 1);
        b.put(0x0d, (byte) 0x80).put(0x0e, (byte) 1).put(0x10, (byte) 1).put(0x18, (byte) 3);
        b.put(0x20, (byte) 1).put(0x21, (byte) 28);
        b.putInt(0xb0, points).putInt(0xf0, points - 1);
        b.putDouble(0x150, points / 7200.0).putDouble(0x428, 600.13);
        // The point data start at 1360 + 16 + 64 = 1440, the offset the loop below writes to.
        b.put(0x4a8, (byte) 1).putInt(0x4bc, 1360).putInt(0x504, 1360 + 16 + 64);
        b.putInt(1360, 64);
        b.put(1376 + 0x10, "single_pulse.ex2".getBytes()).put(1376 + 0x24, "EXPERIMENT".getBytes());
        for (int i = 0; i < points; i++) {
            double phase = 2 * Math.PI * -2820.6 * i / 7200.0, decay = Math.exp(-i / 2160.0);
            b.putDouble(1440 + 8 * i, decay * Math.cos(phase));
            // Imaginary values are stored negated after all the real ones. The test expects
            // getImag of point 1 to carry the positive sine, so the reader undoes the sign.
            b.putDouble(1440 + 8 * (points + i), -decay * Math.sin(phase));
        }
        Path file = dir.resolve(name);
        Files.write(file, b.array());
        return file;
    }

    @Test
    void readsAJeolFidAndRefusesAWrongMagic() throws Exception {
        Path file = write("s1.jdf", "JEOL.NMR", 1000);
        assertEquals(FileType.JEOL_FID, FileType.detect(file));
        SpectrumFile fid = SpectrumFile.create(file, null);
        assertEquals(7200.0, fid.getSpectralWidth(), 1e-6);
        assertEquals(600.13, fid.getMagnetFrequency(), 1e-9);
        assertEquals("single_pulse.ex2", fid.getPulseSequence());
        // The 1000 stored points come back as 1024.
        assertEquals(1024, fid.getDataPoints().length);
        assertEquals(Math.sin(2 * Math.PI * -2820.6 / 7200.0) * Math.exp(-1 / 2160.0), fid.getDataPoints()[1].getImag(), 1e-12);

        assertNull(SpectrumFile.create(write("bad.jdf", "JEOL.XXX", 16), null));
    }
}
