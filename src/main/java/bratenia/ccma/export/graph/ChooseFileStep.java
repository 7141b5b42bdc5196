package bratenia.ccma.export.graph;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.document.command.DocumentState;
import bratenia.ccma.graph.view.GraphViewBase;
import bratenia.ccma.export.graph.GraphExportSettings.ImageFormat;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.ui.FileType;
import bratenia.ccma.wizard.WizardPage;
import bratenia.ccma.ui.swing.FileChooser;
import bratenia.ccma.ui.swing.StatusLabel;
import bratenia.ccma.swing.chooser.ConfirmingFileChooser;
import bratenia.util.file.PathUtil;

import com.google.common.base.Preconditions;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Wizard page specifying the file where the spectrum graph image will be stored
 */
final class ChooseFileStep extends WizardPage
{

    // instance data members
    private final GraphViewBase context;
    private final FileChooser fileChooser;
    /**
     * Stays true until the user picks a file, so updateFileName keeps deriving the target from the
     * document until then.
     */
    private boolean useDefaultName = true;
    private ActionListener fileListener;
    private StateListener fileObserver;

    /**
     * Constructor
     *
     * @param graphView a GraphViewBase containing the spectrum graph whose export graphic is being configured
     * @param exportWizard the parent Wizard
     */
    public ChooseFileStep(final GraphViewBase graphView, final ExportGraphWizard exportWizard)
    {
        super("chooseFileStep", exportWizard, CommonMessages.exportGraphWiz4Title$, CommonMessages.exportGraphWiz4Summary$);
        Preconditions.checkNotNull(graphView);

        this.context = graphView;
        this.fileChooser = new OutputFileChooser();

        // Build UI, add listeners
        buildLayout();
        registerListeners();
    }

    @Override
    protected void release()
    {
        // This only detaches the listeners that the constructor added.
        unregisterListeners();
    }

    /**
     * Adds listeners to the UI controls for display of the appropriate state
     */
    private void registerListeners()
    {
        final GraphExportSettings settings = (GraphExportSettings) getWizard().getResult();

        this.fileListener = new ActionListener()
        {
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                if (e.getSource() == fileChooser)
                {
                    // Once the user has picked a file, later format changes keep that name and
                    // change only its extension.
                    useDefaultName = false;

                    // Set the extension of the chosen file to match selected file type
                    Path path = fileChooser.getPath();

                    if (path != null)
                    {
                        final String ext = settings.getFormat().getExtension();
                        // The chosen path is forced to the extension of the selected format; an
                        // empty array means no other extension is stripped first.
                        path = PathUtil.changeExtension(path, ext, new String[0]);
                    }

                    settings.setTargetFile(path);
                }
            }
        };

        this.fileChooser.addAcceptListener(this.fileListener);

        // Add listeners for key properties
        this.fileObserver = new StateListener()
        {
            @Override
            public void onStateChanged(@SuppressWarnings("unused") final ObservableState pendingChange,
                    @SuppressWarnings("unused") final String modelProperty)
            {
                refreshState();
            }
        };
        // Listens only to the target property, so a format change updates the name through
        // onShown, not here.
        settings.addPropertyListener(this.fileObserver, "ed.target");
    }

    /**
     * Removes listeners from the UI controls
     */
    private void unregisterListeners()
    {
        // Remove GUI listeners
        this.fileChooser.removeAcceptListener(this.fileListener);

        // Remove model listeners
        ((GraphExportSettings) getWizard().getResult()).removeListener(this.fileObserver);
    }

    /**
     * Creates the initial UI layout
     */
    private void buildLayout()
    {
        // Add file chooser control
        setLayout(new GridBagLayout());

        final GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridy = 0;
        add(this.fileChooser, gbc);

        // Ensure state matches the UI
        refreshState();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onShown()
    {
        super.onShown();
        // The format may have changed on an earlier page, so the file name is rebuilt each time
        // this page is shown.
        updateFileName();
    }

    /**
     * Refreshes the UI controls of this wizard page in response to a model change
     */
    @SuppressWarnings("boxing")
    private void refreshState()
    {
        final GraphExportSettings settings = (GraphExportSettings) getWizard().getResult();

        // Show file
        this.fileChooser.setPath(settings.getTargetFile());

        // Validate, update UI
        final boolean valid = settings.getTargetFile() != null;
        // The page can finish only after a target path is set.
        setFirstPage(valid);

        if (valid)
        {
            // An existing target file is allowed and gets a warning only.
            if (Files.exists(settings.getTargetFile()))
            {
                setStatusText(CommonMessages.exportGraphWiz4WillOverwriteInfoText$, StatusLabel.Severity.WARN);
            }
            else
            {
                setStatus((StatusLabel.StatusMessage) null);
            }
        }
    }

    /**
     * Update the file name field to use a name that matches the (possibly changed) file type.
     */
    private void updateFileName()
    {
        final GraphExportSettings settings = (GraphExportSettings) getWizard().getResult();
        final String ext = settings.getFormat().getExtension();

        if (this.useDefaultName)
        {
            // Use default name
            final DocumentState.DocumentFile file = this.context.getDocumentState().getFile();
            assert file != null;

            final Path path;

            if (file.isReadOnly())
            {
                // A read-only document keeps its own location, so only its extension changes;
                // otherwise the base name is placed in the save location directory.
                path = file.getPath();
            }
            else
            {
                final Path baseName = PathUtil.getBaseName(file.getPath());
                path = this.context.getSavePersister().getDirectory().resolve(baseName);
            }

            final String oldExt = PathUtil.getExtension(path);
            settings.setTargetFile(PathUtil.changeExtension(path, ext, oldExt));
        }
        else
        {
            // Set with target file
            final Path path = settings.getTargetFile();

            // Gather all extensions
            final ImageFormat[] imageFormats = ImageFormat.values();
            // The extra slot holds the CNX extension, so a document extension is also replaced by
            // the format's extension.
            final String[] extensions = new String[imageFormats.length + 1];

            for (int i = 0; i < imageFormats.length; i++)
            {
                extensions[i] = imageFormats[i].getExtension();
            }

            extensions[extensions.length - 1] = FileType.CNX.getExtension();

            settings.setTargetFile(PathUtil.changeExtension(path, ext, extensions));
        }
    }

    /**
     * Implementation of FileChooser configured to meet our constraints for selecting an output file to store the
     * exported graphic
     */
    private class OutputFileChooser extends FileChooser
    {

        /** Creates a file chooser in save mode */
        public OutputFileChooser()
        {
            super(CommonMessages.exportGraphWiz4OutputFilefieldText$, context.getSavePersister(), Mode.SAVE);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void configureChooser(final ConfirmingFileChooser prompt, final Path[] selected)
        {
            super.configureChooser(prompt, selected);
            prompt.setFileFilter(((GraphExportSettings) ChooseFileStep.this.getWizard().getResult()).getFormat().getName());
            prompt.setDialogTitle(CommonMessages.exportGraphWiz4FileChooserTitle$);
        }
    }

}
