/*
 * Overlay watcher that adds a zoom-box tool to its mirror and keeps its enabled state in step with
 * the profile settings. Listeners on the filter adapter, two settings properties, the compound
 * library index and the selection model all call updateEnabledState, which recomputes the state
 * from scratch on every call. The constructor builds the mirror before registering; clear
 * unregisters before the base class clears and disposes the tool last.
 */
package bratenia.ccma.profiler;

import bratenia.ccma.chemistry.ConcValue;
import bratenia.ccma.chemistry.Concentration;
import bratenia.ccma.overlay2.OverlayWatcher;
import bratenia.ccma.graph.mirror.ZoomBoxTool;
import bratenia.ccma.annotation.Annotations;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.annotation.NoOpListener;
import bratenia.ccma.annotation.ProfileListener;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.cluster.ClusterKey;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.compoundset.store.IndexListener;
import bratenia.ccma.compoundset.store.NoOpIndexListener;
import bratenia.ccma.h.cache.CacheListener;
import bratenia.ccma.h.cache.NoOpCacheListener;
import bratenia.ccma.profiler.settings.ProfileSettings;

final class ActionPanel extends OverlayWatcher {

    private final ProfilerWindow context;
    private ProfileListener profileListener = null;
    private StateListener metaListener = null;
    private CacheListener stateListener = null;
    private IndexListener cmpdListener = null;
    private ZoomBoxTool toolbarView;

    public ActionPanel(ProfilerWindow context) {
        super(context);
        this.context = context;

        initMirror();
        // This registers the listeners; any older ones are removed first.
        registerListeners();
    }

    @Override
    public void initMirror() {
        super.initMirror();

        getMirror().setLayer(10);

        toolbarView = new ZoomBoxTool(this);
        toolbarView.setLayer(90);

        addItem(toolbarView);
    }

    @Override
    public void clear() {
        unregisterListeners();

        super.clear();

        toolbarView.dispose();
    }

    /** Updates the enabled state of the layout from the selection, metaprofile and compound index. */
    private void updateEnabledState() {
        ProfileSettings model = context.getProfileSettings();
        MetaProfile meta = model.getMetaProfile();
        // Busy when the selection is not empty, there is no metaprofile or its countFor(null) is
        // zero, and the library index is not in scope. Example: two selected compounds, no
        // metaprofile and an index out of scope make it busy, so the panel is disabled whatever
        // the spectrum.
        boolean busy = !model.getSelectionModel().isEmpty() && (meta == null || meta.countFor(null) == 0) && !CompoundLibrary.getIndex().isInScope();
        // The layout is disabled while busy and enabled again when the condition clears, as far as
        // the mirror's own condition (a spectrum and user input) allows.
        setEnabled(!busy && model.getSpectrum() != null && model.isUserInputEnabled());
    }

    private void registerListeners() {
        // Each call creates fresh adapters; without this step the previously registered ones would
        // stay attached alongside them.
        unregisterListeners();

        // All five callbacks ignore their arguments; any batch, value, flag, transform or
        // annotation change only recomputes the enabled state.
        profileListener = new NoOpListener() {
            @Override
            public void onBatchChanged(boolean active) {
                updateEnabledState();
            }

            @Override
            public void onValueChanged(ClusterKey cluster, ConcValue oldValue, ConcValue value, boolean active) {
                updateEnabledState();
            }

            @Override
            public void onFlagChanged(CompoundKey compound, Concentration prevFlag, Concentration flag, boolean active) {
                updateEnabledState();
            }

            @Override
            public void onXformChanged(CompoundKey field, boolean disabled, boolean active) {
                updateEnabledState();
            }

            @Override
            public void onAnnotationChanged(CompoundKey compound, Annotations oldAnn, Annotations ann, boolean active) {
                updateEnabledState();
            }
        };

        final ProfileSettings model = context.getProfileSettings();
        model.getFilterAdapter().putProfile(profileListener, false);

        metaListener = new StateListener() {
            @Override
            public void onStateChanged(ObservableState state, String eventId) {
                updateEnabledState();
            }
        };
        // One listener serves both properties and ignores which one fired.
        model.addPropertyListener(metaListener, "metaprofile");
        model.addPropertyListener(metaListener, "selcmpds");

        cmpdListener = new NoOpIndexListener() {
            @Override
            public void onActiveChanged(boolean active) {
                updateEnabledState();
            }
        };
        // Unlike the other registrations, which happen directly in this call, the index listener
        // is added through a runnable handed to the UI thread.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CompoundLibrary.getIndex().addListener(cmpdListener);
            }

        });

        // Toggling a compound or finishing a load changes the selection, the first term of the
        // busy test.
        stateListener = new NoOpCacheListener() {
            @Override
            public void onCompoundToggled(CompoundKey id, boolean active) {
                updateEnabledState();
            }

            @Override
            public void onLoadFinished() {
                updateEnabledState();
            }
        };

        model.getSelectionModel().addListener(stateListener);
    }

    private void unregisterListeners() {
        final ProfileSettings model = context.getProfileSettings();
        // On the first call from registerListeners these fields are still null.
        model.getFilterAdapter().removeProfile(profileListener);
        model.removeListener(metaListener);
        // Removal from the index goes through the UI thread as well, matching how the listener was
        // added.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CompoundLibrary.getIndex().removeListener(cmpdListener);
            }
        });

        model.getSelectionModel().removeListener(stateListener);
    }
}
