package bratenia.ccma.binning3;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The bin count the binning wizard shows and checks, for standard bins. */
class BinningSettingsTest
{
    @Test
    void countsTheLeftoverBinThatTheBinsAreBuiltWith()
    {
        // 0 to 10 ppm in bins of 0.003 ppm: 3333 whole bins and a leftover of 0.001 ppm, which
        // binning2.BinBuilder keeps as a bin because it is at least 0.0001 ppm wide
        BinningSettings settings = new BinningSettings();
        // 10 / 0.003 is 3333.33, so whole bins alone would give 3333; the kept leftover bin makes
        // the count 3334.
        settings.setBinSize(0.003);
        assertEquals(3334, settings.getNumberOfBins());
    }
}
