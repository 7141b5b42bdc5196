/*
 * Checks Strings helpers: version comparison that reads digit runs as numbers, blank tests,
 * case-first ordering and null-tolerant equality.
 */
package bratenia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StringsTest {

    @Test
    void versionsCompareNumberRunsAsNumbers() {
        assertTrue(Strings.compareVersions("Set 2", "Set 10") < 0);
        // As numbers 10 beats 9, although the character 1 sorts before 9 as text; null sorts
        // before any version.
        assertTrue(Strings.compareVersions("7.10.1", "7.9.1") > 0);
        assertEquals(0, Strings.compareVersions("7.7.1", "7.7.1"));
        assertTrue(Strings.compareVersions(null, "1") < 0);
    }

    @Test
    void blankMeansNullOrWhitespace() {
        assertTrue(Strings.isBlank(null));
        assertTrue(Strings.isBlank(" \t"));
        assertFalse(Strings.isBlank(" x "));
        assertTrue(Strings.isNotBlank("x"));
    }

    @Test
    void compareIgnoresCaseFirst() {
        // Case is ignored first, so apple sorts before Banana even though B precedes a in
        // character order.
        assertTrue(Strings.compare("apple", "Banana") < 0);
        assertTrue(Strings.compare("b", "A") > 0);
        assertTrue(Strings.safeEquals(null, null));
        assertFalse(Strings.safeEquals("a", null));
    }
}
