/*
 * Status bar label that shows which spin system is selected in the simulator model. The
 * constructor registers one StateListener for the model's "sim" and "spinsys" properties. Each
 * notification recomputes the text from the model's current spin system and selected index. clear
 * removes that listener before the base status bar clears.
 */
package bratenia.ccma.simulator;

import bratenia.ccma.spin.ValidatedSpinModel;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.graph.view.GraphStatusBar;
import bratenia.ccma.j.coupling.Simulator;

import javax.swing.JLabel;

public final class SpinSysStatusLabel extends GraphStatusBar
{
    private JLabel label;
    private final SimulatorController window;
    private StateListener simListener;

    public SpinSysStatusLabel(SimulatorController window)
    {
        super(window);
        this.window = window;
        assert this.window != null;
        addListeners();
    }

    @Override
    public void clear()
    {
        // The listener is removed first so no further model change updates the label.
        removeListeners();
        super.clear();
    }

    @Override
    protected void initContent()
    {
        // The label is created with a fixed starting text before being added, and then the base
        // content is built.
        label = createLabel("MMMMMMMMMMMMM");
        addLabel(label);
        super.initContent();
    }

    private void addListeners()
    {
        // Any earlier listener is removed first so a repeated call does not register a second one.
        removeListeners();

        simListener = new StateListener()
        {
            @Override
            public void onStateChanged(ObservableState observedContext, String propertyName)
            {
                // The property name is ignored; both "sim" and "spinsys" lead to the same full
                // refresh.
                updateLocation();
            }

        };
        window.getSimulationModel().addPropertyListener(simListener, "sim");
        window.getSimulationModel().addPropertyListener(simListener, "spinsys");
    }

    private void removeListeners()
    {
        window.getSimulationModel().removeListener(simListener);
    }

    /**
     * Shows the selected spin system in the label, or clears it.
     */
    private void updateLocation()
    {
        Simulator simulationModel = window.getSimulationModel();
        ValidatedSpinModel spinSystem = simulationModel.getSpinSystem();
        int selectedSpin = simulationModel.getSelectedSpin();
        // -1 means no spin system is selected
        if (spinSystem != null && selectedSpin != -1)
        {
            // The selected index is formatted into the status message template.
            String labelText = SimulatorMessages.printf(SimulatorMessages.statusBarSpinSysText$, selectedSpin);
            label.setText(labelText);
        }
        else
        {
            // Cleared when there is no spin system or no selection.
            label.setText("");
        }
    }

}
