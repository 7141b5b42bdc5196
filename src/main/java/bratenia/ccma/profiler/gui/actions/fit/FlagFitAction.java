package bratenia.ccma.profiler.gui.actions.fit;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.swing.LoggedOptionPane;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.lrtable.LrColumn;
import bratenia.ccma.lrtable.ProfileTable;
import bratenia.util.command.Command;
import bratenia.util.command.SimpleCommand;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.Arrays;
import java.util.Set;

import javax.swing.JOptionPane;

/**
 * Toggles the flag fit setting of the CompoundKeys in targets.
 * 
 * Each time targets are toggled, this class will check a one-time user preference: if the AreaFit column
 * is not currently displayed, it will show a dialog introducing area fits and asking if the AreaFit column
 * should be displayed.  The preference is cleared before the dialog is shown, so it will not re-appear.
 */
public final class FlagFitAction extends SimpleCommand {

	private final ProfilerWindow frame;
	private final Set targets;
	
	
	public static final Command create(ProfilerWindow frame, CompoundKey cpd) {
		final MetaProfile profile = frame.getSettings().getProfile();
		Preconditions.checkNotNull(profile);
		Preconditions.checkNotNull(cpd);
		Set fallBackTargets = ImmutableSet.of();
		// only a compound that is not flagged yet is toggled
		if (!profile.containsMember(cpd))
			fallBackTargets = ImmutableSet.of(cpd);
		return new FlagFitAction(frame, fallBackTargets, false);
	}
	
	
	private FlagFitAction(ProfilerWindow frame, Set targets, boolean recordUndo) {
		super(true, true, recordUndo);
		Preconditions.checkNotNull(frame);
		Preconditions.checkArgument(targets != null);
		this.frame = frame;
		// The targets are copied, so later changes to the caller's set do not affect this command
		// or its inverse.
		this.targets = ImmutableSet.copyOf(targets);
		
		getInt(ProfilerMessages.flagfitUndoMenuName$);
		getLong(ProfilerMessages.flagfitRedoMenuName$);
	}
	
	
	@Override
	public void run() {
		super.run();
		setSilent(targets.isEmpty());
		
		if (!isSilent()) {
			final MetaProfile profile = frame.getSettings().getProfile();
			final String key = getClass().getName();
			if (targets.size() > 1)
				profile.setFlag(key, true);
			try {
				for (Object target : targets) {
					// Each target is inverted from its current state, so running the same targets
					// again undoes the change. getInverse relies on this.
					profile.setMember(
						(CompoundKey) target,
						!profile.containsMember((CompoundKey) target));
				}
				frame.getSettings().setDirty(true);
				showIntro(frame);
			} finally {
				profile.setFlag(key, false);
			}
		}
	}
	
	
	/**
	 * Checks the "areas" introduction preference and maybe shows the introduction.
	 * 
	 * @param frame  the profiler window the introduction is shown for
	 */
	public static void showIntro(ProfilerWindow frame) {
		if (Prefs.getBoolean("profiler.introduce.areas")) {
			// The preference is cleared before asking the user, so the intro appears at most once,
			// whatever the answer.
			Prefs.setBoolean("profiler.introduce.areas", false);
			
			ProfileTable table = frame.getTableView();
			boolean displayed = Iterables.contains(
					Arrays.asList(table.getVisibleIdentifiers()), LrColumn.AREA);
			if (!displayed) {
				String column = LrColumn.AREA.getHeader(false);
				if (LoggedOptionPane.confirmWithOptions(frame.getFrame(),
						ProfilerMessages.printf(ProfilerMessages.flagfitIntroduceText$, column),
					    ProfilerMessages.flagfitIntroduceTitle$, JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION) {
					table.showColumn(LrColumn.AREA);
				}
			}
		}
	}


	
	@Override
	public Command getInverse() {
		return new FlagFitAction(frame, targets, !isSilent());
	}
	
}
