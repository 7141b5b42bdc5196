/*
 * Presents the wizard step where the user picks whether batch conversion output goes next to each
 * source file or into one chosen folder, and keeps that choice in the wizard's
 * BatchConversionModel. Radio and chooser events write to the model; the model's property events
 * then either start an OutputCheckTask or clear its cached results, and every event ends in
 * updateStatus. OutputCheckTask scans the source files for targets that already exist or whose
 * names cannot be resolved, and stores those flags back in the model. updateStatus then turns the
 * model into widget states, a status message and the enable flag passed to setFirstPage.
 */
package bratenia.ccma.batchconv.outputstep;

import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.delaydialog.DelayDialog;
import bratenia.ccma.delaydialog.DelayDialog.CancelOption;
import bratenia.ccma.wizard.NoOpPageListener;
import bratenia.ccma.wizard.PageListener;
import bratenia.ccma.wizard.WizardPage;
import bratenia.ccma.wizard.WizardTask;
import bratenia.ccma.ui.swing.FileChooser;
import bratenia.ccma.ui.swing.FileChooser.Mode;
import bratenia.ccma.ui.swing.StatusLabel.Severity;
import bratenia.ccma.ui.swing.StatusLabel.StatusMessage;
import bratenia.ccma.swing.ExclusiveButtonGroup;
import bratenia.ccma.swing.chooser.ConfirmingFileChooser;
import bratenia.ccma.processor.Processor;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.g.batch.commands.BatchConvertCommand.DistinctOutputResolver;
import bratenia.ccma.g.batch.commands.BatchConvertCommand.OutputResolver;
import bratenia.ccma.g.batch.commands.BatchConvertCommand.SameFolderOutputResolver;
import bratenia.ccma.batchconv.outputstep.BatchConversionModel.OverwriteState;
import bratenia.util.ratio.BoundedCounter;
import bratenia.util.ratio.Latch;

import com.google.common.base.Preconditions;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

/**
 * The page keeps no settings of its own; every listener reads and writes the shared
 * BatchConversionModel returned by getWizard().getResult().
 */
final class OutputChoiceStep extends WizardPage
{
    /**
     * Used only by OutputDirChooser, which takes the processor's save persister when it is
     * constructed.
     */
    private final Processor processor;

    // Input widgets
    private final JRadioButton nextToSrcRadio = new JRadioButton(ProcessorMessages.batchConvWiz5NextToSrcRadioButtonText$);
    private final JRadioButton collectOutputRadio = new JRadioButton(ProcessorMessages.batchConvWiz5CollectOutputRadioButtonText$);
    /**
     * Assigned in the constructor rather than at the declaration because the inner
     * OutputDirChooser reads processor, and field initializers run before processor is set.
     */
    private final FileChooser outputDirChooser;

    // Listeners
    private ActionListener radioListener;
    /**
     * Stored so detachListeners can unregister the same instance from the model.
     */
    private StateListener settingsListener;
    private PageListener stateListener;

    /**
     * The steps must run in this order: processor must be set before the chooser is built, and the
     * widgets must exist before attachListeners hooks onto them.
     */
    OutputChoiceStep(Processor processor, BatchConversionWizard wiz)
    {
        super("ChooseOutputStep", wiz, ProcessorMessages.batchConvWiz5Title$, ProcessorMessages.batchConvWiz5Summary$);
        Preconditions.checkNotNull(processor);
        this.processor = processor;
        outputDirChooser = new OutputDirChooser();
        buildLayout();
        attachListeners();
    }

    ///////////////////////////////////////////////////////////
    //
    // WizardPage Overrides
    //
    ///////////////////////////////////////////////////////////

    @Override
    protected void release()
    {
        // Unregisters from the model as well as the widgets, so the model no longer calls back
        // into this page.
        detachListeners();
    }

    @Override
    protected void onNext()
    {
        // A null state means no check result is cached, for example after settingsListener cleared
        // it while another page was current; otherwise the stored result is reused.
        if (((BatchConversionModel)getWizard().getResult()).getOverwriteState() == null)
        {
            getWizard().getCommandInvoker().execute(new OutputCheckTask());
        }
    }

    ///////////////////////////////////////////////////////////
    //
    // UI Layout
    //
    ///////////////////////////////////////////////////////////

    private void buildLayout()
    {
        setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        // The radios are mutually exclusive
        ButtonGroup radioGroup = new ExclusiveButtonGroup();
        radioGroup.add(nextToSrcRadio);
        radioGroup.add(collectOutputRadio);

        // Add the components to the panel
        gbc.fill = GridBagConstraints.HORIZONTAL;
        // REMAINDER gives each component a row of its own, so the four components stack
        // vertically.
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.insets = new Insets(0, 0, 10, 0);
        add(new JLabel(ProcessorMessages.batchConvWiz5OutputChoiceText$), gbc);

        gbc.insets = new Insets(0, 20, 5, 0);
        add(collectOutputRadio, gbc);

        // The chooser is indented 40 against the radio's 20, which shows it belongs to the
        // collect-output choice.
        gbc.insets = new Insets(0, 40, 5, 0);
        add(outputDirChooser, gbc);

        // The top inset of 10 separates the next-to-source option from the chooser above it.
        gbc.insets = new Insets(10, 20, 5, 0);
        add(nextToSrcRadio, gbc);
    }

    ///////////////////////////////////////////////////////////
    //
    // Helper Methods
    //
    ///////////////////////////////////////////////////////////

    private void updateStatus()
    {
        // Reads the model and rebuilds every widget state and the status from it, so it can run
        // after any change.
        BatchConversionModel model = (BatchConversionModel)getWizard().getResult();

        boolean hasOutputDir = model.getOutputDir() != null;
        boolean next2src = model.isOutputNextToSrc();
        // collectOut is always the negation of next2src.
        boolean collectOut = !model.isOutputNextToSrc();

        if (next2src)
        {
            nextToSrcRadio.setSelected(true);
        }
        else
        {
            collectOutputRadio.setSelected(true);
        }

        // Shows the model's folder even when next-to-source is chosen; the chooser is then only
        // disabled.
        outputDirChooser.setPath(model.getOutputDir());

        // A completed page locks all inputs.
        nextToSrcRadio.setEnabled(!isComplete());
        collectOutputRadio.setEnabled(!isComplete());
        outputDirChooser.setEnabled(!next2src && !isComplete());

        boolean warn = false;
        OverwriteState owState = model.getOverwriteState();
        if (owState != null)
        {
            // Each mode checks its own flag. For example, OverwriteState(true, false) warns for
            // next-to-source but not for collected output.
            if (next2src)
            {
                warn = owState.isOutputFlag();
            }
            else if (collectOut)
            {
                warn = owState.isOverwriteFlag();
            }
        }

        // Checks run in order: completion, unresolvable name, missing folder, overwrite warning.
        // Only the two errors and completion clear nextEnable; a warning leaves it true.
        boolean nextEnable = true;
        if (isComplete())
        {
            nextEnable = false;
            setStatus((StatusMessage)null);
        }
        else if (collectOut && model.isMaxFileNameFound())
        {
            nextEnable = false;
            setStatusText(ProcessorMessages.batchConvWiz5MaxFilenameText$, Severity.ERR);
        }
        else if (collectOut && !hasOutputDir)
        {
            nextEnable = false;
            setStatusText(ProcessorMessages.batchConvWiz5NoOutputDirText$, Severity.ERR);
        }
        else if (warn)
        {
            setStatusText(ProcessorMessages.batchConvWiz5OverwriteText$, Severity.WARN);
        }
        else
        {
            setStatus((StatusMessage)null);
        }

        // The computed flag is passed to setFirstPage as it stands.
        setFirstPage(nextEnable);
    }

    ///////////////////////////////////////////////////////////
    //
    // Listener Attach/Detach
    //
    ///////////////////////////////////////////////////////////

    private void attachListeners()
    {
        // Final so the anonymous listeners below can capture it.
        final BatchConversionModel model = (BatchConversionModel)getWizard().getResult();

        //
        // Update the model when GUI items change
        //

        radioListener = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                Object source = e.getSource();
                // Both radios share this branch. Because they sit in one group,
                // nextToSrcRadio.isSelected() alone decides the mode.
                if (source == nextToSrcRadio || source == collectOutputRadio)
                {
                    model.setOutputNextToSrc(nextToSrcRadio.isSelected());
                }
                else if (source == outputDirChooser)
                {
                    // Accept events from the chooser copy its current path into the model.
                    model.setOutputDir(outputDirChooser.getPath());
                }
            }
        };
        nextToSrcRadio.addActionListener(radioListener);
        collectOutputRadio.addActionListener(radioListener);
        outputDirChooser.addAcceptListener(radioListener);

        //
        // Update the wizard when the model changes
        //

        settingsListener = new StateListener()
        {
            @Override
            public void onStateChanged(ObservableState modl, String prop)
            {
                // Only these properties change the set of output targets. The other three only
                // refresh the status, so when onComplete sets overwritestate and maxfilenamefound,
                // no further check is started.
                if (prop == "bc.sourcespectramap"
                    || prop == "bc.outputdir"
                    || prop == "bc.filetype"
                    )
                {
                    // While this page is showing, the check runs at once; otherwise the cached
                    // results are cleared so that onNext runs the check later.
                    if (getWizard().getCurrentPage() == OutputChoiceStep.this)
                    {
                        getWizard().getCommandInvoker().execute(new OutputCheckTask());
                    }
                    else
                    {
                        // Invalidate the overwrite state and max file name state
                        model.setOverwriteState(null);
                        model.setMaxFileNameFound(false);
                    }
                }
                // Runs for all six registered properties, including the ones that start no check.
                updateStatus();
            }
        };
        // Registered per property, while detachListeners removes the listener with a single
        // removeListener call.
        model.addPropertyListener(settingsListener, "bc.sourcespectramap");
        model.addPropertyListener(settingsListener, "bc.outputdir");
        model.addPropertyListener(settingsListener, "bc.outputnexttosrc");
        model.addPropertyListener(settingsListener, "bc.maxfilenamefound");
        model.addPropertyListener(settingsListener, "bc.filetype");
        model.addPropertyListener(settingsListener, "bc.overwritestate");

        //
        // Refresh the page when its completion state changes
        //

        stateListener = new NoOpPageListener()
        {
            // Completion toggles the enabled state of the inputs, so the widgets must be
            // refreshed.
            @Override
            public void onCompleteChanged()
            {
                updateStatus();
            }
        };
        addListener(stateListener);
    }

    /**
     * Removes exactly the instances that attachListeners stored.
     */
    private void detachListeners()
    {
        nextToSrcRadio.removeActionListener(radioListener);
        collectOutputRadio.removeActionListener(radioListener);
        outputDirChooser.removeAcceptListener(radioListener);

        ((BatchConversionModel)getWizard().getResult()).removeListener(settingsListener);
        removeListener(stateListener);
    }

    ///////////////////////////////////////////////////////////
    //
    // NESTED TYPE: OUTPUT CHECK TASK
    //
    ///////////////////////////////////////////////////////////

    private class OutputCheckTask extends WizardTask
    {
        /**
         * Accumulates across files; the loop ORs each new result into it, so a flag, once true,
         * stays true.
         */
        private OverwriteState lastResult = new OverwriteState(false, false);
        /**
         * Set when any file's collected path resolves to null.
         */
        private boolean anyOutputMissing = false;

        /**
         * Create a new overwrite check task.
         */
        public OutputCheckTask()
        {
            super(OutputChoiceStep.this, CancelOption.CANCEL, true, true);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void execute()
        {
            BatchConversionModel model = (BatchConversionModel)getPage().getWizard().getResult();
            // Takes only the files listed for the model's current file type.
            List<Path> spectra = (List<Path>) model.getSourceSpectra().get(model.getFileType());
            DelayDialog dialog = getDialog();
            // Bounded by the file count; incremented once per processed file.
            BoundedCounter counter = new BoundedCounter(dialog.getProgress(), spectra.size());
            Latch monitor = dialog.getMonitor();

            // Iterate through all the selected resources and check for overwrites
            Path outDir = model.getOutputDir();
            OutputResolver next2srcResolver = new SameFolderOutputResolver();
            // Receives the whole file list and the output folder along with each file it resolves.
            OutputResolver collectResolver = new DistinctOutputResolver(spectra, outDir);

            int processed = 0;
            for (Path spectrum: spectra)
            {
                // If the monitor tripped, we were cancelled
                if (monitor.isTripped())
                {
                    // On cancel the loop stops, and lastResult keeps the flags from the files
                    // already scanned.
                    setSilent(true);
                    break;
                }

                boolean isOutput = false;
                boolean isOverwrite = false;
                boolean isMaxFileName = false;

                // For next to and collected, check if targets exist, but only
                // if there's not already a hit from this
                if (!lastResult.isOutputFlag())
                {
                    Path nextToPath = next2srcResolver.resolve(spectrum);
                    isOutput = Files.exists(nextToPath);
                }

                // Only check collected if there has never been an overwrite
                // or max filename found.
                if (!lastResult.isOverwriteFlag() || !isMaxFileName)
                {
                    final Path collectPath = collectResolver.resolve(spectrum);
                    // A null path marks an unresolvable name, and no existence check is made for
                    // that file.
                    isMaxFileName = (collectPath == null);
                    if (!isMaxFileName)
                    {
                        isOverwrite = Files.exists(collectPath);
                    }
                }

                // Calculate which flags need to be set
                isOutput = isOutput || lastResult.isOutputFlag();
                isOverwrite = isOverwrite || lastResult.isOverwriteFlag();

                lastResult = new OverwriteState(isOutput, isOverwrite);
                anyOutputMissing = isMaxFileName || anyOutputMissing;
                counter.increment();
            }

            // Sets the counter to the full file count after the loop, even if it stopped early.
            processed += spectra.size();
            counter.setCount(processed);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void onComplete()
        {
            BatchConversionModel model = (BatchConversionModel)OutputChoiceStep.this.getWizard().getResult();
            // Each setter fires a model event, which settingsListener turns into an updateStatus
            // call.
            model.setOverwriteState(lastResult);
            model.setMaxFileNameFound(anyOutputMissing);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected String getDialogTitle()
        {
            return ProcessorMessages.batchConvWiz5DelayText$;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected boolean shouldSkipDialog()
        {
            // Don't check if there aren't any files selected
            BatchConversionModel model = (BatchConversionModel)getPage().getWizard().getResult();
            // No dialog is shown when the model's source spectra map holds no entries.
            return model.getSourceSpectra().isEmpty();
        }
    }

    ///////////////////////////////////////////////////////////
    //
    // NESTED TYPE: OUTPUT DIR CHOOSER
    //
    ///////////////////////////////////////////////////////////

    private class OutputDirChooser extends FileChooser
    {
        private OutputDirChooser()
        {
            // Directory mode, with settings saved through the processor's save persister.
            super(null, processor.getSavePersister(), Mode.DIR);
        }

        @Override
        protected void configureChooser(ConfirmingFileChooser chooser, Path[] toExclude)
        {
            // The base setup runs first; the lines below then override its title, dialog type and
            // approve button text.
            super.configureChooser(chooser, toExclude);
            chooser.setDialogTitle(ProcessorMessages.batchConvWiz5OutputChooserTitle$);
            chooser.setDialogType(JFileChooser.SAVE_DIALOG);
            chooser.setApproveButtonText(ProcessorMessages.batchConvWiz5OutputChooserOkButton$);
        }
    }
}
