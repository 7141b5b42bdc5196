package bratenia.ccma.chemistry;

/**
 * The pulse sequence with which the spectra of a library were acquired.
 */
public enum PulseSequence
{
    NOESY("NOESY"),
    UNKNOWN_PULSE_SEQUENCE("Unknown");

    private final String name;

    private PulseSequence(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return this.name;
    }

    /**
     * @return the pulse sequence of the given name or constant name (case ignored), or null.
     */
    public static PulseSequence parse(String text)
    {
        if (text != null)
        {
            text = text.trim();
            // Matches the display name or the constant name after trimming, so "noesy" and " NOESY
            // " both give NOESY.
            for (PulseSequence sequence : values())
                if (sequence.name.equalsIgnoreCase(text) || sequence.name().equalsIgnoreCase(text))
                    return sequence;
        }
        // Null or unmatched text gives null, never UNKNOWN_PULSE_SEQUENCE.
        return null;
    }
}
