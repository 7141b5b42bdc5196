/*
 * Second binning page: the user picks an XML configuration, which is loaded into the shared
 * BinningSettings. A ConfigLoadTask runs the load through the wizard's command invoker, either
 * when the user accepts a file or from onNext while autoLoad is set. Its onComplete records
 * configValid, copies the spec into the settings and clears autoLoad. Settings listeners re-arm
 * autoLoad when the output folder or import flag changes, and updateStatus turns these flags into
 * status text. Listeners are attached in the constructor and detached in release.
 */
package bratenia.ccma.binning3;

import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.core.model.binning.BinningSpec;
import bratenia.ccma.core.model.binning.BinningSpecLoader;
import bratenia.ccma.ui.FileType;
import bratenia.ccma.delaydialog.DelayDialog;
import bratenia.ccma.wizard.NoOpPageListener;
import bratenia.ccma.wizard.PageListener;
import bratenia.ccma.wizard.WizardPage;
import bratenia.ccma.wizard.WizardTask;
import bratenia.ccma.ui.swing.FileChooser;
import bratenia.ccma.ui.swing.StatusLabel.Severity;
import bratenia.ccma.ui.swing.StatusLabel.StatusMessage;
import bratenia.ccma.swing.chooser.ConfirmingFileChooser;
import bratenia.ccma.swing.chooser.PathFileChooser;
import bratenia.ccma.swing.chooser.PatternFileFilter;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;

import com.google.common.base.Preconditions;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JLabel;

class ChooseConfigStep
    extends WizardPage
{
    private final ProfilerWindow context;
    private final FileChooser configChooser;

    /**
     * Set only when a ConfigLoadTask completes: true when the loader returned a spec, false when
     * it returned null.
     */
    private boolean configValid = false;
    /**
     * Becomes true once the user accepts a file in the chooser; after that, output-folder changes
     * no longer clear the chosen path.
     */
    private boolean outputDirChanged = false;
    /**
     * Gates the load in onNext so a file is loaded once; output-folder and import-flag changes set
     * it again, and every completed load clears it.
     */
    private boolean autoLoad = true;
    private ActionListener chooserListener;
    private PageListener stepListener;
    private StateListener settingsListener;


    ChooseConfigStep(ProfilerWindow context, BinningWizard wizard)
    {
        super("chooseConfigStep", wizard, ProfilerMessages.binningWiz2Title$, ProfilerMessages.binningWiz2Summary$);
        Preconditions.checkNotNull(context);

        this.context = context;
        // ConfigChooser reads the context field in its constructor, so it must be created after
        // context is assigned.
        this.configChooser = new ConfigChooser();

        buildLayout();
        addListeners();
    }


    @Override
    protected void release()
    {
        removeListeners();
    }


    private void buildLayout()
    {
        setLayout(new GridBagLayout());

        final GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        add(configChooser, constraints);

        final JLabel description = new JLabel(ProfilerMessages.binningWiz2DescriptionText$);
        constraints.insets = new Insets(30, 0, 0, 0);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        add(new DescriptionPanel(description), constraints);

        updateStatus();
    }


    @Override
    protected void onNext()
    {
        super.onNext();

        final BinningSettings settings = (BinningSettings) getWizard().getResult();

        // Check the output folder for an existing configuration file
        if (configChooser.getPath() == null) {
            // Only an empty chooser is filled in, so a path the user picked is never replaced by
            // the file found in the output folder.
            final Path defaultPath =
                settings.getOutputDir().resolve(ProfilerMessages.spectralBinningConfigurationFileName$);
            if (Files.exists(defaultPath)) {
                configChooser.setPath(defaultPath);
            }
        }

        final Path toLoad = configChooser.getPath();
        // With autoLoad cleared after a load, moving back and forward again does not reload the
        // same file.
        if (autoLoad && toLoad != null) {
             this.getWizard().getCommandInvoker().execute(new ConfigLoadTask(toLoad));
        }
    }


    private void updateStatus()
    {
        final BinningSettings settings = (BinningSettings) getWizard().getResult();
        final Path path = configChooser.getPath();

        boolean firstPage = true;
        // Next follows the import flag alone, apart from the status below. Example: import on, no
        // path, page current gives the INFO text, and the final line makes firstPage false (!true
        // || false || false).
        setNextEnabled(settings.isImportConfig());
        if (isComplete()) {
            setStatus((StatusMessage) null);
        } else if (path == null) {
            setStatusText(ProfilerMessages.binningWiz2NoConfigWarningText$, Severity.INFO);
        } else if (configValid == false) {
            // Only a file that failed to load clears firstPage in this chain; a missing path
            // clears it below.
            setStatusText(ProfilerMessages.binningWiz2InvalidConfigWarningText$, Severity.ERR);
            firstPage = false;
        }

        // Next is allowed only while this page is current, importing is selected and a path is
        // chosen; Next follows isFirstPage, so only an import without a path holds it back here.
        firstPage &= !settings.isImportConfig() || path != null || getWizard().getCurrentPage() != this;
        setFirstPage(firstPage);
    }


    private void addListeners()
    {
        final BinningSettings settings = (BinningSettings) getWizard().getResult();

        settingsListener = new StateListener() {
            @Override
            public void onStateChanged(ObservableState observableState, String property) {
                // Once the user has accepted a file, it survives later output-folder edits.
                if ("bs.outputdir".equals(property) && outputDirChanged == false) {
                    // The output folder changed before a configuration was chosen: clear the chooser and allow auto-loading again
                    configChooser.setPath(null);
                    autoLoad = true;
                } else if ("bs.importconfig".equals(property)) {
                    // Setting to import a config file changed, so check that we should be on this page
                    autoLoad = true;
                    updateStatus();
                }
            }
        };
        settings.addPropertyListener(settingsListener, "bs.outputdir");
        settings.addPropertyListener(settingsListener, "bs.importconfig");

        chooserListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // An accepted file is loaded at once whatever autoLoad says; a selection change
                // only refreshes the status.
                if (evt.getActionCommand() == "filesAccepted") {
                    final Path toLoad = configChooser.getPath();
                    outputDirChanged = true;
                    getWizard().getCommandInvoker().execute(new ConfigLoadTask(toLoad));
                } else if (evt.getActionCommand() == "selectionChanged") {
                    updateStatus();
                }
            }
        };
        configChooser.addAcceptListener(chooserListener);
        configChooser.addSelectionListener(chooserListener);

        stepListener = new NoOpPageListener() {
            @Override
            public void onCompleteChanged() {
                // Completion changes, such as after a load, re-run updateStatus so the isComplete
                // branch is rechecked.
                updateStatus();
            }
        };
        addListener(stepListener);
    }


    /**
     * Detaches exactly the listeners addListeners attached, so the shared settings stop calling
     * this page.
     */
    private void removeListeners()
    {
        ((BinningSettings) getWizard().getResult()).removeListener(settingsListener);
        configChooser.removeAcceptListener(chooserListener);
        configChooser.removeSelectionListener(chooserListener);
        removeListener(stepListener);
    }


    private class ConfigLoadTask
        extends WizardTask
    {
        private final Path configPath;
        /**
         * Left null when the loader returns null; onComplete turns that into configValid false.
         */
        private BinningSpec result = null;


        public ConfigLoadTask(Path configPath)
        {
            super(ChooseConfigStep.this, DelayDialog.CancelOption.CANCEL, false, false);
            Preconditions.checkNotNull(configPath);

            this.configPath = configPath;
        }


        @Override
        protected void execute()
        {
            final BinningSpecLoader loader = new BinningSpecLoader();
            // Runs inside the task and keeps the spec for onComplete; the result must be a
            // BinningSpec or null for the cast.
            result = (BinningSpec) loader.load(configPath);
        }


        @Override
        protected void onComplete()
        {
            final WizardPage page = getPage();
            final BinningSettings settings = (BinningSettings) page.getWizard().getResult();
            configValid = result != null;

            // When the dialog's monitor is tripped, nothing is copied and the chooser is emptied,
            // so a later onNext may fill it from the output folder again.
            if (!getDialog().getMonitor().isTripped()) {
                if (configValid) {
                    settings.loadFrom(result);
                }
            } else {
                configChooser.setPath(null);
            }

            // Cleared on every outcome, so onNext does not reload until a settings listener
            // re-arms it.
            autoLoad = false;
        }


        @Override
        protected String getDialogTitle()
        {
            return ProfilerMessages.binningWiz2LoadingDelayDialogText$;
        }
    }


    private class ConfigChooser
        extends FileChooser
    {
        public ConfigChooser()
        {
            super(ProfilerMessages.binningWiz2ConfigChooserLabel$, context.getSavePersister(), Mode.OPEN);
        }


        @Override
        protected void configureChooser(ConfirmingFileChooser chooser, Path[] defaultSelection)
        {
            // The base setup runs first, so the title, button text and XML filter set after it are
            // the ones left on the chooser.
            super.configureChooser(chooser, defaultSelection);
            chooser.setDialogTitle(ProfilerMessages.binningWiz2ConfigChooserTitle$);
            chooser.setApproveButtonText(ProfilerMessages.binningWiz2ConfigChooserOkButtonText$);
            ((PathFileChooser) chooser).setFilter(new PatternFileFilter(
                ProfilerMessages.binningWiz2ConfigFileFilterText$, FileType.XML.getExtension()));
        }
    }
}
