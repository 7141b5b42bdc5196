/*
 * Singleton compound set with a fixed UUID whose membership is computed live from the compound
 * index. A key belongs only if the index holds it and its compound is not flagged by
 * isValidLabel().
 */
package bratenia.ccma.compoundset.store;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.compoundset2.CompoundSet;

import java.util.UUID;

/**
 * Holds every indexed compound that is not flagged by {@link Compoundlet#isValidLabel()}
 */
final class UserCompoundSet extends CompoundSet 
{
    private static final CompoundSet instance = new UserCompoundSet();

    private UserCompoundSet()
    {
        super(UUID.fromString("9e5210d6-9d3a-45c5-aec6-41ed80be6d3e"), 
        		CommonMessages.userCompoundSetName$, false);
    }

    static CompoundSet getInstance()
    {
        return instance;
    }

    @Override
    public boolean containsMember(CompoundKey key)
    {
        boolean isPresent = false;
        CompoundIndex index = CompoundLibrary.getIndex();
        // Keys absent from the index are never members, and no compound lookup happens for them.
        if (index.containsKey(key)) {
            Compoundlet compound = index.getCompound(key);
            isPresent = !compound.isValidLabel();
        }
        return isPresent;
    }
}
