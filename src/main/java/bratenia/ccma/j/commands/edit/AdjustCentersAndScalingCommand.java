/*
 * Bundles a center adjustment and an intensity scaling adjustment, both built from the same pair
 * of drag points, into one command. Running it runs both parts in order, its inverse is built from
 * the inverses of both parts, and merging hands each part to the matching part of the other
 * command, so the pair is undone and merged as one step.
 */
package bratenia.ccma.j.commands.edit;

import bratenia.ccma.simulator.SimulatorMessages;
import bratenia.ccma.simulator.SimulatorController;
import bratenia.util.command.Command;
import bratenia.util.command.SimpleCommand;

import java.awt.geom.Point2D;

/**
 * Conveniance way for creating a compound command that will dual inject/remove center/scaling-factor adjustments.
 */
public class AdjustCentersAndScalingCommand extends SimpleCommand {
	
	//
	//  Private Attributes
	//
	private final SimulatorController simulator;
	private AdjustCentersCommand centersAdjustment;
	private AdjustScalingFactorCommand scalingAdjustment;
	private boolean redoing;
	
	//
	//  Factory
	//
	public static AdjustCentersAndScalingCommand create(SimulatorController simulator, Point2D start, Point2D end, boolean useLongDescription) {

		// Both parts read the same current spin and definition selection, and each factory throws
		// IllegalStateException when the spectrum, spin model or selection is missing.
		AdjustCentersCommand centers = AdjustCentersCommand.createFromPoints(simulator, start, end, useLongDescription);
		AdjustScalingFactorCommand scaling = AdjustScalingFactorCommand.createFromPoints(simulator, start, end, useLongDescription);
		return new AdjustCentersAndScalingCommand(simulator, centers, scaling, false, useLongDescription);
	}

	
	//
	//  Constructor
	//
	private AdjustCentersAndScalingCommand(SimulatorController simulator, AdjustCentersCommand centers, AdjustScalingFactorCommand scaling,
			boolean useLongDescription, boolean redoing) {
		super(true, true, useLongDescription);
		
		if (simulator == null || centers == null || scaling == null) {
			throw new IllegalArgumentException();
		}

		getInt(SimulatorMessages.adjustCentersAndScalingFactorUndoMenuName$);
		getLong(SimulatorMessages.adjustCentersAndScalingFactorRedoMenuName$);

		this.simulator = simulator;
		this.centersAdjustment = centers;
		this.scalingAdjustment = scaling;
		this.redoing = redoing;
	}
	
	
	//
	//  Implementations
	//
	@SuppressWarnings("synthetic-access")
	@Override
	public void run() {
		super.run();
		
		assert centersAdjustment != null && scalingAdjustment != null; 
		
		centersAdjustment.run();
		scalingAdjustment.run();
		
		// The compound becomes silent only when both parts are silent; if either part is not, the
		// step stays visible.
		if (centersAdjustment.isSilent() && scalingAdjustment.isSilent()) {
			setSilent(true);
		}
	}
	
	
	@Override
	public Command getInverse() {
		// The casts rely on each part returning its own type as its inverse.
		AdjustCentersCommand centers = (AdjustCentersCommand) centersAdjustment.getInverse();
		AdjustScalingFactorCommand scaling = (AdjustScalingFactorCommand) scalingAdjustment.getInverse();
		return new AdjustCentersAndScalingCommand(simulator, centers, scaling, !isUseLongDescription(), redoing);
	}

	
	//
	//  Merge delegates the merging to each underlying command.
	//
	@Override
	public boolean mergeWith(Command other) {
		boolean merged = false;
		
		if (other instanceof AdjustCentersAndScalingCommand) {
			AdjustCentersAndScalingCommand that = (AdjustCentersAndScalingCommand) other;
			
			// Nothing is merged when the other command's redoing flag is set. Otherwise each part
			// is merged into its counterpart; a missing part on the other side counts as merged,
			// and a missing own part is replaced by the other's.
			if (!that.redoing) {
				boolean centersMerged = false;
				if (that.centersAdjustment != null) {
					if (centersAdjustment != null) {
						centersMerged = centersAdjustment.mergeWith(that.centersAdjustment);
					} else {
						centersAdjustment = that.centersAdjustment;
						centersMerged = true;
					}
				} else {
					centersMerged = true;
				}
				boolean scalingMerged = false;
				if (that.scalingAdjustment != null) {
					if (scalingAdjustment != null) {
						scalingMerged = scalingAdjustment.mergeWith(that.scalingAdjustment);
					} else {
						scalingAdjustment = that.scalingAdjustment;
						scalingMerged = true;
					}
				} else {
					scalingMerged = true;
				}
				// Both parts are expected to agree, and the centers result decides what is
				// returned.
				assert centersMerged == scalingMerged;
				merged = centersMerged;
			}
		}
		
		return merged;
	}
	

}
