package bratenia.ccma.application.cache;

import bratenia.ccma.application.AppPaths;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.document.command.DocumentState;
import bratenia.util.GuiUtils;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.NamedThread;
import bratenia.util.file.PathUtil;
import bratenia.util.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class manages a cache of temporary auto-save files between program launches. It functions
 * much like a hash map in that it accepts pairs of records consisting of a key (document type and
 * slot number) and a corresponding cache file. Files are stored in the auto-save directory
 * together with an index file that maps file names to keys and source documents. All operations
 * run in order on a single worker thread.
 */
public final class AutoSaveCache {

    // Marker value of the index once the cache is corrupt
    static final Map CORRUPT_MAP = Collections.emptyMap();
    // Relative name of the index file inside the auto-save dir
    static final Path INDEX_FILE = Paths.get("cache.index");

    // This is the active index of the cache at any given point (which is
    // synchronized with the one stored on disk).
    static Map entries;

    // Thread variables for the singleton async cache thread
    private static final Queue pendingTasks = Lists.newLinkedList();
    /**
     * Guarded by pendingTasks together with disabled.
     */
    private static boolean threadRunning = false;
    private static boolean disabled = false;

    public static class CacheKey {

        // Identifies a single record in the cache by document type and slot; both are
        // persisted in the index, so the key stays valid between runs of the application.
        public final ModuleId type;
        public final int slot;

        public CacheKey(ModuleId type, int slot) {
            Preconditions.checkNotNull(type);
            this.type = type;
            this.slot = slot;
        }

        @Override
        public boolean equals(Object obj) {
            boolean result = false;
            if (obj instanceof CacheKey) {
                result = type.equals(((CacheKey) obj).type);
                result &= slot == ((CacheKey) obj).slot;
            }
            return result;
        }

        @Override
        public int hashCode() {
            // Must stay consistent with equals; both fields take part.
            return type.hashCode() * 7 + slot * 3;
        }
    }

    public static class CacheEntry {

        // The document file we were auto-saving, which is useful but not required for
        // identification
        public final DocumentState.DocumentFile source;

        // The cache file that corresponds to this entry object
        public final Path file;

        private CacheEntry(DocumentState.DocumentFile source, Path file) {
            Preconditions.checkNotNull(source);
            Preconditions.checkNotNull(file);
            this.source = source;
            this.file = file;
        }
    }

    /**
     * Initializes the auto-save cache (which is needed to work with it). This loads the index
     * and removes index entries without files as well as files without index entries.
     */
    public static void initialize() {

        // Load and reconcile the index on the cache thread
        CacheTask action = new CacheTask() {
            @Override
            protected Object execute() {
                boolean success;

                // A second initialize fails on the worker thread, inside the task, not at the
                // caller.
                Preconditions.checkState(entries == null, "AutoSaveCache is already initialized!");
                entries = Maps.newHashMap();
                success = load();

                if (!success) {
                    // We've failed to read the index file, so the cache is marked corrupt
                    markCorrupt();

                } else {
                    Path autoSaveDir = AppPaths.getAutosavesDir();

                    // Finds out the files that actually exist in the directory, apart from
                    // the index file itself.
                    DirectoryStream.Filter<Path> filter = new DirectoryStream.Filter<Path>() {
                        @Override
                        public boolean accept(Path path) {
                            return isNotIndexFile(path);
                        }

                        // Determines if a file path is not the index file
                        private boolean isNotIndexFile(Path file) {
                            // Uses the base name so that only the file named like INDEX_FILE is
                            // excluded.
                            return !PathUtil.getBaseName(file).equals(INDEX_FILE);
                        }
                    };
                    Set<Path> files = new HashSet();
                    if (Files.exists(autoSaveDir)) {
                        try (DirectoryStream<Path> stream = Files.newDirectoryStream(autoSaveDir, filter)) {
                            files = Sets.newHashSet(stream);
                        } catch (Throwable e) {
                            Log.logWithCause("Error encountered reading cache dir!", e);
                            markCorrupt();
                        }
                    }

                    // If we couldn't read the dir, the cache is corrupt and there is nothing to reconcile
                    if (entries != CORRUPT_MAP) {

                        // Now we need to remove the entries whose files no longer exist; and
                        // we also need to remove any files that are on disk that we no longer have an index
                        // entry for
                        Set<CacheKey> toRemove = Sets.newHashSet();
                        Set<Path> found = Sets.newHashSet();

                        // Indexed paths are rebuilt from the UUID, so they only match listed files
                        // if both resolve against the same directory.
                        for (CacheKey key : (Set<CacheKey>) entries.keySet()) {
                            CacheEntry file = (CacheEntry) entries.get(key);
                            if (!files.contains(file.file)) {
                                toRemove.add(key);
                            }
                            found.add(file.file);
                        }

                        boolean changed = false;
                        // Files on disk that no index entry points to are deleted.
                        for (Path file : files) {
                            if (!found.contains(file)) {
                                changed = true;
                                PathUtil.deleteFile(file);
                            }
                        }

                        for (CacheKey key : toRemove) {
                            entries.remove(key);
                        }

                        if(!toRemove.isEmpty() || changed) {
                            // Only bother writing the file to disk if anything changed
                            success = save();
                            if (!success) {
                                Log.log("Unable to store index after initialization");

                                // If we couldn't write the file, then just force it corrupt
                                markCorrupt();
                            }
                        }
                    }
                }

                return null;
            }
        };
        submit(action);
    }

    /** 
     * Disables the auto-save cache system permanently and waits until this is done.
     *
     * Tasks are processed in FIFO order, so any pending writes have priority over this request.
     */
    public static void disable() {
        CacheTask task = new CacheTask() {
			@Override
			protected Object execute() {
				// Holding the lock makes setting disabled atomic with respect to submit, so no
				// task is queued after this point.
				synchronized(pendingTasks) {
					if (entries == CORRUPT_MAP) {
						// Write out the cleared index of a corrupt cache
						save();
					}
					disabled = true;
				}
				
				return null;
			}
        };

        submit(task);
        // Blocks until every task submitted earlier has run, because the queue is FIFO.
        task.await();
    }

    /**
     * Puts the given file into the cache at the key specified. If a file is already stored at the
     * key specified, then it is overwritten in favor of the more recent version. The given
     * callback is used to write the content to the path chosen by the auto save cache.
     *
     * @param key    The identifier of the entry
     * @param source The source document of the entry being put in cache
     * @param storer Writes the content to the cache file
     */
    public static void put(final CacheKey key, final DocumentState.DocumentFile source, final PathStorer storer) {

        // These are checked on the calling thread, before the task is queued
        Preconditions.checkNotNull(key);
        Preconditions.checkNotNull(source);
        Preconditions.checkNotNull(storer);

        CacheTask action = new CacheTask() {
            @Override
            public Object execute() {
                boolean success = true;

                Preconditions.checkNotNull(entries, "Cache isn't initialized!");
                // A corrupt cache makes the task throw on the worker thread; the caller of put is
                // not told.
                Preconditions.checkState(entries != CORRUPT_MAP, "Cannot add to cache since the cache is corrupt!");

                // Reuse the file already cached for this key, or pick a new one
                CacheEntry file = (CacheEntry) entries.get(key);

                Path auto;
                if (file == null) {
                    // A fresh random name, which load later parses back with UUID.fromString.
                    auto = fileFor(UUID.randomUUID());
                } else {
                    auto = file.file;
                }

                Path autoSaveDir = AppPaths.getAutosavesDir();
                if (!Files.exists(autoSaveDir)) {
                    try {
                        Files.createDirectories(autoSaveDir);
                    } catch (IOException e) {
                        success = false;
                        Log.logWithCause("Counldn't create cache dir!", e);
                    }
                }

                if (success) {
                    // Let the callback write the content to the cache file
                    success = storer.store(auto);
                }

                if (success) {
                    // The file is written; the index is all that's left for us
                    CacheEntry value = new CacheEntry(source, auto);
                    entries.put(key, value);
                    success = save();
                }

                if (!success) {
                    Log.log("Couldn't add file to cache: " + source);
                    // Any failure drops the whole index and deletes the directory, not only this
                    // entry.
                    markCorrupt();
                }

                return null;
            }
        };
        submit(action);
    }

    /**
     * Removes the cache entry from the cache if it's present, and if present, also removes the
     * temp file.
     *
     * @param key The identifying key of the file being deleted from the cache.
     */
    public static void remove(final CacheKey key) {
        Preconditions.checkNotNull(key);
        CacheTask action = new CacheTask() {
            @Override
            public Object execute() {
                boolean success = true;

                Preconditions.checkNotNull(entries, "Cache isn't initialized!");
                Preconditions.checkState(entries != CORRUPT_MAP, "Cannot remove from cache since the cache is corrupt!");

                // If it's null, then we have no cached file for the key and we're done
                CacheEntry file = (CacheEntry) entries.get(key);
                if (file != null) {

                    // Delete the file, and then remove it from the index
                    success = PathUtil.deleteFile(file.file);
                    if (success) {
                        entries.remove(key);
                        success = save();
                    }

                    if (!success) {
                        Log.log("Couldn't remove file from cache: " + file.source.getPath());
                        markCorrupt();
                    }
                }

                return null;
            }
        };
        submit(action);
    }

    /**
     * Clears all cached data from both the index and the temporary directory.
     */
    public static void clear() {
        // keys() returns a copy, so queuing removals while iterating is safe
        for (CacheKey key : (Set<CacheKey>) keys()) {
            remove(key);
        }
    }

    /**
     * @return A copy of the keys of the currently stored records within the cache
     */
    public static Set keys() {

        // These calls block on await(), so they must not run on the graphics thread.
        GraphicsThreads.checkGraphicsThread(false);

        CacheTask action = new CacheTask() {
            @Override
            protected Object execute() {
                return copyKeys();
            }

            protected Set copyKeys(){
                // Return a copy so that callers never see the live index
                Preconditions.checkNotNull(entries, "Cache isn't initialized!");
                Preconditions.checkState(entries != CORRUPT_MAP, "Cannot perform operation on cache since the cache is corrupt!");
                return Sets.newHashSet(entries.keySet());
            }
        };
        submit(action);

        // Returns null once the cache is disabled, or if the waiting thread is interrupted before
        // the task has run.
        return (Set) action.await();
    }

    /**
     * Retrieves the cache entry for the given key, pointing to a temporary copy of the cached
     * file. If no entry exists, or its file is missing or can't be copied, then null is returned.
     *
     * @param key The key of the entry to be obtained
     * @return The entry corresponding to the key, or null if missing.
     */
    public static CacheEntry get(final CacheKey key) {
        GraphicsThreads.checkGraphicsThread(false);
        Preconditions.checkNotNull(key);

        CacheTask action = new CacheTask() {
            @Override
            protected Object execute() {
                return copyEntry();
            }

            protected CacheEntry copyEntry(){
                Preconditions.checkNotNull(entries, "Cache isn't initialized!");
                Preconditions.checkState(entries != CORRUPT_MAP, "Cannot perform operation on cache since the cache is corrupt!");
                Preconditions.checkNotNull(entries, "Cache isn't initialized!");
                Preconditions.checkState(entries != CORRUPT_MAP, "Cannot perform operation on cache since the cache is corrupt!");
                Preconditions.checkNotNull(entries, "Cache isn't initialized!");
                Preconditions.checkState(entries != CORRUPT_MAP, "Cannot perform operation on cache since the cache is corrupt!");
                Preconditions.checkNotNull(entries, "Cache isn't initialized!");
                Preconditions.checkState(entries != CORRUPT_MAP, "Cannot perform operation on cache since the cache is corrupt!");
                Preconditions.checkNotNull(entries, "Cache isn't initialized!");
                Preconditions.checkState(entries != CORRUPT_MAP, "Cannot perform operation on cache since the cache is corrupt!");

                Path auto = null;
                CacheEntry entry = (CacheEntry) entries.get(key);

                if (entry != null) {

                    // The cache file might not exist on the disk; in that case, we actually return null
                    if (Files.exists(entry.file)) {

                        try {
                            // Return a copy of the cached file so the cache itself stays untouched
                            Path tmp = PathUtil.createTempFile("");
                            // The caller gets its own copy; the entry returned carries the temp
                            // path, not the cache file.
                            auto = Files.copy(entry.file, tmp, StandardCopyOption.REPLACE_EXISTING);

                        } catch (IOException e) {
                            Log.logWithCause("Error encountered extracting cache file: " + entry.source.getPath(), e);
                            markCorrupt();
                        }
                    } else {
                        // Drop the orphaned entry from the index
                        Log.log("Warning: clearing orphaned auto save cache entry from index for: " + entry.source.getPath());
                        entries.remove(key);
                        // The result of this save is ignored, so a failed write leaves disk and
                        // memory out of step.
                        save();
                    }

                    entry = auto == null ? null : new CacheEntry(entry.source, auto);
                }

                return entry;
            }

        };
        submit(action);
        return (CacheEntry) action.await();
    }

    // Queues a task for the cache thread, starting the thread if it isn't running
    private static void submit(CacheTask action) {
        // Once disabled, tasks are dropped; a dropped task ends at once, so no caller waits for it
        synchronized(pendingTasks) {
            if (!disabled) {
                pendingTasks.add(action);

                if (!threadRunning) {
                    threadRunning = true;
                    (new SaveThread()).start();
                }
            } else {
                action.drop();
            }
        }
    }

    // Marks the cache corrupt; saving the now empty index removes the cache directory
    static void markCorrupt() {
        // Every later put, remove, keys or get throws until the application restarts.
        entries = CORRUPT_MAP;
        // An empty index makes save delete the whole cache directory.
        save();
    }

    // The cache file for the given id
    private static Path fileFor(UUID uuid) {
        return AppPaths.getAutosavesDir().resolve(uuid.toString());
    }

    // Case-insensitive type parsing routine
    private static ModuleId parseType(String s) {
        ModuleId result = null;

        for (ModuleId t : ModuleId.values()) {
            if (t.name().equalsIgnoreCase(s.trim())) {
                result = t;
                break;
            }
        }

        return result;
    }

    // Loads the persisted index into the index hash map
    static boolean load() {
        boolean success = true;
        Path indexPath = AppPaths.getAutosavesDir().resolve(INDEX_FILE);
        if (Files.exists(indexPath)) {
            try {
                // A 1 meg hard limit should be more than sufficient for the use
                // case of the auto-save cache
                String content = PathUtil.readTextLimited(indexPath, StandardCharsets.UTF_8, 1024L * 1024);

                // One record per line, split at the first '='; the part before it must be a UUID.
                Matcher matcher = Pattern.compile("(?m)^(.*?)=(.*)$").matcher(content);
                // A limit of 4 keeps commas in the source path inside the last field, while
                // omitEmptyStrings drops empty fields.
                Splitter splitter = Splitter.on(',').limit(4).omitEmptyStrings();

                while (matcher.find()) {
                    String filename = matcher.group(1).trim();
                    String value = matcher.group(2).trim();

                    UUID fileUUID = UUID.fromString(filename);
                    CacheKey key;
                    DocumentState.DocumentFile source;
                    List<String> values = Lists.newArrayList(splitter.split(value));

                    // Entries of an unknown type are skipped
                    ModuleId type = parseType(values.get(0));
                    if (type != null) {
                        int slot = Integer.parseInt(values.get(1).trim());

                        Boolean readOnly = GuiUtils.parseBoolean(values.get(2).trim());
                        Preconditions.checkNotNull(readOnly, "Couldn't parse boolean while loading cache!");

                        source = new DocumentState.DocumentFile(Paths.get(values.get(3).trim()), readOnly);
                        key = new CacheKey(type, slot);

                        // Later lines with the same key replace earlier ones.
                        entries.put(key, new CacheEntry(source, fileFor(fileUUID)));
                    }
                }
            } catch (Throwable e) {
                // Any problem reading the index counts as a failed load
                success = false;
                Log.logWithCause("Couldn't read auto save cache index: " + indexPath, e);
            }
        }

        return success;
    }

    // Writes the index to disk; an empty index removes the cache directory instead
    static boolean save() {
        boolean success = true;
        Path autoSavesDir = AppPaths.getAutosavesDir();
        Path indexPath = autoSavesDir.resolve(INDEX_FILE);
        // An empty index, including CORRUPT_MAP, deletes the directory instead of writing an index
        // file.
        if (entries.isEmpty()) {
            // Nothing to keep, so just blow away the tree
            PathUtil.deleteTree(autoSavesDir);

        } else {
            try {
                if (!Files.exists(autoSavesDir)) {
                    Files.createDirectories(autoSavesDir);
                }

                StringBuffer buffer = new StringBuffer();
                for (Map.Entry entry : (Set<Map.Entry>) entries.entrySet()) {
                    // The cache file name
                    buffer.append(PathUtil.getBaseName(((CacheEntry) entry.getValue()).file));
                    buffer.append('=');

                    // Next, the key of the record
                    buffer.append(((CacheKey) entry.getKey()).type.name());
                    buffer.append(',');
                    buffer.append(((CacheKey) entry.getKey()).slot);

                    // Last, the source document of the file
                    buffer.append(',');
                    buffer.append(((CacheEntry) entry.getValue()).source.isReadOnly());

                    buffer.append(',');
                    // Written last because load keeps the remainder after the third comma as the
                    // path. A newline in the path would split the record.
                    buffer.append(((CacheEntry) entry.getValue()).source.getPath().toString());
                    buffer.append('\n');
                }

                PathUtil.writeText(indexPath, StandardCharsets.UTF_8, buffer.toString());
            } catch (Throwable e) {
                // If we can't write the file, report the failure
                success = false;
                Log.logWithCause("Couldn't write auto save cache index: " + indexPath, e);
            }
        }

        return success;
    }

    // Worker thread that runs the queued cache tasks in order
    private static final class SaveThread extends NamedThread {

        // Only one instance runs at a time (see submit), so tasks execute in order
        public SaveThread() {
            super("AutoSaveCacheThread");
            // Not a daemon, so the JVM waits for queued writes before it exits.
            this.setDaemon(false);
        }

        // Runs pending actions until the queue is empty or the cache is disabled
        @Override
        public void run() {

            boolean running = true;
            while (running) {
                CacheTask action;

                // Beware synchronization chicken & egg problems here
                synchronized (pendingTasks) {
                    if (pendingTasks.isEmpty() || disabled == true) {
                        // The flag is cleared under the lock, so a submit racing with this exit
                        // starts a new thread rather than leaving a task stranded.
                        threadRunning = running = false;
                        continue;
                    } else {
                        action = (CacheTask) pendingTasks.remove();
                    }
                }

                // Run outside the lock so that new tasks can be queued meanwhile
                action.run();
            }
        }
    }
}
