/*
 * Keeps a reference panel in step with the profiler's selected compound, its selected and hovered
 * clusters, and the color of the legend's selected line. Listeners registered in the constructor
 * react to profile settings properties, legend color changes and meta compound registry changes,
 * and detach removes them. Cluster indices flow both ways: buildLayout turns the selected and
 * hovered cluster keys into a sorted index set for the panel, and onItemsChanged turns the indices
 * the user picks back into cluster keys on the profile settings. The meta compound shown is looked
 * up by the revision that getCompoundId resolves from the compound library.
 */
package bratenia.ccma.profiler;

import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.compound.IndexedCompound;
import bratenia.ccma.cluster.ClusterKey;
import bratenia.ccma.compoundset.store.CompoundIndex;
import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.compoundset.store.Compoundlet;
import bratenia.ccma.metacompound.MetaCompound;
import bratenia.ccma.metacompound.MetaCompoundListener;
import bratenia.ccma.metacompound.MetaCompoundRegistry;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.a.b.panel.NoOpLegendListener;
import bratenia.ccma.a.b.panel.EntryListener;
import bratenia.ccma.app.ui.refpanel.ReferencePanel;
import bratenia.ccma.h.legend.ProfilerLegend;
import bratenia.ccma.profiler.settings.ProfileSettings;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Sets;

import java.awt.Color;
import java.util.Collection;
import java.util.Set;

final class ProfilerCompoundSelector extends ReferencePanel
{
    //--------------------------------------------------------------
    // Instance Variables
    //--------------------------------------------------------------

    /** Parent profiler. Used to get state information */
    private final ProfilerWindow owner;

    /** State listener */
    private StateListener selectionListener;

    /** Color listener */
    private EntryListener colorListener;

    /** Meta compound listener */
    private MetaCompoundListener metaCompoundListener;

    //--------------------------------------------------------------
    // Constructors
    //--------------------------------------------------------------

    /**
     * Construct ProfilerCompoundSelector
     *
     * @param owner Parent profiler window.
     */
    public ProfilerCompoundSelector(ProfilerWindow owner)
    {
        super(owner);
        // The null check comes after the superclass call, so it guards the owner field and the
        // listener setup that follows.
        if (owner == null) throw new IllegalArgumentException();
        this.owner = owner;
        // Listeners are attached before the first layout and color update, so the initial state is
        // filled in directly and later changes reach the panel through the listeners.
        registerListeners();
        buildLayout();
        updateContent();
    }

    //--------------------------------------------------------------
    // Public-scope Methods
    //--------------------------------------------------------------

    @Override public void detach()
    {
        // Listeners come off before the superclass detaches the panel.
        unregisterListeners();
        super.detach();
    }

    //--------------------------------------------------------------
    // Private-scope Methods
    //--------------------------------------------------------------

    /**
     * Register listeners
     */
    private void registerListeners()
    {
        final ProfileSettings profilerState = owner.getProfileSettings();

        // Set everything up every time the selection changes
        selectionListener = new StateListener()
        {
            @Override public void onStateChanged(ObservableState s, String name)
            {
                // One listener serves four properties and dispatches on the property name.
                if ("selcmpds".equals(name))
                {
                    CompoundKey key = profilerState.getSelectedCompound();

                    // Clear the items before setting the new selection
                    setItems(null);
                    // The registry is queried with the selected compound's revision, which is -1
                    // when nothing is selected or the compound cannot be found in the library.
                    setSelection(MetaCompoundRegistry.get(getCompoundId(key)));
                }

                else if ("spctrum".equals(name))
                {

                    // Clear the items before setting the new selection
                    setItems(null);
                    // A spectrum change shows the unknown meta compound instead of looking up the
                    // selected compound.
                    setSelection(MetaCompound.UNKNOWN);
                }
                else if ("selclsts".equals(name) ||
                         "hovclst".equals(name))
                {
                    // Cluster selection and hover only rebuild the index list; the meta compound
                    // shown is left as it is.
                    buildLayout();
                }
            }
        };
        // These four registrations match exactly the names the dispatch above tests.
        profilerState.addPropertyListener(selectionListener, "hovclst");
        profilerState.addPropertyListener(selectionListener, "selcmpds");
        profilerState.addPropertyListener(selectionListener, "selclsts");
        profilerState.addPropertyListener(selectionListener, "spctrum");

        // Update the text color of the entries whenever the color changes
        colorListener = new NoOpLegendListener()
        {
            @Override public void onColorChanged(int index, Color color)
            {
                updateContent();
            }
        };
        ProfilerLegend panel = owner.getProfilerLegend();
        // The listener is bound to the line selected at registration, while updateContent reads
        // whichever line is selected when it runs.
        panel.getLegendState().addListener(colorListener, panel.getSelectedLine());

        // Update the selection whenever the meta compounds change
        metaCompoundListener = new MetaCompoundListener()
        {
            @Override public void onChange(Set added, Set removed, Set updated)
            {
                // The added, removed and updated sets are ignored; any registry change re-resolves
                // the selected compound.
                setSelection(MetaCompoundRegistry.get(getCompoundId(profilerState.getSelectedCompound())));
            }
        };
        MetaCompoundRegistry.addListener(metaCompoundListener);
    }

    /**
     * Unregister listeners
     */
    private void unregisterListeners()
    {
        if (selectionListener != null)
        {
            owner.getProfileSettings().removeListener(selectionListener);
            // Nulling the field makes a second call skip this removal.
            selectionListener = null;
        }
        owner.getProfilerLegend().getLegendState().removeListener(colorListener);
        colorListener = null;
        MetaCompoundRegistry.removeListener(metaCompoundListener);
    }

    /**
     * Update the selected clusters from the indices chosen by the user.
     *
     * @param items The new set of indices selected by the user.
     */
    @Override protected void onItemsChanged(Set items)
    {
        ProfileSettings state = owner.getProfileSettings();
        IndexedCompound compound = (IndexedCompound) state.getSelectedCompoundData();
        Set<ClusterKey> selected = Sets.newTreeSet();
        // With no selected compound the new cluster set stays empty.
        if (compound != null)
        {
            for (int index : (Set<Integer>) items)
            {
                // Add the index if it is still valid
                if (compound.isValidIndex(index))
                {
                    selected.add(new ClusterKey(compound.getKey(), index));
                }
            }
        }

        // Remove the hovered cluster unless it is among the
        // currently selected clusters
        ClusterKey hovered = state.getHoveredClass();
        // buildLayout adds the hovered cluster's index to the items, so it can come back here
        // without the user choosing it; it is dropped unless it was already a selected class.
        if (hovered != null && !state.getSelectedClasses().contains(hovered))
        {
            selected.remove(hovered);
        }
        state.setSelectedClasses(selected);
    }

    /**
     * Show the selected and hovered cluster indices
     */
    private void buildLayout()
    {
        ProfileSettings state = owner.getProfileSettings();
        Collection<ClusterKey> classes = state.getSelectedClasses();
        Function<ClusterKey, Integer> getIndex = new Function<ClusterKey, Integer>()
        {
            @Override public Integer apply(ClusterKey index)
            {
                return index.getIndex();
            }
        };
        Collection<Integer> intIndices = Collections2.transform(classes, getIndex);
        // The tree set sorts and merges duplicates, so selected {5, 2} with 5 hovered yields items
        // {2, 5}.
        Set<Integer> indices = Sets.newTreeSet(intIndices);
        if (state.getHoveredClass() != null)
        {
            indices.add(state.getHoveredClass().getIndex());
        }
        setItems(indices);
    }

    /**
     * Update the items from the legend model.
     */
    private void updateContent()
    {
        ProfilerLegend panel = owner.getProfilerLegend();
        setItemColor(panel.getLegendState().getEntryColor(panel.getSelectedLine()));
    }

    private long getCompoundId(CompoundKey selectedCompound)
    {
        // -1 is returned for a null key or a compound not found by either lookup.
        long compoundId = -1;
        CompoundIndex index = CompoundLibrary.getIndex();
        if (selectedCompound != null)
        {
            Compoundlet c = null;
            if (index.containsKey(selectedCompound))
            {
                c = index.getCompound(selectedCompound);
            }
            if (c == null)
            {
                // When the key itself is unknown or maps to nothing, the compound is found again
                // through its id, which the index resolves to a current key.
                CompoundKey newKey = index.getKeyForUuid(selectedCompound.getId());
                if (newKey != null)
                {
                    c = index.getCompound(newKey);
                }
            }
            if (c != null)
            {
                compoundId = c.getRevision();
            }
        }

        return compoundId;
    }
}
