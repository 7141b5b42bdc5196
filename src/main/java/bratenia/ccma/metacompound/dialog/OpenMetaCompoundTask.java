/*
 * Opens a metacompound file into the editor's model. When the launch options mark the request as
 * new, it instead clears the model and gives it an unsaved placeholder file name without reading
 * anything. The inherited OpenCommand flow calls the hooks overridden here: the close and save
 * commands built on the same editor, a file chooser limited to the xmc filter, file choice,
 * document loading and the document-state update. Each hook tells the new and open cases apart on
 * its own by calling getOptions().isNew(). The two nested actions supply the Open and New menu
 * entries.
 */
package bratenia.ccma.metacompound.dialog;

import bratenia.ccma.application.launcher.params.LaunchParams;
import bratenia.ccma.document.command.AutosaveController;
import bratenia.ccma.document.command.DocumentState;
import bratenia.ccma.document.command.OpenCommand;
import bratenia.ccma.common.io.format.MetaCompoundReader;
import bratenia.ccma.ui.FileChooser;
import bratenia.ccma.ui.FileType;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.swing.chooser.ConfirmingFileChooser;
import bratenia.ccma.swing.chooser.PathFileChooser;
import bratenia.ccma.metacompound.Messages;
import bratenia.ccma.compound3.RefEditor;
import bratenia.ccma.metacompound.model.MetaCompoundModel;
import bratenia.util.GuiUtils;
import bratenia.util.command.Command;

import com.google.common.collect.ImmutableMap;

import java.awt.event.ActionListener;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JFileChooser;

public class OpenMetaCompoundTask extends OpenCommand
{
    public static OpenMetaCompoundTask create(RefEditor model)
    {
        // Builds a request whose launch parameters hold only the new.metacompound flag, set to
        // true.
        return new OpenMetaCompoundTask(model, new LaunchParams(ImmutableMap.<String, Object>of("new.metacompound", true)));
    }

    public OpenMetaCompoundTask(AutosaveController model, LaunchParams options)
    {
        super(model, options);
    }

    @Override
    protected Command createCloseCommand()
    {
        return new NewMetaCompoundTask(getModel(), false);
    }

    @Override
    protected Command createSaveCommand()
    {
        return new SaveMetaCompoundTask(getModel(), false);
    }

    @Override
    protected ConfirmingFileChooser createFileChooser()
    {
        final ConfirmingFileChooser chooser = FileChooser.openFileChooser(getModel().getCardDirectory());
        chooser.setDialogTitle(Messages.openMetaCompoundFileChooserTitle$);
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.addChoosableFilter(FileChooser.xmcFilter);
        ((PathFileChooser)chooser).setFilter(FileChooser.xmcFilter);
        return chooser;
    }

    @Override
    protected String getFileName()
    {
        // A new document has no file to read, so no delay-dialog text is supplied.
        return getOptions().isNew() ? null : Messages.openMetaCompoundDelayDialogText$;
    }

    @Override
    protected Path chooseFile()
    {
        if (getOptions().isNew()) {
            // New documents skip the chooser and get the virtual path, which openDocument ignores
            // in that case.
            return VIRTUAL_FILE_PATH;
        }

        return super.chooseFile();
    }

    @Override
    protected boolean openDocument(Path newFile)
    {
        final MetaCompoundModel model = getModel().getModel();
        boolean result;

        if (getOptions().isNew()) {
            model.reset();
            result = true;
        }
        else {
            // A null reader result counts as a failed open and leaves the model untouched.
            final bratenia.ccma.metacompound.MetaCompound loaded = (bratenia.ccma.metacompound.MetaCompound)new MetaCompoundReader().read(newFile);
            result = loaded != null;
            if (result) {
                model.loadFrom(loaded, newFile);
            }
        }

        return result;
    }

    @Override
    protected void updateDocumentState(Path newFile)
    {
        if (getOptions().isNew()) {
            final MetaCompoundModel model = getModel().getModel();
            model.setReadOnly(false);
            model.setModified(false);
            // The placeholder is the default unbacked file name plus the xmc extension, passed
            // with false as its second argument. With read-only and modified also cleared, the
            // fresh document has a name but is not yet marked as changed.
            model.setFile(new DocumentState.DocumentFile(Paths.get(DocumentState.defaultUnbackedFilename + FileType.XMC.getExtension()), false));
        }
        else {
            super.updateDocumentState(newFile);
        }
    }

    @Override
    protected void promptSaveBeforeOpen()
    {
        // Opening over a model still at its defaults skips the save-before-open prompt.
        if (! getModel().getModel().isDefault()) {
            super.promptSaveBeforeOpen();
        }
    }

    protected LaunchParams getOptions()
    {
        // The constructor passes its LaunchParams to the superclass as the file source, so this
        // cast holds for instances built here.
        return (LaunchParams)super.getFileSource();
    }

    protected RefEditor getModel()
    {
        return (RefEditor)super.getController();
    }

    @Override
    protected AutosaveController getController()
    {
        return getModel();
    }

    @Override
    protected LaunchParams getFileSource()
    {
        return getOptions();
    }

    /**
     * Open metacompound menu action.
     */
    public static class OpenAction extends DelegatingAction
    {
        public OpenAction(final ActionListener delegate)
        {
            super(delegate);
            name = Messages.openMetaCompoundOpenActionName$;
            actionCommandKey = "open-metacompound-command";
            iconName = "/graphics/icons/common/24x24/open.png";
            acceleratorKey = GuiUtils.getKeyStroke(Messages.openMetaCompoundOpenActionHotKey$);
            applyPending();
        }
    }

    /**
     * New metacompound menu action.
     */
    public static class NewAction extends DelegatingAction
    {
        public NewAction(final ActionListener delegate)
        {
            super(delegate);
            name = Messages.openMetaCompoundNewActionName$;
            actionCommandKey = "new-metacompound-command";
            iconName = "/graphics/icons/common/24x24/new.png";
            acceleratorKey = GuiUtils.getKeyStroke(Messages.openMetaCompoundNewActionHotKey$);
            applyPending();
        }
    }
}
