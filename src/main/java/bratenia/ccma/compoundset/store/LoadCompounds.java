/*
 * Loads the stored compounds of one compound set into a caller-supplied set, as a Performable that
 * runPerformable runs inside a transaction. Keys come from the index on the graphics thread; each
 * is then read from the backend.
 */
package bratenia.ccma.compoundset.store;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.util.ratio.BoundedCounter;
import bratenia.util.ratio.Latch;
import bratenia.util.ratio.Ratio;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

class LoadCompounds extends CompoundLibrary.Performable {

    final Latch cancel;
    final Ratio ratio;
    final CompoundSet compoundSet;
    final HashSet result;
    final CompoundLibrary library;

    LoadCompounds(
        final CompoundLibrary library,
        final Latch cancel, final Ratio counter,
        final CompoundSet set, final HashSet result) {
        super();
        this.library = library;
        this.cancel = cancel;
        this.ratio = counter;
        this.compoundSet = set;
        this.result = result;
    }

    @Override
    public boolean perform() {
        // A null cancel latch or ratio is replaced by Latch.NEVER or Ratio.ZERO, so the loop needs
        // no null checks.
        final Latch myCancel = cancel == null ? Latch.NEVER : cancel;
        final Ratio myRatio = ratio == null ? Ratio.ZERO : ratio;
        final Set foundCompounds = (Set)new CompoundSetLookup(this).computeOnGraphicsThread();

        final BoundedCounter counter = new BoundedCounter(myRatio, foundCompounds.size());
        boolean fail = false;
        final Iterator it = foundCompounds.iterator();
        while (it.hasNext()) {
            // A tripped latch empties result and stops, but fail stays false, so perform still
            // returns true.
            if (myCancel.isTripped()) {
                result.clear();
                break;
            }

            final CompoundKey key = (CompoundKey)it.next();
            // Keys the backend lacks are skipped without counting; a null load fails the run,
            // runPerformable rolls back, and loadCompounds returns null.
            if (library.containsCompound(key)) {
                final Compound compound = library.loadCompound(key);
                if (compound == null) {
                    fail = true;
                    break;
                }
                result.add(compound);
                counter.increment();
            }
        }

        return !fail;
    }

}
