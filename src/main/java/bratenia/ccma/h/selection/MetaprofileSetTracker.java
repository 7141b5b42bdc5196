/*
 * Turns events from the compound index, the annotation filter adapter and the settings'
 * metaprofile property into onSetsChanged calls for selection-group ids. Index events collect
 * compound keys and annotation events collect group kinds in two pending sets. Both are flushed
 * when an event arrives with pAsIncrement false, so a run of incremental events leads to a single
 * refresh at its end. Listeners are registered only once the window is shown and are removed in
 * stop.
 */
package bratenia.ccma.h.selection;

import bratenia.ccma.chemistry.ConcValue;
import bratenia.ccma.chemistry.Concentration;
import bratenia.ccma.annotation.Annotations;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.annotation.NoOpListener;
import bratenia.ccma.annotation.ProfileListener;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.cluster.ClusterKey;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.compoundset.store.CompoundIndex;
import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.compoundset.store.Compoundlet;
import bratenia.ccma.compoundset.store.IndexListener;
import bratenia.ccma.compoundset.store.NoOpIndexListener;
import bratenia.ccma.ui.compoundset.CompoundSetListener;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.h.selection.SelectionRow.SelectionGroup;
import bratenia.util.command.GraphicsThreads;

import com.google.common.collect.Sets;

import java.util.EnumSet;
import java.util.Set;

abstract class MetaprofileSetTracker extends CompoundSetListener
{
    /**
     * Keys of compounds added or removed since the last flush.
     */
    final private Set<CompoundKey> pendingProfiles = Sets.newHashSet();
    /**
     * Groups whose members may have changed since the last flush.
     */
    final private EnumSet<SelectionGroup> pendingKinds = EnumSet.noneOf(SelectionGroup.class);

    final private ProfilerWindow context;

    /**
     * The three listeners are kept so that unregisterListeners can remove exactly the instances it
     * registered.
     */
    private IndexListener profileListener;
    private ProfileListener annotationListener;
    private StateListener metaprofileListener;

    public MetaprofileSetTracker(ProfilerWindow context)
    {
        super(context);

        this.context = context;

        // Registration waits until the window is shown.
        context.runWhenShown(new Runnable() {
            @Override
            public void run()
            {
                registerListeners();
            }
        });
    }

    @Override
    public void stop()
    {
        unregisterListeners();
        super.stop();
    }

    /**
     * Sends at most one refresh for the all-group, and only if one of the pending keys is active
     * in the current metaprofile. The pending keys are cleared in every case, so with no
     * metaprofile they are simply dropped.
     */
    private void register()
    {
        MetaProfile metaProfile = context.getSettings().getMetaProfile();

        if (metaProfile != null)
        {
            for (CompoundKey key : pendingProfiles)
            {
                if (metaProfile.isActive(key))
                {
                    onSetsChanged(SelectionTable.ALL_GROUP_ID);
                    break;
                }
            }
        }

        pendingProfiles.clear();
    }

    private void unregister()
    {
        for (final SelectionGroup kind : pendingKinds)
        {
            // The row is looked up by the group's uuid, and a negative index means the table model
            // has no such row.
            final int index = ((SelectionTableModel)context.getSelectionTable().getModel()).findRow(kind.getUuid());
            // The kind is final so the Runnable can capture it and still be correct when it runs
            // later.
            final Runnable                     info = new Runnable() { public void run() { onSetsChanged(kind.getUuid()); } };

            // rows not yet in the table model are refreshed later on the graphics thread
            if (index < 0)
                GraphicsThreads.invokeLater(info);
            else
                info.run();
        }

        // Cleared straight away, because deferred refreshes already hold their own kind.
        pendingKinds.clear();
    }

    private void registerListeners()
    {
        final CompoundIndex index = CompoundLibrary.getIndex();

        profileListener = new NoOpIndexListener()
        {
            @Override
            public void onCompoundAdded(Compoundlet pCompound, String pOrigin, boolean pAsIncrement)
            {
                // Added and removed compounds are handled the same way: the key is recorded, and a
                // non-incremental event flushes.
                pendingProfiles.add(pCompound.getKey());
                if (!pAsIncrement) register();
            }

            @Override
            public void onCompoundRemoved(Compoundlet pCompound, String pOrigin, boolean pAsIncrement)
            {
                pendingProfiles.add(pCompound.getKey());
                if (!pAsIncrement) register();
            }

            @Override
            public void onActiveChanged(boolean pAsIncrement)
            {
                // An activity change records no key and only flushes what is already pending.
                if (!pAsIncrement) register();
            }
        };

        index.addListener(profileListener);

        annotationListener = new NoOpListener()
        {
            @Override
            public void onActiveChanged(CompoundKey pKey, boolean pNewValue, boolean pAsIncrement)
            {
                // Any change in whether a compound is active may change the all-group.
                markPending(SelectionGroup.ALL, pAsIncrement);
            }

            /**/

            @Override
            public void onAnnotationChanged(CompoundKey pKey, Annotations pBefore, Annotations pAfter, boolean pAsIncrement)
            {
                SelectionGroup kind = null;

                // Only the first changed flag counts. For example, if one event changes both
                // starred and pinned, only STARRED is marked, and a change to other annotations
                // marks nothing.
                if (pBefore.isStarred() != pAfter.isStarred())
                    kind = SelectionGroup.STARRED;
                else
                if (pBefore.isPinned() != pAfter.isPinned())
                    kind = SelectionGroup.PINNED;
                else
                if (pBefore.hasColor() != pAfter.hasColor())
                    kind = SelectionGroup.COLORED;

                if (kind != null)
                    markPending(kind, pAsIncrement);
            }

            /**/

            @Override
            public void onFlagChanged(CompoundKey pKey, Concentration pConcBefore, Concentration pConcAfter, boolean pAsIncrement)
            {
                // FIT is marked only when the concentration before or after the change is unknown.
                if (pConcBefore.isUnknown() || pConcAfter.isUnknown())
                    markPending(SelectionGroup.FIT, pAsIncrement);
            }

            @Override
            public void onValueChanged(ClusterKey pKey, ConcValue pValueBefore, ConcValue pValueAfter, boolean pAsIncrement)
            {
                if (pValueBefore.isUnknown() || pValueAfter.isUnknown())
                    markPending(SelectionGroup.FIT, pAsIncrement);
            }

            @Override
            public void onXformChanged(CompoundKey pKey, boolean pNewValue, boolean pAsIncrement)
            {
                // Every transform change marks FIT.
                markPending(SelectionGroup.FIT, pAsIncrement);
            }

            private void markPending(SelectionGroup pKind, boolean pAsIncrement)
            {
                pendingKinds.add(pKind);

                if (!pAsIncrement)
                    unregister();
            }

            @Override
            public void onBatchChanged(boolean pAsIncrement)
            {
                // The end of a non-incremental batch flushes every group marked so far.
                if (!pAsIncrement)
                    unregister();
            }
        };

        context.getSettings().getFilterAdapter().putProfile(annotationListener, false);

        metaprofileListener = new StateListener()
        {
            @Override
            public void onStateChanged(ObservableState pSource, String pProperty)
            {
                // A new metaprofile throws away the pending groups without refreshing them.
                pendingKinds.clear();
            }
        };

        context.getSettings().addPropertyListener(metaprofileListener, "metaprofile");
    }

    private void unregisterListeners()
    {
        CompoundLibrary.getIndex().removeListener(profileListener);
        context.getSettings().getFilterAdapter().removeProfile(annotationListener);
        context.getSettings().removeListener(metaprofileListener);
    }
}
