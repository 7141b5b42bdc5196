package bratenia.ccma.application.formats;

import bratenia.ccma.a.b.format.SignificantDigitsFormat;

import java.text.Format;

/**
 * The format of plain numeric values in tables: a fixed number of significant digits.
 */
public final class DisplayFormat {

    private DisplayFormat() {}

    public static Format getFormat() {
        // Each call returns a new instance, as the other table formats do.
        return new SignificantDigitsFormat();
    }
}
