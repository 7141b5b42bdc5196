package bratenia.ccma.d.addcomps;

import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.compoundset.store.PackImporter;
import bratenia.ccma.ui.FileType;
import bratenia.ccma.wizard.NoOpPageListener;
import bratenia.ccma.wizard.PageListener;
import bratenia.ccma.wizard.Wizard;
import bratenia.ccma.wizard.WizardPage;
import bratenia.ccma.ui.swing.FileChooser;
import bratenia.ccma.ui.swing.StatusLabel.Severity;
import bratenia.ccma.ui.swing.StatusLabel.StatusMessage;
import bratenia.ccma.swing.ExclusiveButtonGroup;
import bratenia.ccma.swing.LoggedOptionPane;
import bratenia.ccma.swing.chooser.ConfirmingFileChooser;
import bratenia.ccma.swing.chooser.PathFileChooser;
import bratenia.ccma.swing.chooser.PatternFileFilter;
import bratenia.ccma.libman.LibmanModule;
import bratenia.ccma.libman.Messages;

import com.google.common.base.Preconditions;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Wizard step for choosing the source files of compounds to add to the library.
 */

final class ChooseFilesStep extends WizardPage {

    /** Reference to the host Library Manager appliction. */
    private final LibmanModule project;

    /** Radio button for using the reference compounds. */
    private final JRadioButton compsRadioButton = new JRadioButton(Messages.addCompsWiz1BrateniaCompsRadioButton$);

    /** Radio button for importing other source files. */
    private final JRadioButton otherImportsRadioButton = new JRadioButton(Messages.addCompsWiz1OtherImportsRadioButton$);

    /** Radio button group. */
    private final ExclusiveButtonGroup radioGroup = new ExclusiveButtonGroup(compsRadioButton, otherImportsRadioButton);

    /** File chooser for selecting reference compound source files. */
    private final FileChooser chooser;

    /** Indicates that no scan has been started yet, so no status is shown. */
    private boolean firstShow = true;

    /** Function to respond to source file changes. */
    private ActionListener chooserListener;

    /** Function to respond to a variety of appropriate state changes. */
    private StateListener refreshListener;

    /** Function to respond to page completion changes. */
    private PageListener stepListener;

    /**
     * Creates a new step for choosing files to scan.
     *
     * @param project the Library Manager module window
     * @param wizard the enclosing wizard
     */
    ChooseFilesStep(LibmanModule project, Wizard wizard) {
        super("chooseFilesStep", wizard,  //$NON-NLS-1$
            Messages.addCompsWiz1Title$,
            Messages.printf(Messages.addCompsWiz1Summary$,
                ModuleId.LIBMAN.getModuleName()));
        // The project is dereferenced by the chooser below, so a null module is rejected here
        // rather than failing later inside the chooser constructor.
        Preconditions.checkNotNull(project);
        this.project = project;
        // The chooser must exist before its transfer handler is borrowed, so files dropped
        // anywhere on the page go through the same path as files picked in the dialog.
        chooser = new SourceFileChooser();
        setTransferHandler(chooser.getTransferHandler());
        buildLayout();
        installListeners();
        // Runs after the listeners are in place, so the page starts out matching the model,
        // including a selection carried over from an earlier visit.
        refresh();
    }

    /** {@inheritDoc} */
    @Override
    protected void release() {
        // The wizard's dispose detaches this page from the model and widgets, so later state
        // changes no longer reach a page that is no longer shown.
        removeListeners();
    }

    /**
     * Starts a scan of the chosen files if they have not been scanned yet.
     */
    @Override
    public void onNext() {
        CompoundSetModel model = (CompoundSetModel) getWizard().getResult();
        boolean selected = model.getChosenFiles().length > 0;
        boolean scanned = model.getSourceFiles().size() > 0;
        // A scan starts only when files are chosen but no source files have been found yet;
        // otherwise moving on would repeat a scan that already ran.
        boolean pending = selected && !scanned;
        if (pending) startScan();
    }

    /** Creates and installs the components on this page. */
    private void buildLayout() {
        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        JPanel panel = new JPanel(new GridBagLayout());
        add(panel, c);

        // Create and place the reference compounds button at the top of the page.
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(15, 20, 0, 0);

        // The radio selection is copied from the model before the buttons are placed, so the page
        // reflects an earlier choice instead of a fixed default.
        boolean buttonSelected = ((CompoundSetModel) getWizard().getResult()).isUsingRefComps();
        if (buttonSelected) {
            radioGroup.select(compsRadioButton);
        } else {
            radioGroup.select(otherImportsRadioButton);
        }
        panel.add(compsRadioButton, c);

        JLabel label = new JLabel(Messages.printf(Messages.addCompsWiz1BrateniaCompsLabelText$,
            BuildInfo.getCompanyName()));
        c.insets = new Insets(5, 40, 0, 0);
        c.fill = GridBagConstraints.HORIZONTAL;
        panel.add(label, c);

        c.insets = new Insets(30, 20, 0, 0);
        c.fill = GridBagConstraints.NONE;
        panel.add(otherImportsRadioButton, c);

        // Place the file chooser panel below the other imports button.
        c.insets = new Insets(0, 40, 0, 20);
        panel.add(chooser, c);

        // Add compatibility information below the FileChooser panel.
        String text = Messages.printf(Messages.addCompsWiz1OtherImportsLabelText$,
            FileType.PACK.getExtension(),
            FileType.XCPD.getExtension(),
            FileType.CNXLIB.getExtension(),
            FileType.CNX.getExtension());
        label = new JLabel(text);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(10, 40, 30, 30);
        panel.add(label, c);

        // The constructor refreshes again after installing listeners; this call covers the state
        // right after layout.
        refresh();
    }

    /**
     * Converts internal model state to description text and button states.
     */
    private void refresh() {
        CompoundSetModel model = (CompoundSetModel) getWizard().getResult();
        boolean hasFiles = model.getChosenFiles().length > 0;
        boolean scanned = model.getSourceFiles().size() > 0;
        boolean useInternal = radioGroup.isSelected(compsRadioButton);

        // The chooser stays enabled only while the page is incomplete and other imports are
        // selected; a completed page freezes its inputs.
        chooser.setEnabled(!isComplete() && !useInternal);
        chooser.setPaths(model.getChosenFiles());

        compsRadioButton.setEnabled(!isComplete());
        otherImportsRadioButton.setEnabled(!isComplete());

        // The description tag is picked from the model's flag, not from the radio group. The two
        // can briefly differ until the listener writes the button state back to the model.
        String tag = model.isUsingRefComps() ? "chooseRefCompsStep" : "mergeReplaceRefCompsStep";
        setDescription(tag);

        // No status is shown before the first scan, so an empty selection is not reported as an
        // error right away.
        if (isComplete() || firstShow) {
            setStatus((StatusMessage) null);
        } else if (useInternal) {
            setStatus((StatusMessage) null);
        } else if (scanned) {
            int numPrintFiles = model.getSourceFiles().size();
            StatusMessage status;
            // An unknown sealed pack takes priority over the count of compounds found, even when
            // some source files were scanned.
            if (model.isUnknownSealedPack()) {
                status = new StatusMessage(Messages.addCompsWiz1UnknownSealedPackErrorMsg$, Severity.ERR);
            } else if (numPrintFiles == 1) {
                status = new StatusMessage(Messages.singular(Messages.addCompsWiz1NumCompsFoundTxt$), Severity.OK);
            } else {
                String format = Messages.plural(Messages.addCompsWiz1NumCompsFoundTxt$);
                status = new StatusMessage(Messages.printf(format, numPrintFiles), Severity.OK);
            }
            setStatus(status);
        } else if (hasFiles) {
            StatusMessage status = new StatusMessage(Messages.addCompsWiz1NoCompoundsFoundTxt$, Severity.ERR);
            setStatus(status);
        } else {
            StatusMessage status = new StatusMessage(Messages.addCompsWiz1NoSourcesTxt$, Severity.ERR);
            setStatus(status);
        }

        // The page can go forward with reference compounds, or with scanned sources that include
        // no unknown sealed pack.
        boolean hasSources = scanned && !model.isUnknownSealedPack();
        setFirstPage(useInternal || hasSources);
    }

    /** Triggers scanning in the background and steps to the next page. */
    private void startScan() {
        // Once a scan has started, later refreshes report results instead of hiding the status.
        firstShow = false;
        getWizard().getCommandInvoker().execute(new ScanFilesStep(this, chooser.getPaths()));
    }

    /** Creates event handling for the file chooser, the radio buttons and the model state. */
    private void installListeners() {
        final CompoundSetModel model = (CompoundSetModel) getWizard().getResult();

        chooserListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // One listener serves both the chooser and the radio group, so the event source
                // tells a file selection apart from a mode switch.
                if (event.getSource() == chooser) {
                    model.setChosenFiles(chooser.getPaths());
                    // Picking files starts a scan at once, so counts and errors show before Next
                    // is pressed.
                    startScan();
                } else {
                    boolean buttonSelected = radioGroup.isSelected(compsRadioButton);
                    model.setUsingRefComps(buttonSelected);
                    // Switching modes clears the chosen files, the scanned sources and the pack
                    // prints, so results from the other mode cannot carry over.
                    model.setChosenFiles((Path[]) null);
                    model.setSourceFiles((Set) null);
                    model.setRefPackPrints(new HashSet<UUID>());
                }
            }
        };
        chooser.addSelectionListener(chooserListener);
        radioGroup.addActionListener(chooserListener);

        /* Tracks the status of the model state. */
        refreshListener = new StateListener() {
            @Override
            public void onStateChanged(ObservableState source, String property) {
                // Refresh runs for every tracked property before the dialog check, so the status
                // line is already updated when the warning appears.
                refresh();
                if ("ac.unknownsealedpack".equals(property)) {
                    // The dialog appears only when the flag becomes set, not when it is cleared.
                    if (model.isUnknownSealedPack()) {
                        String line1 = Messages.printf(Messages.addCompsWiz1UnknownSealedPackDialogMsg$,
                            BuildInfo.getMarketingName());
                        LoggedOptionPane.message(getWizard().getWindow(), line1,
                            Messages.addCompsWiz1UnknownSealedPackDialogTitle$,
                            JOptionPane.WARNING_MESSAGE);
                    }
                }
            }
        };
        model.addPropertyListener(refreshListener, "ac.sourcefiles");
        model.addPropertyListener(refreshListener, "ac.chosenfiles");
        model.addPropertyListener(refreshListener, "ac.refcomps");
        model.addPropertyListener(refreshListener, "ac.unknownsealedpack");
        model.addPropertyListener(refreshListener, "ac.refpackprints");

        /* Tracks the step completeness status. */
        stepListener = new NoOpPageListener() {
            @Override
            public void onCompleteChanged() {
                refresh();
            }
        };
        addListener(stepListener);
    }

    /** Removes the listeners created by {@link #installListeners()}. */
    private void removeListeners() {
        chooser.removeSelectionListener(chooserListener);
        radioGroup.removeActionListener(chooserListener);
        CompoundSetModel model = (CompoundSetModel) getWizard().getResult();
        model.removeListener(refreshListener);
        removeListener(stepListener);
    }

    /** Rejects all files that are not known source file formats for importing. */
    static final class PackFileMatcher implements PathMatcher {
        @Override
        public boolean matches(Path path) {
            // A null path never matches. Any other path matches only when the importer can
            // classify it as a known import type.
            if (path == null) return false;
            PackImporter.ImportType type = PackImporter.ImportType.classify(path);
            return type != null;
        }
    }

    /** File chooser set up for the supported compound source files. */
    private class SourceFileChooser extends FileChooser {
        private SourceFileChooser() {
            super(null, project.getSavePersister(), Mode.OPEN);
        }

        @Override
        protected void configureChooser(ConfirmingFileChooser jfc, Path[] selectedFiles) {
            // Both files and directories may be chosen, and several at once, so a whole folder of
            // sources can be scanned.
            jfc.setFileSelectionMode(ConfirmingFileChooser.FILES_AND_DIRECTORIES);
            jfc.setMultiSelectionEnabled(true);
            // Mode and multi-selection are set before the base configure runs; the title, button
            // text and filters set afterwards take precedence over its defaults.
            super.configureChooser(jfc, selectedFiles);
            jfc.setDialogTitle(Messages.addCompsWiz1ChooserTitle$);
            jfc.setApproveButtonText(Messages.addCompsWiz1ChooserButtonTxt$);

            PatternFileFilter allFilter = new PatternFileFilter(Messages.addCompsWiz1ChooserAllFilterDesc$,
                FileType.PACK.getExtension(),
                FileType.XCPD.getExtension(),
                FileType.ZIP.getExtension(),
                FileType.CNXLIB.getExtension(),
                FileType.CNX.getExtension()) {
                @Override
                protected String joinPatterns() {
                    // An empty pattern list keeps the combined filter's label short instead of
                    // listing every extension.
                    return ""; //$NON-NLS-1$
                }
            };
            jfc.addChoosableFilter(allFilter);
            jfc.addChoosableFilter(bratenia.ccma.ui.FileChooser.packFilter);
            jfc.addChoosableFilter(bratenia.ccma.ui.FileChooser.xcpdFilter);
            jfc.addChoosableFilter(new PatternFileFilter(Messages.addCompsWiz1ChooserLegacyFilterDesc$,
                FileType.CNXLIB.getExtension(),
                FileType.CNX.getExtension()));

            PathFileChooser chooser = (PathFileChooser) jfc;
            // The combined filter is made active, so all supported types are visible when the
            // dialog opens.
            chooser.setFilter(allFilter);
        }
    }
}
