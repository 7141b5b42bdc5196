/*
 * Builds and runs an undoable edit that puts new center expressions on peaks of the current
 * PeakCompound. The values come either from absolute numbers or expressions (ofCenters) or from a
 * drag converted from points to ppm (ofRange). run() writes each new expression with setPeakHeight
 * and saves the one it replaces. It then moves the floor or ceiling of any cluster whose midpoint
 * now lies outside its range, saving the old bounds too. getInverse() turns those saved values
 * into a command whose run() writes them back, so it has content only after run(), and canMerge
 * and mergeWith join commands that edit the same peaks.
 */
package bratenia.ccma.edit.undo;

import bratenia.ccma.application.ParameterRanges;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.cluster.AbstractPeakCompound;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.cluster.PeakIndex;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound2.SelectionController;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.ui.handles.PointMetrics;
import bratenia.util.command.Command;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.expression.Expression;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class AdjustPeakCenters extends PointMetrics {
	private final CustomizerController document;
	/**
	 * PeakIndex to Expression map of the centers run() applies; the constructor copies it into a
	 * new HashMap, so later changes to the caller's map don't reach it.
	 */
	private final Map centers;
	/**
	 * Filled by run() with each edited peak's previous getPeakHeight value; it becomes the centers
	 * of the inverse command.
	 */
	private final Map undoCenters;
	/**
	 * Cluster index to floor expression. When null, run() computes it with findOutOfBounds; when
	 * given, as in an inverse, run() applies it unchanged.
	 */
	private Map undoAmplitudes;
	/**
	 * Filled by run() with the floors it replaces, keyed by cluster index; it becomes
	 * undoAmplitudes of the inverse.
	 */
	private final Map redoCenters;
	/**
	 * Cluster index to ceiling expression, handled like undoAmplitudes but computed by the
	 * upper-bound pass of findOutOfBounds.
	 */
	private Map redoAmplitudes;
	/**
	 * Filled by run() with the ceilings it replaces; it becomes redoAmplitudes of the inverse.
	 */
	private final Map redoValues;
	/**
	 * canMerge reads this flag on the incoming command, so when it is true this command cannot be
	 * merged into another one.
	 */
	private final boolean absolute;

	/*********************************************************************
	 * Construct command by the absolute values of the peak centers.
	 *********************************************************************/
	public static AdjustPeakCenters ofCenters(CustomizerController document, Map m) {
		Preconditions.checkNotNull(document);
		Preconditions.checkNotNull(m);
		Preconditions.checkArgument(!m.isEmpty());

		Map centers = Maps.newHashMap();

		// Each value must be an Expression, used unchanged, or a Number inside
		// ParameterRanges.offsetRange, which Expression.fromNumber wraps; any other type, null
		// included, throws IllegalArgumentException.
		for (Map.Entry en : (Set<Map.Entry>)m.entrySet()) {
			PeakIndex peak = (PeakIndex)en.getKey();
			Object value = en.getValue();

			Expression e = null;
			if (value instanceof Expression) {
				e = (Expression)value;
			}
			else if (value instanceof Number) {
				double amp = ((Number)value).doubleValue();
				if (!ParameterRanges.offsetRange.contains(amp)) {
					throw new IllegalArgumentException("bad center value");
				}
				e = Expression.fromNumber(Double.valueOf(amp));
			}
			else {
				throw new IllegalArgumentException();
			}
			centers.put(peak, e);
		}
		// Absolute is true, so canMerge refuses to fold this command into an earlier one.
		return new AdjustPeakCenters(document, centers, null, null, true, false);
	}

	/*********************************************************************
	 * Construct command that moves the centers of the given peaks by the
	 * horizontal distance between the two points.
	 *********************************************************************/
	public static AdjustPeakCenters ofRange(CustomizerController document, Set peaks, Point2D anchor, Point2D dragged,
	                                        boolean interactive) {
		Preconditions.checkNotNull(document);
		Preconditions.checkNotNull(peaks);

		SelectionController controller = document.getCompoundNavigator();
		FourierSpectrum spectrum = controller.getSpectrum();
		Compound compound = controller.getCompound();

		Preconditions.checkNotNull(compound);
		Preconditions.checkState(compound.isPeak());

		PeakCompound cpd = (PeakCompound)compound;

		// we need units in ppm to match the units on the spectrum.

		double deltaPoints = deltaX(anchor, dragged);
		// deltaPoints comes from the inherited deltaX; convertScaleInverse turns it from points
		// into ppm so it can be subtracted from peak magnitudes.
		double deltaLogical = spectrum.convertScaleInverse(FrequencyUnit.PTS, FrequencyUnit.PPM, deltaPoints);
		Map centers = Maps.newHashMap();

		for (PeakIndex p: (Set<PeakIndex>)peaks) {
			// New center is the current magnitude minus the ppm delta: magnitude 4.0 and delta 0.5
			// give the constant parsed from "3.5". No range check happens here, but run() clamps
			// constants through toAbsolute.
			centers.put(p, Expression.parse(Double.toString(cpd.getPeakMagnitude(p) - deltaLogical)));
		}
		// interactive is passed as the absolute flag, so an interactive drag is never merged into
		// a prior command.
		return new AdjustPeakCenters(document, centers, null, null, interactive, false);
	}

	/*********************************************************************
	 * Private constructor.
	 *********************************************************************/
	private AdjustPeakCenters(CustomizerController document, Map centers, Map undoAmplitudes,
	                          Map redoAmplitudes, boolean absolute, boolean isSilent) {
		super(true, true, isSilent);
		Preconditions.checkNotNull(document);
		Preconditions.checkNotNull(centers);
		// A map with more than one peak selects the plural form of the undo and redo menu names.
		boolean multiple = centers.size() > 1;
		getInt(Messages.pluralize(Messages.adjustPeakCentersUndoMenuName$, multiple));
		getLong(Messages.pluralize(Messages.adjustPeakCentersRedoMenuName$, multiple));
		this.document = document;
		this.centers = new HashMap(centers);
		undoCenters = Maps.newHashMap();
		redoCenters = Maps.newHashMap();
		redoValues = Maps.newHashMap();
		// A null bound map stays null so run() computes the bounds; a given one is copied.
		this.undoAmplitudes = (undoAmplitudes == null) ? null : new HashMap(undoAmplitudes);
		this.redoAmplitudes = (redoAmplitudes == null) ? null : new HashMap(redoAmplitudes);
		this.absolute = absolute;
	}

	/*********************************************************************
	 * Merge in another instance of the same command.
	 *********************************************************************/
	@Override
	public boolean mergeWith(Command other) {
		if (canMerge(other)) {
			AdjustPeakCenters that = (AdjustPeakCenters)other;
			// Entries from the other command are added only for cluster indices not already
			// present, so on overlap this command's saved bounds win.
			for (Integer i: (Set<Integer>)that.undoAmplitudes.keySet()) {
				if (!this.undoAmplitudes.containsKey(i)) {
					this.undoAmplitudes.put(i, that.undoAmplitudes.get(i));
				}
			}

			for (Integer i: (Set<Integer>)that.redoAmplitudes.keySet()) {
				if (!this.redoAmplitudes.containsKey(i)) {
					this.redoAmplitudes.put(i, that.redoAmplitudes.get(i));
				}
			}

			return true;
		}
		return false;
	}

	/*********************************************************************
	 * Return whether the given command can be merged
	 *********************************************************************/
	public boolean canMerge(Command other) {
		boolean result = false;

		if (other instanceof AdjustPeakCenters) {
			AdjustPeakCenters that = (AdjustPeakCenters)other;
			// check if it applies to the same peaks

			boolean keysMatch = !this.centers.keySet().equals(that.centers.keySet());
			// keysMatch is true when the key sets differ, so the result is true only when both
			// commands cover exactly the same peaks and the other one is not absolute.
			result =  !that.absolute && !keysMatch;
		}
		return result;
	}

	@Override
	public Command getInverse() {
		// Saved peak values become the centers, and the saved floors and ceilings become the two
		// bound maps, so the inverse restores them without calling findOutOfBounds;
		// isUseLongDescription() supplies the isSilent argument.
		return new AdjustPeakCenters(document, undoCenters, redoCenters, redoValues, absolute, isUseLongDescription());
	}

	@Override
	public void run() {
		super.run();
		GraphicsThreads.checkGraphicsThread(true);
		SelectionController controller = document.getCompoundNavigator();
		PeakCompound compound = (PeakCompound)controller.getCompound();

		assert compound != null;

		Map d2 = toAbsolute(centers);

		if (d2 == null) {
			setSilent(true);
		}

		if (!isSilent()) {
			boolean wasChanged = false;
			// The old height is read before setPeakHeight overwrites it. An empty centers map
			// leaves wasChanged false and marks the command silent, skipping the bound step below.
			for (PeakIndex peak: (Set<PeakIndex>)d2.keySet()) {
				Expression e = compound.getPeakHeight(peak);
				Expression d = (Expression)d2.get(peak);
				undoCenters.put(peak, e);
				compound.setPeakHeight(peak, d);
				wasChanged = true;
			}

			if (!wasChanged) {
				setSilent(true);
			}
		}

		if (!isSilent()) {
			// changing the center may be an illegal operation (a center that goes beyond the cluster boundary)
			// should expand the cluster bound to the new value

			if (undoAmplitudes == null) {
				// Bounds are checked only after the peaks are moved, because findOutOfBounds reads
				// midpoints from the updated compound.
				Map c = findOutOfBounds(compound, true);
				undoAmplitudes = c;
			}

			// Each floor is saved into redoCenters before it is replaced; that saved value is what
			// lets the inverse put it back.
			for (Integer i: (Set<Integer>)undoAmplitudes.keySet()) {
				// keep the original value for the inverse operation
				redoCenters.put(i, ((AbstractPeakCompound)compound).getClusterFloor(i.intValue()));
				compound.setClusterFloor(i.intValue(), (Expression)undoAmplitudes.get(i));
			}

			// same for the upper bounds
			if (redoAmplitudes == null) {
				Map c = findOutOfBounds(compound, false);
				redoAmplitudes = c;
			}

			for (Integer i: (Set<Integer>)redoAmplitudes.keySet()) {
				redoValues.put(i, ((AbstractPeakCompound)compound).getClusterCeiling(i.intValue()));
				compound.setClusterCeiling(i.intValue(), (Expression)redoAmplitudes.get(i));
			}
			controller.setModified(true);
		}
	}

	/**
	 * Constants are evaluated and clamped into offsetRange, so a value past the range's upper end
	 * becomes that end. Expressions with variables pass through unevaluated.
	 */
	private static Map toAbsolute(Map d) {
		Map d2 = new HashMap();
		for (PeakIndex peak: (Set<PeakIndex>)d.keySet()) {
			Expression e = (Expression)d.get(peak);
			if (!e.hasVariables()) {
				double pos = e.evaluateSafe();
				Double pos2 = ParameterRanges.offsetRange.clamp(pos);
				d2.put(peak, Expression.fromNumber(pos2));
			}
			else {
				d2.put(peak, e);
			}
		}
		return d2;
	}

	// find clusters whose center lies outside their range

	private final static Map findOutOfBounds(PeakCompound compound, boolean lowerBound) {
		Preconditions.checkNotNull(compound);
		int count = compound.size();
		Map clustersMap = Maps.newHashMap();

		// collect the clusters whose center lies below the lower (or above the upper) bound

		for (int i = 0; i < count; i++) {
			double center = compound.midpoint(i);
			if (lowerBound) {
				if (center < compound.rangeAt(i).getLower()) {
					clustersMap.put(Integer.valueOf(i), Expression.fromNumber(Double.valueOf(center)));
				}
			}
			else {
				if (center > compound.rangeAt(i).getUpper()) {
					clustersMap.put(Integer.valueOf(i), Expression.fromNumber(Double.valueOf(center)));
				}
			}
		}
		return clustersMap;
	}
}
