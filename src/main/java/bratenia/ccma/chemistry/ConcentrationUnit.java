package bratenia.ccma.chemistry;

/**
 * The units in which a concentration is shown (see Concentration).
 */
public enum ConcentrationUnit
{
    /**
     * The key is stored in the preferences, so renaming it makes stored settings unreadable.
     */
    MMOL_PER_LITRE("mM", "mM", "mmol/L"),
    MICROMOL_PER_LITRE("uM", "\u00b5M", "\u00b5mol/L"),
    MG_PER_DLITRE("mg/dL", "mg/dL", "mg/dL");

    private final String key;
    private final String symbol;
    private final String label;

    private ConcentrationUnit(String key, String symbol, String label)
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
    public static ConcentrationUnit fromString(String text)
    {
        if (text != null)
        {
            text = text.trim();
            // The first match in declaration order wins. Both "mM" and "mmol/L" give
            // MMOL_PER_LITRE.
            for (ConcentrationUnit unit : values())
                if (unit.key.equalsIgnoreCase(text) || unit.symbol.equalsIgnoreCase(text)
                        || unit.label.equalsIgnoreCase(text) || unit.name().equalsIgnoreCase(text))
                    return unit;
        }
        // Also returned for null or for text that matches nothing.
        return null;
    }
}
