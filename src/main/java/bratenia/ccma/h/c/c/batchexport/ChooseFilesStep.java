/*
 * Collects the export type, the source files or directories and the target file for the batch
 * export, and reports in the status line whether the export can go ahead. Control actions write
 * into the shared BatchExportSettings, and accepting sources also starts a ScanDirsTask that
 * stores the CNX files it finds as the export files. Property listeners on the settings, and a
 * page listener on completion changes, all call refresh. refresh copies the settings back into the
 * controls and recomputes the status. updateTargetName derives a target path from the export type
 * and the first source until the user accepts a target of their own.
 */
package bratenia.ccma.h.c.c.batchexport;

import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.swing.SearchComboBox;
import bratenia.ccma.swing.chooser.ConfirmingFileChooser;
import bratenia.ccma.swing.chooser.PathFileChooser;
import bratenia.ccma.swing.chooser.PatternFileFilter;
import bratenia.ccma.ui.FileType;
import bratenia.ccma.ui.swing.FileChooser;
import bratenia.ccma.ui.swing.StatusLabel;
import bratenia.ccma.wizard.NoOpPageListener;
import bratenia.ccma.wizard.PageListener;
import bratenia.ccma.wizard.PathScanTask;
import bratenia.ccma.wizard.WizardPage;
import bratenia.util.file.ExtensionMatcher;
import bratenia.util.file.PathUtil;

import com.google.common.base.Preconditions;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFileChooser;
import javax.swing.JLabel;

/**
 * The first wizard page that gets the input and output file names
 */
final class ChooseFilesStep extends WizardPage {

    // Controls
    private final SearchComboBox exportTypeCombo = new SearchComboBox(BatchExportSettings.ExportType.values());

    private final FileChooser sourceField;

    private final FileChooser targetField;

    // Various
    private final ProfilerWindow host;

    /**
     * Stays true until the user accepts a target in targetField. While it is true,
     * updateTargetName overwrites the target with a derived path.
     */
    private boolean autoTarget = true;

    /**
     * Starts true and is set to false once the user accepts sources or a target. refresh shows
     * status messages only after that, so an untouched page shows no errors.
     */
    private boolean userChanged = true;

    private ActionListener actionListener;

    private StateListener filterListener;

    private PageListener pageListener;

    /**
     * Create a new files page with controls
     *
     * @param profile - the profiler window
     * @param wizard - the host wizard
     */
    ChooseFilesStep(ProfilerWindow profile, ExportPDataWizard wizard) {
        super("chooseFilesStep", wizard, ProfilerMessages.exportPDataWiz1Title$, ProfilerMessages.exportPDataWiz1Summary$);
        Preconditions.checkNotNull(profile);
        this.host = profile;

        sourceField = new SourceFileField();
        targetField = new TargetFileField();

        buildLayout();
        bindListeners();
    }

    @Override
    protected void release() {
        unbindListeners();
    }

    private void bindListeners() {

        final BatchExportSettings settings = (BatchExportSettings) getWizard().getResult();

        actionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {

                // The user manually clicked on a control
                Object source = event.getSource();

                if (source == exportTypeCombo) {
                    BatchExportSettings.ExportType exportType =
                        (BatchExportSettings.ExportType) exportTypeCombo.getSelectedItem();
                    settings.setExportType(exportType);

                    updateTargetName();
                }
                else if (source == sourceField) {
                    Path[] sourcePaths = sourceField.getPaths();
                    settings.setSourceFiles(sourcePaths);

                    updateTargetName();

                    // scan the directories
                    userChanged = false;
                    // The scan starts after setSourceFiles and updateTargetName, so the target
                    // already follows the new sources while the scan runs. The scan's result
                    // reaches the settings through ScanDirsTask.onComplete.
                    getWizard().getCommandInvoker().execute(new ScanDirsTask(sourcePaths));
                }
                else if (source == targetField) {
                    autoTarget = false;
                    userChanged = false;

                    // Since the user selects the filter type after they
                    // select the directory, it is possible that the extension
                    // on the file does not match the selected filter
                    Path path = targetField.getPath();
                    PatternFileFilter filter = targetField.getFileFilter();

                    // Each branch passes changeExtension the selected filter's extension first and
                    // the other two export extensions after it. A filter other than these three
                    // leaves the path unchanged.
                    if (filter == bratenia.ccma.ui.FileChooser.tsvFilter) {
                        path = PathUtil.changeExtension(
                            path,
                            FileType.TSV.getExtension(),
                            FileType.XLSX.getExtension(),
                            FileType.CSV.getExtension());
                    }
                    else if (filter == bratenia.ccma.ui.FileChooser.csvFilter) {
                        path = PathUtil.changeExtension(
                            path,
                            FileType.CSV.getExtension(),
                            FileType.TSV.getExtension(),
                            FileType.XLSX.getExtension());
                    }
                    else if (filter == bratenia.ccma.ui.FileChooser.xlsxFilter) {
                        path = PathUtil.changeExtension(
                            path,
                            FileType.XLSX.getExtension(),
                            FileType.TSV.getExtension(),
                            FileType.CSV.getExtension());
                    }
                    settings.setTargetFile(path);
                }
            }
        };

        exportTypeCombo.addActionListener(actionListener);
        sourceField.addAcceptListener(actionListener);
        targetField.addAcceptListener(actionListener);

        filterListener = new StateListener() {
            @Override
            public void onStateChanged(ObservableState observable, String prop) {
                refresh();
            }
        };

        settings.addPropertyListener(filterListener, "ed.exporttype");
        settings.addPropertyListener(filterListener, "ed.source");
        settings.addPropertyListener(filterListener, "ed.target");
        settings.addPropertyListener(filterListener, "ed.export");
        settings.addPropertyListener(filterListener, "ed.target");

        pageListener = new NoOpPageListener() {
            @Override
            public void onCompleteChanged() {
                refresh();
            }
        };
        // Completion changes also call refresh, because refresh enables the controls and shows
        // status only while the page is not complete.
        this.addListener(pageListener);
    }

    private void unbindListeners() {
        sourceField.removeAcceptListener(actionListener);
        targetField.removeSelectionListener(actionListener);
        targetField.removeAcceptListener(actionListener);
        ((BatchExportSettings) getWizard().getResult()).removeListener(filterListener);
        this.removeListener(pageListener);
    }

    private void buildLayout() {

        setLayout(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();

        final int pad1 = 10;
        c.insets = new Insets(0, 0, 0, pad1);
        add(new JLabel(ProfilerMessages.exportPDataWiz1LabelText$), c);
        // The label takes the first cell with 10 pixels to its right. REMAINDER then gives the
        // combo and each file field the rest of its own row, and the 30-pixel top inset below
        // spaces out the two file fields.
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.anchor = GridBagConstraints.WEST;
        add(exportTypeCombo, c);

        c.fill = GridBagConstraints.HORIZONTAL;
        final int pad = 30;
        c.insets = new Insets(pad, 0, 0, 0);
        add(sourceField, c);
        add(targetField, c);

        refresh();
    }

    @Override
    public void onShown() {
        super.onShown();
        // Re-deriving the target each time the page is shown picks up any change to the export
        // type or sources. It writes only while autoTarget is still true.
        updateTargetName();
    }

    private void refresh() {

        BatchExportSettings settings = (BatchExportSettings) getWizard().getResult();

        exportTypeCombo.setSelectedItem(settings.getExportType());
        sourceField.setPaths(settings.getSourceFiles());
        targetField.setPath(settings.getTargetFile());

        // All three inputs can be edited only while the page is not complete.
        exportTypeCombo.setEnabled(isComplete() == false);

        Path[] files = settings.getExportFiles();
        sourceField.setEnabled(isComplete() == false);

        // haveSource counts the scanned export files, not the chosen sources, so sources that hold
        // no CNX files still leave the page without a source.
        boolean haveSource = files.length > 0;
        targetField.setEnabled(isComplete() == false);
        boolean haveTarget = settings.getTargetFile() != null;

        boolean prereqs = haveSource && haveTarget;
        // setFirstPage receives true only when export files and a target are both present.
        setFirstPage(prereqs);

        // Status is shown only after the user has acted and while the page is incomplete.
        // Otherwise any status is cleared.
        if (isComplete() == false && userChanged == false) {
            if (prereqs) {
                int numItems = files.length;

                if (Files.exists(settings.getTargetFile())) {
                    setStatusText(ProfilerMessages.exportPDataWiz1WillOverwriteInfoText$, StatusLabel.Severity.WARN);
                }
                else {
                    String message;
                    // One export file selects the singular text. Any other count formats the
                    // plural text with that count, so 12 files gives the plural message with 12
                    // filled in.
                    if (numItems == 1) {
                        message = ProfilerMessages.singular(ProfilerMessages
                            .exportPDataWiz1WillExportInfoText$);
                    }
                    else {
                        message = ProfilerMessages.printf(ProfilerMessages
                            .plural(ProfilerMessages.exportPDataWiz1WillExportInfoText$),
                            numItems);
                    }
                    setStatusText(message, StatusLabel.Severity.OK);
                }
            }
            else if (haveSource == false) {
                // Chosen sources that yielded no export files get the no-spectra error. No chosen
                // sources at all gets the no-source error.
                if (settings.getSourceFiles().length > 0) {
                    setStatusText(ProfilerMessages.exportPDataWiz1NoSpectraInfoText$, StatusLabel.Severity.ERR);
                }
                else {
                    setStatusText(ProfilerMessages.exportPDataWiz1NoSourceInfoText$, StatusLabel.Severity.ERR);
                }
            }
            else {
                assert haveTarget == false;
                setStatusText(ProfilerMessages.exportPDataWiz1NoSpectraInfoText$, StatusLabel.Severity.ERR);
            }
        }
        else {
            setStatus((StatusLabel.StatusMessage) null);
        }
    }

    private void updateTargetName() {

        BatchExportSettings settings = (BatchExportSettings) getWizard().getResult();

        // strip the data of nasty bits
        String ext = FileType.XLSX.getExtension();
        // Lower-cases the export type label, removes everything from the first "(" to the last ")"
        // together with the whitespace before it, and turns spaces into hyphens. A label like
        // "Peak Areas (raw)" becomes "peak-areas". The name then goes through sanitizeFileName
        // with '_' as the replacement, and the XLSX extension is appended.
        String name = settings.getExportType().getLabel().toLowerCase().replaceAll("\\s*\\(.*\\)", "").replaceAll(" ", "-");
        name = PathUtil.sanitizeFileName(name, '_');
        String exportName = name + ext;

        // replace the target file name on the current target path
        if (autoTarget) {
            Path target = null;
            Path firstPath = null;

            Path[] source = settings.getSourceFiles();
            int count = source.length;

            if (count > 0) {
                firstPath = source[0];
            }

            // No sources gives a null target. A single path that is a directory puts the file
            // inside it, so /data/run1 gives /data/run1/peak-areas plus the extension. Otherwise,
            // for one file or several selections, the file goes next to the first path, and a
            // first path with no parent gives null.
            if (firstPath == null) {
                target = null;
            }
            else if (count <= 1 && Files.isDirectory(firstPath)) {
                // just one directory selected
                Path base = firstPath.toAbsolutePath();
                target = base.resolve(exportName);
            }
            else {
                // one file/multiple selections
                target = firstPath.toAbsolutePath().getParent();
                if (target != null) {
                    target = target.resolve(exportName);
                }
            }

            // The target is written even when it is null, which clears any target derived earlier.
            settings.setTargetFile(target);
        }
    }

    // utility classes

    private class ScanDirsTask extends PathScanTask {

        /**
         * The scan is tied to this page, and its matcher keeps paths with the CNX extension. Those
         * paths are what onComplete reads through getResults.
         */
        protected ScanDirsTask(Path[] paths) {
            super(
                ChooseFilesStep.this,
                paths,
                new ExtensionMatcher(FileType.CNX.getExtension()));
        }

        @Override
        protected void onComplete() {
            BatchExportSettings settings = (BatchExportSettings) getPage().getWizard().getResult();

            // If the scan was cancelled, both file lists are cleared instead of keeping a partial
            // result.
            if (isSilent() == false) {
                // A completed scan replaces the export files and leaves the source files as the
                // user chose them.
                settings.setExportFiles((Path[]) getResults().toArray(new Path[0]));
            }
            else {
                // clear out the source and export file lists
                settings.setSourceFiles(new Path[0]);
                settings.setExportFiles(new Path[0]);
            }
        }

        @Override
        protected String getDialogTitle() {
            return ProfilerMessages.exportPDataWiz1ScanningDirsText$;
        }
    }

    private class SourceFileField extends FileChooser {

        public SourceFileField() {
            super(
                ProfilerMessages.exportPDataWiz1SourceFilefieldText$,
                host.getSavePersister(),
                Mode.OPEN);
        }

        @Override
        protected void configureChooser(ConfirmingFileChooser fileChooser, Path[] initored) {
            // Sources accept several files and directories at once, with the CNX filter added and
            // preselected. super.configureChooser runs after these settings.
            fileChooser.setMultiSelectionEnabled(true);

            fileChooser.addChoosableFilter(bratenia.ccma.ui.FileChooser.cnxFilter);
            ((PathFileChooser) fileChooser).setFilter(bratenia.ccma.ui.FileChooser.cnxFilter);

            fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

            fileChooser.setDialogTitle(ProfilerMessages.exportPDataWiz1SourceChooserTitle$);
            fileChooser.setApproveButtonText(ProfilerMessages.exportPDataWiz1SourceChooserOKButtonText$);

            super.configureChooser(fileChooser, initored);
        }
    }

    private class TargetFileField extends FileChooser {

        public TargetFileField() {
            super(
                ProfilerMessages.exportPDataWiz1OutputFilefieldText$,
                host.getSavePersister(),
                Mode.SAVE);
            // With no transfer handler, this field does not handle Swing drag-and-drop or
            // cut-and-paste transfers.
            setTransferHandler(null);
        }

        @Override
        protected void configureChooser(ConfirmingFileChooser fileChooser, Path[] initored) {

            // Offers XLSX, CSV and TSV, with XLSX preselected to match the XLSX extension that
            // updateTargetName appends.
            fileChooser.addChoosableFilter(bratenia.ccma.ui.FileChooser.xlsxFilter);
            fileChooser.addChoosableFilter(bratenia.ccma.ui.FileChooser.csvFilter);
            fileChooser.addChoosableFilter(bratenia.ccma.ui.FileChooser.tsvFilter);
            ((PathFileChooser) fileChooser).setFilter(bratenia.ccma.ui.FileChooser.xlsxFilter);

            fileChooser.setDialogTitle(ProfilerMessages.exportPDataWiz1TargetChooserTitle$);
            fileChooser.setApproveButtonText(ProfilerMessages.exportPDataWiz1TargetChooserOKButtonText$);

            super.configureChooser(fileChooser, initored);
        }

    }
}
