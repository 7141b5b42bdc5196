/*
 * Collects the center, amplitude and width expressions of one peak, either parsed from strings or
 * given as ready Expression objects, and reports through validate whether all three are present.
 * TransformBoundsBuilder keeps a list of these and calls validate on each one. PeakCompoundBuilder
 * then reads the three package-private getters to add the peak to its cluster. The getters return
 * whatever is stored, including null, so callers should rely on them only after validation passes.
 */
package bratenia.ccma.compounds.model;

import bratenia.util.expression.Expression;
import bratenia.util.log.Log;

/**
 * Accumulates the expressions of a single peak one field at a time.
 *
 * After using any of the setters, the accumulator data may be in an invalid/
 * "broken" state, which {@link #validate()} reports.
 */
public final class PeakBuilder {

	//=========================================================================
	// Constants and Variables
	//=========================================================================
	private static final Expression invalidCenterPpm = null;
	private static final Expression invalidAmplitude = null;
	private static final Expression invalidWidth = null;

	/**
	 * Every field starts at its invalid sentinel, which is null, so a peak whose field is never
	 * set fails validate.
	 */
	private Expression centerPpm = PeakBuilder.invalidCenterPpm;
	private Expression amplitudeSi = PeakBuilder.invalidAmplitude;
	private Expression widthSw = PeakBuilder.invalidWidth;

	//=========================================================================
	// Model Construction
	//=========================================================================
	Expression getCenterPpm() {
		return this.centerPpm;
	}

	public void setCenterPpm(Expression center) {
		this.centerPpm = center;
	}

	/**
	 * When Expression.parse returns null, the sentinel (also null) is stored, so a bad string only
	 * shows up when validate runs.
	 */
	public void setCenterPpm(String expression) {
		this.centerPpm = Expression.parse(expression);
		if (this.centerPpm == null) {
			this.centerPpm = PeakBuilder.invalidCenterPpm;
		}
	}

	Expression getAmplitudeSi() {
		return this.amplitudeSi;
	}

	public void setAmplitudeSi(Expression amplitude) {
		this.amplitudeSi = amplitude;
	}

	public void setAmplitudeSi(String expression) {
		this.amplitudeSi = Expression.parse(expression);
		if (this.amplitudeSi == null) {
			this.amplitudeSi = PeakBuilder.invalidAmplitude;
		}
	}

	Expression getWidthSw() {
		return this.widthSw;
	}

	public void setWidthSw(Expression width) {
		this.widthSw = width;
	}

	public void setWidthSw(String expression) {
		this.widthSw = Expression.parse(expression);
		if (this.widthSw == null) {
			this.widthSw = PeakBuilder.invalidWidth;
		}
	}

	//=========================================================================
	// Validation
	//=========================================================================
	boolean validate() {
		boolean valid = true;
		// Each check runs whatever the earlier ones found, so every missing field is logged, not
		// only the first.
		if (this.centerPpm == PeakBuilder.invalidCenterPpm) {
			Log.log(" * missing centerPpm");
			valid = false;
		}
		if (this.amplitudeSi == PeakBuilder.invalidAmplitude) {
			Log.log(" * missing amplitude");
			valid = false;
		}
		if (this.widthSw == PeakBuilder.invalidWidth) {
			Log.log(" * missing width");
			valid = false;
		}
		return valid;
	}
} // end
