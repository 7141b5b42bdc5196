/*
 * Shows a compound count label in the profiler status bar, together with fading messages when a
 * compound is toggled or loading finishes. The constructor attaches listeners to the table's row
 * sorter and row selection, to the settings' selection cache and to the "metaprofile" and
 * "spctrum" settings. The cache listener posts status text; the other three recompute the count
 * label through updateLocation, which writes to the label created in initContent. clear removes
 * all four listeners.
 */
package bratenia.ccma.profiler;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.a.b.columns.ColumnRowSorter;
import bratenia.ccma.graph.view.GraphStatusBar;
import bratenia.ccma.h.cache.CacheListener;
import bratenia.ccma.h.cache.CompoundCache;
import bratenia.ccma.h.cache.NoOpCacheListener;
import bratenia.ccma.profiler.settings.ProfileSettings;

import javax.swing.JLabel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;

/**
 * Status bar of the profiler window showing compound counts and loading progress.
 */
public final class ProfilerStatusBar extends GraphStatusBar
{
    //--------------------------------------------------------------
    // Instance Variables
    //--------------------------------------------------------------

    private final ProfilerWindow owner;
    /**
     * Created in initContent and rewritten by updateLocation on each sorter, selection or settings
     * change.
     */
    private JLabel statusLabel;
    private CacheListener compoundsListener;
    private RowSorterListener rowSorterListener;
    private StateListener metaListener;
    private ListSelectionListener selectionListener;

    //--------------------------------------------------------------
    // Constructors
    //--------------------------------------------------------------

    /**
     * Constructor for StatusBar
     * 
     * @param owner The parent window, needed for listening to various UI changes.
     */
    public ProfilerStatusBar(ProfilerWindow owner)
    {
        super(owner);
        this.owner = owner;
        // Registration reads the owner's table view and profile settings, so both must already
        // exist when this bar is built.
        layoutComponents();
    }

    /**
     * Remove listeners
     */
    @Override public void clear()
    {
        super.clear();
        // The superclass clear runs before the listeners are removed.
        removeListeners();
    }

    /**
     * Shows a status message, which fades out after a while.
     */
    public void setStatusText(String text)
    {
        setTextDelayed(text);
    }

    //--------------------------------------------------------------
    // Private-scope Methods
    //--------------------------------------------------------------

    @Override protected void initContent()
    {
        // Starts with the singular compounds text before any count is known.
        statusLabel = createLabel(ProfilerMessages.singular(ProfilerMessages.statusBarCompoundsText$));
        addLabel(statusLabel);
        super.initContent();
    }
    
    /**
     * Register listeners
     */
    private void layoutComponents()
    {
        ColumnRowSorter sorter = owner.getTableView().getSorter();
        rowSorterListener = new RowSorterListener()
        {
            @Override public void sorterChanged(RowSorterEvent e)
            {
                updateLocation();
            }
        };
        sorter.addRowSorterListener(rowSorterListener);

        final CompoundCache cache = owner.getProfileSettings().getSelectionModel();
        compoundsListener = new NoOpCacheListener()
        {
            @Override public void onCompoundToggled(CompoundKey compound, boolean added)
            {
                // Nothing is shown when the cache has no entry for the key, and the same message
                // is used whether the compound was added or removed.
                Compound toggled = cache.getIndexSet(compound);
                if (toggled != null)
                {
                    String compoundName = toggled.getName();
                    String text = ProfilerMessages.printf(ProfilerMessages.statusBarAddedCompoundText$, compoundName);
                    setStatusText(text);
                }
            }

            @Override public void onLoadFinished()
            {
                setStatusText(ProfilerMessages.statusBarFinishedLoadingText$);
            }
        };
        cache.addListener(compoundsListener);

        metaListener = new StateListener()
        {
            // The property name is ignored; both registered properties just trigger a recount.
            @Override public void onStateChanged(ObservableState s, String id)
            {
                updateLocation();
            }
        };
        ProfileSettings state = owner.getProfileSettings();
        state.addPropertyListener(metaListener, "metaprofile");
        state.addPropertyListener(metaListener, "spctrum");

        selectionListener = new ListSelectionListener()
        {
            @Override public void valueChanged(ListSelectionEvent e)
            {
                updateLocation();
            }
        };
        owner.getTableView().getSelectionModel().addListSelectionListener(selectionListener);
    }

    /**
     * Remove listeners
     */
    private void removeListeners()
    {
        owner.getTableView().getSorter().removeRowSorterListener(rowSorterListener);
        owner.getProfileSettings().getSelectionModel().removeListener(compoundsListener);
        owner.getProfileSettings().removeListener(metaListener);
        owner.getTableView().getSelectionModel().removeListSelectionListener(selectionListener);
    }

    /**
     * Update the compound count label
     */
    private void updateLocation()
    {
        ProfileSettings state = owner.getProfileSettings();
        String text = "";
        // Without both a spectrum and a meta profile the label is emptied.
        if (state.getSpectrum() != null && state.getMetaProfile() != null)
        {
            ColumnRowSorter sorter = owner.getTableView().getSorter();
            int viewCount = sorter.getViewRowCount();
            int modelCount = sorter.getModelRowCount();
            int selectedCount = owner.getTableView().getSelectedRowCount();

            text = new String();
            // The plural form follows the model count while the number shown is the view count;
            // with 3 model rows and 1 visible, the plural text gets 1, and the hidden branch then
            // adds 2.
            text = ProfilerMessages.printf(ProfilerMessages.pluralize(ProfilerMessages.statusBarCompoundsText$,
                                                                     modelCount != 1), viewCount);
            if (viewCount != modelCount)
            {
                text = ProfilerMessages.printf(ProfilerMessages.statusBarHiddenCompoundsText$, text, modelCount - viewCount);
            }

            // A selection count is added only when more than one row is selected.
            if (selectedCount > 1)
            {
                text = ProfilerMessages.printf(ProfilerMessages.statusBarSelectedCompoundsText$, text, selectedCount);
            }
        }

        statusLabel.setText(text);
    }
}
