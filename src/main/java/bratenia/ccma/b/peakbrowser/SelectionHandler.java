/*
 * Pushes the user's list selection to the SelectionController as a set of cluster indices once the
 * selection stops adjusting, ignoring changes made while the panel itself sets the selection or
 * while the model is updating. When the model is updating, it instead queues
 * ClusterPanel.syncSelection, so the panel reapplies the controller's selection afterwards.
 */
package bratenia.ccma.b.peakbrowser;

import bratenia.ccma.compound2.SelectionController;
import bratenia.util.command.GraphicsThreads;

import java.util.HashSet;
import java.util.Set;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionHandler implements ListSelectionListener {
    final PeakListModel         model;
    final SelectionController   selection;
    final ClusterPanel          panel;
    
    SelectionHandler( ClusterPanel panel, PeakListModel model, SelectionController selection ) {
        this.panel = panel;
        this.model = model;
        this.selection = selection;
    }

    @Override
    public void valueChanged( ListSelectionEvent list ) {
        // synchronize with the UI
        if ( list.getValueIsAdjusting() == false && ! panel.updatingSelection && !model.isUpdating() ) {
            Set<Integer> selectedClusterIndices = new HashSet<Integer>();
            for( int index : panel.clusterList.getSelectedIndices() ) {
            	// Each selected row maps back to its model element, which is cast to an Integer
            	// cluster index.
            	selectedClusterIndices.add( (Integer) model.getElementAt( index ) );
            }
            selection.setSelectedClusters( selectedClusterIndices );
            
        }
        else if ( model.isUpdating() ) {
            // the model is being rebuilt; resynchronize the selection afterwards
            GraphicsThreads.invokeLater( new Runnable() {
                @Override
                public void run() {
                    panel.syncSelection();
                }
            } );
        }
    }
}
