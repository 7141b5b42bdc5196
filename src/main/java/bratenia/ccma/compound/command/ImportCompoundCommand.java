/*
 * Imports a compound from a CCA snapshot or an XSS document, reusing the OpenCompoundCommand flow
 * with several steps overridden. After the superclass validates the chosen path, validatePath asks
 * the user for a spectrum file and keeps the loaded or default spectrum in a field, which
 * readCompound then uses to build the compound. A cancel at any prompt marks the command silent,
 * and readCompound then returns null. openDocument queues an overlay of the spectrum file when one
 * loaded, and updateDocumentState flags the result as modified so it counts as unsaved.
 */
package bratenia.ccma.compound.command;

import bratenia.ccma.application.launcher.params.LaunchParams;
import bratenia.ccma.overlay2.OverlayAction;
import bratenia.ccma.desktop.SpectrumHelper;
import bratenia.ccma.core.io.reader.SpectrumReader;
import bratenia.ccma.common.io.xss.SpectrumExporter;
import bratenia.ccma.compound.AbstractCompound;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.common.profile.model.AlbumChooserDialog;
import bratenia.ccma.profile.model.AlbumSource;
import bratenia.ccma.ui.FileChooser;
import bratenia.ccma.ui.FileType;
import bratenia.ccma.delaydialog.DelayDialog;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.swing.chooser.ConfirmingFileChooser;
import bratenia.ccma.swing.chooser.PathFileChooser;
import bratenia.ccma.swing.chooser.PatternFileFilter;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.CustomizerFrame;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.compound2.SelectionController;
import bratenia.ccma.b.dialog.ImportCompoundFileEnvDialog;
import bratenia.util.file.PathUtil;
import bratenia.util.log.Log;

import com.google.common.base.Preconditions;

import java.awt.event.ActionListener;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JFileChooser;

/**
 * Command to import a compound into the editor.
 */
public final class ImportCompoundCommand
    extends OpenCompoundCommand
{
    /**
     * Action for the import toolbar button.
     */
    public static class ImportAction
        extends DelegatingAction
    {
        public ImportAction(ActionListener commandDispatcher)
        {
            super(commandDispatcher);

            name = Messages.importCompoundFileActionName$;
            actionCommandKey = "import-compound-command"; //$NON-NLS-1$
            iconName = "/graphics/icons/common/24x24/import.png"; //$NON-NLS-1$

            applyPending();
        }
    }
    
    /**
     * Spectrum file to overlay after the import, if one was loaded.
     */
    private Path envPath = null;

    /**
     * Spectrum to perform the import.
     */
    private FourierSpectrum spectrum = null;

    /**
     * Constructor.
     * 
     * @param document the customizer document
     * @param settings the import settings
     */
    public ImportCompoundCommand(CustomizerController document, LaunchParams settings)
    {
        super(document, settings);

        // An import always reads a file, so settings that carry an in-memory model are rejected
        // with IllegalArgumentException.
        Preconditions.checkArgument(settings.isFileBased());
    }

    @Override
    protected ConfirmingFileChooser createFileChooser()
    {
        // The chooser is seeded from the document's save persister, as the open and save choosers
        // are.
        final ConfirmingFileChooser fileChooser = FileChooser.openFileChooser(getDocument().getSavePersister());
        fileChooser.setDialogTitle(Messages.importCompoundFileFileChooserTitle$);
        fileChooser.setApproveButtonText(Messages.importCompoundFileFileChooserOKButtonText$);
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

        // One filter accepts both extensions, matching the two types readCompound dispatches on;
        // any other type that reaches readCompound is logged and yields null.
        final PatternFileFilter importFilter =
            new PatternFileFilter(
                Messages.importCompoundFileFileDialogChooserFilterText$,
                 FileType.XSS.getExtension(), FileType.CCA.getExtension());
        // The filter is added as a choice and also set on the chooser, so XSS and CCA files are
        // what the dialog shows.
        fileChooser.addChoosableFilter(importFilter);
        ((PathFileChooser)fileChooser).setFilter(importFilter);

        return fileChooser;
    }

    @Override
    protected void updateDocumentState(Path path)
    {
        Preconditions.checkNotNull(path);

        final SelectionController compoundList = getDocument().getCompoundNavigator();

        // Unlike a settings-based open in the superclass, which clears the flag, the imported
        // compound is flagged modified so it has unsaved changes.
        compoundList.setReadOnly(false);
        compoundList.setModified(true);
        compoundList.setReadOnly(false);
    }

    @Override
    protected void validatePath(Path path)
    {
        // The spectrum prompt only follows if the superclass check returns normally.
        super.validatePath(path);

        // A silent command skips the spectrum dialog. readCompound then finds no spectrum and
        // returns null.
        if (!isSilent())
        {
            // chooseSpectrum may itself make the command silent; the field is then null, as it is
            // after a failed load.
            spectrum = chooseSpectrum();
        }
    }

    @Override
    protected boolean openDocument(Path path)
    {
        // The superclass reads through readCompound, using the spectrum picked during
        // validatePath; it also returns true for a silent command that installed nothing.
        boolean success = super.openDocument(path);

        // A default spectrum leaves envPath null, so an overlay is queued only for a spectrum file
        // that actually loaded.
        if (null != envPath && success)
        {
            final CustomizerController document = getDocument();
            document.submit(
                 new OverlayAction(document, (null == envPath ? null : envPath)),
                false);
        }

        if (!isSilent() && success)
        {
            // Forcing details makes the next save offer the details dialog first (see
            // SaveCompoundCommand.resolveSavePath).
            getDocument().getCompoundNavigator().setForceDetails(true);
        }

        return success;
    }

    @Override
    protected String getFileName()
    {
        // This text also labels the delay dialog shown while a chosen album is read in
        // importSnapshot.
        return Messages.importCompoundFileSimulatingText$;
    }

    @Override
    protected AbstractCompound readCompound(Path path)
    {
        Preconditions.checkNotNull(path);

        // No spectrum means the spectrum step was cancelled or failed, so there is nothing to read.
        if (null == spectrum)
        {
            return null;
        }

        final PeakCompound compound;

        // CCA is tested before XSS. For any other type, only the base name is logged.
        if (FileType.CCA.matches(path))
        {
            compound = importSnapshot(path, spectrum);
        }
        else if (FileType.XSS.matches(path))
        {
            compound = importDocument(path, spectrum);
        }
        else
        {
            Log.log("Unrecognized import file type: " + PathUtil.getBaseName(path));  //$NON-NLS-1$
            compound = null;
        }

        // A cancelled or unreadable import has no compound to update.
        if (null != compound)
        {
            SpectrumHelper.updateEquations(spectrum, compound);
        }
        return compound;
    }

    /**
     * Asks the user for a spectrum to perform the import.
     */
    private FourierSpectrum chooseSpectrum()
    {
        FourierSpectrum spectrum = null;

        // The label is the message with the CNX extension inserted.
        final Path path = promptForPath(
            Messages.printf(
                Messages.importCompoundFileEnvDialogSpectrumRadioButtonText$,
                FileType.CNX.getExtension()));

        // promptForPath returns a null path both on cancel and when no file was given; only a
        // cancel sets silent, so this check tells the two cases apart.
        if (!isSilent())
        {
            if (null == path)
            {
                // No file was given but the user did not cancel: the import goes on with a default
                // spectrum, and envPath stays null.
                spectrum = FourierSpectrum.createDefault(800.0);
            }
            else
            {
                spectrum = loadSpectrumFile(path);

                if (null != spectrum)
                {
                    // Only remember the file for the overlay if it actually loaded.
                    envPath = path;
                }
            }
        }

        return spectrum;
    }

    /**
     * Import the specified compound file as a snapshot, read with the given spectrum's rate.
     * <p>
     * With exactly two album entries the first one is used; with more the user picks one; with
     * fewer the index -1 is used.
     */
    private PeakCompound importSnapshot(Path compound, FourierSpectrum spectrum)
    {
        Preconditions.checkNotNull(spectrum);
        Preconditions.checkNotNull(compound);

        final CustomizerFrame parent = getDocument().getCustomizerFrame();

        // A null album list ends the import with no compound.
        final List<Integer> albums = AlbumSource.readAlbums(compound);

        if (null == albums)
        {
            return null;
        }
        
        final boolean oneAlbum = (2 == albums.size());
        final boolean albumChooser = (albums.size() > 2);
        final Integer chosen;

        if (oneAlbum)
        {
            chosen = albums.get(0);
        }
        else if (albumChooser)
        {
            openFile((String)null).close();

            AlbumChooserDialog chooser = new AlbumChooserDialog(
                parent,
                Messages.importCompoundFileSnapshotDialogTitle$,
                Messages.importCompoundFileSnapshotDialogOKButtonText$,
                null,
                false);

            chooser.setChoices(albums);

            chooser.showDialog();

            // A cancelled dialog and a null value from getValue both leave chosen null.
            chosen =
                (chooser.isCancelled() ?
                    null :                
                    (Integer)chooser.getValue());
            
            if (null == chosen)
            {
                // OpenCompoundCommand.openDocument reports success for a silent command, so
                // backing out here installs nothing and does not count as a failed open.
                setSilent(true);            
            }
        }
        else
        {
            chosen = new Integer(-1);
        }

        final PeakCompound snapshot;

        if (null != chosen)
        {
            DelayDialog delayDialog = DelayDialog.NULL_DIALOG;

            // Only the chooser case shows a delay dialog; the other cases keep NULL_DIALOG, so the
            // close call below can run in every case.
            if (albumChooser)
            {
                delayDialog = DelayDialog.show(getFileName(), parent);
            }

            // The snapshot is read at the spectrum's frequency, the same value importDocument
            // asserts on.
            snapshot = AlbumSource.readSnapshot(compound, chosen, spectrum.getSpecFreq());

            delayDialog.close();
        }
        else
        {
            snapshot = null;
        }

        return snapshot;
    }

    /**
     * Import the specified .xss file using the given spectrum.
     */
    private final PeakCompound importDocument(Path compound, FourierSpectrum spectrum)
    {
        Preconditions.checkNotNull(compound);
        Preconditions.checkNotNull(spectrum);

        PeakCompound peakCompound = null;
        // The rate is captured only so the assertion below can check that the imported compound
        // carries the spectrum's frequency.
        double rate = spectrum.getSpecFreq();

        peakCompound = new SpectrumExporter().importCompound(compound, spectrum);

        if (null != peakCompound)
        {
            peakCompound.setName(
                PathUtil.changeExtension(
                    PathUtil.getBaseName(compound).toString(),
                    null,
                    FileType.XSS.getExtension()));

            // The description field holds the author; SaveCompoundCommand.ensureAuthor later
            // validates this same field.
            peakCompound.setDescription(getDefaultAuthor());

            assert peakCompound.getRate() == rate;
        }

        return peakCompound;
    }
    
    /**
     * Ask the user for the spectrum file to use. Marks the command as silent if they cancel.
     *
     * @return null if no file was chosen
     */
    private final Path promptForPath(String label)
    {
        final ImportCompoundFileEnvDialog dialog =
            ImportCompoundFileEnvDialog.create(
                 getDocument().getCustomizerFrame(),
                Messages.importCompoundFileEnvDialogTitle$,
                label,
                Messages.importCompoundFileFileDialogChooserTitle$,
                Messages.importCompoundFileFileDialogChooserOKButtonText$,
                FileChooser.cnxFilter,
                getDocument().getSavePersister());

        dialog.show();

        // A cancel is what silences the rest of the import; a dialog closed with no file also
        // returns null but leaves the command active.
        if (dialog.isCancelled())
        {
            setSilent(true);
            return null;
        }

        return (Path)dialog.getValue();
    }
    
    /**
     * Attempts to load a spectrum from a file.
     * @param path
     * @return the new spectrum, or null if the load failed.
     */
    private final FourierSpectrum loadSpectrumFile(Path path)
    {
        Preconditions.checkNotNull(path);
        
        FourierSpectrum fs = null;
        
        final CustomizerFrame parent = getDocument().getCustomizerFrame();
        final DelayDialog delayDialog = DelayDialog.show(Messages.toggleOverlayDelayDialogText$, parent);

        try
        {
            // Only RuntimeException is caught, so a failed read or initialize becomes a null
            // spectrum; the finally block closes the delay dialog on every exit.
            fs = new FourierSpectrum(SpectrumReader.read(path));
            fs.initialize(false, true);
        }
        catch (RuntimeException e)
        {
            fs = null;
        }
        finally
        {
            delayDialog.close();
        }
        
        return fs;
    }
}
