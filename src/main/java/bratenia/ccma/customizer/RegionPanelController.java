/*
 * Keeps a reference panel in step with the customizer's current compound: it shows the
 * meta-compound registry's selection for the compound's revision, colours items with the legend
 * colour of the compound line, mirrors the selected clusters, and turns items chosen on the panel
 * into a SelectIndicesCommand. The constructor registers listeners on the selection controller,
 * its listener hub, the legend panel and the static registry, and detach removes them again.
 */
package bratenia.ccma.customizer;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.metacompound.MetaCompoundListener;
import bratenia.ccma.metacompound.MetaCompoundRegistry;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.a.b.panel.EntryListener;
import bratenia.ccma.a.b.panel.NoOpLegendListener;
import bratenia.ccma.app.ui.refpanel.ReferencePanel;
import bratenia.ccma.b.b.peakselect.SelectIndicesCommand;
import bratenia.ccma.compound2.CompoundObserver;
import bratenia.ccma.customizer.compound.CompoundObserverAdapter;
import bratenia.ccma.compound2.SelectionController;

import com.google.common.collect.Sets;

import java.awt.Color;
import java.util.Set;

final class RegionPanelController extends ReferencePanel
{
    private final CustomizerController  owner;
    private CompoundObserver           	spectrumListener;
    private StateListener           	compoundListener;
    private EntryListener 				colorListener;
    private MetaCompoundListener             metaCompoundListener;


    public RegionPanelController(final CustomizerController owner)
    {
        super(owner);

        // The check runs only after the superclass constructor has already received the owner.
        if (owner == null)
            throw new IllegalArgumentException();

        this.owner = owner;
        registerListeners();
        updateContent();
        // updateColor replaces the items that updateContent just set with the legend entries, so
        // the legend entries are what is shown at the end of construction.
        updateColor();
    }

    @Override
    public void detach()
    {
        super.detach();
        // The superclass is detached before this panel's own listeners are removed.
        unregisterListeners();
    }

    private void registerListeners()
    {
    	final SelectionController selection = owner.getCompoundNavigator();
        compoundListener = new StateListener()
        {
            @Override
            public void onStateChanged(final ObservableState state, final String key)
            {
                if ("compound".equals(key))
                {
                    updateContent();
                    // After reloading content for the new compound, the items are reset with null
                    // so that no cluster selection from the previous compound carries over.
                    setItems((Set<Integer>)null);
                }
                else if ("sel_clusters".equals(key))
                {
                    // The panel's items mirror the selected cluster indices.
                    setItems(selection.getSelectedClusters());
                }
            }
        };
        selection.addPropertyListener(compoundListener, "compound");
        selection.addPropertyListener(compoundListener, "sel_clusters");

        // If the compound's items are cleared, then we need to update in response.
        spectrumListener = new CompoundObserverAdapter()
    	{
            @Override
            public void onBaselineChanged() { updateContent(); }
    	};
        // Only baseline changes reload the content; every other observer callback keeps the
        // adapter's behaviour.
        selection.getListenerHub().addListener(spectrumListener, false);
    	final LegendPanel navigator = owner.getNavigatorPanel();

        colorListener = new NoOpLegendListener()
        {
            @Override
            public void onColorChanged(final int index, final Color value)
            {
                // The index and colour passed in are ignored; the colour is reread from the legend
                // state for the compound line.
                updateColor();
            }
        };
        navigator.addStateListener(colorListener, navigator.getCompoundLineId());

        metaCompoundListener = new MetaCompoundListener()
        {
            @Override
            public void onChange(final Set traces, final Set visible, final Set indices)
            {
                updateContent();
            }
        };
        // The registry is static, so this listener stays registered until detach runs.
        MetaCompoundRegistry.addListener(metaCompoundListener);
    }

    /** Removes state listeners from the owning controller context. */
    private void unregisterListeners()
    {
        final SelectionController selection = owner.getCompoundNavigator();
        // Nulling compoundListener lets a repeated call skip its removal; the other listeners are
        // removed again on each call.
        if (compoundListener != null)
        {
            selection.removeListener(compoundListener);
            compoundListener = null;
        }

        selection.getListenerHub().removeListener(spectrumListener);
        owner.getNavigatorPanel().removeStateListener(colorListener);
        colorListener = null;

        MetaCompoundRegistry.removeListener(metaCompoundListener);
    }

    @Override
    protected void onItemsChanged(final Set metaRanges)
    {
    	final Compound spectrum = owner.getCompoundNavigator().getCompound();
    	// A tree set keeps the indices ascending and drops duplicates; with no compound it stays
    	// empty and the command is still submitted with the empty set.
    	final Set<Integer> selected = Sets.newTreeSet();
    	if (spectrum != null)
    	for (Integer index : (Set<Integer>)metaRanges)
    	{
    		// Indices the compound reports as invalid are dropped, for example {1, 7} with 7
    		// invalid becomes {1}.
    		if (spectrum.isValidIndex(index.intValue()))
    			selected.add(index);
    	}
    	final SelectIndicesCommand command = new SelectIndicesCommand(owner, selected);
    	owner.submit(command, true);
    }

    private void updateColor()
    {
        final LegendPanel navigator = owner.getNavigatorPanel();
        setItemColor(navigator.getLegendState().getEntryColor(navigator.getCompoundLineId()));
    }

    private void updateContent()
    {
    	// With no compound the registry is queried with revision -1.
    	long revision = -1L;
    	final Compound spectrum = owner.getCompoundNavigator().getCompound();
		if (spectrum != null)
		{
			revision = spectrum.getRevision();
		}
		setSelection(MetaCompoundRegistry.get(revision));
    }

} // class RegionPanelController
