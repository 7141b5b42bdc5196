package bratenia.ccma.compoundset2;

import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.compoundset.store.CompoundSetLibrary;
import bratenia.util.Strings;

import java.util.Comparator;

/**
 * Sorts CompoundSets in a consistent fashion.
 * <p/>
 * Sorting precedence is Registered, UserCreated, Name, UUID.
 */
public class CompoundSetComparator implements Comparator {

    public int compareCompoundSets( CompoundSet o1, CompoundSet o2 ) {
        int result = 0;

        // Unregistered sets come first; among registered sets, those not flagged user-created come first.
        CompoundSetLibrary registry = CompoundLibrary.getCompoundSets();
        // Registration is queried live on every comparison, so sorted order may shift if the
        // library changes during a sort.
        boolean registered1 = registry.containsSet( o1.getUuid() );
        boolean registered2 = registry.containsSet( o2.getUuid() );
        boolean userCreated1 = o1.isUserCreated();
        boolean userCreated2 = o2.isUserCreated();

        // Ordering: unregistered before registered, then among registered sets built-in before
        // user-created; unregistered sets skip the user-created check.
        if ( (!registered1) && (registered2) ) {
            result = -1;
        }
        else if ( (registered1) && (!registered2) ) {
            result = 1;
        }
        else if ( (registered1) && (registered2) ) {
            if ( (!userCreated1) && (userCreated2) ) {
                result = -1;
            }
            else if ( (userCreated1) && (!userCreated2) ) {
                result = 1;
            }
        }

        // sort by name
        if ( result == 0 ) {
            // Names compare as version strings, so for example "Set 2" sorts before "Set 10".
            result = Strings.compareVersions( o1.getName(), o2.getName() );
        }
        // sort by UUID
        if ( result == 0 ) {
            // The UUID is the final tie-break, so sets that differ in any way never compare equal.
            result = o1.getUuid().compareTo( o2.getUuid() );
        }

        return result;
    }

    @Override
    public int compare( Object o1, Object o2 ) {
        return compareCompoundSets( (CompoundSet) o1, (CompoundSet) o2 );
    }

}
