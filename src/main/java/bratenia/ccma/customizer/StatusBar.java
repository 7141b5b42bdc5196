/*
 * Shows the compound's cluster count, plus the total peak count for peak compounds, in a label on
 * the graph status bar. The constructor registers two listeners on the compound navigator: one for
 * a change of compound and one for cluster or peak toggles. Both recompute the text from the
 * navigator's current compound. clear removes the listeners before the base class clears.
 */
package bratenia.ccma.customizer;

import bratenia.ccma.graph.view.GraphStatusBar;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.compound2.CompoundObserver;
import bratenia.ccma.customizer.compound.CompoundObserverAdapter;
import bratenia.ccma.compound2.SelectionController;

import javax.swing.JLabel;

/**
 * Status bar
 */
public final class StatusBar extends GraphStatusBar {

    private final CustomizerController customizer;

    private JLabel statusLabel;
    private StateListener compoundListener;
    private CompoundObserver peakListener2;

    /**
     * Constructs the status bar
     *
     * @param customizer the Customizer controller
     */
    public StatusBar(CustomizerController customizer) {
        super(customizer);
        this.customizer = customizer;
        layoutComponents();
    }

    /** {@inheritDoc} */
    @Override
    public void clear() {
        removeListeners();
        super.clear();
    }

    /** {@inheritDoc} */
    @Override
    protected void initContent() {
        // The label is created with the plural peaks text followed by "MMM"; updateLocation
        // replaces this text.
        statusLabel = createLabel(Messages.plural(Messages.statusBarPeaksText$) + "MMM");
        addLabel(statusLabel);

        super.initContent();
    }

    /** Registers the listeners on the compound navigator */
    private void layoutComponents() {
        // Any listeners held in the fields are removed first, so the fields always refer to the
        // pair that is registered.
        removeListeners();

        SelectionController selection = this.customizer.getCompoundNavigator();
        compoundListener = new StateListener() {
            @Override
            public void onStateChanged(ObservableState observable, String key) {
                // The listener is registered for the "compound" property, and the key is checked
                // again so other keys are ignored.
                if ("compound".equals(key)) {
                    updateLocation();
                }
            }
        };

        selection.addPropertyListener(compoundListener, "compound");
        peakListener2 = new CompoundObserverAdapter() {
            @Override
            public void onClusterToggled(int clusterId, boolean isSelected) {
                updateLocation();
            }

            @Override
            public void onPeakToggled(int clusterId, int peakId, boolean isSelected) {
                updateLocation();
            }
        };
        // Both toggle callbacks rebuild the whole text instead of adjusting the counts, so the
        // label never drifts from the compound.
        selection.getListenerHub().addListener(peakListener2, false);
    }

    /** Remove all listeners on all configured objects */
    private void removeListeners() {
        SelectionController selection = this.customizer.getCompoundNavigator();
        selection.removeListener(compoundListener);
        selection.getListenerHub().removeListener(peakListener2);
    }

    /**
     * Updates the cluster and peak counts shown in the label.
     */
    final private void updateLocation() {
        Compound compound = this.customizer.getCompoundNavigator().getCompound();
        // A missing compound counts as zero, and zero clears the label.
        int count = (compound == null) ? 0 : compound.size();

        if (count == 0) {
            statusLabel.setText("");
        } else {
            // For example, a peak compound of size 3 with 7 peaks in total gives the plural
            // clusters text printed with 3, followed by the plural peaks text printed with 7. A
            // size of 1 picks the singular form. A non-peak compound shows only the cluster part.
            String text = Messages.printf(Messages.pluralize(Messages.statusBarClustersText$, count != 1), count);
            if (compound.isPeak()) {
                int peakCount = ((PeakCompound)compound).getTotalPeakCount();
                text += Messages.printf(Messages.pluralize(Messages.statusBarPeaksText$, peakCount != 1), peakCount);
            }
            statusLabel.setText(text);
        }
    }

}
