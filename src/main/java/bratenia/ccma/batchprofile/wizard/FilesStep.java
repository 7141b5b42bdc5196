package bratenia.ccma.batchprofile.wizard;

import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.ui.FileType;
import bratenia.ccma.wizard.NoOpPageListener;
import bratenia.ccma.wizard.PageListener;
import bratenia.ccma.wizard.PathScanTask;
import bratenia.ccma.wizard.WizardPage;
import bratenia.ccma.ui.swing.FileChooser;
import bratenia.ccma.ui.swing.StatusLabel.Severity;
import bratenia.ccma.ui.swing.StatusLabel.StatusMessage;
import bratenia.ccma.swing.chooser.ConfirmingFileChooser;
import bratenia.ccma.swing.chooser.PathFileChooser;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.util.file.ExtensionMatcher;

import com.google.common.base.Preconditions;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.file.Path;
import java.util.Set;

import javax.swing.JFileChooser;

/**
 * Allow the user to select the files to use as targets for a batch profile operation.<br>
 * <br>
 *
 * @see BatchProfileWizard
 */
final class FilesStep extends WizardPage
{
    /**
     * Holds the profiler window, used only for the chooser's default directory.
     */
    private final ProfilerWindow batchModel;
    private final FileChooser sourceChooser;
    /**
     * Suppresses the status message until the user has made a first choice of files.
     */
    private boolean firstRun = true;
    private ActionListener chooserListener;
    private StateListener profileListener;
    private PageListener stepListener;

    // Construction

    public FilesStep(ProfilerWindow batchSettings, BatchProfileWizard wizard)
    {
        super("chooseFilesStep", wizard, ProfilerMessages.batchProfileWiz1Title$, ProfilerMessages.batchProfileWiz1Summary$);
        Preconditions.checkNotNull(batchSettings);

        batchModel = batchSettings;
        // The chooser is created here, not at the field, because its constructor reads batchModel.
        sourceChooser = new SourceFileChooser();

        fireCompleteChanged();
        fireFirstPageChanged();
        refreshState();
    }

    // WizardPage Overrides

    @Override
    protected void release()
    {
        fireTitleChanged();
    }

    // Private Methods

    /**
     * Lays out the source file chooser.
     */
    private void fireCompleteChanged()
    {
        setLayout(new GridBagLayout());
        add(sourceChooser, new GridBagConstraints());
    }

    /**
     * Installs the listeners on the chooser, the model and this step.
     */
    private void fireFirstPageChanged()
    {
        final BatchProfileModel model = (BatchProfileModel) getWizard().getResult();

        chooserListener = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent actionEvent)
            {
                if (actionEvent.getSource() == sourceChooser)
                {
                    // Put the chosen files into the model, and submit a task to scan them.

                    Path[] paths = sourceChooser.getPaths();
                    model.setChosenFiles(paths);
                    // The chosen paths are stored before the scan, so the chooser shows them while
                    // the scan runs.
                    firstRun = false;
                    getWizard().getCommandInvoker().execute(new ScanFilesTask(paths));
                }
            }
        };

        sourceChooser.addAcceptListener(chooserListener);

        profileListener = new StateListener()
        {
            @Override
            public void onStateChanged(ObservableState state, String key)
            {
                refreshState();
            }
        };

        model.addPropertyListener(profileListener, "bp.chosenfiles"); // NON-NLS
        model.addPropertyListener(profileListener, "bp.cnxfiles"); // NON-NLS

        stepListener = new NoOpPageListener()
        {
            @Override
            public void onCompleteChanged()
            {
                refreshState();
            }
        };

        addListener(stepListener);
    }

    /**
     * Removes the listeners installed by {@link #fireFirstPageChanged()}.
     */
    private void fireTitleChanged()
    {
        sourceChooser.removeAcceptListener(chooserListener);
        ((BatchProfileModel) getWizard().getResult()).removeListener(profileListener);
        removeListener(stepListener);
    }

    /**
     * Sets the appropriate status and "Next" button enablement.
     */
    private void refreshState()
    {
        final BatchProfileModel model = (BatchProfileModel) getWizard().getResult();
        // Chosen files count toward the status only; moving on needs at least one CNX file found
        // by the scan.
        boolean filesChosen = model.getChosenFiles().length > 0;
        boolean hasCnx = (model.getCnxFiles().size() > 0);

        // Puts the model's paths back into the chooser, so they are restored after a failed scan
        // clears them.
        sourceChooser.setPaths(model.getChosenFiles());
        sourceChooser.setEnabled(! isComplete());

        setFirstPage(hasCnx);

        // A complete step, or one where the user has not chosen yet, shows no status.
        if (isComplete() || firstRun)
            setStatus((StatusMessage) null);
        else
        {
            if (hasCnx)
            {
                // The model has CNX files: set an informational message.

                int size = model.getCnxFiles().size();
                String textToUse = "";

                // Exactly one file uses the singular text without a count; otherwise the plural
                // text is formatted with the count.
                if (size == 1)
                    textToUse = ProfilerMessages.singular(ProfilerMessages.batchProfileWiz1SomeCNXChosenMsg$);
                else
                {
                    textToUse = ProfilerMessages.printf(
                            ProfilerMessages.plural(ProfilerMessages.batchProfileWiz1SomeCNXChosenMsg$), size);
                }

                setStatusText(textToUse, Severity.OK);
            }
            else
            {
                // There are no CNX files in the model. Which means either there are no files at all, or there are
                // other kinds of files. Display an explanation so the user knows what they need to do, or that they
                // will have to choose more files.

                String textToUse;

                if (filesChosen == false)
                    textToUse = ProfilerMessages.batchProfileWiz1NoFilesChosenMsg$;
                else
                    textToUse = ProfilerMessages.batchProfileWiz1NoCNXChosenMsg$;

                setStatusText(textToUse, Severity.ERR);
            }
        }
    }

    /**
     * Scans the chosen files, and puts them into the model.
     */
    private class ScanFilesTask extends PathScanTask
    {
        // Construction

        protected ScanFilesTask(Path[] paths)
        {
            // Matches only paths with the CNX extension, so other chosen files are left out of the
            // results.
            super(FilesStep.this, paths, new ExtensionMatcher(FileType.CNX.getExtension()));
        }

        // WizardTask Overrides

        @Override
        protected String getDialogTitle()
        {
            return ProfilerMessages.batchProfileWiz1ScanningDelayMsg$;
        }

        @Override
        protected void onComplete()
        {
            BatchProfileModel model = (BatchProfileModel) getPage().getWizard().getResult();

            // The results are used when the scan was not cancelled; otherwise both the chosen and
            // found files are cleared.
            if (! isSilent())
                model.setCnxFiles(getResults());
            else
            {
                model.setChosenFiles((Path[]) null);
                model.setCnxFiles((Set<Path>) null);
            }
        }
    }

    /**
     * Chooser for the target files.
     */
    private class SourceFileChooser extends FileChooser
    {
        /**
         * Constructor for SourceFileChooser
         */
        private SourceFileChooser()
        {
            super(ProfilerMessages.batchProfileWiz1SourceFilesFieldTitle$, batchModel.getSavePersister(), Mode.OPEN);
        }

        @Override
        protected void configureChooser(ConfirmingFileChooser chooser, Path[] defaultPaths)
        {
            // Configure the chooser.

            chooser.setMultiSelectionEnabled(true);
            chooser.addChoosableFilter(bratenia.ccma.ui.FileChooser.cnxFilter);
            ((PathFileChooser) chooser).setFilter(bratenia.ccma.ui.FileChooser.cnxFilter);
            chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            chooser.setDialogTitle(ProfilerMessages.batchProfileWiz1SourceChooserTitleText$);
            chooser.setApproveButtonText(ProfilerMessages.batchProfileWiz1SourceChooserOKButtonText$);

            super.configureChooser(chooser, defaultPaths);
        }
    }
}
