/*
 * Marks the profile settings dirty when the compound library index reports a change or the
 * "metaprofile" property changes, but only while the loaded metaprofile has at least one active
 * entry. The constructor registers both listeners: the index listener is added through a runnable
 * queued to the graphics thread, the metaprofile listener directly. Both paths end in refresh,
 * which reads the current metaprofile on every call. Calling stop removes both listeners, and
 * nothing registers them again afterwards.
 */
package bratenia.ccma.h.cache;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.compoundset.store.Compoundlet;
import bratenia.ccma.compoundset.store.IndexListener;
import bratenia.ccma.compoundset.store.NoOpIndexListener;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.util.command.GraphicsThreads;

import com.google.common.base.Preconditions;

/**
 * Marks the profile settings dirty when the compound library or the metaprofile changes while a
 * metaprofile with entries is loaded.
 */
public final class RefreshTrigger {

    /** Context. */
    final ProfilerWindow context;

    // ----------------------------------------------------------
    // [Adapter] Interface Listeners
    private IndexListener listener = null;
    private StateListener metaListener = null;

    public RefreshTrigger(ProfilerWindow context) {
        // Fails fast, since every listener later dereferences the context.
        Preconditions.checkNotNull(context);
        this.context = context;

        registerListeners();
    }

    public void stop() {
        unregisterListeners();
    }

    private void registerListeners() {
        // Each of the three index callbacks reacts only when its active flag is false, so changes
        // reported while active is true are ignored here.
        listener = new NoOpIndexListener() {
            @Override
            public void onActiveChanged(boolean active) {
                if (!active) {
                    refresh();
                }
            }

            @Override
            public void onCompoundRemoved(Compoundlet cmpd, String prevName, boolean active) {
                if (!active) {
                    refresh();
                }
            }

            @Override
            public void onCompoundAdded(Compoundlet cmpd, String prevName, boolean active) {
                if (!active) {
                    refresh();
                }
            }
        };
        GraphicsThreads.runOnGraphicsThread(new Runnable() {
            @Override
            public void run() {
                CompoundLibrary.getIndex().addListener(listener);
            }
        });

        metaListener = new StateListener() {
            @Override
            public void onStateChanged(ObservableState state, String eventId) {
                refresh();
            }
        };
        context.getProfileSettings().addPropertyListener(metaListener, "metaprofile");
    }

    private void unregisterListeners() {
        CompoundLibrary.getIndex().removeListener(listener);
        context.getProfileSettings().removeListener(metaListener);
    }

    /**
     * The dirty flag is only ever set to true here, never cleared; with no metaprofile or zero
     * active entries nothing happens.
     */
    private void refresh() {
        MetaProfile meta = context.getProfileSettings().getMetaProfile();
        if (meta != null && meta.getActiveCount() > 0) {
            context.getProfileSettings().setDirty(true);
        }
    }
}
