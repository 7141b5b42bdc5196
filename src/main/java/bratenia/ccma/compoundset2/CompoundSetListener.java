package bratenia.ccma.compoundset2;

import java.util.Set;

/**
 * Defines an object which responds to changes in <code>CompoundSet</code> membership/rules.
 * 
 * @see CompoundSetCache
 */
public interface CompoundSetListener {

    /**
     * Notifies the receiver which compound sets changed. This could be the result of a smart set's rules changing,
     * membership added/removed, etc.
     * 
     * @param sets NOT-null, NOT-empty set of changed sets.
     */
    public void onCompoundSetsChanged( Set<CompoundSet> sets );

}
