/*
 * Turns list data events from the panel's two models into a panel refresh: each added, removed or
 * changed interval from either model passes one call to updateEnabledState to
 * GraphicsThreads.invokeLater.
 */
package bratenia.ccma.b.peakbrowser;

import bratenia.util.command.GraphicsThreads;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * PeakBrowserPanelDataListener class.
 */

class PeakBrowserPanelDataListener
implements ListDataListener {
    /**
     * The panel whose peakModel and clusterModel fields identify the accepted event sources.
     */
    final PeakBrowserPanel owner;

    PeakBrowserPanelDataListener(
        final PeakBrowserPanel owner
    ) {
        this.owner = owner;
    }

    @Override
    public void contentsChanged(
        final ListDataEvent evt
    ) {
        final Object source = evt.getSource();
        // Events from any other source are ignored.
        if ((source == owner.peakModel) ||
            (source == owner.clusterModel)) {
            scheduleRefresh();
        }
    }

    @Override
    public void intervalAdded(
        final ListDataEvent evt
    ) {
        final Object source = evt.getSource();
        if ((source == owner.peakModel) ||
            (source == owner.clusterModel)) {
            scheduleRefresh();
        }
    }

    @Override
    public void intervalRemoved(
        final ListDataEvent evt
    ) {
        final Object source = evt.getSource();
        if ((source == owner.peakModel) ||
            (source == owner.clusterModel)) {
            scheduleRefresh();
        }
    }

    private void scheduleRefresh(
    ) {
        // The refresh is queued instead of run inside the model's notification, so during a
        // rebuild the removal and the addition events each queue one refresh.
        GraphicsThreads.invokeLater(new Runnable() {
            @Override
            public void run(
            ) {
                owner.updateEnabledState();
            }
        });
    }
}
