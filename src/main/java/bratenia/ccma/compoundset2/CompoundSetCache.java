package bratenia.ccma.compoundset2;

import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.compoundset.store.CompoundIndex;
import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.compoundset.store.CompoundSetLibrary;
import bratenia.ccma.compoundset.store.Compoundlet;
import bratenia.ccma.compoundset.store.IndexListener;
import bratenia.ccma.compoundset.store.NoOpIndexListener;
import bratenia.ccma.compoundset.store.SetLibraryListener;
import bratenia.util.GuiUtils;
import bratenia.util.command.GraphicsThreads;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Tracks changes to <code>CompoundSet</code> membership and fires change events for compound set listeners.
 * <p/>
 * This class is a singleton and is reference counted: it is created when the first listener is added and
 * cleared when the last listener is removed. It must run on the graphics thread.
 */
public final class CompoundSetCache {
    /**
     * Null whenever no listener is registered; created lazily by addListener and dropped by
     * removeListener.
     */
    private static CompoundSetCache instance;

    private final Map membersByUuid; // uuid : member keys
    private final Set addedMembers; // keys added since the last notification
    private final Set removedMembers; // keys removed since the last notification
    private final Set listeners; // Set<CompoundSetListener>

    private IndexListener registryListener;
    private SetLibraryListener changeListener;

    private CompoundSetCache() {
        GraphicsThreads.checkGraphicsThread( true );

        this.membersByUuid = Maps.newHashMap();
        this.addedMembers = Sets.newHashSet();
        this.removedMembers = Sets.newHashSet();
        this.listeners = Sets.newHashSet();

        CompoundSetLibrary sets = CompoundLibrary.getCompoundSets();
        CompoundIndex index = CompoundLibrary.getIndex();
        Set allSets = Sets.newHashSet(sets.getAllSets());

        for ( Iterator iter = allSets.iterator(); iter.hasNext(); ) {
            CompoundSet set = (CompoundSet) iter.next();

            // Seeds the cache with each set's current membership so later changes can be detected
            // by comparison.
            Set members = index.findCompounds( set, false );
            membersByUuid.put( set.getUuid(), members );
        }

        registerListeners();
    }

    private void reset() {
        membersByUuid.clear();
        addedMembers.clear();
        removedMembers.clear();
        listeners.clear();
        unregisterListeners();
    }

    private void registerListeners() {
        final CompoundSetLibrary sets = CompoundLibrary.getCompoundSets();

        registryListener = new NoOpIndexListener() {

            @Override
            public void onCompoundRemoved( Compoundlet compound, String setId, boolean groupChanges ) {
                // The key goes into addedMembers on removal and into removedMembers on addition;
                // notifyChanges treats both sets alike, merging them into one collection of
                // changed keys.
                addedMembers.add( compound.getKey() );

                // While the index groups changes, keys accumulate and a single notification
                // follows the final ungrouped event.
                if ( !groupChanges ) {
                    notifyChanges();
                }
            }

            @Override
            public void onCompoundAdded( Compoundlet compound, String setId, boolean groupChanges ) {
                removedMembers.add( compound.getKey() );

                if ( !groupChanges ) {
                    notifyChanges();
                }
            }

            @Override
            public void onActiveChanged( boolean groupChanges ) {
                if ( !groupChanges ) {
                    notifyChanges();
                }
            }
        };
        CompoundLibrary.getIndex().addListener( registryListener );

        changeListener = new SetLibraryListener() {

            @Override
            public void onSetChanged( CompoundSet set, String activeSetUuid ) {
                // Listeners are called later on the graphics thread; an empty result posts nothing
                // here, whereas the remove and add handlers below always post.
                final Set changed = findChangedCompoundSets( set.getUuid() );
                if ( !changed.isEmpty() ) {
                    GraphicsThreads.invokeLater( new Runnable() {
                        public void run() {
                            notifyListeners( changed );
                        }
                    } );
                }
            }

            @Override
            public void onSetRemoved( CompoundSet set, String activeSetUuid ) {
                Set changed = findChangedCompoundSets( set.getUuid() );
                // A removed set is always reported, even when recomputation found no membership
                // difference.
                changed.add( set );

                GraphicsThreads.invokeLater( new Runnable() {
                    public void run() {
                        notifyListeners( changed );
                    }
                } );
            }

            @Override
            public void onSetAdded( CompoundSet set, String activeSetUuid ) {
                Set changed = findChangedCompoundSets( set.getUuid() );

                GraphicsThreads.invokeLater( new Runnable() {
                    public void run() {
                        notifyListeners( changed );
                    }
                } );
            }
        };
        sets.addListener( changeListener );
    }

    private void unregisterListeners() {
        // Both listeners must be detached on reset, or a discarded cache would keep receiving
        // library events.
        CompoundLibrary.getIndex().removeListener( registryListener );
        CompoundLibrary.getCompoundSets().removeListener( changeListener );
    }

    /*
     * Recomputes the membership of the modified set and of all smart sets, and returns those whose
     * membership differs from the cached one.
     */
    @SuppressWarnings("unchecked")
    private Set findChangedCompoundSets( UUID modifiedSet ) {
        if ( modifiedSet == null ) {
            throw new IllegalArgumentException();
        }

        final CompoundSetLibrary sets = CompoundLibrary.getCompoundSets();
        final CompoundIndex index = CompoundLibrary.getIndex();

        final Set changed = Sets.newHashSet();
        final Map newMembers = Maps.newHashMap();

        Set all = Sets.newHashSet(sets.getAllSets());
        for ( Iterator iter = all.iterator(); iter.hasNext(); ) {
            CompoundSet set = (CompoundSet) iter.next();
            UUID uuid = set.getUuid();

            // Only the modified set and smart sets are recomputed
            if ( uuid.equals( modifiedSet ) || (set instanceof SmartCompoundSet) ) {
                Set members = index.findCompounds( set, false );

                // safeEquals covers a set that has no cached entry yet, such as one just added.
                if ( !GuiUtils.safeEquals( (Set) membersByUuid.get( uuid ), members ) ) {
                    changed.add( set );
                }
                newMembers.put( uuid, members );
            }
        }
        // Remove membership information for deleted sets and commit the new membership.
        if ( !sets.containsSet( modifiedSet ) ) {
            membersByUuid.remove( modifiedSet );
        }
        membersByUuid.putAll( newMembers );

        return changed;
    }

    /*
     * Given the changed keys of the index, find the sets which have changed membership and notify listeners.
     */
    @SuppressWarnings("unchecked")
    private void notifyChanges() {
        final CompoundSetLibrary sets = CompoundLibrary.getCompoundSets();
        final CompoundIndex index = CompoundLibrary.getIndex();
        // Expected to run only once the index has left a grouped-change scope.
        assert !index.isInScope();

        final Set changedSets = Sets.newHashSet();
        final Set changedKeys = Sets.newHashSet();
        changedKeys.addAll( addedMembers );
        changedKeys.addAll( removedMembers );

        for ( Iterator iter1 = membersByUuid.keySet().iterator(); iter1.hasNext(); ) {
            UUID uuid = (UUID) iter1.next(); // Existing membership
            Set cachedMembers = (Set) membersByUuid.get( uuid );

            assert sets.containsSet( uuid );
            final CompoundSet set = sets.getSet( uuid );

            // Search for members that have changed membership.
            for ( Iterator iter2 = changedKeys.iterator(); iter2.hasNext(); ) {
                CompoundKey key = (CompoundKey) iter2.next();

                // Once a set is marked changed its remaining keys are skipped, since one
                // difference suffices.
                if ( changedSets.contains( set ) ) {
                    // Set already marked as changed - off to the next set!
                    break;
                }
                else {
                    // Membership is recomputed per key; the result is not reused across keys of
                    // the same set.
                    Set currentMembers = index.findCompounds( set, false );

                    if ( cachedMembers.contains( key ) != currentMembers.contains( key ) ) {
                        // Index and cache differ; update the cache.
                        changedSets.add( set );
                        // Updating the map while iterating its key set only replaces a value, so
                        // the iterator remains valid.
                        membersByUuid.put( set.getUuid(), currentMembers );
                    }
                    else if ( (set.containsMember( key )) && ((addedMembers.contains( key ) || removedMembers.contains( key ))) ) {
                        changedSets.add( set );
                    }
                }
            }
        }

        // Both pending sets are cleared even when nothing changed, so no key is counted twice.
        addedMembers.clear();
        removedMembers.clear();

        if ( !changedSets.isEmpty() ) {
            notifyListeners( changedSets );
        }
    }

    /*
     * Event marshalling.. invoke listeners with argument.
     */
    private void notifyListeners( Set changedSets ) {
        // Listeners are promised a non-empty set, so every caller has to filter out empty results.
        Preconditions.checkArgument( !changedSets.isEmpty() );

        for ( Iterator iter = listeners.iterator(); iter.hasNext(); ) { // for each of our listeners
            CompoundSetListener listener = (CompoundSetListener) iter.next();
            listener.onCompoundSetsChanged( changedSets );
        }
    }


    /**
     * Registers the specified <code>listener</code> to receive change events.
     * <p>
     * If no cache exists yet a new cache is initialized.
     *
     * @param listener listener to add; null is ignored
     */
    public static void addListener( CompoundSetListener listener ) {
        GraphicsThreads.checkGraphicsThread( true );

        if ( instance == null ) {
            instance = new CompoundSetCache();
        }
        if ( listener != null ) {
            instance.listeners.add( listener );
        }
    }

    /**
     * Removes the specified <code>listener</code> from the cache's listeners.
     * <p>
     * If the removed listener is the last to be unregistered, the cache is cleared and removed.
     *
     * @param listener listener to remove; null is ignored
     */
    public static void removeListener( CompoundSetListener listener ) {
        GraphicsThreads.checkGraphicsThread( true );

        if ( (instance != null) && (listener != null) ) {
            instance.listeners.remove( listener );
            // The last removal tears the cache down; a later addListener rebuilds it from the
            // library.
            if ( instance.listeners.isEmpty() ) {
                instance.reset();
                instance = null;
            }
        }
    }

}
