package bratenia.ccma.metacompound;

import bratenia.ccma.application.AppPaths;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.common.io.format.MetaCompoundReader;
import bratenia.ccma.ui.FileType;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.file.ExtensionMatcher;
import bratenia.util.file.PathUtil;
import bratenia.util.log.Log;
import bratenia.util.output.ZipSourceStream;
import bratenia.util.ratio.Latch;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** <code>MetaCompoundRegistry</code> encapsulates the loading and management of
 * a database of {@link MetaCompound}s from a directory or archive that conforms to the
 * internal metacompound storage format. Various methods exist to query and work
 * with the metacompound data.
 */
public final class MetaCompoundRegistry {

    /**
     * Only static members; never instantiated.
     */
    private MetaCompoundRegistry() {
    }

    /**
     * Initializes the MetaCompoundRegistry.
     */
    public static final void initialize() {
        // Initializing twice throws; the maps are null until the first call.
        Preconditions.checkState(byCcid == null && sourceFiles == null, "MetaCompound has already been initialized!");
        // Reading files runs off the graphics thread.
        GraphicsThreads.checkGraphicsThread(false);
        byCcid = new HashMap();
        sourceFiles = new HashMap();
        builtIn = new HashSet();
        boolean ok = true;
        // first read all compounds from the main metacompounds directory
        Map tmp = MetaCompoundRegistry.readCompounds(AppPaths.getMetaCompoundsDir(), null);
        // capture the built-in metacompounds
        MetaCompoundRegistry.builtIn.addAll(tmp.keySet());
        // Compounds read from the main directory are frozen as built-ins, which every later update
        // restores first.
        MetaCompoundRegistry.builtIn = Collections.unmodifiableSet(MetaCompoundRegistry.builtIn);
        // merge in tmp mcs as the initial state
        MetaCompoundRegistry.update(tmp);
        // start the metacompound watcher
        if (ok) {
            MetaCompoundWatcher.start();
        }
        // double-check that initialization was successful
        Preconditions.checkState(ok, "ERROR: unable to initialize MetaCompound!");
    }

    /**
     * Reloads the MetaCompoundRegistry.
     */
    public static void reload() {
        // restart the metacompound watcher to pick up changes
        MetaCompoundWatcher.start();
    }

    /**
     * Clears the MetaCompoundRegistry.
     */
    public static synchronized void clear() {
        // empty the data structures
        MetaCompoundRegistry.byCcid.clear();
        MetaCompoundRegistry.sourceFiles.clear();
        // stop the metacompound watcher
        MetaCompoundWatcher.stop();
    }

    /**
     * Attempts to read all metacompound files within the specified directory or archive.
     * Returns <code>null</code> if reading failed or was cancelled.
     */
    private static final Map readCompounds(final Path path, final Latch cancelLatch) {
        // With no latch given, the read cannot be cancelled.
        final Latch cul0tCancelLatch = cancelLatch != null ? cancelLatch : Latch.NEVER;
        boolean ok = true;
        final Map tmp = new HashMap();

        // if given path represents a directory...
        if (Files.isDirectory(path)) {
            // read all the metacompounds from the files
            try {
                final ExtensionMatcher xmcExtensionMatcher = new ExtensionMatcher(FileType.XMC.getExtension());
                final Set roots = ImmutableSet.of(path);
                // search at most 5 levels deep
                final SortedSet files = PathUtil.findFiles(roots, xmcExtensionMatcher, 5,
                    cul0tCancelLatch, null);
                final Iterator fIter = files.iterator();
                while (fIter.hasNext() && !cul0tCancelLatch.isTripped()) {
                    final Path file = (Path) fIter.next();

                    // One unreadable or invalid file is logged and skipped, and the rest still
                    // load.
                    try (InputStream is = Files.newInputStream(file)) {
                        final MetaCompound mc = MetaCompoundRegistry.parse(is);
                        if (mc != null) {
                            // The map is keyed by compound and maps each compound to the file it
                            // came from.
                            tmp.put(mc, file);
                        }
                        else {
                            Log.log("WARNING: invalid metacompound: " + file + "\n");
                        }
                    }
                    catch (final IOException e) {
                        Log.log("WARNING: unable to read metacompound: " + file + "\n");
                    }
                }
            }
            catch (final Throwable e) {
                Log.logWithCause("WARNING: error encountered reading metacompounds.", e);
                ok = false;
            }
        }
        // otherwise, if given Path represents a regular file...
        else if (Files.isRegularFile(path)) {
            // read all the metacompounds from the zip stream
            try {
                final InputStream is = Files.newInputStream(path);
                final ZipSourceStream zipSourceStream = new ZipSourceStream(is);
                final ZipInputStream zis = new ZipInputStream(zipSourceStream);
                ZipEntry entry;
                final Set names = new HashSet();
                // Entries are checked for cancellation between reads.
                while ((entry = zis.getNextEntry()) != null && !cul0tCancelLatch.isTripped()) {
                    final String fullPath = entry.getName();
                    // An archive containing a directory entry throws, and the whole read fails.
                    Preconditions.checkState(!entry.isDirectory());
                    // remember names of all stream objects
                    names.add(fullPath);
                    // if not a metadata file...
                    if (!PathUtil.hasExtension(fullPath, FileType.XMC.getExtension())) {
                        // ... skip to next entry
                        continue;
                    }
                    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    final int chunkSize = 2048;
                    PathUtil.copyStream(zis, baos, chunkSize);
                    final byte[] bytes = baos.toByteArray();
                    // Each entry is buffered into memory first, so parsing cannot read past the
                    // current entry.
                    final MetaCompound mc = MetaCompoundRegistry.parse(new ByteArrayInputStream(bytes));
                    if (mc != null) {
                        // Compounds from an archive record the archive itself as their source.
                        tmp.put(mc, path);
                    }
                    else {
                        Log.log("WARNING: invalid metacompound: " + fullPath + "\n");
                        // Unlike a directory, one invalid entry in an archive fails the whole
                        // read.
                        ok = false;
                        break;
                    }
                }
                zis.close();
                // if not cancelled and this is the metacompounds archive...
                if (!cul0tCancelLatch.isTripped() && path.equals(AppPaths.getMetaCompoundsDir())) {
                    // double-check that all pre-installed metacompound structure files are present in the archive
                    Iterator iter = tmp.keySet().iterator();
                    while (iter.hasNext()) {
                        final MetaCompound mc = (MetaCompound) iter.next();
                        final Path sPath = Paths.get(mc.getStructureFile());
                        Preconditions.checkState(!sPath.isAbsolute());
                        Preconditions.checkState(names.contains(sPath.toString()),
                            "Missing structure for metacompound with ccid: " + mc.getCcid());
                    }
                }
            }
            catch (final Throwable e) {
                Log.logWithCause(new StringBuilder().append("WARNING: error encountered reading from: ").append(path).toString(),
                                 e);
                ok = false;
            }
        }

        // A failure or cancellation returns null, never a partial map.
        if (!ok || cul0tCancelLatch.isTripped()) {
            return null;
        }

        return tmp;
    }

    /** Reads a metacompound from the input stream. */
    private static final MetaCompound parse(final InputStream is) {
        Preconditions.checkNotNull(is);
        final MetaCompoundReader reader = new MetaCompoundReader();
        return (MetaCompound) reader.read(is);
    }

    /** @return the MetaCompound for the provided ccid, or {@link MetaCompound#UNKNOWN}
     * if there is none. */
    public static final synchronized MetaCompound get(final long ccid) {
        // Throws if initialize has not run. An unknown ccid returns UNKNOWN, not null.
        Preconditions.checkNotNull(byCcid, "MetaCompound has not been initialized!");
        MetaCompound mc = (MetaCompound) byCcid.get(ccid);
        return (mc == null) ? MetaCompound.UNKNOWN : mc;
    }

    /** @return the built-in MetaCompound for the provided ccid, or {@link MetaCompound#UNKNOWN}
     * if there is none. */
    public static final synchronized MetaCompound findBuiltIn(final long ccid) {
        Preconditions.checkNotNull(byCcid, "MetaCompound has not been initialized!");
        MetaCompound result = MetaCompound.UNKNOWN;
        // Linear scan of the built-in set; the first match wins.
        final Iterator iter = builtIn.iterator();
        while (iter.hasNext()) {
            MetaCompound mc = (MetaCompound) iter.next();
            if (mc.getCcid() == ccid) {
                result = mc;
                break;
            }
        }
        return result;
    }

    /** Returns the structure for the specified metacompound. */
    public static final Object loadStructure(final long ccid) {
        GraphicsThreads.checkGraphicsThread(false);
        Preconditions.checkArgument(ccid > 0L);
        MetaCompound mc = null;
        Path path = null;
        // Entry and source are read together under the lock so they belong to the same registry
        // state.
        synchronized (MetaCompoundRegistry.class) {
            // find metacompound and its source
            mc = (MetaCompound) byCcid.get(Long.valueOf(ccid));
            path = (Path) sourceFiles.get(Long.valueOf(ccid));
        }
        if (mc == null) {
            return "";
        }
        return MetaCompoundRegistry.readStructure(mc, path);
    }

    /**
     * Given a valid metacompound, and the path to an archive containing that
     * metacompound, returns the appropriate structure object.
     * @param mc  the metacompound
     * @param path  the archive or file the metacompound was read from
     * @return the SVG text or the raw bytes of the structure, or an empty string if it could not be read
     */
    public static final Object readStructure(final MetaCompound mc, final Path path) {
        Object result = null;
        // if valid structure file name...
        String sFile = mc.getStructureFile();
        // Identity comparison works only because create stores blank names as the interned ""
        // literal.
        if (sFile != "") {
            boolean svg = PathUtil.hasExtension(sFile, FileType.SVG.getExtension());
            // try to load the stucture file
            InputStream structureIS = null;
            try {
                // if the source is an archive, look for the structure entry in it
                if (path != null && !FileType.XMC.matches(path)) {
                    structureIS = new BufferedInputStream(Files.newInputStream(path));
                    final ZipSourceStream zipSourceStream = new ZipSourceStream(structureIS);
                    final ZipInputStream zis = new ZipInputStream(zipSourceStream);
                    ZipEntry e = null;
                    while ((e = zis.getNextEntry()) != null) {
                        final String entryName = e.getName();
                        if (entryName.equals(sFile)) {
                            // The zip stream is now positioned at the start of that entry's data.
                            structureIS = zis;
                            break;
                        }
                    }
                    if (e == null) {
                        zis.close();
                        structureIS = null;
                    }
                }
                // otherwise read the structure file from the file system
                else {
                    Path sPath = Paths.get(sFile);
                    // A relative structure path is resolved against the folder holding the source
                    // file.
                    if (path != null && !sPath.isAbsolute()) {
                        Preconditions.checkArgument(path != null);
                        sPath = path.getParent().resolve(sPath);
                    }
                    if (!Files.exists(sPath)) {
                        Log.log("WARNING: error loading structure file because it doesn't exist: \n   " + sPath);
                    }
                    else if (sPath.isAbsolute()) {
                        structureIS = new BufferedInputStream(Files.newInputStream(sPath));
                    }
                }
                if (structureIS != null) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    PathUtil.copyStream(structureIS, baos, 2048);
                    structureIS.close();
                    baos.close();
                    if (svg) {
                        // SVG is returned as UTF-8 text; any other format is returned as raw
                        // bytes.
                        result = baos.toString(StandardCharsets.UTF_8.name());
                    }
                    else {
                        result = baos.toByteArray();
                    }
                }
            }
            catch (final IOException e) {
                result = null;
                Log.logWithCause("WARNING: error encountered reading structure: ", e);
            }
        }
        // Failure yields "", never null.
        result = result == null ? "" : result;
        return result;
    }

    /** @return an immutable set of all available MetaCompounds. */
    public static final synchronized SortedSet getAll() {
        // Sorted by ccid, then name, as a read-only snapshot.
        return Collections.unmodifiableSortedSet(new TreeSet(byCcid.values()));
    }

    /**
     * Attempts to read the user override directory and update the MetaCompound set.
     * @param cancelLatch  a handle to determine if method should prematurely terminate
     */
    static final void loadUserCompounds(Latch cancelLatch) {
        GraphicsThreads.checkGraphicsThread(false);
        final Path mcPath = Paths.get(Prefs.getString("platform.refcards.override.location"));
        // A failed or cancelled read still updates with an empty map, which leaves only the
        // built-ins.
        Map tmp = MetaCompoundRegistry.readCompounds(mcPath, cancelLatch);
        if (tmp == null) {
            Log.log("WARNING: couldn't load user metacompounds from: " + mcPath);
            tmp = new HashMap();
        }
        // update internal data structures with the user compounds
        MetaCompoundRegistry.update(tmp);
    }

    /**
     * Adds a listener that will be notified whenever changes have been made to
     * the <code>MetaCompound</code> database.
     * @param listener  the listener that will be notified of metacompound changes
     */
    public static final void addListener(final MetaCompoundListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * Removes a listener that will be notified whenever changes have been made to
     * the <code>MetaCompound</code> database.
     * @param listener  the listener that will be notified of metacompound changes
     */
    public static final void removeListener(final MetaCompoundListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /** Updates the registry to contain the built-in and the given MCs. */
    private static final void update(final Map newMcs) {
        Preconditions.checkNotNull(newMcs);

        // remember original state to allow calculation of added/changed/removed later
        final Set oldKeys = new HashSet(byCcid.keySet());
        final Set oldValues = new HashSet(byCcid.values());

        // reset internal collections for updated state
        synchronized (MetaCompoundRegistry.class) {
            // Clear and refill happen under one lock, so get never sees a half-built registry.
            byCcid.clear();
            sourceFiles.clear();

            // first add built-in metacompounds to collections
            Iterator iter = builtIn.iterator();
            MetaCompound mc = null;
            while (iter.hasNext()) {
                mc = (MetaCompound) iter.next();
                byCcid.put(Long.valueOf(mc.getCcid()), mc);
                sourceFiles.put(Long.valueOf(mc.getCcid()), AppPaths.getMetaCompoundsDir());
            }

            // then add the given metacompounds to collection
            iter = newMcs.keySet().iterator();
            while (iter.hasNext()) {
                mc = (MetaCompound) iter.next();
                byCcid.put(Long.valueOf(mc.getCcid()), mc);
                sourceFiles.put(Long.valueOf(mc.getCcid()), newMcs.get(mc));
            }
        }

        // compute sets to fire event to listeners
        final Set newValues = new HashSet(byCcid.values());
        final Set newKeys = byCcid.keySet();
        final Set added = new HashSet();
        final Set updated = new HashSet();
        final Set removed = new HashSet();
        // Any compound not equal to an old one counts as added; the ones whose ccid existed before
        // are moved to updated below.
        added.addAll(Sets.difference(newValues, oldValues));
        // A removed compound's ccid no longer exists at all; a replaced one shows up only as
        // updated.
        removed.addAll(Sets.filter(Sets.difference(oldValues, newValues), new Predicate() {
            public boolean isRemoved(final MetaCompound mc) {
                return !newKeys.contains(Long.valueOf(mc.getCcid()));
            }

            public boolean apply(final Object obj) {
                return isRemoved((MetaCompound) obj);
            }
        }));
        updated.addAll(Sets.filter(added, new Predicate() {
            public boolean isUpdated(final MetaCompound mc) {
                return oldKeys.contains(Long.valueOf(mc.getCcid()));
            }

            public boolean apply(final Object obj) {
                return isUpdated((MetaCompound) obj);
            }
        }));
        added.removeAll(updated);

        // fire change event if necessary
        if (!added.isEmpty() || !updated.isEmpty() || !removed.isEmpty()) {
            notifyListeners(added, updated, removed);
        }
    }

    /** Notifies registry listeners of potential metacompound changes. */
    private static final void notifyListeners(final Set added, final Set updated, final Set removed) {
        // Listeners always run on the graphics thread, after this method has returned.
        GraphicsThreads.runOnGraphicsThread(new Runnable() {
            @Override
            public void run() {
                Iterator iter = listeners.iterator();
                while (iter.hasNext()) {
                    final MetaCompoundListener l = (MetaCompoundListener) iter.next();
                    l.onChange(added == null ? new HashSet() : added, updated == null ? new HashSet() : updated,
                        removed == null ? new HashSet() : removed);
                }
            }
        });
    }

    /** A set of built-in metacompounds. */
    private static Set builtIn = null;

    /** Map consisting of {Long, MetaCompound}; where the {Long} is the CCMA compound id. */
    private static Map byCcid = null;

    /** Map consisting of {Long, Path}; where Long is the CCMA compound id and Path is a reference
     * to the file or archive containing the MetaCompound. */
    private static Map sourceFiles = null;

    /** A set of listeners to be notified when the metacompounds change. */
    private static final Set listeners = new HashSet();
}
