/*
 * Checks that UiHelper.isReservedAuthor accepts the built-in author name whatever its surrounding
 * spaces and letter case, but rejects it with an extra word added and rejects an empty name.
 */
package bratenia.ccma.desktop;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.dialogs.CommonMessages;

import org.junit.jupiter.api.Test;

class UiHelperTest {

    @Test
    void onlyTheBuiltInAuthorIsReserved() {
        final String builtIn = CommonMessages.compoundDefaultBrateniaAuthorName$;
        assertTrue(UiHelper.isReservedAuthor(builtIn));
        assertTrue(UiHelper.isReservedAuthor("  " + builtIn.toUpperCase() + " "));
        assertFalse(UiHelper.isReservedAuthor(builtIn + " Lab"));
        assertFalse(UiHelper.isReservedAuthor(""));
    }
}
