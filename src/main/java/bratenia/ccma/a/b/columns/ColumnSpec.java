package bratenia.ccma.a.b.columns;

import java.util.Comparator;

/**
 * An interface that defines the properties of a table column.
 */
public interface ColumnSpec {
    /**
	 * Returns the column's header text.
	 * @param aShowUnit whether to append the column's unit, if it has one
	 * @return the header text of this column
	 */
	String getHeader(final boolean aShowUnit);
    
    /**
     * Returns the tooltip for the column, if it exists.
     *
     * @return the column's tooltip; {@code null} indicates this column does
     *         not provide a tooltip.
     */
    String getTooltip();
    
    /**
     * Returns a flag indicating whether the column is sortable.
     * 
     * @return {@code true} or {@code false}
     */
    boolean isSortable();
    
    /** @return the column's minimum (inclusive) width in pixels */
    int getMinWidth();
    
    /** @return the column's maximum (inclusive) width in pixels */
    int getMaxWidth();
    
    /** @return the column's preferred width in pixels */
    int getPreferredWidth();
    
    /** @return the column's unique key */
    String getKey();
    
    /** @return whether this column should be copyable to the clipboard */
    boolean isCopyable();
    
    /** @return whether this column is searchable */
    boolean isSearchable();
    
    /**
     * A comparator that compares columns by their displayable names using lexical ordering.
     */
    final class DisplayNameComparator implements Comparator {
        
        /**
         * Compares two columns based on their displayable names.
         * 
         * @param aK1 the first column
         * @param aK2 the second column
         * 
         * @return an indication of their relative ordering
         */
        public int compareDisplayNames(final ColumnSpec aK1, final ColumnSpec aK2) {
            // This uses String.compareTo, so the order is by character code and depends on case;
            // the headers include units.
            return aK1.getHeader(true).compareTo(aK2.getHeader(true));
        }

        @Override
        public int compare(final Object aO1, final Object aO2) {
            return compareDisplayNames((ColumnSpec)aO1, (ColumnSpec)aO2);
        }
    }
}
