package bratenia.ccma.binning;

import bratenia.ccma.common.io.selection.SelectionSaver;
import bratenia.ccma.a.c.fade.MessagePanel;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.compoundset.store.CompoundIndex;
import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.application.AppPaths;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.lrtable.LrTableModel;
import bratenia.ccma.lrtable.ProfileTable;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.util.GuiUtils;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.NamedThread;
import bratenia.util.command.SimpleCommand;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.awt.event.ActionListener;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Set;

import javax.swing.ListSelectionModel;

/**
 * Command to restore the Profiler table's selected rows based on the contents of the
 * selection file.
 */
public final class RestoreSelection
	extends SimpleCommand
{
///////////////////
// Class Members //
///////////////////

	private final static Set<CompoundKey> savedSelection = Sets.newTreeSet();
	private static boolean initialized = false;

/////////////////
// Constructor //
/////////////////

	/**
	 * Create the {@link RestoreSelection} instance.
	 */
	public RestoreSelection( final ProfilerWindow window )
	{
		super( true, false );

		Preconditions.checkNotNull( window );
		// The constructor throws IllegalArgumentException until the background load started by
		// initialize() has finished and set the flag, so creating the command too early fails.
		Preconditions.checkArgument( RestoreSelection.initialized );

		this.window = window;
	}

/////////////////////
// Ancestor Action //
/////////////////////

	@Override
	public void run()
	{
		// Copy the saved set
		final Set<CompoundKey> savedKeys = RestoreSelection.copySavedSelection();

		// Be sure all ids in the saved selection are current
		final CompoundIndex index = CompoundLibrary.getIndex();
		Set<CompoundKey> newKeys = Sets.newHashSet( Collections2.transform( savedKeys,
			new Function<CompoundKey, CompoundKey>()
			{
				@Override
				public CompoundKey apply( final CompoundKey savedKey )
				{
					// Saved keys are matched to current ones by id, since a key read from the file
					// may be stale; unknown ids keep the saved key and simply find no row later.
					CompoundKey currentKey = index.getKeyForUuid( savedKey.getId() );
					return ( currentKey != null ) ? currentKey : savedKey;
				}
			} ) );

		// Activate the table view
		this.window.getTableView().requestFocusInWindow();

		// Select the new keys
		int n = 0;
		final ProfileTable table = this.window.getTableView();
		final ListSelectionModel selectionModel = table.getSelectionModel();
		final LrTableModel model = (LrTableModel) table.getModel();
		try {
			// Batching the additions means listeners see a single selection change, which the
			// finally block delivers even if selecting throws.
			selectionModel.setValueIsAdjusting( true );
			selectionModel.clearSelection();
			for( final CompoundKey key : newKeys )
			{
				// Get the row index in the model
				final int modelRowIndex = model.rowOf( key );
				// The saved set refers to model rows, but the selection model works in view rows,
				// so sorting or filtering must be mapped through; keys absent from the model are
				// skipped.
				final int viewRowIndex = ( modelRowIndex == -1 ) ? -1 : table.convertRowIndexToView( modelRowIndex );

				// Select the key's row
				if( viewRowIndex != -1 )
				{
					selectionModel.addSelectionInterval( viewRowIndex, viewRowIndex );
					n++;
				}
			}
			table.scrollToSelection();

			// Post a status message
			MessagePanel panel = this.window.getStatusBar();
			if( n == 0 )
			{
				// A count of zero covers both an empty saved selection and one whose keys are no
				// longer in the table.
				panel.setTextDelayed( ProfilerMessages.restoreSelectionFailedStatusText$ );
			}
			else
			{
				panel.setTextDelayed( ProfilerMessages.printf(
					ProfilerMessages.pluralize( ProfilerMessages.restoreSelectionStatusText$, ( n != 1 ) ), n ) );
			}
		}
		finally
		{
			// Notify change listeners that the selection has changed
			selectionModel.setValueIsAdjusting( false );
		}
	}

	/**
	 * Initialize the saved selection list.
	 */
	public static final void initialize()
	{
		if( !RestoreSelection.initialized )
		{
			new NamedThread( "RestoreSelectionInitializer" )
			{
				@Override
				public void run()
				{
					RestoreSelection.loadSavedSelection();
					// Set only after the load returns; if loading throws, the flag stays false and
					// later constructor calls keep failing.
					RestoreSelection.initialized = true;
				}
			}.start();
		}
	}

	/**
	 * Return a copy of the saved selection contents.
	 * @return a copy of the saved selection contents.
	 */
	public static final Set<CompoundKey> copySavedSelection()
	{
		// Copying under the lock gives callers a snapshot that a concurrent reload cannot change.
		synchronized( RestoreSelection.savedSelection )
		{
			return ImmutableSet.copyOf( RestoreSelection.savedSelection );
		}
	}

	/**
	 * Replace the saved selection with the contents of the selection file, if it exists.
	 */
	protected static final void loadSavedSelection()
	{
		// File parsing must not run on the graphics thread, so this expects a worker thread such
		// as the one started by initialize().
		GraphicsThreads.checkGraphicsThread( false );

		final Path saveLocation = AppPaths.getProfilerSelectionFile();
		synchronized( RestoreSelection.savedSelection )
		{
			// The set is cleared before the file check, so a missing file leaves an empty
			// selection rather than the previous one.
			RestoreSelection.savedSelection.clear();
			if( Files.exists( saveLocation ) )
			{
				@SuppressWarnings("unchecked")
				final Collection<CompoundKey> savedKeys
					= (Collection<CompoundKey>) new SelectionSaver().parse( saveLocation );
				RestoreSelection.savedSelection.addAll( savedKeys );
			}
		}
	}

//////////////////////
// Instance Members //
//////////////////////

	private final ProfilerWindow window;

/////////////////////
// Inner Class(es) //
/////////////////////

	public static class RestoreSelectionAction
		extends DelegatingAction
	{ {
		this.name = ProfilerMessages.restoreSelectionActionName$;
		this.actionCommandKey = "restore-selection-command";
		this.iconName = "/graphics/icons/profiler/24x24/restore.selection.png";
		this.acceleratorKey = GuiUtils.getKeyStroke( ProfilerMessages.restoreSelectionActionHotkey$ );

		// Every action instance calls this, but it starts a loader only while the flag is still
		// false.
		RestoreSelection.initialize();
	} /* END CLASS INITIALIZER */

		public RestoreSelectionAction( final ActionListener delegate )
		{
			super( delegate );
			applyPending();
		}
	}
}
