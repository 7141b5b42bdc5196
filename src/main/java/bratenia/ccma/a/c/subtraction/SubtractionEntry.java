package bratenia.ccma.a.c.subtraction;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.overlay2.OverlayLegend;
import bratenia.ccma.a.b.panel.EntryRegistry;
import bratenia.ccma.a.b.panel.LabelStyle;
import bratenia.ccma.a.b.panel.LegendAction;
import bratenia.ccma.a.b.panel.LegendCategory;
import bratenia.ccma.a.b.panel.LegendPanel;
import bratenia.util.Strings;
import bratenia.util.command.GraphicsThreads;

import com.google.common.base.Preconditions;

import java.util.Set;

/**
 * The legend of a {@link SubtractionContext}, holding the entry of the difference series.
 */
public abstract class SubtractionEntry extends OverlayLegend
{
    private final SubtractionContext model;
    /**
     * -1 until addSubtractionEntry runs; both getEntryIndex and updateButtons assert it has been
     * set.
     */
    private int entryIndex = -1;
    private StateListener subtractionListener;

    /**
     * Creates a new legend for {@code subContext}.
     */
    public SubtractionEntry(final SubtractionContext subContext)
    {
        super(subContext);
        this.model = subContext;
    }

    /**
     * Adds the subtraction entry to this legend. This must be called before {@link #getEntryIndex} is
     * called.
     *
     * @param category
     *            the category of the entry
     * @param preferenceName
     *            the preferences id used for persistent checkbox data
     * @param description
     *            the localized entry description (neither null nor blank)
     */
    public void addSubtractionEntry(final LegendCategory category, final String preferenceName, final String description)
    {
        // A null preferenceName also fails the blank check on the next line, only if
        // Strings.isBlank treats null as blank.
        Preconditions.checkNotNull(description);
        Preconditions.checkArgument(!Strings.isBlank(preferenceName));
        Preconditions.checkArgument(!Strings.isBlank(description));
        GraphicsThreads.checkGraphicsThread(true);

        // Retrieve persisted "selected" state.
        final boolean isSelected = Prefs.getBoolean(preferenceName);

        // Add a new entry with localized message strings.
        this.entryIndex =
                addEntry(new LabelStyle(CommonMessages.subLegendSubLineLabelText$, "", false, isSelected, false,
                        description), category);

        addEntryActions(this.entryIndex, new LegendAction[] {new LegendPanel.ColorAction(this, this.entryIndex),
                new LegendPanel.SelectAction(this, this.entryIndex)});

        // Listeners are registered only here, so the entry reacts to selection changes only after
        // it has been added.
        registerListeners();
        updateButtons();
    }

    /**
     * Releases model resources.
     */
    @Override
    public void dispose()
    {
        unregisterListeners();
        super.dispose();
    }

    /**
     * Attaches listener to model.
     */
    private void registerListeners()
    {
        this.subtractionListener = new StateListener()
        {
            @Override
            public void onStateChanged(final ObservableState source, final String propertyName)
            {
                updateButtons();
            }
        };

        this.model.getState().addPropertyListener(this.subtractionListener, "subtrctee");
        this.model.getState().addPropertyListener(this.subtractionListener, "subtrctor");
    }

    /**
     * Removes listeners from model.
     */
    private void unregisterListeners()
    {
        this.model.getState().removeListener(this.subtractionListener);
    }

    private void updateButtons()
    {
        GraphicsThreads.checkGraphicsThread(true);
        assert this.entryIndex != -1 : "must call addSubtractionEntry!";

        final SubtractionState modelData = this.model.getState();
        final int minuendIndex = modelData.getMinuendIndex();
        final int subtrahendIndex = modelData.getSubtrahendIndex();

        final EntryRegistry entries = getLegendState();
        final Set<Integer> validIds = entries.getEntryIds();

        // The entry is listed (enabled) only when both selected indices are current legend ids;
        // the -99999 sentinel is never among them. Its check box (visible) stays the user's.
        final boolean enableEntry = validIds.contains(subtrahendIndex) && validIds.contains(minuendIndex);
        entries.setEntryEnabled(this.entryIndex, enableEntry);

        // Describe the entry by the titles of the minuend and the subtrahend.
        String subtrahendTitle = null;
        String minuendTitle = null;
        if (enableEntry)
        {
            minuendTitle = entries.getEntryTitle(minuendIndex);
            subtrahendTitle = entries.getEntryTitle(subtrahendIndex);
        }

        // When the entry is hidden, its description is left unchanged rather than cleared.
        if (subtrahendTitle != null && minuendTitle != null)
            entries.setEntryDescription(
                    this.entryIndex,
                    Strings.format(CommonMessages.subLegendSubLineDescText$,
                            new Object[] {minuendTitle, subtrahendTitle}));
    }

    /** @return the index of the subtraction entry in this legend. */
    public int getEntryIndex()
    {
        assert this.entryIndex != -1 : "must call addSubtractionEntry!";
        return this.entryIndex;
    }
}
