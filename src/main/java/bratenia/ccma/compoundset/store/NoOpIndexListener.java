/*
 * Implements all four IndexListener callbacks with empty bodies, so subclasses override only the
 * events they need; registered as is, it ignores every notification.
 */
package bratenia.ccma.compoundset.store;

public class NoOpIndexListener implements IndexListener {

    @Override
    public void onActiveChanged(final boolean status) {
    }

    @Override
    public void onCompoundAdded(final Compoundlet compound, final String scope, final boolean isScoped) {
    }

    @Override
    public void onScopeChanged(final String scope, final boolean isScoped) {
    }

    @Override
    public void onCompoundRemoved(final Compoundlet compound, final String scope, final boolean isScoped) {
    }
}
