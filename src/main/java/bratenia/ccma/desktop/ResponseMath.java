package bratenia.ccma.desktop;

import bratenia.ccma.chemistry.Concentration;
import bratenia.ccma.chemistry.CsiExpression;
import bratenia.ccma.chemistry.PHValue;

import com.google.common.base.Preconditions;

/**
 * Contains methods related to the math associated with Responses.
 */

public final class ResponseMath {

    public static final double linearScale(double signalIn, double cO, double cOne, double cTwo, double cThree) {
	// cO is an offset, and the signal is scaled by cOne/cTwo*cThree. cTwo must not be zero.
	return cO + signalIn * ((cOne / cTwo) * cThree);
    }

    public static final double quantifyAdjusted(CsiExpression expr, double signalIn, Concentration conc, PHValue pH,
	    double PPM) {

	Preconditions.checkNotNull(expr);
	Preconditions.checkNotNull(conc);
	Preconditions.checkNotNull(pH);

	Preconditions.checkArgument((signalIn > 0.0));
	Preconditions.checkArgument(!conc.isUnknown());
	Preconditions.checkArgument(!conc.isZero());

	// Positive signal and a known, non-zero concentration are required. The divisor comes from
	// expr and is not checked here.
	return signalIn / (expr.absorbanceAtConcentration(pH, PPM, conc));
    }

    /**
     * Calculates the absolute concentration of an analyte.
     * 
     * @param expr
     *            The base CSI expression for the item being measured.
     * @param signalIn
     *            is the area of the signal
     * @param ph
     *            type of pH to measure at
     * @param position
     *            location of estimated peak max
     */

    public static final double quantify(CsiExpression expr, double signalIn, PHValue ph, double position) {

	Preconditions.checkNotNull(expr);
	Preconditions.checkNotNull(ph);

	Preconditions.checkArgument((position > 0.0));
	Preconditions.checkArgument((signalIn > 0.0));

	double absorbance = expr.absorbanceAt(ph, position);
	
	// Rejects a zero or negative absorbance so the division always gives a finite, positive
	// concentration for positive signal.
	if (absorbance <= 0.0) {
	    throw new IllegalStateException();
	}
	return (signalIn / absorbance);
	
    } // end quantify
}
