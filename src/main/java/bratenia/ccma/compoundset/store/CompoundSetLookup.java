/*
 * Queries the library's CompoundIndex for one set's keys; LoadCompounds runs it with
 * computeOnGraphicsThread because the index only accepts graphics-thread calls.
 */
package bratenia.ccma.compoundset.store;

import bratenia.util.command.GraphicsResultTask;

import java.util.Set;

class CompoundSetLookup extends GraphicsResultTask {

    final LoadCompounds owner;

    CompoundSetLookup(final LoadCompounds owner) {
        this.owner = owner;
    }

    @Override
    public Object compute() {
        return findKeys();
    }

    public Set findKeys() {
        // Passing false skips addMissingMembers, so only keys present in the index are returned.
        return owner.library.compoundIndex.findCompounds(owner.compoundSet, false);
    }

}
