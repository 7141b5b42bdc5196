package bratenia.ccma.a.b.f.columns;

import bratenia.ccma.a.b.columns.ColumnSpec;
import bratenia.ccma.a.b.columns.ConfigurableTable;
import bratenia.util.command.SimpleCommand;
import bratenia.util.range.IntegerRange;

/**
 * Command to move a specific column to the target index.  If no target index
 * is provided, the column is removed from view.
 */
public final class ColumnMoveTask extends SimpleCommand
{
	private final ConfigurableTable table;
	private final ColumnSpec column;
	/**
	 * Null means the column is hidden rather than moved.
	 */
	private final Integer targetIndex;

	public ColumnMoveTask(ConfigurableTable table, ColumnSpec column)
	{
		super(true, false);
		if (table == null || column == null)
			throw new IllegalArgumentException();
		this.table = table;
		this.column = column;
		this.targetIndex = null;
	}
	
	public ColumnMoveTask(ConfigurableTable table, ColumnSpec column, int targetIndex)
	{
		super(true, false);
		if (table == null || column == null)
			throw new IllegalArgumentException();
		this.table = table;
		this.column = column;
		this.targetIndex = targetIndex;
	}

	@Override public void run()
	{
		super.run();

		if (targetIndex != null)
		{
			// The count is read before showColumn, so it is the index the newly shown column
			// takes.
			final int modelIndex = table.getColumnCount();	// column count before the column is shown
			final int start = 0;
			final int end = modelIndex;
			// The target is kept within 0..count; for example, with 5 columns shown, a target of 9
			// becomes 5, the last slot.
			final int actual = new IntegerRange(start, end).clamp(targetIndex); // clamped desired visual index
			// Must come before moveColumn, which moves the column from the index read above.
			table.showColumn(column);
			table.moveColumn(modelIndex, actual); 
		}
		else
			table.hideColumn(column);
	}
}
