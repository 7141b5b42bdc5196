package bratenia.ccma.library;

import bratenia.ccma.stream.MultiStreamFile;
import bratenia.util.Strings;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.log.Log;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import org.xml.sax.InputSource;

public final class LibraryFile {
    
    
    //----------------------------------------------------------------------//

    
    
    private final MultiStreamFile libraryFile;  // assumed non-null
    
    private LibraryFile(final MultiStreamFile mstfile) {
        assert mstfile != null;
        libraryFile = mstfile;
    }

    
    //----------------------------------------------------------------------//

    public static CompoundLibrary parseLibrary(final InputStream istream) {
        // Library parsing must run off the graphics thread.
        GraphicsThreads.checkGraphicsThread(false);
        if (istream == null) { throw new IllegalArgumentException("received null argument"); }
        
        CompoundLibrary result = null;

        final InputSource source = new InputSource(istream);
        source.setEncoding(StandardCharsets.UTF_8.name());
        
        // The raw stream goes to the parser. A null or empty result means nothing usable was
        // parsed, and then null is returned.
        final List resources = LibraryParser.parseAll(istream);
        if (resources == null || resources.size() == 0) {
            Log.log("Could not parse library from XML Stream"); 
        } else {
            // parseAll puts the LibraryData first, which buildLibrary relies on.
            result = CompoundLibrary.buildLibrary(resources);
        }
        
        return result;
    }
    
    
    //----------------------------------------------------------------------//

    // constructs LibraryFile from a MultiStreamFile.  Returns null if something goes wrong
    public static LibraryFile open(final Path path) {
        if (path == null) { throw new IllegalArgumentException("null parameter received"); }

        LibraryFile result = null;
        final MultiStreamFile mstfile = MultiStreamFile.open(path);
        if (mstfile == null) {
            Log.log("couldn't open library file: " + path);
        } else {
            final LibraryFile libraryFile = new LibraryFile(mstfile); 

            if (!libraryFile.hasLibraryInfo()) {
                // A rejected file is closed here because the caller never gets a reference to
                // close it.
                libraryFile.close();
            } else {
                result = libraryFile;
            }
        }

        return result;
    }

    
    // Closes LibraryFile. LibraryFile may not be used after this call.
    // returns true on success, false on failure. 
    public boolean close() {
        try {
            libraryFile.close();
        } catch (IOException ex) {
            Log.logWithCause("Couldn't close libraryFile", ex);
            return false;
        }
        return true;
    }


    // reads compound IDs from the MST
    private SortedSet readCompoundIds() {
        // put each token that is of the expected format(<long>) into a new set
        final SortedSet result = Sets.newTreeSet();
        final Set streamNames = libraryFile.streamNames();
        // The info stream is taken out first so it isn't logged as a bad token.
        streamNames.remove("libraryInfo");
        for (final Object element : streamNames) {
            final String name = (String) element;
            boolean success = false;
            Long temp = null;
            try {
                temp = new Long(name);
                success = true;
            } catch (NumberFormatException ex) {
                /*intentional*/;
            }
            if (success) { result.add(temp); }
            else         { Log.log("Warning: LibraryFile had bad token: "+name); }
        }
        return result;
    }


    // returns true iff the LibraryFile has a libraryInfo stream in it.
    private boolean hasLibraryInfo() {
        return libraryFile.hasStream("libraryInfo");
    }


    // reads a Compound from disk.  The compound must exist in the .mst
    // on success, returns List of (Compound)objects.
    // on failure, returns null.
    private List readCompound(long ccid) {
        GraphicsThreads.checkGraphicsThread(false);
        if (ccid < 0) { throw new IllegalArgumentException("ccid must be >= 0"); }
        
        List result = null;
        final StringBuffer compoundXml = new StringBuffer(1024);
        if (!readCompoundInto(ccid, compoundXml)) {
            Log.log("ERROR reading compound " + ccid + " from library file");
        } else {
            result = LibraryParser.parseCompound(compoundXml);
            if (result == null) {
                Log.log("ERROR parsing compound " + ccid + " from library file");
            }
        }

        return result;
    }


    // reads LibraryData from disk.  LibraryData must exist in the .mst.
    // On success, returns the LibraryData.
    // On failure, returns null.
    private LibraryData readLibraryInfo() {
        GraphicsThreads.checkGraphicsThread(false);

        final StringBuffer libraryXml = new StringBuffer(1024);
        LibraryData result = null;
        if (!readLibraryInfoInto(libraryXml)) {
            Log.log("ERROR getting LibraryInfo from LibraryFile");
        } else {
            result = LibraryParser.parseLibraryInfo(libraryXml);
            if (result == null) {
                Log.log("ERROR parsing LibraryData.");
            }
        }

        return result;
    }


    // loads a complete Library from the current LibraryFile into memory.  
    // on success, returns the Library.
    // on failure, returns null.
    public CompoundLibrary loadLibrary() {
        GraphicsThreads.checkGraphicsThread(false);

        // build up a List of objects, that we'll create the Library from
        CompoundLibrary result = null;
        final List libraryFileList = Lists.newLinkedList();
        if (hasLibraryInfo()) {
            // read all the objects, add them to the List
            LibraryData libInfo = readLibraryInfo();
            if (libInfo != null) {
                // play nice with the CompoundLibrary constructor by putting
                // the LibraryData object at the front of the list.
                libraryFileList.add(libInfo);
                Set ccidList = readCompoundIds();
                if (ccidList.size() > 0) {
                    boolean loadingOk = true;
                    for (final Object element : ccidList) {
                        final Long temp = (Long)element; // Unbox as long
                        final long ccid = temp.longValue();
                        final List compound = readCompound(ccid);
                        // An empty list counts as failure, because parseCompound signals a bad
                        // parse with an empty list.
                        boolean hasCompound = compound != null && compound.size() > 0;
                        if (!hasCompound) {
                            loadingOk = false; 
                            break; 
                        } else {
                            libraryFileList.addAll(compound);
                        }
                    }
                    // on error, clear the list to indicate error. 
                    if (loadingOk) { /* intentional! */ }
                    else { libraryFileList.clear(); }
                }
            }
            
            // create the Library itself
            if (!libraryFileList.isEmpty()) {
                result = CompoundLibrary.buildLibrary(libraryFileList);
            }
        }
        
        return result;
    }
    
    
    // get the compound with the specified id, and store it as an XML String
    // into compoundXml
    // on success, returns true
    // on failure, returns false
    private boolean readCompoundInto(long ccid, StringBuffer compoundXml) {
        GraphicsThreads.checkGraphicsThread(false);
        if (ccid < 0 || compoundXml == null) {
            throw new IllegalArgumentException("Bad params received");
        }
        boolean result = false;
        // Compound streams are named by the decimal ccid, for example ccid 42 is stream "42".
        final String compoundName = "" + ccid;

        if (!libraryFile.hasStream(compoundName)) {
            Log.log("Warning: you can't get compound info for a compound that isn't in the LibraryFile");
        } else {
            result = readStreamInto(compoundXml, compoundName);
        }
        return result;
    }
   
    
    // gets LibraryData from a LibraryFile into an XML String
    // on success, returns true.
    // on failure, returns false.
    private boolean readLibraryInfoInto(StringBuffer libraryXml) {
        GraphicsThreads.checkGraphicsThread(false);
        if (libraryXml == null) { throw new IllegalArgumentException("Null param received"); }
        boolean result = false;
        final String libInfoName = "libraryInfo";
        if (!libraryFile.hasStream(libInfoName)) {
            Log.log("Warning: you can't get LibraryData when none has been added to the file.");
        } else {
            result = readStreamInto(libraryXml, libInfoName);
        }
        return result;
    }


    // reads a given stream from an MultiStreamFile, into the passed-in StringBuffer
    private boolean readStreamInto(StringBuffer outArg, String streamName) {
        int ch;
        boolean result = false; 
        if (!libraryFile.hasStream(streamName)) {
            Log.log("Can't write to non-existent stream: " + streamName);
        } else {
            // A null reader counts as failure, without a log entry.
            final Reader reader = libraryFile.createReader(streamName);
            if (reader == null) {
                result = false;
            } else {
                try {
                    // reads one character at a time
                    for (ch = reader.read(); ch != -1; ch = reader.read()) {
                        outArg.append((char)ch);
                    }
                    result = true;
                } catch (IOException ex) {
                    result = false;
                    Log.logWithCause("Can't read from MSF", ex);
                } finally {
                    try {
                        reader.close();
                    } catch (IOException ex) {
                        Log.logWithCause("Couldn't close stream", ex);
                        result = false;
                    }
                }
            }
        }
        
        return result;
    }


    @Override
    public String toString() {
        final StringBuilder result = new StringBuilder();
        result.append(Strings.format("[LibraryFile: %s]", libraryFile.toString()));
        return result.toString();
    }
    
}
