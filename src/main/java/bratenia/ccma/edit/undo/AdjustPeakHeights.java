/*
 * Builds and runs an undoable edit of peak parameters on the current PeakCompound. Each command
 * holds two PeakIndex to Expression maps, one written with setPeakPosition and one with
 * setPeakWidth. ofAmplitudes fills them from given values; ofRatios and ofRange fill them from a
 * vertical drag that scales the chosen peaks. run() clamps constant expressions into their ranges
 * and saves the values it replaces. getInverse() builds a command from those saved values, so it
 * only has content after run().
 */
package bratenia.ccma.edit.undo;

import bratenia.ccma.application.ParameterRanges;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.cluster.PeakIndex;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound2.SelectionController;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.desktop.SpectrumHelper;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.ui.handles.PointMetrics;
import bratenia.ccma.workload.curve.WorkoutCurve;
import bratenia.util.command.Command;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.expression.Expression;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.awt.geom.Point2D;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class AdjustPeakHeights extends PointMetrics {
	private final CustomizerController document;
	/**
	 * PeakIndex to Expression map that run() writes with setPeakPosition after clamping constants
	 * into widthRange.
	 */
	private final Map amplitudes;
	/**
	 * PeakIndex to Expression map that run() writes first, with setPeakWidth, after clamping
	 * constants into scaleRange; it is empty when the constructor gets null.
	 */
	private final Map targetAmounts;
	/**
	 * Positions replaced by run(); it becomes the position map of the inverse.
	 */
	private final Map undoAmounts;
	/**
	 * Widths replaced by run(); it becomes the width map of the inverse.
	 */
	private final Map redoAmounts;
	/**
	 * canMerge reads this flag on the incoming command; when it is true, that command is not
	 * merged.
	 */
	private final boolean valuesAbsolute;

	/*********************************************************************
	 * Construct command by the absolute values of the peak amplitudes.
	 *********************************************************************/
	public static AdjustPeakHeights ofAmplitudes(CustomizerController document, Map m) {
		Preconditions.checkNotNull(document);
		Preconditions.checkNotNull(m);
		Preconditions.checkArgument(!m.isEmpty());
		Preconditions.checkState(document.getCompoundNavigator().isPeakCompound());
		Preconditions.checkNotNull(document.getCompoundNavigator().getCompound());

		SelectionController controller = document.getCompoundNavigator();
		PeakCompound cpd = (PeakCompound)controller.getCompound();
		FourierSpectrum s = controller.getSpectrum();

		Map widths = Maps.newHashMap();
		Map amplitudes = Maps.newHashMap();

		// Each value must be an Expression or a Number inside widthRange; a Number outside it, or
		// any other type including null, throws IllegalArgumentException.
		for (Map.Entry en : (Set<Map.Entry>)m.entrySet()) {
			PeakIndex peak = (PeakIndex)en.getKey();
			Object value = en.getValue();

			Expression e = null;
			Double amp = null;
			if (value instanceof Expression) {
				e = (Expression)value;
			}
			else if (value instanceof Number) {
				amp = ((Number)value).doubleValue();
				if (!ParameterRanges.widthRange.contains(amp)) {
					throw new IllegalArgumentException("bad amplitude value");
				}
			}
			else {
				throw new IllegalArgumentException();
			}

			// A Number entry gets a buildCombinedExpression of the number and the peak's current
			// offset for the position map, plus a buildRegenExpression of that offset for the
			// width map. An Expression entry goes only to the position map, so that peak's width
			// is not written.
			boolean useAmplitudes = (e == null);
			double offsetValue = cpd.getPeakOffset(peak);

			widths.put(peak, (useAmplitudes) ? SpectrumHelper.buildCombinedExpression(s, amp.doubleValue(), offsetValue) : e);
			if (useAmplitudes) {
				amplitudes.put(peak, SpectrumHelper.buildRegenExpression(s, offsetValue));		// save for undo...
			}
		}
		// The local widths map becomes the position map and the local amplitudes map becomes the
		// width map.
		return new AdjustPeakHeights(document, widths, amplitudes, true, false);
	}

	/*********************************************************************
	 * Construct command by the ratios of the peak amplitudes, dragging from the current
	 *   curve height of the selected peaks by the given delta.
	 *********************************************************************/
	public static AdjustPeakHeights ofRatios(CustomizerController document, SpectrumHelper.PointWeights w,
	                                         double delta, boolean interactive) {
		SelectionController controller = document.getCompoundNavigator();
		Compound compound = controller.getCompound();
		FourierSpectrum spectrum = controller.getSpectrum();
		Set selection = controller.getSelectedPeaks();

		Preconditions.checkNotNull(compound);
		Preconditions.checkNotNull(spectrum);
		Preconditions.checkState(compound.isPeak());
		// The curve is built from the current selection, while the peaks actually edited are the
		// keys of w.
		Preconditions.checkArgument(!selection.isEmpty());		// must have a selected peak

		// measure the current curve height of the selection and drag from it by delta
		PeakCompound cpd = (PeakCompound)compound;
		WorkoutCurve curve = new WorkoutCurve(cpd, spectrum, selection, false);
		double maxWidth = curve.maxValue();

		// A curve maximum of 10 and delta 2 give an anchor at y 10 and a dragged point at y 12.
		// Both x values are NaN, and both points go on to ofRange's inherited ratio helpers.
		double endWidth = maxWidth + delta;
		Point2D anchor = new Point2D.Double(Double.NaN, maxWidth);
		Point2D draggedTo = new Point2D.Double(Double.NaN, endWidth);
		return ofRange(document, w, anchor, draggedTo, interactive);
	}

	/*********************************************************************
	 * Construct command by the ratios of the peak amplitudes, scaled by the drag
	 *   from the anchor to the dragged point.
	 *********************************************************************/
	public static AdjustPeakHeights ofRange(CustomizerController document, SpectrumHelper.PointWeights w,
	                                        Point2D anchor, Point2D dragged, boolean interactive) {
		Preconditions.checkNotNull(document);
		Preconditions.checkNotNull(w);
		Preconditions.checkArgument(!w.isEmpty());

		SelectionController controller = document.getCompoundNavigator();
		FourierSpectrum spectrum = controller.getSpectrum();
		Compound compound = controller.getCompound();

		Preconditions.checkNotNull(compound);
		Preconditions.checkNotNull(spectrum);
		Preconditions.checkState(compound.isPeak());

		Map m = Maps.newHashMap();
		Map undoAmounts = Maps.newHashMap();
		PeakCompound cpd = (PeakCompound)compound;

		// Every key set in w must pass isCovered for cpd, or IllegalArgumentException is thrown.
		if (!w.isCovered(cpd)) {
			throw new IllegalArgumentException("bad amp ratios");
		}

		/* if the curve is flat, build a copy of the compound with amplitudes set from the
		 *   ratios and take the scalar from it
		 */
		WorkoutCurve curve = new WorkoutCurve(cpd, w.keySet(), document);
		// A curve maximum of zero or below gives no height to scale from, so the pyramid path
		// builds trial positions and measures those instead.
		boolean needPyramid = (curve.maxValue() <= 0.0);

		if (needPyramid) {
			// bump multiplies each weight to give the trial positions on pyramid. The same factor
			// is applied again to the final amplitude, which equals scalar times weight times
			// bump.
			double bump = 5e3;
			PeakCompound pyramid = new PeakCompound(cpd);
			for (PeakIndex peak: w.keySet()) {
				Double frac = w.get(peak);
				Expression e = Expression.parse(Double.toString(frac.doubleValue() * bump));
				pyramid.setPeakPosition(peak, e);
			}

			WorkoutCurve unscaledCurve = new WorkoutCurve(pyramid, w.keySet(), document);
			// scaledRatio is inherited and measures the drag against the curve of the trial
			// positions, not the flat original.
			double scalar = scaledRatio(unscaledCurve, anchor, dragged);

			// set all the heights in proportion to their ratios
			for (PeakIndex peak: w.keySet()) {
				// The peak offset, clamped into scaleRange, feeds both the new combined expression
				// and the regenerated expression.
				double pos = cpd.getPeakOffset(peak);
				pos = ParameterRanges.scaleRange.clamp(pos);

				// Weight 0.5, bump 5000 and scalar 0.002 give about 5 before clamping into
				// widthRange.
				double amplit = scalar * w.get(peak).doubleValue() * bump;
				Double e = ParameterRanges.widthRange.clamp(amplit);
				Expression newWidth = SpectrumHelper.buildCombinedExpression(spectrum, e.doubleValue(), pos);

				Expression baseline = SpectrumHelper.buildRegenExpression(spectrum, pos);
				m.put(peak, newWidth);				// new amplitude
				undoAmounts.put(peak, baseline);	// regenerate baseline amplitude on undo...
			}
		}
		else {
			double scalar = ratio(anchor, dragged);

			// scale all the heights by the same ratio
			for (PeakIndex peak: w.keySet()) {
				double pos = cpd.getPeakOffset(peak);
				pos = ParameterRanges.scaleRange.clamp(pos);

				// Every peak's current scale is multiplied by the same inherited ratio(anchor,
				// dragged), so scale 4 and ratio 1.5 give 6 before clamping into widthRange.
				Double e = ParameterRanges.widthRange.clamp(cpd.getPeakScale(peak) * scalar);
				Expression newWidth = SpectrumHelper.buildCombinedExpression(spectrum, e.doubleValue(), pos);

				Expression baseline = SpectrumHelper.buildRegenExpression(spectrum, pos);
				m.put(peak, newWidth);				// new amplitude
				undoAmounts.put(peak, baseline);	// regenerate baseline amplitude on undo...
			}
		}

		// m becomes the position map and the local undoAmounts the width map. interactive is
		// passed as valuesAbsolute, so an interactive drag is never merged into an earlier
		// command.
		return new AdjustPeakHeights(document, m, undoAmounts, interactive, false);
	}

	/*********************************************************************
	 * Private constructor.
	 *********************************************************************/
	private AdjustPeakHeights(CustomizerController document, Map amplitudes, Map targetAmounts, boolean valuesAbsolute, boolean isSilent) {
		super(true, true, isSilent);
		Preconditions.checkNotNull(document);
		Preconditions.checkNotNull(amplitudes);
		boolean multiple = amplitudes.size() > 1;
		getInt(Messages.pluralize(Messages.adjustPeakHeightsUndoMenuName$, multiple));
		getLong(Messages.pluralize(Messages.adjustPeakHeightsRedoMenuName$, multiple));
		this.document = document;
		this.amplitudes = new HashMap(amplitudes);
		undoAmounts = Maps.newHashMap();

		// A null width map becomes an empty map, so run() skips the width loop without a null
		// check.
		if (targetAmounts == null) {
			this.targetAmounts = Collections.emptyMap();
		}
		else {
			this.targetAmounts = new HashMap(targetAmounts);
		}

		redoAmounts = Maps.newHashMap();
		this.valuesAbsolute = valuesAbsolute;
	}

	/*********************************************************************
	 * Merge in another instance of the same command.
	 *********************************************************************/
	@Override
	public boolean mergeWith(Command other) {
		if (canMerge(other)) {
			AdjustPeakHeights that = (AdjustPeakHeights)other;
			// putAll lets the other command's saved values replace this command's on shared peaks.
			this.undoAmounts.putAll(that.undoAmounts);
			this.redoAmounts.putAll(that.redoAmounts);

			return true;
		}
		return false;
	}

	/*********************************************************************
	 * Return whether the given command can be merged
	 *********************************************************************/
	public boolean canMerge(Command other) {
		boolean result = false;
		if (other instanceof AdjustPeakHeights ) {
			AdjustPeakHeights that = (AdjustPeakHeights) other;
			// check if it applies to the same peaks

			boolean keysMatch = !this.amplitudes.keySet().equals(that.amplitudes.keySet());
			// keysMatch is true when the key sets differ, so merging is allowed only for the same
			// set of peaks when the other command is not absolute.
			result =  !that.valuesAbsolute && !keysMatch;
		}
		return result;
	}

	@Override
	public Command getInverse() {
		// Saved positions become the position map and saved widths the width map;
		// isUseLongDescription() supplies the isSilent argument.
		return new AdjustPeakHeights(document, undoAmounts, redoAmounts, valuesAbsolute, isUseLongDescription());
	}

	@Override
	public void run() {
		super.run();
		GraphicsThreads.checkGraphicsThread(true);
		SelectionController controller = document.getCompoundNavigator();
		PeakCompound compound = (PeakCompound)controller.getCompound();
		if (compound == null) {
			throw new IllegalStateException("this shouldn't happen!");
		}
		// Widths are written before positions, and each old width is saved before it is
		// overwritten so the inverse can restore it.
		for (PeakIndex peak: (Set<PeakIndex>)targetAmounts.keySet()) {
			Expression e = compound.getPeakWidth(peak);
			redoAmounts.put(peak, e);
			Expression d = (Expression)targetAmounts.get(peak);
			// Only constants are clamped. A value already in range keeps its original Expression,
			// while a clamped one is replaced by one parsed from the clamped number; the
			// comparison unboxes the Double, so it is numeric.
			if (!d.hasVariables()) {
				double pos = d.evaluateSafe();
				Double pos2 = ParameterRanges.scaleRange.clamp(pos);
				if (pos2 != pos) {
					d = Expression.parse(Double.toString(pos2));
				}
			}
			compound.setPeakWidth(peak, d);
		}

		// Each old position is saved into undoAmounts before setPeakPosition replaces it, and the
		// same clamping rule applies with widthRange.
		for (PeakIndex peak: (Set<PeakIndex>)amplitudes.keySet()) {
			Expression e = compound.getPeakPosition(peak);
			undoAmounts.put(peak, e);
			Expression d = (Expression)amplitudes.get(peak);
			if (!d.hasVariables()) {
				double amp = d.evaluateSafe();
				Double amp2 = ParameterRanges.widthRange.clamp(amp);
				if (amp2 != amp) {
					d = Expression.parse(Double.toString(amp2));
				}
			}
			compound.setPeakPosition(peak, d);
		}

		controller.setModified(true);
	}
}
