package bratenia.ccma.lrtable;

import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.h.cache.CacheListener;
import bratenia.ccma.a.b.columns.ColumnVisibilityMenu;
import bratenia.ccma.a.b.columns.CompoundTableModel;
import bratenia.ccma.a.b.columns.ConfigurableTable;
import bratenia.ccma.a.b.f.renderers.BaseLabelRenderer.CellStyle;
import bratenia.ccma.a.c.window.FrameController;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.application.prefs.PrefListener;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.field.range.NumberField;
import bratenia.ccma.profiler.CompoundPopupMenu;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.settings.ProfileSettings;
import bratenia.ccma.ui.popup.PopupMenuBase;

import java.awt.Rectangle;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * A table to display profiling and concentration information.
 */
public final class ProfileTable extends ConfigurableTable implements CacheListener
{
	// Immutable set of rendering styles used in several contexts.
	private static final Set <CellStyle> boldStyles = Collections.unmodifiableSet (EnumSet.of (CellStyle.BOLD));
	private static final Set <CellStyle> disabledStyles = Collections.unmodifiableSet (EnumSet.of (CellStyle.DISABLED, CellStyle.ITALICIZED, CellStyle.MINIMAL));
	
	private final ProfilerWindow host;
	
	private final PopupMenuBase renderer;
	private final PopupMenuBase altRenderer;
	
	private StateListener settingsListener;
	private PrefListener colorListener;
	
	public ProfileTable (ProfilerWindow host)
	{
		super (host);
		
		if (host == null)
		{
			// Thrown only after super(host) has already run with the null host.
			throw new IllegalArgumentException ();
		}
		
		this.host = host;
		
		// Set up the popup menu bits.
		renderer = new ColumnVisibilityMenu (this.host, this);
		altRenderer = new CompoundPopupMenu (this.host, true);
		
		// Set up the table variables.
		setRowSelectOnPress (true);
		
		// The selection model reads the model and row sorter in its constructor, so they must
		// already exist at this point.
		final TableSelectionModel rowSelection = new TableSelectionModel (this.host, this);
		setSelectionModel (rowSelection);
		
		// Sorting does not move the view to the selection; only a change of the selection does.
		setUpdateSelectionOnSort (false);

		// Must run exactly once; the assert guards against a second install.
		installListeners ();
	}
	
	@Override
	public void resetTable ()
	{
		// Remove the settings and preference listeners.
		removeListeners ();
		
		// The rest of the table items should be removed.
		renderer.release ();
		
		// The replacement is installed before the old model is disposed, so the table never holds
		// a disposed selection model.
		final TableSelectionModel oldsel = (TableSelectionModel) getSelectionModel ();
		setSelectionModel (createDefaultSelectionModel ());
		oldsel.dispose ();
		
		altRenderer.release ();
		
		// Finally let the base table reset itself.
		super.resetTable ();
	}
	
	/**
	 * Hooks up the various listeners for keeping the table up to date.
	 */
	private void installListeners ()
	{
		assert (settingsListener == null) : "this method can only be called once";
		
		final ProfileSettings settings = host.getSettings ();
		
		settingsListener = new StateListener ()
		{
			public void onStateChanged (ObservableState source, String key)
			{
				if (key.equals ("conc_unit"))
				{
					// repaint the header.
					getCustomHeader ().repaint ();
				}
				else if (key.equals ("cnx_ver"))
				{
					refreshEnabled ();
				}
			}
		};
		
		settings.addPropertyListener (settingsListener, "conc_unit");
		settings.addPropertyListener (settingsListener, "cnx_ver");

		colorListener = new PrefListener ()
		{
			public void prefChanged (String id)
			{
				// Repaint so the new selection line color is used.
				repaint ();
			}
		};
		Prefs.addListener (colorListener, "profiler.color.selectline");
	}
	
	/**
	 * Removes the listeners installed by {@link #installListeners()}.
	 */
	private void removeListeners ()
	{
		host.getSettings ().removeListener (settingsListener);
		Prefs.removeListener (colorListener);
	}
	
	/**
	 * Returns the number field editor of the column model.
	 */
	NumberField getNumberField ()
	{
		// Assumes the column model is always the LrColumnFactory installed by createModels.
		NumberField number = ((LrColumnFactory) getColumnModel ()).getConcentrationEditor ().numberField ();
		
		assert number != null;
		return number;
	}
	
	/** A compound's curve came or went: its row's values change. */
	@Override
	public void onCompoundToggled (CompoundKey compound, boolean added)
	{
		repaint ();
	}
	
	@Override
	public void onLoadStarted ()
	{
		refreshEnabled ();
	}
	
	@Override
	public void onLoadFinished ()
	{
		refreshEnabled ();
		repaint ();
	}
	
	@Override
	protected void refreshEnabled ()
	{
		// we are in the middle of constructing the object and this can be called before we are through. 
		if (host != null)
		{
			// Without connection details the table stays disabled whatever the base class would
			// decide.
			if (host.getSettings ().getCnxDetails () == null)
			{
				setEnabled (false);
			}
			else
			{
				super.refreshEnabled ();
			}
		}
	}
	
	@Override
	protected void createModels (FrameController controller)
	{
		LrTableModel modelForController = new LrTableModel ((ProfilerWindow) controller);

		LrColumnFactory lrColumnModel = new LrColumnFactory ((ProfilerWindow) controller, modelForController);
		
		// Install the new table model and column model.
		super.setModel (modelForController);
		super.setColumnModel (lrColumnModel);
	}
	
	@Override
	protected void createRowSorter (FrameController controller)
	{
		setRowSorter (new LrRowSorter ((CompoundTableModel) getModel ()));
	}
	
	@Override
	protected PopupMenuBase getHeaderPopupMenu ()
	{
		return renderer;
	}
	
	@Override
	protected PopupMenuBase getRowPopupMenu ()
	{
		return altRenderer;
	}

	/**
	 * Compounds active in the meta profile are bold, or disabled when the settings have no entry for them.
	 */
	@Override
	public Set <CellStyle> getRowStyles (int row)
	{
		Set <CellStyle> set;
		
		MetaProfile profile = host.getSettings ().getMetaProfile ();
		// Row is taken as a model index here.
		CompoundKey key = ((CompoundTableModel) getModel ()).compoundAt (row);
		if (profile != null && profile.isActive (key))
		{
			// A null result means the settings have no entry for this compound, which makes the
			// row show as disabled.
			if (host.getSettings ().getSelectionModel ().getCompound (key) == null)
				set = disabledStyles;
			else
				set = boldStyles;
		}
		else
		{
			set = super.getRowStyles (row);
		}
		
		return set;
	}

	/**
	 * Scrolls to make the selection viewable; if the current viewable rect of the table already
	 * contains a selected row then this method will not scroll.
	 * 
	 * @see javax.swing.JTable#scrollRectToVisible(java.awt.Rectangle)
	 */
	public void scrollToSelection ()
	{
		// We should not scroll if any of the selected rows are still in the visible view rect.
		int []selrows = getSelectedRows ();
		
		boolean selectedInViewRect = false;
		Rectangle visr = getVisibleRect ();
		for (int r : selrows)
		{
			if (r >= 0)
			{
				Rectangle r0 = getCellRect (r, 0, false);
				if (visr.contains (r0))
				{
					selectedInViewRect = true;
					break;
				}
			}
		}
		
		// No selected row is visible: scroll to the last row first, then to the first selected row.
		if (!selectedInViewRect && selrows.length > 0 && selrows [0] >= 0)
		{
			// Scroll to the end then to the selected row.
			scrollRectToVisible (getCellRect (getRowCount () - 1, 0, false));
			scrollRectToVisible (getCellRect (selrows [0], 0, false));
		}
	}
}
