package bratenia.ccma.application;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.util.Locale;

/**
 * The number formats the program shows and exports values in. Each call gives a new format, since
 * formats are not safe to share between threads.
 */
public enum NumberFormats {
    /** Molecular weight in g/mol, e.g. "180.16". */
    MOLECULAR_WEIGHT("0.00"),
    /** Spectrometer frequency in MHz, e.g. "600.133". */
    MAGNET_FREQUENCY("0.000"),
    /** pH, e.g. "7.40". */
    PH("0.00");

    private final String pattern;

    private NumberFormats(String pattern) {
        this.pattern = pattern;
    }

    public Format getFormat() {
        // US symbols keep the decimal separator a period under any default locale, so shown and
        // exported values read the same.
        return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US));
    }

    /**
     * Shorthand for MOLECULAR_WEIGHT; each call still returns a new instance.
     */
    public static Format getWeightFormat() {
        return MOLECULAR_WEIGHT.getFormat();
    }
}
