/*
 * Receives the created, modified and deleted sets in one callback.
 */
package bratenia.ccma.metacompound;

import java.util.Set;

public interface MetaCompoundListener
{
    void onChange(Set created, Set modified, Set deleted);
}
