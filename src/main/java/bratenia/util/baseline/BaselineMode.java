package bratenia.util.baseline;

/**
 * The baseline under a peak against which its area is measured.
 */
public enum BaselineMode {
    /** One flat baseline across the peak. */
    UNIFORM_BASELINE
}
