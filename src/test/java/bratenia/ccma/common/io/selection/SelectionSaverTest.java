/*
 * Checks that a SelectionSaver writes compound keys to an XML file and parses them back, and how
 * parse treats broken input. The first test saves two keys and reads them back; the second writes
 * the file by hand, once with one bad entry beside a good one and once cut off inside an element.
 */
package bratenia.ccma.common.io.selection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.compound.CompoundKey;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The remembered selection that "Remember Selection" saves and "Restore Selection" reads. */
class SelectionSaverTest {

    @TempDir
    Path dir;

    @Test
    void savedSelectionReadsBack() {
        Path file = dir.resolve("selection.xml");
        // This name holds an ampersand and angle brackets, and the next one holds quotes, so the
        // round trip passes only if these characters survive being written into XML.
        CompoundKey peak = new CompoundKey(UUID.randomUUID(), 1234567L, true, "Alanine & <Glycine>");
        CompoundKey region = new CompoundKey(UUID.randomUUID(), 42L, false, "Region \"A\"");

        assertTrue(new SelectionSaver().save(Arrays.asList(peak, region), file));
        Collection read = (Collection) new SelectionSaver().parse(file);

        assertEquals(new HashSet(Arrays.asList(peak, region)), new HashSet(read));
        for (Object o : read) {
            CompoundKey key = (CompoundKey) o;
            // Set equality goes only by equals, so each read key is matched back to its original
            // and its peak flag, name and time are compared one by one.
            CompoundKey original = key.equals(peak) ? peak : region;
            assertEquals(original.isPeak(), key.isPeak());
            assertEquals(original.getName(), key.getName());
            assertEquals(original.getTime(), key.getTime());
        }
    }

    @Test
    void badEntriesAreSkippedAndBadFilesGiveNull() throws Exception {
        Path file = dir.resolve("selection.xml");
        UUID id = UUID.randomUUID();
        Files.write(file, Arrays.asList("<?xml version=\"1.0\"?>", "<selection>",
            "<compound uuid=\"not-a-uuid\" time=\"1\" type=\"peak\" name=\"x\"/>",
            "<compound uuid=\"" + id + "\" time=\"7\" type=\"region\" name=\"ok\"/>",
            "</selection>"), StandardCharsets.UTF_8);

        List read = (List) new SelectionSaver().parse(file);
        // The entry whose uuid attribute is no UUID is dropped while the one after it is still
        // read, which leaves one key.
        assertEquals(1, read.size());
        assertEquals(id, ((CompoundKey) read.get(0)).getId());

        Files.write(file, Arrays.asList("<selection><compound"), StandardCharsets.UTF_8);
        assertNull(new SelectionSaver().parse(file));
    }
}
