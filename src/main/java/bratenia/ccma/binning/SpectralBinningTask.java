/*
 * Runs spectral binning as a Profiler command. It collects settings from a wizard, gets the bins
 * (built or custom), bins each input spectrum into matching XLSX and TSV result tables, then
 * writes a bin-definition file, a configuration file and, if some file failed, a failure log into
 * the output directory. run drives these stages through the silent flag: a refused license, a
 * cancelled wizard, an empty bin list or a tripped delay monitor each set it, and every later
 * stage checks it before doing anything. binSpectra reads the files one by one and calls
 * loadSubtractionCompounds for subtraction lines, and that method reuses compounds through
 * binCache, which lasts as long as the command instance. A single DelayDialog reports progress,
 * and its ratio is divided per file and per stage with ScaledRatio.
 */
package bratenia.ccma.binning;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.dialogs.UnlicensedFeatureDialog;
import bratenia.ccma.license2.LicenseFeature;
import bratenia.ccma.core.model.binning.BinningSpecLoader;
import bratenia.ccma.core.io.parse.DateParser;
import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.core.io.cnx.ConnectionModel;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.compoundset.store.ReferenceUuids;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.ui.FileType;
import bratenia.ccma.delaydialog.DelayDialog;
import bratenia.ccma.a.b.format.SignificantDigitsFormat;
import bratenia.ccma.ui.swing.MessagePane;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.swing.LoggedOptionPane;
import bratenia.ccma.profiler.ProfilerFrame;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.binning2.BinAggregator;
import bratenia.ccma.binning2.BinBuilder;
import bratenia.ccma.binning2.NamedBin;
import bratenia.ccma.binning3.BinningSettings;
import bratenia.ccma.binning3.BinningSettings.BinningMethod;
import bratenia.ccma.binning3.BinningSettings.Normalization;
import bratenia.ccma.binning3.BinningSettings.TargetLine;
import bratenia.ccma.binning3.BinningWizard;
import bratenia.ccma.profiler.settings.ProfileSettings;
import bratenia.util.Stopwatch;
import bratenia.util.Strings;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;
import bratenia.util.file.PathUtil;
import bratenia.util.log.Log;
import bratenia.util.output.TableWriter;
import bratenia.util.output.TableWriter.TableFormat;
import bratenia.util.ratio.BoundedCounter;
import bratenia.util.ratio.Latch;
import bratenia.util.ratio.Ratio;
import bratenia.util.ratio.ScaledRatio;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JOptionPane;

import static bratenia.ccma.dialogs.CommonMessages.binningFilesDateFormat$;
import static bratenia.ccma.profiler.ProfilerMessages.*;
import static bratenia.util.file.PathUtil.LINE_SEPARATOR;
import static bratenia.util.file.PathUtil.getBaseName;

/**********************************************************************************************************************************************************
 * Command which performs spectral binning on sample files for the Profiler.
 */
public final class SpectralBinningTask extends SimpleCommand {

    /**
     * Binds the command to its Profiler window. run reads settings, the main frame and the status
     * bar from context, so a null window is rejected up front with IllegalArgumentException.
     */
    public SpectralBinningTask(ProfilerWindow context) {
        super(false, false);

        if (context == null) {
            throw new IllegalArgumentException();
        }

        this.context = context;
    }

    @Override
    public void run() {
        super.run();
        GraphicsThreads.checkGraphicsThread(false);

        // commandName is the key for pushInput here and popInput in the finally block, so both
        // calls must use the same string.
        final ProfileSettings profileSettings = context.getProfileSettings();
        ProfilerFrame mainFrame = context.getMainFrame();
        final String commandName = this.getClass().getName();
        List<Path> outputFiles = Lists.newArrayList();
        // delay starts as NULL_DIALOG, so the close calls and the getProgress and getMonitor calls
        // below have an object to work on even before a real dialog is shown.
        DelayDialog delay = DelayDialog.NULL_DIALOG;

        try {
            // This is paired with popInput in the finally block, so the push is undone on every
            // exit, including exceptions.
            profileSettings.pushInput(commandName);

            // Without permission the feature dialog is shown and the command goes silent, so every
            // later stage is skipped and only the cancelled status text is set.
            if (!Activation.getInstance().isBatchImportAllowed()) {
                UnlicensedFeatureDialog.showUnlicensedFeature(mainFrame, LicenseFeature.PROFILER_SPECTRAL_BINNING);
                setSilent(true);
            }

            // settings stays null when the command is already silent, and each later use sits
            // behind an isSilent check.
            BinningSettings settings = null;

            if (!isSilent()) {
                final BinningWizard wizard = new BinningWizard(context);
                settings = (BinningSettings)wizard.show();

                // A cancelled wizard ends the run through the silent flag rather than by
                // returning, so the finally block still runs.
                if (wizard.isCancelled()) {
                    setSilent(true);
                }
            }

            List setBins = null;

            if (!isSilent()) {
                // Generated bins open the delay dialog here, and that dialog is reused for every
                // later stage. Custom bins come straight from the settings, and their dialog is
                // opened only after the output setup, at the CUSTOM check further down.
                if (settings.getMethod() != BinningMethod.CUSTOM) {
                    delay = DelayDialog.show(spectralBinningCreatingDelayDialogText$, mainFrame, DelayDialog.CancelOption.CANCEL, true);
                    setBins = BinBuilder.binSpectrum(settings, delay.getMonitor(), delay.getProgress());
                    // Cancelling during bin creation trips the monitor, and this converts the trip
                    // into the silent flag.
                    setSilent(this.isSilent() || delay.getMonitor().isTripped());
                }
                else {
                    setBins = settings.getCustomBins();
                    assert setBins != null && !setBins.isEmpty();
                }
            }

            // A null or empty bin list ends the run. The delay dialog is closed first so the
            // information message is not left behind it.
            if (!isSilent() && (setBins == null || setBins.isEmpty())) {
                setSilent(true);
                delay.close();
                String message = spectralBinningNoBinsDialogText$;
                String title = spectralBinningNoBinsDialogTitle$;
                LoggedOptionPane.message(mainFrame, message, title, JOptionPane.INFORMATION_MESSAGE);
            }

            if (!isSilent()) {
                Path outputDir = settings.getOutputDir();
                boolean successful = true;

                // A failed directory creation does not return. It clears successful, which skips
                // binning and leads to the failure message and the cleanup.
                try {
                    Files.createDirectories(outputDir);
                } catch (IOException exception) {
                    Log.logWithCause("Unable to create binning output directory!", exception);
                    successful = false;
                }

                final Path resultFile = outputDir.resolve(spectralBinningResultsFileName$);
                final Path defFile = outputDir.resolve(spectralBinningDefinitionsFileName$);
                final Path configFile = outputDir.resolve(spectralBinningConfigurationFileName$);
                final Path failLog = outputDir.resolve(spectralBinningFailuresFileName$);

                // The same list drives both the deletion before binning and the cleanup at the
                // end. The TSV companion of the results file is not in it.
                outputFiles.add(resultFile);
                outputFiles.add(defFile);
                outputFiles.add(configFile);
                outputFiles.add(failLog);

                // Outputs left by an earlier run are removed first, so a failed run cannot leave
                // old files that look current.
                for (Path p : outputFiles) {
                    PathUtil.deleteFile(p);
                }

                // The progress bar is reset here, before binning starts.
                delay.getProgress().setValue(0.0);

                // Only the custom-bin path needs a dialog opened here. The generated-bin path
                // already opened one while building bins.
                if (settings.getMethod() == BinningMethod.CUSTOM) {
                    delay = DelayDialog.show(spectralBinningCreatingDelayDialogText$, mainFrame, DelayDialog.CancelOption.CANCEL, true);
                }

                Map resultMap = null;

                if (successful) {
                    // binSpectra returns null when the result tables could not be written, and
                    // that counts as failure.
                    resultMap = binSpectra(settings, setBins, resultFile, delay);
                    successful = (resultMap != null);
                }

                if (successful && !isSilent()) {
                    delay.setMessage(spectralBinningWritingDelayDialogText$);
                    Log.log("Writing bin definition file: " + defFile);
                    Ratio progress = delay.getProgress();
                    // Writing the definitions reports through writeProgress, which wraps the
                    // dialog progress with 0.7. The configuration step afterwards sets the
                    // progress to 1.0.
                    ScaledRatio writeProgress = new ScaledRatio(progress, 0.7);
                    // The bins are passed as a new ArrayList built from setBins.
                    successful = DateParser.writeDefinitions(defFile, new ArrayList(setBins), delay.getMonitor(), writeProgress);
                    setSilent(delay.getMonitor().isTripped());
                }

                // Write the configuration file used when creating the binning.

                if (successful && !isSilent()) {
                    // The settings are turned into a spec and saved, so the output directory
                    // records how the bins were made.
                    successful = new BinningSpecLoader().save(settings.toSpec(), configFile);
                    delay.getProgress().setValue(1.0);
                    setSilent(delay.getMonitor().isTripped());
                }

                if (successful && !isSilent()) {
                    // writeFailureLog creates a file only when some input failed. When all inputs
                    // succeed it returns true and failLog is not created.
                    successful = writeFailureLog(failLog, resultMap);
                }

                // The dialog is closed before the summary or warning is shown. The finally block
                // closes it again on every path.
                delay.close();

                // There are three outcomes. Success shows the summary dialog, failure shows a
                // warning, and a cancelled but otherwise successful run shows nothing here and
                // gets the cancelled status text below.
                if (successful && !isSilent()) {
                    String messageText = buildResultsMessage(resultMap, outputDir);
                    context.getStatusBar().setStatusText(spectralBinningSuccessStatusBarText$);
                    MessagePane pane = new MessagePane();
                    pane.setText(messageText);
                    LoggedOptionPane.message(mainFrame, pane, spectralBinningResultsDialogTitle$, JOptionPane.INFORMATION_MESSAGE);
                }
                else if (!successful) {
                    context.getStatusBar().setStatusText(spectralBinningFailureStatusBarText$);
                    LoggedOptionPane.message(mainFrame, spectralBinningFailsDialogText$, spectralBinningFailsDialogTitle$,
                                             JOptionPane.WARNING_MESSAGE);
                }

                // Delete incomplete output files.

                if (!successful || isSilent()) {
                    // On failure or cancel the four listed paths are deleted again, so partial
                    // outputs are not left behind.
                    for (Path p : outputFiles) {
                        PathUtil.deleteFile(p);
                    }
                }
            }

            // This one status covers every silent exit: license refusal, wizard cancel, no bins,
            // or a cancel during processing.
            if (isSilent()) {
                context.getStatusBar().setStatusText(spectralBinningCancelledStatusBarText$);
            }
        }
        finally {
            // Runs on every exit, including exceptions.
            delay.close();
            profileSettings.popInput(commandName);
        }
    }

    /**************************************************************************************************************************************************
     * Bins the spectra of the given binning settings into a tabulated file. Returns the status of each input file, or null if the results file
     * could not be written.
     */
    private Map binSpectra(final BinningSettings settings, final List setBins, final Path resultFile, final DelayDialog delay) {
        // Maps each processed input path to its BinStatus. Files never reached because of a cancel
        // get no entry.
        Map resultMap = Maps.newHashMap();
        SignificantDigitsFormat sigDigits = new SignificantDigitsFormat();
        sigDigits.setSignificantDigits(5);

        // Create an output stream to write the binned data file results.

        try (OutputStream xlsxOut = Files.newOutputStream(resultFile);
             OutputStream tsvOut = Files.newOutputStream(PathUtil.changeExtension(resultFile, FileType.TSV.getExtension(), FileType.XLSX.getExtension()));
             final TableWriter xlsxWriter = TableWriter.create(xlsxOut, TableFormat.XLSX);
             final TableWriter tsvWriter = TableWriter.create(tsvOut, TableFormat.TSV))
        {
            // Bust up the bins by region and write them to the output file as column headers.

            Set excludedRegions = Sets.newHashSet(settings.getExcludedRegions());
            // setColumns holds the bins split around the excluded regions, and it is used only for
            // the header. Row values come from normalizeBins, keyed by NamedBin.
            List setColumns = BinAggregator.splitBins(setBins, excludedRegions);
            // Both writers get the same header, so the XLSX and TSV tables keep identical columns.
            writeResultsHeader(xlsxWriter, setColumns, settings);
            writeResultsHeader(tsvWriter, setColumns, settings);

            // Sort the input files by their paths.
            Set<Path> inputFiles = new TreeSet<>(new Comparator<Path>() {
                @Override
                public int compare(Path a, Path b) {
                    // The TreeSet orders paths with this comparator. It also keeps only one of any
                    // two paths that compare equal.
                    return Strings.compareVersions(a.toString(), b.toString());
                }
            });

            inputFiles.addAll(settings.getBinnedFiles());

            // Determine whether to show the full absolute path, or just the base name.
            boolean useAbsolutePath = !PathUtil.inSameDirectory(inputFiles);

            // Prepare to iterate over the input files and write a row to the tabulated results for each.

            BinningCounts counts = new BinningCounts(setBins.size());
            // current is incremented before use, so the delay text reads 1 of n for the first
            // file.
            int current = 0;

            for (Path inputFile : inputFiles) {
                // Cancel is checked before each file. A cancel stops the loop and leaves the
                // remaining files out of resultMap.
                if (delay.getMonitor().isTripped()) {
                    break;
                }

                current++;
                // Each file owns an equal slice of the dialog progress. For example, with 4 input
                // files each slice is scaled by 0.25.
                Ratio nextInputProgress = new ScaledRatio(delay.getProgress(), 1.0 / inputFiles.size());
                delay.setMessage(printf(spectralBinningBinningDelayDialogText$, current, inputFiles.size()));
                BinStatus fileStatus = BinStatus.SUCCESSFUL;
                // fileLabel is the absolute path when the inputs span several directories, and the
                // base name otherwise. It heads the file's row in both tables.
                String fileLabel = null;
                Map<NamedBin, Double> binValues = Maps.newLinkedHashMap();

                try {
                    if (useAbsolutePath) {
                        fileLabel = inputFile.toAbsolutePath().toString();
                    } else {
                        fileLabel = getBaseName(inputFile).toString();
                    }

                    // Loading the file reports through the progressStep share of the file's slice,
                    // and this is set to 1.0 once loading is done.
                    Ratio nextBinProgress = new ScaledRatio(nextInputProgress, counts.progressStep());
                    ConnectionModel model = null;
                    FourierSpectrum spectrum = null;

                    if (fileStatus == BinStatus.SUCCESSFUL) {
                        // A null model marks the file FAILED_TO_OPEN, which skips binning and the
                        // row write below.
                        model = CnxFiles.load(inputFile);

                        if (model == null) {
                            fileStatus = BinStatus.FAILED_TO_OPEN;
                        }
                        else {
                            // The spectrum is built from the model's spectrum data and
                            // recalculated before any bin is taken from it.
                            spectrum = new FourierSpectrum(model.getSpectrumData());
                            spectrum.recalculate(false, true);
                        }
                    }

                    nextBinProgress.setValue(1.0);

                    if (fileStatus == BinStatus.SUCCESSFUL) {
                        Stopwatch stopwatch = new Stopwatch();
                        Ratio nextBinItemProgress = new ScaledRatio(nextInputProgress, counts.binShare());

                        // A SPECTRUM target bins the spectrum directly. A SUBTRACTION target also
                        // needs the metaProfile's compounds, and any problem it finds sets a
                        // failure status and leaves binValues empty.
                        switch (settings.getTargetLine()) {
                            case SPECTRUM:
                                binValues = BinAggregator.normalizeBins(settings.getNormalization(), excludedRegions, setBins, spectrum, delay.getMonitor(), nextBinItemProgress);
                                break;

                            case SUBTRACTION:
                                MetaProfile metaProfile = model.getMetaProfile();

                                // A metaProfile with a zero colorCount gives
                                // SUBTRACTION_LINE_NO_CONC for this file, and the remaining files
                                // go on.
                                if (metaProfile.colorCount() == 0) {
                                    fileStatus = BinStatus.SUBTRACTION_LINE_NO_CONC;
                                    break;
                                }

                                ReferenceUuids.addVersion(spectrum.getSpecFreq(), delay.getMonitor(), null);
                                metaProfile.refresh();
                                // This can throw IOException, which the catch below turns into
                                // UNKNOWN for this file only.
                                Set<PeakCompound> cachedSubtractionCompounds = loadSubtractionCompounds(metaProfile, delay.getMonitor());

                                // A cancel while compounds load leaves binValues empty. The row
                                // write below is skipped because it also checks the monitor.
                                if (delay.getMonitor().isTripped()) {
                                    break;
                                }

                                // null means a peak compound is not in the library, which gives
                                // SUBTRACTION_LINE_MISSING_COMP.
                                if (cachedSubtractionCompounds == null) {
                                    fileStatus = BinStatus.SUBTRACTION_LINE_MISSING_COMP;
                                    break;
                                }

                                // The compounds from binCache are shared across files, so each one
                                // must be rebound to this file's spectrum and metaProfile before
                                // normalizeBins uses it.
                                for (PeakCompound pc : cachedSubtractionCompounds) {
                                    pc.setSpectrum(spectrum);
                                    pc.loadFrom(metaProfile);
                                }

                                binValues = BinAggregator.normalizeBins(settings.getNormalization(), excludedRegions, setBins, spectrum, cachedSubtractionCompounds, delay.getMonitor(), nextBinItemProgress);
                                break;
                        }

                        // The log gets the time per file in seconds, with three decimals.
                        Log.logFormat("Binned %s in %.3fs.\n", fileLabel, stopwatch.elapsedSeconds());
                    }
                }
                catch (IOException exception) {
                    // An I/O error here affects only this file, which is marked UNKNOWN, and the
                    // loop goes on to the next file.
                    Log.logWithCause("Unexpected exception binning " + inputFile + ": ", exception);
                    fileStatus = BinStatus.UNKNOWN;
                }

                // Write the row of results for this file as soon as it has been binned.

                Ratio lastStepProgress = new ScaledRatio(nextInputProgress, counts.tailShare());

                // A row is written only for a file that binned successfully with no cancel: the
                // label first, then one value per entry in the iteration order of binValues.
                if (fileStatus == BinStatus.SUCCESSFUL && !delay.getMonitor().isTripped()) {
                    // The counter steps lastStepProgress once per written value, for
                    // binValues.size steps in all.
                    BoundedCounter tailProgress = new BoundedCounter(lastStepProgress, binValues.size());
                    xlsxWriter.writeField(fileLabel);
                    tsvWriter.writeField(fileLabel);

                    for (NamedBin b : binValues.keySet()) {
                        // A cancel stops the value fields mid-row, and endRecord still closes the
                        // row in both tables.
                        if (delay.getMonitor().isTripped()) {
                            break;
                        }

                        double value = binValues.get(b);
                        xlsxWriter.writeField(sigDigits.format(value));
                        tsvWriter.writeField(sigDigits.format(value));
                        tailProgress.increment();
                    }

                    xlsxWriter.endRecord();
                    tsvWriter.endRecord();
                }

                // Every processed file gets a status, including failures. writeFailureLog and
                // buildResultsMessage read these statuses.
                resultMap.put(inputFile, fileStatus);
                nextInputProgress.setValue(1.0);
            }
        }
        catch (IOException exception) {
            // Any I/O error on the result tables (opening, header or rows) throws away all
            // statuses and returns null, which run treats as failure.
            resultMap.clear();
            resultMap = null;
            Log.logWithCause("WARNING: error encountered writing to binning results file: " + resultFile, exception);
        }

        // A tripped monitor makes the command silent, so run skips the remaining writes and
        // deletes the outputs.
        if (delay.getMonitor().isTripped()) {
            setSilent(true);
        }

        return resultMap;
    }

    /**************************************************************************************************************************************************
     * For a subtraction spectrum, this method loads the compounds of the metaProfile so they can be used for binning. Loaded compounds are cached
     * for use with subsequent files. Returns null if a compound is missing from the library.
     */
    private Set<PeakCompound> loadSubtractionCompounds(MetaProfile metaProfile, final Latch cancel) throws IOException {
        // A null cancel latch is replaced with Latch.NEVER, so the loading loop can call isTripped
        // without a null check.
        final Latch cancelCheck = (cancel != null) ? cancel : Latch.NEVER;
        // The set is raw and is filled with PeakCompound instances from both binCache and the
        // library.
        final Set result = Sets.newHashSet();
        final Set<CompoundKey> missingCompounds = Sets.newHashSet();

        // The metaProfile refresh is handed to the graphics thread.
        GraphicsThreads.runOnGraphicsThread(new Runnable() {
            @Override
            public void run() {
                // Refresh the metaProfile on the graphics thread.
                metaProfile.refresh();
            }
        });

        // Take the compounds from the cache first, and collect the peak compounds that still have to be loaded.

        for (CompoundKey key : metaProfile.getActiveSet()) {
            // binCache only ever receives peak compounds, so a cache hit is always a peak key.
            // Each get also updates that entry's access order for eviction. Non-peak keys that are
            // not cached are ignored.
            if (binCache.containsKey(key)) {
                assert key.isPeak();
                result.add(binCache.get(key));
            }
            else if (key.isPeak()) {
                missingCompounds.add(key);
            }
        }

        // Get the missing compounds from the library.

        final CompoundLibrary library = CompoundLibrary.getInstance();
        // A one-element array lets the anonymous Performable report a missing compound, since
        // captured locals cannot be reassigned.
        final boolean[] failures = new boolean[]{false};

        if (!missingCompounds.isEmpty()) {
            // perform returns false only when loadCompound gives null. That makes isLoaded false
            // and leads to the IOException below.
            boolean isLoaded = library.runPerformable(new CompoundLibrary.Performable() {
                @Override
                public boolean perform() {
                    boolean failedLoad = false;

                    for (CompoundKey key : missingCompounds) {
                        // A cancel clears the collected compounds and stops loading. The caller
                        // checks the monitor right after this method returns.
                        if (cancelCheck.isTripped()) {
                            result.clear();
                            break;
                        }

                        // A key absent from the library stops loading, and the method then returns
                        // null.
                        if (!library.containsCompound(key)) {
                            Log.log("Failed to load missing compound for subtraction binning: " + key.getName());
                            failures[0] = true;
                            break;
                        }

                        Compound compound = library.loadCompound(key);

                        if (compound == null) {
                            failedLoad = true;
                            break;
                        }

                        result.add((PeakCompound)compound);
                        // Each loaded compound is cached under its own key, so later files with
                        // the same active set skip the library.
                        binCache.put(compound.getKey(), (PeakCompound)compound);
                    }

                    return !failedLoad;
                }
            }, true);

            if (!isLoaded) {
                // The caller's catch turns this into an UNKNOWN status for the current file.
                throw new IOException("couldn't load compounds.");
            }
        }

        // A missing compound returns null even when other compounds were loaded.
        return failures[0] ? null : result;
    }

    /**************************************************************************************************************************************************
     * Writes the header of the results file: three comment lines, then the label, start and end of each bin already split by region.
     */
    private void writeResultsHeader(TableWriter writer, List setColumns, BinningSettings settings) throws IOException {
        // Add the current date/time as the first comment line.
        DateFormat dateFormat = new SimpleDateFormat(binningFilesDateFormat$);
        // The first comment line records when the results were made, in the shared binning date
        // format.
        String comment1 = printf(spectralBinningResultsFileCommentLine1$, dateFormat.format(new Date()));
        writer.writeLine(comment1);

        // Add an explanation of the data normalization and line type used, to the second comment line.
        String lineAndNorm = printf(spectralBinningResultsFileCommentLine2$,
                                    pluralize(spectralBinningResultsFileLineText$, settings.getTargetLine() == TargetLine.SUBTRACTION),
                                    pluralize(spectralBinningResultsFileNormalizationText$, settings.getNormalization() == Normalization.TOTAL_AREA));
        // The pluralize flags come from the settings: one marks a subtraction target line, the
        // other marks total-area normalization.
        writer.writeLine(lineAndNorm);

        // Add the number of files binned, and the total number of bins, to the third comment line.
        String comment3 = printf(spectralBinningResultsFileCommentLine3$, settings.getBinnedFiles().size(), setColumns.size());
        // The third line holds the number of files from the settings and the number of split
        // columns, not the number of bins before splitting.
        writer.writeLine(comment3);
        // Ends the comment block before the three header rows.
        writer.endRecord();

        // Each header row starts with a label cell so its cells line up with the data rows, where
        // the first cell is the file label.
        writer.writeField(spectralBinningResultsBinLabelHeader$);

        // Write the row headed by a label that this field corresponds to the Bin Labels, with the label of each bin, also split by region.

        for (NamedBin b : (List<NamedBin>)setColumns) {
            writer.writeField(b.getName());
        }

        writer.endRecord();

        // Set up a decimal format to make sure 5 fractional digits are displayed.

        DecimalFormat nf = new DecimalFormat();
        // Minimum and maximum are both 5, so bin edges always show exactly five fractional digits.
        // For example, 0.5 becomes 0.50000.
        nf.setMinimumFractionDigits(5);
        nf.setMaximumFractionDigits(5);

        // Write the row headed by a label that this field corresponds to the start edge of the bins.

        writer.writeField(spectralBinningResultsBinStartHeader$);

        for (NamedBin b : (List<NamedBin>)setColumns) {
            writer.writeField(nf.format(b.getRange().getLower()));
        }

        writer.endRecord();

        // Write the row headed by a label that this field corresponds to the end edge of the bins.

        writer.writeField(spectralBinningResultsBinEndHeader$);

        for (NamedBin b : (List<NamedBin>)setColumns) {
            writer.writeField(nf.format(b.getRange().getUpper()));
        }

        // End the row and add an empty one.
        writer.endRecord();
        // A second endRecord adds an empty row between the header and the data rows.
        writer.endRecord();
    }

    /**************************************************************************************************************************************************
     * If one or more files failed to bin (like, the file won't open, subtraction line has no concentrations) then write out a file with the list of
     * the failures and the reasons for the failures.
     */
    private boolean writeFailureLog(Path resultsFile, Map resultMap) {
        // Needs a non-null, non-empty map, otherwise it throws IllegalArgumentException. run calls
        // it only after binSpectra returned a map.
        Preconditions.checkArgument(resultMap != null && !resultMap.isEmpty());
        boolean successful = true;
        // The TreeMap lists failures in natural Path order, which can differ from the
        // version-style order of the result rows.
        Map failureMap = Maps.newTreeMap();

        for (Path filePath : (Set<Path>)resultMap.keySet()) {
            if (resultMap.get(filePath) != BinStatus.SUCCESSFUL) {
                // The reason text comes from the label of the BinStatus, through its toString.
                failureMap.put(filePath, resultMap.get(filePath).toString());
            }
        }

        // If there are no failures, return successful. Failure log only written on failure.

        if (!failureMap.isEmpty()) {
            // The log is written as UTF-8 and replaces any existing file at that path.
            try (Writer writer = Files.newBufferedWriter(resultsFile, StandardCharsets.UTF_8)) {
                Date now = new Date();
                SimpleDateFormat dateFormat = new SimpleDateFormat(binningFilesDateFormat$);
                String formattedDate = dateFormat.format(now);
                // The header holds the date, followed by one blank line.
                writer.write(printf(spectralBinningFailuresFileHeader$, formattedDate));
                writer.write(LINE_SEPARATOR);
                writer.write(LINE_SEPARATOR);

                for (Path filePath : (Set<Path>)failureMap.keySet()) {
                    // One line for each failed file, with its path and reason.
                    writer.write(printf(spectralBinningFailuresFileReason$, filePath.toString(), failureMap.get(filePath)));
                    writer.write(LINE_SEPARATOR);
                }

                successful = true;
                Log.log("Wrote binning failure log file: " + resultsFile);
            }
            catch (IOException ioe) {
                // A write error returns false, which makes run report failure and delete the
                // outputs.
                successful = false;
                Log.log("WARNING: error encountered writing binning failure log: " + resultsFile);
            }
        }

        return successful;
    }

    /**************************************************************************************************************************************************
     * Builds the displayed end-of-batch results summary message displayed to the user.
     */
    private String buildResultsMessage(Map resultMap, Path outputDir) {
        // totalCount counts only processed files, so files skipped by a cancel are not part of the
        // summary.
        int totalCount = resultMap.size();
        int success = 0;

        for (BinStatus status : (Collection<BinStatus>) resultMap.values()) {
            if (status == BinStatus.SUCCESSFUL) {
                success++;
            }
        }

        String failureLogText = "";

        // The failure log is named only when some file failed. For example, with 10 files and 8
        // successes the reference is added and the output-directory text is pluralized.
        if (success < totalCount) {
            String failureLogReference = printf(spectralBinningResultsDialogFailureLog$, spectralBinningFailuresFileName$);
            failureLogText += failureLogReference;
        }

        // The link is the absolute output directory with a file: prefix.
        StringBuilder resultFileReferenceBuilder = new StringBuilder().append("file:").append(outputDir.toAbsolutePath().toString());
        String resultFileReference = resultFileReferenceBuilder.toString();
        String resultFileLink = printf(pluralize(spectralBinningResultsDialogOutputDir$, success < totalCount), resultFileReference);
        String message = printf(spectralBinningResultsDialogText$, success, totalCount, spectralBinningResultsFileName$, failureLogText, resultFileLink);

        return message;
    }

    /**************************************************************************************************************************************************
     * Describes the statuses a bin operation can result in.
     */
    private enum BinStatus {
        /**
         * Each constant carries the message shown in the failure log through toString.
         */
        SUCCESSFUL(spectralBinningSuccessfulStatus$),
        UNKNOWN(spectralBinningUnknownErrorStatus$),
        FAILED_TO_OPEN(spectralBinningFailedOpenStatus$),
        SUBTRACTION_LINE_NO_CONC(spectralBinningSublineNoConcs$),
        SUBTRACTION_LINE_MISSING_COMP(spectralBinningSublineMissingComp$);

        private String label;

        private BinStatus(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return this.label;
        }
    }

    /**
     * Builds the menu or toolbar action that forwards to the given listener. applyPending is
     * called after the name, icon and command key are set.
     */
    public static final class SpectralBinningAction extends DelegatingAction {
        public SpectralBinningAction(ActionListener delegate) {
            super(delegate);
            this.name = spectralBinningActionName$;
            this.iconName = "/graphics/icons/profiler/24x24/spectral.binning.png";
            this.actionCommandKey = "spectral-binning-command";
            this.applyPending();
        }
    }

    /**************************************************************************************************************************************************
     * Weights the number of bins with how many loop iterations it will take to process.
     */
    private static class BinningCounts {
        private final int count;
        private final double weight;

        /**
         * Splits each file's progress slice among loading, binning and row writing. For example,
         * 100 bins give weight 180000 + 2 × 100 = 180200: progressStep is about 0.99889, binShare
         * and tailShare are each about 0.000555, and the three add up to 1.
         */
        private BinningCounts(int setBinCount) {
            this.count = setBinCount;
            // The factor counts each bin twice, once for binning and once for writing.
            double BIN_AND_WRITE_FACTOR = 2;
            this.weight = 180000.0 + (BIN_AND_WRITE_FACTOR * setBinCount);
        }

        private double progressStep() {
            return 180000.0 / this.weight;
        }

        private double binShare() {
            return this.count / this.weight;
        }

        private double tailShare() {
            return this.count / this.weight;
        }
    }

    /**************************************************************************************************************************************************
     * The Profiler window running the command.
     */
    private final ProfilerWindow context;

    /**************************************************************************************************************************************************
     * Cache of recently used compounds for metaProfile subtraction, in access order and holding at most 500 entries.
     */
    @SuppressWarnings("serial")
    private final LinkedHashMap binCache = new LinkedHashMap(16, 0.75f, true) {
        // The map is built in access order. Once a put makes it larger than 500 entries, the least
        // recently accessed entry is evicted.
        @Override
        protected boolean removeEldestEntry(Map.Entry entry) { return this.size() > 500; }
    };
}
