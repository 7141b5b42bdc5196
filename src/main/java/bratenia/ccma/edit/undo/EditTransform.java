package bratenia.ccma.edit.undo;

import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.b.dialog.TransformWindowDialog;
import bratenia.ccma.compound2.SelectionController;
import bratenia.util.GuiUtils;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;
import bratenia.util.expression.Expression;
import bratenia.util.log.Log;

import com.google.common.base.Preconditions;

import java.awt.event.ActionListener;
import java.util.TreeSet;

/**
 * Edits the transform window of the single selected cluster.
 */
public final class EditTransform extends SimpleCommand
{
	/**
	 * The action used to trigger this command
	 */
	public static class EditTransformAction extends DelegatingAction
	{
		/**
		 * Create the action for the owner class.
		 * 
		 * @param owner Receives the action events.
		 */
		public EditTransformAction(ActionListener owner)
		{
			super(owner);

			name = Messages.editTransformWindowActionName$;
			actionCommandKey = "edit-transform-command";
			acceleratorKey = GuiUtils.getKeyStroke(Messages.editTransformWindowActionHotKey$);
			iconName = "/graphics/icons/customizer/24x24/edit.transform.png";

			applyPending();
		}
	}

	/**
	 * Create the command for the editor indicated.
	 * 
	 * @param editor Accesses the api.
	 * @return a new EditTransform command for the given editor, or null unless exactly one cluster is selected.
	 */
	public static final EditTransform forSelection(CustomizerController editor)
	{
		// Get the selection state
		SelectionController selection = editor.getCompoundNavigator();
		Preconditions.checkNotNull(selection.getPeakCompound());
		// A copy is made as a TreeSet so that first() gives the lowest cluster index.
		TreeSet<Integer> selectedPeaks = new TreeSet(selection.getSelectedClusters());
		assert selectedPeaks.size() == 1; // Check that a single clusters is selected

		// When assertions are off the assert does nothing, so this check still stops a wrong
		// selection and returns null to the caller.
		if (selectedPeaks.size() != 1)
		{
			Log.log("Edit transform window shouldn't be enabled");
			return null;
		}

		// Get the cluster number
		int peakIndex = selectedPeaks.first();

		return new EditTransform(editor, peakIndex); // Make the command for this selection only
	}

	/**
	 * accesses the core api
	 */
	private final CustomizerController editor;

	/**
	 * command to do the transformation with respect to edit context
	 */
	private TransformEdit transform;

	/**
	 * The target index of the cluster being modified
	 */
	private final int peakIndex;

	/**
	 * Create the command for the editor indicated for the given cluster
	 * 
	 * @param editor Accesses the core api.
	 * @param peakIndex The target cluster to update.
	 */
	private EditTransform(CustomizerController editor, int peakIndex)
	{
		super(false, false);

		// The cluster index must be zero or more; the message mentions null but is also used for a
		// negative index.
		if (editor == null || peakIndex < 0) throw new IllegalArgumentException("received null argument");

		this.editor = editor;
		this.peakIndex = peakIndex;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void run()
	{
		super.run();

		GraphicsThreads.checkGraphicsThread(false);

		// Get the selection state
		SelectionController selection = editor.getCompoundNavigator();
		String selectionIdentifier = getClass().getName();
		PeakCompound compound = selection.getPeakCompound();
		Preconditions.checkNotNull(compound);
		try
		{
			selection.pushInput(selectionIdentifier);

			// The selection is checked again on run, because it may have changed since
			// forSelection created this command.
			TreeSet<Integer> selectedPeaks = new TreeSet(selection.getSelectedClusters());

			// Check that a single clusters is selected
			if (selectedPeaks.size() != 1) setSilent(true);
			else if (selectedPeaks.first() != peakIndex) setSilent(true);

			if (isSilent() == false)
			{
				// Launch the transform window dialog
				TransformWindowDialog dialog = new TransformWindowDialog(editor, compound, peakIndex);
				dialog.show();
				if (dialog.isCancelled() == true) setSilent(true);

				else
				{
					// Lower and upper bound expressions
					Expression[] expressions = dialog.getRange();
					assert expressions != null;

					// Exactly negative and positive infinity for the two bounds means no window,
					// so the transform is cleared instead of stored as an unbounded window.
					if (expressions[0].evaluateSafe() == Double.NEGATIVE_INFINITY //
							&& expressions[1].evaluateSafe() == Double.POSITIVE_INFINITY)
					{
						// Unbounded window: clear the transform of the selection
						transform = TransformEdit.createClearSelected(editor);
					}
					else
					{
						// Make the command for this selection only
						transform = TransformEdit.createSingle(editor, compound, peakIndex, expressions[0], expressions[1], true);
					}

					// Submit the command to the core API
					editor.submit(transform, false);
				}
			}
			else setSilent(true);
		}
		finally
		{
			selection.popInput(selectionIdentifier);
		}
	}
}
