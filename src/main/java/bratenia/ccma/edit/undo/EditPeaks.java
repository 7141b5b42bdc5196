package bratenia.ccma.edit.undo;

import bratenia.ccma.application.ParameterRanges;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.cluster.PeakIndex;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.workload.curve.Bump;
import bratenia.ccma.workload.curve.CompositeCurve;
import bratenia.ccma.workload.curve.WorkoutCurve;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.chemistry.IntensityUnit;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.b.dialog.EditPeaksDialog;
import bratenia.ccma.compound2.SelectionController;
import bratenia.util.GuiUtils;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.awt.event.ActionListener;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

/**
 * Edits the selected peaks of the customizer's compound.
 */
public final class EditPeaks extends SimpleCommand
{
	/**
	 * accesses the apis
	 */
	private CustomizerController editor;

	/**
	 * The action used to trigger this command
	 */
	public static class EditPeaksAction extends DelegatingAction
	{
		/**
		 * Create the action for the owner class.
		 * 
		 * @param owner Receives the action events.
		 */
		public EditPeaksAction(ActionListener owner)
		{
			super(owner);

			name = Messages.editPeaksActionName$;
			description = Messages.editPeaksActionToolTip$;
			actionCommandKey = "edit-peaks-command";
			iconName = "/graphics/icons/customizer/24x24/edit.peaks.png";
			acceleratorKey = GuiUtils.getKeyStroke(Messages.editPeaksActionHotKey$);

			applyPending();
		}
	}

	/**
	 * Create the command for the given editor.
	 * 
	 * @param editor Accesses the core api.
	 */
	public EditPeaks(CustomizerController editor)
	{
		super(false, false);

		Preconditions.checkNotNull(editor);
		Preconditions.checkNotNull(editor.getCompoundNavigator().getPeakCompound());

		this.editor = editor;
	}

	@Override
	public void run()
	{
		super.run();

		GraphicsThreads.checkGraphicsThread(false);

		// Get the selection state
		SelectionController selection = editor.getCompoundNavigator();
		String selectionIdentifier = getClass().getName();
		SortedSet<PeakIndex> selectedPeaks = selection.getSelectedPeaks();
		try
		{
			// The operation is opened before any early exit so that the finally block always has a
			// matching begin to end, even when the selection is empty or the dialog is cancelled.
			selection.pushInput(selectionIdentifier);

			// Check that a non-empty selection exists
			if (selectedPeaks.isEmpty() == true) setSilent(true);

			else
			{
				// Launch the edit peak dialog window
				EditPeaksDialog dialog = new EditPeaksDialog(editor);
				dialog.show();
				if (dialog.isCancelled() == true) setSilent(true);

				else
				{
					// Gather the return value
					Object[] values = (Object[]) dialog.getValue();
					Object value0 = values[0];
					Object value1 = values[1];
					Object value2 = values[2];

					// Build the maps
					Map<PeakIndex, Object> offsets = null;
					Map<PeakIndex, Object> amounts = null;
					Map<PeakIndex, Object> widths = null;
					// With several peaks the dialog values apply to the group as a whole, so they
					// are spread per peak; with one peak they are passed through unchanged.
					if (selectedPeaks.size() > 1) // several peaks selected
					{
						assert value0 instanceof Number;
						assert value1 instanceof Number;
						assert value2 == null || value2 instanceof Number;

						// A null third value leaves the widths map null, so the edit is built
						// without per-peak widths and the amounts are measured with each peak's
						// own scale.
						Double width = value2 == null ? null : ((Number) value2).doubleValue();
						double amount = ((Number) value1).doubleValue();
						double centralOffset = ((Number) value0).doubleValue();

						offsets = shiftToCenter(selectedPeaks, centralOffset);
						widths = (value2 == null ? null : fillHeights(selectedPeaks, width));
						// The widths value is passed here too, because the amount scale is
						// measured on a curve that uses the new width rather than the old one.
						amounts = scaleAmounts(selectedPeaks, amount, width);
					}
					else // a single peak selected
					{
						assert selectedPeaks.size() == 1;
						assert value2 != null;

						PeakIndex peakIndex = selectedPeaks.first();

						offsets = Maps.newHashMap();
						offsets.put(peakIndex, value0);

						amounts = Maps.newHashMap();
						amounts.put(peakIndex, value1);

						widths = Maps.newHashMap();
						widths.put(peakIndex, value2);
					}

					// Have the Edit API create the command and apply it
					CompoundEdit compoundEdit = CompoundEdit.createMapped(editor, offsets, amounts, widths);
					editor.submit(compoundEdit, false);
				}
			}
		}
		finally
		{
			selection.popInput(selectionIdentifier);
		}
	}

	/**
	 * Make a map putting the given height value into a map for the selected peaks.
	 * 
	 * @param peaks The peaks selected.
	 * @param height The value for the widths map of CompoundEdit
	 * @return The value, limited to its range, for each peak.
	 */
	private Map<PeakIndex, Object> fillHeights(Set<PeakIndex> peaks, double height)
	{
		Map<PeakIndex, Object> widths = Maps.newHashMap();
		// The value is clamped once and the same boxed result is shared by every peak.
		Double scaled = ParameterRanges.scaleRange.clamp(height);
		for (PeakIndex peakIndex : peaks)
		{
			widths.put(peakIndex, scaled);
		}
		return widths;
	}

	/**
	 * Move the selected peaks as a group so the center of the range is at the given offset ppm.
	 * 
	 * @param peaks The peaks selected.
	 * @param centralOffset The central offset of the range of values.
	 * @return The offset values, limited to their range, for a map to build a CompoundEdit for offsets.
	 */
	private Map<PeakIndex, Object> shiftToCenter(Set<PeakIndex> peaks, double centralOffset)
	{
		// Validate the input
		Preconditions.checkNotNull(peaks);
		// With an empty set min and max would stay infinite and the middle would be NaN, so an
		// empty set is rejected.
		Preconditions.checkState(!peaks.isEmpty());

		// Get the compound from which this peaks obtained
		PeakCompound compound = editor.getCompoundNavigator().getPeakCompound();
		assert compound != null;

		// Find the peak arrangement min and max
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		for (PeakIndex peakIndex : peaks)
		{
			double offset = compound.getPeakMagnitude(peakIndex);
			min = Math.min(min, offset);
			max = Math.max(max, offset);
		}
		// The group keeps its spacing and only moves, so its midpoint lands on the requested
		// center; for example, peaks at 2.0 and 3.0 with a center of 4.0 get an adjustment of 1.5
		// and end at 3.5 and 4.5.
		double middle = (min + max) / 2.0;

		// Balance the groups of peaks around the given central offset
		Map<PeakIndex, Object> offsets = Maps.newHashMap();
		double adjustment = centralOffset - middle;
		for (PeakIndex peakIndex : peaks)
		{
			double offset = compound.getPeakMagnitude(peakIndex) + adjustment;
			// Each offset is clamped on its own, so a group pushed against a range limit can lose
			// its spacing.
			double rangedOffset = ParameterRanges.offsetRange.clamp(offset);
			offsets.put(peakIndex, rangedOffset);
		}

		return offsets;
	}

	/**
	 * Scale the amounts of the selected peaks so the maximum of their summed curve matches the requested total.
	 * 
	 * @param peaks The peaks selected.
	 * @param totalWidth The requested maximum of the summed curve, in SI units.
	 * @param fixedHeight The value given to every peak when measuring the curve, or null to use each peak's own.
	 * @return The amounts, limited to their range, for a map to build a CompoundEdit for amounts.
	 */
	private Map<PeakIndex, Object> scaleAmounts(Set<PeakIndex> peaks, double totalWidth, Double fixedHeight)
	{
		// Validate the input
		Preconditions.checkNotNull(peaks);
		Preconditions.checkState(!peaks.isEmpty());

		SelectionController selection = editor.getCompoundNavigator();

		PeakCompound compound = selection.getPeakCompound(); // Get the PeakCompound
		FourierSpectrum spectrum = selection.getSpectrum(); // Get the Spectrum data
		double max = 0.0;
		
		// The maximum is taken from the summed curve and not from single peaks, so overlapping
		// peaks count together.
		CompositeCurve curve = new WorkoutCurve(compound, spectrum, peaks, false); // encapsulate all the peak composites in a single curve
		
		max = spectrum.convertUnit(IntensityUnit.PTS, IntensityUnit.SI, curve.maxValue()); // peak list maximum value in the spectrum, intensity in SI unit
		
		double scaleFactor = 0.0;
		// A zero maximum would make the ratio divide by zero, so a flat curve takes the bump-based
		// path below.
		if (max != 0) // a flat curve can't be scaled
		{
			if (fixedHeight != null) // measure the curve with the fixed value applied to every peak
			{
				double total = computeAmountTotal(compound, spectrum, peaks, fixedHeight.doubleValue());
				// The ratio is taken against the curve measured with the new width, since changing
				// the width changes the height of the sum.
				double newScale = totalWidth / total;
				scaleFactor = newScale;
			}
			else
			{
				// Scaling every amount by one factor scales the summed curve by that factor; for
				// example, a maximum of 2.0 and a request of 6.0 give a factor of 3.0.
				scaleFactor = totalWidth / max;
			}
		}
		else
		{
			// The summed curve is flat, so compute the scale from bumps of the requested amount
			scaleFactor = computeScale(compound, spectrum, totalWidth, fixedHeight, peaks);
		}
		
		double newTotalWidth = 0.0;
		if (max == 0.0)
		{
			// Every peak gets the same amount when the curve is flat
			newTotalWidth = scaleFactor * totalWidth;
		}
		
		// Make amounts map from after-scale amount values for amounts after scaling
		Map<PeakIndex, Object> amounts = Maps.newHashMap();
		for (PeakIndex peakIndex : peaks)
		{
			double old = compound.getPeakScale(peakIndex);
			double amount = 0.0;
			if (max != 0.0)
			{
				amount = old * scaleFactor;
			}
			else
			{
				// Give each peak the same amount
				amount = newTotalWidth;
			}
			// Clamping after scaling means a clamped peak no longer keeps the exact group ratio.
			amounts.put(peakIndex, ParameterRanges.widthRange.clamp(amount).doubleValue());
		}

		return amounts;
	}

	/**
	 * Compute the maximum of the summed curve of the peaks when every peak gets the given value.
	 * 
	 * @param compound The positions, widths, and heights of the peaks.
	 * @param spectrum The spectrum that supplies the units.
	 * @param peaks The selected peaks.
	 * @param fixedWidth The value given to every peak.
	 * @return The maximum of the curve in SI units.
	 */
	private double computeAmountTotal(PeakCompound compound, FourierSpectrum spectrum, Set<PeakIndex> peaks, double fixedWidth)
	{
		double spanPoint = spectrum.spanPoint();
		
		// The fixed value is converted into points through the span point, the same way
		// computeScale builds bump widths.
		CompositeCurve curve = new WorkoutCurve(compound, spectrum, peaks, fixedWidth * spanPoint, false);
		
		double max = spectrum.convertUnit(IntensityUnit.PTS, IntensityUnit.SI, curve.maxValue());

		// Return the answer
		return max;
	}

	/**
	 * Compute the ratio between the requested amount and the maximum of a curve built from bumps of that amount.
	 * 
	 * @param compound The positions, widths, and heights of the peaks.
	 * @param spectrum The spectrum that supplies the units.
	 * @param amount The requested maximum of the group of peaks.
	 * @param fixedWidth The width to give all the peaks if non-null.
	 * @param peaks The selected peaks.
	 * @return The ratio, or zero when the curve has no positive maximum.
	 */
	private double computeScale(PeakCompound compound, FourierSpectrum spectrum, double amount, Double fixedWidth, Set<PeakIndex> peaks)
	{
		if (compound == null || spectrum == null || peaks == null) throw new IllegalArgumentException();
		
		assert peaks.size() > 0;
		
		Bump[] bumps = new Bump[peaks.size()];
		
		int n = 0;
		
		// Convert the requested amount to points
		double newAmount = spectrum.convertUnitInverse(IntensityUnit.SI, IntensityUnit.PTS, amount);
		double centeredPoint = spectrum.spanPoint();
		
		// Make a bump for each peak
		for (PeakIndex peakIndex : peaks)
		{
			int c = peakIndex.getClusterIndex();
			int p = peakIndex.getPeakIndex();
			
			double offset = spectrum.convertScale(FrequencyUnit.PPM, FrequencyUnit.PTS, compound.valueAt(c, p));
			
			// Use the fixed width for every peak if given, else each peak's own scale
			double width = centeredPoint;
			if (fixedWidth != null)
			{
				width *= fixedWidth.doubleValue();
			}
			else
			{
				width *= compound.ratioAt(c, p);
			}
			
			Bump bump = Bump.create(newAmount, offset, width);
			
			bumps[n++] = bump;
		}

		// Make a composite for the peaks
		CompositeCurve curve = new CompositeCurve(bumps);

		// Maximum of the composite in SI units
		double max = spectrum.convertUnitInverse(IntensityUnit.PTS, IntensityUnit.SI, curve.maxValue());

		// Detect a curve without a positive maximum
		if (max <= 0.0) return 0.0;

		// Return the ratio between the maximum requested and the maximum of the curve
		return amount / max;
	}
}
