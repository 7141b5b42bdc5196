/*
 * Renumbers the navigator's selected cluster and peak indices so they follow shifts in the
 * compound's clusters and peaks. One CompoundObserverAdapter on the navigator's listener hub
 * handles both callbacks. When the flag is true, selected indices at or after the given position
 * move up by one. When it is false, the selection at that position is dropped and later ones move
 * down by one. After each callback checkSelection tests every selected index against the current
 * compound and throws if any fails, and stop removes the observer.
 */
package bratenia.ccma.spectrum2;

import bratenia.ccma.cluster.AbstractPeakCompound;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.cluster.PeakIndex;
import bratenia.ccma.compound.AbstractCompound;
import bratenia.ccma.customizer.compound.CompoundObserverAdapter;
import bratenia.ccma.compound2.CompoundObserver;
import bratenia.ccma.compound2.SelectionController;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.model.compound.RegionCompound;

import com.google.common.base.Preconditions;

import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

// ========================================================================
// SelectionSync
//
// Keep the selected cluster and peak indices in step as clusters and
// peaks are added or removed.
//
public final class SelectionSync {
    
    // ------------------------------------------------------------------------
    // Instance Data
    //    
    private final CustomizerController      app;
    /**
     * The observer made in attach; detach removes this same instance from the hub.
     */
    private       CompoundObserver          listener;
    
    
    // -------------------------------------------------------------------------
    // Create the instance
    //
    public SelectionSync( CustomizerController app ) {
        
        // sanity check the input
        if ( app == null ) {
            throw new IllegalArgumentException();
        }
        this.app = app;
        
        // attch the listener
        attach();
    }
    
    // -------------------------------------------------------------------------
    // Stop (detach) the instance
    //
    public void stop() {
        detach();
    }
    
    // =========================================================================
    // Private Methods
    // =========================================================================

    // -------------------------------------------------------------------------
    // Subscribe
    //
    private void attach() {

        // Final so the anonymous observer can capture the navigator fetched once at attach time.
        final SelectionController  selection = app.getCompoundNavigator();
        
        // create the listener
        listener = new CompoundObserverAdapter() {

            @Override
            public void onClusterToggled( int index, boolean selectedNewState ) {
                
            	// sync peak selections along with cluster selections
                if( selection.isPeakCompound() ) {
                	PeakCompound  pc = selection.getPeakCompound();
                    if( selectedNewState ) {
    	                // Nothing moves when index is at or past pc.size() - 1: with a size of 4,
    	                // index 3 leaves the selection alone and index 2 shifts it.
    	                if ( index < pc.size() - 1 ) {
    		                // get the previous selection
    		                SortedSet<PeakIndex> peakSet 
    		                	= new TreeSet<PeakIndex>(selection.getSelectedPeaks());
    		                // Copied because tailSet is a live view of peakSet; removing it from
    		                // peakSet would empty the view before the loop could renumber it.
    		                Set<PeakIndex> tail = new HashSet<PeakIndex>(peakSet.tailSet( new PeakIndex(index,0) ));
    		                peakSet.removeAll( tail );
    		                for( PeakIndex pix : tail ) {
    		                	// Each peak keeps its peak index and moves to the next cluster, so
    		                	// (3,1) becomes (4,1).
    		                	peakSet.add( new PeakIndex(pix.getClusterIndex() + 1, pix.getPeakIndex()) );
    		                }
    		                Integer boundary = new Integer( index );
    		                Set<Integer> prevSelClusters = selection.getSelectedClusters();
    		                SortedSet<Integer> tempSet 
    		                	= new TreeSet<Integer>(prevSelClusters);
    		                // Example: selected clusters {1, 3, 5} with index 3 give the tail {3,
    		                // 5}, and the set becomes {1, 4, 6}.
    		                Set<Integer> tailClusters = new HashSet<Integer>(tempSet.tailSet( boundary ));
    		                tempSet.removeAll( tailClusters );
    		                for( Integer ii : tailClusters ) {
    		                	tempSet.add( ii + 1 );
    		                }
                            // Clusters and peaks go in one call, so both renumbered selections are
                            // applied together.
                            selection.setSelection( tempSet, peakSet );
    	                }
                    }
                    else {
                        // get the previous selection
                        SortedSet<PeakIndex> peakTempSet 
                        	= new TreeSet<PeakIndex>(selection.getSelectedPeaks());
                    	PeakIndex ixStart = new PeakIndex( index, 0 );
                    	PeakIndex ixEnd   = new PeakIndex( index + 1, 0 );
                        // Peaks from (index, 0) up to, but not including, (index + 1, 0) in
                        // PeakIndex order are the selections of the cluster at index.
                        Set<PeakIndex> deSelectedPeaks = new HashSet<PeakIndex>(peakTempSet.subSet( ixStart, ixEnd ));
                        Set<PeakIndex> tail = new HashSet<PeakIndex>(peakTempSet.tailSet( ixEnd ));
                        peakTempSet.removeAll( deSelectedPeaks );
                        // Those peaks are dropped for good, while the tail peaks come back below
                        // with a cluster index one lower.
                        peakTempSet.removeAll( tail );
    	                for( PeakIndex pix : tail ) {
    	                	peakTempSet.add( new PeakIndex(pix.getClusterIndex() - 1, pix.getPeakIndex()) );
    	                }
                        
                        // get the previous selection
                        Integer boundary = new Integer( index );
                        Set<Integer> prevSelClusters = selection.getSelectedClusters();
                        SortedSet<Integer> tempSet 
                        	= new TreeSet<Integer>(prevSelClusters);
                        SortedSet<Integer> tailClusters = new TreeSet<Integer>(tempSet.tailSet( boundary ));
                        tempSet.removeAll( tailClusters );
                        // The boundary leaves the tail so the cluster at index is dropped rather
                        // than renumbered, and {1, 3, 5} with index 3 become {1, 4}.
                        tailClusters.remove( boundary );
                        for( Integer ii : tailClusters ) {
                        	tempSet.add( ii - 1 );
                        }
                        selection.setSelection( tempSet, peakTempSet );
                    }
                }
                else {
                    // Without a peak compound only cluster indices are renumbered, by the same
                    // rules as above.
                    RegionCompound  rc = selection.getClusterCompound();
                    if( selectedNewState ) {
    	                if ( index < rc.size() - 1 ) {
    		                Integer boundary = new Integer( index );
    		                Set<Integer> prevSelClusters = selection.getSelectedClusters();
    		                SortedSet<Integer> tempSet 
    		                	= new TreeSet<Integer>(prevSelClusters);
    		                Set<Integer> tailClusters = new HashSet<Integer>(tempSet.tailSet( boundary ));
    		                tempSet.removeAll( tailClusters );
    		                for( Integer ii : tailClusters ) {
    		                	tempSet.add( ii + 1 );
    		                }
                            selection.setSelectedClusters( tempSet );
    	                }
                    }
                    else {
                        // get the previous selection
                        Integer boundary = new Integer( index );
                        Set<Integer> prevSelClusters = selection.getSelectedClusters();
                        SortedSet<Integer> tempSet 
                        	= new TreeSet<Integer>(prevSelClusters);
                        SortedSet<Integer> tailClusters = new TreeSet<Integer>(tempSet.tailSet( boundary ));
                        tempSet.removeAll( tailClusters );
                        tailClusters.remove( boundary );
                        for( Integer ii : tailClusters ) {
                        	tempSet.add( ii - 1 );
                        }
                        selection.setSelectedClusters( tempSet );
                    }
                }
                // Runs after every branch, including the true case where nothing moved.
                checkSelection();
            }
            
            @Override
            public void onPeakToggled( int clusterIndex, int peakIndex, boolean selectedNewState ) {

	            // we expect to have a PeakCompound if we've got this callback
	            Preconditions.checkState( selection.isPeakCompound() );
	            // checkState throws IllegalStateException if a peak callback arrives while the
	            // navigator holds no peak compound.
	            PeakCompound pc = selection.getPeakCompound();
	            
                if( selectedNewState ) {
    		        // Nothing moves when peakIndex is the cluster's last peak by getPeakCount;
    		        // only peaks of the same cluster at or after peakIndex shift.
    		        if( peakIndex < ((AbstractPeakCompound) pc).getPeakCount( clusterIndex ) - 1 ) {
    		        	// shift the selected peaks of this cluster up by one
    		                SortedSet<PeakIndex> peakTempSet 
    		                	= new TreeSet<PeakIndex>(selection.getSelectedPeaks());
    		                PeakIndex ixStart = new PeakIndex( clusterIndex, peakIndex );
    		                PeakIndex ixEnd   = new PeakIndex( clusterIndex + 1, 0 );
    		                // Example: selected peaks 1, 3 and 4 of cluster 2 with peakIndex 3
    		                // become 1, 4 and 5, and peaks of other clusters are untouched.
    		                Set<PeakIndex> tail = new HashSet<PeakIndex>(peakTempSet.subSet( ixStart, ixEnd ));
    		                peakTempSet.removeAll( tail );
    		                for( PeakIndex pix : tail ) {
    		                	peakTempSet.add( new PeakIndex(pix.getClusterIndex(), pix.getPeakIndex() + 1) );
    		                }
    		                selection.setSelectedPeaks( peakTempSet );
    	            }
    	        }
    	        else {
                    // get the previous selection
                    SortedSet<PeakIndex> peakTempSet 
                    	= new TreeSet<PeakIndex>(selection.getSelectedPeaks());
                    PeakIndex ixStart = new PeakIndex( clusterIndex, peakIndex );
                    PeakIndex ixEnd   = new PeakIndex( clusterIndex + 1, 0 );
                    SortedSet<PeakIndex> tail = new TreeSet<PeakIndex>(peakTempSet.subSet( ixStart, ixEnd ));
                    peakTempSet.removeAll( tail );
                    // The peak at peakIndex leaves the selection and later ones in its cluster
                    // move down, so peaks 1, 3 and 4 with peakIndex 3 become 1 and 3.
                    tail.remove( ixStart );
                    for( PeakIndex pix : tail ) {
                    	peakTempSet.add( new PeakIndex(pix.getClusterIndex(), pix.getPeakIndex() - 1) );
                    }
                    selection.setSelectedPeaks( peakTempSet );
    	        }
	            checkSelection();
            }
        };
        
        // Registered on the navigator's hub, the hub detach removes it from.
        selection.getListenerHub().addListener( listener, true );
    }
    
    // -------------------------------------------------------------------------
    // Unsubscribe
    //
    private void detach() {
        app.getCompoundNavigator().getListenerHub().removeListener( listener );
    }
    
    // -------------------------------------------------------------------------
    // Check the validity of the selection indexes
    //
    private void checkSelection() {
        // The &= below keeps scanning every index, so the single check at the end fails if any one
        // index is invalid.
        boolean valid = true;
        SelectionController  app = this.app.getCompoundNavigator();
        AbstractCompound     compound = app.getCompound();
        if ( compound != null ) {
            // check cluster selection
            for ( Integer index : app.getSelectedClusters() ) {
                valid &= compound.isValidIndex( index );
            }
            // check peak selection if appropriate
            if ( compound.isPeak() ) {
                // Peak positions are checked only when the compound reports isPeak.
                PeakCompound  pc = app.getPeakCompound();
                for ( PeakIndex pi : app.getSelectedPeaks() ) {
                    valid &= pc.isValidPeak( pi.getClusterIndex(), pi.getPeakIndex() );
                }
            }
        }
        // Any invalid index throws IllegalStateException with the message "selection sanity
        // check".
        Preconditions.checkState( valid, "selection sanity check" );
    }
}
