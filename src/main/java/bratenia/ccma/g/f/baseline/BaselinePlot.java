/*
 * Preview module for editing a baseline correction on the processor's spectrum. It owns three
 * parts, the area overlay and breakpoint editor layers and the BaselineTab control panel, all
 * built together on the graphics thread, and it keeps the correction being edited as its target.
 * Each target change refreshes the panel, marks both layers dirty and disables the spectrum view;
 * accepting hands the target to an AddBcEffectCommand. Install and uninstall add and remove a
 * legend entry and toggle the processor state's interactive flag, and resetState detaches the
 * parts' listeners.
 */
package bratenia.ccma.g.f.baseline;

import bratenia.ccma.a.b.panel.LabelStyle;
import bratenia.ccma.a.b.panel.LegendAction;
import bratenia.ccma.a.b.panel.LegendPanel.ColorAction;
import bratenia.ccma.autophase.BaselineCorrector;
import bratenia.ccma.canvas.interaction.ItemFilter;
import bratenia.ccma.effects.BaselineCorrection;
import bratenia.ccma.g.commands.effect.AddBcEffectCommand;
import bratenia.ccma.modulet.ModuletControls;
import bratenia.ccma.modulet.PreviewModulet;
import bratenia.ccma.processor.Processor;
import bratenia.ccma.processor.ProcessorLegendPanel;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.util.command.GraphicsResultTask;
import bratenia.util.command.GraphicsThreads;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.awt.geom.Point2D;
import java.util.HashSet;
import java.util.Set;

public class BaselinePlot extends PreviewModulet
{
    private final Processor      chart;
    private final BaselineTab              moduleTool;
    private final AreaOverlay              areaOverlay;
    private final BreakpointEditor         breakpointEditor;

    /**
     * Holds -1 until onInstall adds the legend entry; onUninstall removes the entry at this index.
     */
    private int                            legendIndex   = -1;
    /**
     * Index of the edited correction in the spectrum's effect list, or negative when a new
     * correction is created; passed unchanged to the accept command.
     */
    private int                            moduleIndex;


    public BaselinePlot(Processor chart, int index)
    {
        // The superclass gets a placeholder correction; the real one is set as target at the end
        // of this constructor.
        super(chart, new BaselineCorrection(0.0, 0.0, 1.0, 0.0), ProcessorMessages.moduletBaselineModelName$, index);

        this.chart = chart;
        this.moduleIndex = index;

        FourierSpectrum spectrum = chart.getProcessorState().getSpectrum();
        Preconditions.checkNotNull(spectrum);

        BaselineCorrection bc;
        // A non-negative index reuses the existing effect, which must be a BaselineCorrection or
        // the cast fails.
        if (moduleIndex >= 0) {
            Preconditions.checkNotNull(spectrum);
            bc = (BaselineCorrection) spectrum.getEffects().get(index);
        } else {
            double[] freqs = chart.getProcessorState().getSpectrum().getFrequencyData();
            // A new correction is flat at zero across every point index, e.g. 4096 frequency
            // points give x from 0 to 4096.
            bc = new BaselineCorrection(new Point2D.Double(0, 0), new Point2D.Double(freqs.length, 0));
            assert (bc.hasTwoPoints());
        }

        // Computed once here and shared with the BreakpointEditor, whose constructor requires one
        // flag per spectrum point.
        final boolean[] signalMap = BaselineCorrector.computeSignalMap(spectrum, true, true);

        // The three parts are created on the graphics thread and returned in one array, so the
        // index order here must match the casts below.
        Object[] modulets = (Object[]) new GraphicsResultTask() {
            @Override
            public Object compute()
            {
                return createParts();
            }


            public Object[] createParts()
            {
                return new Object[] { new AreaOverlay(BaselinePlot.this), new BreakpointEditor(BaselinePlot.this, signalMap), new BaselineTab(BaselinePlot.this) };
            }
        }.computeOnGraphicsThread();

        areaOverlay = (AreaOverlay) modulets[0];
        breakpointEditor = (BreakpointEditor) modulets[1];
        moduleTool = (BaselineTab) modulets[2];
        // The target is set only after all three part fields are assigned, since onTargetChanged
        // uses each of them.
        setTarget(bc);
    }


    @Override
    protected void resetState()
    {
        super.resetState();
        // Both layers must be detached here, as each registered view and preference listeners in
        // its constructor.
        areaOverlay.detach();
        breakpointEditor.detach();
        moduleTool.release();
    }


    @Override
    protected ModuletControls createPanel()
    {
        return moduleTool;
    }


    @Override
    protected ItemFilter createOverlay()
    {
        return null;
    }


    @Override
    protected Set createLayers()
    {
        HashSet set = Sets.newHashSet();
        set.add(areaOverlay);
        set.add(breakpointEditor);
        return set;
    }


    @Override
    protected void onAccept(String cmdName)
    {
        BaselineCorrection bc = (BaselineCorrection) getTarget();
        // The accepted correction goes to the command; corrections are immutable, so later edits
        // of the target do not change it.
        super.setTarget(bc);
        // The module index lets the command tell an edit of an existing effect from a newly added
        // one.
        setPendingAction(new AddBcEffectCommand(chart, bc, moduleIndex));
    }


    @Override
    protected void onInstall()
    {
        super.onInstall();

        // The processor state is made non-interactive while this module is installed; onUninstall
        // turns it back on.
        chart.getProcessorState().setInteractive(false);

        // add legend entries
        ProcessorLegendPanel legend = this.getHost().getProcessorLegendPanel();
        // The legend entry uses the same color preference key as both layers, so its color action
        // recolors them through their preference listeners.
        legendIndex = legend.addEntry(new LabelStyle(ProcessorMessages.legendBCLineLabelText$, ProcessorMessages.legendBCLineDescText$, true, true, false,
                "processor.color.processingtools"), ProcessorLegendPanel.legendSeries);
        legend.addEntryActions(legendIndex, new LegendAction[] { new ColorAction(legend, legendIndex) });
    }


    @Override
    protected void onUninstall()
    {
        getHost().getProcessorLegendPanel().removeEntry(legendIndex);
        chart.getProcessorState().setInteractive(true);
        super.onUninstall();
    }


    @Override
    protected void onTargetChanged()
    {
        // Must run on the graphics thread, since it touches the Swing panel and repaints the
        // layers.
        GraphicsThreads.checkGraphicsThread(true);
        moduleTool.updateFromTarget();
        areaOverlay.markDirty();
        breakpointEditor.markDirty();
        // A disabled view also hides the BreakpointEditor's cursor line and delete marker, as its
        // paint draws them only when the view is enabled.
        chart.getSpectrumView().setEnabled(false);
    }
}
