/*
 * Saves the compound held by the customizer's navigator by filling in the SaveTask steps for this
 * document type. resolveSavePath first runs the pre-save dialogs: a pending details edit flagged
 * by an open or an import, then an author check that may replace the compound with an authored
 * copy. Either step can mark the command silent, in which case no path is returned. validatePath
 * passes the chosen path through PathUtil.changeExtension with the XCPD and CCA extensions, and
 * writeFile stamps the compound's time before CompoundPathFilter stores it.
 */
package bratenia.ccma.compound.command;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.document.command.SaveTask;
import bratenia.ccma.a.c.prefman.PrefManContext;
import bratenia.ccma.compound.AbstractCompound;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.model.compound.RegionCompound;
import bratenia.ccma.ui.FileChooser;
import bratenia.ccma.ui.FileType;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.swing.LoggedOptionPane;
import bratenia.ccma.swing.chooser.ConfirmingFileChooser;
import bratenia.ccma.swing.chooser.PathFileChooser;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.compound2.CompoundPathFilter;
import bratenia.ccma.compound2.SelectionController;
import bratenia.ccma.b.dialog.AuthorDialog;
import bratenia.ccma.b.b.actions.CompoundDetailsCommand;
import bratenia.util.GuiUtils;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.file.PathUtil;

import java.awt.event.ActionListener;
import java.nio.file.Path;

import javax.swing.JOptionPane;

/**
 * Save a compound, using the compound path as a default.
 */
public final class SaveCompoundCommand
    extends SaveTask
{
    public static class SaveAsAction
        extends DelegatingAction
    {
        public SaveAsAction(ActionListener commandDispatcher)
        {
            super(commandDispatcher);

            name = Messages.saveCompoundFileSaveAsActionName$;
            actionCommandKey = "save-as-compound-command"; //$NON-NLS-1$
            iconName = "/graphics/icons/common/24x24/save.as.png"; //$NON-NLS-1$

            applyPending();
        }
    }

    public static class SaveAction
        extends DelegatingAction
    {
        public SaveAction(ActionListener commandDispatcher)
        {
            super(commandDispatcher);

            name = Messages.saveCompoundFileSaveActionName$;
            actionCommandKey = "save-compound-command"; //$NON-NLS-1$
            iconName = "/graphics/icons/common/24x24/save.png"; //$NON-NLS-1$
            acceleratorKey = GuiUtils.getKeyStroke(Messages.saveCompoundFileSaveActionHotKey$);

            applyPending();
        }
    }

    public SaveCompoundCommand(CustomizerController document, boolean forceOperation)
    {
        super(document, forceOperation);
    }

    @Override
    protected String getWriterName()
    {
        return Messages.saveCompoundFileDelayDialogText$;
    }

    @Override
    protected Path resolveSavePath()
    {
        final CustomizerController document = getDocument();
        final SelectionController compoundList = document.getCompoundNavigator();

        // Forced details are set by OpenCompoundCommand for new compounds and by
        // ImportCompoundCommand after a visible import.
        if (compoundList.isForceDetails())
        {
            int choice =
                LoggedOptionPane.showConfirmDialog(
                     getDocument().getCustomizerFrame(),
                    Messages.saveCompoundFileAskDetailsDialogText$,
                    Messages.saveCompoundFileAskDetailsDialogTitle$,
                     JOptionPane.YES_NO_OPTION);

            // Only a Yes runs the details command, and its silent state is copied onto this save;
            // a No leaves the save active.
            if (JOptionPane.YES_OPTION == choice)
            {
                final CompoundDetailsCommand command = new CompoundDetailsCommand(document, false);

                document.getTaskRunner().execute(command);

                setSilent(command.isSilent());
            }

            // The flag is cleared on a No or a completed details edit, but not on a cancel, so the
            // next save asks again.
            if (!isSilent())
            {
                compoundList.setForceDetails(false);
            }
        }

        // ensureAuthor can also set silent, which the return below turns into a null path.
        if (!isSilent())
        {
            ensureAuthor();
        }

        return (isSilent() ? null : super.resolveSavePath());
    }

    @Override
    protected ConfirmingFileChooser createDataSource(Path path)
    {
        final ConfirmingFileChooser fileDialog = FileChooser.saveFileChooser(getDocument().getSavePersister());
        // The chooser opens with the path passed in by the superclass already selected.
        fileDialog.setSelectedPath(path);
        fileDialog.setDialogTitle(Messages.saveCompoundFileFileChooserTitle$);
        fileDialog.addChoosableFilter(FileChooser.xcpdFilter);
        ((PathFileChooser)fileDialog).setFilter(FileChooser.xcpdFilter);

        return fileDialog;
    }

    @Override
    protected Path validatePath(Path fileName)
    {
        fileName = PathUtil.changeExtension(fileName,
            FileType.XCPD.getExtension(),
            FileType.CCA.getExtension());

        return fileName;
    }

    @Override
    protected boolean writeFile(Path fileName)
    {
        GraphicsThreads.checkGraphicsThread(false);

        // Get current compound
        final CustomizerController document = getDocument();
        final SelectionController compoundList = document.getCompoundNavigator();
        // There is no null check here, so a compound must be open when the save runs.
        final AbstractCompound compound = compoundList.getCompound();

        // Set current time
        compound.setTime(System.currentTimeMillis());
        
        // The time was set on the navigator's compound object; the filter is built from the
        // document and stores from there.
        final CompoundPathFilter filter = new CompoundPathFilter(getDocument());
        
        return filter.store(fileName);
    }

    protected CustomizerController getDocument()
    {
        return (CustomizerController)super.getContext();
    }

    @Override
    protected boolean canSave()
    {
        boolean enabled = Activation.getInstance().isCustomizerSaveAllowed();

        return enabled;
    }

    /**
     * Ensure that we have a valid author name on the file, or ask the user for one.
     */
    private final void ensureAuthor()
    {
        final SelectionController compoundList = getDocument().getCompoundNavigator();

        final AbstractCompound compound = compoundList.getCompound();

        // A description that already passes isValidAuthor skips the dialog entirely.
        if (!AuthorDialog.isValidAuthor(compound.getDescription()))
        {
            final AuthorDialog dialog = new AuthorDialog(getDocument());

            dialog.show();

            if (dialog.isCancelled())
            {
                // Cancelling silences the save, so resolveSavePath returns no path.
                setSilent(true);
            }
            else
            {
                final String author = (String)dialog.getValue();

                if (!AuthorDialog.isValidAuthor(author))
                {
                    // A dialog that closes without a cancel must yield a valid author; anything
                    // else throws.
                    throw new IllegalStateException("AuthorDialog must produce good author"); //$NON-NLS-1$
                }

                // Copy the compound and set its author
                AbstractCompound newCompound;

                // The author is set on a copy made by the matching copy constructor and applied
                // through a submitted CompoundDetailsCommand, rather than by editing the shown
                // compound in place.
                if (compound.isPeak())
                {
                    newCompound = new PeakCompound((PeakCompound)compound);
                }
                else
                {
                    newCompound = new RegionCompound((RegionCompound)compound);
                }
                
                newCompound.setDescription(author);
                
                final CompoundDetailsCommand setAuthor =
                     new CompoundDetailsCommand(getDocument(), newCompound);

                getDocument().submit(setAuthor, true);

                // The changed author counts as an unsaved change on the navigator.
                compoundList.setModified(true);
            }
        }
    }
    
    @Override
    protected PrefManContext getContext()
    {
        return getDocument();
    }
}
