/*
 * Builds one color-change command for the compounds listed in the profiler legend and submits it
 * to the profiler window. Each listed compound gets the next color from the legend's color
 * iterator, or null when colors are turned off. hasVisibleCompound reports whether any annotation
 * in the meta profile is both pinned and colored.
 */
package bratenia.ccma.h.legend;

import bratenia.ccma.annotation.Annotations;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.h.actions.adjust.AdjustColorsCommand;
import bratenia.ccma.h.actions.adjust.AnnotationEditCommand;
import bratenia.util.command.SimpleCommand;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.awt.Color;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class ColorUpdater extends SimpleCommand {
	private final ProfilerWindow host;
	private final boolean useColors;

	public ColorUpdater(ProfilerWindow tuck, boolean userColors) {
		super(true, false);
		Preconditions.checkNotNull(tuck);

		this.useColors = userColors;
		this.host = tuck;
	}

	@Override
	public void run() {
		super.run();

		// Fetch the legend
		final LegendPinnedCompounds pinned = host.getProfilerLegend();
		Iterator<Color> selColors = pinned.createColorIterator();
		Map<Integer, CompoundKey> matches = pinned.getEntryCompounds();
		List<Integer> sortedKeys = pinned.getEntryIndices();
		// Only indices that have a compound are kept, in legend order, so colors go out in that
		// order. For example, indices [3, 1, 5] with compounds at 1 and 5 become [1, 5]: 1 gets
		// the first color and 5 the second.
		sortedKeys.retainAll(matches.keySet());
		Map<CompoundKey, Color> updates = Maps.newHashMap();

		// A null color clears the compound's color
		for (Integer key : sortedKeys) {
			CompoundKey compoundKey = matches.get(key);
			// The iterator only advances when colors are on, so clearing takes no colors.
			Color color = useColors ? selColors.next() : null;
			updates.put(compoundKey, color);
		}

		AnnotationEditCommand command = AdjustColorsCommand.createColorMapCommand(host, updates);
		host.submit(command, true);
	}

	protected static boolean hasVisibleCompound(ProfilerWindow host) {
		// Stays false when there is no meta profile, and the loop stops at the first pinned,
		// colored annotation; each snapshot value is cast to Annotations.
		boolean enabled = false;
		MetaProfile profile = host.getSettings().getMetaProfile();
		if (profile != null) {
			for (Object value : profile.snapshot().values()) {
				Annotations annotations = (Annotations) value;
				if (annotations.isPinned() && annotations.hasColor()) {
					enabled = true;
					break;
				}
			}
		}

		return enabled;
	}
}
