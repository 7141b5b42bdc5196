/*
 * Turns one or more user-chosen compound zipfiles into reference packfiles, each written next to
 * its zipfile. For each zipfile, run reads the compounds, derives a set id from the fingerprint of
 * their keys, parses a pack number from the file name, and writes the pack under a name built from
 * those two numbers. Every step is gated on the command's silent flag. A failing step shows a
 * warning and sets the flag, which skips the remaining steps and ends the loop over further
 * zipfiles.
 */
package bratenia.ccma.debug.libcommands;

import bratenia.ccma.pack.PackFiles;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.compoundset.store.ReferenceUuids;
import bratenia.ccma.compoundset.store.Revision;
import bratenia.ccma.ui.FileChooser;
import bratenia.ccma.ui.FileType;
import bratenia.ccma.delaydialog.DelayDialog;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.swing.LoggedOptionPane;
import bratenia.ccma.swing.chooser.ConfirmingFileChooser;
import bratenia.ccma.swing.chooser.FileChooserBase;
import bratenia.ccma.swing.chooser.PathFileChooser;
import bratenia.ccma.swing.chooser.PatternFileFilter;
import bratenia.ccma.libman.LibmanModule;
import bratenia.ccma.sidebar2.SidebarController;
import bratenia.util.command.SimpleCommand;
import bratenia.util.file.PathUtil;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;

import java.awt.event.ActionListener;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

/**
 * This feature allows the user to select a zipfile of compounds and create
 * a reference packfile for them.
 */
public class CreateRefPack extends SimpleCommand
{
    /**
     * Preconditions.checkNotNull rejects a null module with NullPointerException, so later uses of
     * context can assume a value.
     */
    public CreateRefPack( LibmanModule context )
    {
        super( false, false );

        Preconditions.checkNotNull( context );

        this.context = context;
    }

    @Override
    public void run()
    {
        super.run();

        SidebarController sidebarController = context.getModel();
        // The input pushed under this class name is popped in the finally block, so push and pop
        // stay paired even when a step throws.
        sidebarController.pushInput( getClass().getName() );
        // Starts as the null dialog so the finally block can always call close, even when nothing
        // was chosen or an exception came before any real dialog was shown.
        DelayDialog delayDialog = DelayDialog.NULL_DIALOG;

        try
        {
            // The anonymous chooser opens with the module's save persister, shows only zip files,
            // and allows several files to be picked at once.
            FileChooserBase chooser = new FileChooserBase()
            {
                @Override
                protected ConfirmingFileChooser createChooser()
                {
                    ConfirmingFileChooser retval = FileChooser.openFileChooser( context.getSavePersister() );

                    PatternFileFilter filter = new PatternFileFilter( "Compound Zipfile", FileType.ZIP.getExtension() );
                    PathFileChooser pathChooser = (PathFileChooser) retval;
                    pathChooser.setFilter( filter );
                    retval.setMultiSelectionEnabled( true );

                    return retval;
                }
            };

            Path[] paths = chooser.choose( context.getLibManWindow() );

            // With at least one file chosen, this clears a silent flag left from an earlier run.
            // With nothing chosen, the loop has no work anyway.
            setSilent( paths.length == 0 );

            for ( Path zipfilePath : paths )
            {
                if ( isSilent() )
                    break;

                // Collect the compounds from the zipfile:
                Set< Compound > compounds = new HashSet< Compound>();
                if ( !isSilent() )
                {
                    delayDialog = DelayDialog.show( "Reading compounds...", context.getLibManWindow() );
                    compounds = PackFiles.collectEntries( zipfilePath );
                    delayDialog.close();
                    // A null result means the file could not be read as a pack. Setting the flag
                    // here also skips the set id, pack number and writing steps for this file.
                    if ( compounds == null )
                    {
                        setSilent( true );
                        LoggedOptionPane.message( context.getLibManWindow(),
                                                  "Unable to read zipfile " + PathUtil.getBaseName( zipfilePath ) + " as a compound pack.",
                                                  "Error", JOptionPane.WARNING_MESSAGE );
                    }
                }

                // Calculate or determine the compounds' setId:
                Integer setId = null;
                if ( !isSilent() )
                {
                    // findSetId may set the silent flag itself when the fingerprint is unknown.
                    // That leaves setId null and skips the later steps.
                    setId = findSetId( compounds, zipfilePath );
                }

                // Determine pack number:
                Integer packNumber = null;
                if ( !isSilent() )
                {
                    packNumber = parsePackNumber( zipfilePath );
                }

                // Write the compounds to a packfile:
                if ( !isSilent() )
                {
                    delayDialog = DelayDialog.show( "Writing packfile...", context.getLibManWindow(), DelayDialog.CancelOption.CANCEL, true );
                    writePackfile( zipfilePath, compounds, packNumber, setId, delayDialog );
                    delayDialog.close();
                }
            }
        }
        finally
        {
            // Closing again here covers an exception thrown while a dialog was still open.
            delayDialog.close();
            sidebarController.popInput( getClass().getName() );
        }
    }

    /**
     * Digests the keys of all compounds into a UUID and looks up the Revision recorded for it. The
     * revision's major number is returned. When no revision exists for the UUID, the user is told
     * to record the fingerprint first, the command goes silent and null is returned.
     */
    private Integer findSetId( Set< ? extends Compound > compounds, Path zipfilePath )
    {
        Function< Compound, CompoundKey >  keyExtractor = new Function < Compound, CompoundKey> ()
        {
            @Override
            public CompoundKey apply( Compound input )
            {
                return input.getKey();
            }
        };

        // Collections2.transform gives a view that calls getKey as the digest walks it, rather
        // than a separate list of keys.
        Collection< CompoundKey > keys = Collections2.transform(compounds, keyExtractor );

        UUID uuid = ReferenceUuids.digestUuid( keys );
        Revision fingerprint = Revision.forId( uuid );

        if ( fingerprint == null )
        {
            LoggedOptionPane.message( context.getLibManWindow(),
                                      "The compounds in " + PathUtil.getBaseName( zipfilePath ) + " have not been fingerprinted yet!\n" +
                                          " Please record their fingerprint in LibraryUtils and run this\n" +
                                          " feature again.",
                                      "Error", JOptionPane.WARNING_MESSAGE );
            setSilent( true );
        }

        return (fingerprint == null) ? null : fingerprint.getMajor();
    }

    /**
     * The name from getBaseName must be exactly one run of three or four digits with only
     * non-digits around it, since matches must cover the whole name. For example, refpack0123
     * yields group 0123 and the number 123, while pack12345 and v1pack123 do not match. When no
     * number is found, a warning is shown, the command goes silent and null is returned.
     */
    private Integer parsePackNumber( Path zipfilePath )
    {
        Integer retval = null;

        String zipfileName = PathUtil.getBaseName( zipfilePath ).toString();

        Pattern pattern = Pattern.compile( "\\D*?(\\d{3,4})\\D*" );
        Matcher matcher = pattern.matcher( zipfileName );

        if ( matcher.matches() )
        {
            String digits = matcher.group( 1 );

            if ( digits != null )
            {
                try
                {
                    retval = Integer.parseInt( digits );
                }
                catch ( NumberFormatException exception )
                {
                    // doesn't look like a reference zipfile...
                    retval = null;
                }
            }
        }

        if ( retval == null )
        {
            LoggedOptionPane.message( context.getLibManWindow(),
                                      "",
                                      "Error", JOptionPane.WARNING_MESSAGE );
            setSilent( true );
        }

        return retval;
    }

    /**
     * The pack name comes from describeRefComps for the pack number and set id, and the pack
     * extension is added. The file goes into the zipfile's own folder. The compound count and the
     * dialog's monitor and progress are handed to writePack. A false result warns the user and
     * sets the command silent, which ends the loop in run.
     */
    private void writePackfile( Path zipfilePath, Set< Compound > compounds, int packNumber, int setId, DelayDialog delayDialog )
    {
        // write the packfile to the same folder as the zipfile:
        String fileName = ReferenceUuids.describeRefComps( packNumber, setId );
        Path packPath = zipfilePath.getParent().resolve( fileName + FileType.PACK.getExtension() );

        boolean success = PackFiles.writePack( packPath,
                                               fileName,
                                               compounds,
                                               compounds.size(),
                                               true,
                                               delayDialog.getMonitor(),
                                               delayDialog.getProgress() );
        if ( !success )
        {
            setSilent( true );
            LoggedOptionPane.message( context.getLibManWindow(),
                                      "Unable to write reference packfile: " + PathUtil.getBaseName( packPath ),
                                      "Error", JOptionPane.WARNING_MESSAGE );
        }

    }

    private final LibmanModule context;

// inner classes:

    public static class CreateRefPackCommand extends DelegatingAction
    {
        /**
         * The label, command key and icon are stored in the fields first and then applied by
         * applyPending.
         */
        @SuppressWarnings( "hiding" )
        public CreateRefPackCommand( ActionListener listener )
        {
            super( listener );

            this.name = "Create Reference Compound Pack";
            this.actionCommandKey = "create-refpack-command";
            this.iconName = "/graphics/icons/common/24x24/debug.green.png";

            applyPending();
        }
    }
}
