package bratenia.ccma.a.c.subtraction;

import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.workload.curve.Curve;
import bratenia.ccma.workload.curve.DifferenceFunction;
import bratenia.ccma.render.plot.AbstractSpectrumPlot;
import bratenia.ccma.render.plot.ChangeNotifyingPlot;
import bratenia.ccma.render.plot.StyledPlot;
import bratenia.util.range.DoubleRange;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Plots the difference between a minuend plot and a subtrahend plot.
 */
public class DifferenceSeries extends AbstractSpectrumPlot
{
    private final SubtractionContext model;
    private final AbstractSpectrumPlot minuend;
    private final AbstractSpectrumPlot subtrahend;
    private final DifferenceFunction dataView;
    private ChangeListener changeListener;

    /**
     * Creates a new series showing {@code minuend} minus {@code subtrahend}.
     *
     * @param minuend
     *            the plot that is subtracted from
     * @param subtrahend
     *            the plot that is subtracted
     * @param model
     *            the context of the subtraction
     */
    public DifferenceSeries(final AbstractSpectrumPlot minuend, final AbstractSpectrumPlot subtrahend,
            final SubtractionContext model)
    {
        // Null operands are rejected only after the super call.
        super(model);

        if (minuend == null || subtrahend == null)
            throw new IllegalArgumentException();

        this.model = model;
        this.minuend = minuend;
        this.subtrahend = subtrahend;
        setStyles(new StyledPlot.StyleFlag[] {StyledPlot.StyleFlag.THICK});
        // setStyles and setFillLevel run before the binding, so the series is styled when it is
        // bound.
        setFillLevel(StyledPlot.FillLevel.HEAVY_ALPHA);

        // Bind this series to the subtraction entry of the legend.
        final SubtractionEntry entry = this.model.getEntry();
        // Requires addSubtractionEntry to have run on the entry; otherwise the assert in
        // getEntryIndex fails.
        bind(entry, entry.getEntryIndex());

        // Initialize the data view.
        this.dataView = new DifferenceFunction(this.minuend, this.subtrahend);

        // Set up listeners to this item's component series.
        addActions();
    }

    @Override
    public void dispose()
    {
        stop();
        removeActions();
        super.dispose();
    }

    /**
     * Adds listeners to listen for changes to this signal's minuend and subtrahend.
     */
    private void addActions()
    {
        // With changeListener still null, this first removal passes null to the plots, which
        // assumes they accept it.
        removeActions();
        this.changeListener = new ChangeListener()
        {
            @Override
            public void stateChanged(final ChangeEvent e)
            {
                // Ensure that the canvas repaints the difference signal whenever the source data changes.
                refreshData();
                // Refreshes the data before repainting so the canvas draws the updated difference.
                getCanvas().repaint();
            }
        };

        // Plots that do not notify changes are still subtracted, but edits to them do not repaint
        // the difference.
        if (this.subtrahend instanceof ChangeNotifyingPlot)
            ((ChangeNotifyingPlot)this.subtrahend).addChangeListener(this.changeListener);

        if (this.minuend instanceof ChangeNotifyingPlot)
            ((ChangeNotifyingPlot)this.minuend).addChangeListener(this.changeListener);
    }

    /**
     * Removes listeners from this signal's minuend and subtrahend.
     */
    private void removeActions()
    {
        if (this.subtrahend instanceof ChangeNotifyingPlot)
            ((ChangeNotifyingPlot)this.subtrahend).removeChangeListener(this.changeListener);

        if (this.minuend instanceof ChangeNotifyingPlot)
            ((ChangeNotifyingPlot)this.minuend).removeChangeListener(this.changeListener);
    }

    public AbstractSpectrumPlot getMinuend()
    {
        assert this.minuend != null;
        return this.minuend;
    }

    public AbstractSpectrumPlot getSubtrahend()
    {
        assert this.subtrahend != null;
        return this.subtrahend;
    }

    /**
     * Returns the curve of the difference between the minuend and the subtrahend.
     */
    @Override
    public Curve createSampler(final DoubleRange xRange)
    {
        assert this.dataView != null;
        // The xRange is ignored; the same DifferenceFunction over the whole pair is returned each
        // time.
        return this.dataView;
    }

    @Override
    public boolean isVisible()
    {
        final FourierSpectrum spectrum = this.model.getState().getSpectrum();
        // The series is hidden while the state has no spectrum, even if its legend entry is
        // selected.
        return super.isVisible() && spectrum != null;
    }
}
