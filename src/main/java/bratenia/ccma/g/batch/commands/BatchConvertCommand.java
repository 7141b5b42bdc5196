/*
 * Runs a batch conversion of spectrum files chosen in a wizard. run checks the license, shows the
 * wizard and opens a cancellable progress dialog, then hands the wizard's model to runConversion.
 * runConversion checks the model, picks how output paths are resolved and calls convertFiles.
 * convertFiles converts the sources one by one, stores each good result, carries conversion
 * conditions forward from file to file and collects per-file errors in a map sorted by path. It
 * then shows a summary and, when there were issues, can pass them to writeLog. The processor input
 * push and the progress dialog are undone in run's finally block.
 */
package bratenia.ccma.g.batch.commands;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.dialogs.UnlicensedFeatureDialog;
import bratenia.ccma.license2.LicenseFeature;
import bratenia.ccma.ui.FileChooser;
import bratenia.ccma.delaydialog.DelayDialog;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.swing.LoggedOptionPane;
import bratenia.ccma.swing.chooser.ConfirmingFileChooser;
import bratenia.ccma.swing.chooser.FileChooserBase;
import bratenia.ccma.conversion.ConversionConditions;
import bratenia.ccma.conversion.ConversionError;
import bratenia.ccma.conversion.ConversionOutcome;
import bratenia.ccma.conversion.DataPathResolver;
import bratenia.ccma.conversion.SpectrumConverter;
import bratenia.ccma.converter.filetype.FileType;
import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.core.io.cnx.ConnectionModel;
import bratenia.ccma.processor.Processor;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.batchconv.outputstep.BatchConversionModel;
import bratenia.ccma.batchconv.outputstep.BatchConversionWizard;
import bratenia.ccma.effect.EffectTab;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;
import bratenia.util.file.PathUtil;
import bratenia.util.log.Log;
import bratenia.util.ratio.BoundedCounter;
import bratenia.util.ratio.Latch;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.awt.event.ActionListener;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.JOptionPane;

public final class BatchConvertCommand extends SimpleCommand {
    
    /**
     * Binds the batch-convert command key, label and icon to the delegating action. applyPending
     * is called only after all three are assigned.
     */
    public static class BatchConvertAction extends DelegatingAction {
        public BatchConvertAction(ActionListener listener) {
            super(listener);
            
            name = ProcessorMessages.batchConvertActionName$ ;
            actionCommandKey = "batch-convert-spectra-command";
            iconName = "/graphics/icons/processor/24x24/batch.conversion.png";
            applyPending();
        }
    }
    
    private final Processor processor;

    public BatchConvertCommand(Processor processor) {
        super(false, false);
        
        if(processor == null) {
            throw new IllegalArgumentException();
        }
        
        this.processor = processor;
    }

    @Override
    public void run() {
        super.run();
        
        GraphicsThreads.checkGraphicsThread(false);
        
        final EffectTab state = processor.getProcessorState();
        
        final String cmdName = getClass().getName();
        // Pushed under the class name and matched by popInput in the finally block, so the push is
        // undone even if the wizard or the conversion throws.
        state.pushInput(cmdName);
        
            // Get the wizard's data model.
        BatchConversionModel conversionModel = null;
    
            // The wait dialog
        DelayDialog batchDelay = DelayDialog.NULL_DIALOG;
        
        // Without the batch import license, the dialog is shown and the command goes silent. This
        // skips the wizard, while the finally block still pops the input.
        if (!Activation.getInstance().isProcessorBatchImportAllowed()) {
            UnlicensedFeatureDialog.showUnlicensedFeature(processor.getWindow(), LicenseFeature.PROCESSOR_BATCH_IMPORT);
            setSilent(true);
        }
    
        try{
            if(!isSilent()) {
                // A null model from the wizard skips conversion entirely.
                conversionModel = (BatchConversionModel) (new BatchConversionWizard(processor).show());
                
                if(conversionModel != null) {
                    // The STOP cancel option provides the monitor latch that convertFiles polls
                    // between files to detect cancellation.
                    batchDelay = DelayDialog.show(
                                                        ProcessorMessages.singular(
                                                                ProcessorMessages
                                                                    .batchConvertConvertingDelayDialogText$),
                                                                        processor.getWindow(),
                                                                            DelayDialog.CancelOption.STOP,
                                                                                true);
                    
                    runConversion(conversionModel, batchDelay);
                }
            }
        } finally {
                // always clean up!
            batchDelay.close();
            state.popInput(cmdName);
        }
    }
    
    private void runConversion(BatchConversionModel model, DelayDialog dialog) {
        
        FileType fileType = model.getFileType();
        ConversionConditions conditions = model.getConversion();
        // The source list stored under the chosen file type is copied into an array.
        Path[] sourceSpectra = (Path[]) ((List) model.getSourceSpectra().get(fileType)).toArray(new Path[0]);
        OutputResolver outputResolver;
        
        // All four must be present. An empty source list is treated the same as an incomplete
        // wizard state.
        if((fileType == null) ||
           (conditions == null) ||
           (sourceSpectra == null) ||
           (sourceSpectra.length == 0)) {
            
            throw new IllegalStateException("BatchConvState seems incomplete!");
        }
        
        // Outputs go either beside each source or into one chosen directory. In the second case
        // DistinctOutputResolver must make the names unique across all sources.
        if(model.isOutputNextToSrc()) {
            outputResolver = new SameFolderOutputResolver();
        } else {
            // The sources are passed as a set, so duplicate paths collapse to a single entry
            // before output names are built.
            outputResolver = new DistinctOutputResolver(ImmutableSet.copyOf(sourceSpectra),
                                                            model.getOutputDir());
        }
        
        convertFiles(sourceSpectra, conditions, outputResolver, dialog);
    }

    /**
     * Entry point for spectral conversion.
     * 
     * @param files
     *                The Paths of each file to convert.
     * @param baseConditions
     *                the base settings for conversion.
     * @param resolver
     *                outputs resolver
     * @param delayDialog
     *                The object responsible for the processing progress indication. 
     *                This method cooperates with the delay dialog, which informs the 
     *                user of the connection currently being converted to a number of
     *                connections being processed. This method monitors the 
     *                dialog's monitor to see if the user has issued 
     *                a cancellation command.
     */
    private void convertFiles(Path[] files,
                              ConversionConditions baseConditions,
                              OutputResolver resolver,
                              DelayDialog delayDialog) {
        // counter counts files both converted and stored. current is the 1-based index shown in
        // the progress message.
        int counter = 0;
        int current = 0;
        Preconditions.checkNotNull(files);
        Preconditions.checkArgument(files.length > 0);
        Preconditions.checkNotNull(baseConditions);
        Preconditions.checkNotNull(resolver);
        
        // Two progress steps are taken per file, one after conversion and one after the store and
        // conditions update. For example, 3 files give a bound of 6.
        BoundedCounter progress = new BoundedCounter(delayDialog.getProgress(), 2 * files.length);
        // Starts as the base settings and is replaced after each file by applyHeightParameter, so
        // a value derived from one file applies to the files after it.
        ConversionConditions localConditions = baseConditions;
        ConversionOutcome outcome;
        Latch monitor = delayDialog.getMonitor();
        ConnectionModel conversionModel;
        boolean conversionStatus;
        Path outputFile;
        // TreeMap keeps the files with issues ordered by path, and writeLog lists them in that
        // order.
        Map<Path, Set<ConversionError>> conversionErrors = new TreeMap<>();
        Set<ConversionError> localErrors;
        Set<Path> failedConversion = new HashSet<Path>();
        
        for(Path file : files) {
            // A null entry aborts the whole batch with an exception, even if earlier files were
            // already stored.
            if(file == null) {
                throw new IllegalArgumentException("null source file recieved!");
            }

            // Cancellation is checked only before each file, so the file in progress always
            // finishes. After the break the summary below is still built and shown.
            if(monitor.isTripped()) {
                setSilent(true);
                break;
            }
            
            // current is pre-incremented, so the first file is shown as 1 of files.length.
            delayDialog.setMessage(
                    ProcessorMessages.printf(
                            ProcessorMessages.plural(
                                ProcessorMessages.batchConvertConvertingDelayDialogText$),
                                    ++current, files.length));
            outcome = SpectrumConverter.convert(file, localConditions);
            progress.increment();
            
            conversionModel = outcome.getReport();
            localErrors = outcome.getErrors();
            
            // Recoverable errors are recorded too, so a file can be stored and still appear among
            // the issues.
            if(!localErrors.isEmpty()) {
                conversionErrors.put(file, localErrors);
            }
            
            // A file goes on to be stored only if every error is recoverable and a report was
            // produced.
            conversionStatus = (ConversionError.allRecoverable(localErrors))&&(conversionModel != null);
            // The output path is resolved even for files that will not be stored.
            // DistinctOutputResolver can give null here for names longer than 255 characters.
            outputFile = resolver.resolve(file);
            
            if(conversionStatus) { // no critical errors encountered!
                // A failed store turns the file into a failure. An empty error set is recorded for
                // it, which writeLog reports with the failed-CNX description.
                conversionStatus &= CnxFiles.store(outputFile, conversionModel);
                
                if(!conversionStatus) {
                    conversionErrors.put(file, new HashSet<ConversionError>());
                }
            }
            
            // The next file's conditions are derived from this outcome whether or not this file
            // succeeded.
            localConditions = applyHeightParameter(outcome);
            progress.increment();
            
            if(conversionStatus) {
                ++counter;
                Log.log("Converted and saved: "+outputFile);
            } else {
                failedConversion.add(file);
                Log.log("Failed to convert: "+file);
            }
        }
        
        // The message stays empty when nothing was stored and uses singular text for one file.
        // Otherwise it uses plural text with counter and processed. processed is the full input
        // count even after a cancel, so 3 stored out of 5 prints 3 and 5.
        String conversionMessage = "";
        int processed = files.length;
        
        if(counter == 1) {
            conversionMessage = ProcessorMessages.singular(
                                    ProcessorMessages.batchConvertResultsDialogCompletedText$); 
        } else if (counter > 1){
            conversionMessage = ProcessorMessages.printf(
                                    ProcessorMessages.plural(
                                            ProcessorMessages.batchConvertResultsDialogCompletedText$),
                                                counter, processed);
        }
        
        boolean conversionIssues = false;
        
        // The issues paragraph counts the files with errors and is pluralized when there is more
        // than one. It is separated by a blank line only when a completion text comes before it,
        // and it ends with the save-log prompt.
        if(!conversionErrors.isEmpty()) {
            conversionIssues = true;
            conversionMessage += ((conversionMessage.isEmpty())?"":"\n\n")+
                                    ProcessorMessages.printf(
                                        ProcessorMessages.pluralize(
                                                ProcessorMessages
                                                .batchConvertResultsDialogIssuesText$, 
                                                    (conversionErrors.size()> 1)),
                                                        conversionErrors.size());
            
            conversionMessage += ' ' +
                                    ProcessorMessages.batchConvertResultsDialogSaveLogText$ +
                                    "\n\n";
        }
        
        // The progress dialog is closed before the results dialog is shown. The finally block in
        // run closes it again.
        delayDialog.close();
        
        final String[] OPTIONS_TEXT = new String[] {
                ProcessorMessages.batchConvertResultsDialogOKOption$,
                ProcessorMessages.batchConvertResultsDialogCancelOption$
        };
        
        // With issues, the dialog is a warning offering both option texts. Without issues, it is
        // an information dialog with the default option set and no custom options.
        int userInput = LoggedOptionPane.option(
                                        processor.getWindow(),
                                        conversionMessage,
                                        ProcessorMessages.batchConvertResultsDialogTitle$,
                                        (conversionIssues)?JOptionPane.OK_CANCEL_OPTION:
                                                            JOptionPane.DEFAULT_OPTION,
                                        (conversionIssues)?JOptionPane.WARNING_MESSAGE:
                                                            JOptionPane.INFORMATION_MESSAGE,
                                        null,
                                        (conversionIssues)?OPTIONS_TEXT:null,
                                        ProcessorMessages.batchConvertResultsDialogOKOption$);
        
        // Index 1 is the second entry of OPTIONS_TEXT, which is offered only when issues exist.
        // That matches writeLog's requirement of a non-empty issues map.
        if(userInput == 1) { // second option chosen
            writeLog(counter, processed, conversionErrors);
        }
    }
    
    /**
     * Writes a plain-text report of the files with issues to a path the user picks. Any exception
     * while choosing, building or writing is caught and shown as a warning dialog.
     */
    private void writeLog(int converted, int processed, Map<Path, Set<ConversionError>> issues) {
        Preconditions.checkNotNull(issues);
        Preconditions.checkArgument(!issues.isEmpty());
        DelayDialog saving = DelayDialog.NULL_DIALOG;
        
        try {
            // Save chooser backed by the processor's save persister, preset to the log file name
            // with a timestamp appended.
            FileChooserBase logLocation = new FileChooserBase() {
                @Override protected ConfirmingFileChooser createChooser() {
                    FileChooser retVal = FileChooser.saveFileChooser(processor.getSavePersister());
                    
                    retVal.setSelectedPath(
                            Paths.get(
                                    PathUtil.appendTimestamp(
                                            ProcessorMessages.batchConvertLogFileFilename$)));
                    
                    retVal.setDialogTitle(ProcessorMessages.batchConvertLogFileChooserTitle$);
                    return retVal;
                }
            };
            
            Path[] chosenPath = logLocation.choose(processor.getWindow());
            
            // The log is built and written only when exactly one path was chosen; otherwise
            // nothing is written.
            if(chosenPath.length == 1) {
                saving = DelayDialog.show(ProcessorMessages.batchConvertLogFileDelayDialogMsg$,
                        processor.getWindow());
                final String tab = "    ";
                
                DateFormat formatter = new SimpleDateFormat(
                        ProcessorMessages.batchConvertLogFileDateFormat$);
                
                // Layout: a title with the current date, then a header with the converted,
                // processed and issue counts. Each path follows with its absolute path and
                // indented issue lines, and a blank line after each entry.
                StringBuffer contents = new StringBuffer();
                
                contents.append(ProcessorMessages.printf(
                                                ProcessorMessages.batchConvertLogFileTitle$,
                                                    formatter.format(new Date())));
                contents.append('\n').append('\n');
                
                contents.append(ProcessorMessages.printf(
                                                ProcessorMessages.batchConvertLogFileHeader$,
                                                    converted, processed, issues.size()));
                contents.append('\n').append('\n');
                
                for(Path path : issues.keySet()) {
                    //full path
                    contents.append(path.toAbsolutePath().toString());
                    contents.append('\n');
                    
                    Set<ConversionError> pathIssues = issues.get(path);
                    
                    // An empty set marks a file that converted but failed to store, as recorded by
                    // convertFiles.
                    if(pathIssues.isEmpty()) {
                        contents.append(tab);
                        contents.append(ProcessorMessages.batchConvertLogFileFailedCNXDesc$);
                        contents.append('\n');
                    } else {
                        for(ConversionError issue : pathIssues) {
                            contents.append(tab);
                            contents.append(issue.getDescription());                        
                            contents.append('\n');
                        }
                        
                        // When any issue is unrecoverable, convertFiles never stored the file, and
                        // an extra line says so.
                        if(!ConversionError.allRecoverable(pathIssues)) {
                            contents.append(tab);
                            contents.append(ProcessorMessages.batchConvertLogFileNoCNXWrittenDesc$);
                            contents.append('\n');
                        }
                    }
                    
                    contents.append('\n');
                }
                
                // The text is built with '\n' and converted to the platform line separator only at
                // the end.
                String logText = contents.toString().replaceAll("\n",
                                                        PathUtil.LINE_SEPARATOR);
                
                PathUtil.writeText(chosenPath[0], null, logText);
            }
        } catch (Exception e) {
            // Closed here so the progress dialog does not stay open behind the warning. The
            // finally block closes it again.
            saving.close();
            LoggedOptionPane.message(processor.getWindow(),
                    ProcessorMessages.batchConvertLogFileFailedDialogMsg$		,
                    ProcessorMessages.batchConvertLogFileFailedDialogTitle$,
                    JOptionPane.WARNING_MESSAGE
            );
        } finally {
            saving.close();
        }
    }
    
    /**
     * Returns the outcome's conditions unchanged, or adds the height extra holding the calibration
     * peak's tolerance as a string. The extra is added only when every error is recoverable, the
     * source is CSI and the key is not set yet. Because an existing key is never overwritten, the
     * first qualifying file's value is kept for as long as later outcomes keep the extra.
     */
    private ConversionConditions applyHeightParameter(ConversionOutcome oldValue) {
        Preconditions.checkNotNull(oldValue);
        ConversionConditions retVal = oldValue.getConditions();
        
        ConversionConditions oldConditions = oldValue.getConditions();
        
        if((ConversionError.allRecoverable(oldValue.getErrors()))&&
           (oldConditions.getSource().isCsi())&&
           (!oldConditions.getExtras().containsKey("bratenia.imaginary.csi.height.pts"))) {
            
            retVal = retVal.withExtra("bratenia.imaginary.csi.height.pts",
                                        Double.toString(oldValue.getReport()
                                                .getSpectrum().getCalibPeak().getTolerance()));
        }
        
        return retVal;
    }
    
    /**
     * Maps a source file to the path where its converted output is stored.
     */
    public interface OutputResolver {
        public Path resolve(Path source);
    }
    
    /**
     * Places output beside the source. The source must be an existing regular file; it is made
     * absolute and normalised, and the sub-path from DataPathResolver is resolved against its
     * parent.
     */
    public static class SameFolderOutputResolver implements OutputResolver {
        /**
         * {@inheritDoc}
         */
        @Override public Path resolve(Path path) {
            Preconditions.checkNotNull(path);
            Preconditions.checkArgument(Files.isRegularFile(path));
            
            path = path.toAbsolutePath().normalize();
            Path[] paths = null;
            Path subPath = DataPathResolver.resolveDirectory(path);
            
            return path.getParent().resolve(subPath);
       }
    }
    
    /**
     * Computes every output path in the constructor under one base directory. resolve only looks
     * up that table.
     */
    public static class DistinctOutputResolver implements OutputResolver {
        private Map<Path, Path> outputPaths = new HashMap<Path, Path>();
        
        public DistinctOutputResolver(Collection<Path> paths, Path outputBase) {
            Preconditions.checkNotNull(paths);
            Preconditions.checkNotNull(outputBase);
            Path dataPath;
            
            // First attempt: each source maps to outputBase plus its resolved data directory. If
            // two sources give the same result, the set of outputs ends up smaller than the source
            // count.
            for(Path entry : paths) {
                dataPath = DataPathResolver.resolveDirectory(entry);

                outputPaths.put(entry, outputBase.resolve(dataPath));
            }
            
            Set<Path> outputSet = new HashSet<>();
            
            outputSet.addAll(outputPaths.values());
            
            // On a clash every name is rebuilt. Each segment of the second path that
            // DataPathResolver returns, taken relative to the common ancestor of all sources, is
            // followed by '_', and the first returned path is appended. For example, a relative
            // path a/b and a first path x give a_b_x.
            if(outputSet.size() != paths.size()) {//must make distinct
                Path parent = PathUtil.commonAncestor(paths); 
                
                if(parent == null) {
                    throw new RuntimeException("error is finding a common parent"); //$NON-NLS-1$
                }
                
                Path relative;
                StringBuffer buffer;
                Path[] subCollection;
                Path seed;
                
                for(Path entry : paths) {
                    subCollection = DataPathResolver.resolvePaths(entry);
                    relative = parent.relativize(subCollection[1]);
                    buffer = new StringBuffer();
                    seed = null;
                    
                    for(Path fraction : relative) {
                        buffer.append(fraction.toString());
                        buffer.append('_');
                    }
                    
                    buffer.append(subCollection[0]);
                    
                    // Names over 255 characters map to null, which resolve returns for the caller
                    // to report as too long.
                    if(buffer.length() > 255) { //too big for a file name
                        seed = null;
                    } else {
                        seed = outputBase.resolve(buffer.toString());
                    }
                    
                    outputPaths.put(entry, seed);
                }
            }
            
            // The check below counts only non-null names. For example, three sources with one name
            // that is too long pass only when the other two names differ, since 3 - 1 = 2 must
            // equal the set size.
            outputSet.clear();
            outputSet.addAll(outputPaths.values());
            outputSet.remove(null);
            
            // Fails when the rebuilt names are still not unique, so one output can never overwrite
            // another; names too long (null) are no clash.
            if(paths.size() - Collections.frequency(outputPaths.values(), null) != outputSet.size()) { //could not find unique folders
                throw new RuntimeException("error making files distinct!"); //$NON-NLS-1$
            }
        }
        
        /**
         * {@inheritDoc}
         */
        @Override public Path resolve(Path path) {
            // The path must be one of the constructor's sources and still be a regular file. The
            // result is null for a name that was too long.
            Preconditions.checkNotNull(path);
            Preconditions.checkArgument(outputPaths.containsKey(path));
            Preconditions.checkArgument(Files.isRegularFile(path));
            return outputPaths.get(path);
        }
    }
}
