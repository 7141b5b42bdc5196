package bratenia.ccma.j.commands.edit;

import bratenia.ccma.application.ParameterRanges;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.spin.ValidatedSpinModel;
import bratenia.ccma.ui.handles.PointMetrics;
import bratenia.ccma.simulator.SimulatorMessages;
import bratenia.ccma.simulator.SimulatorController;
import bratenia.ccma.j.coupling.Simulator;
import bratenia.util.command.Command;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.log.Log;
import bratenia.util.range.DoubleRange;

import com.google.common.base.Preconditions;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Selected peak center frequency is adjusted by the offset declared by the 'source' and 'target' Point2D.
 * Peaks center frequency relative other center  frequencies remain constant.
 */
public final class AdjustCentersCommand extends PointMetrics {

	//
	//  Private Attributes
	//
	private SimulatorController simulator;
	private int spinIndex;
	private int[] spinIndexes;
	
	private double[] targetValues;
	private double[] previousValues;
	
	private boolean fromCreation;

	
	//
	//  Factory
	//
	/**
	 * Sets the target centers to the current centers shifted by the offset between source and target coordinates.
	 * @param simulator
	 * @param source
	 * @param target
	 * @param useLongDescription
	 * @return AdjustCentersCommand
	 */
	public static AdjustCentersCommand createFromPoints(SimulatorController simulator, Point2D source, Point2D target, boolean useLongDescription) {
		
		if (simulator == null || source == null || target == null) { 
			throw new IllegalArgumentException("received null argument"); 
		}
		
		Simulator model = simulator.getSimulationModel();
		FourierSpectrum spectrum = model.getSpectrum();
		
		ValidatedSpinModel spinModel = model.getSpinSystem();
		int spinIndex = model.getSelectedSpin();
		// Copies the selection so the loop below reads a fixed list.
		List<Integer> list = new ArrayList<Integer>(model.getSelectedDefs());

		if (spectrum == null || spinModel == null || spinIndex < 0 || list.size() == 0) {
			throw new IllegalStateException(); 
		}
		// list may contain more than one selected definition
		double deltaX = deltaX(source, target);
		// Converts the drag distance from points to ppm before it is applied.
		double delta = spectrum.convertScaleInverse(FrequencyUnit.PTS, FrequencyUnit.PPM, deltaX);
		
		int[] indexes = new int[list.size()];
		double[] targets = new double[list.size()];
		
		for (int i = 0; i < list.size(); i++) {
			int definitionIndex = list.get(i);
			indexes[i] = list.get(i);
			// The delta is subtracted from each center. For example, a center of 3.0 ppm with a
			// delta of 0.1 becomes 2.9 ppm.
			targets[i] = spinModel.getCenterPpm(spinIndex, definitionIndex) - delta;
		}
		return new AdjustCentersCommand(simulator, spinIndex, indexes, targets, useLongDescription, false);
	}


	/**
	 * Sets the center of a single spin definition to the target value
	 * @param simulator
	 * @param spinIndex
	 * @param definitionIndex
	 * @param target
	 * @return AdjustCentersCommand
	 */
	public static AdjustCentersCommand createSingle(SimulatorController simulator, int spinIndex, 
			int definitionIndex, double target)  {
		
		if (simulator == null) { 
			throw new IllegalArgumentException("received null argument"); 
		}
		// Single edits set fromCreation, so they never merge into an earlier command.
		return new AdjustCentersCommand(simulator, spinIndex, new int[]{definitionIndex},
				new double[]{target}, true, false);		
	}
	
	
	//
	//  Constructors
	//
	/**
	 * Constructor always takes the target centers as a list of doubles; the previous centers
	 * are captured when run.
	 * @param simulator
	 * @param spinIndex
	 * @param spinIndexes
	 * @param targetValues - in ppm frequency
	 * @param fromCreation
	 * @param useLongDescription
	 */
	private AdjustCentersCommand(SimulatorController simulator, int spinIndex, int[] spinIndexes,
			double[] targetValues, boolean fromCreation, boolean useLongDescription) {
		
		super(true, true, useLongDescription);
		
		Preconditions.checkNotNull(simulator);
		boolean plural = targetValues.length > 1;
		getInt(SimulatorMessages.pluralize(SimulatorMessages.adjustCentersUndoMenuName$, plural));
		getLong(SimulatorMessages.pluralize(SimulatorMessages.adjustCentersRedoMenuName$, plural));
		
		this.simulator = simulator;
		this.spinIndex = spinIndex;
		this.spinIndexes = spinIndexes;

		this.targetValues = targetValues;
		previousValues = new double[targetValues.length];
		
		this.fromCreation = fromCreation;
	}


	//
	//  Implementations
	//
	@Override
	public boolean mergeWith(Command other) {
		boolean merged = false;

		if (other instanceof AdjustCentersCommand) {
			AdjustCentersCommand that = (AdjustCentersCommand) other;

			// The merge keeps this command's targets and takes the earlier command's previous
			// values, so one undo returns to the state before the whole drag.
			if (!that.fromCreation) {
				if (spinIndex == that.spinIndex && spinIndexes.length == that.spinIndexes.length) {
					
					// scan for commons in spinIndex arrays and bail at first failure
					boolean sameSpinIndexes = true;
					// Indexes must match position by position; the same set in a different order
					// does not merge.
					for (int i = 0; i < spinIndexes.length && sameSpinIndexes; i++) {
						if (spinIndexes[i] != that.spinIndexes[i]) {
							Log.log("spin def index " + spinIndexes[i] + " != " + that.spinIndexes[i]);
							sameSpinIndexes = false;
						}
					}
					// matched up sized arrays of spinIndexes can be merged
					if (sameSpinIndexes) {
						previousValues = that.previousValues;
						merged = true; 
					}
				}
			}
		}
		return merged;
	}

	
	@Override
	public Command getInverse() {
		return new AdjustCentersCommand(simulator, spinIndex, spinIndexes, previousValues, fromCreation, !isUseLongDescription());
	}


	@Override
	public void run() {
		super.run();
		GraphicsThreads.checkGraphicsThread(true);

		Simulator model = simulator.getSimulationModel();
		ValidatedSpinModel spinModel = model.getSpinSystem();
		assert spinModel != null;
		
		for (int i= 0; i < spinIndexes.length; i++) {
			// Previous values are captured on every run, so they reflect the model at that time.
			previousValues[i] = spinModel.getCenterPpm(spinIndex, spinIndexes[i]); 
		}

		// Ensure all targetValues are within range and fix if not
		DoubleRange range = ParameterRanges.ppmRange;
		for (int i= 0; i < targetValues.length; i++) {
			// Targets are clamped to the ppm range and written back in place, so the inverse and
			// later merges see the clamped value.
			Double clamped = range.clamp(targetValues[i]);
			assert clamped != null;
			if (targetValues[i] != clamped) { 
				targetValues[i] = clamped; 
			}  
		}
		
		boolean hasChanged = false;
		for (int i= 0; i < spinIndexes.length; i++) {
			if (Double.compare(previousValues[i], targetValues[i]) != 0) {
				spinModel.setCenterPpm(spinIndex, spinIndexes[i], targetValues[i]);
				hasChanged = true;
			}
		}
		
		if (hasChanged) {
			model.setModified(true);
		} else {
			// When nothing changed the command turns silent and views are not refreshed.
			setSilent(true);
		}
	}
	
}
