package bratenia.ccma.lrtable;

import bratenia.ccma.a.b.columns.ColumnSpec;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.util.Strings;

/**
 * The profile columns that the profiler's table adds after the library table's columns. The
 * table model maps a column to its index by the ordinal, so the order here is the column order.
 */
public enum LrColumn implements ColumnSpec {
    /**
     * The constructor arguments, in order, are: header, unit, tooltip, key, min width and
     * preferred width.
     */
    STARRED(ProfilerMessages.lrtableStarredHeaderText$, null, null, "starred", 30, 60),
    PINNED(ProfilerMessages.lrtablePinnedHeaderText$, null, null, "pinned", 30, 60),
    COLOR(ProfilerMessages.lrtableColorHeaderText$, null, null, "color", 30, 60),
    CONCENTRATION(ProfilerMessages.lrtableConcColumnHeaderText$, null, null, "conc", 30, 120),
    MAXIMUM_CONC(ProfilerMessages.lrtableMaxConcHeaderText$, null, null, "pconc", 30, 120),
    AREA(ProfilerMessages.lrtableAreaColumnHeaderText$, ProfilerMessages.lrtableAreaColumnHeaderUnitText$, null,
        "area", 30, 120),
    TRANSFORMED(ProfilerMessages.lrtableTransformedHeaderText$, null, null, "xform", 30, 100),
    MATCHED(ProfilerMessages.lrtableMatchedHeaderText$, null, ProfilerMessages.lrtableMatchedTooltipText$,
        "matched", 30, 100),
    AUTOFIT(ProfilerMessages.lrtableAutofitHeaderText$, null, null, "autofit", 30, 100);

    private final String header, headerWithUnit, tooltip, key;
    private final int minWidth, preferredWidth;

    LrColumn(final String aHeader, final String aHeaderUnit, final String aTooltip, final String aKey,
            final int aMinWidth, final int aPreferredWidth) {
        header = aHeader;
        // A blank or null unit leaves both headers the same; a header X with unit Y becomes "X
        // (Y)".
        headerWithUnit = (!Strings.isBlank(aHeaderUnit)) ? header + " (" + aHeaderUnit + ")" : header;
        tooltip = aTooltip;
        key = aKey;
        minWidth = aMinWidth;
        preferredWidth = aPreferredWidth;
    }

    @Override
    public String getHeader(final boolean aShowUnit) {
        return aShowUnit ? headerWithUnit : header;
    }

    @Override
    public String getTooltip() {
        return tooltip;
    }

    /** The row sorter decides which profile columns the user may sort by. */
    @Override
    public boolean isSortable() {
        return true;
    }

    @Override
    public int getMinWidth() {
        return minWidth;
    }

    /** No upper limit. */
    @Override
    public int getMaxWidth() {
        return 9999999;
    }

    @Override
    public int getPreferredWidth() {
        return preferredWidth;
    }

    @Override
    public String getKey() {
        // findIdentifier matches saved settings keys against these, so keys must stay unique and
        // must not be changed once settings have been stored under them.
        return key;
    }

    @Override
    public boolean isCopyable() {
        return true;
    }

    /** The compound table's export writes the profile columns too. */
    @Override
    public boolean isSearchable() {
        return true;
    }
}
