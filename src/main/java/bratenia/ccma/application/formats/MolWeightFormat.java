package bratenia.ccma.application.formats;

import bratenia.ccma.application.NumberFormats;

import java.text.Format;

/**
 * The format of molecular weights in tables.
 */
public final class MolWeightFormat {

    private MolWeightFormat() {}

    public static Format getFormat() {
        // This is the same "0.00" pattern that NumberFormats.getWeightFormat gives, so tables and
        // exports agree.
        return NumberFormats.MOLECULAR_WEIGHT.getFormat();
    }
}
