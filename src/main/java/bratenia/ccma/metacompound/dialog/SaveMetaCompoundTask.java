/*
 * Saves the editor's metacompound model to an xmc file and then reloads the metacompound registry.
 * Before saving, prepare shows a one-time introduction message. If the model's card-folder flag is
 * set, prepare also creates the folder named by a preference and points the card directory at it.
 * When isSilent() is true, resolveSavePath deletes a folder created this way and sets the model
 * flag again. The createdRefCardDir field carries that folder from prepare to resolveSavePath, so
 * the cleanup happens only if prepare ran first.
 */
package bratenia.ccma.metacompound.dialog;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.metacompound.MetaCompoundRegistry;
import bratenia.ccma.document.command.SaveTask;
import bratenia.ccma.a.c.prefman.PrefManContext;
import bratenia.ccma.common.io.format.MetaCompoundReader;
import bratenia.ccma.ui.FileChooser;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.swing.LoggedOptionPane;
import bratenia.ccma.swing.chooser.ConfirmingFileChooser;
import bratenia.ccma.swing.chooser.PathFileChooser;
import bratenia.ccma.metacompound.Messages;
import bratenia.ccma.compound3.RefEditor;
import bratenia.ccma.metacompound.model.MetaCompoundModel;
import bratenia.util.GuiUtils;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.log.Log;

import com.google.common.base.Preconditions;

import java.awt.event.ActionListener;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JOptionPane;

public class SaveMetaCompoundTask extends SaveTask
{
    private Path createdRefCardDir = null;

    public SaveMetaCompoundTask(RefEditor model, boolean quitOnSave)
    {
        super(model, quitOnSave);
    }

    @Override
    protected boolean canSave()
    {
        return true;
    }

    @Override
    protected ConfirmingFileChooser createDataSource(Path newFile)
    {
        final ConfirmingFileChooser chooser = FileChooser.saveFileChooser(getModel().getCardDirectory());
        chooser.setSelectedPath(newFile);
        chooser.setDialogTitle(Messages.saveMetaCompoundFileChooserTitle$);
        chooser.addChoosableFilter(FileChooser.xmcFilter);
        ((PathFileChooser)chooser).setFilter(FileChooser.xmcFilter);

        return chooser;
    }

    @Override
    protected void prepare()
    {
        super.prepare();
        showSaveFolderIntro();
        MetaCompoundModel compound = getModel().getModel();
        // The folder path comes from the platform.refcards.override.location preference. It is
        // created only when absent, and only then remembered for cleanup, so a folder that already
        // existed is never deleted later. The flag is cleared only after success; on IOException
        // it stays set and a warning is logged, so the next prepare tries again.
        if (compound.isEnsureCardfolder()) {
            final Path cardDir = Paths.get(Prefs.getString("platform.refcards.override.location"));
            try {
                if (! Files.exists(cardDir)) {
                    createdRefCardDir = Files.createDirectories(cardDir);
                }
                getModel().getCardDirectory().setDirectory(cardDir);
                compound.setEnsureCardfolder(false);
            }
            catch (IOException e) {
                Log.log("WARNING: error encountered trying to create custom ref card location: " + cardDir);
            }
        }
    }

    private void showSaveFolderIntro()
    {
        // The preference is switched off before the dialog shows, so the introduction appears at
        // most once while the preference stays false.
        if (Prefs.getBoolean("refeditor.introduce.savefolder")) {
            Prefs.setBoolean("refeditor.introduce.savefolder", false);
            LoggedOptionPane.message(getModel().getEditorFrame(), Messages.saveMetaCompoundIntroduceText$,
                    Messages.saveMetaCompoundIntroduceTitle$, JOptionPane.INFORMATION_MESSAGE);
        }
    }

    @Override
    protected Path resolveSavePath()
    {
        final Path path = super.resolveSavePath();
        // Cleanup undoes prepare's folder creation and sets the flag back to true, so a later save
        // creates the folder again. Files.delete throws if the folder is no longer empty; that
        // case is only logged, and the flag stays cleared.
        if (isSilent() && createdRefCardDir != null) {
            // Clean up the created directory
            try {
                Files.delete(createdRefCardDir);
                getModel().getModel().setEnsureCardfolder(true);
            }
            catch (IOException e) {
                Log.log("WARNING: error encountered trying to clean up created reference card dir: " + createdRefCardDir);
            }
        }
        return path;
    }

    @Override
    protected boolean writeFile(Path newFile)
    {
        GraphicsThreads.checkGraphicsThread(false);

        final bratenia.ccma.metacompound.MetaCompound saveable = getModel().getModel().toCompound(newFile);
        // toCompound gets the target file so the structure path can be stored relative to it. A
        // null result throws NullPointerException before anything is written.
        Preconditions.checkNotNull(saveable, "ERROR: cannot save an invalid metacompound!");
        final boolean written = new MetaCompoundReader().write(saveable, newFile);
        // The registry is reloaded whether or not the write succeeded; the write result is
        // returned afterwards.
        MetaCompoundRegistry.reload();
        return written;
    }

    @Override
    protected PrefManContext getContext()
    {
        return getModel();
    }

    @Override
    protected String getWriterName()
    {
        return Messages.saveMetaCompoundDelayDialogText$;
    }

    protected RefEditor getModel()
    {
        // The constructor passes a RefEditor to the superclass, so this cast holds for instances
        // built here.
        return (RefEditor)super.getContext();
    }

    /**
     * Save metacompound menu action.
     */
    public static class SaveAction extends DelegatingAction
    {
        public SaveAction(final ActionListener delegate)
        {
            super(delegate);
            name = Messages.saveMetaCompoundSaveActionName$;
            acceleratorKey = GuiUtils.getKeyStroke(Messages.saveMetaCompoundSaveActionHotKey$);
            actionCommandKey = "save-metacompound-command";
            iconName = "/graphics/icons/common/24x24/save.png";
            applyPending();
        }
    }

    /**
     * Save As metacompound menu action.
     */
    public static class SaveAsAction extends DelegatingAction
    {
        public SaveAsAction(final ActionListener delegate)
        {
            super(delegate);
            name = Messages.saveMetaCompoundSaveAsActionName$;
            actionCommandKey = "save-as-metacompound-command";
            iconName = "/graphics/icons/common/24x24/save.as.png";
            applyPending();
        }
    }
}
