package bratenia.ccma.d.compoundset;

import bratenia.ccma.a.b.f.quickfilter.CcidQuickFilter;
import bratenia.ccma.a.b.f.quickfilter.CommentQuickFilter;
import bratenia.ccma.a.b.f.quickfilter.CompoundQuickFilter;
import bratenia.ccma.a.b.f.quickfilter.NameQuickFilter;
import bratenia.ccma.a.b.i.quickfilter.QuickFilterField;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.libman.LibmanModule;
import bratenia.ccma.sidebar2.SidebarController;
import bratenia.util.GuiUtils;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Description: 
 * Filter drop down for the compoound set error view.
 * Contains various filter options for the compounds, such
 * as by name, comment, or ccid.
 */
public final class ProfileFilterChain extends QuickFilterField {

    public static final CompoundQuickFilter chainFilter; // Concatenates individual filters as a single filter
    public static final NameQuickFilter firstFilter; // filter for Names
    private static final CommentQuickFilter secondFilter; // filter for Comments
    private static final CcidQuickFilter thirdFilter; // filters for ccid
    private static final List filterList; // list of filters, the chain first
    private final LibmanModule libman;
    
    private UUID lastCompoundSetId; // id for comparing compound sets, caches the id
    private StateListener listener; // listens for compound set changes
    
    static {
        
        // Name Filter
        firstFilter = new NameQuickFilter();
        
        // CCID Filter
        thirdFilter = new CcidQuickFilter();
        
        // Comment Filter
        secondFilter = new CommentQuickFilter();
        
        // Create Chain
        List filters = Lists.newArrayList();
        // Order here is name, CCID, comment, which is the order the chain combines them.
        filters.add(firstFilter);
        filters.add(thirdFilter);
        filters.add(secondFilter);
        chainFilter = new CompoundQuickFilter(filters);
        // The chain goes first in the list after it is built, so it is not part of its own
        // filters.
        filters.add(0, chainFilter);
        
        // The list is shared by all instances, so it is made read-only.
        filterList = Collections.unmodifiableList(filters);
    }
    
    /**
     * Constructor
     * 
     * Initializes the ProfileFilterChain
     * 
     * @param libmanModule
     */
    public ProfileFilterChain(LibmanModule libmanModule) {
        
        super();
        if (libmanModule == null)
            throw new IllegalArgumentException("received null profiler"); //$NON-NLS-1$
        libman = libmanModule;
        initListeners();
    }

    @Override
    public void dispose() {
        
        removeListeners();
        super.dispose();
    }

    @Override
    protected List getFilterTypes() {
        
        return filterList;
    }

    // Attach listeners to the sidebar
    private void initListeners() {
        
        final SidebarController model_ = libman.getModel();
        listener = new StateListener() {
            
            @Override
            public void onStateChanged(ObservableState stateModel, String id) {
                
                CompoundSet newCompoundSet = model_.getCompoundMode();
                // Filters are refreshed only when the set's UUID changes; the first notification
                // always refreshes because the cached id starts null.
                if (!GuiUtils.safeEquals(lastCompoundSetId, newCompoundSet.getUuid())) {
                    // A different compound set was selected, so refresh the filters
                    clearAndTransferFocus(true, false);
                }
                // Cached after every notification, whether or not a refresh happened.
                lastCompoundSetId = newCompoundSet.getUuid();
            }
        };
        model_.addPropertyListener(listener, "compoundset"); //$NON-NLS-1$
    }

    private void removeListeners() {
        
        // Called from dispose before the base class is disposed.
        libman.getModel().removeListener(listener);
    }
}
