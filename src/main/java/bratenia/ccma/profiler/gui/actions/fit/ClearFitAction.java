/*
 * Clears fits on the selected compounds as an undoable command. Peak compounds get a zero
 * concentration and a false membership, and every cluster value the profile holds for a selected
 * compound is set to empty. Each apply helper returns the values it overwrote, and those maps
 * become the fits of the inverse command, which replays them through the same run path. The static
 * clearFit does the same clearing directly on a profile without building a command.
 */
package bratenia.ccma.profiler.gui.actions.fit;

import bratenia.ccma.chemistry.ConcValue;
import bratenia.ccma.chemistry.Concentration;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.cluster.ClusterKey;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.settings.ProfileSettings;
import bratenia.util.command.Command;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import com.google.common.base.Preconditions;

import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class ClearFitAction extends SimpleCommand {

	private final ProfilerWindow frame;
	private final Map areaFits;
	private final Map lineFits;
	private final Map flagFits;
	/**
	 * Passed unchanged to the inverse; when it is false, run raises the profile flag named after
	 * this class during the writes.
	 */
	private final boolean recordUndo;
	
	/**
	 * Filled by run with the values just overwritten, then handed to getInverse as the fits to
	 * restore.
	 */
	private final Map previousAreaFits = new HashMap();
	private final Map previousLineFits = new HashMap();
	private final Map previousFlagFits = new HashMap();
	
	
	
	public static ClearFitAction create(ProfilerWindow frame) {
		final ProfileSettings settings = frame.getSettings();
		final Set keys = settings.getSelectedCompounds();
		final MetaProfile profile = settings.getProfile();
		final Map areaFits = collectAreas(keys);
		final Map lineFits = collectLineKeys(keys, profile);
		final Map flagFits = collectFlags(keys);
		boolean singleInteraction = keys.size() <= 1;
		
		final ClearFitAction action = new ClearFitAction(frame, areaFits, lineFits, flagFits, singleInteraction, false);
		
		action.getInt(ProfilerMessages.clearFitUndoMenuName$);
		action.getLong(ProfilerMessages.clearFitRedoMenuName$);
		return action;
	}
	
	
	private ClearFitAction(ProfilerWindow frame, Map areaFits, Map lineFits, Map flagFits,
						   boolean recordUndo, boolean muzzled) {
		super(true, true, muzzled);
		Preconditions.checkNotNull(frame);
		Preconditions.checkNotNull(areaFits);
		Preconditions.checkNotNull(lineFits);
		Preconditions.checkNotNull(flagFits);
		this.frame = frame;
		this.areaFits = areaFits;
		this.lineFits = lineFits;
		this.flagFits = flagFits;
		this.recordUndo = recordUndo;
	}
	
	
	@Override
	public void run() {
		super.run();
		GraphicsThreads.checkGraphicsThread(true); // this action must be done on the gui thread
		
		final ProfileSettings settings = frame.getSettings();
		final MetaProfile profile = settings.getProfile();
		
		try {
			// The flag is raised only when recordUndo is false, but the finally block clears it
			// either way.
			if (!recordUndo)
				profile.setFlag(getClass().getName(), true);
			
			// When there is nothing to clear, the command turns silent, the previous maps stay
			// empty and the profile is not marked dirty.
			if (areaFits.isEmpty() && lineFits.isEmpty() && flagFits.isEmpty()) {
				setSilent(true);
			} else {
				// putAll replaces entries by key, so a repeated run leaves the values seen by the
				// latest run.
				previousAreaFits.putAll(applyAreaFits(areaFits, profile));
				previousLineFits.putAll(applyLineFits(lineFits, profile));
				previousFlagFits.putAll(applyFlagFits(flagFits, profile));
			}
			if (!isSilent())
				settings.setDirty(true);
			
		} finally {
			profile.setFlag(getClass().getName(), false);
		}

	}
	
	
	@Override
	public Command getInverse() {
		// The inverse takes the captured previous values as its fits, so running it writes them
		// back and captures the cleared values in turn for redo.
		final SimpleCommand inverse = new ClearFitAction(frame, previousAreaFits, previousLineFits,
				previousFlagFits, recordUndo, !isSilent());
		// getInt and getLong receive this command's long and short descriptions.
		inverse.getInt(getLongDescription());
		inverse.getLong(getShortDescription());
		return inverse;
	}

	
	
	// returns map of cleared concentration fits for peak compounds
	private static Map collectAreas(Set keys) {
		Preconditions.checkNotNull(keys);
		final Map map = new HashMap();
		for (Object key : keys) {
			if (((CompoundKey) key).isPeak())
				map.put(key, Concentration.ZERO);
		}
		return map;
	}
	
	
	
	// returns map of cleared cluster values for the compounds' clusters
	private static Map collectLineKeys(Set keys, MetaProfile profile) {
		// Reads the profile's current cluster keys, so only clusters that already hold a value are
		// emptied, for peak and non-peak compounds alike.
		Preconditions.checkNotNull(keys);
		final Map map = new HashMap();
		Iterator iter = keys.iterator();
		while (iter.hasNext()) {
			CompoundKey key = (CompoundKey) iter.next();
			Set lineKeys = profile.getClusterValues(key).keySet();
			for (Object o : lineKeys) {
				ClusterKey lineKey = (ClusterKey) o;
				map.put(lineKey, ConcValue.EMPTY);
			}
		}
		return map;
	}
	
	
	
	// returns map of cleared flag fits for compounds
	private static Map collectFlags(Set keys) {
		Preconditions.checkNotNull(keys);
		final Map map = new HashMap();
		for (Object key : keys) {
			// Only peak keys get a false membership, the same keys that collectAreas zeroes.
			if (((CompoundKey) key).isPeak())
				map.put(key, false);
		}
		return map;
	}
	
	
	private static Map applyAreaFits(Map areaFits, MetaProfile profile) {
		final Map reverse = new HashMap();
		for (Object key : areaFits.keySet()) {
			final CompoundKey compoundKey = (CompoundKey) key;
			// The old value is read before the cleared one is written, so reverse holds what was
			// overwritten.
			reverse.put(compoundKey, profile.getConcentration(compoundKey));
			profile.setConcentration(compoundKey, (Concentration) areaFits.get(key));
		}
		return reverse;
	}
	
	
	private static Map applyLineFits(Map lineFits, MetaProfile profile) {
		final Map reverse = new HashMap();
      	for (Object o : lineFits.keySet()) {
			final ClusterKey lineKey = (ClusterKey) o;
			// Reverse is keyed by cluster key, which lets applyLineFits replay it directly as
			// fits.
			reverse.put(lineKey, profile.getClusterValue(lineKey));
			profile.setClusterValue(lineKey, (ConcValue) lineFits.get(o));
		}
		return reverse;
	}
	
	
	private static Map applyFlagFits(Map flagFits, MetaProfile profile) {
		final Map reverse = new HashMap();
		for (Object key : flagFits.keySet()) {
			final CompoundKey compoundKey = (CompoundKey) key;
			// Membership is stored as a Boolean so the reverse map can be fed back into
			// applyFlagFits.
			reverse.put(compoundKey, profile.containsMember(compoundKey));
			profile.setMember(compoundKey, ((Boolean) flagFits.get(key)).booleanValue());
		}
		return reverse;
	}
	
	
	
	/**
	 * Clears without keeping reverse values, raising a profile flag or marking the settings dirty;
	 * cluster keys are read before any value is cleared.
	 */
	public static void clearFit(MetaProfile profile, Set set) {
		Preconditions.checkNotNull(profile);
		Preconditions.checkNotNull(set);
		applyAreaFits(collectAreas(set), profile);
		applyLineFits(collectLineKeys(set, profile), profile);
		applyFlagFits(collectFlags(set), profile);
	}
	
	
	
	/**
	 * Menu entry with no accelerator, whose name uses the singular form of the clear-selected
	 * text.
	 */
	public static class ClearFitMenuItem extends DelegatingAction {
		
		public ClearFitMenuItem(ActionListener listener) {
			super(listener);
			name = ProfilerMessages.singular(ProfilerMessages.clearFitClearSelectedActionName$);
			actionCommandKey = "clear-fit-command";
			iconName = "/graphics/icons/profiler/24x24/clear.fit.png";
			applyPending();
		}
		
	}
}
