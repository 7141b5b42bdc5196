/*
 * Supplies the profiler table's quick filter field with a fixed list of filter types and keeps the
 * field in step with the profiler settings. One static list is built once and shared by all
 * instances: a composite filter first, then the name, comment, ccid and location types. Each
 * instance adds two listeners when it is constructed and removes them in dispose. One clears the
 * field when the ids of the active compound sets change; the other re-sorts the table when a shown
 * compound is toggled while the location filter is active.
 */
package bratenia.ccma.h.f.quickfilter;

import bratenia.ccma.a.b.f.quickfilter.CcidQuickFilter;
import bratenia.ccma.a.b.f.quickfilter.CommentQuickFilter;
import bratenia.ccma.a.b.f.quickfilter.CompoundQuickFilter;
import bratenia.ccma.a.b.f.quickfilter.NameQuickFilter;
import bratenia.ccma.a.b.i.quickfilter.QuickFilterField;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.h.cache.CacheListener;
import bratenia.ccma.h.cache.NoOpCacheListener;
import bratenia.ccma.profiler.settings.ProfileSettings;
import bratenia.ccma.lrtable.LrTableModel;
import bratenia.ccma.lrtable.ProfileTable;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

public final class TrackFilterHandler extends QuickFilterField
{
    /**
     * Never null, as the constructor checks; RangeQuickFilter reaches it through getProfiler to
     * build its matchers and its label.
     */
    private final ProfilerWindow profiler;
    
    
    public static final CompoundQuickFilter compositeFilter;
    public static final NameQuickFilter     defaultFilter;
    
    private static final CcidQuickFilter       fieldFilter;
    private static final CommentQuickFilter    selectionFilter;
    private static final RangeQuickFilter      rangeQuickFilter;

    /**
     * Unmodifiable, so getFilterTypes can return the same list to every instance.
     */
    private static final List filterList;
    
    private StateListener uuidListener;
    private CacheListener selectionListener;
    
    public TrackFilterHandler (ProfilerWindow profile)
    {
        if (profile == null)
        {
            throw new IllegalArgumentException("received null profiler");
        }
        this.profiler = profile;
        addListeners();
    }
    
    @Override
    public void dispose()
    {
        // Both listeners added in the constructor are removed before the base class disposes the
        // field.
        removeListeners();
        super.dispose();
    }
    
    @Override
    protected List getFilterTypes()
    {
        return filterList;
    }
    
    final ProfilerWindow getProfiler()
    {
        return profiler;
    }
    
    // ---- private implementation ----

    static
    {
        defaultFilter   = new NameQuickFilter();
        selectionFilter = new CommentQuickFilter();
        fieldFilter     = new CcidQuickFilter();
        rangeQuickFilter = new RangeQuickFilter();

        List list = Lists.newArrayList();
        
        list.add(defaultFilter);
        list.add(selectionFilter);
        list.add(fieldFilter);
        list.add(rangeQuickFilter);
        // The composite is built from the four plain types, then inserted at index 0, so the
        // exposed order is composite, name, comment, ccid, location.
        compositeFilter = new CompoundQuickFilter(list);
        list.add(0, compositeFilter);
        

        filterList = Collections.unmodifiableList(list);
    }
    
    private void addListeners()
    {
        ProfileSettings settings = profiler.getSettings();
        
        uuidListener = new StateListener()
        {
            @Override
            public void onStateChanged (ObservableState state, String key)
            {
                // Runs only for the acset_uuids key, which ProfileSettings.setAcSets sends when
                // the ids of the active sets change, not when only their contents change.
                clearAndTransferFocus(true, false);
            }
        };
        
        settings.addPropertyListener(uuidListener, "acset_uuids");
        
        selectionListener = new NoOpCacheListener()
        {
            @Override
            public void onCompoundToggled (CompoundKey key, boolean selected)
            {
                // re-sort when the toggled compound is shown in the table
                // and the location filter is the active one
                ProfileTable table = profiler.getTableView();
                // rowOf gives -1 for a key with no table row, so toggling a compound that is not
                // shown never triggers a sort.
                int rw  = ((LrTableModel)table.getModel()).rowOf(key);
                if ( (rw != -1) && (getFilterType() == rangeQuickFilter))
                {
                    table.getSorter().sort();
                }
            }
        };
        
        settings.getSelectionModel().addListener(selectionListener);
    }
    
    private void removeListeners()
    {
        ProfileSettings settings = profiler.getSettings();
        // Removes the listener that was registered for the acset_uuids property.
        settings.removeListener(uuidListener);
        settings.getSelectionModel().removeListener(selectionListener);
    }
}
