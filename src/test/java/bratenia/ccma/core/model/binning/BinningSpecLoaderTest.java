/*
 * Tests BinningSpecLoader, which saves a BinningSpec as XML and loads it back. Specs for the
 * standard, targeted and custom methods are each built with their own factory and round-tripped.
 * Each loaded spec must keep the values its method uses and leave the others empty. Two
 * hand-written files must load as null.
 */
package bratenia.ccma.core.model.binning;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.binning3.BinningSettings.BinningMethod;
import bratenia.ccma.binning3.BinningSettings.Normalization;
import bratenia.ccma.binning3.BinningSettings.TargetLine;
import bratenia.util.range.DoubleRange;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The binning configuration that spectral binning writes and the wizard loads again. */
class BinningSpecLoaderTest {

    @TempDir
    Path dir;

    /**
     * Saves with one loader and loads with a fresh one, so nothing kept inside a loader can carry
     * the values across.
     */
    private BinningSpec roundTrip(BinningSpec spec) {
        Path file = dir.resolve("binning-configuration.xml");
        assertTrue(new BinningSpecLoader().save(spec, file));
        return (BinningSpec) new BinningSpecLoader().load(file);
    }

    @Test
    void standardConfigurationReadsBack() {
        DoubleRange[] excluded = { new DoubleRange(4.7, 4.9), new DoubleRange(-1.0, 0.2) };
        BinningSpec read = roundTrip(BinningSpec.forStandard(0.04, false, new DoubleRange(0.2, 10.0), excluded,
            TargetLine.SUBTRACTION, Normalization.TOTAL_AREA));

        assertEquals(BinningMethod.STANDARD, read.getMethod());
        assertEquals(0.04, read.getBinSize());
        assertEquals(false, read.isNumberOfBins());
        assertEquals(new DoubleRange(0.2, 10.0).getLower(), read.getBinningRange().getLower());
        assertEquals(10.0, read.getBinningRange().getUpper());
        // The excluded regions keep the order they were given in, 4.7 before -1.0, so load does
        // not sort them by position.
        assertArrayEquals(new Double[] { 4.7, -1.0 },
            new Double[] { read.getExcludedRegions()[0].getLower(), read.getExcludedRegions()[1].getLower() });
        assertEquals(TargetLine.SUBTRACTION, read.getTargetLine());
        assertEquals(Normalization.TOTAL_AREA, read.getNormalization());
    }

    @Test
    void targetedAndCustomKeepOnlyTheirOwnValues() {
        UUID set = UUID.randomUUID();
        BinningSpec targeted = roundTrip(BinningSpec.forTargeted(set, new DoubleRange[0], TargetLine.SPECTRUM,
            Normalization.STANDARDIZED_AREA));
        assertEquals(BinningMethod.TARGETED, targeted.getMethod());
        assertEquals(set, targeted.getCompoundSet());
        // A targeted spec carries no binning range, so the loaded one has null there, and its
        // empty excluded array comes back with length 0 rather than as null.
        assertNull(targeted.getBinningRange());
        assertEquals(0, targeted.getExcludedRegions().length);

        // The file name holds a space, so the path must be written and read back whole to compare
        // equal.
        Path bins = dir.resolve("my bins.tsv");
        BinningSpec custom = roundTrip(BinningSpec.forCustom(bins, new DoubleRange[0], TargetLine.SPECTRUM,
            Normalization.STANDARDIZED_AREA));
        assertEquals(BinningMethod.CUSTOM, custom.getMethod());
        assertEquals(bins, custom.getCustomBinFile());
        assertNull(custom.getCompoundSet());
    }

    @Test
    void incompleteOrUnknownConfigurationIsRefused() throws Exception {
        Path file = dir.resolve("bad.xml");
        // A TARGETED method with no compound set, which load refuses with null instead of building
        // a partial spec.
        Files.write(file, Arrays.asList("<binning><method>TARGETED</method>",
            "<targetLine>1000</targetLine><normalization>100</normalization></binning>"), StandardCharsets.UTF_8);
        assertNull(new BinningSpecLoader().load(file));

        // A CUSTOM file that names its bin file is refused too, so naming a bin file is not enough
        // for load to accept these values.
        Files.write(file, Arrays.asList("<binning><method>CUSTOM</method><customBinFile>b.tsv</customBinFile>",
            "<targetLine>3</targetLine><normalization>100</normalization></binning>"), StandardCharsets.UTF_8);
        assertNull(new BinningSpecLoader().load(file));
    }
}
