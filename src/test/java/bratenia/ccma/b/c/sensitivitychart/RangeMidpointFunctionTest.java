/*
 * Builds a compound with one cluster of two peaks whose centres depend on ph, and checks that the
 * centre curve and midpoint take the plain middle of the peak centres, ignoring amplitudes.
 */
package bratenia.ccma.b.c.sensitivitychart;

import static org.junit.jupiter.api.Assertions.assertEquals;

import bratenia.ccma.cluster.PeakCompound;
import bratenia.util.expression.Expression;

import org.junit.jupiter.api.Test;

/** The pH chart's centre curve follows the peaks' centres, not their amplitudes. */
class RangeMidpointFunctionTest {

    @Test
    void centreCurveIsTheMidpointOfTheCentres() {
        PeakCompound compound = new PeakCompound();
        compound.appendCluster();
        compound.addPeak(0, Expression.fromNumber(40.0), Expression.parse("7.0+0.1*ph"), Expression.fromNumber(1.0));
        compound.addPeak(0, Expression.fromNumber(60.0), Expression.parse("7.2+0.1*ph"), Expression.fromNumber(1.0));

        // At ph 6.5 the centres are 7.65 and 7.85, with a middle of 7.75. Weighting by the
        // amplitudes 40 and 60 would give 7.77 instead.
        assertEquals(7.1 + 0.65, new RangeMidpointFunction(compound, 0).evaluate(6.5), 1e-9);
        // midpoint(0) is 7.8, the centre curve's value at ph 7.0.
        assertEquals(7.1 + 0.7, compound.midpoint(0), 1e-9);
    }
}
