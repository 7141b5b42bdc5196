package bratenia.ccma.lrtable;

import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.settings.ProfileSettings;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Set;

import javax.swing.DefaultListSelectionModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;
import javax.swing.event.TableModelListener;

/**
 * Keeps the table's row selection and the selected compounds of the settings in step.
 */
final class TableSelectionModel extends DefaultListSelectionModel
{
	private final ProfileTable table;
	
	private final ProfilerWindow owner;

	/**
	 * Set while this model pushes its selection into the settings.
	 */
	private boolean selectionUpdating = false;
	
	private StateListener settingsListener;
	
	private ListSelectionListener selectionListener;
	
	private TableModelListener modelListener;
	
	private RowSorterListener sorterListener;
	
	public TableSelectionModel (ProfilerWindow owner, ProfileTable table)
	{
		Preconditions.checkNotNull (table);
		
		this.table = table;
		this.owner = owner;
		setSelectionMode (ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		installListeners ();
	}
	
	public void dispose ()
	{
		removeListeners ();
	}
	
	private void installListeners ()
	{
		final ProfileSettings settings = owner.getSettings ();
		
		// Resync the table selection whenever the settings change it from elsewhere.
		settingsListener = new StateListener ()
		{	public void onStateChanged (ObservableState source, String key)
			{
				// The scroll below still runs even while this model is pushing its own selection.
				if (!selectionUpdating)
					syncSelectionFromModel ();

				// Only a change of the selected compounds scrolls the table.
				if (key.equals ("selcmpds"))
				{
					table.scrollToSelection ();
				}
			}
		};
		settings.addPropertyListener (settingsListener, "selcmpds");
		settings.addPropertyListener (settingsListener, "acset_contents");

		modelListener = new ModelChangeListener (this);
		table.getModel ().addTableModelListener (modelListener);
		
		// Push the table's selection into the settings.
		selectionListener = new ListSelectionListener ()
		{
			public void valueChanged (ListSelectionEvent ex)
			{
				// Only the final state of a drag or batched change is pushed, which also skips the
				// adjusting runs made by syncSelectionFromModel.
				if (!ex.getValueIsAdjusting ())
				{
					LrTableModel model = (LrTableModel) table.getModel ();
					
					int []selrows = table.getSelectedRows ();
					Set<CompoundKey> sels = Sets.newHashSet ();
					for (int i = 0; i < selrows.length; i++)
					{
						// View rows must become model rows before the compound lookup, or a sorted
						// table would pick the wrong compounds.
						selrows [i] = table.convertRowIndexToModel (selrows [i]);
						sels.add (model.compoundAt (selrows [i]));
					}
					// The flag stops the settings listener from syncing back into the table while
					// this model's own selection is written out; it is reset only if
					// setSelectedCompounds returns normally.
					selectionUpdating = true;
					settings.setSelectedCompounds (sels);
					selectionUpdating = false;
				}
			}
		};
		addListSelectionListener (selectionListener);
		
		// Respond to a sorted list event as well
		sorterListener = new RowSorterListener ()
		{
			public void sorterChanged (RowSorterEvent ex)
			{
				// Sorting moves rows, so the view indices are rebuilt from the selected compounds.
				syncSelectionFromModel ();
				table.scrollToSelection ();
			}
		};
		table.getSorter ().addRowSorterListener (sorterListener);
	}
	
	private void removeListeners ()
	{
		owner.getSettings ().removeListener (settingsListener);

		table.getModel ().removeTableModelListener (modelListener);
		
		removeListSelectionListener (selectionListener);
		
		table.getSorter ().removeRowSorterListener (sorterListener);
	}
	
	/**
	 * Mirrors the selected compounds of the settings in the table. If one of them has no row, the selection
	 * in the settings is cleared instead.
	 */
	final void syncSelectionFromModel ()
	{
		final Set<CompoundKey> sels = owner.getSettings ().getSelectedCompounds ();
		if (!sels.isEmpty ())
		{
			LrTableModel model = (LrTableModel) table.getModel ();
			int j = -1;
			int [] selrows = new int [sels.size ()];
			for (CompoundKey key : sels)
			{
				j++;
				selrows [j] = model.rowOf (key);
				// A single compound with no row (-1) drops the whole mirrored selection.
				if (selrows [j] == -1) 
				{
					selrows = null;
					break;
				}
			}
			
			if (selrows == null)
			{
				// Clearing the settings fires this model's settings listener, which then lands in
				// the empty branch below.
				owner.getSettings ().setSelectedCompounds ((Set<CompoundKey>) null);
			}
			else
			{
				// Wrapping the rebuild in an adjusting run makes listeners see one final change
				// instead of one per row.
				this.setValueIsAdjusting (true);
				this.clearSelection ();
				for (int i : selrows)
				{
					int row = table.convertRowIndexToView (i);
					// A row filtered out of the view yields -1 and is left unselected.
					if (row > -1)
					{
						this.addSelectionInterval (row, row);
					}
				}
				this.setValueIsAdjusting (false);
			}
		}
		
		else if (!isSelectionEmpty ()) this.clearSelection ();
	}
}
