package bratenia.ccma.compounds.model;

import bratenia.ccma.application.ParameterRanges;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.util.expression.Expression;
import bratenia.util.log.Log;
import bratenia.util.range.DoubleRange;

import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;

/**
 * Generate {@link Compound} instances one field at a time.
 *
 * After using any of the setters, the accumulator data may be in an invalid/
 * "broken" state. This will result in a null compound return when
 * {@link #getCompound()} is called.
 */
public final class PeakCompoundBuilder extends CompoundBuilder {

	//=========================================================================
	// Constants and Variables
	//=========================================================================
	private static final Expression invalidCalibrationConc = null;
	/**
	 * Starts out invalid, so a peak compound without a calibration concentration fails validation.
	 */
	private Expression calibrationConcMM = PeakCompoundBuilder.invalidCalibrationConc;
	private final List clusters = Lists.newArrayList();

	//=========================================================================
	// Validation
	//=========================================================================
	@Override
	protected boolean validate() {
		boolean valid = super.validate();
		if (this.calibrationConcMM == PeakCompoundBuilder.invalidCalibrationConc) {
			Log.log(" * missing calibration concentration expression");
			valid = false;
		}
		Iterator it = this.clusters.iterator();
		while (it.hasNext()) {
			// Short-circuits, so clusters after the first failure are not validated.
			valid = valid && ((TransformBoundsBuilder)it.next()).validate();
		}
		if (!valid) {
			Log.log("Ensure you have remembered to install CompoundOperations!");
		}
		return valid;
	}

	//=========================================================================
	// Model Construction
	//=========================================================================
	public void setCalibrationConcMM(String concentration) {
		this.calibrationConcMM = Expression.parse(concentration);
		if (this.calibrationConcMM == null) {
			this.calibrationConcMM = PeakCompoundBuilder.invalidCalibrationConc;
		}
	}


	public void addCluster(TransformBoundsBuilder transformBounds) {
		this.clusters.add(transformBounds);
	}

	/**
	 * Generate a compound with all the data stored in this builder's
	 * accumulator.
	 *
	 * @return 	the generated compound; returns null if this builder's
	 *			accumulator data does not describe a valid compound
	 */
	@Override
	public PeakCompound getCompound() {
		PeakCompound pk = null;
		if (!this.validate()) {
			Log.log("WARNING: invalid peakcompound data");
		} else {
			// Builds a Compoundlet first and copies its fields into the PeakCompound.
			Compound cmp = super.getCompound();
			if (cmp != null) {
				// Constant cluster bounds are checked against this ppm range.
				DoubleRange defMz = ParameterRanges.ppmRange;
				pk = new PeakCompound();
				pk.setName(cmp.getName());
				pk.setDescription(cmp.getDescription());
				pk.setId(cmp.getId());
				pk.setTime(cmp.getTime());
				pk.setRate(cmp.getRate());
				pk.setSummary(cmp.getSummary());
				pk.setBounds(cmp.getBounds());
				pk.setLabel(cmp.getLabel());
				pk.setRevision(cmp.getRevision());
				pk.setBaseline(this.calibrationConcMM);

				// index follows appendCluster, so cluster n gets its bounds and peaks at position
				// n.
				int index = 0;
				Iterator clusterIter = this.clusters.iterator();
				while (clusterIter.hasNext()) {
					TransformBoundsBuilder transformBounds = (TransformBoundsBuilder)clusterIter.next();
					pk.appendCluster();
					Expression lowerExpr = transformBounds.getLowerTransformBoundPpm();
					Expression upperExpr = transformBounds.getUpperTransformBoundPpm();
					// constant bounds outside the ppm range are dropped
					if (!lowerExpr.hasVariables() && !upperExpr.hasVariables()) {
						double lower = lowerExpr.evaluateSafe();
						double upper = upperExpr.evaluateSafe();
						// If either bound falls outside the range, both are dropped; for a range
						// of 0 to 10 ppm, bounds 0.5 and 12 both become null.
						if (lower < defMz.getLower() || upper > defMz.getUpper()) {
							lowerExpr = null;
							upperExpr = null;
						}
					}
					pk.setClusterFloor(index, lowerExpr);
					pk.setClusterCeiling(index, upperExpr);
					Iterator iter = transformBounds.getPeaks().iterator();
					while (iter.hasNext()) {
						PeakBuilder peakBuilder = (PeakBuilder)iter.next();
						// Peaks are added to the cluster just appended, in their file order.
						pk.addPeak(index, peakBuilder.getAmplitudeSi(), peakBuilder.getCenterPpm(), peakBuilder.getWidthSw());
					}
					index++;
				}
			}
		}
		return pk;
	}
} // end
