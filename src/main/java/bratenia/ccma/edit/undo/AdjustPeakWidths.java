/*
 * Builds and runs an undoable edit of peak widths on the current PeakCompound. Each command holds
 * a target map written with setPeakWidth and a baseline map written with setPeakPosition, both
 * keyed by PeakIndex. ofWidths fills them from given values, and ofRange fills them from a drag
 * applied as one shared shift of each peak's offset. run() clamps constant expressions into
 * scaleRange or widthRange and records what it replaces. getInverse() builds a command from those
 * records, so it only has content after run().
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

public final class AdjustPeakWidths extends PointMetrics {
	private final CustomizerController document;
	/**
	 * PeakIndex to Expression map that run() writes with setPeakWidth after clamping constants
	 * into scaleRange.
	 */
	private final Map targetWidths;
	/**
	 * PeakIndex to Expression map that run() writes with setPeakPosition after clamping constants
	 * into widthRange; it is empty when the constructor gets null.
	 */
	private final Map baselineWidths;
	/**
	 * Widths replaced by run(); it becomes the target map of the inverse.
	 */
	private final Map undoWidths;
	/**
	 * Positions replaced by run(); it becomes the baseline map of the inverse.
	 */
	private final Map undoAmplitudes;
	/**
	 * canMerge reads this flag on the incoming command and refuses to merge when it is true.
	 */
	private final boolean absolute;

	/*********************************************************************
	 * Construct command by the absolute values of the peak widths.
	 *********************************************************************/
	public static AdjustPeakWidths ofWidths(CustomizerController document, Map m) {
		Preconditions.checkNotNull(document);
		Preconditions.checkNotNull(m);
		Preconditions.checkArgument(!m.isEmpty());


		SelectionController controller = document.getCompoundNavigator();
		Compound compound = controller.getCompound();
		FourierSpectrum spectrum = controller.getSpectrum();

		Preconditions.checkNotNull(spectrum);
		Preconditions.checkNotNull(compound);
		Preconditions.checkState(compound.isPeak());

		PeakCompound cpd = (PeakCompound)compound;

		Map targets = Maps.newHashMap();
		Map baseline = Maps.newHashMap();

		// Each value must be an Expression or a Number inside scaleRange; a Number outside it, or
		// any other type including null, throws IllegalArgumentException.
		for (Map.Entry en : (Set<Map.Entry>)m.entrySet()) {
			PeakIndex peak = (PeakIndex)en.getKey();
			Object value = en.getValue();

			Expression e = null;
			Double width = null;
			if (value instanceof Expression) {
				e = (Expression)value;
			}
			else if (value instanceof Number) {
				width = ((Number)value).doubleValue();
				if (!ParameterRanges.scaleRange.contains(width)) {
					throw new IllegalArgumentException("bad width value");
				}
			}
			else {
				throw new IllegalArgumentException();
			}

			boolean useWidth = (e == null);
			// A Number is turned into a buildRegenExpression of that width, while an Expression is
			// used unchanged.
			e = (useWidth) ? SpectrumHelper.buildRegenExpression(spectrum, width.doubleValue()) : e;

			assert targets != null;

			targets.put(peak, e);

			// save for undo...
			if (useWidth) {
				// Only Number entries get a baseline, combining the peak's current scale with the
				// new width; Expression entries leave the position untouched.
				baseline.put(peak, SpectrumHelper.buildCombinedExpression(spectrum, cpd.getPeakScale(peak), width.doubleValue()));
			}
		}
		return new AdjustPeakWidths(document, targets, baseline, true, false);
	}

	/*********************************************************************
	 * Construct command that shifts the widths of the given peaks by the
	 *   distance between the two points.
	 *********************************************************************/
	public static AdjustPeakWidths ofRange(CustomizerController document, Map m, Point2D anchor,
	                                       Point2D dragged, boolean absolute, boolean interactive) {
		Preconditions.checkNotNull(document);
		Preconditions.checkNotNull(m);
		Preconditions.checkNotNull(anchor);
		Preconditions.checkNotNull(dragged);

		SelectionController controller = document.getCompoundNavigator();
		FourierSpectrum spectrum = controller.getSpectrum();
		Compound compound = controller.getCompound();

		Preconditions.checkNotNull(spectrum);
		Preconditions.checkNotNull(compound);
		Preconditions.checkState(compound.isPeak());

		PeakCompound cpd = (PeakCompound)compound;

		// oneThirdDelta is inherited, and its result is divided by spectrum.spanPoint(). For
		// example, 0.6 over a span of 2 shifts each offset by 0.3, turning offset 1.2 into about
		// 1.5 if that lies inside scaleRange.
		double logDelta = oneThirdDelta(anchor, dragged, absolute);
		double deltaPatches = logDelta / spectrum.spanPoint();

		Map targets = Maps.newHashMap();
		Map baseline = Maps.newHashMap();

		// shift every peak's width by the same delta

		for (PeakIndex peak: (Set<PeakIndex>)m.keySet()) {
			// Only the keys of m are read; its values play no part.
			double d2 = cpd.getPeakOffset(peak);
			d2 += deltaPatches;

			d2 = ParameterRanges.scaleRange.clamp(d2);

			// The target is regenerated from the shifted, clamped offset, and the baseline
			// combines the peak's current scale with that same offset.
			Expression width = SpectrumHelper.buildRegenExpression(spectrum, d2);
			targets.put(peak, width);
			// save for undo...
			baseline.put(peak, SpectrumHelper.buildCombinedExpression(spectrum, cpd.getPeakScale(peak), d2));
		}
		// interactive is passed as the absolute flag; the absolute argument only feeds
		// oneThirdDelta.
		return new AdjustPeakWidths(document, targets, baseline, interactive, false);
	}

	/*********************************************************************
	 * Private constructor.
	 *********************************************************************/
	private AdjustPeakWidths(CustomizerController document, Map targetWidths,
	                         Map baselineWidths, boolean absolute, boolean isSilent) {

		super(true, true, isSilent);
		Preconditions.checkNotNull(document);
		Preconditions.checkNotNull(targetWidths);
		boolean multiple = targetWidths.size() > 1;
		getInt(Messages.pluralize(Messages.adjustPeakWidthsUndoMenuName$, multiple));
		getLong(Messages.pluralize(Messages.adjustPeakWidthsRedoMenuName$, multiple));
		this.document = document;
		this.targetWidths = new HashMap(targetWidths);
		undoWidths = Maps.newHashMap();

		// A null baseline map becomes an empty map, so run() skips the position loop.
		if (baselineWidths == null) {
			this.baselineWidths = Collections.emptyMap();
		}
		else {
			this.baselineWidths = new HashMap(baselineWidths);
		}
		undoAmplitudes = Maps.newHashMap();
		this.absolute = absolute;
	}

	/*********************************************************************
	 * Merge in another instance of the same command.
	 *********************************************************************/
	@Override
	public boolean mergeWith(Command other) {
		if (canMerge(other)) {
			AdjustPeakWidths that = (AdjustPeakWidths)other;
			// putAll lets the other command's saved values replace this command's on shared peaks.
			this.undoWidths.putAll(that.undoWidths);
			this.undoAmplitudes.putAll(that.undoAmplitudes);

			return true;
		}
		return false;
	}

	/*********************************************************************
	 * Return whether the given command can be merged
	 *********************************************************************/
	public boolean canMerge(Command other) {
		boolean result = false;

		if (other instanceof AdjustPeakWidths) {
			AdjustPeakWidths that = (AdjustPeakWidths)other;
			// check if it applies to the same peaks

			boolean keysMatch = !this.targetWidths.keySet().equals(that.targetWidths.keySet());
			// keysMatch is true when the key sets differ, so merging is allowed only for the same
			// set of peaks when the other command is not absolute.
			result =  !that.absolute && !keysMatch;
		}
		return result;
	}

	@Override
	public Command getInverse() {
		// Saved widths become the target map and saved positions the baseline map;
		// isUseLongDescription() supplies the isSilent argument.
		return new AdjustPeakWidths(document, undoWidths, undoAmplitudes, absolute, isUseLongDescription());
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

		// Each old width is saved before it is overwritten. A constant is re-parsed only when
		// clamping changed it, and expressions with variables are written unchanged.
		for (PeakIndex peak: (Set<PeakIndex>)targetWidths.keySet()) {
			Expression e = compound.getPeakWidth(peak);
			undoWidths.put(peak, e);
			Expression d = (Expression)targetWidths.get(peak);
			if (!d.hasVariables()) {
				double width = d.evaluateSafe();
				Double width2 = ParameterRanges.scaleRange.clamp(width);
				if (width2 != width) {
					d = Expression.parse(Double.toString(width2));
				}
			}
			compound.setPeakWidth(peak, d);
		}

		// Positions are written after widths with the same save-then-clamp rule, using widthRange.
		for (PeakIndex peak: (Set<PeakIndex>)baselineWidths.keySet()) {
			Expression e = compound.getPeakPosition(peak);
			undoAmplitudes.put(peak, e);
			Expression d = (Expression)baselineWidths.get(peak);
			if (!d.hasVariables()) {
				double amp = d.evaluateSafe();
				Double amp2 = ParameterRanges.widthRange.clamp(amp);
				if (amp2 != amp) {
					d = Expression.parse(Double.toString(amp2));
				}
			}
			compound.setPeakPosition(peak, d);
		}

		// The controller is marked modified even when both maps are empty.
		controller.setModified(true);
	}
}
