package bratenia.ccma.processor3;

import bratenia.ccma.render.plot.FrequencyPlot;
import bratenia.ccma.processor.Processor;
import bratenia.ccma.processor.ProcessorLegendPanel;

/**
 * The main view panel for the {@linkplain Processor}.
 * This is a just a wrapper for {@link FrequencyPlot}.
 * 
 */
public final class ProcessorStage extends FrequencyPlot
{
    /**
     * Create a new processor view panel that is bound to a {@linkplain Processor}.
     *
     * @param context the Processor to which this stage is bound
     */
    public ProcessorStage(Processor context)
    {
        super(context);

        // The processor's command handler is also its legend panel, so its series show in this
        // plot's legend.
        ProcessorLegendPanel legend = context.getProcessorLegendPanel();
        bind(legend, legend.getSpectrumSeriesId());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose()
    {
        stop();
        super.dispose();
    }
}
