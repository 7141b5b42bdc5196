package bratenia.ccma.editor.random;

import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.cluster.PeakIndex;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.compound2.SelectionController;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;
import bratenia.util.expression.Expression;
import bratenia.util.range.DoubleRange;

import java.awt.event.ActionListener;
import java.util.Set;

/**
 * Installs a randomly generated compound in the given editor.
 */
public final class RandomCompound extends SimpleCommand
{
	/**
	 * The action used to trigger this command
	 */
	public static class RandomCompoundAction extends DelegatingAction
	{
		/**
		 * Create the action for the owner class.
		 * 
		 * @param newOwner Receives the action events.
		 */
		public RandomCompoundAction(ActionListener newOwner)
		{
			super(newOwner);

			name = "Random compound";
			actionCommandKey = "random-compound-command";
			iconName = "/graphics/icons/common/24x24/debug.green.png";

			applyPending();
		}
	}

	/**
	 * Range of all clusters to generate.
	 */
	public static final DoubleRange range = new DoubleRange(1.0, 9.0);

	/**
	 * The api to access the editor onto which this applies.
	 */
	private final CustomizerController editor;

	/**
	 * Construct the command bound to the given editor.
	 * 
	 * @param editor The editor that receives the compound.
	 */
	public RandomCompound(CustomizerController editor)
	{
		super(true, true);

		// Check the initialization variables
		if (editor == null) throw new IllegalArgumentException();

		// Store the initialization variables
		this.editor = editor;
	}

	@Override
	public void run()
	{
		super.run();

		// Check the calling thread
		GraphicsThreads.checkGraphicsThread(true);

		// Build a new compound and fill it with random regions
		PeakCompound compound = new PeakCompound();
		fillRandom(compound);
		SelectionController selection = editor.getCompoundNavigator();
		// The old selections are cleared before the new compound is installed, so no index from
		// the old compound is applied to the new one.
		selection.setSelectedClusters((Set<Integer>) null); // clear out the old selected clusters
		selection.setSelectedPeaks((Set<PeakIndex>) null); // clear out the old selected peak numbers
		selection.setCompound(compound); // install the compound
		// Notification is turned on last, after the selection and the compound are consistent with
		// each other.
		selection.setModified(true); // turn notification on
	}

	/**
	 * Encapsulate random build
	 * 
	 * @param compound
	 *            The plain PeakCompound to be randomly filled.
	 */
	private final void fillRandom(PeakCompound compound)
	{
		// Random common parameters
		compound.setName("Random Compound");

		// Split the range evenly among a random number of clusters
		int clusterCount = (int) (2 + Math.round(8 * Math.random())); // 2-10
		// The range of length 8 is cut into equal slices; for example, 4 clusters give a step of
		// 2.0.
		double step = 1.0 * range.length() / clusterCount;

		// Make random clusters within those bounds
		double minimum = range.getLower();
		for (int c = 0; c < clusterCount; c++)
		{
			// Add a new, empty cluster
			compound.appendCluster();

			int peakCount = (int) (2 + Math.round(8 * Math.random())); // 2-10

			// Make magnitude, amount and width random for a given cluster
			for (int p = 0; p < peakCount; p++)
			{
				// The peak positions stay inside this cluster's slice, from minimum up to minimum
				// plus step.
				double magnitude = minimum + Math.random() * step;
				double amount = 0.5 + Math.random() * 3.5;
				double width = 1.0 + Math.random() * 1.0;
				compound.addPeak(c, Expression.fromNumber(amount), Expression.fromNumber(magnitude), Expression.fromNumber(width));
			}

			// Bound the cluster region
			compound.setClusterFloor(c, Expression.fromNumber(minimum - 1.0));
			compound.setClusterCeiling(c, Expression.fromNumber((minimum + step + 1.0)));

			// Move to the next slice of the range
			minimum += step;
		}
	}
}
