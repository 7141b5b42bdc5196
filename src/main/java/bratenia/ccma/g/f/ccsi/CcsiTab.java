/*
 * Drives editing of a custom csi expression. It starts from the stored expression or builds a
 * default from the spectrum, and owns a controls panel and three chart layers that all read its
 * target. Each target change refreshes the panel, invalidates the shaded area and the range
 * markers, repaints the line tool and rewrites the legend description. Installing adds a legend
 * entry, binds the shaded renderer to it, points the processor's subtrahend index at it and routes
 * key nudges to NudgeAction; uninstalling undoes these steps. Accepting queues a ChangeCcsiCommand
 * only when the target differs from the stored expression.
 */
package bratenia.ccma.g.f.ccsi;

import bratenia.ccma.chemistry.ChannelType;
import bratenia.ccma.chemistry.Concentration;
import bratenia.ccma.chemistry.CsiExpression;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.chemistry.IntensityUnit;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.graph.view.GraphViewBase;
import bratenia.ccma.ui.handles.KeyNudge;
import bratenia.ccma.a.b.panel.EntryRegistry;
import bratenia.ccma.a.b.panel.LabelStyle;
import bratenia.ccma.a.b.panel.LegendAction;
import bratenia.ccma.a.b.panel.LegendPanel.ColorAction;
import bratenia.ccma.swing.LoggedOptionPane;
import bratenia.ccma.processor.Processor;
import bratenia.ccma.processor.ProcessorDefaults;
import bratenia.ccma.processor.ProcessorLegendPanel;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.g.commands.ccsi.ChangeCcsiCommand;
import bratenia.ccma.modulet.Modulet;
import bratenia.ccma.modulet.ModuletControls;
import bratenia.util.Strings;
import bratenia.util.expression.Expression;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.text.NumberFormat;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

/**
 * Modulet for editing a custom csi.
 */
public class CcsiTab extends Modulet {

	/**
	 * Formats the concentration value shown in the legend description.
	 */
	private final NumberFormat numberFormat = ProcessorDefaults.scaleLimits.createFormat();

    private final CcsiTabPanel tabPanel;
    private final ShadedRangeRenderer shadedRenderer;
    private final ProcessingToolsLayer lineTool;
    private final RangeRenderer rangeRenderer;
    
    /**
     * Index of this tab's legend entry; it stays -1 until onInstall adds the entry.
     */
    private int legendLine = -1;

    // ------------------------------------------------------------------------
    //
    //  CONSTRUCTORS
    //
    // ------------------------------------------------------------------------

    public CcsiTab(Processor host) {
        super( host, ChannelType.CCSI, ProcessorMessages.moduletCCSIModelName$ );

        // The panel and the three layers are created before setTarget, so refreshes driven by the
        // target find them in place.
        tabPanel = new CcsiTabPanel(this);
        shadedRenderer = new ShadedRangeRenderer( this);
        lineTool = new ProcessingToolsLayer( this );
        rangeRenderer = new RangeRenderer( this );

        // When nothing is stored, the default csi sits at half the sweep width, with a height of
        // half the spectrum's calibration (CSI) peak, a concentration of 1 and a last parameter of 2.
        CsiExpression expression = ChannelType.getStored();
        if (expression == null) {
            FourierSpectrum spectrum = host.getProcessorState().getSpectrum();
            // Half the sweep width in points, converted to ppm; for a sweep of 1000 points the
            // peak starts at point 500.
            double initialP = spectrum.convertScale( FrequencyUnit.PTS, FrequencyUnit.PPM, spectrum.getSweepWidth() / 2.0 );
            double top = spectrum.convertUnit( IntensityUnit.PTS, IntensityUnit.SI, spectrum.getCalibPeak().getTolerance() / 2.0 );

            expression = ChannelType.createExpression( ProcessorMessages.ccsiTabDefaultCcsiName$,
                                                 Concentration.of( 1.0 ),
                                                 Expression.fromNumber(initialP),
                                                 Expression.fromNumber(top),
                                                 Expression.fromNumber( 2 ) );
        }

        setTarget( expression );
    }

    /**
     * The target of this modulet is always a csi expression.
     */
    @Override
    public CsiExpression getTarget() {
        return (CsiExpression) super.getTarget();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void resetState() {
        // The panel is disposed before the parent resets its own state.
        tabPanel.dispose();
        super.resetState();
    }

    // ------------------------------------------------------------------------
    //
    //
    //
    // ------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    protected Set createLayers() {
        // A fresh set on each call, holding the three layers created in the constructor.
        Set layers = Sets.newHashSet();
        layers.add( shadedRenderer );
        layers.add( lineTool );
        layers.add( rangeRenderer );

        return layers;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ModuletControls createPanel() {
        // Returns the single panel built in the constructor, not a new one.
        return tabPanel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onAccept(String sourceWidget) {
        CsiExpression target = getTarget();
        // The parent receives a description that names the csi by its label.
        super.onAccept( Strings.format( "[Custom CSI called '%s']", new Object[] { target.getLabel() } ) );

        // When the edited target equals the stored expression no command is queued, but the save
        // message below is still shown.
        if (! Strings.safeEquals( target, ChannelType.getStored() )) {
            setPendingAction( new ChangeCcsiCommand( getHost(), target ) );
        }

        LoggedOptionPane.message( getHost().getWindow(),
                                  ProcessorMessages.printf( ProcessorMessages.ccsiTabSaveFinishedText$, target.getLabel() ),
                                  ProcessorMessages.ccsiTabSaveFinishedTitleText$,
                                  JOptionPane.INFORMATION_MESSAGE );
    }

    // ------------------------------------------------------------------------
    //
    //
    //
    // ------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onInstall() {
        super.onInstall();
        // Each nudge key stroke on the pipeline view gets a NudgeAction bound to this tab.
        KeyNudge.install( getHost(), getHost().getProcessorPipeline(),
                          new KeyNudge.Factory() {
            @Override
            public KeyNudge create( GraphViewBase viewBox, KeyStroke key ) {
                return new NudgeAction( CcsiTab.this, key );
            }
        });
        
        ProcessorLegendPanel legend = getHost().getProcessorLegendPanel();
        // The style names the same processing-tools color key that the renderers read for their
        // color.
        LabelStyle style = new LabelStyle( ProcessorMessages.legendCCSILineLabelText$, "", true, true, false, "processor.color.processingtools" );
        legendLine = legend.addEntry( style, ProcessorLegendPanel.legendSeries );
        legend.addEntryActions( legendLine, new LegendAction[] { new ColorAction( legend, legendLine ) } );
        shadedRenderer.bind( legend, legendLine );
        // The processor state points at this legend entry for as long as the tab is installed.
        getHost().getProcessorState().setSubtrahendIndex( legendLine );
        
        // Fills in the description now that the entry exists.
        updateDescription();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onUninstall() {
        // Teardown runs roughly in reverse order of onInstall, with the parent uninstall last.
        shadedRenderer.stop();
        getHost().getProcessorState().setSubtrahendIndex( -99999 );
        getHost().getProcessorLegendPanel().removeEntry( legendLine );
        // Passing a null factory takes the nudge handling back off the pipeline.
        KeyNudge.install( getHost(), getHost().getProcessorPipeline(), null );
        super.onUninstall();
    }

    // ------------------------------------------------------------------------
    //
    //  OVERRIDDEN  METHODS
    //
    // ------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    protected Iterable getZoomTargets() {
        FourierSpectrum spectrum = getHost().getProcessorState().getSpectrum();
        CsiExpression model = getTarget();

        // The csi's pH-dependent ppm position, converted to points, is the only zoom target.
        double point = spectrum.convertScale( FrequencyUnit.PPM, FrequencyUnit.PTS, model.phAbsorbance( spectrum.getPh() ) );

        return ImmutableList.of(Double.valueOf(point));
    }

    private void updateDescription() {
        EntryRegistry legendState = getHost().getProcessorLegendPanel().getLegendState();
        CsiExpression target = getTarget();
        // Writes only when the legend holds this index; otherwise the call does nothing.
        if (legendState.containsEntry( legendLine )) {
            legendState.setEntryDescription( legendLine, ProcessorMessages.printf(ProcessorMessages.legendCCSILineDescText$,
                    numberFormat.format( target.getUnit().getValue() ),
                    target.getLabel() ));
        }
    }

    // ------------------------------------------------------------------------
    //
    //
    //
    // ------------------------------------------------------------------------

    @Override
    protected void onTargetChanged() {
        tabPanel.updateFromTarget();
        // The shaded renderer and the range markers are only flagged here; their shapes are
        // rebuilt on the next paint.
        shadedRenderer.invalidateShape();
        lineTool.requestRepaint();
        rangeRenderer.markDirty();

        updateDescription();
    }
}
