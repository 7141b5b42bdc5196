package bratenia.ccma.j.coupling;

import bratenia.ccma.spin.ValidatedSpinModel;

/**
 * An order-less pair of indices.
 * 
 * Encapsulates a pair of spins simply by their definition indexes within
 * the {@link ValidatedSpinModel}.  A pair can be used without depending on
 * knowing which index is actually "first".
 */
public final class IndexPair implements Comparable
{
    /**
     * Invariant: low < high, both non-negative; the constructor enforces this, and equals,
     * hashCode and compareWith rely on it.
     */
    private final int low;
    private final int high;
    
    /**
     * Constructs a new pair from the provided indices.
     * 
     * The order of the two inputs does not matter.
     * 
     * @param a bound index in {@code [0, INT_MAX]}
     * @param b bound index in {@code [0, INT_MAX]}
     * @throws IllegalArgumentException if either input is negative or they
     *  are not distinct values
     */
    public IndexPair(int a, int b) {
        // Equal indices are rejected because a spin cannot pair with itself, and getOther(v) would
        // have no single partner.
        if(a < 0 || b < 0 || a == b) {
            throw new IllegalArgumentException();
        }
        
        // Normalising the order here is what makes {3, 7} and {7, 3} the same pair for equals,
        // hashCode and toString.
        this.low = Math.min(a, b);
        this.high = Math.max(a, b);
    }
    
    /**
     * Checks to see if the pair contains the provided index.  If either end
     * matches, the contain test is satisfied.
     * 
     * @param v index value
     * @return true if this pair contains that index
     */
    public boolean contains(int v) {
        return v == low || v == high;
    }
    
    /**
     * Returns the lower of the two indices in the pair.
     * 
     * @return lower index
     */
    public int getLow() {
        return low;
    }
    
    /**
     * Returns the higher of the two indices in the pair.
     * 
     * @return higher index
     */
    public int getHigh() {
        return high;
    }
    
    /**
     * Retrieves the other index in the pair.  Given one index of the pair,
     * the caller does not need to know whether it is the low or the high
     * one to get its partner.
     * 
     * For instance, let this pair be {@code {0, 10}}.  Then
     * {@code getOther(0)} returns 10 and {@code getOther(10)} returns 0.
     * 
     * If the provided value is not in the pair as either index, an 
     * exception is thrown.  The call should be 
     * {@link #contains(int) contained} prior to calling this method or 
     * contained within a try/catch block.
     * 
     * @param v index in the pair
     * @return the index of the pair that is not {@code v}
     * @throws IllegalArgumentException if the provided index is not found
     *  in this IndexPair
     */
    public int getOther(int v) {
        // Since low != high, at most one branch can match, so the partner is unambiguous.
        if(v == low) {
            return high;
        } else if(v == high) {
            return low;
        } else {
            throw new IllegalArgumentException();
        }
    }
    
    /**
     * Given a specific {@link ValidatedSpinModel}, assess whether both
     * indices of this pair refer to valid spin definitions of the given
     * spin system in the model.  An object of this class can be
     * instantiated with indices that do not fit a specific spin model.
     * 
     * @param m spin definition model
     * @param s spin system index within the model
     * @return true if the definitions are valid to be used in that model.
     */
    public boolean isValidAt(ValidatedSpinModel m, int s) {
        boolean valid = false;
        
        // Both ends are checked against the same spin system s; a pair is never checked across
        // systems.
        if(m.isValidSpinDefinitionIndex(s, low) &&
           m.isValidSpinDefinitionIndex(s, high)) {
            valid = true;
        }
        
        return valid;
    }
    
    /**
     * Tests for comparison when the input is an object.  The only 
     * equality match is to {@link IndexPair} inputs that have the same
     * values as this object.
     * 
     * @param o an object
     * @return true if the input in an {@code IndexPair} AND it shares 
     *  the same values
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        
        if(o instanceof IndexPair) {
            IndexPair pair = (IndexPair) o;
            // Comparing fields directly is enough because the constructor has already normalised
            // the order.
            result = this.low == pair.low && this.high == pair.high;
        }
        
        return result;
    }

    /**
     * Combines the indices as {@code low + 1000 * high}.
     * 
     * Since the construction of the pair is order-less, it is guaranteed
     * {@code IndexPair(m, n)} and {@code IndexPair(n, m) } will always
     * return the same hash.
     * 
     * @return hashcode for the pair
     */
    @Override
    public int hashCode() {
        // Example: {2, 5} gives 2 + 5000 = 5002. Distinct pairs can share a hash once high reaches
        // 1000 or the product overflows; equals still tells them apart.
        return low + (1000 * high);
    }
    
    /**
     * Compares this pair to another.
     * 
     * @param p a pair
     * @return 0 if the pair has the same values, non-zero if not and the
     *  result is {@code this.low - p.low} unless they are the same in which 
     *  case the result is {@code this.high - p.high}.
     */
    public int compareWith(IndexPair p) {
        // Subtraction cannot overflow because both indices are non-negative ints. Pairs sort by
        // low first, then by high.
        int r = this.low - p.low;
        if(r == 0) {
            r = this.high - p.high;
        }
        return r;
    }
    
    /**
     * Describes the IndexPair.
     * 
     * @return a string describing the index pair as {@code {a, b}}
     */
    @Override
    public String toString() {
        return "{" + low + ", " + high + "}";
    }

    /**
     * Compares this pair to another object, which must be an IndexPair.
     * 
     * @param o a pair
     * @return the result of {@link #compareWith(IndexPair)}
     */
    @Override
    public int compareTo(Object o) {
        // Throws ClassCastException for anything that is not an IndexPair, as the raw Comparable
        // contract allows.
        return this.compareWith((IndexPair) o);
    }
}
