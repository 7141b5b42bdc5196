package bratenia.ccma.pack;

import bratenia.ccma.compounds.CompoundsHandler;
import bratenia.ccma.packdetails.PackDetailsHandler;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.ui.FileType;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.file.PathUtil;
import bratenia.util.log.Log;
import bratenia.util.output.MarkedOutputStream;
import bratenia.util.output.XmlWriter;
import bratenia.util.output.ZipArchive;
import bratenia.util.ratio.BoundedCounter;
import bratenia.util.ratio.Latch;
import bratenia.util.ratio.Ratio;

import com.google.common.base.Preconditions;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Contains helper types and methods for dealing with pack files.
 *
 * @see #readPack
 * @see #collectEntries
 * @see #openPackIterator
 * @see #writePack
 */
public final class PackFiles {

    private static final String PACK_DETAILS_FILENAME = "details.xml";

    /**
     * Reads a newly-hydrated PackDetails from the provided path. If the operation fails due to I/O error or an invalid
     * filetype, null is returned.
     *
     * @param path the path of the pack file to read.
     *
     * @return A newly-hydrated PackDetails from the provided path. If the operation fails due to I/O error or an
     *      invalid filetype, null is returned.
     * @see PackDetails
     */
    public static PackDetails readPack(final Path path) {
        PackDetails packDetails = null;
        try (ZipArchive packFile = new ZipArchive(path)) {
            PackDetailsHandler handler = new PackDetailsHandler();
            // A pack without a details entry still opens; its name is then taken from the file
            // name.
            ZipEntry entry = packFile.findEntry(PACK_DETAILS_FILENAME);
            if (entry != null) {
                InputStream entryStream = packFile.getInputStream(entry);
                packDetails = handler.parse(entryStream);
            }
            else {
                // No details entry: the pack is named after its file, without the extension.
                Path fileName = PathUtil.getBaseName(path);
                String extension = PathUtil.getExtension(fileName);
                fileName = PathUtil.changeExtension(fileName, null, extension);
                String name = fileName.toString();
                packDetails = new PackDetails(name);
            }

            // Details with no listed entries fall back to scanning the archive for compound files.
            // If none are found, the file is not treated as a pack.
            if (packDetails != null && packDetails.getEntryCount() == 0) {
                final String ext = FileType.XCPD.getExtension();
                final Set<String> entries = new TreeSet<>();
                for (final ZipEntry ze : java.util.Collections.list(packFile.entries())) {
                    final String fileName = ze.getName();
                    if (!ze.isDirectory() && PathUtil.hasExtension(fileName, ext)) {
                        entries.add(fileName);
                    }
                }
                if (entries.isEmpty()) {
                    packDetails = null; // clear
                }
                else {
                    packDetails = new PackDetails(packDetails.getName(), entries);
                }
            }
        }
        catch (final Throwable ex) {
            Log.logWithCause("ERROR while reading " + path.toString(), ex);
            packDetails = null;
        }
        return packDetails;
    }

    /**
     * Helper method to retrieve all entries from a given pack file. This file does not have to be presently open.
     *
     * @param path the path of the pack file whose compounds are of interest to the caller.
     *
     * @return the set of Compounds contained in the pack file, if any, or null if the file was unparseable.
     */
    public static Set<Compound> collectEntries(final Path path) {
        Set<Compound> compounds = new HashSet<>();
        final PackIterator entries = openPackIterator(path);
        // Stops early if the iterator marks itself done, which happens after an unparseable entry.
        while (entries != null && !entries.isDone() && entries.hasNext()) {
            Compound c = entries.next();
            if (c != null) {
                compounds.add(c);
            }
        }
        // A done iterator here means reading stopped on an error, so the partial set is dropped
        // and null returned. A clean finish only closes the streams and leaves done false.
        if (entries == null || entries.done) {
            compounds = null;
        }
        return compounds;
    }

    /**
     * Creates a new Pack file matching the filename provided. If the destination exists, its contents are replaced.
     *
     * @param path destination path, at which the new Pack file will be written.
     * @param name the human-readable name of the pack.
     * @param compoundIter an Iterable of 1 or more Compounds; compounds whose key was already written are skipped.
     * @param size the number of compounds in compoundIter; useful for progress dialogs.
     * @param markSealed true to seal the pack (the seal is derived from the keys of the written compounds) and to mark
     *        the output stream.
     * @param token a Latch; trip it to stop whatever the process is doing. If null, a non-trippable Latch is
     *        used instead.
     * @param prog a Ratio to be advised as the file is written; useful for progress dialogs. May be null.
     *
     * @return true if the file was written completely; false if an error occurred or the write was cancelled, in which
     *      case the file is deleted.
     */
    public static boolean writePack(final Path path, final String name, final Iterable<Compound> compoundIter,
        final int size, final boolean markSealed, final Latch token, final Ratio prog) {
        Iterator<Compound> compounds = compoundIter.iterator();
        Preconditions.checkNotNull(path);
        Preconditions.checkNotNull(name);
        Preconditions.checkNotNull(compoundIter);
        // The iterator is taken before the null checks, so a null compoundIter fails here with a
        // NullPointerException rather than in the precondition.
        Preconditions.checkArgument(compounds.hasNext());
        Preconditions.checkArgument(size > 0);
        GraphicsThreads.checkGraphicsThread(false);

        boolean succeeded = true;

        /**
         * Protect against null Latches and Ratios simply by substituting sane defaults.
         */
        final Ratio progress = (prog == null) ? Ratio.ZERO : prog;
        final Latch cancelToken = (token == null) ? Latch.NEVER : token;
        // One step per compound plus one for the details entry, e.g. size 10 gives 11 steps.
        final BoundedCounter counter = new BoundedCounter(progress, size + 1);

        try (OutputStream outStream = Files.newOutputStream(path)) {
            try (BufferedOutputStream fileStream = new BufferedOutputStream(outStream)) {
                // The streams are nested so that closing the zip stream flushes and closes each
                // layer in turn, down to the file.
                try (MarkedOutputStream mos = new MarkedOutputStream(fileStream, markSealed)) {
                    try (final ZipOutputStream stream = new ZipOutputStream(mos)) {
                        stream.setLevel(Deflater.BEST_SPEED);

                        BiMap<CompoundKey, String> mappings = HashBiMap.create();
                        // This is a live view of the mapping's values, so uniqueName always sees
                        // every entry name used so far.
                        Set<String> usedFilenames = mappings.values(); // auto-updated
                        CompoundsHandler compoundHandler = new CompoundsHandler();

                        while (succeeded && !cancelToken.isTripped() && compounds.hasNext()) {
                            Compound c = compounds.next();
                            if (c == null) { // a null compound fails the write
                                succeeded = false;
                                continue;
                            }
                            // A compound whose key was already written is skipped, so duplicates
                            // neither add an entry nor advance the progress counter.
                            if (mappings.containsKey(c.getKey())) {
                                continue;
                            }

                            String entryName = PathUtil.uniqueName(PathUtil.changeExtension(
                                    PathUtil.sanitizeFileName(c.getName(), '_'), FileType.XCPD.getExtension()),
                                usedFilenames);

                            ZipEntry entry = new ZipEntry(entryName);
                            stream.putNextEntry(entry);
                            // A failed write keeps the entry but ends the loop, and the file is
                            // then deleted below.
                            succeeded &= compoundHandler.write(c, stream);
                            counter.increment();
                            mappings.put(c.getKey(), entryName);
                        }

                        // The details entry is written last and only on success. Its seal
                        // therefore covers exactly the keys written.
                        if (succeeded && !cancelToken.isTripped()) {
                            try (ByteArrayOutputStream detailsStream = new ByteArrayOutputStream();
                                XmlWriter w = XmlWriter.create(detailsStream)) {
                                PackDetails details = new PackDetails(name, markSealed, mappings);
                                ZipEntry entry = new ZipEntry(PACK_DETAILS_FILENAME);

                                stream.putNextEntry(entry);
                                new PackDetailsHandler().write(w, details);
                                w.flush();
                                PathUtil.copyStream(new ByteArrayInputStream(detailsStream.toByteArray()), stream,
                                    2048);

                                counter.increment();
                            }
                        }
                    }
                }
            }
        }
        catch (final Exception ex) {
            Log.logWithCause("ERROR: unable to write pack file.", ex);
            succeeded = false;
        }

        // Cancellation or any failure deletes the file and returns false.
        if (!succeeded || cancelToken.isTripped()) {
            PathUtil.deleteFile(path);
            succeeded = false;
        }

        return succeeded;
    }

    /**
     * Creates a new PackIterator for the pack file whose contents are to be iterated over.
     *
     * @param path the path to the pack file.
     *
     * @return a PackIterator if the provided file can be opened and holds at least one compound entry, or null
     *      otherwise.
     */
    public static PackIterator openPackIterator(final Path path) {
        PackIterator result = new PackIterator(path);
        // A pack that fails to open or has no compound entries gives null, never a done iterator.
        result = result.done ? null : result;
        return result;
    }

    /**
     * A non-threadsafe iterator that vends, one-by-one, a Pack file's Compounds.
     */
    public static class PackIterator {
        private ZipArchive zipFile;
        private ZipInputStream zipStream;
        private ZipEntry currentEntry;
        private boolean done;

        private PackIterator(final Path path) {
            GraphicsThreads.checkGraphicsThread(false);
            Preconditions.checkNotNull(path);
            try {
                zipFile = new ZipArchive(path);
                zipStream = zipFile.openZipStream();
                // The first compound entry is found ahead of time, so hasNext can answer without
                // reading.
                currentEntry = advanceEntry();
                this.done = (currentEntry == null);
            }
            catch (final Throwable e) {
                Log.logWithCause("ERROR in PackIterator: ", e);
                close();
                done = true;
            }
        }

        @Override
        protected void finalize() throws Throwable {
            // This closes the streams if the caller abandons iteration before the end.
            close();
            super.finalize();
        }

        public boolean hasNext() {
            GraphicsThreads.checkGraphicsThread(false);
            return (!done && (currentEntry != null));
        }

        public Compound next() {
            GraphicsThreads.checkGraphicsThread(false);
            Compound compound = null;
            if (!hasNext() || done) {
                throw new NoSuchElementException();
            }

            // When next() is called, currentEntry points to something un-parsed.
            // After the read attempt, currentEntry will point to the next ZipEntry.
            // If there was a failure, currentEntry is null and done is set.
            compound = new CompoundsHandler<Compound>().read(zipStream);
            if (compound == null) {
                Log.log("ERROR: couldn't parse packfile entry: " + currentEntry);
                close();
                done = true;
            }
            else {
                // After a successful parse the stream moves to the next compound entry. At the end
                // the streams are closed but done stays false, which is how collectEntries tells a
                // clean finish from an error.
                currentEntry = advanceEntry();
                if (currentEntry == null) {
                    close();
                }
            }
            return compound;
        }

        public boolean isDone() {
            return done;
        }

        private ZipEntry advanceEntry() {
            ZipEntry entry = null;
            // Find the next xcpd file:
            try {
                // Entries whose extension is not the compound file type, such as the details
                // entry, are skipped.
                while (!done && ((entry = zipStream.getNextEntry()) != null) &&
                    !PathUtil.getExtension(entry.getName()).equals(FileType.XCPD.getExtension())) {
                    ; // Do nothing here.
                }
            }
            catch (final Throwable ex) {
                Log.log("ERROR in PackIterator");
                // A read error closes the streams and returns null, which next treats as the end
                // of the pack.
                close();
                entry = null;
            }
            return entry;
        }

        private void close() {
            try {
                if (zipStream != null) {
                    zipStream.close();
                }
                if (zipFile != null) {
                    zipFile.close();
                }
                // Clearing currentEntry makes hasNext return false after any close.
                currentEntry = null;
            }
            catch (final Throwable ex) {
                Log.logException(ex);
            }
        }
    }
}
