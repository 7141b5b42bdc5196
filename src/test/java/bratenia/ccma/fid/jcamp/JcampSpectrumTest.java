package bratenia.ccma.fid.jcamp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import bratenia.ccma.converter.filetype.FileType;
import bratenia.ccma.converter.filetype.ProcessingOptionsPanel;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JcampSpectrumTest {
    @TempDir
    Path dir;

    /** Four points from 7200 to 1800 Hz are 1800 Hz apart: the window is 7200 Hz wide. */
    @Test
    void spectrumKeepsItsWidthAndPulseSequence() throws Exception {
        Path file = dir.resolve("four.jdx");
        Files.writeString(file, String.join("\n",
                "##TITLE=four", "##JCAMP-DX=5.01", "##DATA TYPE=NMR SPECTRUM", "##.OBSERVE FREQUENCY=600.13",
                "##.PULSE SEQUENCE=noesypr1d", "##XUNITS=HZ", "##YUNITS=ARBITRARY", "##FIRSTX=7200", "##LASTX=1800",
                "##XFACTOR=1", "##YFACTOR=1", "##NPOINTS=4", "##XYDATA=(X++(Y..Y))", "7200 1 5 2 1", "##END=", ""));
        JcampSpectrum spectrum = new JcampSpectrum(file);
        assertEquals(7200.0, spectrum.getSpectralWidth(), 1e-9);
        assertEquals("noesypr1d", spectrum.getPulseSequence());
    }

    /** A JCAMP spectrum gets the spectrum options, and a JCAMP FID the FID options with zero fill. */
    @Test
    void eachJcampTypeGetsItsOwnOptions() {
        assertInstanceOf(JcampOptions.class, ProcessingOptionsPanel.create(FileType.JCAMP));
        assertInstanceOf(JcampFidOptions.class, ProcessingOptionsPanel.create(FileType.JCAMP_FID));
    }
}
