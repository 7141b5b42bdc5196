/*
 * Builds the profiler's legend: one category with spectrum, sum, subtraction and selected-compound
 * lines, whose enabled state, text, color and pin actions refreshLegend keeps in step with the
 * profile settings. The constructor schedules initLines on the graphics thread, creates the two
 * pin actions and a subtraction tracker, then registers listeners on the settings, filter adapter,
 * selection model and preferences. Each of those listeners leads to refreshLegend, and dispose
 * detaches them. Actions chosen on the selected line become annotation edit commands submitted to
 * the profiler.
 */
package bratenia.ccma.h.legend;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.prefs.PrefListener;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.annotation.Annotations;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.annotation.NoOpListener;
import bratenia.ccma.annotation.ProfileListener;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.colorpicker.ColorButton;
import bratenia.ccma.a.b.panel.EntryRegistry;
import bratenia.ccma.a.b.panel.LabelStyle;
import bratenia.ccma.a.b.panel.LegendAction;
import bratenia.ccma.a.b.panel.LegendCategory;
import bratenia.ccma.a.b.panel.LegendEntry;
import bratenia.ccma.a.b.panel.LegendPanel;
import bratenia.ccma.graph.view.GraphViewBase;
import bratenia.ccma.a.c.subtraction.FileBoundTracker;
import bratenia.ccma.a.c.subtraction.SubtractionContext;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.h.cache.CacheListener;
import bratenia.ccma.h.cache.NoOpCacheListener;
import bratenia.ccma.h.actions.adjust.AdjustColorsCommand;
import bratenia.ccma.h.actions.adjust.AnnotationEditCommand;
import bratenia.ccma.h.actions.adjust.PinAdjust;
import bratenia.ccma.profiler.settings.ProfileSettings;
import bratenia.util.GuiUtils;
import bratenia.util.Strings;
import bratenia.util.command.GraphicsThreads;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.awt.Color;
import java.util.Set;

public final class ProfilerLegend extends LegendPinnedCompounds {
	/**
	 * Shared by all instances; its name is formatted with the profiler module name, and entries
	 * appear in the order added, so the order of addEntry calls in initLines is the display order.
	 */
	private static final LegendCategory category =
			new LegendCategory(Strings.format(CommonMessages.legendModuleCategoryName$,
					new Object[] {ModuleId.PROFILER.getModuleName()}),
					0, LegendCategory.SortOrder.ORDER_ADDED);

	private final LegendAction unpinnedLineOption;
	private final LegendAction pinnedLineOption;
	private final ProfilerWindow profiler;
	/**
	 * Holds the CompoundColorMenu pickers handed out by createEntryPicker, so refreshLegend can
	 * push the select-line color preference to each one; it is cleared on dispose.
	 */
	private final Set<CompoundColorMenu> selectionRenderers = Sets.newHashSet();
	private final FileBoundTracker rangeListener;
	/**
	 * Entry indices returned by addEntry in initLines; they hold their default of 0 until
	 * initLines has run.
	 */
	private int spectrumLine;
	private int sumLine;
	private int selectedLine;
	private StateListener stateListener;
	private ProfileListener pinListener;
	private CacheListener uiChangeListener;
	private PrefListener prefListener;

	public ProfilerLegend(ProfilerWindow profiler) {
		super(profiler);
		Preconditions.checkNotNull(profiler);
		this.profiler = profiler;
		GraphicsThreads.runOnGraphicsThread(new Runnable() {
			@Override
			public void run() {
				initLines();
			}
		});

		// Compound operations

		this.unpinnedLineOption = new PinOption(this, selectedLine, false);
		this.pinnedLineOption = new PinOption(this, selectedLine, true);

		// The tracker sets the spectrum and sum lines as minuend and subtrahend of the subtraction
		// when a file is set up.
		this.rangeListener = new SpectrumRangeListener(profiler);

		registerListeners();
	}

	private void initLines() {
		// Entries and actions may only be built on the graphics thread.
		GraphicsThreads.checkGraphicsThread(true);

		final ProfilerLegend ln = this;
		addCategoryActions(category);

		// Spectrum line
		spectrumLine = addEntry(new LabelStyle(ProfilerMessages.legendSpectrumLineLabel$, "", true,
				Prefs.getBoolean("profiler.show.specline"),
				false, "profiler.color.spectrum"), category);

		addEntryActions(spectrumLine, new ColorAction(ln, spectrumLine), new SelectAction(ln, spectrumLine));

		// "Sum" line
		sumLine = addEntry(new LabelStyle(ProfilerMessages.legendSumLineLabel$, "", true,
				Prefs.getBoolean("profiler.show.sumline"),
				false, "profiler.color.sumline"), category);

		addEntryActions(sumLine, new ColorAction(ln, sumLine), new SelectAction(ln, sumLine));

		// Sub line
		addSubtractionEntry(category,
				"profiler.show.subline", // line itself
				"profiler.color.subline"); // line color

		// Selected line
		selectedLine = addEntry(new LabelStyle(ProfilerMessages.legendSelLineLabel$, "", true,
				true,
				false,
				Color.BLACK), category);

		addEntryActions(selectedLine,
				new ColorAction(ln, selectedLine),
				new HideAction(ln, selectedLine));

		// Update entries
		setColorName("profiler.color.overlaylines");

		// Fills enabled states and descriptions from the current settings right after the entries
		// exist.
		refreshLegend();
	}

	@Override
	public void dispose() {
		// Listeners are removed first, so no refresh reaches the tracker or renderers after they
		// are released.
		unregisterListeners();
		rangeListener.release();
		selectionRenderers.clear();
		super.dispose();
	}

	/** Initializes and attaches all required listeners. */
	private void registerListeners() {
		stateListener = new StateListener() {
			@Override
			public void onStateChanged(ObservableState state, String property) {
				refreshLegend();
			}
		};
		final ProfileSettings settings = profiler.getSettings();
		// Selection, spectrum and meta profile changes all rebuild the legend.
		settings.addPropertyListener(stateListener, "selcmpds");
		settings.addPropertyListener(stateListener, "spctrum");
		settings.addPropertyListener(stateListener, "metaprofile");

		// Single annotation changes refresh only when they concern the selected compound; a batch
		// refreshes once, when it ends.
		pinListener = new NoOpListener() {
			@Override
			public void onAnnotationChanged(CompoundKey key, Annotations oldValue, Annotations newValue,
					boolean batch) {
				Compound selected = settings.getSelectedCompoundData();
				if (selected != null && GuiUtils.safeEquals(key, selected.getKey())) {
					refreshLegend();
				}
			}

			@Override
			public void onBatchChanged(boolean started) {
				if (!started) {
					refreshLegend();
				}
			}
		};
		settings.getFilterAdapter().putProfile(pinListener, false);

		uiChangeListener = new NoOpCacheListener() {
			@Override
			public void onCompoundToggled(CompoundKey key, boolean value) {
				Compound selected = settings.getSelectedCompoundData();
				if (selected != null && GuiUtils.safeEquals(key, selected.getKey())) {
					refreshLegend();
				}
			}
		};
		settings.getSelectionModel().addListener(uiChangeListener);

		prefListener = new PrefListener() {
			@Override
			public void prefChanged(String key) {
				refreshLegend();
			}
		};
		// Only the select-line color preference is watched; other preference keys used by the
		// entries are not listened to here.
		Prefs.addListener(prefListener, "profiler.color.selectline");
	}

	/** Cleans up and removes all listeners. */
	private void unregisterListeners() {
		ProfileSettings settings = profiler.getSettings();
		settings.removeListener(stateListener);
		settings.getFilterAdapter().removeProfile(pinListener);
		settings.getSelectionModel().removeListener(uiChangeListener);
		Prefs.removeListener(prefListener);
	}

	@Override
	protected boolean handleEntryAction(LegendEntry line, int id, String ref) {
		final ProfileSettings settings = profiler.getSettings();

		boolean handled = false; // set to true if we handle it here

		if (isSelLine(id) && "legend.changed.color".equals(ref)) {
			Compound selected = settings.getSelectedCompoundData();
			if (selected != null) {
				CompoundKey key = selected.getKey();

				// At this point, someone chose a color from the pop up color picker
				Color color = line.getColor();

				// Now go change the color on the annotations
				AnnotationEditCommand command = AdjustColorsCommand.createSingleColorCommand(profiler, key, color);
				profiler.submit(command, true);

				// This forces the new color on the line entry
				getLegendState().setEntryColor(id, CompoundColorMenu.getColor(profiler, key));
			}
			handled = true;
		} else if (isSelLine(id) && "legend.changed.pin".equals(ref)) {
			final Compound selected = settings.getSelectedCompoundData();
			final MetaProfile metaProfile = settings.getMetaProfile();

			if (selected != null && metaProfile != null) {
				final boolean pinned = metaProfile.getAnnotations(selected.getKey()).isPinned();
				final AnnotationEditCommand command = PinAdjust.createForCompound(profiler, selected.getKey(), !pinned);
				profiler.submit(command, true);
			}

			handled = true;
		} else if (isSelLine(id) && "legend.changed.visibilty".equals(ref)) {
			// Clearing the selected compounds leaves no selected compound, so the next refresh
			// disables this line.
			settings.setSelectedCompounds((Set) null);
			handled = true;
		}

		// super runs only for commands not handled above.
		return handled || super.handleEntryAction(line, id, ref);
	}

	@Override
	protected LegendEntry createEntry(LegendCategory cat, int position) {
		LabelStyle style = getLegendState().getEntry(position);
		if (style.getTitle().equals(ProfilerMessages.legendSelLineLabel$)) {
			return new CompoundLegendItem(getCategoryPanel(cat), position, createEntryPicker(cat,
					position, style));
		}
		return super.createEntry(cat, position);
	}

	@Override
	protected ColorButton createEntryPicker(LegendCategory cat, int position, LabelStyle style) {
		final ColorButton picker;
		if (style.getTitle().equals(ProfilerMessages.legendSelLineLabel$)) {
			picker = new CompoundColorMenu(profiler);
		} else {
			picker = super.createEntryPicker(cat, position, style);
		}

		// The instanceof test also records a CompoundColorMenu returned by super, so every such
		// picker gets the select-line color.
		if (picker instanceof CompoundColorMenu) {
			this.selectionRenderers.add((CompoundColorMenu) picker);
		}

		return picker;
	}

	@Override
	protected void onUserInput() {
		super.onUserInput();
		boolean hasSpectrum = profiler.getSettings().getSpectrum() != null;
		setEnabled(isEnabled() && hasSpectrum);
	}

	protected ProfilerWindow getProfiler() {
		// Calls super.getModel directly, because calling getModel here would go back through the
		// override below and recurse.
		return (ProfilerWindow) super.getModel();
	}

	@Override
	protected Set getUsedColors() {
		EntryRegistry registry = getLegendState();
		return ImmutableSet.of(registry.getEntryColor(getSpectrumLine()), registry.getEntryColor(getSumLine()),
				registry.getEntryColor(getEntryIndex()), Prefs.getColor("profiler.color.selectline"));
	}

	/**
	 * With a spectrum, it enables the spectrum and sum lines and writes their descriptions. The
	 * selected line is then enabled only when a compound is selected, and takes that compound's
	 * color and name. The pin action shown matches the compound's pinned state: a pinned compound
	 * gets pinnedLineOption, and unpinnedLineOption is removed. Without a spectrum, all three
	 * lines are disabled.
	 */
	private void refreshLegend() {
		EntryRegistry registry = getLegendState();

		final ProfileSettings settings = profiler.getSettings();
		MetaProfile metaProfile = settings.getMetaProfile();
		FourierSpectrum spectrum = settings.getSpectrum();

		if (spectrum != null) {
			registry.setEntryEnabled(getSpectrumLine(), true);
			registry.setEntryDescription(getSpectrumLine(), describeSpectrum(spectrum));

			registry.setEntryEnabled(getSumLine(), true);
			// The sum text shows the active compound count, or 0 when there is no meta profile.
			final int cmps = metaProfile == null ? 0 : metaProfile.getActiveCount();
			registry.setEntryDescription(getSumLine(), ProfilerMessages.printf(ProfilerMessages.legendSumLineDescriptionText$, cmps));

			Compound sel = settings.getSelectedCompoundData();
			boolean selectedPeak = sel != null;
			registry.setEntryEnabled(getSelectedLine(), selectedPeak);
			if (selectedPeak) {
				final CompoundKey ref = sel.getKey();
				final Color color = CompoundColorMenu.getColor(profiler, ref);
				registry.setEntryColor(getSelectedLine(), color);
				final String label = sel.getName();
				registry.setEntryDescription(getSelectedLine(), label);
				registry.setEntryText(getSelectedLine(), ProfilerMessages.legendSelLineLabel$);

				final boolean pinned = metaProfile.getAnnotations(ref).isPinned();
				if (pinned) {
					addEntryActions(selectedLine, pinnedLineOption);
					removeEntryAction(selectedLine, unpinnedLineOption);
				} else {
					addEntryActions(selectedLine, unpinnedLineOption);
					removeEntryAction(selectedLine, pinnedLineOption);
				}

				PinOption pinOption = new PinOption(this, selectedLine, pinned);
				addEntryActions(selectedLine, pinOption);
			}

			// The select-line color goes to every recorded picker, whether or not a compound is
			// selected.
			Color selColor = Prefs.getColor("profiler.color.selectline");
			for (CompoundColorMenu renderer : selectionRenderers) {
				renderer.setCustomColor(selColor);
			}
		} else {
			registry.setEntryEnabled(getSpectrumLine(), false);
			registry.setEntryEnabled(getSumLine(), false);
			registry.setEntryEnabled(getSelectedLine(), false);
		}

		// Recomputes the legend's enabled state after every refresh.
		onUserInput();
	}

	public int getSpectrumLine() {
		return spectrumLine;
	}

	public int getSumLine() {
		return sumLine;
	}

	public int getSelectedLine() {
		return selectedLine;
	}

	public boolean isSelLine(int id) {
		return selectedLine == id;
	}

	@Override
	protected GraphViewBase getModel() {
		return getProfiler();
	}

	/**
	 * Inside this tracker, getModel resolves to the tracker's own method, which returns the
	 * subtraction context, not the legend's model.
	 */
	private class SpectrumRangeListener extends FileBoundTracker {

		public SpectrumRangeListener(ProfilerWindow host) {
			super(host);
		}

		@Override
		public void onFileChanged(boolean init) {
			SubtractionContext context = getModel();
			// On init, the subtraction reads the spectrum line minus the sum line; otherwise both
			// indices are set to the same fixed constant.
			if (init) {
				context.getState().setMinuendIndex(ProfilerLegend.this.getSpectrumLine());
				context.getState().setSubtrahendIndex(ProfilerLegend.this.getSumLine());
			} else {
				context.getState().setMinuendIndex(-99999);
				context.getState().setSubtrahendIndex(-99999);
			}
		}

		@Override
		public void onSelectionChanged(Integer selected) {
			// ignore
		}
	}

	/**
	 * Icon and tooltip follow the pinned flag, and the "legend.changed.pin" command key routes
	 * clicks to the pin branch of handleEntryAction. applyPending runs after all fields are set.
	 */
	public static class PinOption extends LegendAction.EntryAction {
		public PinOption(LegendPanel host, int selIndex, boolean selectedValue) {
			super(host, selIndex);
			this.iconName = selectedValue ? "/graphics/icons/profiler/legend/16x16/pinned.png"
					: "/graphics/icons/profiler/legend/16x16/not.pinned.png";
			this.description = selectedValue ? ProfilerMessages.singular(ProfilerMessages.legendPinCompoundToolTipText$)
					: ProfilerMessages.plural(ProfilerMessages.legendPinCompoundToolTipText$);
			this.actionCommandKey = "legend.changed.pin";
			this.priority = 65;
			applyPending();
		}
	}
}
