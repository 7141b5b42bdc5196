/*
 * First binning page: the user chooses source spectra (files or folders), an output folder and
 * whether to import a configuration. Accepting sources stores them in the shared BinningSettings
 * and starts a SpectraLoadTask that scans them for CNX files and stores what it finds. Settings
 * listeners re-derive the output folder from the sources and re-run updateFromSettings, which
 * picks the status message and the page flag. The folder follows the first source until one is
 * accepted by hand. Listeners are added in the constructor and removed in release.
 */
package bratenia.ccma.binning3;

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
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.util.file.ExtensionMatcher;

import com.google.common.base.Preconditions;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

final class ChooseFilesStep
    extends WizardPage
{
    /**
     * Shared by both panels for label and chooser rows; indentInsets moves the info line under the
     * output chooser 15 pixels right.
     */
    private static final Insets rowInsets = new Insets(0, 5, 3, 0);
    private static final Insets indentInsets = new Insets(0, 15, 3, 0);


    private final ProfilerWindow context;

    private final SourceChooser sourceField;
    private final OutputDirChooser outputField;
    /**
     * Initialized here rather than in the constructor, so it exists before buildLayout
     * adds it.
     */
    private final JCheckBox importCheckBox = new JCheckBox(ProfilerMessages.binningWiz1ImportConfigCheckboxText$);

    /**
     * True until the user accepts an output folder; while true, updateOutputDir keeps the output
     * folder tied to the sources.
     */
    private boolean importConfig = true;
    /**
     * Keeps the status blank until the user first accepts sources or an output folder.
     */
    private boolean firstRun = true;
    private StateListener settingsListener;
    private ActionListener actionListener;
    private PageListener stepListener;


    ChooseFilesStep(ProfilerWindow context, BinningWizard wizard)
    {
        super("chooseFilesStep", wizard, ProfilerMessages.binningWiz1Title$, ProfilerMessages.binningWiz1Summary$);
        Preconditions.checkNotNull(context);

        this.context = context;
        this.sourceField = new SourceChooser();
        this.outputField = new OutputDirChooser();

        buildLayout();
        addListeners();
    }


    private void buildLayout()
    {
        setLayout(new GridBagLayout());

        final GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridwidth = GridBagConstraints.REMAINDER;

        final JPanel sourcePanel = buildSourcePanel();
        add(sourcePanel, constraints);

        final JPanel outputPanel = buildOutputPanel();
        constraints.insets = new Insets(20, 0, 0, 0);
        add(outputPanel, constraints);

        constraints.fill = GridBagConstraints.NONE;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets = new Insets(30, 5, 0, 0);
        add(importCheckBox, constraints);
        // Starts from the stored flag, so the box matches the settings other pages read.
        importCheckBox.setSelected(((BinningSettings) getWizard().getResult()).isImportConfig());

        updateFromSettings();
    }


    @Override
    protected void release()
    {
        removeListeners();
    }


    private void updateFromSettings()
    {
        final BinningSettings settings = (BinningSettings) getWizard().getResult();

        final Path[] sourceFiles = settings.getSourceFiles();
        sourceField.setPaths(sourceFiles);

        final Path outputDir = settings.getOutputDir();
        if (outputDir == null) {
            outputField.setPath(null);
        } else {
            outputField.setPath(outputDir);
        }

        boolean firstPage = true;
        final Set cnxFiles = settings.getBinnedFiles();
        // Checks run in order and each setStatusText replaces the one before; once firstPage is
        // false, later checks are skipped, so the first error found is what shows.
        if (isComplete() || firstRun) {
            setStatus((StatusMessage) null);
            firstPage = false;
        } else {
            if (settings.getSourceFiles().length == 0) {
                setStatusText(ProfilerMessages.binningWiz1SourceFolderWarningText$, Severity.ERR);
                firstPage = false;
            }

            if (firstPage) {
                String statusText = null;
                Severity statusSeverity = null;
                // Examples: 0 CNX files is an error, 1 uses the singular text, 2 to 5000 show the
                // count as OK, 5001 or more exceed the 5000 limit and block the page.
                if (cnxFiles.isEmpty()) {
                    statusText = ProfilerMessages.binningWiz1SourceNoCNXWarningText$;
                    statusSeverity = Severity.ERR;
                    firstPage = false;
                } else if (cnxFiles.size() == 1) {
                    statusText = ProfilerMessages.singular(ProfilerMessages.binningWiz1SourceCNXInfoText$);
                    statusSeverity = Severity.OK;
                } else if (cnxFiles.size() > 5000) {
                    statusText = ProfilerMessages.printf(
                        ProfilerMessages.binningWiz1MaxSpectraWarningText$, 5000);
                    statusSeverity = Severity.ERR;
                    firstPage = false;
                } else {
                    statusText =
                        ProfilerMessages.printf(ProfilerMessages.plural(ProfilerMessages.binningWiz1SourceCNXInfoText$),
                            cnxFiles.size());
                    statusSeverity = Severity.OK;
                }

                assert statusText != null && statusSeverity != null;
                setStatusText(statusText, statusSeverity);
            }

            // A missing output folder replaces the count message with an error.
            if (firstPage) {
                if (outputDir == null) {
                    setStatusText(ProfilerMessages.binningWiz1OutputFolderWarningText$, Severity.ERR);
                    firstPage = false;
                }
            }

            // outputDir is non-null here. Any one of the three default result names already in the
            // folder gives a warning; unlike the errors it leaves firstPage true.
            if (firstPage) {
                boolean defaultFileExists = false;
                final String[] defaults = { ProfilerMessages.spectralBinningResultsFileName$,
                    ProfilerMessages.spectralBinningDefinitionsFileName$,
                    ProfilerMessages.spectralBinningConfigurationFileName$ };
                for (String defaultFileName : defaults) {
                    if (Files.exists(outputDir.resolve(defaultFileName))) {
                        defaultFileExists = true;
                        break;
                    }
                }

                if (defaultFileExists) {
                    setStatusText(ProfilerMessages.binningWiz1OverwriteWarningText$, Severity.WARN);
                }
            }
        }

        setFirstPage(firstPage);
    }


    private void addListeners()
    {
        final BinningSettings settings = (BinningSettings) getWizard().getResult();

        actionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                final Object source = evt.getSource();
                if (source == sourceField) {
                    // Looking to load spectral data

                    final Path[] path = sourceField.getPaths();
                    settings.setSourceFiles(path);

                    firstRun = false;
                    // The scan runs through the command invoker; the binned files are stored only
                    // in its onComplete, not here.
                    getWizard().getCommandInvoker().execute(new SpectraLoadTask(
                        sourceField.getPaths()));
                } else if (source == outputField) {
                    // Accepting a folder by hand stops it following the sources; a plain selection
                    // change skips this and only copies the path below.
                    if (evt.getActionCommand() == "filesAccepted") {
                        importConfig = false;
                        firstRun = false;
                        updateFromSettings();
                    }

                    // Runs for both selection and accept events, after the refresh above.
                    settings.setOutputDir(outputField.getPath());
                } else if (source == importCheckBox) {
                    final boolean selected = importCheckBox.isSelected();

                    if (!selected) {
                        // If importing a config was previously selected and then deselected,
                        // revert all settings except for the source files and output folder
                        final Path[] sourceFiles = settings.getSourceFiles();
                        final Set rawFiles = settings.getBinnedFiles();
                        final Path outputDir = settings.getOutputDir();
                        settings.resetToDefaults();
                        settings.setSourceFiles(sourceFiles);
                        settings.setBinnedFiles(rawFiles);
                        // Restored last, so the kept folder is the final value whatever
                        // setSourceFiles triggers before it.
                        settings.setOutputDir(outputDir);
                    }

                    // Stored after any reset, so the settings end with the new flag whether the
                    // box was ticked or cleared.
                    settings.setImportConfig(selected);
                }
            }
        };
        sourceField.addAcceptListener(actionListener);
        // The output chooser reports selections as well as accepts; the source chooser reports
        // accepts only.
        outputField.addSelectionListener(actionListener);
        outputField.addAcceptListener(actionListener);
        importCheckBox.addActionListener(actionListener);

        settingsListener = new StateListener() {
            @Override
            public void onStateChanged(ObservableState observableState, String property) {
                if ("bs.source".equals(property)) {
                    // A source change first re-derives the output folder; every registered
                    // property then refreshes the status.
                    updateOutputDir();
                }

                updateFromSettings();
            }
        };
        settings.addPropertyListener(settingsListener, "bs.source");
        settings.addPropertyListener(settingsListener, "bs.cnx");
        settings.addPropertyListener(settingsListener, "bs.outputdir");

        stepListener = new NoOpPageListener() {
            @Override
            public void onCompleteChanged() {
                updateFromSettings();
            }
        };
        addListener(stepListener);
    }


    /**
     * Detaches each listener from addListeners; the shared settings would otherwise keep calling
     * this page.
     */
    private void removeListeners()
    {
        ((BinningSettings) getWizard().getResult()).removeListener(settingsListener);
        sourceField.removeAcceptListener(actionListener);
        outputField.removeSelectionListener(actionListener);
        outputField.removeAcceptListener(actionListener);
        importCheckBox.removeActionListener(actionListener);
        removeListener(stepListener);
    }


    private JPanel buildSourcePanel()
    {
        final GridBagConstraints constraints = new GridBagConstraints();
        final JPanel panel = new JPanel(new GridBagLayout());

        constraints.gridwidth = GridBagConstraints.REMAINDER;

        constraints.insets = rowInsets;
        constraints.anchor = GridBagConstraints.WEST;
        final JLabel sourceFilesLabel = new JLabel(ProfilerMessages.binningWiz1SourceFilesLabel$);
        panel.add(sourceFilesLabel, constraints);

        constraints.anchor = GridBagConstraints.CENTER;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        // weightx lets the chooser take the panel's spare width.
        constraints.weightx = 1;
        panel.add(sourceField, constraints);

        return panel;
    }


    private JPanel buildOutputPanel()
    {
        final GridBagConstraints constraints = new GridBagConstraints();
        final JPanel panel = new JPanel(new GridBagLayout());

        constraints.gridwidth = GridBagConstraints.REMAINDER;

        constraints.insets = rowInsets;
        constraints.anchor = GridBagConstraints.WEST;
        final JLabel outputDirLabel = new JLabel(ProfilerMessages.binningWiz1OutputDirLabel$);
        panel.add(outputDirLabel, constraints);
        constraints.anchor = GridBagConstraints.CENTER;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1;
        panel.add(outputField, constraints);

        final JLabel info = new JLabel(ProfilerMessages.binningWiz1OutputInfoLabel$);
        constraints.insets = indentInsets;
        panel.add(info, constraints);

        return panel;
    }


    private void updateOutputDir() {
        // Only while importConfig holds. Examples: a single folder /data/run1 gives /data/run1, a
        // single file /data/run1/a.cnx gives /data/run1, several sources give the parent of the
        // first.
        if (importConfig) {
            final BinningSettings settings = (BinningSettings) getWizard().getResult();

            Path candidate = null;
            final Path[] sourceFiles = settings.getSourceFiles();
            final int numSourceFiles = sourceFiles.length;

            if (sourceFiles.length > 0) {
                candidate = sourceFiles[0];
            }

            Path newOutput = null;
            if (candidate == null) {
                newOutput = null;
            } else if (numSourceFiles <= 1) {
                if (Files.isDirectory(candidate)) {
                    newOutput = candidate;
                } else {
                    newOutput = candidate.getParent();
                }
            } else {
                newOutput = candidate.getParent();
            }

            // A null parent, as for a root path, leaves the stored folder unchanged.
            if (newOutput != null) {
                settings.setOutputDir(newOutput);
            }
        }
    }


    private class SpectraLoadTask
        extends PathScanTask
    {
        public SpectraLoadTask(final Path[] sources)
        {
            // Matches files by the CNX extension; getResults in onComplete holds the matches.
            super(ChooseFilesStep.this, sources, new ExtensionMatcher(FileType.CNX.getExtension()));
        }


        @Override
        protected void onComplete()
        {
            final WizardPage page = getPage();
            final BinningSettings settings = (BinningSettings) page.getWizard().getResult();

            if (!isSilent()) {
                // A finished scan keeps the sources and hands on the files found; a cancelled one
                // clears both, so the page shows the missing-source error.
                settings.setBinnedFiles(getResults());
            } else {
                // Scan cancelled: clear the source and binned files
                settings.setSourceFiles(new Path[0]);
                settings.setBinnedFiles(new HashSet());
            }
        }


        @Override
        protected String getDialogTitle()
        {
            return ProfilerMessages.binningWiz1DelayDialogText$;
        }
    }


    private final class SourceChooser
        extends FileChooser
    {
        private SourceChooser()
        {
            super(null, context.getSavePersister(), Mode.OPEN);
        }


        @Override
        protected void configureChooser(ConfirmingFileChooser chooser, Path[] defaultSelection)
        {
            // The page's settings go in before the base setup, so the base call runs last and wins
            // wherever it sets the same properties.
            chooser.setDialogTitle(ProfilerMessages.binningWiz1SourceChooserTitle$);
            chooser.setApproveButtonText(ProfilerMessages.binningWiz1SourceChooserOkButtonText$);
            chooser.addChoosableFilter(bratenia.ccma.ui.FileChooser.cnxFilter);
            // Files and folders, several at once, may be chosen, which is why updateOutputDir
            // checks whether the first source is a directory.
            chooser.setFileSelectionMode(javax.swing.JFileChooser.FILES_AND_DIRECTORIES);
            chooser.setMultiSelectionEnabled(true);
            super.configureChooser(chooser, defaultSelection);
        }
    }


    private final class OutputDirChooser
        extends FileChooser
    {
        private OutputDirChooser()
        {
            super(null, context.getSavePersister(), Mode.DIR);
        }


        @Override
        protected void configureChooser(ConfirmingFileChooser chooser, Path[] default_)
        {
            // Set as a save-type dialog on top of the DIR mode given to the base constructor; the
            // base setup again runs last.
            chooser.setDialogType(javax.swing.JFileChooser.SAVE_DIALOG);
            chooser.setDialogTitle(ProfilerMessages.binningWiz1OutputChooserTitle$);
            chooser.setApproveButtonText(ProfilerMessages.binningWiz1OutputChooserOkButtonText$);
            super.configureChooser(chooser, default_);
        }

    }
}
