/*
 * Builds a peak compound with one cluster of two peaks, turns it into .xcpd bytes with a
 * CompoundsHandler and reads those bytes back. The name, id, peak count and each peak's position,
 * height and width must match within 1e-9.
 */
package bratenia.ccma.compounds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.compound.Compound;
import bratenia.util.expression.Expression;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** A compound written as .xcpd and read back is the same compound, centres and amplitudes in place. */
class CompoundsHandlerTest
{
    @Test
    void xcpdRoundTripKeepsPeakPositionsHeightsAndWidths()
    {
        final PeakCompound compound = new PeakCompound();
        compound.setName("Lactate");
        compound.appendCluster();
        // Each peak is added to cluster 0; the XML check below shows that the first expression
        // becomes the amplitude and the second the centre in ppm.
        compound.addPeak(0, Expression.fromNumber(3.0), Expression.fromNumber(1.32), Expression.fromNumber(1.2));
        compound.addPeak(0, Expression.fromNumber(0.5), Expression.fromNumber(1.34), Expression.fromNumber(0.9));

        final CompoundsHandler<Compound> handler = new CompoundsHandler<>();
        final byte[] xcpd = handler.toBytes(compound);
        final String text = new String(xcpd, StandardCharsets.UTF_8);
        assertTrue(text.contains("<centerPpm>1.32</centerPpm>") && text.contains("<amplitudeSi>3.0</amplitudeSi>"), text);
        final PeakCompound read = (PeakCompound) handler.fromBytes(xcpd);
        // valueAt(0, 1) on the read compound gives 1.34, the centre of the second peak, so the
        // peak order in cluster 0 survives.
        assertEquals(1.34, read.valueAt(0, 1), 1e-9);

        assertEquals("Lactate", read.getName());
        assertEquals(compound.getId(), read.getId());
        assertEquals(2, read.getPeakCount(0));
        for (int peak = 0; peak < 2; peak++)
        {
            assertEquals(compound.getPeakPosition(0, peak).evaluate(), read.getPeakPosition(0, peak).evaluate(), 1e-9);
            assertEquals(compound.getPeakHeight(0, peak).evaluate(), read.getPeakHeight(0, peak).evaluate(), 1e-9);
            assertEquals(compound.getPeakWidth(0, peak).evaluate(), read.getPeakWidth(0, peak).evaluate(), 1e-9);
        }
    }
}
