/*
 * Opens a compound into the customizer, either from a file the user picks or from an in-memory
 * model carried in the launch settings, on top of the generic OpenCommand flow. Every branch
 * checks isFileBased on the settings. When it is false, chooseFile returns the placeholder path,
 * openDocument takes the model from the settings instead of reading a file, and
 * updateDocumentState clears the modified flag itself. Save and close go to SaveCompoundCommand
 * and CloseCompoundCommand for the same customizer, and createCompound builds a settings-only
 * command for a new peak or region compound.
 */
package bratenia.ccma.compound.command;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.launcher.params.LaunchParams;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.document.command.AutosaveController;
import bratenia.ccma.document.command.OpenCommand;
import bratenia.ccma.compounds.CompoundsHandler;
import bratenia.ccma.compound.AbstractCompound;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.model.compound.RegionCompound;
import bratenia.ccma.ui.FileChooser;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.swing.chooser.ConfirmingFileChooser;
import bratenia.ccma.swing.chooser.PathFileChooser;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.compound2.SelectionController;
import bratenia.util.GuiUtils;
import bratenia.util.command.Command;
import bratenia.util.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.awt.event.ActionListener;
import java.nio.file.Path;
import java.util.Date;

import javax.swing.JFileChooser;

/**
 * Open a compound into the editor.
 */
public class OpenCompoundCommand
    extends OpenCommand
{
    public static class OpenAction
        extends DelegatingAction
    {
        public OpenAction(ActionListener commandDispatcher)
        {
            super(commandDispatcher);

            name = Messages.openCompoundFileOpenActionName$;
            actionCommandKey = "open-compound-command"; //$NON-NLS-1$
            iconName = "/graphics/icons/common/24x24/open.png"; //$NON-NLS-1$
            acceleratorKey = GuiUtils.getKeyStroke(Messages.openCompoundFileOpenActionHotKey$);

            applyPending();
        }
    }

    public static class OpenRecentAction
        extends DelegatingAction
    {
        public OpenRecentAction(ActionListener commandDispatcher)
        {
            super(commandDispatcher);

            name = Messages.openCompoundFileRecentActionName$;
            actionCommandKey = "open-recent-command"; //$NON-NLS-1$
            iconName = "/graphics/icons/common/24x24/open.png"; //$NON-NLS-1$

            applyPending();
        }
    }
    
    public static class NewRegionAction
        extends DelegatingAction
    {
        public NewRegionAction(ActionListener commandDispatcher)
        {
            super(commandDispatcher);

            name = Messages.openCompoundFileNewRegionBasedActionName$;
            actionCommandKey = "new-region-compound-command"; //$NON-NLS-1$
            iconName = "/graphics/icons/common/24x24/new.png"; //$NON-NLS-1$
            acceleratorKey = GuiUtils.getKeyStroke(Messages.openCompoundFileNewRegionBasedActionHotKey$);

            applyPending();
        }
    }
    
    public static class NewPeakAction
        extends DelegatingAction
    {
        public NewPeakAction(ActionListener commandDispatcher)
        {
            super(commandDispatcher);

            name = Messages.openCompoundFileNewPeakBasedActionName$;
            actionCommandKey = "new-peak-compound-command"; //$NON-NLS-1$
            iconName = "/graphics/icons/common/24x24/new.png"; //$NON-NLS-1$
            acceleratorKey = GuiUtils.getKeyStroke(Messages.openCompoundFileNewPeakBasedActionHotKey$);

            applyPending();
        }
    }

    /**
     * Constructor.
     * @param controller the document from which this command was called.
     * @param settings the settings to pass to the command.
     */
    public OpenCompoundCommand(CustomizerController controller, LaunchParams settings)
    {
        super(controller, settings);
    }
    
    /**
     * @return the document that opened the compound.
     */
    protected CustomizerController getDocument()
    {
        // The cast holds because the constructor only accepts a CustomizerController.
        return (CustomizerController)super.getController();
    }
    
    protected LaunchParams getSettings()
    {
        // The settings are stored in the superclass and read back through getFileSource, so
        // this cast depends on the constructor taking LaunchParams.
        return (LaunchParams)super.getFileSource();
    }

    /**
     * Get the save command for this open operation.
     * 
     * @return The command to use to handle saving the compound.
     */
    @Override
    protected Command createSaveCommand()
    {
        // Save and close commands are built fresh on each call, bound to this customizer with
        // forceOperation false.
        return new SaveCompoundCommand(getDocument(), false);
    }

    /**
     * Get the close command that should be used for this open operation.
     *
     * @return the command.
     */
    @Override
    protected Command createCloseCommand()
    {
        return new CloseCompoundCommand(getDocument(), false);
    }

    @Override
    protected String getFileName()
    {
        // Text is returned only for a file-based open; a model handed in through the settings
        // yields null.
        final String name;
        
        if (getSettings().isFileBased())
        {
            name = Messages.openCompoundFileDelayDialogText$;
        }
        else
        {
            name = null;
        }
        
        return name;
    }

    @Override
    protected Path chooseFile()
    {
        // Compounds that are not read from a file use the placeholder path.
        if (getSettings().isFileBased())
        {
            return super.chooseFile();
        }

        return VIRTUAL_FILE_PATH;
    }

    @Override
    protected ConfirmingFileChooser createFileChooser()
    {
        // Only the xcpd filter is offered; ImportCompoundCommand replaces this chooser with one
        // for XSS and CCA.
        final ConfirmingFileChooser fileChooser = FileChooser.openFileChooser(getDocument().getSavePersister());
        fileChooser.setDialogTitle(Messages.openCompoundFileFileChooserTitle$);
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.addChoosableFilter(FileChooser.xcpdFilter);
        ((PathFileChooser)fileChooser).setFilter(FileChooser.xcpdFilter);

        return fileChooser;
    }

    @Override
    protected boolean openDocument(Path path)
    {
        Preconditions.checkNotNull(path);

        boolean opened = false;

        final LaunchParams settings = getSettings();

        final AbstractCompound compound;

        if (settings.isFileBased())
        {
            compound = readCompound(path);
        }
        else
        {
            // The model comes from the settings rather than from a file; createCompound builds
            // settings of this kind.
            compound = settings.getModel();
        }

        // A silent command counts as opened even with a null compound. For example, null and not
        // silent gives false; null and silent gives true, but the block below then skips
        // setCompound.
        opened = (null != compound) || isSilent();

        if (!isSilent() && opened)
        {
            final SelectionController compoundList = getDocument().getCompoundNavigator();
            compoundList.setCompound(compound);

            if (settings.isNew())
            {
                // New compounds force the details step, so their first save offers the details
                // dialog (see SaveCompoundCommand.resolveSavePath).
                compoundList.setForceDetails(true);
            }
        }

        return opened;
    }

    protected AbstractCompound readCompound(Path path)
    {
        Preconditions.checkNotNull(path);

        // Load the compound
        final CompoundsHandler handler = new CompoundsHandler();
        // Only peak and region compounds are accepted; any other type read by the handler is
        // logged and dropped to null.
        Compound compound = (Compound)handler.read(path);

        if (null != compound &&
            !(compound instanceof PeakCompound) &&
            !(compound instanceof RegionCompound))
        {
            Log.log("ERROR: customizer does not support opening "
                    + compound.getClass().getSimpleName());
            compound = null;
        }

        if (null != compound)
        {
            // getTime is the stamp that SaveCompoundCommand.writeFile sets to the current time
            // just before storing.
            Log.log("Compound was last saved: " + new Date(compound.getTime()));
        }

        return (AbstractCompound)compound;
    }

    @Override
    protected void updateDocumentState(Path path)
    {
        // A file-based open uses the superclass update. A settings-based open stays editable and
        // starts unmodified, so a fresh compound is not flagged as changed.
        if (getSettings().isFileBased())
        {
            super.updateDocumentState(path);
        }
        else
        {
            final SelectionController compoundList = getDocument().getCompoundNavigator();

            compoundList.setReadOnly(false);
            compoundList.setModified(false);
            compoundList.setReadOnly(false);
        }
    }

    /**
     * Staticish accessor for the {@link Prefs} "customizer.compound.author".
     * 
     * @return If the preference is set to the magic value, return the default.
     */
    protected final static String getDefaultAuthor()
    {
        // The preference is returned as is unless it equals the marker string. With the marker,
        // the result is the bundled author name when activation allows authoring; otherwise it is
        // the user.name system property, or an empty string if that property is absent.
        String author = Prefs.getString("customizer.compound.author"); //$NON-NLS-1$

        if ("** use hardcoded default **".equals(author)) //$NON-NLS-1$
        {
            if (Activation.getInstance().isCmxAuthoringAllowed())
            {
                author = CommonMessages.compoundDefaultBrateniaAuthorName$;
            }
            else
            {
                String userName = System.getProperty("user.name"); //$NON-NLS-1$
                if (userName != null)
                {
                    author = userName;
                }
                else
                {
                    author = ""; //$NON-NLS-1$
                }
            }
            assert !"** use hardcoded default **".equals(author); //$NON-NLS-1$
        }

        return author;
    }
    
    @Override
    protected AutosaveController getController()
    {
        return getDocument();
    }

    @Override
    protected LaunchParams getFileSource()
    {
        // getSettings reads super.getFileSource, not this override, so the two methods do not call
        // each other; dropping super there would recurse without end.
        return getSettings();
    }

    /**
     * Helper method to create a new compound.
     * 
     * @param document the document to use
     * @param isPeakBased true if compound is peak-based or false if region-based
     * @return a new compound of requested type
     */
    public static OpenCompoundCommand createCompound(CustomizerController document,
        boolean isPeakBased)
    {
        final AbstractCompound compound;
        
        if (isPeakBased)
        {
            compound = new PeakCompound();
        }
        else
        {
            compound = new RegionCompound();
        }

        // The new compound's description is seeded with the default author before any save checks
        // it.
        compound.setDescription(getDefaultAuthor());
        
        // The settings carry only the model and the new flag; openDocument reads them back through
        // getModel and isNew.
        final LaunchParams settings = new LaunchParams(
            ImmutableMap.of("compound.model", compound, "compound.new", Boolean.TRUE)); //$NON-NLS-1$ //$NON-NLS-2$
        
        return new OpenCompoundCommand(document, settings);
    }
}
