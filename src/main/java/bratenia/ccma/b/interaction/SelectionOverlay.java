/*
 * Draws an overlay box around the selected peaks and turns moving or resizing it into edits: a
 * drag shifts peak centres, a resize changes peak heights. Controller, peak-hub, selection-tool
 * and legend listeners mostly go through repaintRegion(), which marks the geometry dirty, and
 * paint() rebuilds the box before drawing. The box spans the selected peaks in data points, padded
 * by their peak offset, and rises from zero to the curve's highest value there. Its colour follows
 * the legend's selection-line entry.
 */
package bratenia.ccma.b.interaction;

import bratenia.ccma.axis.AxisTriangleOverlay;
import bratenia.ccma.workload.curve.Curve;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.desktop.SpectrumHelper;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.cluster.PeakCompoundListener;
import bratenia.ccma.cluster.PeakEventListener;
import bratenia.ccma.cluster.PeakIndex;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.a.b.panel.EntryListener;
import bratenia.ccma.a.b.panel.EntryRegistry;
import bratenia.ccma.a.b.panel.NoOpLegendListener;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.LegendPanel;
import bratenia.ccma.edit.undo.AdjustPeakCenters;
import bratenia.ccma.edit.undo.AdjustPeakHeights;
import bratenia.ccma.compound2.SelectionController;
import bratenia.util.range.DoubleRange;

import com.google.common.collect.Lists;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class SelectionOverlay extends AxisTriangleOverlay
{
	private final CustomizerController document;
	private final SelectionTool selection;

	// Dynamic
	private boolean dirty = false;

	// Listeners
	private StateListener spectrumListener;
	private PeakCompoundListener selectionListener;
	private ChangeListener changeListener;
	private EntryListener peakListener;

	/* package */ SelectionOverlay( final CustomizerController document, final SelectionTool selection )
	{
		super( document );

		// A null selection tool is rejected with IllegalArgumentException, since the listeners and
		// the geometry both use it.
		if ( selection == null )
		{
			throw new IllegalArgumentException();
		}
		this.document = document;
		this.selection = selection;

		// Update Color
		final LegendPanel panel = document.getNavigatorPanel();
		final int eid = panel.getSelectionLineId();
		final EntryRegistry registry = panel.getLegendState();
		final Color color = registry.getEntryColor( eid );
		// The first colour comes from the legend's selection-line entry; onColorChanged() below
		// reapplies it later.
		setBaseColor( color );

		addListeners();
	}

	@Override
	public void dispose()
	{
		removeListeners();
		super.dispose();
	}

	private final void addListeners()
	{
		// Runs first so a repeated addListeners() never leaves an earlier set of listeners
		// attached.
		removeListeners();

		this.spectrumListener = new StateListener()
		{
			@Override
			public void onStateChanged( final ObservableState source, final String key )
			{
				if ( "compound".equals( key ) )
				{
					repaintRegion( ( Rectangle2D )null );
				}
				else if ( "spctrum".equals( key ) )
				{
					repaintRegion( ( Rectangle2D )null );
				}
				else if ( "adding_mode".equals( key ) )
				{
					// Adding mode hides the overlay through isVisible(), so the frame is repainted
					// without marking the geometry dirty.
					getFrame().repaint();
				}
				else if ( "sel_peaks".equals( key ) )
				{
					repaintRegion( ( Rectangle2D )null );
				}
			}
		};
		final SelectionController controller = this.document.getCompoundNavigator();
		controller.addPropertyListener( this.spectrumListener, "compound" );
		controller.addPropertyListener( this.spectrumListener, "spctrum" );
		controller.addPropertyListener( this.spectrumListener, "adding_mode" );
		controller.addPropertyListener( this.spectrumListener, "sel_peaks" );

		this.selectionListener = new PeakEventListener()
		{
			@Override
			public void onClusterToggled( final int oldSize, final boolean changedSize )
			{
				repaintRegion( ( Rectangle2D )null );
			}

			@Override
			public void onPeakPositionChanged( final int indexChanged, final int indexInCluster )
			{
				// A position change matters only when the moved peak is selected, since only
				// selected peaks shape the box.
				if ( controller.getSelectedPeaks().contains( new PeakIndex( indexChanged, indexInCluster ) ) )
				{
					repaintRegion( ( Rectangle2D )null );
				}
			}

			@Override
			public void onPeakToggled( final int clusterIndex, final int peakIndex, final boolean changedBounds )
			{
				repaintRegion( ( Rectangle2D )null );
			}
		};
		controller.getListenerHub().addPeakListener( this.selectionListener, false );

		this.changeListener = new ChangeListener()
		{
			@Override
			public void stateChanged( final ChangeEvent e )
			{
				repaintRegion( ( Rectangle2D )null );
			}
		};
		this.selection.addChangeListener( this.changeListener );

		final LegendPanel legendPanel = document.getNavigatorPanel();
		this.peakListener = new NoOpLegendListener()
		{
			@Override
			public void onColorChanged( final int entryId, final Color color )
			{
				// The colour is re-read for the selection line itself, not taken from the event's
				// entry id and colour.
				final int eid = legendPanel.getSelectionLineId();
				final EntryRegistry registry = legendPanel.getLegendState();
				final Color c = registry.getEntryColor( eid );
				setBaseColor( c );
			}

			@Override
			public void onSelectedChanged( final int entryId, final boolean deselected )
			{
				getFrame().repaint();
			}
		};

		legendPanel.addStateListener( this.peakListener, legendPanel.getSelectionLineId() );
	}

	private final void removeListeners()
	{
		final SelectionController controller = this.document.getCompoundNavigator();
		controller.removeListener( this.spectrumListener );
		controller.getListenerHub().removePeakListener( this.selectionListener );
		this.selection.removeChangeListener( this.changeListener );
		this.document.getNavigatorPanel().removeStateListener( this.peakListener );
	}

	@Override
	public void paint( final Graphics2D g2d )
	{
		// dirty is set by repaintRegion() and cleared by updateGeometry(), so the box is rebuilt
		// once per batch of changes, on the next paint.
		if ( this.dirty )
		{
			updateGeometry();
		}
		super.paint( g2d );
	}

	@Override
	public boolean isVisible()
	{
		final SelectionController controller = this.document.getCompoundNavigator();
		final EntryRegistry entryRegistry = this.document.getNavigatorPanel().getLegendState();
		final int eid = this.document.getNavigatorPanel().getSelectionLineId();
		// Hidden without a compound, spectrum or selection, in adding mode, or when the legend
		// hides the selection line; updateGeometry() needs the first three.
		return super.isVisible() && controller.getPeakCompound() != null
				&& controller.getSpectrum() != null && !controller.getSelectedPeaks().isEmpty()
				&& !controller.isAddingMode() && entryRegistry.isEntryVisible( eid );
	}

	@Override
	public Object updateValue( final int line, final double value0, final double value1, final boolean drag, final Object source )
	{
		// A drag moves the selected centres from value0 to value1; otherwise the difference value1
		// - value0 goes into a height change. Both paths return Boolean.TRUE and pass source ==
		// null as their last flag.
		if ( drag )
		{
			return dragPeaks( value0, value1, source );
		}

		return resizePeaks( value0, value1, source );
	}

	private Object dragPeaks( final double value0, final double value1, final Object source )
	{
		final SelectionController compound = this.document.getCompoundNavigator();
		final Set<PeakIndex> selectedIndices = compound.getSelectedPeaks();
		if ( selectedIndices != null && selectedIndices.size() > 0 )
		{
			final FourierSpectrum spectrum = compound.getSpectrum();
			final PeakCompound peakCompound = (PeakCompound) compound.getCompound();
			if ( spectrum != null && peakCompound != null )
			{
				// Nothing is submitted without a selection, spectrum and compound; start and end
				// are points at y = 0, so only the x shift differs.
				final AdjustPeakCenters command = AdjustPeakCenters.ofRange(
					this.document, selectedIndices, new Point2D.Double( value0, 0 ),
					new Point2D.Double( value1, 0 ), source == null );
				this.document.submit( command, true );
			}
		}
		return Boolean.TRUE;
	}

	private Object resizePeaks( final double value0, final double value1, final Object source )
	{
		Object result = null;
		final SelectionController compound = this.document.getCompoundNavigator();
		final Set<PeakIndex> selectedIndices = compound.getSelectedPeaks();
		if ( selectedIndices != null && selectedIndices.size() > 0 )
		{
			final FourierSpectrum spectrum = compound.getSpectrum();
			final PeakCompound peakCompound = (PeakCompound) compound.getCompound();
			if ( spectrum != null && peakCompound != null )
			{
				boolean isFirstClusterMiddle = ( source == null );
				final SpectrumHelper.PointWeights weights = SpectrumHelper.computeNormalizedWeights( peakCompound, selectedIndices );
				assert weights.size() > 0;
				// The weights for the selected peaks and the delta value1 - value0 go into a
				// single AdjustPeakHeights command.
				final AdjustPeakHeights command = AdjustPeakHeights.ofRatios( this.document, weights, value1 - value0, isFirstClusterMiddle );
				this.document.submit( command, true );
			}
		}
		return Boolean.TRUE;
	}

	private final void updateGeometry()
	{
		final SelectionController compound = this.document.getCompoundNavigator();
		final PeakCompound peakCompound = compound.getPeakCompound();
		final FourierSpectrum spectrum = compound.getSpectrum();
		final Set<PeakIndex> selectedIndices = compound.getSelectedPeaks();
		if ( spectrum != null && peakCompound != null && !selectedIndices.isEmpty() )
		{
			final Rectangle2D dataBounds = this.document.getDataView().getDataBounds();
			final DoubleRange range = new DoubleRange( dataBounds.getX(), dataBounds.getX() + dataBounds.getWidth() );

			// Compute data bounds of the selection only
			double xMin = Double.POSITIVE_INFINITY;
			double xMax = Double.NEGATIVE_INFINITY;
			PeakIndex iMin = null;
			PeakIndex iMax = null;
			for ( final PeakIndex selectedIndex : selectedIndices )
			{
				// Peak positions in ppm are converted to data points, the view's x unit, to find
				// the leftmost and rightmost selected peaks.
				final double selectValueX = peakCompound.valueAt( selectedIndex.getClusterIndex(), selectedIndex.getPeakIndex() );
				final double selectIndexX = spectrum.convertScale( FrequencyUnit.PPM, FrequencyUnit.PTS,
					selectValueX );
				if ( selectIndexX < xMin )
				{
					xMin = selectIndexX;
					iMin = selectedIndex;
				}
				if ( selectIndexX > xMax )
				{
					xMax = selectIndexX;
					iMax = selectedIndex;
				}
			}
			assert iMin != null && iMax != null;
			// Padding is 1.5 times spanPoint() times the larger peak offset of the two extreme
			// peaks. Example: offsets 2 and 4 with spanPoint() 0.5 give width 2 and padding 3, so
			// extremes at 100 and 140 become 97 to 143.
			final double maxPeakIndexOffset = Math.max( peakCompound.getPeakOffset( iMin ), peakCompound.getPeakOffset( iMax ) );
			final double pixelWidth = spectrum.spanPoint() * maxPeakIndexOffset;
			final double padding = 3 * pixelWidth / 2.0;
			xMin -= padding;
			xMax += padding;

			final Curve curve = this.selection.createSampler( range );
			final double[] yFrom = new double[2];
			final double[] yTo = new double[2];
			// range() fills yFrom and yTo over the padded interval; the larger yTo value sets the
			// box height, and the box starts at y = 0.
			curve.range( xMin, xMax, yFrom, yTo );
			double yMax = yTo[0];
			if ( yTo[1] > yMax )
			{
				yMax = yTo[1];
			}

			// Compute Rectangles
			final List<Rectangle2D> rects = Lists.newArrayList();
			rects.add( new Rectangle2D.Double( xMin, 0, xMax - xMin, yMax ) );

			setHorizontalRects( rects );
			// The same single rectangle is used for both directions.
			setVerticalRects( rects );
		}
		else
		{
			// With no selection or data the rectangles are cleared, so no box is drawn.
			setHorizontalRects( null );
			setVerticalRects( null );
		}
		// Cleared on both branches, so an empty selection is not recomputed on every paint.
		this.dirty = false;
	}

	private final void repaintRegion( final Rectangle2D r )
	{
		this.dirty = true;
		// null asks for a full-frame repaint, a given rectangle repaints only its integer bounds;
		// dirty was set first so paint() rebuilds the geometry either way.
		if ( r == null )
		{
			getFrame().repaint();
		}
		else
		{
			final Rectangle dirty = r.getBounds();
			getFrame().repaint( dirty );
		}
	}
}
