/*
 * Parses a library from an XML string through LibraryFile and imports its compounds with
 * LibraryImporter, checking the name, frequency, pH bound, cluster and peak values of the result.
 * A library with one compound lacking a molecular weight parses to null.
 */
package bratenia.ccma.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import bratenia.ccma.cluster.PeakCompound;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** A legacy library is read and its compounds imported as peak compounds. */
class LibraryImporterTest
{
    /**
     * Library info shared by both tests: the frequency, both pH ranges and the display name are
     * what the assertions read back.
     */
    private static final String INFO = "<libraryInfo><spectrometerFrequency>600.13</spectrometerFrequency>"
            + "<pulseSequence>NOESY</pulseSequence><temperatureKelvin>298</temperatureKelvin>"
            + "<buildDate>1000</buildDate><libraryID>7</libraryID><displayName>Test Library</displayName>"
            + "<acquisitionTime>4.0</acquisitionTime><preacquisitionDelay>1.0</preacquisitionDelay>"
            + "<phRange><min>6</min><max>8</max></phRange>"
            + "<transformablePhRange><min>6.5</min><max>7.5</max></transformablePhRange></libraryInfo>";

    private static CompoundLibrary parse(String xml)
    {
        return LibraryFile.parseLibrary(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void importsCompoundsWithTheirPeaks()
    {
        final CompoundLibrary library = parse("<library>" + INFO
                + "<compound><ccid>42</ccid><name>Alanine</name><molecularWeight>89.09</molecularWeight>"
                + "<libraryConcentration>1</libraryConcentration>"
                + "<cluster><id>0</id><floor>-0.01</floor><ceiling>0.01</ceiling>"
                + "<peak><id>0</id><center>1.47</center><height>2.0</height><width>1.1</width></peak>"
                + "<peak><id>1</id><center>1.49</center><height>0.5</height><width>1.0</width></peak>"
                + "</cluster></compound></library>");
        assertEquals(1, library.getCompoundCount());

        final Map compounds = LibraryImporter.importLibrary(library);
        // The map is keyed by Long, so the key must be 42L; an Integer 42 would not be equal to it
        // and get would return null.
        final PeakCompound alanine = (PeakCompound) compounds.get(42L);
        assertEquals("Alanine", alanine.getName());
        // The rate is the library's spectrometer frequency of 600.13.
        assertEquals(600.13, alanine.getRate(), 1e-9);
        // The lower bound comes from the transformable pH range, 6.5, not from the pH range's 6.
        assertEquals(6.5, alanine.getBounds().getLower(), 1e-9);
        assertEquals(1, alanine.size());
        // One cluster, index 0, holding the two peaks.
        assertEquals(2, alanine.getPeakCount(0));
        // the peak model keeps the centre in the height slot and the amplitude in the position slot
        assertEquals(1.47, alanine.getPeakHeight(0, 0).evaluate(), 1e-9);
        assertEquals(2.0, alanine.getPeakPosition(0, 0).evaluate(), 1e-9);
        assertEquals(1.1, alanine.getPeakWidth(0, 0).evaluate(), 1e-9);
        // Read from a static getter, so it reflects the library imported last.
        assertEquals("Test Library", LibraryImporter.getLibraryName());
    }

    @Test
    void rejectsALibraryWithAnInvalidCompound()
    {
        // the compound has no molecular weight, so the whole library is refused
        assertNull(parse("<library>" + INFO + "<compound><ccid>42</ccid><name>Alanine</name>"
                + "<libraryConcentration>1</libraryConcentration></compound></library>"));
    }
}
