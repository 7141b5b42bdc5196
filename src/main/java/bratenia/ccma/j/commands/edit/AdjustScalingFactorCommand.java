package bratenia.ccma.j.commands.edit;

import bratenia.ccma.chemistry.IntensityUnit;
import bratenia.ccma.engine.simulation.analytic.ExerciseRecord;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.spin.ValidatedSpinModel;
import bratenia.ccma.workload.curve.SetCurve;
import bratenia.ccma.ui.handles.PointMetrics;
import bratenia.ccma.simulator.SimulatorConstants;
import bratenia.ccma.simulator.SimulatorMessages;
import bratenia.ccma.simulator.SimulatorController;
import bratenia.ccma.j.coupling.ResultCache;
import bratenia.ccma.j.coupling.Simulator;
import bratenia.util.command.Command;
import bratenia.util.command.GraphicsThreads;

import com.google.common.base.Preconditions;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Perform scaling of the selected spin.
 */
public final class AdjustScalingFactorCommand extends PointMetrics {

	//
	//  Private Attributes
	//
	private final SimulatorController simulator;
	private final int spinIndex;
	
	// Intensity applied to the spin.
	private double targetScaling;
	private double previousScaling;
	
	// When set, this command is not merged into a preceding scaling command
	private boolean fromAction;

	//
	//  Factory
	//
	/**
	 * Adjusts the intensity of the selected spin by the offset between the source and target points.
	 *
	 * @param simulator
	 * @param sourcePoint
	 * @param targetPoint
	 * @param useLongDescription
	 * @return AdjustScalingFactorCommand
	 */
	public static AdjustScalingFactorCommand createFromPoints(SimulatorController simulator, 
			Point2D sourcePoint, Point2D targetPoint, boolean useLongDescription) {
		
		Preconditions.checkNotNull(simulator);
		Preconditions.checkNotNull(sourcePoint);
		Preconditions.checkNotNull(targetPoint);

		Simulator model = simulator.getSimulationModel();
		FourierSpectrum spectrum = model.getSpectrum();
		ValidatedSpinModel spinModel = model.getSpinSystem();
		int spinIndex = model.getSelectedSpin();

		List<Integer> list = new ArrayList<Integer>(model.getSelectedDefs());

		if (spectrum == null || spinModel == null || spinIndex < 0 || list.size() == 0) { 
			throw new IllegalStateException(); 
		}

		double startValue = 0.0;
		double endValue = 0.0;

		// if the current intensity is not positive then scale from the selected spin's unscaled curve
		if (spinModel.getIntensity(spinIndex) <= 0.0) {
			endValue = scaledRatio(getSpinRegion(simulator), sourcePoint, targetPoint) / spectrum.widthPoint();
		} else {
			double ratio = ratio(sourcePoint, targetPoint);
			startValue = spinModel.getIntensity(spinIndex);
			// For example, an intensity of 2.0 with a ratio of 1.5 gives 3.0.
			endValue = startValue * ratio;
		}

		// The fourth argument fills fromAction and the fifth fills useLongDescription, so the
		// caller's useLongDescription lands in fromAction.
		return new AdjustScalingFactorCommand(simulator, spinIndex, endValue, useLongDescription, false);
	}


	/**
	 * Adjusts the selected spin's intensity by the given scaling offset. If the spin's intensity
	 * is positive, the offset is measured from the maximum of the spin's current curve.
	 *
	 * @param simulator
	 * @param scaling
	 * @param useLongDescription
	 * @return AdjustScalingFactorCommand
	 */
	public static AdjustScalingFactorCommand createFromScaling(SimulatorController simulator, 
			double scaling, boolean useLongDescription) {

		Preconditions.checkNotNull(simulator);

		double maxY = 0.0;
		double minY = 0.0;

		Simulator model = simulator.getSimulationModel();
		ValidatedSpinModel spinModel = model.getSpinSystem();
		int spinIndex = model.getSelectedSpin();

		// Zero or negative intensity: the scaling value itself becomes the end height, measured
		// from 0.
		if (spinModel.getIntensity(spinIndex) <= 0.0) {
			minY = 0.0;
			maxY = scaling;
		} else {
			FourierSpectrum spectrum = model.getSpectrum();
			assert spectrum != null;

			List<Integer> list = new ArrayList<Integer>(model.getSelectedDefs());
			assert list.size() > 0;

			ResultCache cache = model.getSpinTracker();
			assert cache != null;

			ExerciseRecord record = cache.getCachedEntry(spinIndex);
			assert record != null;

			int[] defIndexes = spinModel.getSpinIndices(spinIndex, new TreeSet<Integer>(list));
			double intensityPoints = spectrum.convertUnitInverse(IntensityUnit.SI, IntensityUnit.PTS, spinModel.getIntensity(spinIndex));

			SetCurve curve = new SetCurve(record, defIndexes, intensityPoints, simulator.getViewManager());

			// bounds of the curve over the whole spectrum
			double[] xBounds = new double[2];
			double[] yBounds = new double[2];

			// Bounds cover every point of the spectrum, from index 0 to numPoints - 1.
			curve.range(0.0, spectrum.getNumPoints() - 1, xBounds, yBounds);

			// The larger y bound is the start height, and scaling is added to it.
			minY = Math.max(yBounds[0], yBounds[1]);
			maxY = minY + scaling;
		}

		// x is NaN because only the vertical offset is used.
		return createFromPoints(simulator, new Point2D.Double(Double.NaN, minY), new Point2D.Double(Double.NaN, maxY), useLongDescription);
	}


	/**
	 * Returns the unscaled curve of the selected spin's selected spin definitions.
	 *
	 * @param simulator
	 * @return the curve, or null when nothing is selected or there is no spectrum.
	 */
	private static final SetCurve getSpinRegion(SimulatorController simulator) {
		
		Preconditions.checkNotNull(simulator);
		Simulator model = simulator.getSimulationModel();
		ValidatedSpinModel spinModel = model.getSpinSystem();
		assert spinModel != null;
		
		ResultCache cache = model.getSpinTracker();
		Set<Integer> set = model.getSelectedDefs();
		FourierSpectrum spectrum = model.getSpectrum();
		int spinIndex = model.getSelectedSpin();
		
		if (!set.isEmpty() && spinIndex >= 0 && spectrum != null) {
			double scale = 1.0;
			ExerciseRecord record = cache.getCachedEntry(spinIndex);
			assert record != null;
			int[] spinIndices = spinModel.getSpinIndices(spinIndex, set);
			// Uses intensity 1 so the curve is unscaled. Callers use the result without a null
			// check.
			return new SetCurve(record, spinIndices, 1, simulator.getViewManager());
		}
		return null;
	}
	


	//
	//  Constructors
	//
	private AdjustScalingFactorCommand(SimulatorController simulator, int spinIndex, double targetScaling,
			boolean fromAction, boolean useLongDescription) {

		super(true, true, useLongDescription);

		Preconditions.checkNotNull(simulator);
		Preconditions.checkArgument(spinIndex >= 0);

		getInt(SimulatorMessages.adjustScalingFactorUndoMenuName$);
		getLong(SimulatorMessages.adjustScalingFactorRedoMenuName$);

		this.simulator = simulator;
		this.spinIndex = spinIndex;
		this.targetScaling = targetScaling;
		this.fromAction = fromAction;
	}


	//
	//  Implementations
	//

	/**
	 * Merges another scaling command by taking over its previous scaling.
	 */
	@Override
	public boolean mergeWith(Command other) {
		boolean merged = false;

		if (other instanceof AdjustScalingFactorCommand) {
			AdjustScalingFactorCommand that = (AdjustScalingFactorCommand) other;
			//  Merge always unless the other command has fromAction set
			if (!that.fromAction) {
				// Takes over the earlier previous value so one undo reverts the whole sequence.
				previousScaling = that.previousScaling;
				merged = true; 
			}
		}
		return merged;
	}


	@SuppressWarnings("boxing")
	@Override
	public Command getInverse() {
		return new AdjustScalingFactorCommand(simulator, spinIndex, previousScaling, fromAction, !isUseLongDescription());
	}


	@Override
	public void run() {
		super.run();
		GraphicsThreads.checkGraphicsThread(true);

		Simulator model = simulator.getSimulationModel();
		ValidatedSpinModel spinModel = model.getSpinSystem();
		
		// The previous intensity is stored before the clamped target is applied.
		previousScaling = spinModel.getIntensity(spinIndex);
		spinModel.setIntensity(spinIndex, SimulatorConstants.intensityRange.clamp(targetScaling));
		model.setModified(true);
	}
	
}
