/*
 * Runs the region-deletion editor, a preview tool whose target is a RegionDeletion over a range in
 * points. The target is either the existing effect at the given index or a new one around a peak
 * found by PeakRangeFinder. It owns a RegionInputPanel for typed ppm limits and a
 * RegionColorChooser band on the plot, both built on the graphics thread and both refreshed in
 * onTargetChanged. While installed, the processor's selection mode and selection are turned off;
 * on accept an AddRegionDeletionEffectCommand with the stored index becomes the pending action.
 */
package bratenia.ccma.g.f.region;

import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.autophase.PeakRangeFinder;
import bratenia.ccma.effects.RegionDeletion;
import bratenia.ccma.canvas.interaction.CanvasItem;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.processor.Processor;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.g.commands.effect.AddRegionDeletionEffectCommand;
import bratenia.ccma.modulet.ModuletControls;
import bratenia.ccma.modulet.PreviewModulet;
import bratenia.util.command.GraphicsResultTask;
import bratenia.util.range.DoubleRange;

import static com.google.common.base.Preconditions.checkNotNull;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.Set;

public class RegionDelTool extends PreviewModulet
{
    private final Processor owner;
    private final RegionInputPanel inputPanel;
    private final RegionColorChooser colorChooser;
    private int index;

    public RegionDelTool ( final Processor owner, final int index )
    {
        super(owner, new RegionDeletion(new DoubleRange(0.0, 0.0)), ProcessorMessages.moduletRegionDelModelName$, index);

        this.owner = owner;
        this.index = index;

        final FourierSpectrum spectrum = owner.getProcessorState( ).getSpectrum( );

        checkNotNull(spectrum);

        RegionDeletion target;
        if (this.index >= 0)
        {
            // editing an existing effect
            target = (RegionDeletion) spectrum.getEffects( ).get(index);
        }
        else
        {
            // new effect: start from a default range
            final DoubleRange range = PeakRangeFinder.findPeakRange(spectrum, ! spectrum.getCalibPeak( ).getNucleus( ).isEnabled( ));
            // The calibration peak is used only when the spectrum has a real CSI.
            target = new RegionDeletion(range);
        }

        // the panel and the chooser are built on the graphics thread
        final Object[] results = (Object[]) new GraphicsResultTask( )
        {
            public Object[] createResults ( )
            {
                return new Object[]{
                        new RegionInputPanel(RegionDelTool.this, spectrum),
                        new RegionColorChooser(RegionDelTool.this)};
            }

            @Override
            public Object compute ( )
            {
                return createResults( );
            }
        }.computeOnGraphicsThread( );

        // The array order matches createResults: panel first, chooser second.
        inputPanel = (RegionInputPanel) results[0];
        colorChooser = (RegionColorChooser) results[1];

        // onTargetChanged refreshes both the panel and the chooser, so both fields are assigned
        // before the target is set.
        setTarget(target);

    }

    @Override
    protected void resetState ( )
    {
        // dispose detaches the chooser's colour listener and release detaches the panel's
        // listeners, both before the base reset.
        colorChooser.dispose( );
        inputPanel.release( );

        super.resetState( );
    }

    @Override
    protected ModuletControls createPanel ( )
    {
        return inputPanel;
    }

    @Override
    protected Set createLayers ( )
    {
        return Sets.newHashSet((CanvasItem) colorChooser);
    }

    /**
     * Turns off selection mode, clears the current selection and disables selection. onUninstall
     * re-enables selection only; the mode and the cleared selection are not restored.
     */
    @Override
    protected void onInstall ( )
    {
        super.onInstall( );
        owner.getProcessorState( ).setSelectionMode(false);

        owner.getProcessorPipeline( ).setSelection((DoubleRange) null, (FrequencyUnit) null);
        owner.getProcessorState( ).setSelectionEnabled(false);
    }

    @Override
    protected void onUninstall ( )
    {
        owner.getProcessorState( ).setSelectionEnabled(true);

        super.onUninstall( );
    }

    @Override
    protected void onAccept ( final String keyword )
    {
        final RegionDeletion target = (RegionDeletion) getTarget( );
        // RegionInputPanel enables OK only for a valid range of non-zero length, which keeps this
        // assertion expected to hold.
        assert ! target.isIdentity( );
        super.onAccept(target.describe( ));
        setPendingAction(new AddRegionDeletionEffectCommand(owner, target, index));
    }

    /**
     * Zooms on the region's midpoint in the region's own units, which are points when
     * RegionInputPanel sets the region; for example, 100..140 gives 120.
     */
    @Override
    protected Iterable getZoomTargets ( )
    {
        final RegionDeletion region = (RegionDeletion) getTarget( );
        // return plot points
        final double ppmMidPoint = ( region.getRegion( ).getLower( ) + region.getRegion( ).getUpper( ) ) / 2.0;
        return ImmutableList.of(ppmMidPoint);
    }

    @Override
    protected void onTargetChanged ( )
    {
        inputPanel.updateFromTarget( );
        colorChooser.updateFromTarget( );
        owner.getProcessorPipeline( ).setPreviewLocked(false);
    }
}
