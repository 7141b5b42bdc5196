package bratenia.ccma.chemistry;

/**
 * The units of the intensity (y) axis of a spectrum: standard, normalized, points.
 */
public enum IntensityUnit
{
    /**
     * Keys are stored in the preferences and must stay stable.
     */
    SI("si", "SI", "Standard Intensity"),
    NI("ni", "NI", "Normalized Intensity"),
    PTS("pts", "pts", "Points");

    private final String key;
    private final String symbol;
    private final String label;

    private IntensityUnit(String key, String symbol, String label)
    {
        this.key = key;
        this.symbol = symbol;
        this.label = label;
    }

    /**
     * @return the key under which the preferences store this unit.
     */
    public String getKey()
    {
        return this.key;
    }

    public String getName()
    {
        return getKey();
    }

    public String getSymbol()
    {
        return this.symbol;
    }

    public String getLabel()
    {
        return this.label;
    }

    /**
     * @return the unit of the given key, symbol, label or constant name (case ignored), or null.
     */
    public static IntensityUnit fromString(String text)
    {
        if (text != null)
        {
            text = text.trim();
            // Leading and trailing spaces are trimmed and case is ignored, so " ni " and "NI" both
            // give NI.
            for (IntensityUnit unit : values())
                if (unit.key.equalsIgnoreCase(text) || unit.symbol.equalsIgnoreCase(text)
                        || unit.label.equalsIgnoreCase(text) || unit.name().equalsIgnoreCase(text))
                    return unit;
        }
        // Callers get null, not an exception, for null or unknown text.
        return null;
    }

    public static IntensityUnit fromKey(String text)
    {
        return fromString(text);
    }

    public static IntensityUnit fromName(String text)
    {
        return fromString(text);
    }

    public static IntensityUnit parse(String text)
    {
        return fromString(text);
    }
}
