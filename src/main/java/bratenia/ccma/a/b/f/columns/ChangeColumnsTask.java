/*
 * Shows a column chooser dialog for a configurable table and, unless it is cancelled, brings the
 * table's visible columns in line with the user's choice. While the dialog is up, an input entry
 * named after this class is pushed on the frame's input controller, and it is popped in a finally
 * block. The column changes are queued with GraphicsThreads.invokeLater rather than made inline,
 * so they run after run() returns and the input entry is popped.
 */
package bratenia.ccma.a.b.f.columns;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.a.c.window.FrameController;
import bratenia.ccma.a.c.window.InputController;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.a.b.columns.ColumnChooserDialog;
import bratenia.ccma.a.b.columns.ColumnSpec;
import bratenia.ccma.a.b.columns.ConfigurableTable;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** 
 * Command responsible for displaying a dialog prompting the user to 
 * select columns to view in the table.
 */
public class ChangeColumnsTask extends SimpleCommand
{
	/**
	 * Supplies the input controller and is the owner passed to the chooser dialog.
	 */
	private final FrameController context;
	private final ConfigurableTable table;

	public ChangeColumnsTask(FrameController context, ConfigurableTable table)
	{
		super(false, false);
		// Both arguments are required; a null for either fails at construction, not later in
		// run().
		if (context == null || table == null)
			throw new IllegalArgumentException();
		this.context = context;
		this.table = table;
	}

	@Override
	public void run()
	{
		super.run();

		InputController controller = context.getInputController();
		String name = getClass().getName();
		try
		{
			// Pushed before the dialog is created, so the finally block pops it even if creating
			// or showing the dialog throws.
			controller.pushInput(name); 
			final ColumnChooserDialog dialog = new ColumnChooserDialog(context, table);
			dialog.show();
			
			if (!dialog.isCancelled())
			{
				GraphicsThreads.invokeLater(new Runnable()
				{
					@Override public void run()
					{
						@SuppressWarnings("unchecked")
						ArrayList<ColumnSpec> newSelection = (ArrayList<ColumnSpec>) (dialog.getValue());
						// Captured before any show or hide call, so the checks in the loop compare
						// against the visibility as it was before this pass.
						List<ColumnSpec> oldSelection = Arrays.asList(table.getVisibleIdentifiers());
						ColumnSpec[] columns = table.getAllIdentifiers(); 
						// Only columns whose state changes are touched. With all {A,B,C,D},
						// visible {A,B} and chosen {B,C}, A is hidden, C is shown, and B and D are
						// left alone.
						for (ColumnSpec column : columns)
						{
							if (newSelection.contains(column))
							{
								if (!oldSelection.contains(column))
									table.showColumn(column);
							}
							else
							{
								if (oldSelection.contains(column))
									table.hideColumn(column);
							}
						}
					}
				});
			}
		}
		finally
		{
			controller.popInput(name);
		}
	}
	
	/**
	 * An action to display the change columns dialog.
	 */
	public static class ChangeColumnsCommand extends DelegatingAction
	{
		public ChangeColumnsCommand(ActionListener delegate)
		{
			super(delegate);
			this.name = CommonMessages.changeLRTableColumnsActionName$;
			this.actionCommandKey = "change-columns-command";
			this.iconName = "/graphics/icons/common/lrtable/24x24/change.columns.png";
			// Called last, after the name, command key and icon path are assigned.
			applyPending();
		}
	}
}
