/*
 * Keeps a sampled buffer holding the sum of lineshape bumps for the peaks of the metaprofile's
 * compounds, and updates it by adding and subtracting changed bumps rather than re-summing
 * everything. Change handlers queue a new bump or a removal per PeakKey in targetValues through
 * putEntry; flushPending then, unless a busy counter shared by filter batches and library activity
 * is non-zero, lets applyChanges diff that queue against currentValues. Work touching one compound
 * is applied directly on the graphics thread, work touching several in a background worker behind
 * a delay dialog. Metaprofile or spectrum changes zero the buffer and requeue everything, and a
 * zeroing counter makes deltas prepared before a zeroing be dropped.
 */
package bratenia.ccma.h.cache;

import bratenia.ccma.chemistry.ConcValue;
import bratenia.ccma.chemistry.Concentration;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.workload.curve.Bump;
import bratenia.ccma.workload.curve.CompositeCurve;
import bratenia.ccma.workload.curve.SampledFunction;
import bratenia.ccma.delaydialog.DelayDialog;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.annotation.NoOpListener;
import bratenia.ccma.annotation.ProfileListener;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.cluster.AbstractPeakCompound;
import bratenia.ccma.cluster.ClusterKey;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.cluster.PeakKey;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.compoundset.store.IndexListener;
import bratenia.ccma.compoundset.store.NoOpIndexListener;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.ProfilerFrame;
import bratenia.ccma.profiler.settings.ProfileSettings;
import bratenia.util.GuiUtils;
import bratenia.util.command.BackgroundWorker;
import bratenia.util.command.GraphicsThreads;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Maintains the sum of the lineshapes of the selected peak compounds, updated as the filter,
 * selection, compound library and settings change. Listeners receive a single notification after
 * each update.
 */
public final class SpectrumModel {

    /** Context. */
    private final ProfilerWindow context;

    // ----------------------------------------------------------
    // [Cache] Data Model

    /** Parameterized lineshape buffer. */
    private final SampledFunction buffer;

    /** Lineshapes currently summed into the buffer, per peak. */
    private final Map currentValues = Maps.newHashMap();

    /** Pending values to be applied as change deltas. */
    private final Map targetValues = Maps.newHashMap();

    /** Counts the zeroings of the buffer, so a delta collected before one is dropped. */
    private int zeroings = 0;

    // --------------------------------------------------------------------------
    // [List] Listeners
    private Set listeners = new HashSet<ChangeListener>();
    /**
     * Outstanding busy periods from filter batches and library activity; pending changes are
     * applied only when it is zero.
     */
    private int activeCount = 0;

    // ----------------------------------------------------------
    // [Adapter] Interface Listeners
    private ProfileListener modelListener = null;
    private StateListener metaProfileListener = null;
    private CacheListener selectionListener = null;
    private IndexListener settingsListener = null;

    public SpectrumModel(final ProfilerWindow context) {
        Preconditions.checkNotNull(context);
        this.context = context;

        // The buffer is created with null; rebuildAll installs an array sized to the spectrum's
        // point count.
        this.buffer = new SampledFunction(null);

        // The handlers and putEntry check for the graphics thread, so registration is queued
        // there; no change is observed before the runnable runs.
        GraphicsThreads.runOnGraphicsThread(new Runnable() {
            @Override
            public void run() {
                registerListeners();
            }
        });
    }

    /**
     * Listeners are dropped first, so a background worker finishing later notifies nobody.
     */
    public void reset() {
        listeners.clear();

        unregisterListeners();
    }

    public void addListener(ChangeListener listener) {
        if (listener != null) {
            this.listeners.add(listener);
        }
    }

    public void removeListener(ChangeListener listener) {
        if (listener != null) {
            this.listeners.remove(listener);
        }
    }

    public SampledFunction getBuffer() {
        return buffer;
    }

    private void registerListeners() {
        // Regenerate everything when the metaprofile or the spectrum changes.
        metaProfileListener = new StateListener() {
            @Override
            public void onStateChanged(ObservableState state, String eventId) {
                // Both events take the same path: rebuildAll queues every bump anew, and
                // flushPending applies them unless busy, in which case they wait in targetValues.
                // The spectrum event is named "spctrum" as spelled.
                if (eventId.equals("metaprofile")) {
                    rebuildAll();
                    flushPending();

                } else if (eventId.equals("spctrum")) {
                    rebuildAll();
                    flushPending();
                }
            }
        };

        final ProfileSettings settings = context.getProfileSettings();
        settings.addPropertyListener(metaProfileListener, "metaprofile");
        settings.addPropertyListener(metaProfileListener, "spctrum");

        // Observe the filter adapter for updates to particular compounds.
        modelListener = new NoOpListener() {

            @Override
            public void onBatchChanged(boolean active) {
                onBusyChanged(active);
            }

            // Requeues every peak of the compound; a peak whose amplitude is not positive is
            // queued by putEntry as a removal rather than skipped.
            @Override
            public void onFlagChanged(CompoundKey id, Concentration prevFlag, Concentration flag, boolean flush) {
                Compound cmpd = settings.getSelectionModel().getIndexSet(id);
                FourierSpectrum spect = settings.getSpectrum();

                if (cmpd != null && cmpd.isPeak() && spect != null) {
                    PeakCompound values = (PeakCompound) cmpd;
                    // Amplitude is the width factor times the peak's scaled value, position is
                    // converted from PPM to points, and width is the span factor times the ratio.
                    // Example: widthPoint 2.0 and scaledAt 0.5 give amplitude 1.0.
                    double widthFactor = spect.widthPoint();
                    int clusters = values.size();
                    int peaks;

                    for (int i = 0; i < clusters; ++i) {
                        peaks = ((AbstractPeakCompound) values).getPeakCount(i);
                        for (int j = 0; j < peaks; ++j) {
                            Bump shape = Bump.createDefaultCutoff(
                                    widthFactor * values.scaledAt(i, j),
                                    spect.convertScale(FrequencyUnit.PPM, FrequencyUnit.PTS, values
                                            .valueAt(i, j)),
                                    spect.spanPoint() * values.ratioAt(i, j));

                            PeakKey resultId = new PeakKey(id, i, j);
                            putEntry(resultId, shape);
                        }
                    }
                    flushPending();
                }
            }

            @Override
            public void onValueChanged(ClusterKey cluster, ConcValue prevValue, ConcValue value, boolean flush) {
                // Only the peaks of the cluster index in the key are regenerated; nothing is
                // flushed when the parent compound is not found, is not a peak compound, or there
                // is no spectrum.
                FourierSpectrum spect = settings.getSpectrum();
                CompoundKey parentId = cluster.getCluster();

                Compound iter = settings.getSelectionModel().getIndexSet(parentId);
                if (iter != null && iter.isPeak() && spect != null) {
                    PeakCompound values = (PeakCompound) iter;
                    int index = cluster.getIndex();
                    int peaks = ((AbstractPeakCompound) values).getPeakCount(index);
                    for (int i = 0; i < peaks; ++i) {
                        double amplitude = spect.widthPoint() * values.scaledAt(index, i);
                        double position = spect.convertScale(FrequencyUnit.PPM, FrequencyUnit.PTS,
                                                                    values.valueAt(index, i));
                        double width = spect.spanPoint() * values.ratioAt(index, i);

                        // Zero-amplitude peaks are skipped, so any lineshape already summed for them
                        // stays in the buffer.
                        if (amplitude > 0) {
                            Bump shape = Bump.createDefaultCutoff(amplitude, position, width);
                            PeakKey resultId = new PeakKey(cluster, i);
                            putEntry(resultId, shape);
                        }
                    }
                    flushPending();
                }
            }
        };
        settings.getFilterAdapter().putProfile(modelListener, false);

        // Observe the selection model for compound insert and removal.
        selectionListener = new NoOpCacheListener() {
            @Override
            public void onCompoundToggled(CompoundKey id, boolean active) {
                // Non-peak keys are ignored. Turning a peak compound on queues its bumps; turning
                // it off cancels its pending bumps and queues removal of those already summed.
                if (id.isPeak()) {
                    if (active) {
                        recompute(id);
                    } else {
                        invalidateFor(id);
                    }

                    flushPending();
                }
            }
        };
        settings.getSelectionModel().addListener(selectionListener);

        // Defer updates while the compound library is busy.
        settingsListener = new NoOpIndexListener() {
            @Override
            public void onActiveChanged(boolean active) {
                onBusyChanged(active);
            }
        };
        CompoundLibrary.getIndex().addListener(settingsListener);
    }

    private void unregisterListeners() {
        final ProfileSettings settings = context.getProfileSettings();
        settings.removeListener(metaProfileListener);
        settings.getFilterAdapter().removeProfile(modelListener);
        settings.getSelectionModel().removeListener(selectionListener);

        CompoundLibrary.getIndex().removeListener(settingsListener);
    }

    /** Queue lineshapes for the given compound. */
    private void recompute(CompoundKey id) {
        // Does nothing without a metaprofile and spectrum, or when the compound is not found, is
        // not a peak, or has zero concentration; it only queues, and the caller must flush.
        final ProfileSettings settings = context.getProfileSettings();
        MetaProfile meta = settings.getMetaProfile();
        FourierSpectrum spect = settings.getSpectrum();
        if (meta == null || spect == null) {
            return;
        }

        Compound cmpd = settings.getSelectionModel().getIndexSet(id);
        Concentration value = meta.getConcentration(id);
        if (cmpd != null && cmpd.isPeak() && !value.isZero()) {
            PeakCompound values = (PeakCompound) cmpd;
            int clusters = values.size();
            int peaks;

            for (int i = 0; i < clusters; ++i) {
                peaks = ((AbstractPeakCompound) values).getPeakCount(i);
                for (int j = 0; j < peaks; ++j) {
                    Bump shape = Bump.createDefaultCutoff(
                            values.scaledAt(i, j) * spect.widthPoint(),
                            spect.convertScale(FrequencyUnit.PPM, FrequencyUnit.PTS, values
                                    .valueAt(i, j)),
                            values.ratioAt(i, j) * spect.spanPoint());

                    PeakKey resultId = new PeakKey(id, i, j);
                    putEntry(resultId, shape);
                }
            }
        }
    }

    /** Queue removal of all summed lineshapes for the given compound. */
    private void invalidateFor(CompoundKey id) {
        // Pending additions for the id are cancelled, then keys already summed are cleared.
        for (PeakKey cacheId : (Set<PeakKey>) targetValues.keySet()) {
            if (cacheId.getCluster().equals(id)) {
                // Replacing the value of a key already present leaves the key set unchanged, so
                // writing during this iteration is allowed.
                targetValues.put(cacheId, null);
            }
        }
        // This loop writes only to targetValues, and each null target becomes a subtraction in
        // collectDeltas.
        for (PeakKey cacheId : (Set<PeakKey>) currentValues.keySet()) {
            if (cacheId.getCluster().equals(id)) {
                putEntry(cacheId, null);
            }
        }
    }

    /**
     * Null means removal, and a non-positive amplitude is stored as null too; this keeps every
     * non-null target, and so every summed bump, positive, as collectDeltas asserts. A later entry
     * for the same key replaces an earlier one.
     */
    private void putEntry(PeakKey id, Bump shape) {
        GraphicsThreads.checkGraphicsThread(true);

        if (shape == null || shape.amplitude <= 0.0) {
            targetValues.put(id, (Object) null);

        } else {
            targetValues.put(id, shape);
        }
    }

    /**
     * While busy, the queue keeps growing; onBusyChanged calls back here when the counter returns
     * to zero.
     */
    private void flushPending() {
        if (!isBusy()) {
            applyChanges();
        }
    }

    // --------------------------------------------------------------------------
    // [Model] Lineshape Generation

    /** Gather and apply pending changes, in a background worker when several compounds are involved. */
    private void applyChanges() {
        // With nothing pending the pass still runs: singleOnly stays true, an empty delta is
        // applied and listeners are notified.
        GraphicsThreads.checkGraphicsThread(true);

        // Regenerate the base data by deleting and generating all lineshapes.
        if (needsFullRebuild()) {
            // A full rebuild discards pending and summed state, zeroes the samples and requeues
            // the metaprofile's compounds, so the delta below adds every bump from scratch.
            targetValues.clear();
            currentValues.clear();

            synchronized (buffer) {
                Arrays.fill(buffer.getSamples(), 0);
                // Raising the counter inside the lock voids any delta collected earlier and not
                // yet run, which would otherwise subtract bumps from a buffer that no longer holds
                // them.
                zeroings++;
            }

            final ProfileSettings settings = context.getProfileSettings();
            MetaProfile meta = settings.getMetaProfile();
            FourierSpectrum spect = settings.getSpectrum();

            if (meta != null && spect != null) {
                for (CompoundKey cmpdId : (Set<CompoundKey>) meta.getConcentrations().keySet()) {
                    recompute(cmpdId);
                }
            }
        }

        // See whether there are changes involving a single compound or if they involve multiple.
        boolean singleOnly = true;
        CompoundKey first = null;
        // Example: keys (A,0,0) and (A,0,1) keep singleOnly true; a further (B,0,0) makes it false
        // and the delta goes to a worker.
        for (PeakKey iter : (Set<PeakKey>) targetValues.keySet()) {
            if (first == null) {
                first = iter.getCluster();

            } else if (!first.equals(iter.getCluster())) {
                singleOnly = false;
                break;
            }
        }

        // Collected before branching, so currentValues already reflects the new state and
        // targetValues is empty for new requests while a worker runs.
        final Runnable delta = collectDeltas();

        // Changes to a single compound run directly on this thread.
        if (singleOnly) {
            delta.run();
            notifyListeners();

        } else {
            // The finally block closes the dialog and pops input even if the delta throws.
            // Listeners are notified from applyResult, since notifyListeners requires the graphics
            // thread.
            new BackgroundWorker<Integer>() {
                @Override
                public Integer computeResult() {
                    final ProfileSettings settings = context.getProfileSettings();

                    ProfilerFrame view = context.getMainFrame();
                    String pushLabel = SpectrumModel.class.getName();
                    DelayDialog delay = DelayDialog.NULL_DIALOG;
                    try {
                        settings.pushInput(pushLabel);
                        delay = DelayDialog.show(ProfilerMessages.regenerateSumLineDelayDialogText$, view);
                        delta.run();

                    } finally {
                        delay.close();
                        settings.popInput(pushLabel);
                    }

                    return 0;
                }

                @Override
                public void applyResult(Integer result) {
                    notifyListeners();
                }
            }.start();
        }
    }

    /** Finds the delta between the last generated buffer and the latest needed result. */
    private Runnable collectDeltas() {
        // Only pairs where summed and target bumps differ are recorded: currentValues is updated
        // now, the samples later by the returned runnable. Example: key P summed as b1 with target
        // b2 puts b1 in previous and b2 in next; a null target only subtracts b1 and removes P;
        // equal bumps record nothing.
        GraphicsThreads.checkGraphicsThread(true);

        // Create the subtract and addition deltas.
        final List<Bump> previous = Lists.newLinkedList();
        final List<Bump> next = Lists.newLinkedList();

        Set iter;
        iter = targetValues.entrySet();
        for (Map.Entry<PeakKey, Bump> iterElem : (Set<Map.Entry<PeakKey, Bump>>) iter) {
            PeakKey cacheId = (PeakKey) iterElem.getKey();

            Bump result = (Bump) currentValues.get(cacheId);
            Bump target = (Bump) iterElem.getValue();
            if (!GuiUtils.safeEquals(result, target)) {
                if (target == null) {
                    currentValues.remove(cacheId);
                } else {
                    currentValues.put(cacheId, target);
                }

                // The previous lineshape, if any, is subtracted.
                if (result != null) {
                    assert result.amplitude > 0;
                    previous.add(result);
                }

                // The new lineshape, if any, is added.
                if (target != null) {
                    assert target.amplitude > 0;
                    next.add(target);
                }
            }
        }

        targetValues.clear();

        // Return the runnable for later execution. The graphics thread and workers write the
        // samples one at a time, and a delta collected before the buffer was zeroed is dropped.
        final int zeroing = zeroings;
        return new Runnable() {
            @Override
            public void run() {
                synchronized (buffer) {
                    if (zeroing != zeroings) {
                        return;
                    }
                    double[] samples = buffer.getSamples();

                    // Subtract the previous lineshapes.
                    if (!previous.isEmpty()) {
                        Bump[] prevArray = previous.toArray(new Bump[previous.size()]);
                        // Previous bumps are accumulated with the flag true, before the new ones
                        // with false, on the same array.
                        new CompositeCurve(prevArray).accumulate(samples, true);
                    }

                    // Add the new results.
                    if (!next.isEmpty()) {
                        Bump[] nextArray = next.toArray(new Bump[next.size()]);
                        new CompositeCurve(nextArray).accumulate(samples, false);
                    }
                }
            }
        };
    }

    /**
     * Whether the pending changes involve more compounds than the metaprofile holds, or there are
     * pending changes while no metaprofile is loaded.
     */
    private boolean needsFullRebuild() {
        GraphicsThreads.checkGraphicsThread(true);

        // Example: a metaprofile with 2 active compounds and pending bumps for 3 distinct
        // compounds forces a rebuild; bumps for 1 compound do not. Without a metaprofile any
        // pending entry forces it.
        Set<CompoundKey> largest = Sets.newHashSet();

        // Determine the total number of unique compounds involved.
        for (PeakKey cacheId : (Set<PeakKey>) targetValues.keySet()) {
            largest.add(cacheId.getCluster());
        }

        final ProfileSettings settings = context.getProfileSettings();
        final MetaProfile meta = settings.getMetaProfile();
        return meta == null ? targetValues.size() > 0 : meta.getActiveCount() < largest.size();
    }

    private void onBusyChanged(boolean active) {
        GraphicsThreads.checkGraphicsThread(true);
        // Example: a filter batch starts (1), the library turns active (2), the batch ends (1)
        // with no flush, and the library finishing brings it to 0 and flushes.
        activeCount += active ? 1 : -1;

        if (activeCount == 0) {
            flushPending();
        }
    }

    private boolean isBusy() {
        return activeCount != 0;
    }

    private void rebuildAll() {
        // Without a spectrum the maps are still cleared but the samples and the zeroing counter
        // stay as they are, and nothing is requeued; the caller flushes afterwards.
        GraphicsThreads.checkGraphicsThread(true);

        // Clear everything.
        currentValues.clear();
        targetValues.clear();

        // Zero out the buffer, retaining the same array unless it needs allocation.
        double[] samples = buffer.getSamples();
        FourierSpectrum spect = context.getProfileSettings().getSpectrum();
        if (spect != null) {
            synchronized (buffer) {
                int size = spect.getNumPoints();
                // Reuses the array when its length matches the point count; otherwise a new,
                // zero-filled array of that size replaces it, which also covers the initial null
                // samples.
                if (samples != null && samples.length == size) {
                    Arrays.fill(samples, 0);

                } else {
                    samples = new double[size];
                }
                buffer.setSamples(samples);
                zeroings++;
            }
        }

        // Queue lineshapes for every compound in the metaprofile.
        final ProfileSettings settings = context.getProfileSettings();
        MetaProfile meta = settings.getMetaProfile();
        if (meta != null && spect != null) {
            for (CompoundKey cmpdId : (Set<CompoundKey>) meta.getConcentrations().keySet()) {
                recompute(cmpdId);
            }
        }
    }

    /** Send a simple notification to listeners after generation is complete. */
    private void notifyListeners() {
        GraphicsThreads.checkGraphicsThread(true);

        for (ChangeListener listener : (Set<ChangeListener>) listeners) {
            listener.onChange();
        }
    }

    // --------------------------------------------------------------------------
    // [Listener] Callback Interface

    /** Listener for updates of the lineshape buffer. */
    public static interface ChangeListener {

        /** Called when lineshape generation has completed. */
        public void onChange();
    }
}
