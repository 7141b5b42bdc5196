package bratenia.ccma.edit.undo;

import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.b.dialog.RegionClustersDialog;
import bratenia.ccma.compound2.SelectionController;
import bratenia.util.GuiUtils;
import bratenia.util.command.Command;
import bratenia.util.command.SimpleCommand;

import com.google.common.base.Preconditions;

import java.awt.event.ActionListener;
import java.util.Map;
import java.util.Set;

/**
 * Edits the selected region clusters.
 */
public final class EditRegionClusters extends SimpleCommand
{
	/**
	 * The action used to trigger this command
	 */
	public static class EditRegionClustersAction extends DelegatingAction
	{
		public EditRegionClustersAction(ActionListener owner)
		{
			super(owner);

			name = Messages.editRegionClustersActionName$;
			description = Messages.editRegionClustersActionToolTip$;
			actionCommandKey = "edit-region-clusters-command";
			iconName = "/graphics/icons/customizer/24x24/edit.region.clusters.png";
			acceleratorKey = GuiUtils.getKeyStroke(Messages.editRegionClustersActionHotKey$);

			applyPending();
		}
	}

	/**
	 * Context for this operation
	 */
	private final CustomizerController editor;

	/**
	 * Create an EditRegionClusters command for the given context.
	 * 
	 * @param editor Accesses the api to run the operation.
	 */
	public EditRegionClusters(CustomizerController editor)
	{
		super(false, false);

		Preconditions.checkNotNull(editor);

		this.editor = editor;
	}

	@Override
	public void run()
	{
		super.run();

		SelectionController selection = editor.getCompoundNavigator();
		try
		{
			// The operation is opened before the selection is read, and the finally block always
			// ends it under the same class-name identifier.
			selection.pushInput(getClass().getName());

			// Get the selection state
			Set<Integer> selectedClusters = selection.getSelectedClusters();
			if (selectedClusters.isEmpty() == true) setSilent(true);
			else
			{
				RegionClustersDialog dialog = new RegionClustersDialog(editor);
				dialog.show();

				// Check if cancel was pressed
				if (dialog.isCancelled() == true) setSilent(true);

				else
				{
					// The dialog value is passed unchecked to RegionClusterEdit, which interprets
					// it.
					Map transmuters = (Map) dialog.getValue();

					// The edit is built once from the dialog values and executed through the
					// editor, so it goes through the same command path as the other edits.
					Command command = RegionClusterEdit.createFromValues(editor, transmuters, true);

					// Submit the command to the core API
					editor.submit(command, false);
				}
			}
		}
		finally
		{
			selection.popInput(getClass().getName());
		}
	}
}
