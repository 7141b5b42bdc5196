/*
 * Immutable key that identifies a legend category by its name and numeric order; the SortOrder
 * value is only carried along and plays no part in equality, hashing or ordering. equals, hashCode
 * and compareCategory all use the same two fields. As a result, two categories compare as 0
 * exactly when they are equal, so they behave consistently as keys of a sorted map.
 */
package bratenia.ccma.a.b.panel;

import bratenia.util.GuiUtils;
import bratenia.util.Strings;

public final class LegendCategory implements Comparable
{
    public enum SortOrder
    {
        ORDER_ADDED,
        ALPHABETICALLY
    }

    private final String name;
    private final int order;
    private final SortOrder sortOrder;

    public LegendCategory(String name, int order, SortOrder sortOrder)
    {
        // Blank names and a null sort order are rejected here, so name is never null afterwards,
        // which hashCode and compareCategory depend on.
        if (Strings.isBlank(name) || sortOrder == null)
        {
            throw new IllegalArgumentException();
        }
        this.name = name;
        this.order = order;
        this.sortOrder = sortOrder;
    }

    public final String getName()
    {
        return name;
    }

    public SortOrder getSortOrder()
    {
        return sortOrder;
    }

    @Override
    public String toString()
    {
        return "[LegendCategory: " + name + "]";
    };

    @Override
    public boolean equals(Object object)
    {
        boolean equals = false;
        if (object instanceof LegendCategory)
        {
            LegendCategory other = (LegendCategory)object;
            equals = GuiUtils.safeEquals(this.name, other.name) &&
                     this.order == other.order;
        }
        return equals;
    }

    @Override
    public int hashCode()
    {
        // Built from the same two fields that equals uses, so equal categories always hash alike.
        return (order * 3) + (name.hashCode() * 31);
    }

    /**
     * Compares this category to another category first by order, then by name.
     */
    public int compareCategory(LegendCategory other)
    {
        int rc;
        // Example: order 1 named "B" sorts before order 2 named "A"; only equal orders fall back
        // to a case-sensitive String.compareTo of the names.
        if (this.order < other.order)
        {
            rc = -1;
        }
        else if (this.order > other.order)
        {
            rc = 1;
        }
        else
        {
            rc = this.name.compareTo(other.name);
        }
        return rc;
    }

    @Override
    public int compareTo(Object other)
    {
        // The cast throws ClassCastException if other is not a LegendCategory.
        return compareCategory((LegendCategory)other);
    }

}
