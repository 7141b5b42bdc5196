/*
 * Checks that the compound library's in-memory cache agrees with what the library database
 * returns. run turns on a scope on the compound index under this class's name, calls validate, and
 * turns the scope off in a finally block, both on the graphics thread. It then reports success or
 * failure in a wrapped message. validate snapshots the cached compoundlets and compound sets on
 * the graphics thread, loads every stored compound and set on the current thread, and matches the
 * two sides by key or UUID; mismatch details go only to the log.
 */
package bratenia.ccma.debug.libcommands;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.compoundset.store.CompoundIndex;
import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.compoundset.store.CompoundSetLibrary;
import bratenia.ccma.compoundset.store.Compoundlet;
import bratenia.ccma.delaydialog.DelayDialog;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.swing.LoggedOptionPane;
import bratenia.ccma.libman.LibmanModule;
import bratenia.util.Strings;
import bratenia.util.command.GraphicsResultTask;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;
import bratenia.util.log.Log;

import com.google.common.collect.Maps;

import java.awt.event.ActionListener;
import java.util.Map;
import java.util.UUID;

import javax.swing.JOptionPane;

/**
 * Compares memory structures against the underlying library database to make sure their not out of sync status.
 */
public final class ValidateLibrary extends SimpleCommand
{
    public ValidateLibrary( LibmanModule context )
    {
        super( false, false );

        // A null module is rejected with IllegalArgumentException before it is stored.
        if ( context == null )
            throw new IllegalArgumentException();

        this.context = context;
    }

    @Override
    public void run()
    {
        super.run();

        // No cancel option is offered, so once started, validation runs until it finishes or
        // throws.
        final DelayDialog delayDialog = DelayDialog.show( "Validating...", context.getLibManWindow(),
                                                          DelayDialog.CancelOption.NONE, true );
        boolean success;

        try
        {
            GraphicsThreads.runOnGraphicsThread( new Runnable()
            {
                @Override
                public void run()
                {
                    // The scope is switched on the graphics thread. The finally block switches it
                    // off, so an exception from validate does not leave it on.
                    CompoundLibrary.getIndex().setScope( ValidateLibrary.class.getSimpleName(), true );
                }
            } );

            success = validate( delayDialog );
        }
        finally
        {
            GraphicsThreads.runOnGraphicsThread( new Runnable()
            {
                @Override
                public void run()
                {
                    CompoundLibrary.getIndex().setScope( ValidateLibrary.class.getSimpleName(), false );
                }
            } );

            delayDialog.close();
        }

        // An exception from validate propagates after the finally block, so no results message is
        // shown in that case.
        int level = success ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.WARNING_MESSAGE;
        String message;
        if ( success )
            message = "Validation succeeded.  The library database was fully readable, " +
                      "and the compounds in memory were consistent with the ones stored in the database.";
        else
            message = "Validation failed.  See the program application log (debug stream) for more details.";

        String wrapped = Strings.wrapText( message, 60, 0 );
        LoggedOptionPane.message( context.getLibManWindow(), wrapped, "Validation Results", level );
    }

    /**
     * Returns true only when both the compound comparison and the compound set comparison pass.
     * The two run independently, so a compound mismatch does not skip the set check.
     */
    private boolean validate( DelayDialog delayDialog )
    {
        CompoundLibrary library = CompoundLibrary.getInstance();
        final CompoundIndex index = CompoundLibrary.getIndex();
        final CompoundSetLibrary setLibrary = CompoundLibrary.getCompoundSets();

        // First get the cached compoundlet objects:
        GraphicsResultTask< Map< CompoundKey, Compoundlet > > compoundMapBuilder =
            new GraphicsResultTask< Map< CompoundKey, Compoundlet > >()
            {
                public Map< CompoundKey, Compoundlet > buildCompounds()
                {
                    Map< CompoundKey, Compoundlet > retval = Maps.newHashMap();
                    for ( Compoundlet compoundlet : index.getCompounds() )
                    {
                        retval.put( compoundlet.getKey(), compoundlet );
                    }

                    return retval;
                }

                @Override
                public Map< CompoundKey, Compoundlet > compute()
                {
                    return buildCompounds();
                }
            };
        // The cached index is copied into a map on the graphics thread, so the database loop below
        // compares against that copy rather than the live index.
        Map< CompoundKey, Compoundlet > cachedCompounds = compoundMapBuilder.computeOnGraphicsThread();

        // Now fetch the library's compound objects:
        Map< CompoundKey, Compoundlet > libraryCompounds = Maps.newHashMap();
        int count = 0;
        // Every stored compound is loaded in full, and a null load throws and ends validation.
        // Progress is computed before count is incremented. With 200 compounds, the first pass
        // shows 0.0 and "Validating 1 of 200", and the last shows 0.995 and "Validating 200 of
        // 200".
        for ( CompoundKey key : library.getKeys() )
        {
            Compound compound = library.loadCompound( key );
            if ( compound == null )
                throw new RuntimeException(); // debug

            // since we're just comparing data, compare only Compoundlet portion of compound
            Compoundlet compoundlet = new Compoundlet( compound );
            libraryCompounds.put( key, compoundlet );

            delayDialog.getProgress().setValue( count / ( double ) library.countCompounds() );
            delayDialog.setMessage( "Validating " + ( ++count ) + " of " + library.countCompounds() + " compounds..." );
        }

        boolean success = true;
        // Each matched key is removed from the database map, so whatever remains afterwards exists
        // only in the database. The first missing or unequal compoundlet ends the loop, which
        // skips the leftover check below.
        for ( Compoundlet cmp : cachedCompounds.values() )
        {
            Compoundlet libCmp = libraryCompounds.remove( cmp.getKey() );
            if ( libCmp == null )
            {
                Log.log( "VALIDATION FAILED: library has extra compoundlet(s)" );
                success = false;
                break;
            }
            else if ( !cmp.equals( libCmp ) )
            {
                Log.log( "VALIDATION FAILED: compoundlets differ" );
                success = false;
                break;
            }
        }
        if ( success && !libraryCompounds.isEmpty() )
        {
            Log.log( "VALIDATION FAILED: librarydatabase has extra compoundlet(s)" );
            success = false;
        }

        // Get the cached compound sets that are user-created:
        GraphicsResultTask< CompoundSet[] > setArrayBuilder = new GraphicsResultTask< CompoundSet[] >()
        {
            public CompoundSet[] buildSets()
            {
                return setLibrary.getAllSets();
            }

            @Override
            public CompoundSet[] compute()
            {
                return buildSets();
            }
        };
        Map< UUID, CompoundSet > cacheCsets = Maps.newHashMap();
        CompoundSet [] cachedSets = setArrayBuilder.computeOnGraphicsThread();
        // Only user-created cached sets are compared, yet every database set has to be matched, so a
        // built-in set stored in the database counts as extra.
        for ( CompoundSet source : cachedSets )
        {
            if ( source.isUserCreated() )
                cacheCsets.put( source.getUuid(), source );
        }

        // Now fetch the library's compound sets:
        Map< UUID, CompoundSet > allCsets = Maps.newHashMap();
        // Every set id the database reports is loaded, including sets that are not user-created,
        // and a null load throws.
        for ( UUID uuid : library.getCompoundSetIds() )
        {
            CompoundSet cset = library.getCompoundSet( uuid );
            if ( cset == null )
                throw new RuntimeException(); // debug
            allCsets.put( uuid, cset );
        }

        boolean setsValid = true;
        // This uses the same remove-and-compare scheme as for compounds, keyed by UUID and
        // compared with equals called on the database's set.
        for ( CompoundSet set : cacheCsets.values() )
        {
            CompoundSet libSet = allCsets.remove( set.getUuid() );
            if ( libSet == null )
            {
                Log.log( "VALIDATION FAILED: setlibrary has extra compset(s)" );
                setsValid = false;
                break;
            }
            else if ( !libSet.equals( set ) )
            {
                Log.log( "VALIDATION FAILED: compoundsets differ" );
                setsValid = false;
                break;
            }
        }
        if ( setsValid && !allCsets.isEmpty() )
        {
            Log.log( "VALIDATION FAILED: librarydatabase has extra csets(s)" );
            setsValid = false;
        }

        // Progress is set to 1.0 here because the compound loop stops one step short of it, at
        // 0.995 in the 200-compound example.
        delayDialog.getProgress().setValue( 1.0 );

        return setsValid && success;
    }

    private final LibmanModule context;

// inner classes:

    /** Validates the Library Database */
    public static class ValidateLibDbCommand extends DelegatingAction
    {
        public ValidateLibDbCommand( ActionListener listener )
        {
            super( listener );

            // The label, command key and icon are stored first and then applied by applyPending.
            this.name = "Validate Library Database";
            this.actionCommandKey = "validate-libdb-command";
            this.iconName = "/graphics/icons/common/24x24/debug.red.png";

            applyPending();
        }
    }
}
