package bratenia.ccma.library;

import bratenia.ccma.chemistry.PulseSequence;
import bratenia.util.Strings;
import bratenia.util.log.Log;
import bratenia.util.range.DoubleRange;

import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;

/**
 * A compound library.  Meant to represent the data in a library file, hence most of the
 * mutators are protected.
 *
 */
public class CompoundLibrary implements Iterable
{
    /**
     * The initializer is overwritten by every constructor.
     */
    private LibraryData libraryData = new LibraryData() ;
    /**
     * Keyed by CCID (autoboxed Long), so iteration runs in ascending CCID order and a second
     * compound with the same CCID replaces the first.
     */
    private final SortedMap compoundsById = Maps.newTreeMap();

    /**
     * Build a library with just data that describes the library, not any data about its compounds.
     *
     * @param   libraryData   data about this library
     */
    public CompoundLibrary(final LibraryData libraryData)
    {
        if (libraryData == null) {
            throw new IllegalArgumentException("received null argument");
        }

        // The argument is copied before validation, so the caller can't change it after the check.
        this.libraryData = new LibraryData(libraryData);  // defensive copy
        if (!this.libraryData.isValid()) {
            throw new IllegalArgumentException("can't construct a library with an invalid libraryData_ object");
        }
    }

    /**
     * Make a copy of a compound library.
     * Does a deep copy, creating copies of all allocated objects in this library.
     * (In contrast to a shallow copy.)
     *
     * @param   library  the library to copy
     */
    public CompoundLibrary(final CompoundLibrary library)
    {
        if (library == null) {
            throw new IllegalArgumentException("received null argument");
        }

        // using the protected copyCompound() and addCompound() methods so that subclasses get what they should get
        this.libraryData = new LibraryData(library.libraryData);
        for (Iterator i = library.iterator(); i.hasNext();) {
            final LibraryCompound compound = (LibraryCompound) i.next();
            addCompound(copyCompound(compound));
        }
    }
    /**
     * Build a library object from a list of the objects that make up a library.
     * Populate it with all of the data from the list.
     *
     * @param   list    the list of objects that make up the library (NOT NULL)
     *
     * @return  the library, or <code>null</code> if building it failed
     *
     * @throws  IllegalArgumentException  if the list is null or empty
     */
    public static final CompoundLibrary buildLibrary(final List list)
    {
        // Items are processed in list order: a LibraryData must come before any CompoundData, a
        // CompoundData before its Groups, and a Group before its PeakData; each attaches to the
        // most recent parent.
        if (list == null || list.isEmpty()) {
            throw new IllegalArgumentException();
        }
        CompoundLibrary library = null;
        LibraryCompound compound = null;
        Cluster multi = null;

        try {
            for (Iterator i = list.iterator(); i.hasNext();) {
                final Object obj = i.next();
                if (obj instanceof LibraryData) {
                    // A second LibraryData would replace the library and drop compounds already
                    // added, when assertions are off.
                    assert library == null;
                    final LibraryData libraryData = (LibraryData) obj;
                    library = new CompoundLibrary(libraryData);
                } else if (obj instanceof CompoundData) {
                    final CompoundData compoundData = (CompoundData) obj;  // a "raw compound"... no peaks, matchlets, etc.
                    // If no LibraryData came first, library is null here; the NullPointerException
                    // is caught below and the whole build returns null.
                    compound = library.createCompound(compoundData);
                    library.addCompound(compound);
                } else if (obj instanceof Group) {
                    final Group group = (Group) obj;
                    multi = compound.createMultiplet(group);
                    compound.addMultiplet(multi);
                } else if (obj instanceof PeakData) {
                    final PeakData peakData = (PeakData) obj;
                    multi.addPeak(peakData);
                }
            }
        } catch (Exception ex) {
            Log.logWithCause("Unexpected exception building library!", ex);
            library = null;
        }

        if (library != null) {
            // finish() runs only after every item is attached, so each compound sees all its
            // multiplets and peaks.
            for (Iterator i = library.iterator(); i.hasNext();) {
                final LibraryCompound comp = (LibraryCompound) i.next();
                comp.finish();
            }
        }
        return library;
    }


    //
    // -------- methods to get data from the libraryData object ---------
    //
    public double getSpectrometerFrequency()
    { return libraryData.getSpectrometerFrequency(); }
    public PulseSequence getPulseSequence()
    { return libraryData.getPulseSequence(); }
    public DoubleRange getTransformablePhRange()
    { return libraryData.getTransformablePhRange(); }
    public long getLibraryID()
    { return libraryData.getLibraryID(); }
    public long getBuildDate()
    { return libraryData.getBuildDate(); }
    public String getDisplayName()
    { return libraryData.getDisplayName(); }


    //
    // ------------  compound methods --------------
    //
    /**
     * Gets the number of compounds in this library.
     *
     * @return  the number of compounds in this library
     */
    public int getCompoundCount()
    {
        return compoundsById.size();
    }

    /**
     * Gets a compound by its ccid.
     *
     * @param ccid  the ccid of the compound you want
     *
     * @return  the compound with that ccid, or <code>null</code> if it's not in this library
     */
    public LibraryCompound getCompound(final long ccid)
    {
        // The long argument autoboxes to Long, matching the key type used in addCompound.
        return (LibraryCompound) compoundsById.get(ccid);
    }

    /**
     * Gets an iterator over the library.
     */
    public Iterator iterator()
    {
        // Iterator of the live map values: it runs in CCID order, and removing through it removes
        // the compound from this library.
        return compoundsById.values().iterator();
    }

    /**
     * Returns a String representation of this library; not guaranteed
     * to be pretty, or to contain any particular information.
     *
     * @return The String representation.
     */
    public String toString()
    {
        return Strings.format("{Compound Library (%d compounds)}", getCompoundCount());
    }

    //
    // ------------ methods to keep subclasses honest --------------------
    //
    /**
     * Creates and returns a compound belonging to this library --- this usage is more general
     * than it might seem at first glance, it's an important part of the "virtual constructor"
     * concept that makes it possible to "do the right thing" with a collection parent with
     * several child classes derived from {@link bratenia.ccma.library.Compound}.
     *
     * @param   data the data associated with the compound to be created
     *
     * @return  the new compound
     *
     * @see #copyCompound
     * @see Compound
     */
    protected LibraryCompound createCompound(final CompoundData data)
    {
        // Subclasses override this to build their own Compound types; buildLibrary calls it for
        // every CompoundData.
        return new LibraryCompound(this, data);
    }

    /**
     * <b>This method has protected scope so that the CompoundLibrary subclasses that override {@link #createCompound}
     * will also override this method, as an addition sanity check.</b>
     *
     * @param   compound the compound to copy
     *
     * @return  the new, mostly-copied compound
     *
     * @see #createCompound
     */
    protected LibraryCompound copyCompound(final LibraryCompound compound)
    {
        // Must stay in step with createCompound so copies have the same runtime type as freshly
        // built compounds.
        return new LibraryCompound(this, compound);
    }

    /**
     * <b>This method has protected scope so that the {@link Compound} and {@link CompoundLibrary} subclasses that override
     * the {@link Compound#addMultiplet}, {@link Multiplet#addPeak}, and {@link CompoundLibrary#addCompound}
     * factory methods to maintain redundant links can call this gateway method after including the redundant link.</b>
     *
     * @param   compound the compound to be added to this library
     */
    protected void addCompound(final LibraryCompound compound)
    {
        if (compound == null) throw new IllegalArgumentException("received null argument");
        // Replaces any existing compound with the same CCID instead of rejecting the duplicate.
        compoundsById.put(compound.getCCID(), compound);
    }
}
