/*
 * Callbacks CompoundIndex sends on the graphics thread after compounds are added or removed and
 * when its scope flags change.
 */
package bratenia.ccma.compoundset.store;

public interface IndexListener {

    public void onCompoundAdded(Compoundlet compound, String scope, boolean scopeIsActive);

    public void onCompoundRemoved(Compoundlet compound, String scope, boolean scopeIsActive);

    public void onScopeChanged(String scope, final boolean scopeIsActive);

    public void onActiveChanged(final boolean scopeIsActive);

}
