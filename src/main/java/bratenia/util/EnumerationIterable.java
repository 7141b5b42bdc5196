/*
 * Every iterator it returns reads the same shared enumeration, so a second loop resumes where the
 * first stopped and finds nothing after a full pass.
 */
package bratenia.util;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * Lets an enumeration be walked by a for-each loop, once.
 */
public final class EnumerationIterable<T> implements Iterable<T> {

    private final Enumeration<? extends T> enumeration;

    public EnumerationIterable(Enumeration<? extends T> enumeration) {
        this.enumeration = enumeration;
    }

    @Override
    public Iterator<T> iterator() {
        return new Iterator<T>() {
            @Override
            public boolean hasNext() {
                return enumeration.hasMoreElements();
            }

            @Override
            public T next() {
                // Past the end, the enumeration's own NoSuchElementException propagates; remove
                // keeps the Iterator default, which throws UnsupportedOperationException.
                return enumeration.nextElement();
            }
        };
    }
}
