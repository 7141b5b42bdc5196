package bratenia.ccma.compoundset.store;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.compounds.CompoundsHandler;
import bratenia.ccma.pack.PackDetails;
import bratenia.ccma.pack.PackFiles;
import bratenia.ccma.data.legacy.analysis.LibraryFiles;
import bratenia.ccma.library.LibraryImporter;
import bratenia.ccma.ui.FileType;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.file.PathUtil;
import bratenia.util.log.Log;
import bratenia.util.ratio.BoundedCounter;
import bratenia.util.ratio.Latch;
import bratenia.util.ratio.Ratio;
import bratenia.util.ratio.ScaledRatio;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Class responsible for importing various types of .cxf files into the Compound Library.
 * <p>
 * This includes importing packfiles. It may also include importing
 * compound library files (ccma.cnxfile/cnxlib) as well as individual export files (ccma.xcpdfile).
 * <p>
 * In the case of imports where potential duplicates exist (such as two compounds
 * with the same core UUID) the current compound in the library is overwritten with the imported
 * compound. If no matching compound currently exists the imported compound is simply added.
 *
 * @see PackFiles
 * @see CompoundLibrary
 */
public final class PackImporter {
  /**
   * Defines the types of imports that are supported by this class.
   */
  public static enum ImportType {
    /**
     * Import kinds recognized by classify; CNXFILE and CNXLIB share one importer, which tells them
     * apart again by classifying the path a second time.
     */
    PACKFILE,
    XCPDFILE,
    CNXFILE,
    CNXLIB;

    /**
     * Directories and unrecognized files yield null rather than throwing, so callers decide the
     * fallback; a null path throws IllegalArgumentException.
     */
    public static ImportType classify(final Path file) {
      if (file == null) {
        throw new IllegalArgumentException();
      }
      ImportType ret = null;
      if (!Files.isDirectory(file)) {
        // Zip and pack extensions are checked first, so a file matching both a pack type and a
        // later type is treated as a packfile.
        if (FileType.ZIP.matches(file) || FileType.PACK.matches(file)) {
          ret = ImportType.PACKFILE;
        } else if (FileType.XCPD.matches(file)) {
          ret = ImportType.XCPDFILE;
        } else if (FileType.CNX.matches(file)) {
          ret = ImportType.CNXFILE;
        } else if (FileType.CNXLIB.matches(file)) {
          ret = ImportType.CNXLIB;
        }
      }
      return ret;
    }
  }

  /** Set of already imported compounds, in insertion order. */
  private final Set<CompoundKey> importedCompounds = Sets.newLinkedHashSet();

  /** Index of every compound id in the library mapped to its key. */
  private Map<Object, CompoundKey> compoundIndex = null;

  /** Keys of the compounds that existed in the library when the index was built. */
  private Set<CompoundKey> existingCompounds = null;

  /**
   * Imports the supplied set of files, archives, and libraries in to the default compounds library.
   * If a fatal error occurs during an import then the import is terminated and null is returned. If
   * the import is user cancelled a zero filled array is returned. Partial success is very possible
   * and this method makes no attempt to hide those results so the input files must be analyzed to
   * determine what went in versus what came out. In addition to the individual results of each import,
   * the imported compound data can be obtained via {@link #getImported()}.
   *
   * @param files the files to import
   * @param cancel latch used to signal cancellation or null to let the method run to completion.
   * @param progress ratio that is incremented based on compound import progress or null if under reported
   * @return an array containing 2 elements, the first is the # added, the second # updated on success;
   *         the first element is -1 if an import stopped early, a zero filled array is returned on
   *         cancel or null if an unexpected error was encountered.
   */
  public int[] importFiles(final Set<Path> files, final Latch cancel, final Ratio progress) {
    final Latch cancelLatch = cancel == null ? Latch.NEVER : cancel;
    final Ratio base = progress == null ? Ratio.ZERO : progress;
    final int[] totals = new int[] {0,0};
    // The whole batch runs as a single library performable; a false return from perform is
    // reported to the caller as null, meaning a fatal error.
    final boolean error = !CompoundLibrary.getInstance().runPerformable(new CompoundLibrary.Performable() {
      @Override
      public boolean perform() {
        boolean ok = true;
        importLoop: for (final Path file : files) {
          int[] results = new int[] {0,0};
          // give each file an equal share of the total progress then squash to their share at the end
          final Ratio fileProgress = new ScaledRatio(base, 1.0/files.size());
          ImportType type = ImportType.classify(file);
          // A file with no extension that matched no known type is tried as a packfile; one with
          // an unknown extension is rejected.
          if ( type == null && PathUtil.getExtension(file).isEmpty()) {
            type = ImportType.PACKFILE;
          }
          if (type != null) {
            switch (type) {
            case PACKFILE:
              results = importPackfile(file, cancelLatch, fileProgress);
              break;
            case CNXLIB:
            case CNXFILE:
              results = importCnxFile(file, cancelLatch, fileProgress);
              break;
            case XCPDFILE:
              results = importXcpdFile(file);
              // The XCPD import has no incremental progress, so its share is filled in one step
              // once the import ends.
              fileProgress.setValue(1.0);
              break;
            default: // already checked but just in case
              break;
            }
          } else {
            Log.log("WARNING: the supplied file is not importable: " + file.toAbsolutePath());
            // An unimportable file counts as a non-fatal early stop and halts the remaining files.
            results[0] = -1;
          }

          // check results and propagate
          if (results == null) { // fatal error
            markDone();
            ok = false;
            break importLoop;
          } else if (results[0] == -1) { // non-fatal early completion
            markDone();
            totals[0] = -1;
            break importLoop;
          } else if (cancelLatch.isTripped()) {
            markDone();
            // Cancellation discards the counts gathered so far, which is how callers see the
            // zero-filled result described above.
            totals[0] = 0;
            totals[1] = 0;
            break importLoop;
          } else { // success
            // Counts only accumulate for files that neither failed nor were cancelled.
            totals[0] += results[0];
            totals[1] += results[1];
          }
        }
        return ok;
      }
    }, true);
    return error ? null : totals;
  }

  /**
   * Returns a copy of the set of compounds imported by this instance.
   *
   * @return the imported set of compounds
   * @see #importFiles(Set, Latch, Ratio)
   */
  @SuppressWarnings("static-method")
  public Set<CompoundKey> getImported() {
    // A copy is returned so callers cannot change the set this instance keeps adding to across
    // calls.
    return new LinkedHashSet<>(this.importedCompounds);
  }

  /**
   * Imports the supplied packfile into the library. If an error is encountered import (usually,
   * improperly formatted compound data) then the method returns as early as possible (and keeps
   * previously imported records) with an array element equal to '-1'. The reason for the early
   * return is to prevent the library from becoming stale after encountering a bad record.
   * <p>
   * If an internal error occurs (eg failed overwrites) the method also returns immediately (returning
   * null as the result). If the import is user cancelled the counts so far are returned.
   *
   * @param pack the file to import the process
   * @param cancel latch used to signal cancellation or null to let the method run to completion.
   * @param progress ratio that is incremented based on compound import progress or null if under reported
   * @return the # of imported compounds or null if import is aborted on fatal error.
   */
  private int[] importPackfile(final Path pack, Latch cancel, Ratio progress) {
    Preconditions.checkNotNull(pack);
    if (cancel == null) {
      cancel = Latch.NEVER;
    }
    if (progress == null) {
      progress = Ratio.ZERO;
    }

    int[] results = new int[] { 0, 0 };
    final PackDetails pd = PackFiles.readPack(pack);
    // An unreadable pack and an empty pack both end with -1; only the empty pack is logged here.
    if (pd == null || pd.getEntryCount() <= 0) {
      results[0] = -1;
      if (pd != null) {
        Log.log("ERROR: user tried to import a pack with no compounds: " + pack);
      }
    } else {
      // Every entry advances progress twice, once on read and once after import, so the bound is
      // twice the entry count.
      final BoundedCounter base = new BoundedCounter(progress, pd.getEntryCount() * 2);
      final PackFiles.PackIterator iterator = PackFiles.openPackIterator(pack);
      // note: any progress, checked or unchecked is still be made on return.
      unpackloop: while (!cancel.isTripped() && iterator != null && !iterator.isDone() && iterator.hasNext()) {
        base.increment();
        final Compound compound = iterator.next();
        if (compound == null) {
          // A null entry means the compound data could not be read; the import stops but keeps
          // records already added.
          results[0] = -1;
          break unpackloop;
        } else {
          final int[] result = importCompound(compound);
          // drop out as soon as we encounter an error in the hope we stop as soon as possible
          base.increment();
          if (result == null) {
            Log.log("ERROR: library database unable to import packfile: " + pd.getName());
            // A fatal import result replaces the whole array with null, discarding the partial
            // counts.
            results = null;
            break unpackloop;
          }
          results[0] += result[0]; results[1] += result[1];
        }
      }
      // An iterator that reports done before hasNext ran out marks the import as unfinished, even
      // after some compounds went in.
      if (results != null && (iterator == null || iterator.isDone())) {
        results[0] = -1; // Cannot finish the import
      }
    }
    return results;
  }

  /**
   * Imports the supplied compound library into the compound library.
   *
   * @param library the library to be imported
   * @return the added and updated counts, or null on a fatal error
   */
  private int[] importCnxFile(final Path library, final Latch cancel, final Ratio progress) {
    Preconditions.checkNotNull(library);
    int[] results = new int[2];
    final ImportType type = ImportType.classify(library);
    if (type != ImportType.CNXFILE && type != ImportType.CNXLIB) {
      throw new IllegalArgumentException();
    }

    Map<Object, PeakCompound> peakCompounds = null;
    // Only a V2 CNXFILE is opened as a legacy library; a V1 CNXFILE that fails this check gets no
    // peak compounds and returns zero counts without an error marker.
    final boolean handleV2 = type == ImportType.CNXFILE && CnxFiles.isV2(library);
    final bratenia.ccma.library.CompoundLibrary oldLibrary = handleV2 ? LibraryFiles.open(library) : null;
    if (oldLibrary != null) {
      peakCompounds = LibraryImporter.importLibrary(oldLibrary);
    } else if (!handleV2) { // V1 library importer needs the path not a stream.
      assert type == ImportType.CNXLIB;
      peakCompounds = LibraryImporter.importFile(library);
    }

    if (peakCompounds != null) {
      final String libName = LibraryImporter.getLibraryName();
      final BoundedCounter base = new BoundedCounter(progress, peakCompounds.size());
      unpackloop: for (final PeakCompound peakCompound : peakCompounds.values()) {
        if (cancel.isTripped()) {
          // Cancellation returns the counts so far; importFiles then zeroes them because the latch
          // is tripped.
          return results; // Early return
        } else {
          final Compound compound = peakCompound;

          final int[] result = importCompound(compound);
          base.increment();
          if (result == null) {
            Log.log("WARNING: library database unable to import legacy lib: " + libName);
            results = null;
            break unpackloop;
          } else if (result[0] == -1) {
            results[0] = -1;
            break unpackloop; // early completion
          }
          results[0] += result[0]; results[1] += result[1];
        }
      }
    } else if (type == ImportType.CNXLIB) {
      // A CNXLIB that yields no compounds is an early stop, whereas a CNXFILE in the same state is
      // silently skipped.
      results[0] = -1; // failed to import the library
    }
    return results;
  }

  /**
   * Imports a standalone Compound XCPD file into the compound library.
   *
   * @param file the ccma.xcpdfile (single cxf compound) file to import.
   */
  private int[] importXcpdFile(final Path file) {
    Preconditions.checkNotNull(file);
    int[] results = new int[] { 0, 0 };
    final CompoundsHandler cxr = new CompoundsHandler();
    final Compound compound = (Compound) cxr.read(file);
    if (compound != null) {
      results = importCompound(compound);
    } else {
      Log.log("WARNING: unable to import corrupt xcpdfile: " + file.toAbsolutePath());
      // A file that cannot be read as a compound is reported as a non-fatal early stop.
      results[0] = -1; // Corrupt or inaccessible XCPD file
    }
    return results;
  }

  /**
   * Imports the supplied compound into the library database. This operation works in a cumulative
   * manner so this method can be called thousands of times in a given import operation.
   *
   * @param compound the compound to import
   * @return the added and updated counts or null on error
   */
  private int[] importCompound(final Compound compound) {
    // Library writes must not run on the graphics thread.
    GraphicsThreads.checkGraphicsThread(false);
    if (compound == null) {
      throw new IllegalArgumentException();
    }
    final CompoundLibrary library = CompoundLibrary.getInstance();
    // The index is built lazily on the first compound and then kept up to date by this method, so
    // it reflects the library as it stood before the import plus every change made since.
    if (this.compoundIndex == null) {
      this.existingCompounds = Sets.newHashSet(library.getKeys());
      this.compoundIndex = new HashMap<>();
      for (final CompoundKey key : this.existingCompounds) {
        this.compoundIndex.put(key.getId(), key);
      }
    }
    final CompoundKey key = compound.getKey();
    // The return value is ignored, so this call has no effect on the decisions below.
    library.containsCompound(key);
    // For each imported compound check for an existing old or new ID and remove them. This should
    // only happen under two conditions. 1) We encounter a new user files that mapped multiple very
    // different compounds to the same old id (the first of the two unrelated compounds will go and
    // the second will over write). 2) we encounter two versions of the same compound in the library
    // such as version 0 and version 1 of the same compounds and the 2nd will over write. In cases
    // where we encounter modern UUID duplicates (current version) adding will the new version over
    // write the current one so no problemo.

    // Most of the time there should be no match. Which means no match = save.
    boolean ok = true; // all imports are successful until we prove otherwise
    int[] results = new int[] { 0, 0 }; // User statistics
    // A sorted set is used so that last() yields the greatest duplicate key, which is compared
    // against the incoming key.
    final SortedSet<CompoundKey> dups = new TreeSet<>();
    CompoundKey match = this.compoundIndex.get(key.getId());
    if (match != null) { dups.add(match); }

    // chances are keys already exist which will produce a perfect UUID match, which
    // is why it is checked first and default for IDs down. Duplicates may occur
    // however if two different old IDs map to the same version UUID in one import.
    final UUID mappedOld = ReferenceUuids.mapLegacyUuid(key.getId(), true);
    final UUID mappedUnk = ReferenceUuids.mapLegacyUuid(key.getId(), false);
    final UUID mappedCur = ReferenceUuids.toCurrentUuid(key.getId());
    match = this.compoundIndex.get(mappedOld);
    if (match != null) { dups.add(match); }
    match = this.compoundIndex.get(mappedUnk);
    if (match != null) { dups.add(match); }
    match = this.compoundIndex.get(mappedCur);
    if (match != null) { dups.add(match); }
    // set is empty if there are no duplicates; duplicates are overwritten unless none of them
    // existed before this import and the input is not newer, in which case we just back-out.
    boolean overwrite = !dups.isEmpty();
    if (overwrite) {
      @SuppressWarnings("unused")
      final Sets.SetView<CompoundKey> existingMatches = Sets.intersection(this.existingCompounds, dups);
      // we know sorted set is non-empty so call to last is safe
      if (existingMatches.isEmpty() && key.compareKeys(dups.last()) <= 0) {
        overwrite = false; // duplicates come from this import and input is not newer so we will just skip it
      }
    }
    final boolean skip = !dups.isEmpty() && !overwrite;
    if (!skip) {
      if (overwrite) {
        // remove any duplicates from the backing xcpddb
        for (final CompoundKey dup : dups) {
          // Removal stops at the first failure, which leaves any earlier duplicates already
          // deleted.
          ok = library.removeCompound(dup, null);
          if (!ok) {
            break;
          }
        }
        if (ok) {
          // If any duplicate existed before the import, all duplicates count as updates; if none
          // did, they were counted as additions earlier and are subtracted here, so the +1 below
          // nets out. For example, replacing 1 same-import duplicate gives -1 + 1 = 0 added.
          if (this.existingCompounds.removeAll(dups)) {
            results[1] += dups.size();
          } else {
            results[0] -= dups.size(); // strange but covers our ass when we no ops
          }
          for (final CompoundKey dup : dups) {
            // The index must map each removed duplicate's id back to that same key; a mismatch
            // means the index and library disagree, and it throws.
            Preconditions.checkState(this.compoundIndex.remove(dup.getId()).equals(dup));
          }
        }
      }
      if (ok) {
        ok = library.addCompound(compound, null);
        if (ok) {
          results[0] += 1; // 1 new compound added
          // New keys are indexed but not put into existingCompounds, so later matches against them
          // follow the newer-version rule.
          this.compoundIndex.put(key.getId(), key);
        }
      }
    }

    if (!ok) {
      Log.log("Error encountered importing compound: " + compound.getName());
      results = null; // fatal
    }
    // maintain results of compounds added but if we are overwriting after and encounter some error
    // then those that were overwritten are still gone and not reported so that is the issue.
    if (!skip && overwrite) {
      // Overwritten keys are removed from the imported set even when the add then fails, so a
      // failed overwrite reports neither the old compound nor the new one.
      this.importedCompounds.removeAll(dups);
    }
    if (!skip && ok) {
      this.importedCompounds.add(key);
    }
    return results;
  }
}
