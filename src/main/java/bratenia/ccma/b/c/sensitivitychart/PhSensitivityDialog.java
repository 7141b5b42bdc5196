package bratenia.ccma.b.c.sensitivitychart;

import bratenia.ccma.application.ParameterRanges;
import bratenia.ccma.chemistry.PHValue;
import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.compounds.CompoundsHandler;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.CompoundVariables;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.ui.FileChooser;
import bratenia.ccma.ui.FileType;
import bratenia.ccma.buttondialog.ButtonDialog;
import bratenia.ccma.buttondialog.ButtonType;
import bratenia.ccma.delaydialog.DelayDialog;
import bratenia.ccma.ui.swing.StatusLabel;
import bratenia.ccma.ui.swing.StatusLabel.Severity;
import bratenia.ccma.swing.LoggedOptionPane;
import bratenia.ccma.swing.chooser.ConfirmingFileChooser;
import bratenia.ccma.swing.chooser.FileChooserBase;
import bratenia.ccma.swing.chooser.PathFileChooser;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.customizer.fitting.phfit.ClusterInput;
import bratenia.ccma.phfit.ClusterResult;
import bratenia.ccma.phfit.PhClusterFinder;
import bratenia.util.Strings;
import bratenia.util.command.BackgroundWorker;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.NamedThread;
import bratenia.util.file.ExtensionMatcher;
import bratenia.util.file.PathUtil;
import bratenia.util.log.Log;
import bratenia.util.range.DoubleRange;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.nio.file.Path;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Adds a button bar to pH sensitivity points chart and listens for user actions on the button bar.
 */

public final class PhSensitivityDialog extends ButtonDialog {

    /**
     * Shared with the pH spinner so the pH shown in the snap check box is formatted the same way
     * as everywhere else.
     */
    private static final NumberFormat snapFormat = ParameterRanges.pHSpinner.createFormat();
    private final CustomizerController host;

    private final JButton setPointsButton;
    private final JButton optimizeButton;
    private final JCheckBox snapCheckBox;
    private final JButton acceptButton;
    private final JButton cancelButton;
    private final SensitivityChartPanel pointsPanel = new SensitivityChartPanel();
    /**
     * One OrderedValueList per cluster, each mapping pH to cluster center. It stays empty until
     * points are loaded from files, and until then the Optimize button cannot be enabled.
     */
    private final List pointGroups = Lists.newLinkedList();

    private final PeakCompound dataSet;
    /**
     * Set only by a successful fit. It may be snapped or unsnapped, following the snap check box.
     */
    private ClusterSet optimizedResult = null;
    /**
     * True while loaded points are waiting to be fitted. A fit resets it to false, which enables
     * Accept.
     */
    private boolean optimized = false;

    /**
     * PhSensitivityDialog() - creates a pH sensitivity dialog
     * <p>
     * 
     * @param host A customizer controller.
     */

    public PhSensitivityDialog(CustomizerController host) {
        super(false);
        Preconditions.checkNotNull(host);
        this.host = host;
        // The dialog works on a copy, so edits in the navigator while it is open do not change the
        // points being compared. The cast requires the current compound to be a PeakCompound.
        dataSet = new PeakCompound((PeakCompound) host.getCompoundNavigator().getCompound()); // make snapshot copy

        setPointsButton = addButton(Messages.phSensitivitiesSetPointsButtonText$, Messages.phSensitivitiesSetPointsButtonTooltip$, ButtonType.CUSTOM_LEFT);
        optimizeButton = addButton(Messages.phSensitivitiesOptimizeButtonText$, Messages.phSensitivitiesOptimizeButtonTooltip$, ButtonType.CUSTOM_LEFT);
        double phValue = host.getCompoundNavigator().getSpectrum().getPh().getValue();
        snapCheckBox = new JCheckBox(Strings.format(Messages.phSensitivitiesSnapCheckBoxText$, snapFormat.format(phValue)));
        UiHelper.updateToolTip(snapCheckBox, Messages.phSensitivitiesSnapCheckBoxTooltip$);
        addButton(snapCheckBox, ButtonType.CUSTOM_LEFT);
        acceptButton = addButton(Messages.phSensitivitiesAcceptButtonText$, null, ButtonType.OK);
        cancelButton = addButton(Messages.phSensitivitiesCancelButtonText$, null, ButtonType.CANCEL);

        initializeDialog2(host.getCustomizerFrame(), true);
        getDialog().setResizable(true);

        getDialog().setTitle(Messages.printf(Messages.phSensitivitiesDialogTitleText$, dataSet.getName()));

        updateButtons();
        loadPoints(dataSet);
    }

    @Override
    protected void cleanup() {
        super.cleanup();
    }

    @Override
    protected JComponent createContent() {
        return pointsPanel;
    }

    @Override
    protected void handleButton(AbstractButton button) {
        if (button == setPointsButton) {

            // File choosing and loading must run off the event dispatch thread, because the method
            // it calls checks for that and blocks on the chooser and progress dialog.
            new NamedThread("PHSensitivityDialogThread") {

                @Override
                public void run() {
                    chooseAndLoadPoints();
                }
            }.start();

        } else if (button == optimizeButton) {
            optimize();
        } else if (button == acceptButton) {
            // Accept is enabled only when a result exists (see updateButtons), so this
            // holds whenever the button is clickable.
            assert optimizedResult != null;
            setValue(optimizedResult);
            close(false);
        } else if (button == cancelButton) {
            setTitle2(null);
            close(true);
        } else if (button == snapCheckBox) {
            // Toggling snap re-snaps or unsnaps any existing result and refreshes button states.
            applySnapSetting();
        } else {
            // unknown button -- this should never occur
            throw new RuntimeException();
        }
    }

    @Override
    protected JComponent getInitialFocus() {
        return setPointsButton;
    }

    /**
     * Recomputes every button's enabled state and the header status message from the current
     * fields. Call it after any change to pointGroups, optimized or optimizedResult.
     */
    private void updateButtons() {

        setPointsButton.setEnabled(true);
        cancelButton.setEnabled(true);
        snapCheckBox.setEnabled(true);

        // Determine how many discrete pH's there are
        boolean enableOptimize = false;
        // Counts the distinct pH values in the first cluster. All clusters hold the same pH set
        // after loading, so one cluster is enough.
        Set set = Sets.newHashSet();
        int phCount = pointGroups.size();
        if (phCount > 0) {
            OrderedValueList ph1 = (OrderedValueList) pointGroups.get(0);
            for (int i = 0; i < ph1.size(); i += 1) {
                set.add(ph1.getKey(i));
            }
        }
        // A fit needs at least 3 distinct pH values. For example, files at pH 6.5, 7.0 and 7.5
        // enable Optimize, but only two of them do not.
        if (optimized && phCount > 0 && set.size() >= 3) {
            enableOptimize = true;
        }
        optimizeButton.setEnabled(enableOptimize);
        acceptButton.setEnabled(optimizedResult != null && !optimized);

        // The no-overlay warning takes priority over every other status message.
        boolean mustSnap = snapCheckBox.isSelected() && host.getCompoundNavigator().getStack().size() == 0;
        StatusLabel label = getHeaderLabel();
        if (mustSnap) {
            label.setMessage(Messages.phSensitivitiesNoOverlayStatus$, Severity.WARN);
        } else if (optimized && set.size() > 0 && set.size() < 3) {
            label.setMessage(Messages.phSensitivitiesMorePointsStatus$, Severity.WARN);
        } else if (optimized) {
            label.setMessage(Messages.phSensitivitiesOptimizeNowStatus$, Severity.INFO);
        } else if (!optimized && optimizedResult != null) {
            label.setMessage(Messages.phSensitivitiesAcceptNowStatus$, Severity.INFO);
        } else {
            getHeaderLabel().clear();
        }
    }

    private void loadPoints(PeakCompound compound) {
        // An empty compound or one with no peaks cannot be charted, so the dialog cannot be built
        // from it.
        if (compound == null || compound.size() == 0 || compound.getTotalPeakCount() == 0) {
            throw new IllegalArgumentException();
        }
        List dataKeys = Lists.newLinkedList();
        List leftValues = Lists.newLinkedList();
        List rightValues = Lists.newLinkedList();
        int count = compound.size();
        for (int index = 0; index < count; ++index) {
            dataKeys.add(new RangeMidpointFunction(compound, index));
            PhSensitivityPoint left = new PhSensitivityPoint(compound, index, false);
            // A bound that evaluates to NaN or infinity is stored as null, so that index stays
            // aligned with dataKeys but has no plotted point.
            leftValues.add(left.hasInvalidValue() ? null : left);
            PhSensitivityPoint right = new PhSensitivityPoint(compound, index, true);
            rightValues.add(right.hasInvalidValue() ? null : right);
        }
        // Right values come before left in setData's argument order. The same order is used in
        // loadOptimizedPoints.
        pointsPanel.setData(dataKeys, rightValues, leftValues, buildCurrentPhMarkers());
        FourierSpectrum spectrum = host.getCompoundNavigator().getSpectrum();
        pointsPanel.setView(compound.getBounds(), spectrum.getPh().getValue(), spectrum.getSpecFreq());
    }

    private void loadOptimizedPoints(ClusterSet result, PeakCompound compound) {
        // The result must have exactly one cluster per cluster in the compound, since index i of
        // each is paired.
        if (result == null || result.getClusterCount() == 0 || compound == null || compound.size() != result.getClusterCount()) {
            throw new IllegalArgumentException();
        }
        List dataKeys = Lists.newLinkedList();
        List leftValues = Lists.newLinkedList();
        List rightValues = Lists.newLinkedList();
        int count = result.getClusterCount();
        CompoundVariables vars = compound.getVariables();
        for (int index = 0; index < count; ++index) {
            dataKeys.add(new FormulaFunction(result.getPrimaryFunction(index), vars));
            leftValues.add(new FormulaFunction(result.getSecondaryFunction(index), vars));
            rightValues.add(new FormulaFunction(result.getTertiaryFunction(index), vars));
        }
        pointsPanel.setData(dataKeys, rightValues, leftValues, buildCurrentPhMarkers());
        FourierSpectrum spectrum = host.getCompoundNavigator().getSpectrum();
        pointsPanel.setView(compound.getBounds(), spectrum.getPh().getValue(), spectrum.getSpecFreq());
    }

    private void applySnapSetting() {
        // snap or unsnap the optimized clusters to the pH of the current spectrum
        if (optimizedResult != null) {
            boolean snap = snapCheckBox.isSelected();
            // The check box and the result's snap state must differ at this point. If they are
            // equal, the toggle was not tracked.
            if (optimizedResult.isSnapped() == snap) {
                throw new IllegalStateException();
            }
            FourierSpectrum spectrum = host.getCompoundNavigator().getSpectrum();
            assert dataSet != null && spectrum != null;
            if (snap) {
                optimizedResult.snap(dataSet, spectrum.getPh());
            } else {
                optimizedResult.unsnap();
            }
            loadOptimizedPoints(optimizedResult, dataSet);
        }
        updateButtons();
    }

    /**
     * Builds one (current spectrum pH, cluster center) marker per cluster in the snapshot, in
     * cluster order.
     */
    private List buildCurrentPhMarkers() {
        FourierSpectrum spectrum = host.getCompoundNavigator().getSpectrum();
        assert dataSet != null && spectrum != null;
        PHValue phValue = spectrum.getPh();
        List values = Lists.newLinkedList();
        for (int value = 0; value < dataSet.size(); value += 1) {
            Double point = dataSet.midpoint(value);
            values.add(new KeyValue(phValue, point));
        }
        return values;
    }

    /**
     * Lets the user choose XCPD files or folders, reads the cluster points from all XCPD files found and shows them in
     * the chart.
     */
    private void chooseAndLoadPoints() {
        // Must not be invoked from the event dispatch thread
        GraphicsThreads.checkGraphicsThread(false);

        // Allows multiple files and folders to be chosen. Folders are searched for XCPD files
        // below.
        FileChooserBase chooser = new FileChooserBase() {

            @Override
            protected ConfirmingFileChooser createChooser() {
                ConfirmingFileChooser chooser = FileChooser.openFileChooser(host.getSavePersister());
                chooser.setDialogTitle(Messages.phSensitivitiesFileChooserTitle$);
                chooser.setApproveButtonText(Messages.phSensitivitiesFileChooserApprove$);
                chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
                chooser.setMultiSelectionEnabled(true);
                chooser.addChoosableFilter(FileChooser.xcpdFilter);
                ((PathFileChooser) chooser).setFilter(FileChooser.xcpdFilter);

                return chooser;
            }
        };

        List files = Arrays.asList(chooser.choose(host.getCustomizerFrame()));
        // Cancelling the chooser or choosing nothing skips loading, and pointGroups is left
        // unchanged.
        boolean success = chooser.getResult() != JFileChooser.CANCEL_OPTION && files.size() != 0;

        final String message = Messages.phSensitivitiesReadingPointsDelayText$;
        DelayDialog delay = DelayDialog.NULL_DIALOG;
        try {

            Set xcpdFiles = null;
            if (success) {
                delay = DelayDialog.show(message, getDialog(), DelayDialog.CancelOption.CANCEL, true);

                // Discover all XCPD files in all of the chosen paths
                xcpdFiles = PathUtil.findFiles(files, new ExtensionMatcher(FileType.XCPD.getExtension()), 20, delay.getMonitor(), null);
                // Loading proceeds only if the search was not cancelled and found at least one
                // XCPD file.
                success = !delay.getMonitor().isTripped() && !xcpdFiles.isEmpty();
                if (!success) {
                    xcpdFiles.clear();
                }
            }

            // Load the files
            List newPoints = null;
            if (success) {
                newPoints = loadClusters(xcpdFiles, dataSet.size(), delay);
                // A null result from loadClusters means a warning has already been shown or the
                // user cancelled.
                success = newPoints != null && !delay.getMonitor().isTripped();
            }

            // Replace the point groups with the loaded ones and show them
            if (success) {
                // The groups are replaced only after a complete, uncancelled load, so a failure
                // leaves the previous points intact.
                pointGroups.clear();
                pointGroups.addAll(newPoints);
                optimized = true;
                updateButtons();
                GraphicsThreads.runOnGraphicsThread(new Runnable() {

                    @Override
                    public void run() {
                        pointsPanel.setDataPoints(pointGroups);
                    }
                });
            }
        } finally {
            // Always closes the progress dialog. NULL_DIALOG covers the paths where no dialog was
            // shown.
            delay.close();
        }
    }

    /**
     * Loads the cluster points of the given files and groups them per cluster. Warning messages are displayed to the
     * user if any errors occur.
     * <p>
     * 
     * @param paths Set of XCPD file paths to load.
     * @param clusterCount The expected number of cluster points per XCPD file.
     * @param progressDlg Progress updater for showing progress on files read.
     * @return A List of OrderedValueLists from which to optimize, or null if loading failed or was cancelled. The number
     *         of OrderedValueLists will match the given clusterCount parameter and be of length N; where N is the count
     *         of paths with unique pH values.
     */
    private List loadClusters(Set paths, int clusterCount, DelayDialog progressDlg) {

        // Sanity checks
        GraphicsThreads.checkGraphicsThread(false); // on background thread
        if (paths == null || paths.isEmpty() || clusterCount < 1 || progressDlg == null) {
            throw new IllegalArgumentException();
        }
        List newPoints = null;

        // Works on a copy because setPhase is changed for every file, and the navigator's spectrum
        // must not be affected.
        FourierSpectrum spectrum = new FourierSpectrum(host.getCompoundNavigator().getSpectrum());
        Map keyToPeak = Maps.newHashMap();
        int count = 0;
        // Any unreadable file, region compound, ranged pH or cluster count mismatch stops the
        // whole load. A warning is shown on the UI thread and the method returns null.
        for (final Path path : (Set<Path>) paths) {
            ++count;

            CompoundsHandler handler = new CompoundsHandler();
            Compound compound = (Compound) handler.load(path);
            if (compound == null) {
                GraphicsThreads.runOnGraphicsThread(new Runnable() {

                    @Override
                    public void run() {
                        String fileName = PathUtil.getBaseName(path).toString();
                        String text = Strings.format(Messages.phSensitivitiesCantReadPointsText$, fileName);
                        LoggedOptionPane.message(host.getCustomizerFrame(), Strings.wrapText(text, 60, 0), Messages.phSensitivitiesWarningDialogTitle$, JOptionPane.WARNING_MESSAGE);
                    }
                });
                keyToPeak = null;
                break;
            } else if (!compound.isPeak()) {
                GraphicsThreads.runOnGraphicsThread(new Runnable() {

                    @Override
                    public void run() {
                        String text = Messages.phSensitivitiesRegionsNotAllowedText$;
                        LoggedOptionPane.message(host.getCustomizerFrame(), Strings.wrapText(text, 60, 0), Messages.phSensitivitiesWarningDialogTitle$, JOptionPane.WARNING_MESSAGE);
                    }
                });
                keyToPeak = null;
                break;
            }

            // Get the peak compound and its pH value
            PeakCompound peakCompound = (PeakCompound) compound;
            PHValue phValue = null;
            {
                // All peak compounds must be single range
                DoubleRange phRange = peakCompound.getBounds();
                // A file counts only if its pH range is a single value, because that value becomes
                // the file's pH key.
                if (phRange.length() != 0) {
                    GraphicsThreads.runOnGraphicsThread(new Runnable() {

                        @Override
                        public void run() {
                            String fileName = PathUtil.getBaseName(path).toString();
                            String text = Strings.format(Messages.phSensitivitiesBadPhRangeText$, fileName);
                            LoggedOptionPane.message(host.getCustomizerFrame(), Strings.wrapText(text, 60, 0), Messages.phSensitivitiesWarningDialogTitle$,
                                            JOptionPane.WARNING_MESSAGE);
                        }
                    });
                    keyToPeak = null;
                    break;
                }
                phValue = new PHValue(phRange.getLower());
                assert phValue != null;
            }

            // Ensure the peak compound has the right number of clusters
            if (peakCompound.size() != clusterCount) {
                GraphicsThreads.runOnGraphicsThread(new Runnable() {

                    @Override
                    public void run() {
                        String fileName = PathUtil.getBaseName(path).toString();
                        String text = Strings.format(Messages.phSensitivitiesBadNumClustersText$, fileName);
                        LoggedOptionPane.message(host.getCustomizerFrame(), Strings.wrapText(text, 60, 0), Messages.phSensitivitiesWarningDialogTitle$,
                                        JOptionPane.WARNING_MESSAGE);
                    }
                });
                keyToPeak = null;
                break;
            }

            // Establish pH in spectrum and then calculate limits in peak
            spectrum.setPhase(phValue);
            peakCompound.setSpectrum(spectrum);

            // It is okay if two cluster points are at the same pH; only the first one found is kept.
            if (keyToPeak.containsKey(phValue)) {
                Log.log("Skipped duplicate datapoints for pH: " + phValue);
            } else {
                keyToPeak.put(phValue, peakCompound);
            }

            // Report progress and abort if the user cancels
            progressDlg.getProgress().setValue(count / (double) paths.size());
            if (progressDlg.getMonitor().isTripped()) {
                keyToPeak = null;
                break;
            }
        }

        // Regroup per-pH data points into per-cluster lists of pH values
        if (keyToPeak == null) {
            newPoints = null;
        } else {
            // Turns the per-file data into one list per cluster. Each list is keyed by pH, with
            // the cluster center at that pH as the value.
            newPoints = new ArrayList(clusterCount);
            for (int i = 0; i < clusterCount; ++i) {
                newPoints.add(new OrderedValueList());
            }
            for (Map.Entry entry : (Set<Map.Entry>) keyToPeak.entrySet()) {
                PHValue phValue = (PHValue) entry.getKey();
                PeakCompound peakCompound = (PeakCompound) entry.getValue();
                assert peakCompound.size() == clusterCount;
                for (int i = 0; i < peakCompound.size(); ++i) {
                    ((OrderedValueList) newPoints.get(i)).put(phValue, peakCompound.midpoint(i));
                }
            }
        }

        // Check that all clusters hold the same pH values
        if (newPoints != null) {
            // New points should be the same size as known cluster count
            int phCount = newPoints.size();
            assert phCount > 0;
            OrderedValueList ph1 = (OrderedValueList) newPoints.get(0);

            // Collect the pH values of the first cluster
            Set superSet = Sets.newHashSet();
            for (int i = 0; i < ph1.size(); ++i) {
                PHValue pHValue = ph1.getKey(i);
                assert !superSet.contains(pHValue);
                superSet.add(pHValue);
            }

            // All clusters should contain same pH values
            for (OrderedValueList pH : (List<OrderedValueList>) newPoints) {
                HashSet set = new HashSet(superSet);
                for (int i = 0; i < pH.size(); ++i) {
                    // Inside an assert, the remove runs only when assertions are enabled. That is
                    // acceptable here because the check has no other effect.
                    assert set.remove(pH.getKey(i));
                }
                assert set.isEmpty();
            }
        }

        // Give the data back to the caller
        return newPoints;
    }

    /**
     * Builds the fit input as pH to cluster centers, listed in cluster order. The fit then runs on
     * a background worker.
     */
    private void optimize() {
        // Must be invoked from the event dispatch thread -- not worker thread
        GraphicsThreads.checkGraphicsThread(true);

        // Extract values out of the per-cluster data structures into list per pH value
        final Map valuesByPh = Maps.newHashMap();
        // pointGroups must not be empty. The Optimize button is enabled only when it holds at
        // least 3 distinct pH values.
        OrderedValueList pH1 = (OrderedValueList) pointGroups.get(0);
        for (int i = 0; i < pH1.size(); ++i) {
            valuesByPh.put(pH1.getKey(i).getValue(), new LinkedList());
        }
        int phCount = pointGroups.size();
        for (int iCluster = 0; iCluster < phCount; ++iCluster) {
            OrderedValueList cluster = (OrderedValueList) pointGroups.get(iCluster);
            for (int iPh = 0; iPh < cluster.size(); ++iPh) {
                List ph = (List) valuesByPh.get(cluster.getKey(iPh).getValue());
                ph.add(cluster.getValue(iPh));
                assert ph.size() == iCluster + 1; // values are appended in cluster order
            }
        }
        assert valuesByPh.size() >= 3;
        assert phCount > 0;
        for (List l : (Collection<List>) valuesByPh.values()) {
            assert l.size() == phCount;
        }

        // Fit the clusters
        new BackgroundWorker<ClusterResult>() {

            /*
             * Runs on the background worker thread -- fits the clusters and creates an appropriate result object.
             */
            public ClusterResult fitClusters() {
                ClusterResult fit = null;
                // The progress dialog is opened and closed on the worker thread, and it is always
                // closed, even if the fit throws.
                DelayDialog delay = DelayDialog.show(Messages.phSensitivitiesOptimizingDelayText$, getDialog(), DelayDialog.CancelOption.CANCEL, true);
                try {
                    fit = PhClusterFinder.findClusters(new ClusterInput(valuesByPh), delay.getProgress(), delay.getMonitor());
                } finally {
                    delay.close();
                }
                return fit;
            }

            /*
             * Runs on the ui thread -- extracts the cluster expressions and applies them to the dataset, snapped when
             * snapping is enabled.
             */
            public void applyClusters(ClusterResult fit) {
                // A null fit means the fit was cancelled or found nothing, and the previous result
                // and state are kept.
                if (fit != null) {
                    ClusterSet newSet = new ClusterSet(fit.getRange());
                    for (int i = 0; i < fit.size(); ++i) {
                        newSet.addCluster(fit.getClusterExpr(i), fit.getXformExpr(i), fit.getBoundExpr(i));
                    }
                    assert newSet.getClusterCount() == fit.size();
                    if (snapCheckBox.isSelected()) {
                        // If the check box is ticked, the new result is snapped at once so it
                        // matches the check box state that applySnapSetting relies on.
                        newSet.snap(dataSet, host.getCompoundNavigator().getSpectrum().getPh());
                    }
                    optimizedResult = newSet;
                    // Clearing this flag disables Optimize and enables Accept until new points are
                    // loaded.
                    optimized = false;
                    updateButtons();
                    loadOptimizedPoints(newSet, dataSet);
                }
            }

            @Override
            public void applyResult(ClusterResult result) {
                applyClusters(result);
            }

            @Override
            public ClusterResult computeResult() {
                // Run in the background worker thread
                return fitClusters();
            }
        }.start();
    }
}
