/*
 * An immutable value pairing a compound set with a shown flag. The renderers cast each cell value
 * to it and draw the checkbox from the flag. Two entries are equal only when both the set and the
 * flag match.
 */
package bratenia.ccma.h.selection;

import bratenia.ccma.compoundset2.CompoundSet;

import com.google.common.base.Preconditions;

final class SelectionEntry
{
    private final CompoundSet    set;
    private final boolean        shown;

    /**/

    SelectionEntry(CompoundSet pSet, boolean pShown)
    {
        // Rejects a null set, because equals and hashCode dereference it.
        Preconditions.checkNotNull(pSet);

        set    = pSet;
        shown  = pShown;
    }

    /**/

    // ================ accessor methods ================

    CompoundSet getSet()
    {
        return set;
    }

    /**/

    boolean isShown()
    {
        return shown;
    }

    /**/

    // ============ java.lang.Object methods ============

    @Override
    public boolean equals(Object pThat)
    {
        boolean equal = false;

        if (pThat instanceof SelectionEntry)
        {
            SelectionEntry that = (SelectionEntry)pThat;
            equal = set.equals(that.set) && shown == that.shown;
        }

        return equal;
    }

    /**/

    @Override
    public int hashCode()
    {
        // Adds 3 or 7 depending on the flag, so the same set with different flags usually hashes
        // differently, which stays consistent with equals.
        return set.hashCode() + (shown ? 3 : 7);
    }

    /**/
}
