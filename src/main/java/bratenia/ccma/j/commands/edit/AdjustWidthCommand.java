/*
 * Changes the line width of one spin definition of one spin, either from a drag between two points
 * or from a given value. run records the current width as previousWidth, clamps the target to the
 * allowed width range and writes it only when it differs. getInverse then builds a command that
 * writes previousWidth back, and mergeWith lets one command take over another's previousWidth so
 * that a chain of drags is undone in one step.
 */
package bratenia.ccma.j.commands.edit;

import bratenia.ccma.application.ParameterRanges;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.spin.ValidatedSpinModel;
import bratenia.ccma.ui.handles.PointMetrics;
import bratenia.ccma.simulator.SimulatorMessages;
import bratenia.ccma.simulator.SimulatorController;
import bratenia.ccma.j.coupling.Simulator;
import bratenia.util.command.Command;
import bratenia.util.command.GraphicsThreads;

import com.google.common.base.Preconditions;

import java.awt.geom.Point2D;
import java.util.ArrayList;

/**
 * Adjusts the width of a single spin definition of the given spin.
 */
public final class AdjustWidthCommand extends PointMetrics {

	//
	//  Private Attributes
	//
	private SimulatorController simulator;
	private final int spinIndex;
	private int peakIndex;
	private double targetWidth;
	private double previousWidth;
	
	private boolean fromAction;
	
	//
	//  Factory
	//
	/**
	 * Sets the width of the single selected spin definition from the offset between source and target coordinates.
	 * @param simulator
	 * @param source
	 * @param target
	 * @param reversePixels
	 * @param fromAction
	 *
	 * @return AdjustWidthCommand
	 */
	public static AdjustWidthCommand createFromPoints(SimulatorController simulator, Point2D source, 
			Point2D target, boolean reversePixels, boolean fromAction) { 
		
		Preconditions.checkNotNull(simulator);
		Preconditions.checkNotNull(source);
		Preconditions.checkNotNull(target);
		
		Simulator model = simulator.getSimulationModel();
		FourierSpectrum spectrum = model.getSpectrum();
		
		ValidatedSpinModel spinModel = model.getSpinSystem();
		int spinIndex = model.getSelectedSpin();
		ArrayList<Integer> list = new ArrayList<Integer>(model.getSelectedDefs());
		// The first selected definition is the one edited; the check below requires it to be the
		// only one selected.
		int peakIndex = list.get(0);
		
		Preconditions.checkNotNull(spectrum);
		Preconditions.checkNotNull(spinModel);
		Preconditions.checkArgument(spinIndex >= 0);
		Preconditions.checkArgument(list.size() == 1);	// a single peak is set or edited at a time
		
		double deltaX = oneThirdDelta(source, target, reversePixels);
		double newWidth = spinModel.getWidthSw(spinIndex, peakIndex);
		// The width is converted to points, shifted by the drag offset and converted back, which
		// equals width + deltaX / span; for example a width of 0.01 with a span of 1000 and an
		// offset of 5 gives (10 + 5) / 1000 = 0.015.
		double targetWidth = (newWidth * spectrum.spanPoint() + deltaX) / spectrum.spanPoint();
				
		return new AdjustWidthCommand(simulator, spinIndex, peakIndex, targetWidth, fromAction, false);
	}


	public static AdjustWidthCommand createSingle(SimulatorController simulator, int spinIndex, 
			int peakIndex, double targetWidth) {
		
		// Commands built here have fromAction set, so another command's mergeWith refuses to take
		// them in.
		return new AdjustWidthCommand(simulator, spinIndex, peakIndex, targetWidth, true, false);
	}

	
	//
	//  Constructor
	//
	private AdjustWidthCommand(SimulatorController simulator, int spinIndex, 
			int peakIndex, double targetWidth, boolean fromAction, boolean useLongDescription) {
		
		super(true, true, useLongDescription);

		Preconditions.checkNotNull(simulator);
		Preconditions.checkArgument(spinIndex != -1);
		
		getInt(SimulatorMessages.adjustWidthUndoMenuName$);
		getLong(SimulatorMessages.adjustWidthRedoMenuName$);
		
		this.simulator = simulator;
		this.spinIndex = spinIndex;
		this.peakIndex = peakIndex;
		this.targetWidth = targetWidth;
		this.fromAction = fromAction;
	}


	//
	//  Implementation
	//
	@Override
	public boolean mergeWith(Command other) {
		boolean merged = false;

		if (other instanceof AdjustWidthCommand) {
			AdjustWidthCommand that = (AdjustWidthCommand) other;
			//  Merge always unless the other command has fromAction set
			if (!that.fromAction) {
				// Taking the other command's previousWidth makes the inverse return to the width
				// that command started from.
				previousWidth = that.previousWidth;
				merged = true;
			}
		}

		return merged;
	}


	@Override
	public Command getInverse() {
		return new AdjustWidthCommand(simulator, spinIndex, peakIndex, previousWidth, fromAction, !isUseLongDescription());
	}


	@Override
	public void run() {
		super.run();
		GraphicsThreads.checkGraphicsThread(true);

		Simulator model = simulator.getSimulationModel();
		ValidatedSpinModel spinModel = model.getSpinSystem();
		Preconditions.checkNotNull(spinModel);
		
		// The width is captured before anything is written, so the inverse can restore it even
		// when the target gets clamped.
		previousWidth = spinModel.getWidthSw(spinIndex, peakIndex);
		
		// bound the width to the allowed range
		Double clamped = ParameterRanges.widthRange.clamp(targetWidth);
		assert clamped != null;
		if (clamped != targetWidth) { 
			targetWidth = clamped;
		} 

		// An unchanged width makes the command silent only when fromAction is set; otherwise it
		// stays non-silent even though nothing was written.
		if (Double.compare(previousWidth, targetWidth) == 0) {
			if (fromAction) {
				setSilent(true);
			}
			
		} else {
			spinModel.setWidthSw(spinIndex, peakIndex, targetWidth);
			model.setModified(true);
		}
	}
	
}
