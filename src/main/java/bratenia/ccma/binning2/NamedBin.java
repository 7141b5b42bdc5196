/*
 * Immutable pairing of a bin name and its range, with equality on both and an ordering used when
 * bins are gathered into sorted sets.
 */
package bratenia.ccma.binning2;

import bratenia.util.Strings;
import bratenia.util.range.DoubleRange;

public class NamedBin implements Comparable {

    // ========
    // Properties
    // ========
    private final String name;
    private final DoubleRange range;

    // ========
    // Constructor
    // ========
    public NamedBin(String name, DoubleRange range) {
        // Blank names are rejected as well as null ones.
        if (name == null || Strings.isBlank(name) || range == null) {
            throw new IllegalArgumentException("recieved null params");
        }
        this.name = name;
        this.range = range;
    }

    // ========
    // Getters and Setters
    // ========
    public String getName() {
        return name;
    }

    public DoubleRange getRange() {
        return range;
    }

    // ========
    // Commons Methods
    // ========
    @Override
    public String toString() {
        return "[ " + name + ", " + range + " ]";
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof NamedBin) {
            NamedBin other = (NamedBin) obj;
            result = other.range.equals(range) && other.name.equals(name);
        }
        return result;
    }

    @Override
    public int hashCode() {
        return range.hashCode() + name.hashCode() * 3;
    }

    /**
     * Orders by range with the comparison reversed, other against this, then by name ascending
     * when ranges tie; TargetedBin overrides this order.
     */
    public int compareBin(NamedBin o) {
        if (o == null) {
            throw new IllegalArgumentException();
        }
        int result = o.range.compareRange(range);
        if (result == 0) {
            result = name.compareTo(o.name);
        }
        return result;
    }

    @Override
    public int compareTo(Object o) {
        return compareBin((NamedBin) o);
    }
}
