/*
 * Wraps one PeakData that belongs to a Cluster, exposes its expressions, and orders peaks by the
 * owning compound's ccid, then the cluster's index, then the peak id. The constructor copies and
 * validates the data, and getPeakData returns a further copy, so the stored PeakData object is
 * never handed to callers.
 */
package bratenia.ccma.library;

import bratenia.util.Strings;
import bratenia.util.expression.Expression;

/**
 * Represents a peak. Peak objects are immutable and hence thread safe.
 *
 */
class Peak implements Comparable {
    
    private final Cluster compound;
    private final PeakData data;
    
    protected Peak(final Cluster compound, final PeakData peakData) {
        if (compound == null || peakData == null) { throw new IllegalArgumentException("received null argument"); }
        this.compound = compound;
        data = new PeakData(peakData);
        // Checked after copying, so a PeakData still missing its id, center, height or width is
        // rejected here, and isValid logs each missing field.
        if (!this.data.isValid()) { throw new IllegalArgumentException("can't construct a peak with an invalid PeakData object"); }
    }

    public Cluster getCompound()
    {
        return compound;
    }

    public LibraryCompound getGroup() {
        return getCompound().getCompound();
    }
    
    public CompoundLibrary getLibrary() {
        return getGroup().getLibrary();
    }
    
    public PeakData getPeakData() {
        // defensive copy
        return new PeakData(data);
    }
    
    public int getPeakID() {
        return data.getPeakID();
    }

    public Expression getRequiredExpn() {
        return data.getRequiredExpn();
    }

    public Expression getCenterExpn() {
        return data.getCenterExpn();
    }

    public Expression getHeightExpn() {
        return data.getHeightExpn();
    }

    public Expression getWidthExpn() {
        return data.getWidthExpn();
    }
    
    @Override
    public String toString() {
        return Strings.format("{Peak %d}", getPeakID());
    }
    
    // orders peaks by compound ccid, then cluster index, then peak id
    public int comparePeak(Peak that) {
        Cluster  thisCluster = this.getCompound();
        Cluster thatCluster = that.getCompound();
        LibraryCompound thisCompound = this.getGroup();
        LibraryCompound thatCompound = that.getGroup();
        CompoundLibrary library = this.getLibrary();
        if (!library.equals(that.getLibrary())) {
            throw new IllegalStateException ("You should not compare peaks from different libraries!!");
        }
        // Sort key is ccid times 100000 plus cluster index times 1000 plus peak id; for example
        // ccid 2, cluster 3, peak 7 gives 203007.
        long thisValue = 100000 * thisCompound.getCcid() 
                +   1000 * thisCluster.getIndex()
                +         this.getPeakID();
        long thatValue = 100000 * thatCompound.getCcid() 
                +   1000 * thatCluster.getIndex()
                +         that.getPeakID();
        long answer = thisValue - thatValue;
            
        // The long difference is reduced to -1, 0 or 1 before the int cast, so a large difference
        // can't change sign when it is narrowed.
        if (answer < 0) {
            answer = -1;
        } else if (answer > 0) {
            answer = 1;
        }
            
        return (int) answer;
    }

    // implements java.lang.Comparable<Peak>
    @Override
    public int compareTo(final Object inArg) {
        // The argument is cast without a check, so comparing with anything that is not a Peak
        // throws ClassCastException.
        return comparePeak((Peak)inArg);
    }

}
