/*
 * Runs the interactive phasing editor, a preview tool that edits a Phasing effect: either a fresh
 * one or the effect at the given index of the spectrum's effect list. The constructor builds a
 * Spline from the spectrum's time-domain data, creates the data-source layer and the control tab
 * on the graphics thread, and then sets the target. Each target change rebuilds the spline with
 * the new phasing and refreshes the tab and data source. On accept it sets an
 * AddPhasingEffectCommand as the pending action, and resetState releases the tab and data source
 * and clears the spline.
 */
package bratenia.ccma.g.f.phasing;

import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.effects.Phasing;
import bratenia.ccma.desktop.FidTransforms;
import bratenia.ccma.canvas.interaction.CanvasItem;
import bratenia.ccma.canvas.interaction.ItemFilter;
import bratenia.ccma.processor.Processor;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.g.commands.effect.AddPhasingEffectCommand;
import bratenia.ccma.modulet.ModuletControls;
import bratenia.ccma.modulet.PreviewModulet;
import bratenia.ccma.processor3.ProcessorStage;
import bratenia.math.ComplexNumber;
import bratenia.util.command.GraphicsResultTask;
import bratenia.util.command.GraphicsThreads;

import static com.google.common.base.Preconditions.checkNotNull;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Set;

public class PhasingTool extends PreviewModulet
{
    private final Processor batch;
    private final PhaseTab phaseTab;
    private final PhaseDataSource dataSource;
    private Spline spline;
    private int index;

    public PhasingTool ( final Processor batch, final int index )
    {
        super(batch, new Phasing( ), ProcessorMessages.moduletPhasingModelName$, index);

        checkNotNull(batch);
        checkNotNull(batch.getProcessorState( ).getSpectrum( ));
        this.batch = batch;
        this.index = index;

        Phasing phasing;
        FourierSpectrum spectrum;
        // A non-negative index edits the existing effect and previews through createPreviewProject
        // at that index. A negative index starts a fresh Phasing on the processor's own spectrum.
        if (this.index >= 0)
        {
            // editing an existing effect
            FourierSpectrum sourceSpectrum = batch.getProcessorState( ).getSpectrum( );
            phasing = (Phasing) sourceSpectrum.getEffects( ).get(index);
            spectrum = createPreviewProject(sourceSpectrum, index);
            assert getTarget( ) != null;
        }
        else
        {
            phasing = new Phasing( );
            spectrum = batch.getProcessorState( ).getSpectrum( );
        }
        spline = buildModel(spectrum);

        // the data source and the tab are built on the graphics thread
        final Object[] results = (Object[]) new GraphicsResultTask( )
        {
            public Object[] createResults ( )
            {
                return new Object[]{
                        new PhaseDataSource(batch, PhasingTool.this),
                        new PhaseTab(PhasingTool.this)};
            }

            @Override
            public Object compute ( )
            {
                return createResults( );
            }
        }.computeOnGraphicsThread( );

        // The array keeps the order of createResults: data source first, tab second.
        dataSource = (PhaseDataSource) results[0];
        phaseTab = (PhaseTab) results[1];

        // onTargetChanged uses the spline, tab and data source, so all three are assigned before
        // the target is set.
        setTarget(phasing);
    }

    @Override
    protected void resetState ( )
    {
        super.resetState( );
        dataSource.dispose( );
        phaseTab.release( );
        // getSpline asserts a non-null spline, so it must not be called after a reset.
        spline = null;
    }

    @Override
    protected ModuletControls createPanel ( )
    {
        return phaseTab;
    }

    @Override
    protected ItemFilter createOverlay ( )
    {
        return new ItemFilter( )
        {
            @Override
            public boolean accepts ( final CanvasItem item )
            {
                return ! ( item instanceof ProcessorStage );
            }
        };
    }

    /**
     * Only the data source is a layer; the tab is supplied separately by createPanel.
     */
    @Override
    protected Set createLayers ( )
    {
        final HashSet set = Sets.newHashSet( );
        set.add(dataSource);
        return set;
    }

    @Override
    protected void onAccept ( final String keyword )
    {
        // The incoming keyword is replaced by the phasing's own description. The command gets the
        // index given at construction, which is negative for a new effect.
        final Phasing target = (Phasing) getTarget( );
        super.onAccept(target.describe( ));
        setPendingAction(new AddPhasingEffectCommand(batch, target, index));
    }

    Spline getSpline ( )
    {
        assert spline != null;

        return spline;
    }

    /**
     * Without effects, the spectrum's stored time data is used directly. With effects, an FID is
     * rebuilt from the frequency-domain data through FidTransforms. Either way the spline starts
     * with a fresh Phasing.
     */
    private static Spline buildModel ( final FourierSpectrum spectrum )
    {
        GraphicsThreads.checkGraphicsThread(false);
        checkNotNull(spectrum);
        ComplexNumber[ ] points;

        if (spectrum.getEffects( ).size( ) == 0)
        {
            // get data directly from spectrum
            points = spectrum.getTimeData( );
            assert points != null;
        }
        else
        {
            points = FidTransforms.buildFidFromSpectrum(spectrum.getFrequencyData( ));
        }
        return new Spline(points, new Phasing( ));
    }

    @Override
    protected void onTargetChanged ( )
    {
        // Builds from the previous spline, so this must not run after resetState has set it to
        // null.
        spline = new Spline(spline, (Phasing) getTarget( ));

        phaseTab.updateFromTarget( );

        dataSource.updateModel( );

        batch.getProcessorPipeline( ).setPreviewLocked(false);
    }
}
