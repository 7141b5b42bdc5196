/*
 * Runs a DerbyBackend over a database folder and log file under a temporary directory. It saves
 * one compound, looks it up by key and shuts the store down, then opens a new store on the same
 * folder, finds the compound restored as a Compoundlet and deletes it.
 */
package bratenia.ccma.compoundset.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.compound.CompoundKey;
import bratenia.util.expression.Expression;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The compound library store on embedded Derby, in a temporary folder. */
class DerbyBackendTest
{
    @TempDir
    Path dir;

    @Test
    void addsFindsAndRemovesCompoundsAcrossRestarts() throws Exception
    {
        final PeakCompound compound = new PeakCompound();
        compound.setName("Alanine");
        compound.appendCluster();
        compound.addPeak(0, Expression.fromNumber(2.0), Expression.fromNumber(1.47), Expression.fromNumber(1.1));
        final CompoundKey key = compound.getKey();

        DerbyBackend store = new DerbyBackend(dir.resolve("db"), dir.resolve("derby.log"));
        assertTrue(store.loadAll().isEmpty());
        store.save(compound);
        assertTrue(store.containsId(key));
        assertEquals(1, store.count());
        assertEquals("Alanine", store.loadById(key).getName());
        // A batch is begun just before shutdown, and shutdown is still expected to report success.
        store.beginBatch();
        assertTrue(store.shutdown());

        store = new DerbyBackend(dir.resolve("db"), dir.resolve("derby.log"));
        final List<Compoundlet> restored = store.loadAll();
        assertEquals(1, restored.size());
        assertEquals(key, restored.get(0).getKey());
        assertEquals("Alanine", restored.get(0).getName());

        store.deleteById(key);
        assertFalse(store.containsId(key));
        // The lambda below needs an effectively final variable and store was reassigned above, so
        // the store is copied into opened.
        final DerbyBackend opened = store;
        // After deletion, loadById is expected to throw IllegalArgumentException rather than
        // return null.
        assertThrows(IllegalArgumentException.class, () -> opened.loadById(key));
        store.shutdown();
    }
}
