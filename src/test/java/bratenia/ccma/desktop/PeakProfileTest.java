/*
 * Checks PeakProfile's Lorentzian peak, with height 3, centre 10 and full width at half height 2,
 * against the shape computed directly in value.
 */
package bratenia.ccma.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import bratenia.util.range.DoubleRange;

import org.junit.jupiter.api.Test;

class PeakProfileTest {

    private static final double H = 3, C = 10, W = 2;

    private static double value(double x) {
        // At x = C this gives H, and at x = C ± W/2 it gives H/2, which makes W the full width at
        // half height.
        return H * W * W / (W * W + 4 * (x - C) * (x - C));
    }

    @Test
    void areasFollowTheLorentzianShape() {
        // The Lorentzian area is π·H·W/2, here π × 3 × 2 / 2 = 3π.
        assertEquals(Math.PI * 3, PeakProfile.area(W, H), 1e-12);
        assertEquals(PeakProfile.totalArea(W, H), PeakProfile.areaInRange(W, C, H, -1e12, 1e12), 1e-6);
        assertEquals(PeakProfile.area(W, H) / 2, PeakProfile.areaInRange(W, C, H, C, 1e12), 1e-6);
        assertEquals(PeakProfile.areaInRange(W, C, H, 9, 12), PeakProfile.evaluate(H, C, W, 9, 12), 1e-12);
        assertEquals(H, PeakProfile.heightForWidth(PeakProfile.area(W, H), W), 1e-12);
        assertEquals(W, PeakProfile.combineWidths(PeakProfile.area(W, H), H), 1e-12);
    }

    @Test
    void rangesHoldTheirFractionOfAreaOrLevel() {
        final DoubleRange range = PeakProfile.profileRange(C, W, 0.9);
        assertEquals(0.9 * PeakProfile.area(W, H),
                PeakProfile.areaInRange(W, C, H, range.getLower(), range.getUpper()), 1e-9);
        final DoubleRange above = PeakProfile.cutoffRange(H, C, W, 0.5);
        assertEquals(0.5, value(above.getUpper()), 1e-9);
        // A level of 5 lies above the height of 3, so no x reaches it and the range has zero
        // length.
        assertEquals(0.0, PeakProfile.cutoffRange(H, C, W, 5).length(), 0);
        assertEquals(W * 1.0, PeakProfile.createProfile(H, C, W, H / 2).getFullWidth(), 1e-9);
        // the half width at half height comes back from any flank point
        assertEquals(W / 2, PeakProfile.widthAtLevel(H, C, 11.7, value(11.7)), 1e-9);
    }
}
