package bratenia.util.expression;

import bratenia.util.Strings;
import bratenia.util.log.Log;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A table of registered math operators looked up by token.
 */
final class OperatorRegistry {

    /**
     * The number of specialized operator buckets.
     */
    private static final Integer BUCKET_COUNT = 50;

    /**
     * The index of each operator, looked up by operator.
     */
    private final Map operatorIndex = Maps.newHashMap();

    /**
     * The list of operators in order. The ordering of items in this list must never change once
     * it has been built.
     */
    private final List operators = Lists.newLinkedList();

    /**
     * The singular instance of this class.
     */
    private static final OperatorRegistry INSTANCE = new OperatorRegistry();

    /**
     * An array of operator buckets, indexed by the first character of the operator name modulo
     * BUCKET_COUNT. Each bucket is sorted by name length, longest first, so that it can be
     * matched in the correct precedence order.
     */
    private final NamedFunction[][] buckets;

    private OperatorRegistry() {
        buckets = new NamedFunction[BUCKET_COUNT][];
        NamedFunction[] defaultBucket = new NamedFunction[0];
        for (int i = 0; i < buckets.length; i++) {
            // One empty array is shared by every bucket until operators arrive.
            buckets[i] = defaultBucket;
        }
    }

    public static final OperatorRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Set the operators for the system.
     *
     * @param opsToPut A Collection of Operators.
     */
    public synchronized void setOperators(Collection opsToPut) {
        if (opsToPut == null) {
            opsToPut = Collections.emptyList();
        }

        // Append the new ops to the existing ones.
        List opsToMerge = Lists.newLinkedList();
        // Existing operators go first so that their indexes never change; the codes in parsed
        // expressions depend on that.
        opsToMerge.addAll(this.operators);
        for (NamedFunction op : (Collection<NamedFunction>) opsToPut) {
            if (op == null) {
                continue;
            }
            opsToMerge.add(op);
        }

        // We need to check for duplicates of some sort, otherwise things will break horribly.
        HashSet duplicatorCheck = Sets.newHashSet();
        // Only new operators are checked, and only bracketed names must be unique among them;
        // operators already registered are not checked again.
        for (NamedFunction op: (Collection<NamedFunction>) opsToPut) {
            String opName = op.getName();
            if (Strings.isBlank(opName)) {
                throw new IllegalArgumentException("empty op name");
            } else if (op.getType() == NamedFunction.OperatorType.BRACKETED) {
                if (duplicatorCheck.contains(opName)) {
                    throw new IllegalArgumentException("op '" + opName + "' already exists");
                } else {
                    duplicatorCheck.add(opName);
                }
            }
        }

        // Set ops in a way that allows us to recover this backing store if something goes wrong.
        List savedOperators = new LinkedList(operators);
        Map savedIndex = new HashMap(operatorIndex);
        NamedFunction[][] savedBuckets = buckets.clone();
        try {
            List oldOperators = new LinkedList(operators);
            operators.clear();
            operators.addAll(opsToMerge);

            // Now that we've overridden the ops list, re-validate after update.
            for (int i = 0; i < oldOperators.size(); i++) {
                // These checks run only with assertions enabled.
                assert oldOperators.get(i).equals(operators.get(i));
            }

            // From there, update the index order. So, we store the operator indicated by index,
            // and we'll go back from the store to look up the index by reference later. Get the
            // old store up for comparison after update.
            Map oldIndexes = new HashMap(operatorIndex);
            operatorIndex.clear();
            for (int i = 0; i < operators.size(); i++) {
                NamedFunction op = (NamedFunction) operators.get(i);
                assert op != null;
                operatorIndex.put(op, i);
            }

            // Old indexes must survive the reindex.
            for (Map.Entry entry : (Set<Map.Entry>) oldIndexes.entrySet()) {
                assert ((Integer) entry.getValue()).equals(operatorIndex.get(entry.getKey()));
            }

            // Update bucket contents.
            Map bucketParts = Maps.newHashMap();
            for (NamedFunction op: (List<NamedFunction>) operators) {
                // Operators are bucketed by their first character modulo 50, so different
                // characters can share a bucket.
                Integer bucket = bucketOf(op.getName(), 0);
                if (!bucketParts.containsKey(bucket)) {
                    bucketParts.put(bucket, new LinkedList());
                }
                ((List) bucketParts.get(bucket)).add(op);
            }

            // Now each bucket holds its ops. Order each bucket by name length, decreasing.
            Comparator lengthComp = new LengthComparator();
            for (int i = 0; i < buckets.length; i++) {
                List<NamedFunction> currPart = (List<NamedFunction>) bucketParts.get(i);

                // Integration regression check. compare before and after.
                NamedFunction[] oldOps = this.buckets[i];
                if (currPart == null) {
                    assert oldOps.length == 0;
                } else {
                    for (NamedFunction op: oldOps) {
                        assert currPart.contains(op);
                    }
                    this.buckets[i] = currPart.toArray(
                            new NamedFunction[currPart.size()]);
                    // Longest names first, so the parser sees the longest match before any shorter
                    // prefix of it.
                    Arrays.sort(this.buckets[i], lengthComp);
                }
            }
        } catch (Throwable t) {
            // It's catastrophic if this data structure gets thrown over. Restore the previous state.
            Log.log("ERROR: Expression Architecture destabilized!");
            // After a failure the registry is returned to its previous contents, rather than half
            // updated, and the failure is passed on to the caller.
            operatorIndex.clear();
            operatorIndex.putAll(savedIndex);
            operators.clear();
            operators.addAll(savedOperators);
            System.arraycopy(savedBuckets, 0, buckets, 0, buckets.length);
            if (t instanceof Error) {
                throw (Error) t;
            }
            throw (RuntimeException) t;
        }

    }

    /**
     * Find the index for op's bucket.
     *
     * @param name string.
     * @param num The index of the character to use.
     * @return The bucket.
     */
    private int bucketOf(String name, int num) {
        return name.charAt(num) % BUCKET_COUNT;
    }

    /**
     * Get the unique numerical order of a registered function. Throws an exception if the given
     * function is not registered.
     *
     * @param op An operator.
     * @return Its unique index.
     */
    public synchronized int indexOf(NamedFunction op) {
        if (op == null) {
            throw new IllegalArgumentException();
        }
        Integer result = (Integer) operatorIndex.get(op);
        if (result == null) {
            throw new IllegalArgumentException("unrecognized operation: " + op);
        }
        return result;
    }

    /**
     * Gets the operator at index.
     *
     * @param index The operator index.
     * @return The operator.
     */
    public synchronized NamedFunction operatorAt(int index) {
        try {
            return (NamedFunction) operators.get(index);
        } catch (IndexOutOfBoundsException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Used in the parser. Collects the operators whose names start at the given position.
     *
     * @param token The text to match in.
     * @param start The start index.
     * @param candidateBuffer The list to fill; it is cleared first.
     */
    public synchronized void collectCandidates(String token, int start, List candidateBuffer) {
        candidateBuffer.clear();
        char startChar = token.charAt(start);

        // Avoid words starting with numbers and or other special case exemplars.
        boolean isDigit = Character.isDigit(startChar)
                || startChar == '.'
                || startChar == '('
                || startChar == ')';
        if (isDigit) {
            return;
        }
        // Only the bucket for the starting character is scanned, and its entries come longest
        // first.
        int offset = bucketOf(token, start);
        for (int offs = 0; offs < buckets[offset].length; offs++) {
            NamedFunction op = buckets[offset][offs];
            if (token.startsWith(op.getName(), start)) {
                candidateBuffer.add(op);
            }
        }
    }

    private static class LengthComparator implements java.util.Comparator {

        public int compareOperators(NamedFunction left, NamedFunction right) {
            String first = left.getName();
            String second = right.getName();

            int toReturn = 0;
            // A longer name sorts earlier; names of the same length fall back to ordinary string
            // order.
            if (first.length() > second.length()) {
                toReturn = -1;
            } else if (first.length() < second.length()) {
                toReturn = 1;
            } else {
                // These string compares are case sensitive.
                toReturn = first.compareTo(second);
            }
            return toReturn;
        }

        @Override
        public int compare(Object o, Object o1) {
            return compareOperators((NamedFunction) o, (NamedFunction) o1);
        }
    }

}
