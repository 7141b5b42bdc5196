/*
 * Holds the simulator's editing state: the loaded spin system, the selected spin index, the
 * selected definition, split and coupling sets, display flags and the magnet frequency. Each
 * setter does its work through a UI-thread runnable and notifies listeners with a property name
 * only when the value really changes. Selections form a hierarchy: a new spin system clears every
 * selection and selects spin 0 or none, a new spin clears the sets and selects all of its
 * definitions, and new definitions clear splits and couplings. Splits and couplings are accepted
 * only while exactly one definition is selected. SettingsListener mirrors display settings to and
 * from preferences, and SelectionChecker re-validates the selection on every spin model event,
 * attached through SimulatorListener.
 */
package bratenia.ccma.j.coupling;

import bratenia.ccma.a.c.subtraction.SubtractionState;
import bratenia.ccma.application.ParameterRanges;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.chemistry.IntensityUnit;
import bratenia.ccma.graph.view.ListenerRegistry;
import bratenia.ccma.simulator.SimulatorController;
import bratenia.ccma.spin.SpinModelAdapter;
import bratenia.ccma.spin.ValidatedSpinModel;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.util.command.GraphicsThreads;

import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public final class Simulator extends SubtractionState {
	
	/**
	 * Null marks "no spin system loaded"; getSpinSystem returns it as is, so callers must check
	 * for null.
	 */
	private static final ValidatedSpinModel NO_SPIN_SYSTEM = null;
	/**
	 * The empty immutable sets are the initial and reset contents; they are copied into mutable
	 * TreeSets because the fields are changed in place.
	 */
	private static final SortedSet NO_SELECTED_DEFS = ImmutableSortedSet.of();
	private static final SortedSet NO_SELECTED_SPLITS = ImmutableSortedSet.of();
	private static final SortedSet NO_SELECTED_COUPLINGS = ImmutableSortedSet.of();

	
	private ValidatedSpinModel spinSystem;
	/**
	 * -1 means no spin system is selected; any other value must be a valid spin system index of
	 * spinSystem.
	 */
	private int selectedSpin;
	/**
	 * Definition indices within selectedSpin; the field is final and refilled in place, and the
	 * getters hand out immutable copies.
	 */
	private final SortedSet selectedDefs;
	/**
	 * Split indices of the single selected definition; non-empty only while selectedDefs holds
	 * exactly one index.
	 */
	private final SortedSet selectedSplits;
	/**
	 * IndexPair couplings, each containing the single selected definition.
	 */
	private final SortedSet selectedCouplings;
	private boolean addingMode;
	private boolean showNav;
	private boolean showCouplings;
	private double magFrequency;
	
	/**
	 * Keeps spin model listeners attached to whichever spin system is current, rebinding on the
	 * "sim" property.
	 */
	private final SimulatorListener listener;
	private final ResultCache spinTracker;
	private final SettingsListener settingsListener;
	/**
	 * Attached through the listener registry so it hears every structural change of the current
	 * spin model.
	 */
	private final SelectionChecker selectionChecker;
	
	public Simulator(SimulatorController app) {
		super(app, false);
		
		spinSystem = NO_SPIN_SYSTEM;
		selectedSpin = -1;
		selectedDefs = new TreeSet(NO_SELECTED_DEFS);
		selectedSplits = new TreeSet(NO_SELECTED_SPLITS);
		selectedCouplings = new TreeSet(NO_SELECTED_COUPLINGS);
		addingMode = false;
		showNav = true;
		showCouplings = true;
		// Default magnet frequency, restored again by reset().
		magFrequency = 800.0;
		
		// The display flags are assigned above before SettingsListener is built, because its
		// constructor calls the setters that compare against them.
		listener = new SimulatorListener(this);
		spinTracker = new ResultCache(this);
		settingsListener = new SettingsListener();
		selectionChecker = new SelectionChecker();
		
		// Runs last, because it needs listener, settingsListener and selectionChecker to exist.
		registerListeners();

	}

	
	

	/**
	 * Clears the sets directly, without notifications, then removes selectionChecker before
	 * listener.unbind(), which otherwise logs every listener still registered.
	 */
	@Override
	public void dispose() {
		selectedCouplings.clear();
		selectedSplits.clear();
		selectedDefs.clear();
		
		unregisterListeners();
		spinTracker.clear();
		listener.unbind();
		
		super.dispose();
	}
	

	/**
	 * Clears couplings, splits and definitions from the lowest level upwards; setSpinSystem(null)
	 * then repeats the cascade when a system was loaded, and the frequency returns to the
	 * constructor's 800.0.
	 */
	@Override
	public void reset() {
		
		// Settings are loaded by the settings listener,
		// so they are not reset here.
		
		setSelectedCouplings(new TreeSet(NO_SELECTED_COUPLINGS));
		setSelectedSplits(new TreeSet(NO_SELECTED_SPLITS));
		setSelectedDefs(new TreeSet(NO_SELECTED_DEFS));
		setSelectedSpin(-1);
		setSpinSystem(NO_SPIN_SYSTEM);
		setMagFrequency(800.0);

		super.reset();
	}
	
	
	private void registerListeners() {
		
		settingsListener.register();
		getListener().addListener(selectionChecker);
	}

	private void unregisterListeners() {
		
		settingsListener.unregister();
		getListener().removeListener(selectionChecker);
	}
	
	
	
	public SimulatorListener getListener() {
		return listener;
	}
	
	public ResultCache getSpinTracker() {
		return spinTracker;
	}
	
	public ValidatedSpinModel getSpinSystem() {
		return spinSystem;
	}


	/*
	 * Sets the data structure containing the spin system definitions.
	 */
	public void setSpinSystem(final ValidatedSpinModel newSpinSystem) {
		
		// The spin systems are compared by reference; selections are cleared before the new system
		// is stored, because the clears with null sets skip all index checks.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				
				if (spinSystem != newSpinSystem) {
					
					// Reset high level selections
					setSelectedCouplings((Set)null);
					setSelectedSplits((Set)null);
					setSelectedDefs((Set)null);
					
					spinSystem = newSpinSystem;
					
					// Selecting spin 0 in turn selects all of its definitions, so a newly loaded
					// system starts with a full definition selection.
					if(newSpinSystem != null && newSpinSystem.getSpinSystemCount() > 0)
						setSelectedSpin(0);
					else
						setSelectedSpin(-1);
					
					// SimulatorListener reacts to "sim" by moving its spin model listeners to the
					// new system.
					notifyListeners("sim");
				}
			}
		});
	}

	public int getSelectedSpin() {
		return selectedSpin;
	}

	/*
	 * Sets the index of the selected spin system. Must be within the valid spin model range.
	 */
	public void setSelectedSpin(final int spinIndex) {
		
		// Values below -1 are rejected at once on the calling thread; other invalid indices throw
		// later inside the runnable.
		if (spinIndex < -1)
			throw new IllegalArgumentException();
		
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				
				// Re-selecting the current spin does nothing, so its definition selection is kept.
				if (selectedSpin != spinIndex) {
					
					// Reset high level selections
					setSelectedSplits((Set)null);
					setSelectedCouplings((Set)null);
					setSelectedDefs((Set)null);

					// && binds tighter than ||, so -1 is accepted even when no spin system is
					// loaded.
					if (spinSystem != null && spinSystem.isValidSpinSystemIndex(spinIndex) || spinIndex == -1)
						selectedSpin = spinIndex;
					else
						throw new IllegalArgumentException();
					
					notifyListeners("spinsys");
					
					// This will set the selected defs.
					ValidatedSpinModel sysModel = getSpinSystem();
					// Selects every definition of the new spin: with 3 definitions, selectedDefs
					// becomes {0, 1, 2}.
					if (selectedSpin != -1 && sysModel != null) {
						int max = sysModel.getSpinDefinitionCount(selectedSpin);
						Set defs = new TreeSet();
						for (int i = 0; i < max; ++i) {
							defs.add(i);
						}
						setSelectedDefs(defs);
					}
				}
			}
		});
	}

	/**
	 * Returns a copy, so later changes to the selection do not show through and callers cannot
	 * alter it.
	 */
	public SortedSet<Integer> getSelectedDefs() {
		return ImmutableSortedSet.copyOf(selectedDefs);
	}

	/**
	 * Null means an empty selection. With no spin system loaded, any non-empty set throws
	 * IllegalArgumentException.
	 */
	public void setSelectedDefs(Set defs) {
		
		final Set newDefs;
		if (defs == null)
			newDefs = Collections.emptySet();
		else
			newDefs = defs;
		
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				
				// Splits and couplings are cleared first because they are only valid for the
				// definition selection they were chosen under.
				if (!selectedDefs.equals(newDefs)) {
					setSelectedCouplings((Set)null);
					setSelectedSplits((Set)null);

					
					selectedDefs.clear();
					// Each index is checked against the currently selected spin; one invalid index
					// throws IllegalArgumentException.
					for (Integer v : (Set<Integer>)newDefs) {
						if (spinSystem != null && spinSystem.isValidSpinDefinitionIndex(getSelectedSpin(), v))
							selectedDefs.add(v);
						else
							throw new IllegalArgumentException();
					}
					
					notifyListeners("sel_defs");
				}
			}
		});
	}
	
	/**
	 * A negative index clears the definition selection; selectSingleDef(2) selects {2}.
	 */
	public void selectSingleDef(int defIndex) {
		
		if (defIndex < 0)
			setSelectedDefs((Set)null);
		else {			
			Set defs = Sets.newTreeSet();
			defs.add(defIndex);
			setSelectedDefs(defs);
		}
	}

	public SortedSet<Integer> getSelectedSplits() {
		return ImmutableSortedSet.copyOf(selectedSplits);
	}

	/**
	 * Unlike the definition setter, this clears no other selection.
	 */
	public void setSelectedSplits(Set splits) {
		
		final Set newSplits;
		if (splits == null)
			newSplits = Collections.emptySet();
		else
			newSplits = splits;
		
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				
				if (!selectedSplits.equals(newSplits)) {
					
					selectedSplits.clear();
					for (Integer v : (Set<Integer>)newSplits) {
						// A split is valid only while exactly one definition is selected; its
						// index is checked for that definition in the selected spin.
						if (spinSystem != null && selectedDefs.size() == 1 && spinSystem.isValidSplitIndex(selectedSpin, (Integer) selectedDefs.first(), v))
							selectedSplits.add(v);
						else
							throw new IllegalArgumentException();
					}
					
					notifyListeners("sel_splits");
				}
			}
		});
	}
	
	public SortedSet<IndexPair> getSelectedCouplings() {
		return ImmutableSortedSet.copyOf(selectedCouplings);
	}
	
	/**
	 * Null means an empty selection.
	 */
	public void setSelectedCouplings(Set couplings) {
		
		final Set newCouplings;
		if (couplings == null)
			newCouplings = Collections.emptySet();
		else
			newCouplings = couplings;
		
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				
				if (!selectedCouplings.equals(newCouplings)) {
					
					selectedCouplings.clear();
					for (IndexPair v : (Set<IndexPair>)newCouplings) {
						// Each pair must include the single selected definition and be valid in
						// the selected spin: with definition 2 selected, (2, 5) can pass but (3,
						// 5) throws.
						if (spinSystem != null
								&& selectedDefs.size() == 1 && v.contains((Integer) selectedDefs.first())
								&& v.isValidAt(getSpinSystem(), getSelectedSpin()))
							selectedCouplings.add(v);
						else
							throw new IllegalArgumentException();
					}
					
					notifyListeners("sel_cplings");
				}
			}
		});
	}
	
	public boolean isAddingMode() {
		return addingMode;
	}
	
	public void setAddingMode(final boolean v) {
		
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				
				if (addingMode != v) {
					addingMode = v;
					// Selection is disabled while adding mode is on and re-enabled when it ends.
					setSelectionEnabled(!addingMode);
					notifyListeners("adding_mode");
				}
			}
		});
	}
	
	public boolean isShowNav() {
		return showNav;
	}
	
	public void setShowNav(final boolean v) {
		
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				if (showNav != v) {
					showNav = v;
					notifyListeners("show_nav");
				}
			}
		});
	}
	
	public boolean isShowCouplings() {
		return showCouplings;
	}
	
	public void setShowCouplings(final boolean v) {
		
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				
				if (showCouplings != v) {
					showCouplings = v;
					notifyListeners("show_couplings");
				}
			}
		});
	}
	
	public final double getMagFrequency() {
		return magFrequency;
	}

	public final void setMagFrequency(final double v) {
	
		// The value is checked on the calling thread, so an invalid frequency throws before
		// anything is scheduled.
		if (Double.isNaN(v) || Double.isInfinite(v) || !ParameterRanges.phRange.contains(v))
			throw new IllegalArgumentException("invalid/out of range frequency");
		
		GraphicsThreads.runOnGraphicsThread(new Runnable() {

			@Override
			public void run() {
				
				if (magFrequency != v) {
					magFrequency = v;
					notifyListeners("mag_frq");
				}
			}
		});
	}

	/**
	 * Exposes the SimulatorListener as the registry used by the base state.
	 */
	@Override
	public ListenerRegistry getListenerRegistry() {
		return getListener();
		
	}

	
	/**
	 * Loads the display settings from preferences when built and writes each later change of those
	 * properties back.
	 */
	private class SettingsListener implements StateListener {

		public SettingsListener() {
			
			/*
			 * Load settings from preferences
			 */
			FrequencyUnit xScale = FrequencyUnit.parse(Prefs.getString("simulator.xscale"));
			// Unparsable or missing preference values fall back to PPM for the x scale and SI for
			// the y scale.
			setXScale(xScale != null ? xScale : FrequencyUnit.PPM);
			
			IntensityUnit yScale = IntensityUnit.parse(Prefs.getString("simulator.yscale"));
			setYScale(yScale != null ? yScale : IntensityUnit.SI);
			
			setShowCouplings(Prefs.getBoolean("simulator.show.jeditor"));
			setShowNav(Prefs.getBoolean("simulator.show.navigator"));
			setLeftShown(Prefs.getBoolean("simulator.show.sidebar.left"));
			setRightShown(Prefs.getBoolean("simulator.show.sidebar.right"));
			setOverviewShown(Prefs.getBoolean("simulator.show.overview"));
			
			
			/*
			 * Not saved to the prefs.
			 */
			setStackSliderOn(false);
		}
		
		/**
		 * Seven properties are watched; each maps to a differently named preference key in
		 * onStateChanged.
		 */
		public void register() {
			
			addPropertyListener(this, "x_scale");
			addPropertyListener(this, "y_scale");
			addPropertyListener(this, "show_couplings");
			addPropertyListener(this, "show_nav");	
			addPropertyListener(this, "show_left_sidebar");
			addPropertyListener(this, "show_right_sidebar");
			addPropertyListener(this, "shw_ovrvw");
		}
		
		public void unregister() {
			
			removeListener(this);
		}
		
		
		@Override
		public void onStateChanged(ObservableState source, String property) {
			
			if ("x_scale".equals(property)) {
				FrequencyUnit unit = getXScale();
				// A null unit leaves the stored preference unchanged.
				if (unit != null)
					Prefs.setValue("simulator.xscale", unit.getKey());
			} else if ("y_scale".equals(property)) {
				IntensityUnit unit = getYScale();
				if (unit != null)
					Prefs.setValue("simulator.yscale", unit.getKey());
			} else if ("show_couplings".equals(property)) {
				Prefs.setBoolean("simulator.show.jeditor", isShowCouplings());
			} else if ("show_nav".equals(property)) {
				Prefs.setBoolean("simulator.show.navigator", isShowNav());
			} else if ("show_left_sidebar".equals(property)) {
				Prefs.setBoolean("simulator.show.sidebar.left", isLeftShown());
			} else if ("show_right_sidebar".equals(property)) {
				Prefs.setBoolean("simulator.show.sidebar.right", isRightShown());
			} else if ("shw_ovrvw".equals(property)) {
				Prefs.setBoolean("simulator.show.overview", isOverviewShown());
			}
		}
		
	}

	/**
	 * Each spin model event triggers the same full sanity check of the current selection.
	 */
	private class SelectionChecker extends SpinModelAdapter {
		
		/**
		 * Starts valid and ANDs the result of each check; with no spin system loaded nothing is
		 * checked, and any failure throws IllegalStateException.
		 */
		private void check() {
			
			boolean valid = true;
			
			ValidatedSpinModel spinSystem = getSpinSystem();
			
			if (spinSystem != null) {
				
				int selSpin = getSelectedSpin();
				
				// The other checks still run when no spin is selected (-1); the sets are normally
				// empty then.
				if (selSpin != -1)
					valid &= spinSystem.isValidSpinSystemIndex(selSpin);
				
				for (Integer defIndex : getSelectedDefs())
					valid &= spinSystem.isValidSpinDefinitionIndex(selSpin, defIndex);
				
				// Splits are only non-empty while exactly one definition is selected, so first()
				// is that definition.
				for (Integer splitIndex : getSelectedSplits())
					valid &= spinSystem.isValidSplitIndex(selSpin, getSelectedDefs().first(), splitIndex);
				
				for (IndexPair coupling : getSelectedCouplings())
					valid &= coupling.isValidAt(spinSystem, selSpin);
			}
			
			if (!valid)
				throw new IllegalStateException("selection sanity check");
		}

		/**
		 * The selection is not adjusted here, so an event that leaves a selected index out of
		 * range surfaces as an exception.
		 */
		@Override
		public void onSpinSystemInserted(int index) {
			
			check();
		}

		@Override
		public void onSpinSystemRemoved(int index) {
			
			check();
		}

		@Override
		public void onSpinDefinitionInserted(int spinIndex, int defIndex) {
			
			check();
		}

		@Override
		public void onSpinDefinitionRemoved(int spinIndex, int defIndex) {
			
			check();
		}
		
		@Override
		public void onSplitAdded(int spinIndex, int defIndex, int splitIndex) {
			
			check();
		}
		
		@Override
		public void onSplitRemoved(int spinIndex, int defIndex, int splitIndex) {
			
			check();
		}
		
		@Override
		public void onCouplingAdded(int spinIndex, int defIndex, int otherIndex) {
			
			check();
		}
		
		@Override
		public void onCouplingRemoved(int spinIndex, int defIndex,
				int otherIndex) {
			
			check();
		}
	}
}
