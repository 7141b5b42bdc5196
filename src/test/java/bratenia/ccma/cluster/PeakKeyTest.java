/*
 * Checks that PeakKey's natural order, as a TreeSet applies it, sorts by cluster index first and
 * then by peak index, both ascending.
 */
package bratenia.ccma.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;

import bratenia.ccma.compound.CompoundKey;

import java.util.Arrays;
import java.util.TreeSet;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class PeakKeyTest {

    @Test
    void keysSortByClusterThenPeakAscendingAsPeakIndicesDo() {
        CompoundKey compound = new CompoundKey(UUID.randomUUID(), 1L, true, "Alanine");
        // The keys are inserted out of order, so only the comparator can produce the expected
        // sequence.
        TreeSet<PeakKey> keys = new TreeSet<>(Arrays.asList(new PeakKey(compound, 1, 0),
                new PeakKey(compound, 0, 1), new PeakKey(compound, 0, 0)));
        assertEquals(Arrays.asList("0/0", "0/1", "1/0"),
                keys.stream().map(k -> k.getClusterIndex() + "/" + k.getPeakIndex()).toList());
    }
}
