/*
 * Turns every list data event (addition, removal or change) from the panel's model into a
 * ClusterPanel.syncSelection call, queued with GraphicsThreads.invokeLater.
 */
package bratenia.ccma.b.peakbrowser;

import bratenia.util.command.GraphicsThreads;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

class DataHandler implements ListDataListener {
    final ClusterPanel panel;
    DataHandler( ClusterPanel panel ) {
        this.panel = panel;
    }
    @Override
    public void intervalRemoved( ListDataEvent arg0 ) {
        scheduleSync();
    }
    @Override
    public void intervalAdded( ListDataEvent arg0 ) {
        scheduleSync();
    }
    @Override
    public void contentsChanged( ListDataEvent arg0 ) {
        scheduleSync();
    }
    
    /**
     * Each event queues its own sync, so several events in a row lead to several syncs.
     */
    private void scheduleSync() {
        GraphicsThreads.invokeLater( new Runnable() {
            @Override
            public void run() {
                panel.syncSelection();
            }
        } );
    }
}
