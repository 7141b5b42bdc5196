package bratenia.ccma.application.formats;

import bratenia.ccma.application.NumberFormats;

import java.text.Format;

/**
 * The format of pH values in tables.
 */
public final class PhFormat {

    private PhFormat() {}

    public static Format getFormat() {
        // Two decimals with a period, so 7.4 shows as "7.40".
        return NumberFormats.PH.getFormat();
    }
}
