/*
 * Asks for input paths and two compound packs, collects the .cnx files under the paths, and for
 * each active peak compound in each file moves its annotations, concentration and cluster values
 * from the key it has to the matching compound in the second pack. run drives the dialogs and then
 * calls computeDifferences, which returns one map per file, in file order, from each compound that
 * could not be moved to its reason. writeFailureFiles turns each non-empty map into a text file
 * beside its .cnx file, and showSummaryDialog reports the converted and failed counts. A file is
 * rewritten only when at least one switch returned no failure reason.
 */
package bratenia.ccma.compoundversion;

import bratenia.ccma.chemistry.ConcValue;
import bratenia.ccma.chemistry.Concentration;
import bratenia.ccma.chemistry.PHValue;
import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.core.io.cnx.ConnectionModel;
import bratenia.ccma.pack.PackFiles;
import bratenia.ccma.annotation.Annotations;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.cluster.ClusterKey;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.compoundset.store.ReferenceUuids;
import bratenia.ccma.ui.FileType;
import bratenia.ccma.delaydialog.DelayDialog;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.swing.LoggedOptionPane;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.h.profiler.SwitchCompoundVersionsDialog;
import bratenia.ccma.profiler.settings.ProfileSettings;
import bratenia.util.Strings;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;
import bratenia.util.command.Sleeper;
import bratenia.util.file.ExtensionMatcher;
import bratenia.util.file.PathUtil;
import bratenia.util.log.Log;
import bratenia.util.ratio.Latch;
import bratenia.util.ratio.Ratio;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import lombok.SneakyThrows;

import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.UUID;

import javax.swing.JOptionPane;

/**
* This action switches the compound and concentrations associated with metabolites in a set of .cnx files
* to that of a specified compound-pack.
*/
public final class SwitchCompoundVersionsCommand extends SimpleCommand {

    private final ProfilerWindow context;
    
    public SwitchCompoundVersionsCommand(final ProfilerWindow context) {
        super(false, false);
        Preconditions.checkNotNull(context);
        this.context = context;
    }
    
    @Override
    @SuppressWarnings("SleepWhileHoldingLock")
    public void run() {
        super.run();
        final ProfileSettings settings = context.getProfileSettings();
        // pushInput is paired with popInput in the finally block, so the settings are restored on
        // every exit, including the early return and any exception.
        settings.pushInput(this.getClass().getName());
        // Starts as NULL_DIALOG so the finally block can call close even when the user cancels
        // before a real progress dialog exists.
        DelayDialog dialog = DelayDialog.NULL_DIALOG;
        try {
            final SwitchCompoundVersionsDialog dlg = new SwitchCompoundVersionsDialog(context);
            dlg.show();
            setSilent(dlg.isCancelled());
            if (!isSilent()) {
                // Index 0 holds the input paths, index 1 the pack searched by compound key, and
                // index 2 the target pack searched by UUID, matching the argument order of
                // computeDifferences.
                final Object[] values = (Object[]) dlg.getValue();
                final Path [] paths = (Path[]) values[0];
                final Path pack1 = (Path) values[1];
                final Path pack2 = (Path) values[2];
                dialog = DelayDialog.show(ProfilerMessages.switchCompoundVersionsDelayDialogFindingMsg$, context.getMainFrame(), DelayDialog.CancelOption.STOP, true);
                boolean needSleep = false;
                for (final Path dir : paths) {
                    if (Files.isDirectory(dir)) {
                        needSleep = true;
                        break;
                    }
                }
                final long time = System.currentTimeMillis();
                final SortedSet<Path> files = PathUtil.findFiles(
                    Sets.<Path>newHashSet(paths),
                    new ExtensionMatcher(FileType.CNX.getExtension()),
                    20, dialog.getMonitor(), null);
                // When a directory had to be searched, the finding message stays up until roughly
                // 700 ms after the search began; for example, a 200 ms search is followed by a 500
                // ms sleep.
                if (needSleep) {
                    Sleeper.sleep(700L - (System.currentTimeMillis() - time));
                }
                final List<Path> cnxFiles = new LinkedList<>(files);
                // With no .cnx files found, the command ends silently, and the finally block still
                // closes the dialog.
                if (cnxFiles.isEmpty()) {
                    setSilent(true);
                    return;
                }
                dialog.setMessage(ProfilerMessages.printf(ProfilerMessages.switchCompoundVersionsDelayDialogMsg$));
                final List<Map<CompoundKey,String>> differences = computeDifferences(cnxFiles, pack1, pack2, dialog.getProgress(), dialog.getMonitor());
                // After a cancel, differences may cover only some of the files, so no failure
                // files and no summary are produced.
                if (!dialog.getMonitor().isTripped()) {
                    final int failures = writeFailureFiles(cnxFiles, differences);
                    dialog.close();
                    showSummaryDialog(cnxFiles.size(), failures);
                }
            }
        } catch (final Throwable ex) {
            Log.logException(ex);
            LoggedOptionPane.message(context.getMainFrame(),
                ProfilerMessages.switchCompoundVersionsErrorDialogTxt$,
                ProfilerMessages.switchCompoundVersionsErrorDialogTitle$,
                JOptionPane.ERROR_MESSAGE);
        } finally {
            dialog.close();
            settings.popInput(this.getClass().getName());
        }
    }
    
    /**
     * cnxFiles is never empty here, so at least one of the two lines is added. For example, 5
     * files with 2 failures give the plural converted text for 3, a newline, and the plural
     * failure text for 2.
     */
    private void showSummaryDialog(final int fileCount, final int failures) {
        int promulgated = fileCount - failures;
        String message = "";
        if (promulgated > 0) {
            message = message + ProfilerMessages.printf(ProfilerMessages.pluralize(ProfilerMessages.switchCompoundVersionsStatusDialogConvertedTxt$, promulgated > 1), promulgated);
        }
        if (failures > 0) {
            message = message + (message.isEmpty() ? "" : "\n") + ProfilerMessages.printf(ProfilerMessages.pluralize(ProfilerMessages.switchCompoundVersionsStatusDialogFailuresTxt$, failures > 1), failures);
        }
        LoggedOptionPane.message(
            context.getMainFrame(),
            message,
            ProfilerMessages.switchCompoundVersionsStatusDialogTitle$,
            JOptionPane.INFORMATION_MESSAGE);
    }
    
    /**
     * Walks both lists by the same index, so differences must hold one entry per file in the same
     * order. The return value counts files, not compounds. For each file with a non-empty map, a
     * text file is written at the .cnx path with its extension changed to the TXT one.
     */
    private static int writeFailureFiles(final List<Path> cnxFiles, final List<Map<CompoundKey,String>> differences) {
        Preconditions.checkNotNull(cnxFiles);
        Preconditions.checkNotNull(differences);
        final int count = 30;
        int failures = 0;
        for (int i = 0; i < cnxFiles.size(); i++) {
            final Path cnxFile = cnxFiles.get(i);
            final Map<CompoundKey,String> diff = differences.get(i);
            if (!diff.isEmpty()) {
                failures++;
                final Path errFile = PathUtil.changeExtension(cnxFile, FileType.TXT.getExtension(), FileType.CNX.getExtension());
                // Files.newBufferedWriter with no options creates the file or truncates an
                // existing one, so a rerun replaces an earlier failure file.
                try (BufferedWriter writer = Files.newBufferedWriter(errFile, StandardCharsets.UTF_8)) {
                    for (final CompoundKey key : diff.keySet()) {
                        // Pads or cuts each name to exactly 30 characters so the reasons line up;
                        // "Alanine" gets 23 trailing spaces, and a 35-character name keeps only
                        // its first 30.
                        final StringBuffer buffer = new StringBuffer(key.getName());
                        while (buffer.length() < count) {
                            buffer.append(' ');
                        }
                        if (buffer.length() > count) {
                            buffer.delete(count, buffer.length());
                        }
                        writer.write(buffer.toString() + ":  " + diff.get(key));
                        writer.newLine();
                    }
                } catch (final IOException ex) {
                    // A write error is logged and the file still counts as a failure.
                    Log.logWithCause("Error encountered writing failure file: " + errFile, ex);
                }
            }
        }
        return failures;
    }
    
    @SneakyThrows
    private static List<Map<CompoundKey,String>> computeDifferences(
        final List<Path> cnxFiles,
        final Path supersetPackFile,
        final Path targetPackFile,
        final Ratio progress,
        final Latch cancel)
    {
        Preconditions.checkNotNull(cnxFiles);
        Preconditions.checkArgument(!cnxFiles.isEmpty());
        Preconditions.checkNotNull(supersetPackFile);
        Preconditions.checkNotNull(targetPackFile);
        // Missing cancel and progress objects are replaced with NEVER and ZERO, so the loop below
        // needs no null checks.
        final Latch mon = cancel == null ? Latch.NEVER : cancel;
        final Ratio rat = progress == null ? Ratio.ZERO : progress;
        // The first pack is looked up by the profile's own CompoundKey; the second is indexed by
        // UUID so a compound can be matched by id even when the rest of its key differs.
        final Map<CompoundKey,Compound> compoundsToSwitchTo = loadCompoundPack(supersetPackFile);
        final Map<UUID,Compound> packContents = loadCompoundsByUuid(targetPackFile);
        final List<Map<CompoundKey,String>> result = new LinkedList<>();
        // Stops at cancellation, leaving result shorter than cnxFiles, which is why run checks the
        // monitor before using it.
        for (int i = 0; i < cnxFiles.size() && !mon.isTripped(); i++) {
            final Map<CompoundKey,String> differences = new HashMap<>();
            boolean dirty = false;
            final Path cnxFile = cnxFiles.get(i);
            final ConnectionModel cnx = CnxFiles.load(cnxFile);
            if (cnx == null) {
                // One unreadable file ends the whole run; this checked exception escapes through
                // @SneakyThrows and reaches the catch in run.
                throw new IOException("can't read " + cnxFile);
            }
            final MetaProfile profile = cnx.getProfile();
            final FourierSpectrum spectrum = new FourierSpectrum(cnx.getSpectrumData());
            for (final CompoundKey key : (SortedSet<CompoundKey>) profile.getActiveSet()) {
                // Only peak compounds that have a color or values in the profile are considered;
                // all other active keys are left alone.
                if (key.isPeak() && (profile.hasColorFor(key) || profile.hasValuesFor(key))) {
                    final PeakCompound compoundToSwitchTo = (PeakCompound) compoundsToSwitchTo.get(key);
                    final PeakCompound compoundToSwitchToo = (PeakCompound) findCompound(key.getId(), packContents);
                    // The cases are tried in order: missing from the first pack, then missing from
                    // the target pack. When the target compound already has this exact key,
                    // nothing is recorded and nothing is switched.
                    if (compoundToSwitchTo == null) {
                        differences.put(key, "compound not present in superpack");
                    } else if (compoundToSwitchToo == null) {
                        differences.put(key, "compound not present in target compound pack");
                    } else if (!compoundToSwitchToo.getKey().equals(key)) {
                        final String failureCause = switchCompound(profile, spectrum, compoundToSwitchTo, compoundToSwitchToo);
                        if (Strings.isBlank(failureCause)) {
                            dirty = true;
                        } else {
                            differences.put(key, failureCause);
                        }
                    }
                }
            }
            if (dirty) {
                // The file is rebuilt from its own metadata and spectrum data plus the modified
                // profile.
                CnxFiles.store(cnxFile, new ConnectionModel(cnx.getMetadata(), cnx.getSpectrumData(), profile));
            }
            // Progress is set after each file to i / size; for 4 files it takes the values 0,
            // 0.25, 0.5 and 0.75.
            rat.setValue((double)i / (double)cnxFiles.size());
            result.add(differences);
        }
        return result;
    }
    
    /**
    * Moves the data of the compound in profile keyed by "switchTo" to the compound keyed by "switchToo".
    * Returns the failure reason, or null.
    */
    private static String switchCompound(
        final MetaProfile profile,
        final FourierSpectrum spectrum,
        final PeakCompound switchTo,
        final PeakCompound switchToo)
    {
        Preconditions.checkNotNull(profile);
        String reason = null;
        final CompoundKey key1 = switchTo.getKey();
        final CompoundKey key2 = switchToo.getKey();
        // All values for key1 are read before anything is written for key2.
        final Annotations annotations1 = profile.getAnnotations(key1);
        Concentration conc = profile.getConcentration(key1);
        final SortedMap<ClusterKey,ConcValue> clusters = profile.getClusterValues(key1);
        // Rescales the concentration by how the compound's total area changes between versions.
        // For example, with an original area of 2.0, a new area of 2.5 and a concentration of
        // 1.0, the result is 1.0 × (1 − (0.5 / 2.5)) = 0.8. A new area of zero would divide by
        // zero; that case is only asserted.
        if (!conc.isZero()) {
            final PeakCompound tempPc1 = new PeakCompound(switchTo);
            tempPc1.setSpectrum(spectrum);
            tempPc1.setUnit(conc);
            final double originalMinZ = tempPc1.aggregate(null, spectrum).getValue();
            final PeakCompound tempPc2 = new PeakCompound(switchToo);
            tempPc2.setSpectrum(spectrum);
            tempPc2.setUnit(conc);
            final double newMinZ = tempPc2.aggregate(null, spectrum).getValue();
            assert originalMinZ != 0.0 && newMinZ != 0.0;
            conc = Concentration.of(conc.getValue() * (1.0 - (newMinZ - originalMinZ)/newMinZ));
        }
        // When the cluster order changed, the reason is set and every entry is still removed from
        // clusters without being re-added, so no cluster values are written for key2. Annotations
        // and concentration are still moved.
        if (!clusters.isEmpty()) {
            final boolean order = hasClusterOrderChanged(switchTo, switchToo);
            if (order) {
                reason = "cluster IDs changed";
            }
            final PeakCompound tempPc1 = new PeakCompound(switchTo);
            tempPc1.setSpectrum(spectrum);
            final PeakCompound tempPc2 = new PeakCompound(switchToo);
            tempPc2.setSpectrum(spectrum);
            // Iterates over a fixed copy because the loop removes from and adds to clusters.
            final Map<ClusterKey,ConcValue> original = ImmutableMap.copyOf(clusters);
            for (final ClusterKey clusterKey : original.keySet()) {
                final ConcValue clusterValue = clusters.remove(clusterKey);
                if (!order) {
                    final Integer index = clusterKey.getIndex();
                    tempPc1.setCluster(index, clusterValue);
                    // The new value is the midpoint of the old compound with this cluster value
                    // applied, minus the new compound's midpoint at the same index; for example,
                    // 3.20 and 3.15 give 0.05.
                    final ConcValue newValue = ConcValue.of(tempPc1.midpoint(index) - tempPc2.midpoint(index));
                    final ClusterKey newClusterKey = new ClusterKey(key2, index);
                    clusters.put(newClusterKey, newValue);
                    assert original.size() == clusters.size();
                }
            }
        }
        profile.snapshot(key1);
        profile.setAnnotations(key2, annotations1);
        profile.setConcentration(key2, conc);
        for (final ClusterKey key : clusters.keySet()) {
            profile.setClusterValue(key, clusters.get(key));
        }
        // Returns null, or "cluster IDs changed"; the caller treats a blank result as success and
        // marks the file for saving.
        return reason;
    }
    
    /**
     * Tries the UUID as given, then the ReferenceUuids current mapping, then both legacy mappings.
     * The first one found in the map wins, and null means none matched.
     */
    private static Compound findCompound(final UUID key, final Map<UUID,Compound> map) {
        Compound value = null;
        if (map.containsKey(key)) {
            value = map.get(key);
        }
        if (value == null) {
            final UUID map1 = ReferenceUuids.toCurrentUuid(key);
            if (map.containsKey(map1)) {
                value = map.get(map1);
            }
        }
        if (value == null) {
            final UUID map1 = ReferenceUuids.mapLegacyUuid(key, false);
            if (map.containsKey(map1)) {
                value = map.get(map1);
            }
        }
        if (value == null) {
            final UUID map1 = ReferenceUuids.mapLegacyUuid(key, true);
            if (map.containsKey(map1)) {
                value = map.get(map1);
            }
        }
        return value;
    }
    
    /**
     * Fails with IllegalStateException, naming the compound, when two pack entries share a UUID,
     * so each UUID maps to exactly one compound.
     */
    private static Map<UUID,Compound> loadCompoundsByUuid(final Path compoundPackPath) {
        final Map<UUID,Compound> packContents = new HashMap<>();
        final Map<CompoundKey,Compound> entries = loadCompoundPack(compoundPackPath);
        for (final Map.Entry<CompoundKey,Compound> entry : entries.entrySet()) {
            final UUID referenceUuid = entry.getKey().getId();
            if (packContents.containsKey(referenceUuid)) {
                throw new IllegalStateException(entry.getKey().getName() + " appears twice in compoundpack");
            }
            packContents.put(referenceUuid, entry.getValue());
        }
        return ImmutableMap.copyOf(packContents);
    }
    
    @SneakyThrows
    private static Map<CompoundKey,Compound> loadCompoundPack(final Path compoundPackPath) {
        Preconditions.checkNotNull(compoundPackPath);
        Preconditions.checkArgument(Files.exists(compoundPackPath));
        GraphicsThreads.checkGraphicsThread(false);
        final Set<Compound> compounds = PackFiles.collectEntries(compoundPackPath);
        // A null result from collectEntries becomes an IOException thrown through @SneakyThrows.
        if (compounds == null) {
            throw new IOException("can't read: " + compoundPackPath);
        }
        final Map<CompoundKey,Compound> map = new HashMap<>();
        for (final Compound compound : compounds) {
            // Entries with equal keys overwrite each other, so which one is kept depends on the
            // set's iteration order.
            map.put(compound.getKey(), compound);
        }
        return ImmutableMap.copyOf(map);
    }
    
    /**
     * Different cluster counts count as changed. Otherwise, both compounds are given the same
     * default spectrum at the first compound's rate with pH 7.0; note that this is set on the
     * passed compounds themselves. Each compound's cluster indices are then sorted by midpoint and
     * the two orders are compared. For example, midpoints 1.2, 3.4, 2.0 give the order 0, 2, 1,
     * while 1.1, 2.1, 3.5 give 0, 1, 2, so the result is true.
     */
    private static boolean hasClusterOrderChanged(final PeakCompound pc1, final PeakCompound pc2) {
        if (pc1.size() != pc2.size()) {
            return true;
        }
        final double hz = pc1.getRate();
        assert hz == pc2.getRate();
        final FourierSpectrum spectrum = FourierSpectrum.createDefault(hz);
        spectrum.setPhase(new PHValue(7.0));
        pc1.setSpectrum(spectrum);
        pc2.setSpectrum(spectrum);
        final int size = pc1.size();
        final List<Integer> order1 = new LinkedList<>();
        final List<Integer> order2 = new LinkedList<>();
        for (int i = 0; i < size; i++) {
            order1.add(i);
            order2.add(i);
        }
        // Equal midpoints compare as 0, and Collections.sort is stable, so tied indices keep their
        // ascending order in both lists.
        Collections.sort(order1, new Comparator<Integer>() {
            @Override
            public int compare(final Integer o1, final Integer o2) {
                final double v1 = pc1.midpoint(o1);
                final double v2 = pc1.midpoint(o2);
                final double diff = v1 - v2;
                return diff > 0.0 ? 1 : (diff < 0.0 ? -1 : 0);
            }
        });
        Collections.sort(order2, new Comparator<Integer>() {
            @Override
            public int compare(final Integer o1, final Integer o2) {
                final double v1 = pc2.midpoint(o1);
                final double v2 = pc2.midpoint(o2);
                final double diff = v1 - v2;
                return diff > 0.0 ? 1 : (diff < 0.0 ? -1 : 0);
            }
        });
        return !order1.equals(order2);
    }
    
    public static class SwitchCompoundVersionsAction extends DelegatingAction {

        public SwitchCompoundVersionsAction(final ActionListener listener) {
            super(listener);
            name = ProfilerMessages.switchCompoundVersionsActionName$;
            actionCommandKey = "switch-compound-versions";
            // applyPending is called last, after name, command key and icon are set, so it sees
            // all three.
            iconName = "/graphics/icons/common/24x24/debug.green.png";
            applyPending();
        }
        
    }
    
}
