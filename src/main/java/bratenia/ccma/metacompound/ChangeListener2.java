package bratenia.ccma.metacompound;

import java.util.Set;

public interface ChangeListener2
{
    /**
     * Receives the sets of created, modified and deleted items from one change pass.
     */
    void onChange(Set created, Set modified, Set deleted);
}
