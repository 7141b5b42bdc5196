/*
 * Autofits the selected compounds against the current spectrum as an undoable command. The fits
 * are computed on the calling thread. They are then written into the profile on the graphics
 * thread, and the values they replaced become a new command that getInverse returns. A peak
 * compound is fitted on a copy and yields a row whose slot 0 is the concentration and whose slots
 * 1 onward are cluster values. Any other library compound yields a one-slot row holding TRUE for
 * membership. An inverse replays its stored rows through the same apply step, so undo and redo
 * swap rows back and forth.
 */
package bratenia.ccma.profiler.gui.actions.fit;

import bratenia.ccma.chemistry.ConcValue;
import bratenia.ccma.chemistry.Concentration;
import bratenia.ccma.ui.KeyStrokeSuppressor;
import bratenia.ccma.delaydialog.DelayDialog;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.swing.LoggedOptionPane;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.cluster.ClusterKey;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.fit.clusters.step.AutoFitResult;
import bratenia.ccma.fit.clusters.step.AutoFitter;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.settings.ProfileSettings;
import bratenia.util.GuiUtils;
import bratenia.util.command.Command;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;
import bratenia.util.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.awt.event.ActionListener;
import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

public final class AutofitAction extends SimpleCommand {

	/**
	 * Shared with AutofitMenuItem as its accelerator, and suppressed for the whole duration of
	 * run.
	 */
	private static final KeyStroke autofitHotKey =
		GuiUtils.getKeyStroke(ProfilerMessages.autofitSelectedHotKey$);
	
	private final ProfilerWindow frame;
	/**
	 * At most one of selection and results is set: selection for a fresh autofit from create, and
	 * results, keyed by compound with a row as value, for an inverse that replays rows.
	 */
	private final Set selection;
	private final Map results;
	
	/**
	 * True when more than one compound was selected; showResult then reports in a dialog instead
	 * of the status bar.
	 */
	private final boolean multiple;
	/**
	 * Written inside the graphics-thread runnable once rows are applied, and left null when
	 * nothing was found.
	 */
	private Command resultCommand = null;
	
	
	/**
	 * Throws IllegalStateException when no compound is selected.
	 */
	public static final Command create(ProfilerWindow frame) {
		final Set set = frame.getSettings().getSelectedCompounds();
		Preconditions.checkState(!set.isEmpty());
		return new AutofitAction(frame, set, null, set.size() > 1, false);
	}
	
	
	
	private AutofitAction(ProfilerWindow frame, Set selection, Map results,
			  boolean multiple, boolean recordUndo) {
		super(false, true, recordUndo);
		Preconditions.checkNotNull(frame);
		// Neither both may be given, nor may the one given be empty.
		Preconditions.checkArgument(selection == null || results == null);
		Preconditions.checkArgument(selection == null || selection.size() > 0);
		Preconditions.checkArgument(results == null || results.size() > 0);
		
		this.frame = frame;
		this.selection = selection;
		this.results = results;
		
		this.multiple = multiple;
		
		// getInt and getLong receive the undo and redo menu names for this command.
		getInt(ProfilerMessages.autofitUndoMenuName$);
		getLong(ProfilerMessages.autofitRedoMenuName$);
	}
	
	
	
	@Override
	public void run() {
		super.run();
		try {
			// The key stroke is released in the finally block, even when fitting or applying
			// throws.
			KeyStrokeSuppressor.suppressKeyStroke(autofitHotKey);
			if (results == null) {
				applySelection();
			} else {
				reapplyResults();
			}
		} finally {
			KeyStrokeSuppressor.unsuppressKeyStroke(autofitHotKey);
		}
	}
	
	
	private void reapplyResults() {
		assert results != null;
		final ProfileSettings settings = frame.getSettings();
		Preconditions.checkNotNull(settings.getSpectrum());
		
		// Profile writes go through the graphics thread, which applyAreaValues and applyFlagValue
		// check for.
		GraphicsThreads.runOnGraphicsThread(new Runnable() {
			@Override public void run() {
				Map appliedResults;
				if (results.isEmpty()) {
					setSilent(true);
					resultCommand = null;
				} else {
					final MetaProfile annotation = settings.getProfile();
					appliedResults = applyResults(results, annotation);
					// applyResults returns the values it overwrote, so this command restores them,
					// and its own inverse in turn restores these rows.
					resultCommand = new AutofitAction(frame, null, appliedResults, false, !isSilent());
					settings.setDirty(true);
				}
			}
		});
	}
	
	

	private void applySelection() {
		assert results == null;
		final ProfileSettings settings = frame.getSettings();
		final FourierSpectrum spectrum = settings.getSpectrum();
		Preconditions.checkNotNull(spectrum);
		Preconditions.checkNotNull(selection);
		Preconditions.checkArgument(selection.size() > 0);
		/* Only link the profile if we have multiple compounds to autofit. */
		boolean singleCompound = selection.size() == 1;
		if (!singleCompound) {
			// Only a run over several compounds is wrapped in a settings operation named after
			// this class.
			settings.beginOperation(getClass().getName());
		}
		
		try {
			/* A progress dialog is only shown when several compounds are autofit. */
			final DelayDialog dialog = singleCompound ? DelayDialog.NULL_DIALOG :
				DelayDialog.show(ProfilerMessages.autofitDelayDialogText$, frame.getFrame(),
						DelayDialog.CancelOption.NONE, false);
			
			final Map found;
			try {
				// Fitting runs on the calling thread while the dialog shows progress, and the
				// dialog is closed even if collection throws.
				found = collectResults(selection, spectrum, dialog);
			} finally {
				dialog.close();
			}
			
			GraphicsThreads.runOnGraphicsThread(new Runnable() {
				@Override public void run() {
					Map appliedResults;
					// When nothing was fitted, the command turns silent and has no inverse, but
					// the user still sees the failure message.
					if (found == null || found.isEmpty()) {
						setSilent(true);
						resultCommand = null;
						showResult(found);
					} else { // at least one successful fit applied
						final MetaProfile annotation = settings.getProfile();
						appliedResults = applyResults(found, annotation);
						resultCommand = new AutofitAction(frame, null, appliedResults, false, !isSilent());
						settings.setDirty(true);
						showResult(found);
					}
				}
			});
		} finally {
			settings.endOperation(getClass().getName());
		}
	}


    /* Compute the mapping of Keys to values that need to applied to the profile. */
    private static Map collectResults(Set set, FourierSpectrum spectrum, DelayDialog dialog) {
		Preconditions.checkNotNull(spectrum);
		Preconditions.checkNotNull(set);
		// Peak keys map to a concentration-plus-clusters row, and other compounds present in the
		// library map to a {TRUE} row.
		final Map map = Maps.newHashMap();
		final CompoundLibrary library = CompoundLibrary.getInstance();
		int done = 0;
		
		for (CompoundKey aSelection : (Set<CompoundKey>) set) {
			// A peak key that is missing from the library, or whose fit returns null, is left out
			// of the map.
			if (aSelection != null && aSelection.isPeak()) {
				PeakCompound compound = null;
				if (aSelection != null && library.containsCompound(aSelection)) {
					compound = (PeakCompound) library.loadCompound(aSelection);
				}
				if (compound != null) {
					Object[] values = computeRow(compound, spectrum);
					if (values != null) { // null = failure
						map.put(compound.getKey(), values);
					}
				}
			} else if (aSelection != null && library.containsCompound(aSelection)) {
				// Non-peak compounds are not fitted; their TRUE row makes applyFlagValue set them
				// as members.
				map.put(aSelection, new Object[] {Boolean.TRUE});
			}
			// Progress is the fraction of keys handled, skipped ones included; with 4 keys it goes
			// 0.25, 0.5, 0.75, 1.0.
			dialog.getProgress().setValue((double) ++done / set.size());
		}
		return map;
	}
	
	
    
    /**
     * Returns null when the fit result is empty or anything is thrown; a fit with 3 clusters gives
     * a 4-slot row.
     */
    private static Object[] computeRow(PeakCompound compound, FourierSpectrum spectrum) {
		Preconditions.checkNotNull(spectrum);
		Preconditions.checkNotNull(compound);
		Object[] row = null;
		
		try {	
			/* Autofit a copy so that the original compound is not modified. */
			PeakCompound copy = new PeakCompound(compound);
			copy.setSpectrum(spectrum);
			AutoFitResult result = AutoFitter.autofit(copy, spectrum);
	   
			if (!result.isEmpty()) {
				// row[0] is the concentration; row[1]+ are the values for each cluster
			   	row = new Object[result.clusterCount() + 1];
				// A null slot means the fit gave no value there, and the apply step then leaves
				// the profile's value unchanged.
				row[0] = result.getConcentration() == null ? null
						: Concentration.of(result.getConcentration().getValue(), true);
				for (int i = 0; i < result.clusterCount(); i++) {
					final ConcValue value = result.getCluster(i);
					row[i + 1] = value == null ? null : ConcValue.valueOf(value.getValue(), true);
				}
			}
            
            // Log all fits, even failed ones.
			Log.log(result.describe(true));
        } catch(Throwable e) {
			// just log the problem and keep going
			row = null;
			// Catching Throwable here lets collectResults move on to the next compound after one
			// fit fails.
			Log.logException(e);
        }
		
		return row;
	}
	
			
	
	/**
	 * Applies each row and collects the overwritten values under the same keys, giving rows of the
	 * same shape that a later apply can replay.
	 */
	private static Map applyResults(Map map, MetaProfile profile) {
		Preconditions.checkNotNull(profile);
		final Map applied = Maps.newHashMap();
	
		// With more than one entry, the profile flag named after this class is raised for the
		// batch; the finally block clears it in every case.
		if (map.size() > 1)
			profile.setFlag(AutofitAction.class.getName(), true);
		try {
		
			for (Object o : map.entrySet()) {
				Map.Entry pair = (Map.Entry) o;
				if (pair != null) {
					final CompoundKey key = (CompoundKey) pair.getKey();
					final Object[] values = (Object[]) pair.getValue();
					// Peak keys take the area path and all other keys take the membership path.
					Object[] row = key.isPeak() ? applyAreaValues(values, key, profile) :
						applyFlagValue(values, key, profile);
					assert row != null && key != null;
					applied.put(key, row);
				}
			}
		} finally {
			profile.setFlag(AutofitAction.class.getName(), false);
		}
		return applied;
	}




	private static Object[] applyAreaValues(Object[] row, CompoundKey key, MetaProfile profile) {
		Preconditions.checkNotNull(profile);
		Preconditions.checkNotNull(row);
		Preconditions.checkArgument(row.length >= 1);
		Preconditions.checkNotNull(key);
		Preconditions.checkArgument(key.isPeak());
		GraphicsThreads.checkGraphicsThread(true);
		
		// Old concentration and cluster values are all read before any write, so reverse holds the
		// pre-call state; 2 clusters give a 3-slot reverse.
		final int nclusters = row.length - 1;
		final Object[] reverse = new Object[nclusters + 1];

		reverse[0] = profile.getConcentration(key);
		
		for (int i = 0; i < nclusters; i++) {
			reverse[i + 1] = profile.getClusterValue(new ClusterKey(key, i));
		}		
		if (row[0] != null) {
			profile.setConcentration(key, (Concentration) row[0]);
		}
		
		for (int i = 0; i < nclusters; i++) {
			if (row[i + 1] != null) {
				profile.setClusterValue(new ClusterKey(key, i), (ConcValue) row[i + 1]);
			}
		}
		
		return reverse;
	}
	
	
	private static Object[] applyFlagValue(Object[] row, CompoundKey key, MetaProfile profile) {
		Preconditions.checkNotNull(profile);
		Preconditions.checkNotNull(row);
		Preconditions.checkArgument(row.length == 1);
		Preconditions.checkNotNull(key);
		Preconditions.checkArgument(!key.isPeak());
		GraphicsThreads.checkGraphicsThread(true);
		
		// Records current membership as a one-slot Boolean row, which applyFlagValue can replay
		// later.
		final Object[] reverse = new Object[] {profile.containsMember(key)};
		
		if (row[0] != null) {
			profile.setMember(key, ((Boolean) row[0]).booleanValue());
		}
		
		return reverse;
	}
	
		

    /* Report the results of the autofit to the user, in a dialog when several compounds were
     * fitted and in the status bar otherwise. */
	private void showResult(Map map) {
		// Valid only for a fresh autofit, since an inverse built with results is rejected.
		Preconditions.checkArgument(results == null);
		GraphicsThreads.checkGraphicsThread(true);
		
		if (map.isEmpty()) {
			if (multiple) {
				LoggedOptionPane.message(frame.getFrame(), ProfilerMessages.autofitFailedDialogText$,
						ProfilerMessages.autofitSuccessDialogTitle$, JOptionPane.INFORMATION_MESSAGE);
			} else {
				frame.getStatusBar().setStatusText(ProfilerMessages.printf(ProfilerMessages.autofitFailedStatusText$));
			}
			
		} else if (multiple) {
			// The dialog reports rows applied against compounds selected, for example 3 of 5.
			LoggedOptionPane.message(frame.getFrame(),
					ProfilerMessages.printf(ProfilerMessages.pluralize(ProfilerMessages.autofitSuccessDialogText$,
					(selection.size() > 1)), map.size(), selection.size()),
					ProfilerMessages.autofitSuccessDialogTitle$, JOptionPane.INFORMATION_MESSAGE);
		} else {
			int fitted = 0;
			// With a single compound, its only row sets the message by counting non-null cluster
			// slots; {c, v, null, w} reports 2 of 3.
			Object[] row = (Object[]) map.get(Iterables.getFirst(map.keySet(), null));
			int nclusters = row.length - 1; // row[0] is concentration; row[1:] are clusters
			for (int i = 0; i < nclusters; i++) {
				if (row[i + 1] != null) fitted++;
			}
			frame.getStatusBar().setStatusText(ProfilerMessages.printf(ProfilerMessages.pluralize(
					ProfilerMessages.autofitSuccessStatusText$, (nclusters > 1)), fitted, nclusters));
			
			// A one-slot TRUE row comes from a non-peak compound being set as a member, so the
			// area introduction may be offered.
			boolean isFlagrow = row.length == 1 && row[0] instanceof Boolean && (Boolean) row[0];
			
			if (isFlagrow) {
				FlagFitAction.showIntro(frame);
			}
		}
	}

	
	@Override
	public Command getInverse() {
		// Null before any run and after a run that found nothing to apply.
		return resultCommand;
	}
	


	/**
	 * Fits and applies with no dialog, undo command, settings operation or dirty marking; the
	 * profile is written through runOnGraphicsThread.
	 */
	public static void applyAll(Set set, FourierSpectrum spectrum, MetaProfile profile) {
		Preconditions.checkNotNull(spectrum);
		Preconditions.checkNotNull(set);
		Preconditions.checkNotNull(profile);
		final Map found = collectResults(set, spectrum, DelayDialog.NULL_DIALOG);
		
		GraphicsThreads.runOnGraphicsThread(new Runnable() {
			@Override public void run() {
				applyResults(found, profile);
			}
		});
	}
	
	
	
	/**
	 * Menu entry that takes autofitHotKey as its accelerator and calls applyPending after its
	 * fields are set.
	 */
	public static class AutofitMenuItem extends DelegatingAction {
		
		public AutofitMenuItem(ActionListener listener) {
			super(listener);
			name = ProfilerMessages.autofitMenuName$;
			actionCommandKey = "autofit-cpds-command";
			acceleratorKey = autofitHotKey;
			iconName = "/graphics/icons/profiler/24x24/autofit.png";
			applyPending();
		}
		
	}
	
}
