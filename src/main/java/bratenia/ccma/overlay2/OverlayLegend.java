package bratenia.ccma.overlay2;

import bratenia.ccma.application.ParameterRanges;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.a.b.panel.ColorIterator;
import bratenia.ccma.a.b.panel.EntryListener;
import bratenia.ccma.a.b.panel.EntryRegistry;
import bratenia.ccma.a.b.panel.LabelStyle;
import bratenia.ccma.a.b.panel.LegendAction;
import bratenia.ccma.a.b.panel.LegendAction.CategoryAction;
import bratenia.ccma.a.b.panel.LegendAction.EntryAction;
import bratenia.ccma.a.b.panel.LegendCategory;
import bratenia.ccma.a.b.panel.LegendEntry;
import bratenia.ccma.a.b.panel.LegendPanel;
import bratenia.ccma.a.b.panel.NoOpLegendListener;
import bratenia.util.command.GraphicsThreads;

import com.google.common.collect.Maps;

import java.awt.Color;
import java.nio.file.Path;
import java.text.Format;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Legend panel that lists the overlays of the stack slider's stack in a category of their own.
 *
 * The overlay legend listens to the spectrum, to the overlay stack and to entry color changes, so that the entries
 * and the category buttons stay current.
 */
public class OverlayLegend extends LegendPanel
{
	private static final LegendCategory overlayCategory = new LegendCategory(
			CommonMessages.legendOverlayCategoryName$, 10, LegendCategory.SortOrder.ALPHABETICALLY);

	private static final Format spectrumFormat = ParameterRanges.phSpinnerRange.createFormat();

	private final CategoryAction removeAllAction;
	private final CategoryAction autoColorAction;
	private final CategoryAction singleColorAction;

	private final OverlayContext owner;
	/**
	 * Keys are overlay ids from the stack and values are legend entry ids; both are kept
	 * one-to-one, so the reverse map built from it has the same size.
	 */
	private final Map overlayIds = Maps.newHashMap(); // keys are OverlayIDs, values entry-ids

	/**
	 * Read only when an entry is created, so changing it leaves existing entries' colors as they
	 * are.
	 */
	private boolean autoColor = false;
	private String colorName = null;

	private ColorIterator colorPicker;

	private StateListener spectrumListener;
	private OverlayListener overlayListener;
	private EntryListener colorListener;

	/**
	 * Constructor
	 *
	 * @param owner the container
	 */
	public OverlayLegend(OverlayContext owner)
	{
		super(owner);
		this.owner = owner;

		removeAllAction = new RemoveAllButton(this, overlayCategory);
		autoColorAction = new AutoColorAllButton(this, overlayCategory);
		singleColorAction = new SingleColorAllButton(this, overlayCategory);

		// Listeners are attached before the initial sync so a stack change arriving in between
		// still triggers a sync; syncOverlays only adds what is missing, so a repeated sync adds
		// nothing twice.
		attachListeners();

		// Set up the category and its entries on the graphics thread
		GraphicsThreads.runOnGraphicsThread(new Runnable()
		{
			@Override
			public void run()
			{
				// An empty action list creates the category slot; updateButtons then adds only the
				// buttons that apply to the current count.
				addCategoryActions(overlayCategory, new LegendAction[0]);
				syncOverlays();
				updateButtons();
			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void dispose()
	{
		// Entries are removed while the listeners are still attached, and before the superclass
		// releases the panel state they live in.
		removeAllOverlays();
		detachListeners();
		super.dispose();
	}

	// Watch the spectrum, the overlay stack and the legend entries
	private void attachListeners()
	{
		StackSlider stackSlider = owner.getStackSlider();

		// Add listener to detect changes in the current spectrum
		spectrumListener = new StateListener()
		{
			@Override
			public void onStateChanged(ObservableState state, String flags)
			{
				syncOverlays();
				updateButtons();
			}
		};
		stackSlider.addPropertyListener(spectrumListener, "spctrum");

		// Add listener to detect changes from the current stack
		overlayListener = new NoOpOverlayListener()
		{
			@Override
			public void onAdded(int index, String dirFilePath, FourierSpectrum spectrum, Path tspSnapshotPath)
			{
				syncOverlays();
				updateButtons();
			}

			@Override
			public void onRemoved(int index)
			{
				syncOverlays();
				updateButtons();
			}
		};
		owner.getStackSlider().getStack().addListener(overlayListener);

		// Add listener for entry color changes
		colorListener = new NoOpLegendListener()
		{
			@Override
			public void onColorChanged(int lineIndex, Color color)
			{
				updateButtons();
			}
		};
		addStateListener(colorListener, -1);
	}

	private void detachListeners()
	{
		StackSlider stackSlider = owner.getStackSlider();
		stackSlider.removeListener(spectrumListener);
		stackSlider.getStack().removeListener(overlayListener);
		removeStateListener(colorListener);
	}

	protected final void setColorName(String name)
	{
		// Looks the color up when it is set and discards the result; a null name makes new entries
		// black.
		if (name != null) Prefs.getColor(name);
		this.colorName = name;
	}

	protected final String getColorPreference()
	{
		return colorName;
	}

	protected final void setAutoColor(boolean autoColor)
	{
		// The iterator is created lazily and told which colors are in use, so auto colors avoid
		// those already shown.
		if (colorPicker == null) colorPicker = createColorIterator();
		colorPicker.setUsedColors(getUsedColors());
		this.autoColor = autoColor;
	}

	@Override
	protected boolean handleEntryAction(LegendEntry entry, int entryId, String actionCommandKey)
	{
		Integer overlayId = null;
		// Linear reverse lookup from entry id to overlay id; overlayId stays null for entries that
		// are not overlays.
		for (Map.Entry v : (Set<Map.Entry>) overlayIds.entrySet())
		{
			if (entryId == (Integer) v.getValue())
			{
				overlayId = (Integer) v.getKey();
				break;
			}
		}

		boolean handled;
		if ("remove-overlay".equals(actionCommandKey))
		{
			assert (overlayId != null);
			assert (getLegendState().isEntryEnabled(entryId));

			RemoveOverlaysCommand removeCommand = new RemoveOverlaysCommand(owner, overlayId);
			// The removal goes through a command; the legend entry itself is removed later, when
			// the stack reports the removal and syncOverlays runs.
			owner.submit(removeCommand, false);

			handled = true;
		}
		else handled = super.handleEntryAction(entry, entryId, actionCommandKey);

		return handled;
	}

	@Override
	protected boolean isKnownAction(LegendCategory cat, String actionCommandKey)
	{
		boolean handled;
		if ("remove-all-overlays".equals(actionCommandKey))
		{
			RemoveOverlaysCommand command = new RemoveOverlaysCommand(owner);
			owner.submit(command, false);

			handled = true;
		}
		else if ("auto-color-all-overlays".equals(actionCommandKey))
		{
			ApplyOverlayColorsCommand command = new ApplyOverlayColorsCommand(owner, true);
			owner.submit(command, false);

			handled = true;
		}
		else if ("single-color-all-overlays".equals(actionCommandKey))
		{
			ApplyOverlayColorsCommand command = new ApplyOverlayColorsCommand(owner, false);
			owner.submit(command, false);

			handled = true;
		}
		else handled = super.isKnownAction(cat, actionCommandKey);

		return handled;
	}

	// Adds an entry to the overlay category in the legend for the given overlay
	private void addOverlay(Integer overlayId)
	{
		GraphicsThreads.checkGraphicsThread(true);
		// A duplicate add would overwrite the map value and orphan the earlier legend entry, so it
		// is refused.
		if ((overlayId == null) || overlayIds.containsKey(overlayId)) throw new IllegalArgumentException();

		OverlayManager stack = owner.getStackSlider().getStack();
		if (!stack.contains(overlayId)) throw new IllegalArgumentException("Added non-existent overlay");

		String name = stack.nameOf(overlayId);
		// Auto color takes the next color from the iterator, which setAutoColor must have created;
		// otherwise the named preference color is used, or black if no name is set.
		Color color = autoColor ? colorPicker.nextColor() : (colorName == null) ? Color.BLACK : Prefs.getColor(colorName);
		String description = describeSpectrum(stack.specOf(overlayId));

		EntryRegistry registry = getLegendState();
		int entryId = addEntry(new LabelStyle(name, description, true, true, false, color), overlayCategory);

		addEntryActions(entryId, new LegendAction[]{new SelectAction(this, entryId), new ColorAction(this, entryId),
						new RemoveOverlayButton(this, entryId)});
		assert (registry.containsEntry(entryId));
		// The mapping is recorded only after the entry and its actions exist, so a failure above
		// leaves the map unchanged.
		overlayIds.put(overlayId, entryId);
	}

	// Removes an entry in the overlay category for the given overlay
	private void removeOverlay(Integer overlayId)
	{
		GraphicsThreads.checkGraphicsThread(true);
		if ((overlayId == null) || !overlayIds.containsKey(overlayId)) throw new IllegalArgumentException();

		int entryId = (Integer) overlayIds.get(overlayId);
		removeEntry(entryId);
		// Both the map key and the legend entry must go together to keep the one-to-one mapping.
		overlayIds.remove(overlayId);
	}

	private void removeAllOverlays()
	{
		// Iterate over a copy, since removeOverlay changes the map
		for (Integer k : new HashSet<Integer>((Set<Integer>) overlayIds.keySet())) removeOverlay(k);

		assert (overlayIds.size() == 0);
	}

	private void updateButtons()
	{
		// The category buttons are shown only with two or more overlays; with zero or one, all
		// three are removed.
		boolean needAuto = overlayIds.size() > 1;
		boolean autoColor = ApplyOverlayColorsCommand.hasDifferentColors(this);

		if (needAuto)
		{
			addCategoryAction(overlayCategory, removeAllAction);
			// Only one of the two color buttons is shown at a time: single color when the overlay
			// colors differ, auto color when they are all the same.
			if (autoColor)
			{
				removeCategoryAction(overlayCategory, autoColorAction);
				addCategoryAction(overlayCategory, singleColorAction);
			}
			else
			{
				addCategoryAction(overlayCategory, autoColorAction);
				removeCategoryAction(overlayCategory, singleColorAction);
			}
		}
		else
		{
			removeCategoryAction(overlayCategory, removeAllAction);
			removeCategoryAction(overlayCategory, autoColorAction);
			removeCategoryAction(overlayCategory, singleColorAction);
		}
	}

	// Makes the entries in this category match the overlays in the stack (none if there is no spectrum).
	private void syncOverlays()
	{
		StackSlider stackSlider = owner.getStackSlider();
		OverlayManager stack = stackSlider.getStack();
		// Without a current spectrum all entries are removed, even if the stack still holds
		// overlays.
		Set ids = (stackSlider.getSpectrum() != null) ? stack.sortedIds() : Collections.emptySet();

		// Iterate over a copy of our current spectra, since we might need to remove some items
		for (Integer k : new HashSet<Integer>((Set<Integer>) overlayIds.keySet()))
			if (!ids.contains(k)) removeOverlay(k);

		// Stale entries are removed first, then missing ones added; ids already present keep their
		// entry and color.
		for (Integer k : (Set<Integer>) ids)
		{
			if (!overlayIds.containsKey(k)) addOverlay(k);
		}
	}

	/**
	 * Returns a map of entry-IDs to overlay-IDs.
	 *
	 * @return map of entry-ids to overlay-ids
	 */
	public final Map getSpectrumIdsByEntry()
	{
		GraphicsThreads.checkGraphicsThread(true);

		Map map = Maps.newHashMap();
		for (Map.Entry entry : (Set<Map.Entry>) overlayIds.entrySet())
		{
			map.put(entry.getValue(), entry.getKey());
		}
		// Holds only while entry ids are unique across overlays.
		assert (map.size() == overlayIds.size());
		return map;
	}

	/**
	 * Returns a copy of the map of overlay-IDs to entry-IDs.
	 *
	 * @return map of overlay-ids to entry-ids
	 */
	public final Map getLabelIds()
	{
		return Maps.newHashMap(overlayIds);
	}

	/**
	 * Generate a descriptive string about a spectrum, if it is non-null
	 *
	 * @param spec the spectrum object
	 * @return a descriptive string
	 */
	protected static final String describeSpectrum(FourierSpectrum spec)
	{
		// A null spectrum yields an empty description rather than an exception.
		if (spec == null) return "";

		return CommonMessages.printf(CommonMessages.legendSpectrumDescriptionText$,
				spectrumFormat.format(spec.getSpecFreq()), spec.getCalibPeak().getNucleus().getLabel());
	}

	private static class RemoveOverlayButton extends EntryAction
	{
		public RemoveOverlayButton(LegendPanel owner, int entryKey)
		{
			super(owner, entryKey);
			actionCommandKey = "remove-overlay";
			iconName = "/graphics/icons/common/legend/16x16/hide.item.png";
			description = CommonMessages.legendRemoveOverlayToolTipText$;
			// Entry and category buttons are ordered by priority; the three color and removal
			// buttons use 14, 15 and 20.
			priority = 10;

			applyPending();
		}
	}

	private static class RemoveAllButton extends CategoryAction
	{
		public RemoveAllButton(LegendPanel owner, LegendCategory cat)
		{
			super(owner, cat);
			actionCommandKey = "remove-all-overlays";
			iconName = "/graphics/icons/common/legend/16x16/hide.item.png";
			description = CommonMessages.legendRemoveAllOverlaysToolTipText$;
			priority = 20;

			applyPending();
		}
	}

	private static class AutoColorAllButton extends CategoryAction
	{
		public AutoColorAllButton(LegendPanel owner, LegendCategory cat)
		{
			super(owner, cat);
			actionCommandKey = "auto-color-all-overlays";
			iconName = "/graphics/icons/common/legend/16x16/auto.color.png";
			description = CommonMessages.legendAutoColorAllOverlaysToolTipText$;
			priority = 14;

			applyPending();
		}
	}

	private static class SingleColorAllButton extends CategoryAction
	{
		public SingleColorAllButton(LegendPanel owner, LegendCategory cat)
		{
			super(owner, cat);
			actionCommandKey = "single-color-all-overlays";
			iconName = "/graphics/icons/common/legend/16x16/single.color.png";
			description = CommonMessages.legendSingleColorAllOverlaysToolTipText$;
			priority = 15;

			applyPending();
		}
	}
}
