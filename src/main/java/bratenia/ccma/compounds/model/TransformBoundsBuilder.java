/*
 * Collects the lower and upper ppm bound expressions of one peak cluster, plus the PeakBuilder
 * entries inside it. validate reports whether both bounds are set and every peak checked is
 * complete. PeakCompoundBuilder gathers these builders in order and checks them through its own
 * validate. It then reads each bound and the read-only peak list to build the cluster, with peaks
 * in the order addPeak received them.
 */
package bratenia.ccma.compounds.model;

import bratenia.util.expression.Expression;
import bratenia.util.log.Log;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Incrementally generate the state needed to generate the transform bounds
 * of a peak cluster.
 *
 * After using any of the setters, the accumulator data may be in an invalid/
 * "broken" state, which {@link #validate()} reports.
 */
public final class TransformBoundsBuilder {

	//=========================================================================
	// Constants and Variables
	//=========================================================================
	private static final Expression invalidLowerBound = null;
	private static final Expression invalidUpperBound = null;
	/**
	 * Both bounds start as null, the invalid sentinel, so a cluster that never receives either
	 * bound fails validate.
	 */
	private Expression lowerTransformBoundPpm = TransformBoundsBuilder.invalidLowerBound;
	private Expression upperTransformBoundPpm = TransformBoundsBuilder.invalidUpperBound;
	private final List peaks = Lists.newArrayList();

	//=========================================================================
	// Model Construction
	//=========================================================================
	public void setUpperTransformBoundPpm(Expression upper) {
		this.upperTransformBoundPpm = upper;
	}

	public void setLowerTransformBoundPpm(Expression lower) {
		this.lowerTransformBoundPpm = lower;
	}

	Expression getLowerTransformBoundPpm() {
		return this.lowerTransformBoundPpm;
	}

	/**
	 * A string that Expression.parse cannot read leaves null here, so the bound counts as missing
	 * at validation.
	 */
	public void setLowerTransformBoundPpm(String expression) {
		this.lowerTransformBoundPpm = Expression.parse(expression);
		if (this.lowerTransformBoundPpm == null) {
			this.lowerTransformBoundPpm = TransformBoundsBuilder.invalidLowerBound;
		}
	}

	Expression getUpperTransformBoundPpm() {
		return this.upperTransformBoundPpm;
	}

	public void setUpperTransformBoundPpm(String expression) {
		this.upperTransformBoundPpm = Expression.parse(expression);
		if (this.upperTransformBoundPpm == null) {
			this.upperTransformBoundPpm = TransformBoundsBuilder.invalidUpperBound;
		}
	}

	public void addPeak(PeakBuilder peak) {
		this.peaks.add(peak);
	}

	/**
	 * Callers receive a read-only view, so addPeak is the only way to change the peak list.
	 */
	List getPeaks() {
		return Collections.unmodifiableList(this.peaks);
	}

	//=========================================================================
	// Validation
	//=========================================================================
	boolean validate() {
		boolean valid = true;
		if (this.lowerTransformBoundPpm == TransformBoundsBuilder.invalidLowerBound) {
			Log.log(" * bad lower transform");
			valid = false;
		}
		if (this.upperTransformBoundPpm == TransformBoundsBuilder.invalidUpperBound) {
			Log.log(" * bad upper transform");
			valid = false;
		}
		// Because of the && short-circuit, once valid is false the remaining peaks are not
		// validated, and their missing fields are not logged. A cluster with no peaks passes this
		// loop unchanged.
		Iterator iter = this.peaks.iterator();
		while (iter.hasNext()) {
			valid = valid && ((PeakBuilder)iter.next()).validate();
		}
		return valid;
	}
} // end
