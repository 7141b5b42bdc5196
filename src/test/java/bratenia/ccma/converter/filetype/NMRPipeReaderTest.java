/*
 * Writes minimal one-dimensional NMRPipe files, either a transformed spectrum or a complex FID, in
 * either byte order. The tests check detection by FileType and reading through SpectrumFile and
 * NMRPipeFidFile. They also check the header test that tells a FID from other files, recognition
 * on the event thread, and how a saved zero fill outside the offered sizes shows in the import
 * options panel.
 */
package bratenia.ccma.converter.filetype;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.desktop.FidTransforms;
import bratenia.ccma.processing.conversion.converter.filetype.nmrpipe.NMRPipeFidFile;
import bratenia.math.ComplexNumber;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NMRPipeReaderTest {
    @TempDir
    Path dir;

    /** A 1D NMRPipe file: 512 header floats, then the real points (and for a FID the imaginary ones). */
    private Path write(String name, int ftFlag, float[] real, float[] imag, ByteOrder order) throws Exception {
        // The 512 header floats take 2048 bytes, followed by 4 bytes for each real and each
        // imaginary point. A null imag writes only the real points.
        ByteBuffer buf = ByteBuffer.allocate(2048 + 4 * (real.length + (imag == null ? 0 : imag.length))).order(order);
        float[] header = new float[512];
        header[1] = 4.0086362E09f;
        header[2] = 2.345f;
        header[9] = 1;
        header[99] = real.length;
        // Slot 220 holds the flag the tests vary: 1 for a transformed spectrum and 0 for a FID.
        header[220] = ftFlag;
        for (float f : header) {
            buf.putFloat(f);
        }
        for (float f : real) {
            buf.putFloat(f);
        }
        if (imag != null) {
            for (float f : imag) {
                buf.putFloat(f);
            }
        }
        Path p = dir.resolve(name);
        Files.write(p, buf.array());
        return p;
    }

    @Test
    void transformedSpectrumIsDetectedAndRead() throws Exception {
        float[] spectrum = new float[512];
        for (int i = 0; i < spectrum.length; i++) {
            // A Lorentzian line centred on point 200 with a half width of 3 points: 1.0 at i = 200
            // and 0.5 at i = 203.
            spectrum[i] = (float) (1.0 / (1.0 + Math.pow((i - 200) / 3.0, 2)));
        }
        Path ft = write("test.ft2", 1, spectrum, null, ByteOrder.LITTLE_ENDIAN);
        assertEquals(FileType.NMRPIPE_FT2, FileType.detect(ft));

        SpectrumFile file = SpectrumFile.create(ft, null);
        assertNotNull(file);
        assertFalse(file.isComplex());
        // The values are compared within 1e-5 because they were stored as floats.
        double[] back = FidTransforms.phaseCorrectedReal(file.getDataPoints());
        for (int i = 0; i < spectrum.length; i++) {
            assertEquals(spectrum[i], back[i], 1e-5);
        }
    }

    @Test
    void fidCheckWantsAFidHeader() throws Exception {
        float[] re = new float[300], im = new float[300];
        for (int i = 0; i < re.length; i++) {
            re[i] = (float) (Math.exp(-i / 50.0) * Math.cos(i * 0.2));
            im[i] = (float) (Math.exp(-i / 50.0) * Math.sin(i * 0.2));
        }
        // This FID is big endian while the first test's file is little endian, so both byte orders
        // get read.
        Path fid = write("test.fid", 0, re, im, ByteOrder.BIG_ENDIAN);
        assertTrue(NMRPipeFidFile.readHeaderFromFile(fid));
        assertEquals(FileType.NMRPIPE_FID, FileType.detect(fid));
        ComplexNumber[] points = new NMRPipeFidFile(fid).getDataPoints();
        // padded to a power of two
        assertEquals(512, points.length);
        assertEquals(re[3], points[3].getReal(), 1e-6);

        // a transformed spectrum with a .fid name is no FID
        assertFalse(NMRPipeFidFile.readHeaderFromFile(write("other.fid", 1, re, null, ByteOrder.BIG_ENDIAN)));
        // nor is a file without the NMRPipe header
        Path text = dir.resolve("plain.fid");
        // 4096 zero bytes carry no header values at all.
        Files.write(text, new byte[4096]);
        assertFalse(NMRPipeFidFile.readHeaderFromFile(text));
    }

    /** The file choosers test each path on the event thread, where no reader may be made. */
    @Test
    void pathsAreTestedOnTheEventThread() throws Exception {
        float[] re = new float[256], im = new float[256];
        Path fid = write("chooser.fid", 0, re, im, ByteOrder.LITTLE_ENDIAN);
        Path ft = write("chooser.ft2", 1, re, null, ByteOrder.BIG_ENDIAN);
        boolean[] recognized = new boolean[2];
        // Both checks run inside one invokeAndWait, so the array is read only after the event
        // thread has filled it.
        SwingUtilities.invokeAndWait(() -> {
            recognized[0] = FileType.isRecognized(fid);
            recognized[1] = FileType.isRecognized(ft);
        });
        assertTrue(recognized[0] && recognized[1]);
    }

    /** Saved import settings whose zero fill is a size the list lacks open the import options at Auto. */
    @Test
    void aSavedZeroFillThatIsNotListedShowsAsAuto() throws Exception {
        // 8192 is saved as the zero fill before the panel is built, so the panel starts from that
        // stored value.
        Prefs.setInt("converter.import.nmrpipefid.zerofill", 8192);
        ProcessingOptionsPanel[] panel = new ProcessingOptionsPanel[1];
        SwingUtilities.invokeAndWait(() -> panel[0] = ProcessingOptionsPanel.create(FileType.NMRPIPE_FID));
        // -1 is the factor the panel reports for Auto.
        assertEquals(-1, panel[0].getSettings().getZeroFillFactor());
    }
}
