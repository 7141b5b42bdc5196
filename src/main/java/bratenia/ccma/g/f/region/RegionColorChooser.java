/*
 * Shows the region-deletion range as a draggable band on the plot and keeps it in step with the
 * RegionDelTool's target in both directions. User drags become new RegionDeletion targets through
 * applyChange, and updateFromTarget pushes the target's range back into the band. The suppress
 * flag and the PROGRAMMATIC drag mode keep that second path from re-entering the first. The band
 * colour follows the tool-colour preference until dispose removes the listener.
 */
package bratenia.ccma.g.f.region;

import bratenia.ccma.application.prefs.PrefListener;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.effects.RegionDeletion;
import bratenia.ccma.plot.range.RangeDragger;
import bratenia.ccma.plot.range.RangeRenderer.AlphaLevel;
import bratenia.ccma.plot.range.RangeRenderer.LineStyle;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.range.DoubleRange;

import com.google.common.collect.ImmutableList;

import java.util.List;

public class RegionColorChooser extends RangeDragger
{
    private final RegionDelTool owner;
    private boolean suppressEvents = false;
    private PrefListener colorListener;

    public RegionColorChooser ( final RegionDelTool owner )
    {
        super(owner.getHost( ));

        setStyles(new LineStyle[]{LineStyle.THICK});
        setAlphaLevel(AlphaLevel.MED_ALPHA);

        this.owner = owner;

        // The first sync with the target is queued with invokeLater rather than run inside the
        // constructor.
        GraphicsThreads.invokeLater(new Runnable( )
        {
            @Override
            public void run ( )
            {
                updateFromTarget( );
            }
        });

        addColorListener( );
        updateColor( );
    }

    @Override
    public void dispose ( )
    {
        removeColorListener( );
        super.dispose( );
    }

    private void addColorListener ( )
    {
        // Removing first keeps a repeated call from registering a second listener.
        removeColorListener( );

        // follow changes of the tool colour preference
        this.colorListener = new PrefListener( )
        {
            @Override
            public void prefChanged ( final String key )
            {
                RegionColorChooser.this.updateColor( );
            }
        };
        Prefs.addListener(this.colorListener,
                "processor.color.processingtools");
    }

    private void removeColorListener ( )
    {
        Prefs.removeListener(this.colorListener);
    }

    private void updateColor ( )
    {
        setBaseColor(Prefs.getColor("processor.color.processingtools"));
    }

    @Override
    protected void applyRanges ( final List ranges, final boolean finished, final RangeDragger.DragMode mode )
    {
        // Programmatic and suppressed changes are ignored, so setValues in updateFromTarget does not
        // feed back into applyChange.
        if (! this.suppressEvents && mode != RangeDragger.DragMode.PROGRAMMATIC)
        {
            // Only the first range is used. For example, a drag yielding 2.0..3.5 becomes a
            // RegionDeletion over 2.0..3.5, and finished is passed as applyChange's second
            // argument.
            final DoubleRange newRange = ranges.isEmpty( ) ? null : ((DoubleRange) ranges.get(0));
            assert newRange != null;
            this.owner.applyChange(new RegionDeletion(newRange), finished);
        }
    }

    void updateFromTarget ( )
    {
        this.suppressEvents = true;
        final DoubleRange viewRange = ( (RegionDeletion) this.owner.getTarget( ) ).getRegion( );
        // A null region passes null to setValues, clearing the band.
        final List newValues = viewRange == null ? null : ImmutableList.of(viewRange);

        setValues(newValues);
        this.suppressEvents = false;
    }
}
