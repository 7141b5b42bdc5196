/*
 * Holds the libman sidebar's state: the chosen compound set, the selected components and whether
 * reference compounds can be updated. Each setter applies its change in a runnable passed to
 * runOnUiThread and notifies listeners with a property key only when the value differs. The
 * constructor restores sidebar visibility from preferences and attaches an index listener whose
 * checker threads feed setCanUpdateRefCompounds. dispose clears the selection and detaches both.
 */
package bratenia.ccma.sidebar2;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.compoundset.store.IndexListener;
import bratenia.ccma.compoundset.store.ReferenceUuids;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.document.command.DocumentState;
import bratenia.ccma.libman.LibmanModule;
import bratenia.util.command.GraphicsThreads;

import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class SidebarController extends DocumentState
{
	private CompoundSet compoundMode = CompoundSet.ALL;
	private Set selectedComponents = ImmutableSet.of();
	/**
	 * Starts with the same value RefCompoundsChecker computes, so the flag is meaningful before
	 * any index event arrives.
	 */
	private boolean canUpdateRefCompounds = !ReferenceUuids.isSupported();
	
	private SidebarSettings settings;
	private IndexListener listener;
	
	
	/* Constructor */
	public SidebarController (LibmanModule module)
	{
		super(module);
		registerListeners();
	}
	
    /* Overidden methods */
	
	@Override
	public void dispose()
	{
		// Clearing the selection notifies sel_comps only if something was selected.
		setSelectedComponents(null);
		unregisterListeners();
		
		super.dispose();
	}
	
	@Override
	public void reset()
	{	
		super.reset();
	}
	
	public CompoundSet getCompoundMode()
	{
		assert compoundMode != null;
		return compoundMode;
	}
	
	public void setCompoundMode(final CompoundSet compoundSet)
	{
		// Null is rejected on the calling thread, before the runnable is handed on.
		if (compoundSet == null) throw new IllegalArgumentException();
		
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (!compoundMode.equals(compoundSet))
				{
					compoundMode = compoundSet;
					
					notifyListeners("compoundset");
				}
			}
		});
	}
	
	public Set getSelectedComponents()
	{
		return selectedComponents;
	}
	
	public void setSelectedComponents(Set set)
	{
		final Set copy;
		// The copy is taken on the calling thread, so later changes to the caller's set do not
		// reach the stored selection, and null becomes an empty set. Example: passing the same
		// two-element set twice notifies only once, because the two copies are equal.
		if (set == null)
			copy = Collections.emptySet();
		else
			copy = Collections.unmodifiableSet(new HashSet(set));
		
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (!copy.equals(selectedComponents))
				{
					selectedComponents = copy;
					notifyListeners("sel_comps");
				}
			}
		});
	}
	
	public boolean isCanUpdateRefCompounds()
	{
		return canUpdateRefCompounds;
	}
	
	/* Package private methods */
		
	void setCanUpdateRefCompounds(final boolean value)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (value != canUpdateRefCompounds)
				{
					canUpdateRefCompounds = value;
					notifyListeners("updt_comps");
				}
			}
		});
	}
		
	/* Private methods */
	
	private void registerListeners()
	{
		// The SidebarSettings constructor applies the stored visibility before its property
		// listeners are added. Applying it therefore cannot reach onStateChanged and write the
		// values straight back.
		settings = new SidebarSettings();
		settings.registerPreferences();
			
		listener = new RefCompoundsListener(this);
		// The index listener is added here, and later removed, through runOnGraphicsThread.
		GraphicsThreads.runOnGraphicsThread(new Runnable()
		{
			public void run()
			{
				CompoundLibrary.getIndex().addListener(listener);
			}
		});
	}
	
	private void unregisterListeners()
	{
		settings.unregisterPreferences();

		GraphicsThreads.runOnGraphicsThread(new Runnable()
		{
			public void run()
			{
				CompoundLibrary.getIndex().removeListener(listener);
			}
		});
	}
	
	/* Inner classes */

	private class SidebarSettings implements StateListener
	{
		public SidebarSettings()
		{
			setLeftShown(Prefs.getBoolean("libman.show.sidebar.left"));
			setRightShown(Prefs.getBoolean("libman.show.sidebar.right"));
		}
		
		public void registerPreferences()
		{
			SidebarController.this.addPropertyListener(this, "show_left_sidebar");
			SidebarController.this.addPropertyListener(this, "show_right_sidebar");
		}
		
		public void unregisterPreferences()
		{
			SidebarController.this.removeListener(this);
		}
		
		@Override
		public void onStateChanged(ObservableState changed, String propertyName)
		{
			// Each visibility change is saved under the same preference key the constructor reads.
			if ("show_left_sidebar".equals(propertyName))
			{
				Prefs.setBoolean("libman.show.sidebar.left", isLeftShown());
			}
			else if ("show_right_sidebar".equals(propertyName))
			{
				Prefs.setBoolean("libman.show.sidebar.right", isRightShown());
			}
		}
	}
}
