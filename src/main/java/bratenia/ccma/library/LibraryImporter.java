/*
 * Turns a legacy library file, or an already loaded CompoundLibrary, into a map from each
 * compound's ccid to a new PeakCompound, returning null when nothing could be converted.
 * importFile opens the file through LibraryFile, loads the whole library, closes the file and
 * passes the library to importLibrary, which converts compounds one at a time with
 * convertCompound. Each converted compound gets a UUID from buildUuid. The static libraryName is
 * shared between calls and is overwritten by each import that converts at least one compound.
 */
package bratenia.ccma.library;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.chemistry.PulseSequence;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.log.Log;
import bratenia.util.range.DoubleRange;

import com.google.common.collect.Maps;

import java.nio.file.Path;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class LibraryImporter
{
    private LibraryImporter() {
        // you should never instantiate a utilities class
        throw new UnsupportedOperationException("don't instantiate this");
    }

    /**
     * Stays empty until an import converts something, and keeps the older name when a later import
     * converts nothing.
     */
    private static String libraryName = "";

    /**
     * Imports the supplied library file into a map of compounds keyed by ccid.
     * Returns null on failure.
     */
    public static final Map importFile(final Path file)
    {
        GraphicsThreads.checkGraphicsThread(false);
        Map result = null;
        // open returns null both when the file can't be opened and when it has no libraryInfo
        // stream; that null is only logged below, not thrown.
        LibraryFile depLibFile = LibraryFile.open(file);

        try {
            if (depLibFile == null) {
                Log.log("ERROR: couldn't read depLibFile");
            } else {
                final CompoundLibrary library = depLibFile.loadLibrary();
                if (library == null) {
                    Log.log("ERROR: couldn't read depLibFile");
                } else {
                    result = importLibrary(library);
                }
            }
        } catch (Throwable x) {
            // Any throwable from loading or converting is logged with the path and turned into a
            // null result; the finally block still closes the file before that null is returned.
            Log.logWithCause("Error: couldn't convert "+file, x);
            return null;
        } finally {
            // The boolean from close is ignored, so a failed close never changes the result.
            if (depLibFile != null) {
                depLibFile.close();
            }
        }
        
        return result;
    }

    public static final Map importLibrary(final CompoundLibrary library)
    {
        Map result = Maps.newHashMap();
        for (LibraryCompound compound : (Iterable<LibraryCompound>) library) {
            try {
                PeakCompound newCompound = convertCompound(compound);
                // The key is the compound's own ccid, not the clamped revision set in
                // convertCompound; a later compound with the same ccid replaces the earlier one.
                result.put(compound.getCcid(), newCompound);
            } catch (Throwable t) {
                // A failing compound is logged and skipped so the rest of the library still
                // imports; only the throwable's message is kept.
                Log.log("Couldn't import "+compound.getName()+" because: "+t.getMessage());
            }
        }
        if (result.size() == 0) {
            result = null;
        } else {
            libraryName = library.getDisplayName();
        }
        return result;
    }
    
    public static final String getLibraryName() {
        return libraryName;
    }
    
    private static final PeakCompound convertCompound(final LibraryCompound compound) 
    {
        final CompoundLibrary library = compound.getLibrary();
        final PeakCompound result = new PeakCompound();

        // General stuff
        result.setName(compound.getName());
        result.setTime(library.getBuildDate());
        result.setId(buildUuid(compound));
        // A ccid of 0 or below is stored as revision -1. A positive ccid with zero upper 32 bits,
        // such as 42, also gets the default author description. A ccid such as 1L << 32 is kept as
        // the revision without that description.
        long ccid = compound.getCcid();
        if (ccid <= 0) {
            ccid = -1;
        } else if (fitsInt(ccid)) {
            // unmodified library revisions show the default author name
            result.setDescription(CommonMessages.compoundDefaultBrateniaAuthorName$);
        }
        result.setRevision(ccid);
        result.setRate(library.getSpectrometerFrequency());

        // Analysis Conditions
        final PulseSequence pulseSequence = library.getPulseSequence();
        result.setSummary(pulseSequence == PulseSequence.UNKNOWN_PULSE_SEQUENCE ? "" : pulseSequence.getName());
        result.setBounds(library.getTransformablePhRange());
        
        // Library
        result.setLabel(compound.getLabel());

        // clusters and peaks
        // Note that we have to recreate all the empty clusters first in order 
        // to maintain our artificial mapping.
        final int clusterCount = compound.getClusterCount();
        final int emptyClusterCount = compound.getEmptyClusterCount();
        for (int ii = 0; ii < emptyClusterCount; ii++) {
            result.appendCluster();
        }
        // Cluster ii of the compound is written to index icluster from getClusterId, not to ii;
        // its floor, its ceiling and each peak's height, center and width expressions all go
        // there.
        for (int ii = 0; ii < clusterCount; ii++) {
            Cluster cluster  = compound.getCluster(ii);
            if (cluster == null) { 
                throw new RuntimeException("couldn't find cluster "+ii); 
            }
            
            final int icluster = compound.getClusterId(ii); 
            assert icluster != -1 : "bad groupless cluster conversion";
            result.setClusterFloor(icluster, cluster.getFloor());
            result.setClusterCeiling(icluster, cluster.getCeiling());
            
            Iterator itr = cluster.iterator();
            while (itr.hasNext()) {
                Peak peak = (Peak)itr.next();
                result.addPeak(icluster, peak.getHeightExpn(), peak.getCenterExpn(), peak.getWidthExpn());
            }
        }
        // Checked only with assertions enabled; confirms every peak of every cluster was copied.
        assert result.getTotalPeakCount() == compound.getTotalPeakCount() : "wrong total # of peaks";
        
        return result;
    }

    // builds a UUID from a LibraryCompound.
    private static final UUID buildUuid(final LibraryCompound compound) 
    {
        if (compound == null) { throw new IllegalArgumentException(); }
        
        // The UUID's high bits are libraryId times 1000000 and its low bits are the original ccid.
        // Example: libraryId 7, ccid 12, frequency 500, pH range 4.0 to 9.0 gives libraryId 30, so
        // the high part is 30000000 and the low part is 12.
        long libraryId = compound.getLibrary().getLibraryID();
        final long ccid = compound.getCcid();

        // hacky stuff
        if (fitsInt(ccid)) {
            // this is an unmodified compound
            if (!isSpecialId(libraryId)) {
                // the libraryId wasn't set, so it needs to be set at this time.
                // no need to set it if it was explicitly set by dynamic compound
                // generation.

                // set the hack id
                final CompoundLibrary library = compound.getLibrary();
                // Reached only when the ccid fits in 32 bits and libraryId isn't already one of
                // the ten ids findClusterId can return; if no frequency and pH pair matches, the
                // library's own id stays.
                final int libId = findClusterId(library.getSpectrometerFrequency(), library.getTransformablePhRange());
                if (libId != -1) {
                    libraryId = libId;
                }
            }
        }
        // end hacky stuff
        
        return new UUID(libraryId * 1000000L, ccid);
    }


    // returns 'true' iff the most significant 32 bits of l are zero
    private static final boolean fitsInt(final long l) {
        // The right shift keeps the sign, so any negative value gives -1 here and fails; 5 gives 0
        // and passes, and 1L << 32 gives 1 and fails.
        final int mostSignificant = (int)(l >> 32); 
        return mostSignificant == 0;
    }

    private static final boolean isSpecialId(final long id) {
        return (id == 10 || id == 20 || id == 30 || id == 40 || id == 50 ||
                id == 60 || id == 70 || id == 80 || id == 90 || id == 100);                    
    }

    // maps spectrometer frequency and pH range to a known library id, or -1 if none matches
    private static final int findClusterId(
        final double spectrometerFrequency,
        final DoubleRange phRange)
    {
        int result = -1;
        if (phRange != null) {
            // Each frequency of 400, 500, 600, 700 or 800, matched within 0.0001, maps the 4.0 to
            // 9.0 range and the 6.0 to 8.0 range to two different ids; for example 600 with 6.0 to
            // 8.0 gives 20. A null range, any other frequency or any other range gives -1.
            final DoubleRange ph40 = new DoubleRange(4.0, 9.0);
            final DoubleRange ph60 = new DoubleRange(6.0, 8.0);
            final double delta = .0001;
            if (Math.abs(spectrometerFrequency - 400) < delta) {
                if (phRange.equalsWithDelta(ph40, delta)) { result = 90; }
                else if (phRange.equalsWithDelta(ph60, delta)) { result = 100; }
            } else if (Math.abs(spectrometerFrequency - 500) < delta) {
                if (phRange.equalsWithDelta(ph40, delta)) { result = 30; }
                else if (phRange.equalsWithDelta(ph60, delta)) { result = 40; }
            } else if (Math.abs(spectrometerFrequency - 600) < delta) {
                if (phRange.equalsWithDelta(ph40, delta)) { result = 10; }
                else if (phRange.equalsWithDelta(ph60, delta)) { result = 20; }
            } else if (Math.abs(spectrometerFrequency - 700) < delta) {
                if (phRange.equalsWithDelta(ph40, delta)) { result = 50; }
                else if (phRange.equalsWithDelta(ph60, delta)) { result = 60; }
            } else if (Math.abs(spectrometerFrequency - 800) < delta) {
                if (phRange.equalsWithDelta(ph40, delta)) { result = 70; }
                else if (phRange.equalsWithDelta(ph60, delta)) { result = 80; }
            }
        }
        return result;
    }
}
