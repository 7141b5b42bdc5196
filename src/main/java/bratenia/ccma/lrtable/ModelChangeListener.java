package bratenia.ccma.lrtable;

import bratenia.util.command.GraphicsThreads;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * Resyncs the table selection after the table model has changed as a whole.
 */
class ModelChangeListener implements TableModelListener
{
	final TableSelectionModel selectionModel;
	
	ModelChangeListener (TableSelectionModel selectionModel)
	{
		this.selectionModel = selectionModel;
	}
	
	public void tableChanged (TableModelEvent event)
	{
		// A last row of Integer.MAX_VALUE means that all rows may have changed.
		if (event.getLastRow () == Integer.MAX_VALUE)
		{
			// Defer the resync of the selection.
			GraphicsThreads.invokeLater (
				new Runnable ()
				{	
					public void run ()
					{
						selectionModel.syncSelectionFromModel ();
					}
				});
		}
	}
}
