package bratenia.ccma.chemistry;

/**
 * The units of the frequency (x) axis of a spectrum.
 */
public enum FrequencyUnit
{
    /**
     * Keys are stored in the preferences and must stay stable.
     */
    PPM("ppm", "ppm", "ppm"),
    HZ("hz", "Hz", "Hz"),
    PTS("pts", "pts", "Points");

    private final String key;
    private final String symbol;
    private final String label;

    private FrequencyUnit(String key, String symbol, String label)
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

    public String getDisplayName()
    {
        return getLabel();
    }

    /**
     * @return the unit of the given key, symbol, label or constant name (case ignored), or null.
     */
    public static FrequencyUnit fromString(String text)
    {
        if (text != null)
        {
            text = text.trim();
            // Leading and trailing spaces are trimmed and case is ignored, so " HZ " and "hz" both
            // give HZ.
            for (FrequencyUnit unit : values())
                if (unit.key.equalsIgnoreCase(text) || unit.symbol.equalsIgnoreCase(text)
                        || unit.label.equalsIgnoreCase(text) || unit.name().equalsIgnoreCase(text))
                    return unit;
        }
        // Callers get null, not an exception, for null or unknown text.
        return null;
    }

    public static FrequencyUnit fromKey(String text)
    {
        return fromString(text);
    }

    public static FrequencyUnit parse(String text)
    {
        return fromString(text);
    }
}
