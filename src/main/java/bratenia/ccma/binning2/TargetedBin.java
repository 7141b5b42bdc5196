/*
 * A NamedBin for targeted binning that also keeps the compound label and peak index. Its name
 * comes from both through the binningTargetedBinName$ template, and equality and ordering also use
 * label and index.
 */
package bratenia.ccma.binning2;

import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.util.range.DoubleRange;

import java.text.DecimalFormat;

class TargetedBin extends NamedBin {

    // ========
    // Properties
    // ========
    private final String label;

    private final int count;

    // ========
    // Constructor
    // ========
    TargetedBin(String label, int count, DoubleRange range) {
        // The superclass constructor runs first, so its checks on the formatted name and range
        // come before these.
        super(formatLabel(label, count), range);
        if (label == null || range == null || count < 0) {
            throw new IllegalArgumentException("recieved null params");
        }
        this.label = label;
        this.count = count;
    }

    // ========
    // Private Methods
    // ========
    private static String formatLabel(String label, int index) {
        DecimalFormat format = new DecimalFormat();
        format.setMinimumFractionDigits(5);
        format.setMaximumFractionDigits(5);

        return ProfilerMessages.printf(ProfilerMessages.binningTargetedBinName$, label, index);
    }
    // ========
    // Commons Methods
    // ========
    @Override
    public String toString() {
        // Prints the label and count run together rather than the formatted name.
        return "[ " + (label != null ? label : "") + count + ", " + getRange() + " ]";
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof TargetedBin) {
            TargetedBin other = (TargetedBin) obj;
            result = super.equals(other) &&
                    other.label.equals(this.label) &&
                    other.count == this.count;
        }
        return result;
    }

    @Override
    public int hashCode() {
        return super.hashCode() + label.hashCode() + count * 100;
    }

    /**
     * Sorts by label, then count, then range in the same reversed direction as NamedBin; comparing
     * with a plain NamedBin throws IllegalArgumentException, so sorted sets must hold only
     * TargetedBins.
     */
    @Override
    public int compareBin(NamedBin o) {
        if (o == null || !(o instanceof TargetedBin)) {
            throw new IllegalArgumentException();
        }
        TargetedBin other = (TargetedBin) o;
        if (label.compareTo(other.label) < 0) {
            return -1;
        }
        if (label.compareTo(other.label) > 0) {
            return 1;
        }
        if (count < other.count) {
            return -1;
        }
        if (count > other.count) {
            return 1;
        }
        return other.getRange().compareRange(getRange());
    }

    @Override
    public int compareTo(Object o) {
        return compareBin((NamedBin) o);
    }
}
