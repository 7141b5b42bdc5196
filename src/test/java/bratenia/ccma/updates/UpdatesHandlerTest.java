/*
 * Exercises UpdatesHandler, which reads an updates feed into a set of UpdateInfo values. One minor
 * entry is checked field by field, and a feed that lists the same uuid twice gives null rather
 * than a set.
 */
package bratenia.ccma.updates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.application.update.UpdateInfo;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The update feed read by the update checker. */
class UpdatesHandlerTest {

    /**
     * Of the two downloadUrl entries, the test expects the one with archKey default to be chosen.
     */
    private static final String MINOR = "<update type=\"minor\"><uuid>00000000-0000-0000-0000-000000000001</uuid>"
            + "<licenseKey>1</licenseKey><buildnumber>5</buildnumber><description>fixes</description>"
            + "<downloadUrl archKey=\"default\">http://localhost/all</downloadUrl>"
            + "<downloadUrl archKey=\"no-such-arch\">http://localhost/other</downloadUrl></update>";

    /**
     * Wraps the entries in the root updates element and encodes them as UTF-8; parse returns an
     * Object, hence the cast.
     */
    private static Set<?> parse(String updates) {
        return (Set<?>) new UpdatesHandler().parse(
                new ByteArrayInputStream(("<updates>" + updates + "</updates>").getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void minorUpdateFallsBackToDefaultDownload() {
        Set<?> updates = parse(MINOR);
        assertEquals(1, updates.size());
        UpdateInfo info = (UpdateInfo) updates.iterator().next();
        assertFalse(info.isMajor());
        assertEquals(1, info.license());
        // Build number 5 counts as a release after 4.
        assertTrue(info.hasReleaseAfter(4L));
        assertEquals(URI.create("http://localhost/all"), info.downloadUri());
    }

    @Test
    void repeatedUpdateIdRejectsTheFeed() {
        // A repeated uuid rejects the whole feed with null instead of dropping the duplicate.
        assertNull(parse(MINOR + MINOR));
    }
}
