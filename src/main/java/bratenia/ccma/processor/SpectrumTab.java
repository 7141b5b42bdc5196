/*
 * Keeps an overlay mirror for the processor, with a zoom-box tool stacked above it, and refreshes
 * it when data changes. The constructor sets up the mirror and tool, then registers listeners. A
 * change to the processor-state properties spctrum or mod_inst, or to the calibpeak or freqdata
 * settings, schedules a mirror update. dispose removes those listeners before tearing down the
 * overlay and the tool.
 */
package bratenia.ccma.processor;

import bratenia.ccma.spectrum.AcquisitionSettings;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.graph.view.ListenerRegistry;
import bratenia.ccma.graph.mirror.ZoomBoxTool;
import bratenia.ccma.overlay2.OverlayWatcher;
import bratenia.ccma.effect.EffectTab;

final class SpectrumTab extends OverlayWatcher {

    private final Processor processor;

    private ZoomBoxTool panel;

    private StateListener spectrumListener = null;
    private AcquisitionSettings.Listener dataListener = null;

    public SpectrumTab(Processor processor) {
        super(processor);
        this.processor = processor;

        // Listeners are attached only after the mirror and zoom tool exist, so any state change
        // that schedules an update finds them in place.
        initMirror();
        attachListeners();
    }

    @Override
    public void initMirror() {

        super.initMirror();
        // Layer 10 for the mirror against 90 for the zoom panel sets their stacking order.
        getMirror().setLayer(10);

        panel = new ZoomBoxTool(this);
        panel.setLayer(90);
        addItem(panel);
    }

    @Override
    public void dispose() {
        // Detaching first stops state changes from scheduling updates on a mirror that is being
        // disposed.
        detachListeners();

        super.dispose();
        // The zoom tool is disposed explicitly, after the overlay itself.
        panel.dispose();
    }

    private void attachListeners() {

        // Clearing any earlier registration first keeps a repeated call from leaving two listeners
        // on the same properties.
        detachListeners();

        spectrumListener = new StateListener() {

            @Override
            public void onStateChanged(ObservableState source, String property) {
                getMirror().scheduleUpdate(false);
            }
        };

        EffectTab processorState = this.processor.getProcessorState();

        processorState.addPropertyListener(spectrumListener, "spctrum");
        processorState.addPropertyListener(spectrumListener, "mod_inst");

        dataListener = new AcquisitionSettings.Listener() {

            @Override
            public void onSettingChanged(AcquisitionSettings settings, String setting) {
                getMirror().scheduleUpdate(false);
            }
        };

        ListenerRegistry registry = processorState.getSettingsRegistry();
        // Both settings feed the same listener, so either one schedules the same mirror update as
        // a state change.
        registry.addListener(dataListener, "calibpeak");
        registry.addListener(dataListener, "freqdata");
    }

    private void detachListeners() {
        this.processor.getProcessorState().removeListener(spectrumListener);
        this.processor.getProcessorState().getSettingsRegistry().removeListener(dataListener, null);
    }
}
