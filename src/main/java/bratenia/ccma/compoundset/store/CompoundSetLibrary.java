package bratenia.ccma.compoundset.store;

import bratenia.ccma.dialogs.UncaughtErrorHandler;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.compoundset2.ListCompoundSet;
import bratenia.ccma.compoundset2.SmartCompoundSet;
import bratenia.util.GuiUtils;
import bratenia.util.command.DispatchQueue;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.file.PathUtil;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Repository of CompoundSets, both SYSTEM and USER
 */
public final class CompoundSetLibrary
{
    /**
     * Every persist and delete task posts with this handler, so failures escaping those tasks on
     * the persist thread go to one shared place.
     */
    public static final UncaughtErrorHandler persistOrder = new UncaughtErrorHandler();

    /**
     * The sets in the library, keyed by uuid.
     * 
     * Collection operations on the sets should be handled carefully,
     * as they are not synchronized. 
     */
    private final Map<UUID, CompoundSet> compoundSets = Maps.newHashMap();
    
    /**
     * The uuids of the system sets currently in the library.
     * 
     * Collection operations on this collection should be handled carefully,
     * as they are not synchronized. 
     */
    private final Set<UUID> systemSetIds = Sets.newHashSet();

    /**
     * Collection operations on this collection should be handled carefully,
     * as they are not synchronized. 
     * 
     * This collection should be READ and UPDATED from the graphics thread only.
     */
    private final Set<SetLibraryListener> listeners = Sets.newHashSet();
    
    /**
     * Note: This thread gets stopped and null'ed in clear().
     */
    private DispatchQueue persistThread = null;

    /**
     * Set while this library persists a change itself, so that the store
     * notification caused by that change is skipped once instead of being
     * applied again. Reset immediately after checking.
     */
    boolean suppressNotify = false;
    
    /**
     * In TEST mode, this library neither listens to the store nor persists changes
     */
    private boolean testingMode = false;
    
    /**
     * A reference to the container store listener, to handle CompoundSet management
     */
    private IndexListener storeListener;
    
	/**
	 * Package-private constructor.
	 */
    CompoundSetLibrary() 

    {
    }

    /**
     * Sets the initial state of the library
     * 
     * @param sets - the initial sets, or null
     * @param test - true for testing mode
     */
    void initialize(Collection<CompoundSet> sets, boolean test)
    {
        // Must run on the graphics thread, because the maps and the listener set are not
        // synchronized and every notification fires here.
        GraphicsThreads.checkGraphicsThread(true);
        testingMode = test;
        
        // clear the backer 
        clear();
        assert (this.compoundSets.isEmpty());
        // A fresh queue on every initialize, since clear() stops the old one and sets it to null;
        // persistAsync and deleteAsync would fail on null otherwise.
        this.persistThread = new DispatchQueue("SetLibraryPersistThread");
        this.persistThread.setPriority(Thread.MIN_PRIORITY);
        
        if (sets != null) {
            for (CompoundSet set : sets) {
                this.compoundSets.put(set.getUuid(), set);
                // Listeners added before initialize see each initial set as an add, with this
                // class name as the source.
                notifyAdded(set, CompoundSetLibrary.class.getName());
            }
        }
        // In testing mode the library never touches the store, so no store listener is registered
        // and the system and user sets are not synced.
        if (!test) {
            this.registerStoreListener();
            this.syncSystemSets();
            this.syncUserSet();
        }
    }

    /**
     * Stops persisting, unregisters from the store and removes every set.
     */
    void clear() 

    {
        GraphicsThreads.checkGraphicsThread(true);
        if (persistThread != null) {
            persistThread.stop();
            persistThread = null;   
        }
        this.unregisterStoreListener();
        // A snapshot is taken first so the map is already empty when listeners hear each removal;
        // listeners that query the library see the final state.
        Map<UUID, CompoundSet> removedSets = new HashMap<UUID, CompoundSet>(this.compoundSets);
        this.compoundSets.clear();
        this.systemSetIds.clear();
        for (CompoundSet removedSet : removedSets.values()) {
            notifyRemoved(removedSet, CompoundSetLibrary.class.getName());
        }
    }
    
   /**
    * Called when some part of a persisted set changes in the store, leaving
    * only this delta here for managing consistent state.  We do NOT need to persist.
    */
   void onStoreSetChanged(CompoundSet set)
    {
        // Runs on the graphics thread, because the store listener and the maps are shared with the
        // public methods.
        GraphicsThreads.checkGraphicsThread(true);
        if (set == null) {
            throw new IllegalArgumentException();
        } else if (suppressNotify) {
            suppressNotify = false;
        } else {

            UUID id = set.getUuid();
            CompoundSet memberSet = this.compoundSets.get(id);
            if (memberSet == null) {
                
                this.compoundSets.put(id, set);
                notifyAdded(set, null);
                
            } else if (!memberSet.equals(set)) {
                
                this.compoundSets.put(id, set);
                notifyChanged(set, null);
                
            } else {
                // already up to date
            }
        }
    }
   
   /**
    * Called when a member set is deleted from the store.
    * We do NOT need to persist.
    */
    
  void onStoreSetRemoved(CompoundSet set)
   {
       GraphicsThreads.checkGraphicsThread(true);
       if (set == null) {
           throw new IllegalArgumentException();
       } else if (suppressNotify) {
           suppressNotify = false;
       } else {

           UUID id = set.getUuid();
           CompoundSet memberSet = this.compoundSets.get(id);
           // Removal only happens when the stored copy equals the incoming one; a newer differing
           // copy is kept.
           if (memberSet != null && memberSet.equals(set)) {
               this.compoundSets.remove(id);
               notifyRemoved(set, null);
           } else {
               // already removed
           }
       }
   }

    /**
     * Add a compound set. Adding a set whose UUID is already in the library will throw.
     *
     * @param set the compound set to add
     * @param makeUnique - if true, adjust the name as needed to avoid  clobbering an existing name
     * @param source - label for source of the change
     * @return the newly added set
     * @throws IllegalArgumentException if set is null, or if the set already exists in the library
     * 
     */
    public CompoundSet addSet(CompoundSet set, boolean makeUnique, String source)
    {
        if (set == null) {
            throw new IllegalArgumentException("received null compound set!");
        } 
        GraphicsThreads.checkGraphicsThreadWithMessage(true, "This method must be called"
                        + "from the graphics thread.  If you are calling it during module initialization"
                        + " consider using Module.runWhenDisplayed()");

        UUID setId = set.getUuid();
        // A duplicate UUID is refused here, before renaming, so an existing entry is never
        // replaced by addSet.
        if (this.compoundSets.containsKey(setId)) {
            throw new IllegalArgumentException("the supplied set is already in the SetLibrary");
        }
        
        // Renaming may return a new object, so the renamed set is the one stored, persisted and
        // returned.
        if (makeUnique) {
            set = makeNameUnique(set);
        }

        // Manage System Set notification
        Map<UUID,Boolean> isUser = Maps.newHashMap();
        for (CompoundSet oldSet : this.compoundSets.values()) {
            isUser.put(oldSet.getUuid(), (oldSet.getDescription() == null));
        }
        this.compoundSets.put(setId, set);
        notifyAdded(set, source);
        isUser.put(setId, (set.getDescription() == null));
        for (CompoundSet oldSet : this.compoundSets.values()) {
            // Every existing UUID was recorded above and the new one just after, so this lookup
            // never returns null during unboxing.
            boolean wasUser = isUser.get(oldSet.getUuid());
            boolean willBeUser = (oldSet.getDescription() == null);
            if (wasUser != willBeUser) {
                notifyChanged(oldSet, source);
            } 
        }
            
        if (!this.testingMode) {
            this.persistAsync(set);
        }
        return set;
    }
    
    /**
     * Normalize name to avoid clobbering existing set.
     * 
     * @param set
     * @return the set, or a renamed copy of it
     */
    private CompoundSet makeNameUnique(CompoundSet set) 
    {
        // normalize name
        Set<String> names = Sets.newHashSet();
        for (CompoundSet oldSet : this.compoundSets.values()) {
            names.add(oldSet.getName());
        }
        String original = set.getName();
        // PathUtil.uniqueName picks a name not among the names of sets already in the library; an
        // unchanged name keeps the same object.
        String uniqueName = PathUtil.uniqueName(original, names);
        if (!uniqueName.equals(original)) {
            if (set instanceof ListCompoundSet){
                set = new ListCompoundSet((ListCompoundSet)set, uniqueName);
            } else if (set instanceof SmartCompoundSet){
                set = new SmartCompoundSet((SmartCompoundSet)set, uniqueName);
            } else {
                // Only list and smart sets can be copied under a new name; any other kind that
                // needs renaming throws.
                throw new IllegalStateException();
            }
        }
        return set;
        
    }
    
    /**
     * Update a compound set.
     * 
     * @param set - the new version
     * @param source - optional source event string or null
     * @throws IllegalArgumentException if set is null, if the set does not already exist in the library,
     *  or if it is a SystemSet. It is not legal to manage those directly.
     */
    public void updateSet(CompoundSet set, String source) 
    {
        if (set == null) {
            throw new IllegalArgumentException("received null compound set!");
        } 
        GraphicsThreads.checkGraphicsThreadWithMessage(true, "This method must be called"
                        + "from the graphics thread.  If you are calling it during module initialization"
                        + " consider using Module.runWhenDisplayed()");

        UUID setId = set.getUuid();
        if (this.compoundSets.containsKey(setId)) {
            // System sets are rebuilt by syncSystemSets from the store index and may not be
            // replaced directly.
            Preconditions.checkArgument(!systemSetIds.contains(setId), "Cannot update a system compound set!");
            CompoundSet old = this.compoundSets.get(setId);
            // An equal set neither notifies nor persists.
            if (!old.equals(set)) {
                this.compoundSets.put(setId, set);
                notifyChanged(set, source);
                if (!this.testingMode) {
                    this.persistAsync(set);
                }
            } else {
                // no change
            }
        } else {
            throw new IllegalArgumentException("the supplied set is not in this SetLibrary");
        }

    }
    
    /**
     * Remove an existing set.
     * 
     * @param set
     * @param source - optional source event string or null
     * @throws IllegalArgumentException if set is null, if it is a SystemSet, or if the set
     *  does not already exist in the library
     */
    public void removeSet(CompoundSet set, String source) 
    {
        if (set == null) {
            throw new IllegalArgumentException("received null uuid!");
        }
        GraphicsThreads.checkGraphicsThreadWithMessage(true, "This method must be called"
                        + "from the graphics thread.  If you are calling it during module initialization"
                        + " consider using Module.runWhenDisplayed()");
        
        UUID setId = set.getUuid();
        // The system check comes before the membership check, so removing a system set fails even
        // when it is present.
        Preconditions.checkArgument(!systemSetIds.contains(setId), "Cannot remove a system compoundset!");
        
        // The set passed in must equal the stored copy; a stale or unknown set throws instead of
        // removing.
        if (set.equals(this.compoundSets.get(setId))) {
            
            // Manage SystemSet notification
            Map<UUID,Boolean> isUser = Maps.newHashMap();
            for (CompoundSet oldSet : this.compoundSets.values()) {
                isUser.put(oldSet.getUuid(), (oldSet.getDescription() == null));
            }
            this.compoundSets.remove(setId);
            notifyRemoved(set, source);
            // The removed UUID is dropped from the snapshot so the loop below only visits
            // surviving sets, all of which have an entry.
            isUser.remove(setId);
            for (CompoundSet oldSet : this.compoundSets.values()) {
                boolean wasUser = isUser.get(oldSet.getUuid());
                boolean willBeUser = (oldSet.getDescription() == null);
                if (wasUser != willBeUser) {
                    notifyChanged(oldSet, source);
                } 
            }
            
            if (!this.testingMode) {
                this.deleteAsync(set);
            }
        } else {
            throw new IllegalArgumentException("the supplied set is not in the compound set registry");
        }
    }
    
    // Read operations.
    
    /**
     * @return a {@link CompoundSet} matching the supplied uuid
     * @throws IllegalArgumentException if <tt>uuid</tt> is null or if it represents an unknown compound set
     */
    public CompoundSet getSet(UUID uuid) 
    {
        if (uuid == null) {
            throw new IllegalArgumentException();
        }
        GraphicsThreads.checkGraphicsThreadWithMessage(true, "This method must be called"
                        + "from the graphics thread.  If you are calling it during module initialization"
                        + " consider using Module.runWhenDisplayed()");

        CompoundSet set = this.compoundSets.get(uuid);
        if (set == null) {
            throw new IllegalArgumentException("unknown uuid");
        }
        return set;
    }
    
    public CompoundSet getSetById(int setId) 
    {
        GraphicsThreads.checkGraphicsThreadWithMessage(true, "This method must be called"
                        + "from the graphics thread.  If you are calling it during module initialization"
                        + " consider using Module.runWhenDisplayed()");

        // Only system sets have UUIDs derived from an int id; returns null when no such set is
        // present, unlike getSet.
        UUID uuid = KeyedCompoundSet.getId(setId);
        return this.compoundSets.get(uuid);
    }
    
    /**
     * @param set - an entry in the set library
     * @return - true iff the parameter is a SYSTEM set
     */
    public boolean isSystemSet(CompoundSet set)
    {
        GraphicsThreads.checkGraphicsThreadWithMessage(true, "This method must be called"
                        + "from the graphics thread.  If you are calling it during module initialization"
                        + " consider using Module.runWhenDisplayed()");

        // Type check only; it does not consult systemSetIds.
        return (set instanceof KeyedCompoundSet);
    }

    /**
     * @return - the user compound set, or null if it is not in the library
     */
    public CompoundSet getUserSet() 
    {
        GraphicsThreads.checkGraphicsThreadWithMessage(true, "This method must be called"
                        + "from the graphics thread.  If you are calling it during module initialization"
                        + " consider using Module.runWhenDisplayed()");

        UUID check = UserCompoundSet.getInstance().getUuid();
        // The user set is present only while the index holds at least one compound for it; see
        // syncUserSet.
        return (containsSet(check)) ? getSet(check) : null;
    }

    public int getSetCount()
    {
        GraphicsThreads.checkGraphicsThreadWithMessage(true, "This method must be called"
                        + "from the graphics thread.  If you are calling it during module initialization"
                        + " consider using Module.runWhenDisplayed()");
        return this.compoundSets.size();
    }
    
    public boolean containsSet(UUID uuid)
    {
        GraphicsThreads.checkGraphicsThreadWithMessage(true, "This method must be called"
                        + "from the graphics thread.  If you are calling it during module initialization"
                        + " consider using Module.runWhenDisplayed()");
        return this.compoundSets.containsKey(uuid);
    }
    
    public CompoundSet[] getAllSets() 
    {
        GraphicsThreads.checkGraphicsThreadWithMessage(true, "This method must be called"
                        + "from the graphics thread.  If you are calling it during module initialization"
                        + " consider using Module.runWhenDisplayed()");

        int count = this.compoundSets.size();
        // Returns a new array, so callers may change it without touching the library.
        return this.compoundSets.values().toArray(new CompoundSet[count]);
    }
    
    /**
     * @return - the list compound sets in the library
     */
    public Set<ListCompoundSet> getCompoundSetsOfKind()
    {
        GraphicsThreads.checkGraphicsThreadWithMessage(true, "This method must be called"
                        + "from the graphics thread.  If you are calling it during module initialization"
                        + " consider using Module.runWhenDisplayed()");
        Set<ListCompoundSet> sets = Sets.newHashSet();
        // Returns a new set holding only the list sets; smart, system and user sets are left out.
        for (CompoundSet set : this.compoundSets.values()) {
            if (set instanceof ListCompoundSet) {
                sets.add((ListCompoundSet) set);
            }
        }
        return sets;
    }
    
    /**
     * Keep track of set membership
     */
    public void addListener(SetLibraryListener library)
    {
        GraphicsThreads.checkGraphicsThreadWithMessage(true, "This method must be called"
                        + "from the graphics thread.  If you are calling it during module initialization"
                        + " consider using Module.runWhenDisplayed()");
        // Null listeners are ignored, not rejected.
        if (library != null) {
            this.listeners.add(library);
        }
    }
    
    public void removeListener(SetLibraryListener library)
    {
        GraphicsThreads.checkGraphicsThreadWithMessage(true, "This method must be called"
                        + "from the graphics thread.  If you are calling it during module initialization"
                        + " consider using Module.runWhenDisplayed()");
        if (library != null) {
            this.listeners.remove(library);
        }
    }
    
/* (non-Javadoc)
 * Notifications run on the graphics thread, of course 
 */
private void notifyAdded(CompoundSet set, String description)
    {
        GraphicsThreads.checkGraphicsThread(true);
        for (SetLibraryListener listener : this.listeners) {
            listener.onSetAdded(set, description);
        }
    }
    
    /* (non-Javadoc)
     * Notifications run on the graphics thread, of course 
     */
    private void notifyRemoved(CompoundSet set, String description)
    {
        GraphicsThreads.checkGraphicsThread(true);
        for (SetLibraryListener listener : this.listeners) {
            listener.onSetRemoved(set, description);
        }
    }
    
    /* (non-Javadoc)
     * Notifications run on the graphics thread, of course 
     */
    private void notifyChanged(CompoundSet set, String description)
    {
        GraphicsThreads.checkGraphicsThread(true);
        for (SetLibraryListener listener : this.listeners) {
            listener.onSetChanged(set, description);
        }
    }
    
    private void registerStoreListener() {
        // Store events are only acted on once a change is complete (changing false), so a batch
        // triggers one sync, not one per step.
        this.storeListener = new NoOpIndexListener() {
            
            @Override
            public void onScopeChanged(String scope, boolean scopeChanging)
            {
                if (!scopeChanging) {
                    CompoundSetLibrary.this.syncSystemSets();
                }
            }

            @Override
            public void onCompoundAdded(Compoundlet newly, String scope, boolean changing)
            {
                if (!changing) {
                    // A compound from a vendor package can change the system sets; any other
                    // compound can change only the user set.
                    if (newly.isValidLabel()){
                        CompoundSetLibrary.this.syncSystemSets();
                    } else {
                        CompoundSetLibrary.this.syncUserSet();
                    }
                }
            }

            @Override
            public void onCompoundRemoved(Compoundlet gutted, String scope, boolean changing)
            {
                if (!changing) {
                    if (gutted.isValidLabel()){
                        CompoundSetLibrary.this.syncSystemSets();
                    } else {
                        CompoundSetLibrary.this.syncUserSet(); 
                    }
                }
            }
            
            @Override
            public void onActiveChanged(boolean current)
            {
                // When the store is no longer active both kinds of set are rebuilt.
                if (!current) {
                    CompoundSetLibrary.this.syncSystemSets();
                    CompoundSetLibrary.this.syncUserSet();
                }
            }
        };
        CompoundLibrary.getIndex().addListener(this.storeListener);
    }
    
    private void unregisterStoreListener() {
        if (this.storeListener != null) {
            CompoundLibrary.getIndex().removeListener(this.storeListener);
            this.storeListener = null;
        }
    }
    
    private void syncUserSet()
    {
        CompoundSet userSet = UserCompoundSet.getInstance();
        // The user set is in the library exactly while the index finds at least one compound for
        // it; its contents are computed on demand and are never stored.
        boolean isChanged = !CompoundLibrary.getIndex().findCompounds(userSet, false).isEmpty();
        boolean isKnown = this.compoundSets.containsKey(userSet.getUuid());
        if (isChanged && !isKnown) {
            // add it
            this.compoundSets.put(userSet.getUuid(), userSet);
            notifyAdded(userSet, null);
            
        } else if (!isChanged && isKnown) {
            // remove it
            this.compoundSets.remove(userSet.getUuid());
            notifyRemoved(userSet, null);
        }
    }
    
    private void syncSystemSets()
    {
        // Each id returned by the index becomes one system set; ids no longer reported are removed
        // below.
        Set<Integer> ids = CompoundLibrary.getIndex().getSizes(true);
        Set<UUID> newOnes = Sets.newHashSet();
        for (Integer id : ids) {
            UUID uuid = KeyedCompoundSet.getId(id);
            newOnes.add(uuid);
            if (!systemSetIds.contains(uuid)) {
                KeyedCompoundSet set = new KeyedCompoundSet(id,null);
                systemSetIds.add(uuid);
                compoundSets.put(uuid, set);
                notifyAdded(set, null);
            } else {
                // we already have it
            }
        }

        // The difference is copied because Sets.difference is a live view of systemSetIds, which
        // the loop below changes.
        Set<UUID> deletedOnes = new HashSet<UUID>(Sets.difference(systemSetIds, newOnes));
        for (UUID gone : deletedOnes) {
            systemSetIds.remove(gone);
            CompoundSet removed = compoundSets.remove(gone);
            // systemSetIds and compoundSets are kept in step, so every tracked system UUID has an
            // entry.
            assert (removed != null);
            notifyRemoved(removed, null);
        }
        
        // refresh the revision tag of every remaining system set
        for (UUID tag : systemSetIds) {
            KeyedCompoundSet key = (KeyedCompoundSet) compoundSets.get(tag);
            Revision revision = Revision.forId(ReferenceUuids.uuidOfRecord(key));
            Integer majorRev = (revision == null) ? null : revision.getMajor();
            if (!GuiUtils.safeEquals(majorRev, key.getTag())) {
                // System sets are replaced rather than modified, and listeners receive the new
                // object.
                KeyedCompoundSet tagged = new KeyedCompoundSet(key.getKey(), majorRev);
                compoundSets.put(tag, tagged);
                notifyChanged(tagged, null);
            }
        }            
    }
    
    private void persistAsync(CompoundSet set)
    {
        // The queue runs tasks on its own low-priority thread, not the graphics thread, and only
        // suppressNotify is shared with it.
        assert !testingMode : "not allowed in testing mode";
        if (set == null) {
            throw new IllegalArgumentException("received null compound set!");
        }  
        PersistSetTask task = new PersistSetTask(this, set);
        persistThread.post(task, persistOrder);
    }
    
    private void deleteAsync(CompoundSet set) 
    {
        assert !testingMode : "not allowed in testing mode";
        if (set == null) {
            throw new IllegalArgumentException("received null compound set");
        } 
        DeleteSetTask task = new DeleteSetTask(this, set);
        persistThread.post(task, persistOrder);
    }

}
