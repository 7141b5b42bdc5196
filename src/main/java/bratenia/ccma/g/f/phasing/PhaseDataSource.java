package bratenia.ccma.g.f.phasing;

import bratenia.ccma.workload.curve.Curve;
import bratenia.ccma.render.plot.AbstractSpectrumPlot;
import bratenia.ccma.processor.Processor;
import bratenia.ccma.processor.ProcessorLegendPanel;
import bratenia.util.range.DoubleRange;

final class PhaseDataSource extends AbstractSpectrumPlot {

    // Phasing tool that supplies the model
    private final PhasingTool phasingTool;

    // Model used by spectrum
    private SplineFunction model;

    /**
     * The tab must be non-null, since updateModel reads the model from it during
     * construction.
     */
    PhaseDataSource(Processor cmd, PhasingTool tab) {
        super(cmd);
        if (tab == null) {
            throw new IllegalArgumentException();
        }
        phasingTool = tab;

        // Attach the legend
        ProcessorLegendPanel legend = cmd.getProcessorLegendPanel();
        bind(legend, legend.getSpectrumSeriesId());

        setLayer(30);
        updateModel();
    }

    @Override
    public void dispose() {
        stop();
        super.dispose();
    }

    @Override
    public Curve createSampler(DoubleRange range) {
        assert model != null;
        return model;
    }

    // Rebuilds the model from the phasing tool and repaints
    void updateModel() {
        Spline spline = phasingTool.getSpline();
        model = new SplineFunction(spline);
        refreshData();
        getCanvas().repaint();
    }
}
