package bratenia.ccma.compoundset.store;

import bratenia.ccma.application.AppPaths;
import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.pack.PackDetails;
import bratenia.ccma.pack.PackFiles;
import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.util.Strings;
import bratenia.util.command.GraphicsResultTask;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.file.PathUtil;
import bratenia.util.log.Log;
import bratenia.util.ratio.Latch;
import bratenia.util.ratio.Ratio;
import bratenia.util.ratio.ScaledRatio;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.BiMap;
import com.google.common.collect.Collections2;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Sets;

import lombok.SneakyThrows;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

public final class ReferenceUuids {

    /**
     * A sealed reference packfile found in the packs directory.
     */
    public static final class PackfileEntry implements Comparable<Object> {

        /**
         * Reading the pack must happen off the graphics thread. Checked IOExceptions are thrown
         * unchecked here, and the directory scan logs and skips such a bad file.
         */
        @SneakyThrows
        private PackfileEntry(final Path path) {
            Preconditions.checkNotNull(path);
            GraphicsThreads.checkGraphicsThread(false);

            PackDetails d = PackFiles.readPack(path);
            if ((d == null) || Strings.isBlank(d.getName())) {
                throw new IOException("Attempted to read unamed or corrupt reference packfile: " + path);
            }

            this.path = path;
            this.title = d.getName();
            this.uuid = d.getSeal();
            if (uuid == null) {
                throw new IllegalStateException("Attempted to read an unsealed reference packfile: " + path);
            }

            try {
                // The file's base name must be the frequency as a plain integer, for example a
                // file named 600 gives frequency 600.
                this.frequency = Integer.parseInt(PathUtil.getBaseName(path).toString());
            } catch (final NumberFormatException x) {
                throw new IOException("Attempted to read improperly named reference packfile: " + path, x);
            }
        }

        @Override
        public boolean equals(final Object o) {
            return (o instanceof PackfileEntry) && this.path.equals(((PackfileEntry)o).path);
        }

        @Override
        public int hashCode() {
            return this.path.hashCode();
        }

        /**
         * Entries are ordered by frequency, and equal frequencies are ordered by path. This is
         * consistent with equals, which compares by path.
         */
        public int compareByFrequency(final PackfileEntry o) {
            int c = Integer.compare(this.frequency, o.frequency);
            if (c == 0) {
                c = this.path.compareTo(o.path);
            }
            return c;
        }

        @Override
        public int compareTo(final Object o) {
            return compareByFrequency((PackfileEntry)o);
        }

        public final Path path;
        public final int frequency;
        public final String title;
        public final UUID uuid;
    }

    /**
     * Finds the current UUID for a possibly legacy UUID.
     * If a mapping exists for the given UUID, that mapping will be returned,
     * otherwise the given UUID will simply be returned back.
     *
     * @param uuid  a possibly legacy UUID
     * @return  the current (non-legacy) replacement for the given uuid, possibly
     *          the same as the given uuid when no replacement exists
     */
    public static UUID toCurrentUuid(final UUID uuid) {
        Preconditions.checkNotNull(uuid);
        GraphicsThreads.checkGraphicsThread(false);

        // Both maps are loaded together, so a non-null narrow map implies the wide map is also
        // set. A failed load throws once and leaves both maps empty from then on.
        if (narrowUuids == null) {
            loadLegacyMaps();
        }

        UUID currUuid = uuid;
        // The narrow mapping is checked first, so a UUID present in both maps resolves through the
        // narrow one.
        if (narrowUuids.containsKey(uuid)) {
            currUuid = (UUID)narrowUuids.get(uuid);
        } else if (wideUuids.containsKey(uuid)) {
            currUuid = (UUID)wideUuids.get(uuid);
        }

        return currUuid;
    }

    /**
     * Finds the legacy UUID that was replaced by a current UUID, using either
     * the 'narrow' or the 'wide' legacy mapping.
     * If a mapping exists for the given UUID, that mapping will be returned,
     * otherwise the given UUID will simply be returned back unchanged.
     *
     * @param currUUID   the current (non-legacy) UUID
     * @param narrow    if true, the mapping from the 'narrow' legacy UUIDs
     *                  will be used, otherwise the mapping from the 'wide'
     *                  legacy UUIDs will be used
     * @return  a legacy UUID that maps back to the given UUID, possibly
     *          the same as the given uuid when no replacement exists
     */
    public static UUID mapLegacyUuid(final UUID currUUID, final boolean narrow) {
        Preconditions.checkNotNull(currUUID);
        GraphicsThreads.checkGraphicsThread(false);

        if (narrowUuids == null) {
            loadLegacyMaps();
        }

        UUID mappedUuid = currUUID;
        if (narrow) {
            // The inverse lookup works because each map is a BiMap, where values are unique as
            // well as keys.
            UUID uuid = (UUID)narrowUuids.inverse().get(currUUID);
            if (uuid != null) {
                mappedUuid = uuid;
            }
        } else {
            UUID uuid = (UUID)wideUuids.inverse().get(currUUID);
            if (uuid != null) {
                mappedUuid = uuid;
            }
        }

        return mappedUuid;
    }

    private static void loadLegacyMaps() {
        final String narrowPath = "/other/legacyUUIDs-6to8.tsv";
        final String widePath = "/other/legacyUUIDs-4to9.tsv";

        if (narrowUuids == null) {
            final URL url = UiHelper.resolveUrl(narrowPath);
            narrowUuids = readUuidMap(url);
        }

        if (wideUuids == null) {
            final URL url = UiHelper.resolveUrl(widePath);
            wideUuids = readUuidMap(url);
        }

        // Both maps are replaced with empty maps before the exception is thrown, so later calls do
        // not retry the load and see no mappings. If both reads failed, only the 'wide' message is
        // reported.
        Exception ex = null;
        if (narrowUuids == null) {
            narrowUuids = ImmutableBiMap.of();
            ex = new IllegalStateException("couldn't read 'narrow' legacy UUIDs");
        }
        if (wideUuids == null) {
            wideUuids = ImmutableBiMap.of();
            ex = new IllegalStateException("couldn't read 'wide' legacy UUIDs");
        }
        if (ex != null) {
            throw  (IllegalStateException)ex;
        }
    }

    @SuppressWarnings("unchecked")
    private static BiMap readUuidMap(final URL url) {
        ImmutableBiMap readMap = null;
        if (url != null) {
            try (final InputStream is = url.openStream();
                 final Reader reader = new InputStreamReader(is);
                 final BufferedReader br = new BufferedReader(reader)) {

                final BiMap map = HashBiMap.create(400);
                // The loop ends at end of stream.
                String line;
                while ((line = br.readLine()) != null) {
                    // Blank lines and lines starting with // are treated as comments. Each other
                    // line must hold at least two whitespace-separated UUIDs, and only the first
                    // two are used.
                    if (Strings.isBlank(line) || line.trim().startsWith("//")) {
                        continue;
                    }

                    String[] ids = line.split("\\s+");
                    UUID key = UUID.fromString(ids[0]);
                    UUID val = UUID.fromString(ids[1]);
                    // A duplicate key is reported as an IOException. A duplicate value makes the
                    // BiMap throw instead. Either way the catch below logs it and the method
                    // returns null.
                    if (map.containsKey(key)) {
                        throw new IOException("map contains duplicate key!");
                    }
                    map.put(key, val);
                }
                // Any failure inside the try returns null instead of a partial map.
                readMap = ImmutableBiMap.copyOf(map);
            } catch (Throwable t) {
                Log.logException(t);
            }
        }

        return readMap;
    }

    /**
     * Calculates the UUID for an entire compound set by
     * finding all compound keys in compound library that
     * are also in that compound set and then making a
     * "digest UUID" of all those keys.
     *
     * @param refSet compound set to calculate UUID for
     * @return unique UUID calculated from compound set or
     *         null if UUID can't be calculated
     */
    public static UUID uuidOfRecord(final CompoundSet refSet) {
        // The library index is queried on the graphics thread, while the digest is computed on the
        // calling thread.
        final Set<CompoundKey> uuidKeys = (new GraphicsResultTask<Set<CompoundKey>>() {

            @Override
            public Set<CompoundKey> compute() {
                return CompoundLibrary.getIndex().findCompounds(refSet, true);
            }
        }.computeOnGraphicsThread());

        UUID uuid = null;
        if ((uuidKeys != null) && !uuidKeys.isEmpty()) {
            uuid = digestUuid(uuidKeys);
        }
        return uuid;
    }

    /**
     * Finds the UUID for a given packfile.
     * This UUID will either be the explicit seal of the packfile,
     * a digest UUID created from the packfile's mappings,
     * or a digest UUID created from the packfile's entries.
     *
     * @param packfile a reference to a valid packfile
     * @return A valid UUID or <code>null</code> if no UUID can be
     *         created because the packfile has no entries
     */
    public static UUID uuidOfPackfile(final Path packfile) {
        PackDetails d = PackFiles.readPack(packfile);

        UUID uuid = null;
        if (d.getSeal() != null) {
            uuid = d.getSeal();
        } else if (!d.getMappings().isEmpty()) {
            uuid = digestUuid(d.getMappings().keySet());
        } else {
            Set<Compound> entries = PackFiles.collectEntries(packfile);
            if ((entries != null) && !entries.isEmpty()) {
                Collection<CompoundKey> keys = Collections2.transform(entries, new Function<Compound,CompoundKey>() {
                    @Override
                    public CompoundKey apply(final Compound input) {
                        return input.getKey();
                    }
                });
                uuid = digestUuid(keys);
            }
        }

        return uuid;
    }

    /**
     * Creates a "digest UUID" for the given collection of compound keys.
     * Very much like a checksum, a 'digest UUID' is a representation for
     * some larger set of data.
     * The collection of compound keys is sorted and then each key is
     * accumulated in to a running digest (MD5). The resulting 16-byte
     * hash is the basis for the returned UUID.
     *
     * @param keys  a reference the collection of keys to digest
     * @return  a UUID based on a hash of the given keys
     */
    public static UUID digestUuid(final Collection<CompoundKey> keys) {
        Preconditions.checkNotNull(keys);
        // An empty collection is rejected, so callers check for emptiness before calling and
        // return null instead.
        Preconditions.checkArgument(keys.size() > 0);

        // Sorting first makes the digest independent of the input's iteration order, and the set
        // also drops duplicate keys. The same keys given in any order, or repeated, therefore
        // produce the same UUID.
        final SortedSet<CompoundKey> uintKeys = Sets.newTreeSet(keys);

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");

            // Each key is written as 24 bytes: the id's high and low 64 bits, then the time, all
            // big-endian. Changing the width, order or byte order changes every digest UUID and
            // breaks matching against UUIDs recorded earlier.
            final ByteBuffer buffer = ByteBuffer.allocate(24);
            buffer.order(ByteOrder.BIG_ENDIAN);
            for (final CompoundKey ck : uintKeys) {
                // The position is reset before each key so the three longs overwrite the previous
                // key's bytes. The second reset exposes all 24 bytes to update, which consumes the
                // buffer up to its limit.
                buffer.position(0);
                buffer.putLong(ck.getId().getMostSignificantBits());
                buffer.putLong(ck.getId().getLeastSignificantBits());
                buffer.putLong(ck.getTime());
                buffer.position(0);
                digest.update(buffer);
            }

            ByteBuffer hash = ByteBuffer.wrap(digest.digest());
            assert (hash.remaining() == 16);
            // The 16-byte MD5 hash splits into two big-endian longs, which become the most and
            // least significant halves of the UUID.
            final UUID uuid = new UUID(hash.getLong(), hash.getLong());
            return uuid;
        } catch (final NoSuchAlgorithmException x) {
            throw new IllegalStateException("missing digest algorithm", x);
        }
    }

    public static String describeRefComps(final int frequency, final Integer majorVersion) {
        final String versionStr = (majorVersion == null) ? CommonMessages.libraryUtilsRefSetUnknownVerString$ : majorVersion.toString();
        return CommonMessages.printf(CommonMessages.libraryUtilsRefCompsName$, BuildInfo.getCompanyName(),
                                     frequency, versionStr);
    }

    /**
     * Checks if a frequency is supported by the reference packs and thus
     * by this application, i.e. if its rounded value is one of the
     * installable versions.
     *
     * @param frequency a rough frequency
     * @return true if the given frequency is supported, false otherwise
     */
    public static boolean hasVersion(final double frequency) {
        return null == missingVersionFor(frequency);
    }

    /**
     * Rounds the given frequency to the nearest ten and checks it against
     * the installable versions.
     *
     * @param frequency a 'rough' frequency such as 598 or 803
     * @return          the rounded frequency if it is not among the
     *                  installable versions, or null if it is
     */
    private static Integer missingVersionFor(final double frequency) {
        // Rounds to the nearest ten, so 598 becomes 600 and 803 becomes 800. An exact half rounds
        // up, so 605 becomes 610.
        Integer freq = (int) (Math.round(frequency / 10.0) * 10.0);

        final SortedSet<Integer> versions = listVersions(true);
        if (versions.contains(freq)) {
            freq = null;
        }
        return freq;
    }

    /**
     * Checks if references comps of the given frequencies are supported.
     *
     * @param frequencies   a list of frequencies to check for
     * @return  a boolean indicating if all frequencies are supported or not
     */
    public static boolean isSupported(final Integer... frequencies) {
        GraphicsThreads.checkGraphicsThread(false);

        Boolean okay = true;

        Set<Integer> freqSet;
        // With no frequencies given, every installable version is checked.
        if ((frequencies == null) || (frequencies.length == 0)) {
            freqSet = ReferenceUuids.listVersions(true);
        }
        else {
            freqSet = Sets.newHashSet(frequencies);
        }

        // Null entries in the given frequencies are skipped rather than failing the check.
        for (final Integer frequency : freqSet) {
            if (frequency == null) {
                continue;
            }

            /* Calculate the UUID for the current frequency given
             * and make sure it is supported.
             */
            Set<CompoundKey> uuidKeys = ReferenceUuids.uuidsForVersion(frequency);
            // When the library has no compounds for this frequency, no UUID is checked and okay
            // keeps its value from the previous frequency.
            if (!uuidKeys.isEmpty()) {
                final UUID currUuid = ReferenceUuids.digestUuid(uuidKeys);
                if (currUuid != null) {
                    Revision rev = Revision.forId(currUuid);
                    // A frequency is supported only when its digest UUID is a known revision with
                    // a major version of 8 or higher.
                    okay = (rev != null) && (rev.getMajor() >= 8);
                }
            }

            /* Break out of the check loop if any frequency is not supported
             * since the entire set of frequencies cannot be supported if the
             * Boolean flag is <code>false</code>.
             * If the boolean flag is <code>true</code>, it means we haven't
             * encountered an un-supported frequency yet.
             */
            if (!okay) {
                break;
            }
        }

        return okay;
    }

    /**
     * Adds reference pack to the library if one in the supported
     * sets for the given frequency isn't already present.
     * If adding a missing frequency fails, an error is logged.
     *
     * @param frequency an arbitrary frequency approximating the real frequency
     * @param cancel    an optional latch to signal an early cancel or user break
     * @param progress  an optional progress monitor
     * @return true if adding succeeds or is not needed, otherwise false
     *         if adding the pack fails
     */
    public static boolean addVersion(
        final double frequency,
        final Latch cancel,
        final Ratio progress
    ) {
        GraphicsThreads.checkGraphicsThread(false);

        Latch tripwire = (cancel == null) ? Latch.NEVER : cancel;
        Ratio monitor = (progress == null) ? Ratio.ZERO : progress;
        boolean okay = true;

        /* If the frequency given isn't supported and a packfile exists
         * for it, add that pack to the library.
         */
        Integer missingFreq = missingVersionFor(frequency);
        boolean packMissing = false;
        if (missingFreq != null) {
            // A pack is added only when the rounded frequency is not installable and a packfile
            // with exactly that frequency exists. Otherwise the method returns true without doing
            // anything.
            for (final PackfileEntry entry : getPackfiles()) {
                if (entry.frequency == missingFreq) {
                    packMissing = true;
                    break;
                }
            }
        }
        if (packMissing && (missingFreq != null)) {
            final Set<Integer> missingComps = ImmutableSet.of(missingFreq);
            okay = addPackfiles(tripwire, monitor, missingComps);
            if (!okay) {
                Log.log("Error adding reference comps for: " + missingFreq);
            }
        }

        return okay;
    }

    /**
     * Adds reference packs to the library that match the given frequencies.
     *
     * @param cancel        an optional latch to signal an early cancel or user break
     * @param progress      an optional progress monitor
     * @param refFrequencies    a list of frequencies to check for
     * @return  a status indicating if all frequencies could be added
     *          or not
     */
    public static boolean addPackfiles(
        final Latch cancel,
        final Ratio progress,
        final Set<Integer> refFrequencies
    ) {
        GraphicsThreads.checkGraphicsThread(false);

        final Latch tripwire = (cancel == null) ? Latch.NEVER : cancel;
        final Ratio monitor = (progress == null) ? Ratio.ZERO : progress;
        boolean okay = true;

        Set<Integer> freqsToAdd = refFrequencies;
        if ((freqsToAdd == null) || (freqsToAdd.size() == 0)) {
            // Default to all installable versions.
            freqsToAdd = ReferenceUuids.listVersions(true);
        }

        @SuppressWarnings("unchecked")
        Collection<PackfileEntry> entries = Collections2.transform(freqsToAdd, new Function<Integer,PackfileEntry>() {
            @Override
            public PackfileEntry apply(final Integer frequency) {
                PackfileEntry fileMatch = null;
                for (final PackfileEntry entry : getPackfiles()) {
                    if (entry.frequency == frequency) {
                        fileMatch = entry;
                        break;
                    }
                }

                return fileMatch;
            }
        });

        /* Short-circuit the function if it isn't possible to continue because
         * one or more of the packfiles for the given frequencies can't be found.
         */
        if (entries.contains(null)) {
            Log.log("ERROR: missing some packfiles");
            okay = false;
        }

        if (okay && !entries.isEmpty()) {
            /* Replace the reference compounds of each pack in the library,
             * logging an error if removing or importing fails.
             */
            final CompoundLibrary library = CompoundLibrary.getInstance();
            // Each pack gets an equal share of the progress, for example 0.25 each for four packs.
            final double advance = 1.0 / entries.size();

            okay = library.runPerformable(new CompoundLibrary.Performable() { @Override
            public boolean perform() {
                boolean passed = true;

                for (final PackfileEntry entry : entries) {
                    int freq = entry.frequency;

                    /* Attempt to remove any existing compounds of the same frequency.
                     */
                    for (final CompoundKey ck : uuidsForVersion(freq)) {
                        passed = library.removeCompound(ck, null);
                        if (!passed) {
                            Log.log("ERROR: can't delete " + ck);
                            break;
                        }
                    }

                    if (passed) {
                        final ScaledRatio firedRatio = new ScaledRatio(monitor, advance);
                        final int[] errCodes = new PackImporter().importFiles(
                            ImmutableSet.of(entry.path),
                            tripwire,
                            firedRatio);
                        // A null result or -1 in the first error code is treated as an import
                        // failure.
                        if ((errCodes == null) || (errCodes[0] == -1)) {
                            passed = false;
                            Log.log("ERROR: can't import " + freq + " MHz pack");
                        }
                    }

                    if (!passed || tripwire.isTripped()) {
                        break;
                    }
                }

                // On failure or cancel, markDone is called before returning.
                if (!passed || tripwire.isTripped()) {
                    markDone();
                }

                return passed;
            }
            }, true);
        }

        return okay;
    }

    public static Set<CompoundKey> uuidsForVersion(final int frequency) {

        return new GraphicsResultTask<Set<CompoundKey>>() {
            @Override
            public Set<CompoundKey> compute() {
                final CompoundIndex index = CompoundLibrary.getIndex();
                final CompoundSet resultSet = CompoundLibrary.getCompoundSets().getSetById(frequency);
                // A frequency with no compound set yields an empty, mutable set.
                return (resultSet == null) ? new HashSet<CompoundKey>() : index.findCompounds(resultSet, false);
            }
        }.computeOnGraphicsThread();
    }

    /**
     * Obtains a list of packs supporting instruments and their reference
     * set of compounds.
     *
     * @return a non-<code>null</code> sorted set
     */
    public static SortedSet<PackfileEntry> getPackfiles() {
        GraphicsThreads.checkGraphicsThread(false);

        // The packs directory is scanned only once, and the result is cached as an immutable set.
        // Packs added to the directory later are not seen by this method.
        if (packfiles == null) {
            final SortedSet<PackfileEntry> found = new TreeSet<>();
            final java.nio.file.Path packsDir = AppPaths.getPacksDir();
            if (Files.exists(packsDir) && Files.isDirectory(packsDir)) {
                try (final DirectoryStream<java.nio.file.Path> packFilesStream =
                         Files.newDirectoryStream(packsDir))
                {
                    for (final java.nio.file.Path path : packFilesStream) {
                        if (Files.isRegularFile(path)) {
                            try {
                                found.add(new PackfileEntry(path));
                            } catch (final Exception x) {
                                Log.logWithCause("Skipping unreadable pack file: " + path, x);
                            }
                        }
                    }
                } catch (final IOException x) {
                    Log.logWithCause("Error encountered retrieving pack files!", x);
                }
            }

            packfiles = ImmutableSortedSet.copyOf(found);
        }

        return packfiles;
    }

    /**
     * Obtains a list of 'majors' sizes of compound sets in the reference
     * set of compounds.
     *
     * @param installableOnly true if only installable sizes should be
     *                        returned, false for all sizes
     * @return a sorted set of sizes, possibly empty
     */
    public static SortedSet<Integer> listVersions(final boolean installableOnly) {
        return new GraphicsResultTask<SortedSet<Integer>>() {
            @Override
            protected SortedSet<Integer> compute() {
                return CompoundLibrary.getIndex().getSizes(installableOnly);
            }
        }.computeOnGraphicsThread();
    }

    public static List<java.nio.file.Path> listVersionDirs(final java.nio.file.Path dataDir) {
        Preconditions.checkNotNull(dataDir);
        final List<java.nio.file.Path> dirs = new LinkedList<>();

        if (Files.exists(dataDir) && Files.isDirectory(dataDir)) {
            try (final DirectoryStream<java.nio.file.Path> dirStream = Files.newDirectoryStream(dataDir)) {
                for (java.nio.file.Path path : dirStream) {
                    final String baseName = PathUtil.getBaseName(path).toString();
                    try {
                        int version = Integer.parseInt(baseName);
                        String versionStr = Integer.toString(version);
                        // Only names that are an integer's canonical form are accepted, so 600 is
                        // accepted while 0600 and +600 are rejected.
                        if (versionStr.equals(baseName)) {
                            dirs.add(dataDir.resolve(versionStr));
                        }
                    } catch (final NumberFormatException x) {
                        // ignore
                    }
                }
            } catch (final Throwable t) {
                Log.logWithCause("Error occured while reading dir: " + dataDir, t);
                // Any error while reading the directory gives an empty list rather than a partial
                // one.
                dirs.clear();
            }
        }
        return dirs;
    }

    private static SortedSet<PackfileEntry> packfiles = null;

    private static BiMap<UUID, UUID> narrowUuids = null;
    private static BiMap<UUID, UUID> wideUuids = null;
}
