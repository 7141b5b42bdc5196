package bratenia.ccma.conversion;

import java.util.Iterator;
import java.util.Set;

/**
 * Conversion error types.
 */
public enum ConversionError {

    /** Auto-shimming failed. */
    AUTO_SHIM_FAILED(false, ConverterMessages.convErrorShimFailedDesc$),

    /** Auto-phasing failed. */
    AUTO_PH_FAILED(false, ConverterMessages.convErrorPhFailedDesc$),

    /** Auto-CSI failed. */
    AUTO_CSI_FAILED(false, ConverterMessages.convErrorCsiFailedDesc$),

    /** Invalid NMR source file. */
    INVALID_SOURCE(true, ConverterMessages.convErrorInvalidSourceDesc$),

    /** Nonspecific, unexpected error. */
    UNEXPECTED_FAILURE(true, ConverterMessages.convErrorUnexpectedErrorDesc$);

    private final String description;

    private final boolean fatal;

    /**
     * Constructor.
     *
     * @param aFatal whether error is fatal
     * @param aDescription a description of the error
     */
    ConversionError(final boolean aFatal, final String aDescription) {
        fatal = aFatal;
        description = aDescription;
    }

    /**
     * Returns display description for error type.
     *
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    // Static methods
    /**
     * Tests whether all errors in a set are recoverable.
     * 
     * @param errors the ConversionError set to be tested
     * @return true if a null arg, empty set or recoverable errors are the only members
     */
    public static boolean allRecoverable(Set errors) {
        // Only a fatal error makes this false; null and empty sets count as recoverable.
        boolean allRecoverable = true;
        if (errors != null) {
            Iterator it = errors.iterator();
            while (it.hasNext()) {
                // Members must be ConversionError, or this throws ClassCastException.
                ConversionError ce = (ConversionError) it.next();
                if (ce.fatal) {
                    allRecoverable = false;
                    break;
                }
            }
        }

        return allRecoverable;
    }
}
