package bratenia.ccma.compoundset.store;

import bratenia.ccma.application.AppPaths;
import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.Sleeper;
import bratenia.util.file.PathUtil;
import bratenia.util.log.Log;
import bratenia.util.ratio.Latch;
import bratenia.util.ratio.Ratio;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class CompoundLibrary {

    public static enum Status {
        UNINITIALIZED, OK, ERROR;
    }

    /**
     * Work unit run by runPerformable inside one backend transaction; calling markDone makes the
     * transaction roll back even when perform returns true.
     */
    public static abstract class Performable {

        private boolean done = false;

        public abstract boolean perform();

        protected final void markDone() {
            done = true;
        }

        private boolean isDone() {
            return done;
        }

    }

    private static final CompoundLibrary instance;

    static {
        // Class initialization is already serialized by the JVM, so this lock adds nothing beyond
        // what the static initializer guarantees.
        synchronized (CompoundLibrary.class) {
            instance = new CompoundLibrary();
        }
    }

    public static CompoundLibrary getInstance() {
        synchronized (CompoundLibrary.class) {
            return instance;
        }
    }

    public static CompoundIndex getIndex() {
        synchronized (CompoundLibrary.class) {
            // Both accessors refuse access unless initialize ended with status OK.
            if (getInstance().status != Status.OK) {
                throw new IllegalStateException("library shouldn't be used when the backend status is not ok!");
            }
            return getInstance().compoundIndex;
        }
    }

    public static CompoundSetLibrary getCompoundSets() {
        synchronized (CompoundLibrary.class) {
            if (getInstance().status != Status.OK) {
                throw new IllegalStateException("Compoundsets shouldn't be used when the backend status is not ok!");
            }
            return getInstance().compoundSetRegistry;
        }
    }

    // all backend operations are serialized by locking SetStore.class
    private SetStore backend;
    private TransactionGuard transactions;
    private Status status = Status.UNINITIALIZED;
    final CompoundIndex compoundIndex = new CompoundIndex();
    private final CompoundSetLibrary compoundSetRegistry = new CompoundSetLibrary();
    private boolean shutdown = false;

    private CompoundLibrary() {
        // singleton
    }

    /**
     * Should not be called from the graphics thread.
     */
    public Status initialize() {
        GraphicsThreads.checkGraphicsThread(false);
        synchronized (SetStore.class) {
            if (shutdown) {
                throw new IllegalStateException("library has been shutdown");
            }

            // Clears any prior state first. The flag is reset afterwards because shutdown() always
            // sets it to true.
            shutdown();
            shutdown = false;

            try {
                // retrieve the database path and create a DerbyBackend:
                final Path dbPath = resolveDatabasePath();
                backend = new DerbyBackend(dbPath, AppPaths.getLogFile());
                final List compounds = backend.loadAll();
                // Status is set to OK before restore, because the restore helpers call checkUsable
                // and would otherwise throw.
                status = Status.OK;
                transactions = new TransactionGuard(backend);

                restoreCompounds(compounds);
                restoreCompoundSets();
            } catch (final Throwable e) {
                Log.logWithCause("LibraryDatabase initialization error: ", e);
                status = Status.ERROR;
                // On failure the library is torn down but left re-initializable, since the
                // shutdown flag is cleared again.
                shutdown();
                shutdown = false;
            }
            // Holds that status is OK exactly when a backend exists.
            assert (status == Status.OK ? 1 : 0) == (backend != null ? 1 : 0);
            return status;
        }
    }

    /**
     * Under normal conditions, we bring in the database corresponding to the current BuildInfo
     * version.  If this is the first time the "current" db version (referenced by BuildInfo)
     * has been run, then an attempt is made to "bring forward" the most recent database version
     * (which is, by definition, the highest revision number in the container directory that is
     * lower than the current revision).  If none of those exist, then a legacy (pre db-key
     * operation) db is sought and copied if found.
     */
    private Path resolveDatabasePath() throws IOException {
        // make sure the "database container" directory exists:
        final Path parent = AppPaths.getLibraryDir();
        Files.createDirectories(parent);

        // The database directory name is the numeric database key of the current build.
        final Path targetPath = Paths.get(parent.toString(), "" + BuildInfo.getDatabaseKey());
        if (!Files.exists(targetPath)) {
            // this must be the first time the current version of the app has accessed the db
            int maxVersionFound = -1;
            for (final Iterator it = ReferenceUuids.listVersionDirs(parent).iterator(); it.hasNext();) {
                final Path path = (Path)it.next();
                // Assumes every version directory has an all-numeric name; any other name throws
                // NumberFormatException and fails initialize.
                final int version = Integer.parseInt(PathUtil.getBaseName(path).toString());
                // Picks the newest version strictly older than the current one, e.g. with dirs 3,
                // 5 and 9 and current key 7 it copies from 5.
                if (version > maxVersionFound && version < BuildInfo.getDatabaseKey()) {
                    maxVersionFound = version;
                }
            }

            Path sourcePath = null;
            if (maxVersionFound != -1) {
                // found the next most highest versioned database
                sourcePath = Paths.get(parent.toString(), "" + maxVersionFound);
            } else {
                // fall back to the legacy database locations:
                sourcePath = AppPaths.getLibraryDbDir(false);
                if (!Files.exists(sourcePath)) {
                    sourcePath = null;
                }

                if (sourcePath == null) {
                    sourcePath = AppPaths.getLibraryDbDir(true);
                }

                if (!Files.exists(sourcePath)) {
                    sourcePath = null;
                }
            }

            // ok, copy in the source, or make sure to preserve the empty target path created
            // earlier:
            Files.createDirectories(targetPath);
            if (sourcePath != null) {
                // A failed copy deletes the target, so the next start tries the migration again
                // instead of opening a partial database.
                if (!PathUtil.copyTree(sourcePath, targetPath)) {
                    // the copy failed, so remove the partial target
                    PathUtil.deleteTree(targetPath);
                    throw new IOException("couldn't copy the database from " + sourcePath);
                }
            }
        }

        return targetPath;
    }

    private void restoreCompounds(final List compounds) {
        checkUsable();

        assert compoundIndex != null;

        // might be null or empty
        if (compounds != null && !compounds.isEmpty()) {
            // Index updates are queued to the graphics thread, as CompoundIndex requires.
            GraphicsThreads.invokeLater(new Runnable() {

                @Override
                public void run() {
                    assert compoundIndex.size() == 0;

                    // insert all the Compoundlets into the compoundIndex:
                    final String key = CompoundLibrary.class.getName();
                    try {
                        // Holding one scope flag across the whole batch keeps isInScope() true
                        // during every add, and the finally clears it even if an add throws.
                        compoundIndex.setScope(key, true);

                        for (final Iterator it = compounds.iterator(); it.hasNext();) {
                            final Compoundlet compound = (Compoundlet)it.next();
                            // A null scope string is passed for restored compounds.
                            compoundIndex.addCompound(compound, null);
                        }
                    } finally {
                        compoundIndex.setScope(key, false);
                    }
                }

            });
        }
    }

    private void restoreCompoundSets() {
        checkUsable();

        final UUID[] ids = getCompoundSetIds();
        final List compoundSets = new ArrayList(ids.length);
        // If getCompoundSetIds fails it returns null, so this loop throws NullPointerException,
        // which initialize catches and reports as ERROR.
        for (final UUID id : ids) {
            final CompoundSet set = getCompoundSet(id);
            if (set == null) {
                // A set that cannot be read aborts initialization rather than loading a partial
                // registry.
                throw new RuntimeException("Can't read compoundset from the db");
            } else {
                compoundSets.add(set);
            }
        }

        GraphicsThreads.invokeLater(new Runnable() {

            @Override
            public void run() {
                assert compoundSetRegistry.getSetCount() == 0;
                compoundSetRegistry.initialize(compoundSets, false);
            }

        });
    }

    /**
     * Should not be called from the graphics thread.
     */
    public void shutdown() {
        GraphicsThreads.checkGraphicsThread(false);

        // Note: the ordering of the following steps is a bit touchy.  To maximize flexibility for
        // client code, it needs to be able to register and deregister listeners on the compound
        // store's compoundIndex.  In order to avoid requiring client code to fool around with the
        // compoundIndex's scope flags, we handle the scope of compoundIndex here.  But,
        // compoundIndex needs to update it's listeners.

        // So, first the CompoundIndex has to be cleared and vacated.  This call goes through the
        // graphics event queue, so any work configured to be on the queue remains valid:
        GraphicsThreads.invokeLater(new Runnable() {

            @Override
            public void run() {
                final String key = CompoundLibrary.class.getName();
                try {
                    compoundIndex.setScope(key, true);
                    // Iterates over a snapshot array, so removing entries while looping does not
                    // disturb the map being traversed.
                    for (final CompoundKey unused : compoundIndex.getKeys()) {
                        compoundIndex.removeCompound(unused, null);
                    }
                } finally {
                    compoundIndex.setScope(key, false);
                }
            }

        });

        // do a similar thing with the compound sets registry:
        GraphicsThreads.invokeLater(new Runnable() {

            @Override
            public void run() {
                compoundSetRegistry.clear();
            }

        });

        // now comes the normal shutdown:
        synchronized (SetStore.class) {
            if (backend != null) {
                try {
                    backend.shutdown();
                } catch (final Throwable e) {
                    Log.logWithCause("Unexpected error shutting down library", e);
                } finally {
                    backend = null;
                    transactions = null;
                }
            }
            // Set even when no backend was open; after this, checkUsable rejects every call until
            // initialize resets the flag.
            shutdown = true;
        }
    }

    /**
     * Should not be called from the graphics thread.
     */
    public boolean containsCompound(final CompoundKey key) {
        if (key == null) {
            throw new IllegalArgumentException();
        }
        checkUsable();
        GraphicsThreads.checkGraphicsThread(false);
        boolean contained = false;
        synchronized (SetStore.class) {
            try {
                // Any backend error is logged and reported as not contained.
                if (backend.containsId(key)) {
                    contained = true;
                }
            } catch (final Throwable e) {
                Log.logWithCause("UNEXPECTED ERROR: ", e);
            }
        }
        return contained;
    }

    /**
     * Should not be called from the graphics thread.
     */
    public int countCompounds() {
        checkUsable();
        GraphicsThreads.checkGraphicsThread(false);

        synchronized (SetStore.class) {
            int count = 0;
            try {
                count = backend.count();
            } catch (final Throwable e) {
                Log.logWithCause("UNEXPECTED ERROR: ", e);
            }
            return count;
        }
    }

    /**
     * Should not be called from the graphics thread.
     */
    public CompoundKey[] getKeys() {
        checkUsable();
        GraphicsThreads.checkGraphicsThread(false);

        synchronized (SetStore.class) {
            CompoundKey[] ids = null;
            try {
                ids = backend.getIds();
            } catch (final Throwable e) {
                Log.logWithCause("UNEXPECTED ERROR: ", e);
            }
            // Returns null when the backend call fails.
            return ids;
        }
    }

    /**
     * Should not be called from the graphics thread.
     */
    public boolean addCompound(final Compound compound, final String scope) {
        if (compound == null) {
            throw new IllegalArgumentException();
        }
        checkUsable();
        GraphicsThreads.checkGraphicsThread(false);

        synchronized (SetStore.class) {
            Object token = null;
            try {
                // All mutations go through a transaction opened under the SetStore lock, so the
                // backend sees one writer at a time.
                token = transactions.beginTransaction();

                final CompoundKey key = compound.getKey();
                if (backend.containsId(key)) {
                    throw new IllegalArgumentException();
                }
                backend.save(compound);

                // the compoundIndex is only updated once the transaction commits
                transactions.runOnCommit(new Runnable() {

                    @Override
                    public void run() {
                        final CompoundIndex cpdIndex = compoundIndex;
                        cpdIndex.addCompound(new Compoundlet(compound), scope);
                    }

                }, token);

                transactions.commitTransaction(token);
                return true;
            } catch (final Throwable e) {
                // Any error, including a duplicate key, is logged and reported as false after
                // rolling back.
                Log.logWithCause("WARNING: couldn't add compound to library", e);
                if (token != null) {
                    transactions.rollbackTransaction(token);
                }
                return false;
            }
        }
    }

    /**
     * Should not be called from the graphics thread.
     */
    public boolean removeCompound(final CompoundKey key, final String scope) {
        if (key == null) {
            throw new IllegalArgumentException();
        }

        checkUsable();
        GraphicsThreads.checkGraphicsThread(false);

        synchronized (SetStore.class) {
            Object token = null;
            try {
                token = transactions.beginTransaction();

                if (!backend.containsId(key)) {
                    throw new IllegalArgumentException();
                }
                backend.deleteById(key);

                // see addCompound() for details
                transactions.runOnCommit(new Runnable() {

                    @Override
                    public void run() {
                        final CompoundIndex cpdIndex = compoundIndex;
                        cpdIndex.removeCompound(key, scope);
                    }

                }, token);

                transactions.commitTransaction(token);
                return true;
            } catch (final Throwable e) {
                Log.logWithCause("WARNING: couldn't remove compound from library", e);
                if (token != null) {
                    transactions.rollbackTransaction(token);
                }
                return false;
            }
        }
    }

    /**
     * Should not be called from the graphics thread.
     */
    public Compound loadCompound(final CompoundKey key) {
        if (key == null) {
            throw new IllegalArgumentException();
        }

        checkUsable();
        GraphicsThreads.checkGraphicsThread(false);

        Compound result = null;
        Object token = null;
        synchronized (SetStore.class) {
            try {
                if (!backend.containsId(key)) {
                    throw new IllegalArgumentException();
                }

                result = backend.loadById(key);
                // Sleeps for a preference-configured delay while still holding the SetStore lock,
                // so every other backend call waits as well.
                Sleeper.sleep(Prefs.getInt("platform.library.load.delay"));
            } catch (final Throwable e) {
                Log.logWithCause("WARNING: couldn't load " + key.getName(), e);
                result = null;
            }
        }
        return result;
    }

    /**
     * Must not be called from the graphics thread.
     * Loads the library's compounds in a compound set and returns them in an unordered set.
     * Returns null if one of the compounds can't be loaded.
     */
    public Set loadCompounds(final CompoundSet set, final Latch cancel, final Ratio counter) {
        checkUsable();

        if (set == null) {
            throw new IllegalArgumentException();
        }

        GraphicsThreads.checkGraphicsThread(false);
        final HashSet result = Sets.newHashSet();
        final boolean ok = runPerformable(new LoadCompounds(this, cancel, counter, set, result), true);
        // Null means the load failed or was rolled back; a cancelled load can still return a set,
        // possibly empty.
        return ok ? result : null;
    }

    public boolean runPerformable(final Performable p, final boolean doScope) {
        if (p == null) {
            throw new IllegalArgumentException();
        }

        checkUsable();

        GraphicsThreads.checkGraphicsThread(false);

        // The nanoTime suffix makes a distinct scope-flag key for each run, so overlapping
        // performables don't clear each other's flag.
        final String key = p.getClass().getSimpleName() + System.nanoTime();
        synchronized (SetStore.class) {
            Object token = null;
            boolean rollback = false;
            boolean result = false;
            try {
                token = transactions.beginTransaction();
                if (doScope) {
                    // Both scope callbacks are queued before and after perform but run only on
                    // commit, in that order.
                    transactions.runOnCommit(new Runnable() {

                        @Override
                        public void run() {
                            compoundIndex.setScope(key, true);
                        }

                    }, token);
                }

                result = p.perform();

                if (doScope) {
                    transactions.runOnCommit(new Runnable() {

                        @Override
                        public void run() {
                            compoundIndex.setScope(key, false);
                        }

                    }, token);
                }

                // Commits only when perform succeeded, markDone was not called, and nothing else
                // started a rollback.
                if (result && !p.isDone() && !transactions.isRollingBack()) {
                    transactions.commitTransaction(token);
                } else {
                    rollback = true;
                }
            } catch (final Throwable e) {
                Log.logWithCause("Unexpected error in Performable", e);
                result = false;
                rollback = true;
            } finally {
                if (rollback && token != null) {
                    transactions.rollbackTransaction(token);
                }
            }
            return result;
        }
    }

    /**
     * Should not be called from the graphics thread.
     * Returns false if the set couldn't be saved to this library.
     */
    public boolean addCompoundSet(final CompoundSet set) {
        if (set == null) {
            throw new IllegalArgumentException();
        }
        checkUsable();
        GraphicsThreads.checkGraphicsThread(false);
        synchronized (SetStore.class) {
            Object token = null;
            try {
                token = transactions.beginTransaction();

                backend.saveSet(set);

                transactions.runOnCommit(new Runnable() {

                    @Override
                    public void run() {
                        compoundSetRegistry.onStoreSetChanged(set);
                    }

                }, token);

                transactions.commitTransaction(token);
                return true;
            } catch (final Throwable e) {
                Log.logWithCause("WARNING: couldn't add compoundset to library", e);
                if (token != null) {
                    transactions.rollbackTransaction(token);
                }
                return false;
            }
        }
    }

    /**
     * Should not be called from the graphics thread.
     */
    public CompoundSet getCompoundSet(final UUID id) {
        if (id == null) {
            throw new IllegalArgumentException();
        }

        checkUsable();

        GraphicsThreads.checkGraphicsThread(false);

        Object token = null;
        synchronized (SetStore.class) {
            CompoundSet result = null;
            try {
                result = backend.loadSet(id);
            } catch (final Throwable e) {
                Log.logWithCause("WARNING: couldn't load compoundset", e);
            }
            return result;
        }
    }

    /**
     * Should not be called from the graphics thread.
     */
    public boolean removeCompoundSet(final UUID id) {
        if (id == null) {
            throw new IllegalArgumentException();
        }
        checkUsable();
        GraphicsThreads.checkGraphicsThread(false);

        synchronized (SetStore.class) {
            Object token = null;
            try {
                token = transactions.beginTransaction();

                // Nested call into the same lock, which is fine because Java monitors are
                // reentrant; it returns null both when the set is missing and when reading it
                // fails.
                final CompoundSet compoundSet = getCompoundSet(id);
                if (compoundSet == null) {
                    throw new RuntimeException("compoundset is already removed");
                }

                backend.deleteSet(id);

                transactions.runOnCommit(new Runnable() {

                    @Override
                    public void run() {
                        compoundSetRegistry.onStoreSetRemoved(compoundSet);
                    }

                }, token);

                transactions.commitTransaction(token);
                return true;
            } catch (final Throwable e) {
                Log.logWithCause("WARNING: couldn't remove compoundset from library", e);
                if (token != null) {
                    transactions.rollbackTransaction(token);
                }
                return false;
            }
        }
    }

    /**
     * Should not be called from the graphics thread.
     */
    public UUID[] getCompoundSetIds() {
        checkUsable();

        GraphicsThreads.checkGraphicsThread(false);

        Object token = null;
        synchronized (SetStore.class) {
            UUID[] compoundSets;
            try {
                compoundSets = backend.getAllIds();
            } catch (final Throwable e) {
                Log.logWithCause("WARNING: couldn't load compoundsets", e);
                // Null on failure; callers must handle this case.
                compoundSets = null;
            }
            return compoundSets;
        }
    }

    private void checkUsable() {
        if (shutdown) {
            throw new IllegalStateException("This class has be permanently shutdown!");
        }

        switch (status) {
            case UNINITIALIZED:
                throw new IllegalStateException("the database must be initialized before use");
            case ERROR:
                throw new IllegalStateException("the database backend is unusable.");
            case OK:
                assert backend != null;
                return;
            // Unreachable while the enum has only three values.
            default:
                break;
        }
    }
}
