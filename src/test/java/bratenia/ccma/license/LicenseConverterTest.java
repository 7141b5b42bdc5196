/*
 * Writes a licence made in the test to a temporary file with LicenseConverter and reads it back
 * with a second instance, expecting an equal licence. A file holding only a licensee reads as
 * null.
 */
package bratenia.ccma.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import bratenia.ccma.license2.License;
import bratenia.ccma.license2.LicenseFeature;
import bratenia.ccma.license2.LicenseKeyLevel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A licence file written and read back keeps every field in its place. */
class LicenseConverterTest {

    @TempDir
    Path dir;

    @Test
    void roundTripKeepsEditionAndLicensee() {
        // A licence made up here, for no computer: it never passes activation.
        License license = License.create("Test Edition", "Test Licensee", "NOT-A-KEY", 1000L,
                Long.MAX_VALUE, LicenseKeyLevel.TWO, EnumSet.of(LicenseFeature.PROCESSOR_SAVE));
        Path file = dir.resolve("test.cnxlic");

        // Separate converters write and read, so only the file carries the licence between them.
        new LicenseConverter().write(license, file);
        License read = (License) new LicenseConverter().read(file);

        assertEquals("Test Edition", read.getProduct());
        assertEquals("Test Licensee", read.getOwner());
        assertEquals(license, read);
    }

    @Test
    void incompleteFileGivesNoLicense() throws Exception {
        Path file = dir.resolve("broken.cnxlic");
        // A licence element in the expected namespace with a licensee and nothing else.
        Files.write(file, "<license xmlns=\"bratenia:oddjob:license:1\"><licensee>x</licensee></license>".getBytes("UTF-8"));
        assertNull(new LicenseConverter().read(file));
    }
}
