package bratenia.ccma.compoundset.store;

import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.state.FlagSet;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multiset;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Manages a library of Compoundlets, and manages membership in a scope which is based on
 * an arbitrary set of client controlled flags.  The Compoundlets are referenced by CompoundKey.
 * Given a CompoundKey the CompoundIndex can return the corresponding compound.
 * Clients can track which compoundkeys are in a given scope, as well as which Compoundlets
 * have certain characteristics like size and flag state.
 * Each CompoundKey can be tested for membership within given compoundsets via findCompounds(),
 * which gives a collection of CompoundKeys within the scope.
 * Can be called from the Graphics thread only.
 */
public final class CompoundIndex {

    /**
     * stores all the compounds in the library
     */
    private Map compoundsByKey = Maps.newHashMap();

    /**
     * accelerates scans over ids
     * not synchronized; uses only immodifiable data
     */
    private Map keysByUuid = Maps.newHashMap();

    /**
     * registered listeners
     */
    private final Set listeners = Sets.newHashSet();

    /**
     * size counts over all compounds
     */
    private Multiset sizeCounts = HashMultiset.create();

    /**
     * size counts over compounds with valid labels
     */
    private Multiset flaggedSizeCounts = HashMultiset.create();

    /**
     * tracks all the flags that indicate whether the index is "in scope"
     */
    private FlagSet scopeTracker = new FlagSet() {

        // Runs on every change of the "any flag set" state and forwards the new state to each
        // registered listener; it must run on the graphics thread because listeners are iterated
        // without locking.
        @Override
        public void onFlagsChanged(final boolean active) {
            GraphicsThreads.checkGraphicsThreadWithMessage(true, "This method must be called from the graphics thread.  If you are calling it during module initialization consider using Module.runWhenDisplayed()");
            for (final IndexListener listener : (Set<IndexListener>) listeners) {
                listener.onActiveChanged(active);
            }
        }

    };

    /**
     * Package-private so that only code in this package, such as the CompoundLibrary singleton,
     * can create an index.
     */
    CompoundIndex() {
        // this class is intended to be instantiated only by CompoundLibrary
    }

    /**
     * Add a compound to the collection.
     */
    void addCompound(final Compoundlet compound, final String scope) {
        // Null is rejected before the thread check, so a bad argument fails the same way on any
        // thread.
        if (compound == null) {
            throw new IllegalArgumentException();
        }

        GraphicsThreads.checkGraphicsThread(true);

        final CompoundKey key = compound.getKey();
        // A duplicate key is logged and rejected with an exception, so the maps and size counts
        // are never updated twice for one compound.
        if (containsKey(key)) {
            // checks for multiple calls of this method
            Log.log(key);
            throw new IllegalArgumentException("compoundkey is already in the library!");
        }

        // Unreachable after the check above; a duplicate has already thrown.
        if (containsKey(key)) {
            return;
        }

        // Only the number of distinct sizes is captured, not the sizes themselves, so a scope
        // change is reported only when a size value appears or disappears.
        final int prevSize = sizeCounts.elementSet().size();
        final int prevSizeFlag = flaggedSizeCounts.elementSet().size();

        // The compound is inserted before listeners are notified, so listeners that query the
        // index see it already present.
        insertCompound(compound);
        notifyCompoundAdded(compound, scope);

        final int currSize = sizeCounts.elementSet().size();
        final int currSizeFlag = flaggedSizeCounts.elementSet().size();

        // we have to check change of cardinality rather the change in content of the domain:
        // we assume the contents might change (e.g. 10 goes from flagged to non-flagged) but the
        // counts won't
        final boolean sizeChange = prevSize != currSize || prevSizeFlag != currSizeFlag;

        // For example, adding a second compound of size 10 leaves the distinct count unchanged and
        // sends no scope event; adding the first compound of size 12 sends one.
        if (sizeChange) {
            notifyScopeChanged(scope);
        }
    }

    /**
     * deletes the compound corresponding to the given key
     */
    void removeCompound(final CompoundKey key, final String scope) {
        if (key == null) {
            throw new IllegalArgumentException();
        }

        GraphicsThreads.checkGraphicsThread(true);

        // Removing an absent key is a silent no-op, unlike addCompound, which throws on a
        // duplicate.
        if (!containsKey(key)) {
            return;
        }

        // The compound is fetched before deletion because listeners are handed the removed
        // Compoundlet, which is no longer retrievable afterwards.
        final Compoundlet compound = getCompound(key);

        final int prevSize = sizeCounts.elementSet().size();
        final int prevSizeFlag = flaggedSizeCounts.elementSet().size();

        deleteCompound(key);
        notifyCompoundRemoved(compound, scope);

        final int currSize = sizeCounts.elementSet().size();
        final int currSizeFlag = flaggedSizeCounts.elementSet().size();

        // Uses the same distinct-size rule as addCompound: the event fires only when the last
        // compound of some size, flagged or not, is removed.
        if (prevSize != currSize || prevSizeFlag != currSizeFlag) {
            notifyScopeChanged(scope);
        }
    }

    /**
     * retrieval API
     */
    public CompoundKey getKeyForUuid(final UUID uuid) {
        if (uuid == null) {
            throw new IllegalArgumentException();
        }

        GraphicsThreads.checkGraphicsThreadWithMessage(true, "This method must be called from the graphics thread.  If you are calling it during module initialization consider using Module.runWhenDisplayed()");

        // Returns null when no key has this uuid. Otherwise it returns the head of the list, which
        // insertCompound keeps in descending key order.
        CompoundKey result = null;
        final List list = (List)keysByUuid.get(uuid);
        if (list != null && list.size() > 0) {
            result = (CompoundKey)list.get(0); // return the first instance of this uuid
        }

        return result;
    }

    public Compoundlet getCompound(final CompoundKey key) {
        GraphicsThreads.checkGraphicsThreadWithMessage(true, "This method must be called from the graphics thread.  If you are calling it during module initialization consider using Module.runWhenDisplayed()");

        Preconditions.checkNotNull(key);
        return (Compoundlet)compoundsByKey.get(key);
    }

    public CompoundKey[] getKeys() {
        GraphicsThreads.checkGraphicsThreadWithMessage(true, "This method must be called from the graphics thread.  If you are calling it during module initialization consider using Module.runWhenDisplayed()");

        // The array is sized from size(), which reads the same map, so toArray fills it exactly.
        return (CompoundKey[])compoundsByKey.keySet().toArray(new CompoundKey[size()]);
    }

    public Compoundlet[] getCompounds() {
        GraphicsThreads.checkGraphicsThreadWithMessage(true, "This method must be called from the graphics thread.  If you are calling it during module initialization consider using Module.runWhenDisplayed()");

        return (Compoundlet[])compoundsByKey.values().toArray(new Compoundlet[size()]);
    }

    public SortedSet getSizes(final boolean flagged) {
        GraphicsThreads.checkGraphicsThreadWithMessage(true, "This method must be called from the graphics thread.  If you are calling it during module initialization consider using Module.runWhenDisplayed()");

        Set data;
        if (flagged) {
            data = flaggedSizeCounts.elementSet();
        } else {
            data = sizeCounts.elementSet();
        }

        // Returns a sorted copy, so callers cannot alter the multiset and later index changes do
        // not show through.
        return new TreeSet(data);
    }

    /**
     * Unlike most methods here, the null check runs before the thread check.
     */
    public boolean containsKey(final CompoundKey key) {
        Preconditions.checkNotNull(key);
        GraphicsThreads.checkGraphicsThreadWithMessage(true, "This method must be called from the graphics thread.  If you are calling it during module initialization consider using Module.runWhenDisplayed()");
        return compoundsByKey.containsKey(key);
    }

    public int size() {
        GraphicsThreads.checkGraphicsThreadWithMessage(true, "This method must be called from the graphics thread.  If you are calling it during module initialization consider using Module.runWhenDisplayed()");
        return compoundsByKey.size();
    }

    /**
     * Scope API
     */
    public Set findCompounds(final CompoundSet set, final boolean isScoped) {
        if (set == null) {
            throw new IllegalArgumentException();
        }

        GraphicsThreads.checkGraphicsThreadWithMessage(true, "This method must be called from the graphics thread.  If you are calling it during module initialization consider using Module.runWhenDisplayed()");
        final HashSet sets = Sets.newHashSet();
        // Always true after the null check above; the single set is wrapped so the set-based
        // overload does the work.
        if (set != null) {
            sets.add(set);
        }
        return findCompounds(sets, isScoped);
    }

    public Set findCompounds(final Set compoundSets, final boolean isScoped) {
        if (compoundSets == null) {
            throw new IllegalArgumentException();
        }

        GraphicsThreads.checkGraphicsThreadWithMessage(true, "This method must be called from the graphics thread.  If you are calling it during module initialization consider using Module.runWhenDisplayed()");
        final Set result = Sets.newLinkedHashSet();
        final Set compounds = compoundsByKey.keySet();

        for (final Iterator it = compounds.iterator(); it.hasNext();) {
            final CompoundKey key = (CompoundKey)it.next();

            // A key joins the result when any given set has a null description and contains it;
            // sets with a description never match in this pass.
            if (key != null && !result.contains(key)) {
                for (final Iterator setIter = compoundSets.iterator(); setIter.hasNext();) {
                    final CompoundSet set = (CompoundSet)setIter.next();
                    if (set.getDescription() == null && set.containsMember(key)) {
                        result.add(key);
                        break;
                    }
                }
            }
        }

        // Scoped lookups let each set add its members through CompoundSet.addMissingMembers after
        // the index scan.
        if (isScoped) {
            for (final Iterator it = compoundSets.iterator(); it.hasNext();) {
                final CompoundSet set = (CompoundSet)it.next();
                CompoundSet.addMissingMembers(result, set);
            }
        }

        return result;
    }

    /**
     * Returns true if any scope flag is set.
     */
    public boolean isInScope() {
        GraphicsThreads.checkGraphicsThreadWithMessage(true, "This method must be called from the graphics thread.  If you are calling it during module initialization consider using Module.runWhenDisplayed()");
        return scopeTracker.hasFlags();
    }

    /**
     * Sets or clears the scope flag with the given key.
     */
    public void setScope(final String key, final boolean status) {
        GraphicsThreads.checkGraphicsThreadWithMessage(true, "This method must be called from the graphics thread.  If you are calling it during module initialization consider using Module.runWhenDisplayed()");
        if (status) {
            scopeTracker.addFlag(key);
        } else {
            scopeTracker.removeFlag(key);
        }
    }

    /**
     * Listener API
     */
    public void addListener(final IndexListener listener) {
        GraphicsThreads.checkGraphicsThreadWithMessage(true, "This method must be called from the graphics thread.  If you are calling it during module initialization consider using Module.runWhenDisplayed()");
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeListener(final IndexListener listener) {
        GraphicsThreads.checkGraphicsThreadWithMessage(true, "This method must be called from the graphics thread.  If you are calling it during module initialization consider using Module.runWhenDisplayed()");
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Every callback receives isInScope() read at call time, so a listener sees the scope state in
     * effect during the change.
     */
    private void notifyCompoundAdded(final Compoundlet compound, final String scope) {
        GraphicsThreads.checkGraphicsThreadWithMessage(true, "This method must be called from the graphics thread.  If you are calling it during module initialization consider using Module.runWhenDisplayed()");
        for (final Iterator it = listeners.iterator(); it.hasNext();) {
            ((IndexListener)it.next()).onCompoundAdded(compound, scope, isInScope());
        }
    }

    private void notifyCompoundRemoved(final Compoundlet compound, final String scope) {
        GraphicsThreads.checkGraphicsThreadWithMessage(true, "This method must be called from the graphics thread.  If you are calling it during module initialization consider using Module.runWhenDisplayed()");
        for (final Iterator it = listeners.iterator(); it.hasNext();) {
            ((IndexListener)it.next()).onCompoundRemoved(compound, scope, isInScope());
        }
    }

    private void notifyScopeChanged(final String scope) {
        GraphicsThreads.checkGraphicsThreadWithMessage(true, "This method must be called from the graphics thread.  If you are calling it during module initialization consider using Module.runWhenDisplayed()");
        for (final Iterator it = listeners.iterator(); it.hasNext();) {
            ((IndexListener)it.next()).onScopeChanged(scope, isInScope());
        }
    }

    private void insertCompound(final Compoundlet compound) {
        if (compound == null) {
            throw new IllegalArgumentException("received null compound");
        }

        GraphicsThreads.checkGraphicsThreadWithMessage(true, "This method must be called from the graphics thread.  If you are calling it during module initialization consider using Module.runWhenDisplayed()");
        final CompoundKey key = compound.getKey();
        // A put replaces an existing mapping for the key; addCompound guarantees the key is new,
        // so the uuid lists and counts stay in step with this map.
        compoundsByKey.put(key, compound);

        // update the keysByUuid container:
        final UUID uuid = key.getId();
        final List prevList = (List)keysByUuid.get(uuid);

        // A fresh list is built and stored unmodifiable, so a list already handed out by
        // getKeyForUuid is never mutated.
        final List list = Lists.newArrayList();
        list.add(compound.getKey());

        if (prevList != null) {
            list.addAll(prevList);
        }

        // sort into descending order; that is, most recent version listed first:
        Collections.sort(list, Collections.reverseOrder());
        keysByUuid.put(uuid, Collections.unmodifiableList(list));

        // Rates are truncated to int, so rates 10.2 and 10.9 both count as size 10.
        sizeCounts.add((int)compound.getRate());
        if (compound.isValidLabel()) {
            flaggedSizeCounts.add((int)compound.getRate());
        }

        // Runs only with assertions enabled; it checks that the uuid lists together hold exactly
        // as many keys as the main map.
        assert isConsistent();
    }

    private void deleteCompound(final CompoundKey key) {
        GraphicsThreads.checkGraphicsThreadWithMessage(true, "This method must be called from the graphics thread.  If you are calling it during module initialization consider using Module.runWhenDisplayed()");
        if (key != null) {
            final Compoundlet compound = getCompound(key);
            if (compound != null) {
                // remove the compound from the collection:
                compoundsByKey.remove(key);

                // remove the compound's key from the keysByUuid container:
                final UUID id = key.getId();
                final List keysById = (List)keysByUuid.get(id);
                // This list is non-null whenever the compound exists, because insertCompound
                // always registers the key under its uuid.
                if (keysById.size() > 1) {
                    // ok, we have sibling revisions, so re-sort the remaining keys
                    final List copy = Lists.newArrayList();
                    copy.addAll(keysById);
                    copy.remove(compound.getKey());
                    // sort into descending order; that is, most recent version listed first:
                    Collections.sort(copy, Collections.reverseOrder());
                    keysByUuid.put(id, Collections.unmodifiableList(copy));
                } else {
                    // no rivals, just remove it
                    keysByUuid.remove(id);
                }

                // Multiset.remove drops a single occurrence, so the size leaves elementSet only
                // when its last compound is removed.
                sizeCounts.remove((int)compound.getRate());
                // Must use the same test as insertCompound, otherwise the flagged counts drift
                // from the real contents.
                if (compound.isValidLabel()) {
                    flaggedSizeCounts.remove((int)compound.getRate());
                }

                assert isConsistent();
            }
        }
    }

    /**
     * only evaluated when assertions are enabled; checks that compoundsByKey and keysByUuid
     * agree.
     */
    private boolean isConsistent() {
        // check for any nulls:
        boolean result =
            !compoundsByKey.containsValue(null) &
            !keysByUuid.containsValue(null);

        // Counts keys across all uuid lists; for example, two revisions of one uuid plus one other
        // compound give 3, which must equal the map size.
        int count = 0;
        for (final Iterator it = keysByUuid.values().iterator(); it.hasNext();) {
            count += ((List)it.next()).size();
        }
        result = result & count == compoundsByKey.size();

        return result;
    }

}
