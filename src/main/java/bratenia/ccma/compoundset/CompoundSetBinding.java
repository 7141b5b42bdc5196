/*
 * Hands the CompoundSetSerializer class to the SerializerBinding base constructor and switches the
 * binding on as soon as it is built.
 */
package bratenia.ccma.compoundset;

import bratenia.ccma.compoundset.model.CompoundSetSerializer;
import bratenia.util.output.SerializerBinding;

public final class CompoundSetBinding extends SerializerBinding {

    public CompoundSetBinding() {
        super(CompoundSetSerializer.class);
        setEnabled(true);
    }
    
}
