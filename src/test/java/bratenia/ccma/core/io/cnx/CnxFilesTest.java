/*
 * Tests CnxFiles, which stores a ConnectionModel made of persistent state, a Fourier spectrum and
 * a meta profile as a .cnx document and loads it again. One test fills a spectrum with acquisition
 * values, a calibration peak, an effect history and a synthetic FID, stores it and compares each
 * value after loading. Another expects null for a file that is no zip and for a missing file. The
 * last expects a failed store to leave an existing file untouched.
 */
package bratenia.ccma.core.io.cnx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.chemistry.ChannelType;
import bratenia.ccma.chemistry.Concentration;
import bratenia.ccma.chemistry.PHValue;
import bratenia.ccma.converter.filetype.FileType;
import bratenia.ccma.effects.BaselineCorrection;
import bratenia.ccma.effects.EffectHistory;
import bratenia.ccma.effects.LineBroadening;
import bratenia.ccma.effects.Phasing;
import bratenia.ccma.effects.RegionDeletion;
import bratenia.ccma.effects.ReverseSpectrum;
import bratenia.ccma.effects.SatelliteCorrectionTerm;
import bratenia.ccma.spectrum.CalibrationPeak;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.spectrum.SampleBuffer;
import bratenia.math.ComplexNumber;
import bratenia.util.range.DoubleRange;

import java.awt.geom.Point2D;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CnxFilesTest {
    @TempDir
    Path dir;

    /**
     * Each setter gets its own distinct value, so a value that is lost or swapped on its way
     * through the file shows up in the comparison.
     */
    private static FourierSpectrum spectrum() {
        FourierSpectrum s = new FourierSpectrum();
        s.setComment("urine 12");
        s.setNumPoints(4096);
        s.setPulseSeq("noesypr1d");
        s.setNumTrans(64);
        s.setTemp(25.0);
        s.setFirstDelay(0.004);
        s.setSpecWidth(7200.0);
        s.setSpecFreq(600.13);
        s.setAcqDate(1_600_000_000_123L);
        s.setPhase(new PHValue(6.8));
        s.setCalibPeak(new CalibrationPeak(ChannelType.TSP, Concentration.of(0.5), 1234.5, 1.5, 2.5, true));
        // The history holds one effect of each kind built here, and after loading the whole
        // history is compared with equals.
        s.setEffHist(new EffectHistory(new Phasing(0.3, -0.05), new LineBroadening(0.5, 7200.0),
            new RegionDeletion(new DoubleRange(1900.0, 2100.0)),
            new BaselineCorrection(new Point2D.Double(10, 1), new Point2D.Double(2000, 3), new Point2D.Double(4000, 2)),
            new SatelliteCorrectionTerm(2048.0, 3.0, 4.0, 40.0, true, 6.0, 1.0, 1), new ReverseSpectrum()));
        // The FID is a decaying rotation: sample i has magnitude exp(-i/300) and phase 0.3·i
        // radians, so sample 0 is 1+0i and sample 300 has a magnitude of about 0.37.
        ComplexNumber[] fid = new ComplexNumber[2048];
        for (int i = 0; i < fid.length; i++) {
            double a = Math.exp(-i / 300.0);
            fid[i] = new ComplexNumber(a * Math.cos(i * 0.3), a * Math.sin(i * 0.3));
        }
        s.setReadoutFid(SampleBuffer.of(fid));
        return s;
    }

    @Test
    void storeThenLoadKeepsTheDocument() {
        Path file = dir.resolve("a.cnx");
        PersistentState state = new PersistentState(7, "test build", 1_700_000_000_000L, FileType.BRUKER_FID, "log\nline 2");
        FourierSpectrum in = spectrum();
        assertTrue(CnxFiles.store(file, new ConnectionModel(state, in, new MetaProfile())));
        // isV2 must recognise the freshly stored file, while for the plain-text file in the next
        // test it gives false.
        assertTrue(CnxFiles.isV2(file));

        ConnectionModel model = CnxFiles.load(file);
        assertNotNull(model);
        PersistentState st = model.getPersistentState();
        assertEquals("test build", st.getCreator());
        assertEquals(1_700_000_000_000L, st.getCreationDateMs());
        assertEquals(FileType.BRUKER_FID, st.getFileType());
        assertTrue(st.getLog().contains("line 2"));
        assertNotNull(model.getProfile());

        FourierSpectrum out = model.getSpectrum();
        assertEquals("urine 12", out.getComment());
        assertEquals(4096, out.getNumPoints());
        assertEquals("noesypr1d", out.getPulseSeq());
        assertEquals(64, out.getNumTrans());
        // The temperature is compared with what the input spectrum reports rather than with the
        // literal 25.0, so a conversion applied by the setter passes as long as the loaded
        // spectrum reports the same value.
        assertEquals(in.getTemp(), out.getTemp(), 1e-9);
        assertEquals(0.004, out.getFirstDelay(), 1e-12);
        assertEquals(7200.0, out.getSpecWidth(), 1e-9);
        assertEquals(600.13, out.getSpecFreq(), 1e-9);
        assertEquals(1_600_000_000_123L, out.getAcqDate());
        assertEquals(6.8, out.getPhase().getValue(), 1e-9);
        CalibrationPeak peak = out.getCalibPeak();
        assertEquals("TSP", peak.getNucleus().getName());
        assertEquals(1234.5, peak.getPosition(), 1e-9);
        assertEquals(1.5, peak.getLinewidth(), 1e-9);
        assertEquals(2.5, peak.getTolerance(), 1e-9);
        assertEquals(in.getEffHist(), out.getEffHist());
        // The FID samples are compared per real and imaginary part within 1e-6 rather than
        // exactly.
        ComplexNumber[] a = in.getReadoutFid().copySamples(), b = out.getReadoutFid().copySamples();
        assertEquals(a.length, b.length);
        for (int i = 0; i < a.length; i++) {
            assertEquals(a[i].getReal(), b[i].getReal(), 1e-6);
            assertEquals(a[i].getImag(), b[i].getImag(), 1e-6);
        }
    }

    @Test
    void filesThatAreNoDocumentGiveNull() throws Exception {
        Path text = dir.resolve("b.cnx");
        Files.write(text, "no zip".getBytes(StandardCharsets.UTF_8));
        assertNull(CnxFiles.load(text));
        assertFalse(CnxFiles.isV2(text));
        assertNull(CnxFiles.load(dir.resolve("missing.cnx")));
    }

    @Test
    void failedStoreLeavesTheOldFile() throws Exception {
        Path file = dir.resolve("c.cnx");
        Files.write(file, "old".getBytes(StandardCharsets.UTF_8));
        PersistentState state = new PersistentState(7, "b", 1L, FileType.JCAMP, "");
        // A model with no spectrum and no profile is expected to make store give false.
        assertFalse(CnxFiles.store(file, new ConnectionModel(state, null, null)));
        assertEquals("old", new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        // Only one entry may remain in the folder, so the failed store leaves no extra file
        // behind; try-with-resources closes the listing stream.
        try (var list = Files.list(dir)) {
            assertEquals(1, list.count());
        }
    }
}
