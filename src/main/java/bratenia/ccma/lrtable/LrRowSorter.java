package bratenia.ccma.lrtable;

import bratenia.ccma.a.b.columns.ColumnSpec;
import bratenia.ccma.a.b.columns.CompoundTableModel;
import bratenia.util.ColorComparator;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.Set;

/**
 * Row sorter for the profile table that swaps in column-specific comparators and overrides
 * sortability of the LR columns.
 */
final class LrRowSorter extends bratenia.ccma.a.b.columns.ColumnRowSorter
{
	/**
	 * Simple constructor.
	 */
	public LrRowSorter (CompoundTableModel model)
	{
		super (model);
	}
	
	@Override
	protected void applyComparators ()
	{
		// Install all the default comparators.
		super.applyComparators ();
		
		// Check for preferred comparators based on the specific columns.
		for (LrColumn key : EnumSet.allOf (LrColumn.class))
		{
			// The index is looked up for every constant, including ones the switch below ignores.
			int column = ((CompoundTableModel) getModel ()).columnIndex (key);
		
			switch (key)
			{
				case CONCENTRATION:
				case MAXIMUM_CONC:
					// Wrap the default comparator so that the marker value stays pinned.
					setComparator (column, new PinnedComparator (-1.213494232421553E7, super.getComparator (column), true));
					break;

				case AREA:
					// Wrap the default comparator so that the marker value stays pinned.
					setComparator (column, new PinnedComparator (-3.242155312134942E7, super.getComparator (column), true));
					break;

				case COLOR:
					// Colors are compared by their own comparator.
					setComparator (column, new ColorComparator ());
					break;

				case TRANSFORMED:
					// Sort based on the sign of the transformation.
					setComparator (column, new SignComparator ());
					break;

				case MATCHED:
				case AUTOFIT:
					// Use a comparator of the size of the sets.
					setComparator (column, new SetSizeComparator ());
					break;

				case PINNED:
				case STARRED:
					// Reinstalls the default comparator explicitly for these columns.
					setComparator (column, super.getComparator (column));
					break;

				default:
					break;
			}
		}
	}
	
	@Override
	public boolean isSortable (int column)
	{
		ColumnSpec key = ((CompoundTableModel) getModel ()).columnKeyAt (column);
		
		boolean sortable = super.isSortable (column);
		
		// LR columns decide their own sortability; all other columns keep the default.
		if (key instanceof LrColumn)
		{
			switch ((LrColumn) key)
			{
				case MAXIMUM_CONC:
				case CONCENTRATION:
				case AREA:
				case PINNED:
				case STARRED:
				case COLOR:
				case MATCHED:
				case AUTOFIT:
					// These columns still get comparators above but cannot be sorted by the user;
					// TRANSFORMED is forced sortable whatever the default says.
					sortable = false;
					break;
				
				case TRANSFORMED:
					sortable = true;
					break;
					
				default:
					break;
			}
		}
		
		return sortable;
	}
	
	/**
	 * Comparator for the Int value displayed for the Transformation column.
	 */
	private static class SignComparator implements Comparator
	{
		/**
		 * Fetches the sign represented by the provided numbers and compares them.
		 */
		public int compareSign (Integer i1, Integer i2)
		{
			// Zero maps to 1, negatives to -1 and positives to 0, so ascending order puts
			// negatives first, then positives, then zero; e.g. compareSign(5, 0) is 0 - 1 = -1.
			// Null inputs fail on unboxing.
			int s1 = (i1 == 0) ? 1 : ((i1 < 0) ? -1 : 0);
			int s2 = (i2 == 0) ? 1 : ((i2 < 0) ? -1 : 0);
			// The signs lie in -1..1, so the difference stays in -2..2 and cannot overflow.
			return (s1 - s2);
		}
	
		// Just casts the object inputs to the appropriate type and compares them.
		@Override
		public int compare (Object go1, Object go2) 
		{
			return (compareSign  ((Integer) go1, (Integer) go2));
		}
	}
	
	/**
	 * Comparator for the Set size of the Set provided. This is used for the Matched and Autofit columns.
	 */
	private static class SetSizeComparator implements Comparator
	{
		/**
		 * Compares the sizes of the two sets, a null set counting as empty.
		 */
		public int compareSetSizes (Set s1, Set s2)
		{
			int s1s = 0, s2s = 0;
			if (s1 != null)
				s1s = s1.size ();
			if (s2 != null)
				s2s = s2.size ();
			
			// Sizes are never negative, so this subtraction cannot overflow; two nulls, or a null
			// and an empty set, compare equal.
			return (s1s - s2s);
		}
	
		// Just casts the object inputs to the appropriate type and compares them.
		@Override
		public int compare (Object go1, Object go2) 
		{
			return (compareSetSizes ((Set) go1, (Set) go2));
		}
	}
}
