/*
 * Adds the customizer's entries to a legend, namely a compound line, a subtraction line and a
 * selection line in one category, and keeps their descriptions in step with the compound
 * navigator. Property listeners for selection, spectrum and compound, plus a cluster listener for
 * toggles and bound edits, all call scheduleUpdate, which queues a text refresh on the graphics
 * thread. updateLegendText writes the compound's scale and rate, counts selected peaks and
 * clusters, and enables or hides the lines. An inner file tracker sets the subtraction state's
 * subtrahend to the compound line and its minuend to the chosen file index, using -99999 when
 * neither applies.
 */
package bratenia.ccma.customizer;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.ParameterRanges;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.a.b.panel.EntryRegistry;
import bratenia.ccma.a.b.panel.LabelStyle;
import bratenia.ccma.a.b.panel.LegendCategory;
import bratenia.ccma.a.b.panel.LegendEntry;
import bratenia.ccma.a.b.panel.LegendPanel.ColorAction;
import bratenia.ccma.a.b.panel.LegendPanel.HideAction;
import bratenia.ccma.a.b.panel.LegendPanel.SelectAction;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.cluster.PeakIndex;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.a.c.subtraction.FileBoundTracker;
import bratenia.ccma.a.c.subtraction.SubtractionContext;
import bratenia.ccma.a.c.subtraction.SubtractionEntry;
import bratenia.ccma.model.compound.CompoundListener;
import bratenia.ccma.compound2.CompoundObserver;
import bratenia.ccma.compound2.SelectionController;
import bratenia.util.Strings;
import bratenia.util.expression.Expression;
import bratenia.util.command.GraphicsThreads;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.text.Format;
import java.util.Set;

public final class LegendPanel extends SubtractionEntry {

	//==============================================================================
	// Public Constants
	//==============================================================================
	
	/** The line category */
	public static final LegendCategory LEGEND_LINE = new LegendCategory(
	 		Strings.format(CommonMessages.legendModuleCategoryName$, ModuleId.CUSTOMIZER.getModuleName()), 0, LegendCategory.SortOrder.ORDER_ADDED);
	
	//==============================================================================
	// Private Static Fields
	//==============================================================================
	
	private static final Format peakFormat = ParameterRanges.phSpinnerRange.createFormat();
	
	/**
	 * Both formats are built once from shared spinner ranges and are used only by
	 * updateLegendText, which runs on the graphics thread.
	 */
	private static final Format intensityFormat = ParameterRanges.ppmReferenceSpinnerLow.createFormat();

	//==============================================================================
	// Private Fields
	//==============================================================================
	
	private final CustomizerController app;
	
	/** Whether to update the legend text */
	private boolean updatePending = true;
	
	/**
	 * Writes the subtrahend and minuend indices when the bound file or selected file changes;
	 * released in dispose.
	 */
	private final FileBoundTracker lineCallback;
	
	/**
	 * Entry ids returned by addEntry in updateButtons; they stay 0 until that method runs.
	 */
	private int selectionLineId;
	private int compoundLineId;
	
	/**
	 * Kept so unregisterListeners can remove the same listener instances.
	 */
	private StateListener selectionListener;
	private CompoundListener compoundListener;
	
// ------------------------------------------------------------------------------
	
	/** Creates the legend for the customizer. */
	public LegendPanel(CustomizerController app) {
		super(app);
		Preconditions.checkNotNull(app);
		this.app = app;

		// Entry creation goes through runOnGraphicsThread because updateButtons checks that it
		// runs on that thread.
		GraphicsThreads.runOnGraphicsThread(new Runnable() {
			@Override public void run() {
				updateButtons();
			}
		});
		
		lineCallback = new LineCallback(app);
		syncOverlays();
	}
	
//==============================================================================
// Private Instance Methods
//==============================================================================
	
	private void updateButtons() {
		GraphicsThreads.checkGraphicsThread(true);

		final LegendPanel legend = LegendPanel.this;
		// Category actions come first, then each entry gets its own actions: color and select for
		// the compound line, color and hide for the selection line.
		addCategoryActions(LEGEND_LINE);

		// Create the compound line
		LabelStyle compoundName = new LabelStyle(Messages.legendCompoundLineLabel$, "", true,
				Prefs.getBoolean("customizer.show.compline"), false, "customizer.color.compline");
		// The returned id is what getCompoundLineId, getUsedColors and updateLegendText use to
		// address this line.
		compoundLineId = addEntry(compoundName, LEGEND_LINE);
		addEntryActions(compoundLineId, new ColorAction(legend, compoundLineId),
				new SelectAction(legend, compoundLineId));
	
		// Create the subtracted line
		addSubtractionEntry(LEGEND_LINE, "customizer.show.subline", "customizer.color.subline");

		// Create the selection line
		LabelStyle selectName = new LabelStyle(Messages.legendSelectionLineLabel$, "", true,
				true, false, "customizer.color.selectline");
		selectionLineId = addEntry(selectName, LEGEND_LINE);
		addEntryActions(selectionLineId, new ColorAction(legend, selectionLineId), new HideAction(
				legend, selectionLineId));

		// Use the customizer's overlay color preference
		setColorName("customizer.color.overlaylines");

		// Fills in the descriptions once the entries exist, before any listener event arrives.
		updateLegendText();
	}

	@Override
	public void dispose() {
		// Listeners are removed before the tracker is released and before superclass cleanup, so
		// no new event schedules an update during teardown.
		unregisterListeners();
		lineCallback.release();

		super.dispose();
	}

	@Override
	protected void onUserInput() {
		super.onUserInput();

		// Disable button/label when there is no compound
		final boolean hasCompound = app.getCompoundNavigator().getCompound() != null;
		// Enabled only if the superclass left it enabled and a compound is loaded.
		setEnabled(isEnabled() && hasCompound);
	}
	
	@Override
	protected boolean handleEntryAction(LegendEntry entry, int index, String command) {
		boolean result;

		// A visibility change on the selection line clears both the cluster and the peak selection
		// and is reported handled without calling the superclass; every other command goes to the
		// superclass.
		if (isSelectionLine(index) && "legend.changed.visibilty".equals(command)) {
			// clear the selection
			app.getCompoundNavigator().setSelection((Set<Integer>) null, (Set<PeakIndex>) null);
			result = true;
		}

		else {
			result = super.handleEntryAction(entry, index, command);
		}

		return result;
	}

	@Override
	protected Set getUsedColors() {
		EntryRegistry registry = getLegendState();

		// Collects the colors of the compound line, this entry's own line and the selection line;
		// ImmutableSet drops duplicates, so two lines with one color give a set of two.
		return ImmutableSet.of(registry.getEntryColor(getCompoundLineId()),
				registry.getEntryColor(getEntryIndex()), registry.getEntryColor(getSelectionLineId()));
	}
	
	//------------------------------------------------------------------------------
 	private void syncOverlays() {

		// Add listener to update the legend text
		selectionListener = new StateListener() {
			@Override public void onStateChanged(ObservableState source, String propertyName) {
				scheduleUpdate();
			}
		};
		SelectionController state = app.getCompoundNavigator();
		// Each of the four properties only schedules a text update, so several changes in a row
		// lead to one refresh.
		state.addPropertyListener(selectionListener, "sel_peaks");
		state.addPropertyListener(selectionListener, "sel_clusters");
		state.addPropertyListener(selectionListener, "spctrum");
		state.addPropertyListener(selectionListener, "compound");
		
		// Add listeners to ensure the legend text is current
		compoundListener = new CompoundListener() {
			@Override 
			public void onClusterToggled(final int index, final boolean enabled) {
				scheduleUpdate();
			}
			@Override 
			public void onFunctionsChange(final int index, final Expression lower, final Expression upper) {
				scheduleUpdate();
			}
		};
		// The compound listener catches cluster toggles and window edits, which do not fire the state properties
		// above.
		state.getListenerHub().addClusterListener(compoundListener, false);
	}

	//------------------------------------------------------------------------------
	private void unregisterListeners() {
		SelectionController state = app.getCompoundNavigator();
		state.removeListener(selectionListener);
		state.getListenerHub().removeClusterListener(compoundListener);
	}
	
	//------------------------------------------------------------------------------
	private void scheduleUpdate() {
		// Every trigger sets the pending flag and queues a runnable; the first one to run
		// refreshes and clears the flag, so the rest see false and do nothing. Three selection
		// events in a row queue three runnables but give one refresh.
		GraphicsThreads.checkGraphicsThread(true);

		updatePending = true;

		// Update the text later on the graphics thread
		GraphicsThreads.invokeLater(new Runnable() {
			@Override public void run() {
				if (updatePending) {
					updateLegendText();
					updatePending = false;
				}
			}
		});
	}
	
	//------------------------------------------------------------------------------
	private void updateLegendText() {
		EntryRegistry registry = getLegendState();
		SelectionController selection = app.getCompoundNavigator();
		Compound compound = selection.getCompound();

		if (compound != null) {
			// Describe the compound
			registry.setEntryEnabled(getCompoundLineId(), true);
			String compoundText;

			if (compound.isPeak()) {
				PeakCompound pc = (PeakCompound) compound;
				compoundText = Messages.printf(Messages.legendPeakCompoundLineDescText$, (Object[]) new Object[] {
						intensityFormat.format(Double.valueOf(pc.getTotalScale().getValue())),
						peakFormat.format(Double.valueOf(compound.getRate())) });
			} else {
				compoundText = Messages.printf(Messages.legendRegionCompoundLineDescText$, (Object[]) new Object[] {
						peakFormat.format(Double.valueOf(compound.getRate())) });
			}

			registry.setEntryDescription(getCompoundLineId(), compoundText);

			// Show the selection line only when something is selected
			boolean hasSelection = selection.getSelectedPeaks().size() > 0
					|| selection.getSelectedClusters().size() > 0;
			registry.setEntryEnabled(getSelectionLineId(), hasSelection);
			int selectedPeaks = selection.getSelectedPeaks().size();
			int selectedRegions = selection.getSelectedClusters().size();
			String selectText;

			// With exactly one selected cluster the singular text takes only the peak count;
			// otherwise the plural text takes both, such as 4 peaks over 2 clusters, or 0 clusters
			// when none are selected.
			if (selectedRegions == 1) {
				selectText = Messages.printf(Messages.singular(Messages.legendSelectionLineDescText$),
						selectedPeaks);
			} else {
				selectText = Messages.printf(Messages.plural(Messages.legendSelectionLineDescText$),
						selectedPeaks, selectedRegions);
			}

			registry.setEntryDescription(getSelectionLineId(), selectText);
		} else {
			// Hide both lines when there is no compound
			registry.setEntryEnabled(getCompoundLineId(), false);
			registry.setEntryEnabled(getSelectionLineId(), false);
		}

		// onUserInput runs after each refresh so the enabled state also follows whether a compound
		// is loaded.
		onUserInput();
	}
	
	//==============================================================================
	// Accessor Methods
	//==============================================================================
	/**
	 * Returns the compound line id.
	 * 
	 * @return see summary
	 */
	public int getCompoundLineId() {
		return compoundLineId;
	}

	/**
	 * Returns the selection line id.
	 * 
	 * @return see summary
	 */
	public int getSelectionLineId() {
		return selectionLineId;
	}

	//------------------------------------------------------------------------------
	/**
	 * Returns true if the given line id is the selection line.
	 * 
	 * @return see summary
	 */
	public boolean isSelectionLine(int lineId) {
		return selectionLineId == lineId;
	}

  //==============================================================================
  // Inner Classes
  //==============================================================================

	private class LineCallback extends FileBoundTracker {
		public LineCallback(CustomizerController app) {
			super(app);
		}
		
		@Override
		public void onFileChanged(boolean bound) {
			// When bound to a file the compound line becomes the subtrahend; otherwise the -99999
			// marker is written.
			SubtractionContext model = getModel();

			if (bound) {
				int compoundId = getCompoundLineId();
				model.getState().setSubtrahendIndex(compoundId);
			} else {
				// -99999 marks no subtrahend
				model.getState().setSubtrahendIndex(-99999);
			}
		}

		@Override
		public void onSelectionChanged(Integer fileIndex) {
			SubtractionContext model = getModel();

			// A null file index sets the minuend to the same -99999 marker; otherwise the index is
			// used directly.
			if (fileIndex == null) {
				// -99999 marks no minuend
				model.getState().setMinuendIndex(-99999);
			} else {
				model.getState().setMinuendIndex(fileIndex.intValue());
			}
		}
	}
}
