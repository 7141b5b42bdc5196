/*
 * Tests that QuantityFormat takes its number of decimals from the concentration unit or value
 * class and writes a decimal point whatever the default locale.
 */
package bratenia.ccma.core.text.format;

import static org.junit.jupiter.api.Assertions.assertEquals;

import bratenia.ccma.chemistry.ConcentrationUnit;
import bratenia.ccma.chemistry.MolarityValue;

import java.util.Locale;

import org.junit.jupiter.api.Test;

/** The number format of exported concentrations and areas. */
class QuantityFormatTest {

    @Test
    void decimalsFollowTheUnitAndIgnoreTheLocale() {
        Locale saved = Locale.getDefault();
        // The German locale writes a decimal comma, so the expected points show that the locale is
        // ignored; the finally block restores the default for other tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            QuantityFormat format = new QuantityFormat(ConcentrationUnit.MMOL_PER_LITRE);
            assertEquals("1234.5679", format.format(1234.56789));

            format.setUnit(ConcentrationUnit.MICROMOL_PER_LITRE);
            assertEquals("1234567.9", format.format(1234567.89));

            format.setUnit(ConcentrationUnit.MG_PER_DLITRE);
            assertEquals("0.500", format.format(0.5));

            assertEquals("0.000123", new QuantityFormat(MolarityValue.class).format(0.0001234));
        } finally {
            Locale.setDefault(saved);
        }
    }
}
