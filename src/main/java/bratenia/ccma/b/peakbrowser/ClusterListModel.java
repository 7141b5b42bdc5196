/*
 * Keeps a Swing list model of PeakIndex entries, one for every peak of every cluster the compound
 * navigator reports as selected, ordered by a PeakEntryComparator built for the current peak
 * compound. Listeners on the navigator and its listener hub drive it. Cluster-selection changes,
 * compound changes and peak or cluster toggles rebuild the whole list, while "spctrum" changes and
 * peak height changes only re-sort the existing entries. The constructor attaches the listeners
 * and queues the first rebuild on the graphics thread, and dispose detaches them.
 */
package bratenia.ccma.b.peakbrowser;

import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.cluster.AbstractPeakCompound;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.cluster.PeakCompoundListener;
import bratenia.ccma.cluster.PeakEventListener;
import bratenia.ccma.cluster.PeakIndex;
import bratenia.ccma.compound2.ListenerHub;
import bratenia.ccma.compound2.SelectionController;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.util.command.GraphicsThreads;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractListModel;

// --------------------------------------------------------------------------------------------
//
// ClusterListModel
//  
// --------------------------------------------------------------------------------------------
final class ClusterListModel extends AbstractListModel {

    // instance data
    private final CustomizerController owner;
    /**
     * Backing list of PeakIndex entries; as a linked list, get and indexOf walk it in linear time.
     */
    private final List                 items = Lists.newLinkedList();
    /**
     * True only while rebuild replaces the contents, so handlers reached by the interval events it
     * fires can tell the change is internal.
     */
    private boolean                    updating = false;
    /**
     * Null while no peak compound is selected; sortItems requires the list to be empty in that
     * case.
     */
    private Comparator                 comparator = null;
    private StateListener              sessionListener;
    private PeakCompoundListener       selectionListener;
    
    // -------------------------------------------------------------------------
    ClusterListModel( CustomizerController app ) {
        
        // sanity check input
        if ( app == null ) {
            throw new IllegalArgumentException();
        }

        owner = app;
        
        // a peak compound may already be selected before any compound event arrives
        PeakCompound peakCompound = app.getCompoundNavigator().getPeakCompound();
        if ( peakCompound != null ) {
            // The comparator must exist before the first rebuild, which asserts it is non-null
            // whenever a peak compound is present.
            comparator = new PeakEntryComparator( peakCompound );
        }
        
        // attach listeners
        attachListeners();
        
        // populate the model
        GraphicsThreads.runOnGraphicsThread( new Runnable() {
            @Override
            public void run() {
                // The first fill runs on the graphics thread, so its interval events reach Swing
                // listeners there.
                rebuild();
            }
        } );
    }
    
    // -------------------------------------------------------------------------
    // Dispose of the model
    //
    public final void dispose() {
        // Only the listeners are removed; the current entries stay in the list.
        detachListeners();
    }

    // -------------------------------------------------------------------------
    @Override
    public Object getElementAt(int i ) {
        return items.get(i);
    }
    
    // -------------------------------------------------------------------------
    @Override
    public int getSize() {
        return items.size();
    }

    // -------------------------------------------------------------------------
    final int indexOf( PeakIndex index ) {
    	if( index == null ) {
    		throw new IllegalArgumentException();
    	}
    	// Returns -1 when no entry equals the given index; a null argument is rejected above with
    	// IllegalArgumentException.
    	return items.indexOf( index );
    }
    
    // -------------------------------------------------------------------------
    // Indicate whether the model is being updated
    //
    boolean isUpdating() {
        return updating;
    }
    
    // =========================================================================
    // Private methods
    // =========================================================================

    // -------------------------------------------------------------------------
    // Attach listeners
    //
    private final void attachListeners() {
        
        // remove old listeners
        detachListeners();
        
        // create the property listener
        sessionListener = new StateListener() {
            @Override
            public void onStateChanged( ObservableState source, String property ) {
                if ( "sel_clusters".equals(property) ) {
                    // update contents
                    rebuild();
                }
                else
                if ( "compound".equals(property) ) {
                    // The comparator is replaced before rebuilding because rebuild sorts the new
                    // entries with it; with no peak compound it becomes null and the rebuild
                    // leaves the list empty.
                    PeakCompound  peakCompound = ((SelectionController)source).getPeakCompound();
                    if ( peakCompound == null ) {
                        comparator = null;
                    }
                    else {
                        comparator = new PeakEntryComparator( peakCompound );
                    }
                    
                    rebuild();
                }
                else
                if ( "spctrum".equals(property) ) {
                	// The entries stay the same and are only reordered with the current
                	// comparator.
                	sortItems();
                }
            }
        };
        
        // attach it
        SelectionController app = owner.getCompoundNavigator();
        ListenerHub hub = app.getListenerHub();
        app.addPropertyListener( sessionListener, "sel_clusters" );
        app.addPropertyListener( sessionListener, "compound" );
        app.addPropertyListener( sessionListener, "spctrum" );
        
        // create peak selection listener
        selectionListener = new PeakEventListener() {
			@Override
			public void onPeakHeightChanged( int index, int peakIndex )
			{
				// A height change leaves the set of listed peaks as it is, so a re-sort is enough.
				sortItems();
			}
            @Override
            public void onPeakToggled( int index, int peakIndex, boolean toggled ) {
                // Toggling a peak or a cluster can change which peaks are listed, so the list is
                // rebuilt.
                rebuild();
            }
            @Override
            public void onClusterToggled( int index, boolean toggled ) {
                rebuild();
            }
        };
        
        // attach it
        hub.addPeakListener( selectionListener, false );
    }
    
    private void sortItems()
    {
		// keep it synchronized with the data structure
		if( comparator != null ) {
			Collections.sort( items, comparator );
            // One contents-changed event spanning every row tells views that any row may have
            // moved.
            fireContentsChanged( this, 0, getSize() - 1 );
		}
		else {
			// Without a comparator the list must be empty, otherwise checkState throws
			// IllegalStateException.
			Preconditions.checkState( items.isEmpty() );
		}
    }

    // -------------------------------------------------------------------------
    // Detach listeners
    //
    private final void detachListeners() {
        // attachListeners calls this first, so attaching again does not leave the earlier
        // listeners registered.
        SelectionController  app = owner.getCompoundNavigator();
        ListenerHub          hub = app.getListenerHub();
        app.removeListener( sessionListener );
        hub.removePeakListener( selectionListener );
    }
        
    // -------------------------------------------------------------------------
    // Rebuild the model
    //
    private void rebuild() {
        
        // rebuild it
        assert ! updating;
        // Set before any event fires and cleared after the last, so handlers run by the removal
        // and addition events see isUpdating() as true.
        updating = true;
        
        // New entries are collected apart from items, so the old contents stay in place until the
        // removal event.
        List<PeakIndex>  newPeakList = Lists.newLinkedList();
        
        // get the peak compound
        SelectionController selectionController = owner.getCompoundNavigator();
        // With no peak compound the new list stays empty, and the rebuild only clears the model.
        PeakCompound        peakCompound = selectionController.getPeakCompound();
        
        // did we get it?
        if ( peakCompound != null ) {
            // valid compound; populate the model contents
            for ( int clusterIndex : selectionController.getSelectedClusters() ) {
                // populate this cluster
                for ( int peakIndex = 0, peakCount = ((AbstractPeakCompound) peakCompound).getPeakCount( clusterIndex ); peakIndex < peakCount; peakIndex++ ) {
                    // add the peak
                    newPeakList.add( new PeakIndex(clusterIndex, peakIndex) );
                }
            }
    		// keep it synchronized with the data structure
    		assert( comparator != null );
    		// Example: selected clusters 0 and 2 with two and one peaks give (0,0), (0,1) and
    		// (2,0), which are then put in comparator order.
    		Collections.sort( newPeakList, comparator );
        }
        
        int oldSize = items.size();
        // Events fire only for non-empty ranges: clearing three rows fires removal of rows 0 to 2,
        // and an empty old list fires nothing.
        if( oldSize > 0 ) {
            items.clear();
            fireIntervalRemoved( this, 0, oldSize - 1 );
        }

        // repopulate with the new list
        if( ! newPeakList.isEmpty() ) {
	        items.addAll( newPeakList );
	        // The addition event likewise spans row 0 to the last new row.
	        fireIntervalAdded( this, 0, items.size() - 1 );
        }
        updating = false;
    }
}
