package bratenia.ccma.importer.varian;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Reads the points of a Varian data file as the phasefile importer does. */
class ProcparSpectrumTest
{
    @TempDir
    Path dir;

    @Test
    void readsThePointsAfterBothBlockHeaders() throws Exception
    {
        // a 32-byte file header, two 28-byte block headers, then four float points
        ByteBuffer file = ByteBuffer.allocate(32 + 2 * 28 + 4 * 4);
        // These offsets are set in the 32-byte file header; the meaning of each field is left to
        // the reader.
        file.putInt(0, 1).putInt(4, 1).putInt(8, 4).putInt(12, 4).putInt(28, 2);
        file.putShort(34, (short) (1 | 2 | 8)); // data, spectrum, float
        // Points begin at 32 + 2 * 28 = 88, past the file header and both block headers, and each
        // float takes 4 bytes.
        for (int i = 0; i < 4; i++)
            file.putFloat(88 + 4 * i, i + 1);
        Path phasefile = Files.write(dir.resolve("phasefile"), file.array());
        // A procpar file is written into the same folder as the phasefile.
        Files.writeString(dir.resolve("procpar"), "sfrq 1 0 9999 -9999 2 1 1 10 1 64\n1 600.0\n0\n");

        double[] points = new VarianPhasefile(phasefile).readPoints(phasefile, false);

        // The points come back as doubles, in file order.
        assertArrayEquals(new double[] {1, 2, 3, 4}, points);
    }
}
