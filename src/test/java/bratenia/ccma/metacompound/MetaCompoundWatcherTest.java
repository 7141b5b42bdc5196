package bratenia.ccma.metacompound;

import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.application.BehindLicenceCheck;
import bratenia.ccma.chemistry.MolecularWeight;
import bratenia.ccma.common.io.format.MetaCompoundReader;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The user's reference card folder is watched: a card saved there joins the registry. */
class MetaCompoundWatcherTest {

    @Test
    void aCardSavedAfterManyFilesArriveAtOnceIsStillLoaded(@TempDir Path dir) throws Exception {
        // Set before start so the watcher watches the temporary folder instead of the user's.
        System.setProperty("platform.refcards.override.location", dir.toString());
        BehindLicenceCheck.start();
        // More files arrive at once than the watch keeps events for (an unpacked library): the
        // watcher, held here meanwhile, gets an overflow event.
        synchronized (MetaCompoundWatcher.class) {
            for (int i = 0; i < 600; i++) {
                Files.createFile(dir.resolve("note" + i + ".txt"));
            }
        }
        long ccid = 990001L;
        assertTrue(new MetaCompoundReader().write(MetaCompound.create(ccid, "Flood test", null, Set.of(), null,
                "C2H6O", new MolecularWeight(46.07), null, Set.of(), Map.of(), null, null, null, Map.of(), true),
                dir.resolve("flood.xmc")));
        // Cards load asynchronously; the registry answers UNKNOWN until this card is read after
        // the overflow.
        BehindLicenceCheck.await(() -> MetaCompoundRegistry.get(ccid) != MetaCompound.UNKNOWN);
    }
}
