package bratenia.ccma.conversion;

import bratenia.ccma.core.io.cnx.ConnectionModel;

import com.google.common.base.Preconditions;

import java.util.EnumSet;
import java.util.Set;

/**
 * Object recording the results of applying conversion conditions to a file.
 */
public final class ConversionOutcome {

    /** Constructor. */
    ConversionOutcome(ConversionConditions conditions, Set errors, ConnectionModel report) {
        Preconditions.checkNotNull(conditions);
        Preconditions.checkNotNull(errors);
        // A report is present exactly when every error is recoverable; if any error is fatal, the
        // report must be null.
        Preconditions.checkArgument(ConversionError.allRecoverable(errors) == (report != null));
        this.conditions = conditions;

        this.report = report;

        // EnumSet.copyOf throws on an empty non-EnumSet collection, so the empty case is built
        // separately; the copy is mutable and is handed out as it is.
        this.errors = errors.isEmpty() ? EnumSet.noneOf(ConversionError.class) : EnumSet.copyOf(errors);
    }

    /** Accessor. */
    public ConversionConditions getConditions() {
        return conditions;
    }

    /**
     * Accessor for a set of ConversionError's. This is never null, but it can be empty if
     * conversion was successful.
     */
    public Set getErrors() {
        return errors;
    }

    /** Accessor for a conversion report, or null if a fatal error occurred. */
    public ConnectionModel getReport() {
        return report;
    }

    // Fields
    private final ConversionConditions conditions;
    private final Set errors;
    private final ConnectionModel report;
}
