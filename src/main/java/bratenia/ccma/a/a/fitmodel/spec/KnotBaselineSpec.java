package bratenia.ccma.a.a.fitmodel.spec;

import bratenia.ccma.effects.BaselineCorrection;
import bratenia.ccma.effects.Effect;
import bratenia.ccma.spectrum.AcquisitionSettings;
import bratenia.util.log.Log;

import com.google.common.collect.Lists;

import java.awt.geom.Point2D;
import java.util.Iterator;
import java.util.List;

/** Knot baseline specification builder. */
public final class KnotBaselineSpec extends FitComponent {

    /** raw knot coordinates; unparseable knots are kept as null */
    private List knots;


    /** Constructs a knot baseline specification builder. */
    public KnotBaselineSpec() {
        knots = Lists.newArrayList();
    }


    @Override
    public boolean isValid() {
        boolean result = true;

        // non-trivial
        if (knots.size() < 2) {
            // A baseline needs at least two knots.
            Log.log(" * bad baseline");
            return false;
        }

        // valid knots
        for (Iterator iter = knots.iterator(); iter.hasNext(); ) {
            final Point2D p = (Point2D) iter.next();
            // One unparseable knot invalidates the whole baseline.
            if (p == null) {
                Log.log(" * bad knot found");
                result = false;
                break;
            }
        }

        // done
        return result;
    }


    /** Adds a new knot to the baseline model */
    public void addKnot(final String xText, final String yText) {
        // A bad knot is still appended as null, so that isValid can detect it.
        Point2D.Double knot = null;

        try {
            final double x = Double.parseDouble(xText);
            final double y = Double.parseDouble(yText);
            knot = new Point2D.Double(x, y);

        } catch (final NumberFormatException nfe) {
            // knot stays null and is rejected by isValid()
        }

        knots.add(knot);
    }


    @Override
    Effect buildEffect(final AcquisitionSettings ignored) {
        // Callers must check isValid first; the null knots that isValid rejects would otherwise
        // reach BaselineCorrection.
        assert isValid();

        // construct baseline correction
        final Point2D[] allKnots = (Point2D[]) knots.toArray(new Point2D[knots.size()]);
        return new BaselineCorrection(allKnots);
    }
}
