/*
 * Defines the fixed set of library-table columns. Each carries its header text, an optional unit,
 * a tooltip, a lookup key, width limits and sortable, copyable and searchable flags. The
 * constructor checks its arguments and works out the unit header and the effective maximum width
 * once; the getters return the stored values. fromKey maps a loosely formatted key string to a
 * constant, and isReservedKey tells whether a key is on a separate reserved list.
 */
package bratenia.ccma.a.b.columns;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.util.GuiUtils;
import bratenia.util.Strings;

/**
 * An enumeration of the default set of columns available for the library table.
 */
public enum LrTableColumn implements ColumnSpec {
    /**
     * Constructor argument order: header, unit, tooltip, key, sortable, min, max and preferred
     * width, copyable, searchable. This column is fixed at 40 px (min, max and preferred are all
     * 40) and is not sortable, copyable or searchable.
     */
    STATUS(CommonMessages.lrtableStatusColumnHeaderText$,
    		null,
    		"/graphics/icons/common/lrtable/14x14/status.header.png",
    		"status",
    		false,
    		40, 
    		40,
    		40,
    		false,
    		false),
    /**
     * A max width of -1 is below the min of 30, so the constructor replaces it with 9999999, which
     * leaves the width effectively unbounded; the same holds for every column below.
     */
    NAME(CommonMessages.lrtableNameColumnHeaderText$,
    		null,
    		null,
    		"name",
    		true, 
    		30, 
    		-1,
    		200, 
    		true,
    		true),
    /**
     * One of the two columns with a unit; its header with unit is the header text followed by the
     * unit in parentheses.
     */
    MAGNET_FREQ(CommonMessages.lrtableMagnetFreqHeaderText$,
    		CommonMessages.lrtableMagnetFreqHeaderUnitText$,
    		null,
    		"freq",
    		true, 
    		30,
    		-1,
    		200, 
    		true,
    		true),
    OPTIMAL_PH(CommonMessages.lrtableValidPHHeaderText$,
    		null,
    		null,
    		"optph",
    		true, 
    		30, 
    		-1,
    		200, 
    		true,
    		true),
    CCID(CommonMessages.lrtableCCIDHeaderText$,
    		null,
    		null,
    		"cuid",
    		true,
    		30,
    		-1, 
    		140,
    		true,
    		true),
    PULSE_SEQ(CommonMessages.lrtablePulseSeqHeaderText$,
    		null,
    		null,
    		"pseq",
    		true,
    		30,
    		-1,
    		200, 
    		true,
    		true),
    MOL_WEIGHT(CommonMessages.lrtableMolWeightHeaderText$,
    		CommonMessages.lrtableMolWeightHeaderUnitText$,
    		null,
    		"molw",
    		true, 
    		30, 
    		-1,
    		200, 
    		true,
    		true),
    MOL_FORUMLA(CommonMessages.lrtableMolFormulaHeaderText$,
    		null,
    		null,
    		"molf",
    		true,
    		30, 
    		-1,
    		140, 
    		true,
    		true),
    COMMENT(CommonMessages.lrtableCommentHeaderText$,
    		null,
    		null,
    		"cmmt",
    		true, 
    		30,
    		-1,
    		200, 
    		true,
    		true),
    MODIFIED(CommonMessages.lrtableModifiedHeaderText$,
    		null,
    		null,
    		"mdate",
    		true,
    		30, 
    		-1,
    		140, 
    		true,
    		true),
    UUID(CommonMessages.lrtableUUIDHeaderText$,
    		null,
    		null,
    		"uuid",
    		true,
    		30, 
    		-1,
    		200, 
    		true,
    		true),
    TYPE(CommonMessages.lrtableTypeHeaderText$,
    		null,
    		null,
    		"type",
    		true,
    		30, 
    		-1,
    		120, 
    		true,
    		true),
    AUTHOR(CommonMessages.lrtableAuthorHeaderText$,
    		null,
    		null,
    		"author",
    		true, 
    		30, 
    		-1,
    		200, 
    		true,
    		true);
    
    /**
     * Only isReservedKey checks these keys; none of them equals a constant's key, so fromKey
     * returns null for each.
     */
    private static final String[] reservedKeys = {
    	"filename",
    	"adate",
    	"accdate",
    	"numacc",
    	"archived",
    	"smiles",
    	"inchi"};
    
    private final String header, headerWithUnit, tooltip, key;
    private final boolean sortable, copyable, searchable;
    private final int minWidth, maxWidth, preferredWidth;
    
    LrTableColumn(final String aHeader,
    		final String aHeaderUnit, 
    		final String aTooltip, 
    		final String aKey,
    		final boolean isSortable,
    		final int aMinWidth, 
    		final int aMaxWidth, 
    		final int aPreferredWidth, 
    		final boolean isCopyable,
    		final boolean isSearchable) {
    	// A negative min or preferred width, or a null header or key, throws here; because this
    	// runs while the enum initializes, one bad constant makes the whole enum unusable.
    	if (aMinWidth < 0 || aHeader == null || aKey == null || aPreferredWidth < 0) {
    		throw new IllegalArgumentException();
    	}
    	
    	header = aHeader;
    	// A blank unit leaves headerWithUnit equal to header; otherwise header H and unit u give
    	// "H (u)".
    	headerWithUnit = (!Strings.isBlank(aHeaderUnit)) ? header + " (" + aHeaderUnit + ")" : header;
    	tooltip = aTooltip;
    	key = aKey;
    	sortable = isSortable;
    	minWidth = aMinWidth;
    	// Any max below min, such as -1, is treated as no limit.
    	maxWidth = (aMaxWidth < minWidth) ? 9999999 : aMaxWidth; 
    	preferredWidth = aPreferredWidth;
    	copyable = isCopyable;
    	searchable = isSearchable;
    }
    
    static LrTableColumn fromKey(final String aKey) {
        LrTableColumn column = null;
        
        if (aKey != null) {
            // Trims and lowercases first, so " Name " finds NAME; a null or unmatched key returns
            // null.
            final String normalizedKey = aKey.trim().toLowerCase();
            for (final LrTableColumn aColumn : LrTableColumn.values()) {
                if (aColumn.key.equals(normalizedKey)) {
                    column = aColumn;
                    break;
                }
            }
        }
        
        return column;
    }
    
    /**
     * Unlike fromKey, the argument is compared as given, without trimming or lowercasing.
     */
    static boolean isReservedKey(final String aKey) {
    	boolean result = false;
    	for (final String aReservedKey : reservedKeys) {
    		if (GuiUtils.safeEquals(aKey, aReservedKey)) {
    			result = true;
    			break;
    		}
    	}
    	
    	return result;
    }
    
    @Override
    public String getHeader(final boolean aShowUnit) {
        // The chooser dialog asks for the header with its unit, while the copy menu label asks for
        // it without.
        return aShowUnit ? headerWithUnit : header;
    }

    @Override
    public String getTooltip() {
        return tooltip;
    }
    
    @Override
    public boolean isSortable() {
        return sortable;
    }

    @Override
    public int getMinWidth() {
        return minWidth;
    }

    @Override
    public int getMaxWidth() {
        return maxWidth;
    }
    
    @Override
    public int getPreferredWidth() {
        return preferredWidth;
    }

    @Override
    public String getKey() {
        return key;
    }

	@Override
	public boolean isCopyable() {
		return copyable;
	}

    @Override
    public boolean isSearchable() {
        return searchable;
    }
}
