/*
 * Shows the reference panel for the single selected compound. The constructor registers two
 * listeners, one on the model's sel_comps property and one on MetaCompoundRegistry, and both
 * rebuild the selection. The first build is deferred until the module is shown, and detach()
 * unregisters both listeners before the base detach.
 */
package bratenia.ccma.libman;

import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.compoundset.store.Compoundlet;
import bratenia.ccma.metacompound.MetaCompoundListener;
import bratenia.ccma.metacompound.MetaCompoundRegistry;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.app.ui.refpanel.ReferencePanel;

import com.google.common.base.Preconditions;

import java.util.Set;

public class SelectedCompPanel extends ReferencePanel
{
    // ------------------------------------------------------------------------
    // fields
    // ------------------------------------------------------------------------

    private final LibmanModule libMan;

    // --- listeners ----------------------------------------------------------

    private StateListener selCompsListener;
    private MetaCompoundListener metaCompoundListener;

    // ========================================================================
    // Constructor
    // ========================================================================

    public SelectedCompPanel(final LibmanModule libMan)
    {
        super(libMan);

        // args
        Preconditions.checkNotNull(libMan);
        this.libMan = libMan;

        // Listeners are registered at construction, so a change before the module is shown already
        // triggers buildLayout.
        registerListeners();

        // lay out once the module is shown
        libMan.runWhenShown(new Runnable()
        {
            @Override
            public void run()
            {
                buildLayout();
            }
        });
    }

    // ========================================================================
    // Base class overrides
    // ========================================================================

    @Override
    public void detach()
    {
        unregisterListeners();
        super.detach();
    }

    // ========================================================================
    // Private methods
    // ========================================================================

    private void registerListeners()
    {
        selCompsListener = new StateListener()
        {
            @Override
            public void onStateChanged(ObservableState observed, String propertyName)
            {
                if ("sel_comps".equals(propertyName))
                {
                    // Rebuilds only on sel_comps, the one property registered.
                    buildLayout();
                }
            }
        };

        libMan.getModel().addPropertyListener(selCompsListener, "sel_comps");

        metaCompoundListener = new MetaCompoundListener()
        {
            @Override
            public void onChange(Set addedKeys, Set removedKeys, Set updatedReferences)
            {
                // Any registry change rebuilds, whatever the added, removed or updated sets hold.
                buildLayout();
            }
        };

        MetaCompoundRegistry.addListener(metaCompoundListener);
    }

    private void unregisterListeners()
    {
        libMan.getModel().removeListener(selCompsListener);
        MetaCompoundRegistry.removeListener(metaCompoundListener);
    }

    @SuppressWarnings("boxing")
    private void buildLayout()
    {
        Set<CompoundKey> comps = libMan.getModel().getSelectedComponents();

        CompoundKey key = null;
        // A key is taken only for exactly one selected compound; zero or several selected leave it
        // null.
        if (comps.size() == 1)
        {
            key = comps.iterator().next();
        }

        // -1 is the revision passed on when there is no single key or the index has no entry for
        // it.
        long rev = -1;
        if (key != null)
        {
            Compoundlet cl = CompoundLibrary.getIndex().getCompound(key);
            // Example: one selected key whose library entry has revision 7 leads to get(7); a key
            // missing from the index leaves rev at -1.
            rev = (cl != null) ? cl.getRevision() : rev;
        }

        setSelection(MetaCompoundRegistry.get(rev));
    }
}
