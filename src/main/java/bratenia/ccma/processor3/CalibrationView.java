package bratenia.ccma.processor3;

import bratenia.ccma.spectrum.AcquisitionSettings;
import bratenia.ccma.spectrum.AcquisitionSettings.Listener;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.overlay2.OverlayStatusPanel;
import bratenia.ccma.graph.view.ListenerRegistry;
import bratenia.ccma.processor.Processor;

/**
 * Calibration view used by {@linkplain ProcessorPipeline}.
 * 
 */
final class CalibrationView extends OverlayStatusPanel
{
    private final Processor context;

    // Listeners
    private Listener calibListener;
    /**
     * Removed in removeListeners, so it is unregistered from mod_inst on dispose.
     */
    private StateListener modListener;

    /**
     * Create a new calibration view.
     *
     * @param context the processor instance that owns this view
     *
     * @throws IllegalArgumentException if {@code context == null}
     */
    CalibrationView(Processor context)
    {
        super(context);
        if (context == null)
        {
            throw new IllegalArgumentException();
        }
        this.context = context;
        registerListeners();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose()
    {
        removeListeners();
        super.dispose();
    }

    /**
     * Generate the listeners used to update this panel.
     */
    private void registerListeners()
    {
        // Remove the old listeners (if any)
        removeListeners();

        // Calibration Listener
        calibListener = new Listener()
        {
            @Override
            public void onSettingChanged(AcquisitionSettings settings, String setting)
            {
                // Calibration is recomputed before repaint so the panel draws the new values.
                invalidate();
                getCanvas().repaint();
            }
        };

        ListenerRegistry registry = context.getProcessorState().getListenerRegistry();
        // Watches the acquisition settings that affect calibration display: calib peak, effective
        // history, read-only FID and spectral width.
        registry.addListener(calibListener, "calibpeak");
        registry.addListener(calibListener, "effhist");
        registry.addListener(calibListener, "ro_fid");
        registry.addListener(calibListener, "specwidth");

        // Modifications Listener
        modListener = new StateListener()
        {
            @Override
            public void onStateChanged(ObservableState state, String key)
            {
                invalidate();
                getCanvas().repaint();
            }
        };
        context.getProcessorState().addPropertyListener(modListener, "mod_inst");
    }

    /**
     * Remove the calibration listener from the listener registry.
     * It is safe to call this method multiple times even if no
     * listeners are registered.
     */
    private void removeListeners()
    {
        // Removes the calibration listener from the registry; the null key is passed as it
        // stands. The modifications listener is removed from mod_inst.
        context.getProcessorState().getListenerRegistry().removeListener(calibListener, null);
        if (modListener != null)
        {
            context.getProcessorState().removeListener(modListener);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String formatSpectrumArea(String key)
    {
        // No status text is shown while processing is running.
        if (context.getProcessorState().hasPendingInput())
        {
            return null;
        }

        return super.formatSpectrumArea(key);
    }
}
