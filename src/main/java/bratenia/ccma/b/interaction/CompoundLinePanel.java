/*
 * Draws the fitted peak-compound curve as a thick, lightly filled plot and turns clicks on it into
 * selection commands submitted to the CustomizerController. Mouse positions are mapped from screen
 * to data coordinates, converted from points to ppm, and matched to the closest peak. Plain
 * primary presses select by click count, modified clicks extend or toggle the selection, and a
 * context menu offers cluster and peak selection. The shared SelectionTool holds the anchor peak
 * that range selections start from. Listeners on the selection controller, its peak hub and the
 * view all lead to refresh(), which drops the cached curve and repaints.
 */
package bratenia.ccma.b.interaction;

import bratenia.ccma.graph.view.GraphSettings;
import bratenia.ccma.graph.view.SpectrumView;
import bratenia.ccma.graph.view.GraphViewListener;
import bratenia.ccma.graph.view.EmptyGraphListener;
import bratenia.ccma.workload.curve.Curve;
import bratenia.ccma.workload.curve.WorkoutCurve;
import bratenia.ccma.render.plot.AbstractSpectrumPlot;
import bratenia.ccma.render.plot.StyledPlot;
import bratenia.ccma.graph.zoom.ViewBox;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.desktop.SpectrumHelper;
import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.cluster.AbstractPeakCompound;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.cluster.PeakCompoundListener;
import bratenia.ccma.cluster.PeakEventListener;
import bratenia.ccma.cluster.PeakIndex;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.a.b.format.UnitDecimalFormat;
import bratenia.ccma.ui.popup.AcceleratorMenuItem;
import bratenia.ccma.ui.popup.PopupMenuBase;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.LegendPanel;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.b.b.peakselect.ClearSelectionCommand;
import bratenia.ccma.b.b.peakselect.SelectAllPeaksCommand;
import bratenia.ccma.b.b.peakselect.SelectIndicesCommand;
import bratenia.ccma.b.b.peakselect.SelectPointsCommand;
import bratenia.ccma.b.b.peakselect.SelectRangeCommand;
import bratenia.ccma.b.b.peakselect.SelectValueRangeCommand;
import bratenia.ccma.b.toggle.ItemSelectionToggle;
import bratenia.ccma.b.toggle.PeakSelectionToggle;
import bratenia.ccma.compound2.SelectionController;
import bratenia.util.range.DoubleRange;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

final class CompoundLinePanel extends AbstractSpectrumPlot
{
	/** Item to show when popup menu appears. */
	private final AcceleratorMenuItem selectClusterItem;
	/**
	 * Context-menu entry that makes the peak under the cursor the only selected peak; its text,
	 * like that of selectClusterItem, is rewritten before every popup and left empty when no peak
	 * was hit.
	 */
	private final AcceleratorMenuItem selectPeakItem;

	/** Keeps the anchor peak for range selections. */
	private final SelectionTool selectionHandler;

	/**
	 * The listener instances are kept in fields so removeListeners() can detach exactly the ones
	 * addListeners() registered; each addListeners() call replaces them.
	 */
	private StateListener settingsListener;
	private PeakCompoundListener selectionListener;
	private GraphViewListener peakListener;
	private ActionListener actionListener;

	/**
	 * Cached curve for the current peak compound; null means the next createSampler() call must
	 * build a new one.
	 */
	private Curve renderer = null;

	/* package */ CompoundLinePanel( final CustomizerController customizer, final SelectionTool selectionHandler )
	{
		// The popup menu has to exist before the final menu items are built, because setPopupMenu
		// below and the shared action listener both read contextMenu.
		super( customizer );
		// Throws NullPointerException when no SelectionTool is given, before any field of this
		// class is set.
		Preconditions.checkNotNull( selectionHandler );
		this.contextMenu = new ContextMenu();
		this.selectClusterItem = new AcceleratorMenuItem();
		this.selectPeakItem = new AcceleratorMenuItem();
		this.selectionHandler = selectionHandler;


		setShowOutline( true );
		setFillLevel( StyledPlot.FillLevel.LIGHT_ALPHA );
		setStyles( new StyledPlot.StyleFlag[] {
			StyledPlot.StyleFlag.THICK
		} );

		final LegendPanel legendPanel = customizer.getNavigatorPanel();
		bind( legendPanel, legendPanel.getCompoundLineId() );

		setPopupMenu( this.contextMenu );

		// Runs last, once contextMenu, both menu items and the selection tool exist, because
		// addListeners() attaches the action listener to those items.
		addListeners();
	}

	@Override
	public void dispose()
	{
		// Unbinds from the legend first; the listener removal and the super call below complete
		// the teardown.
		stop();
		removeListeners();
		super.dispose();
	}

	private final void addListeners()
	{
		// Runs first so a repeated addListeners() never leaves an earlier set of listeners
		// attached.
		removeListeners();

		this.settingsListener = new StateListener()
		{
			@Override
			public void onStateChanged( final ObservableState source, final String key )
			{
				// Only the spectrum and compound keys matter here; both change what the curve is
				// built from.
				if ( "spctrum".equals( key ) || "compound".equals( key ) )
				{
					refresh();
				}
			}
		};

		final SelectionController compoundItem = getSelectionController();
		compoundItem.addPropertyListener( this.settingsListener, "spctrum" );
		compoundItem.addPropertyListener( this.settingsListener, "compound" );

		this.selectionListener = new PeakEventListener()
		{
			@Override
			public void onClusterToggled( final int oldSize, final boolean changedClusterCount )
			{
				refresh();
			}

			@Override
			public void onPeakHeightChanged( final int clusterIndex, final int peakIndex )
			{
				refresh();
			}

			@Override
			public void onPeakPositionChanged( final int clusterIndex, final int peakIndex )
			{
				refresh();
			}

			@Override
			public void onPeakToggled( final int clusterIndex, final int peakIndex, final boolean changedBounds )
			{
				refresh();
			}

			@Override
			public void onPeakWidthChanged( final int clusterIndex, final int peakIndex )
			{
				refresh();
			}
		};
		// Any structural or value change to clusters or peaks drops the cached renderer through
		// refresh().
		compoundItem.getListenerHub().addPeakListener( this.selectionListener, false );

		// Closing the view or changing its visible range also forces the curve to be rebuilt.
		this.peakListener = new EmptyGraphListener()
		{
			@Override
			public void onClose()
			{
				refresh();
			}

			@Override
			public void onRangeChanged( final ViewBox range )
			{
				refresh();
			}
		};
		getView().addListener( this.peakListener );

		this.actionListener = new ActionListener()
		{
			@Override
			public void actionPerformed( final ActionEvent e )
			{
				final Object source = e.getSource();
				final CustomizerController customizer = (CustomizerController) getModel();
				// hit is the peak found by the last onBeforePopulate(); the items are only added
				// to the menu when that search found a peak, so it is set whenever one of them
				// fires.
				final PeakIndex peakIndex = CompoundLinePanel.this.contextMenu.hit;
				if ( source == CompoundLinePanel.this.selectClusterItem )
				{
					// The cluster item submits a SelectIndicesCommand for the hit peak's cluster;
					// the peak item clears the selection first so only the hit peak ends up
					// selected.
					customizer.submit( new SelectIndicesCommand( customizer, peakIndex.getClusterIndex() ), true );
				}
				else if ( source == CompoundLinePanel.this.selectPeakItem )
				{
					customizer.submit( new ClearSelectionCommand( customizer ), true );
					customizer.submit( new SelectPointsCommand( customizer, peakIndex ), true );
				}
				// Either choice makes the hit peak the anchor for later shift-click range
				// selections.
				CompoundLinePanel.this.selectionHandler.setAnchorPeak( peakIndex );
			}
		};
		this.selectClusterItem.addActionListener( this.actionListener );
		this.selectPeakItem.addActionListener( this.actionListener );
	}

	private final void removeListeners()
	{
		final SelectionController compoundItem = getSelectionController();
		compoundItem.removeListener( this.settingsListener );
		compoundItem.getListenerHub().removePeakListener( this.selectionListener );
		getView().removeListener( this.peakListener );
		this.selectClusterItem.removeActionListener( this.actionListener );
		this.selectPeakItem.removeActionListener( this.actionListener );
	}

	@Override
	public Curve createSampler( final DoubleRange spectrumRange )
	{
		// The curve is built lazily and cached until refresh() resets it to null, so the
		// spectrumRange argument is not used after the first build.
		if ( this.renderer == null )
		{
			final PeakCompound peakCompound = getSelectionController().getPeakCompound();
			this.renderer = new WorkoutCurve( peakCompound, null, getModel() );
		}
		return this.renderer;
	}

	@Override
	public boolean isVisible()
	{
		final SelectionController compoundItem = getSelectionController();
		// Hidden unless the base plot is visible and the controller holds both a peak compound and
		// a spectrum, the same pair findSelectionAt() needs.
		return super.isVisible() && compoundItem.getPeakCompound() != null
				&& compoundItem.getSpectrum() != null;
	}

	public SelectionController getSelectionController()
	{
		// Requires the settings held by the base plot to be a SelectionController; any other type
		// fails here with ClassCastException.
		return (SelectionController) super.getSettings();
	}

	@Override
	public void mousePressed( final MouseEvent e )
	{
		super.mousePressed( e );

		// Plain primary presses select on press, so the selection changes at once; a press that
		// hits no peak leaves the selection unchanged and is not passed on to
		// handlePressDeferred().
		if ( UiHelper.hasNoModifiers( e ) && UiHelper.isPrimaryButtonClick( e ) )
		{
			final PeakIndex closestPeakIndex = findSelectionAt( e );
			if ( closestPeakIndex != null )
			{
				handleClick( e, closestPeakIndex );
				getFrame().handlePressDeferred( e, this );
			}
		}
	}

	@Override
	public void mouseClicked( final MouseEvent e )
	{
		super.mouseClicked( e );

		// Only modified clicks act here; an unmodified click matches none of the branches below,
		// since mousePressed() already handled it.
		if ( UiHelper.isPrimaryButtonClick( e ) )
		{
			/* Find the closest peak match */
			final PeakIndex closestPeakIndex = findSelectionAt( e );
			if ( closestPeakIndex != null )
			{
				final boolean shiftDown = UiHelper.isShiftOnly( e );
				final boolean isPrimaryDown = UiHelper.isPrimaryModifierOnly( e );
				final boolean shiftPrimaryDown = UiHelper.isShiftPrimary( e );
				// Shift, alone or together with the primary modifier, extends from the anchor; the
				// primary modifier alone toggles.
				if ( shiftDown || shiftPrimaryDown )
				{
					handleModifiedClick( e, closestPeakIndex );
				}
				else if ( isPrimaryDown )
				{
					handleAltClick( e, closestPeakIndex );
				}
			}
		}
	}

	// Click Handlers
	private final void handleClick( final MouseEvent e, final PeakIndex closestPeakIndex )
	{
		if ( e == null || closestPeakIndex == null )
		{
			throw new IllegalArgumentException();
		}
		final SelectionController compoundItem = getSelectionController();
		final SelectionController.SelectMode selectionMode = compoundItem.getSelectMode();
		final int closestClusterIndex = closestPeakIndex.getClusterIndex();
		final CustomizerController customizer = (CustomizerController) getModel();
		// In CLUSTER mode one click selects the clicked cluster and two or three clicks select all
		// peaks; in peak mode one click selects only the clicked peak, two its whole cluster and
		// three all peaks. Only the single click moves the anchor, so a double click keeps the
		// anchor set by its first press; counts above three do nothing.
		if ( e.getClickCount() == 1 )
		{
			if ( selectionMode == SelectionController.SelectMode.CLUSTER )
			{
				customizer.submit( new SelectIndicesCommand( customizer, closestClusterIndex ), true );
				this.selectionHandler.setAnchorPeak( closestPeakIndex );
			}
			else
			{
				customizer.submit( new ClearSelectionCommand( customizer ), true );
				customizer.submit( new SelectPointsCommand( customizer, closestPeakIndex ), true );
				this.selectionHandler.setAnchorPeak( closestPeakIndex );
			}
		}
		else if ( e.getClickCount() == 2 )
		{
			if ( selectionMode == SelectionController.SelectMode.CLUSTER )
			{
				customizer.submit( new SelectAllPeaksCommand( customizer ), true );
			}
			else
			{
				customizer.submit( new SelectIndicesCommand( customizer, closestClusterIndex ), true );
			}
		}
		else if ( e.getClickCount() == 3 )
		{
			customizer.submit( new SelectAllPeaksCommand( customizer ), true );
		}
	}

	private final void handleAltClick( final MouseEvent e, final PeakIndex closestPeakIndex )
	{
		if ( e == null || closestPeakIndex == null )
		{
			throw new IllegalArgumentException();
		}
		final SelectionController compoundItem = getSelectionController();
		final PeakCompound peakCompound = compoundItem.getPeakCompound();
		assert peakCompound != null;
		final SelectionController.SelectMode selectionMode = compoundItem.getSelectMode();
		final int closestClusterIndex = closestPeakIndex.getClusterIndex();
		final CustomizerController customizer = (CustomizerController) getModel();
		if ( selectionMode == SelectionController.SelectMode.CLUSTER )
		{
			// Counts the selected peaks inside the clicked cluster. Example: a cluster of 4 peaks
			// with 2 selected is partial, so all 4 are added; with 0 or all 4 selected the cluster
			// is toggled instead.
			final int peakCount = ( (AbstractPeakCompound) peakCompound ).getPeakCount( closestClusterIndex );
			int selectedPeaksInCluster = 0;
			final Set<PeakIndex> selectedPeaks = compoundItem.getSelectedPeaks();
			for ( final PeakIndex peakIndex : selectedPeaks )
			{
				if ( peakIndex.getClusterIndex() == closestClusterIndex )
				{
					selectedPeaksInCluster++;
				}
			}
			if ( selectedPeaksInCluster != 0 && peakCount != selectedPeaksInCluster )
			{
				/*
				 * If some peaks are selected, but not all - then select all
				 */
				final Set<PeakIndex> newPointsFromCluster = new HashSet<PeakIndex>( selectedPeaks );
				// The peaks are added to a copy of the whole selection, so peaks selected in other
				// clusters stay selected.
				for ( int i = 0; i < ( (AbstractPeakCompound) peakCompound ).getPeakCount( closestClusterIndex ); i++ )
				{
					final PeakIndex peakIndex = new PeakIndex( closestClusterIndex, i );
					newPointsFromCluster.add( peakIndex );
				}
				customizer.submit( new SelectPointsCommand( customizer, newPointsFromCluster ), true );
			}
			else
			{
				customizer.submit( new PeakSelectionToggle( customizer, closestClusterIndex ), true );
			}
			// In both modes the clicked peak becomes the new anchor.
			this.selectionHandler.setAnchorPeak( closestPeakIndex );
		}
		else
		{
			customizer.submit( new ItemSelectionToggle( customizer, closestPeakIndex ), true );
			this.selectionHandler.setAnchorPeak( closestPeakIndex );

		}
	}

	private final void handleModifiedClick( final MouseEvent e, final PeakIndex closestPeakIndex )
	{
		if ( e == null || closestPeakIndex == null )
		{
			throw new IllegalArgumentException();
		}
		final SelectionController compoundItem = getSelectionController();
		final SelectionController.SelectMode selectionMode = compoundItem.getSelectMode();
		final PeakIndex anchor = this.selectionHandler.getAnchorPeak();
		final int clusterIndex = closestPeakIndex.getClusterIndex();
		final CustomizerController customizer = (CustomizerController) getModel();
		// With an anchor, CLUSTER mode selects the clusters between the anchor's cluster and the
		// clicked one, and peak mode the value range between the two peaks; the anchor is not
		// moved, so repeated shift-clicks all measure from it. Without an anchor the clicked
		// cluster or peak is selected and becomes the anchor.
		if ( selectionMode == SelectionController.SelectMode.CLUSTER )
		{
			if ( anchor != null )
			{
				customizer.submit( new SelectRangeCommand( customizer, anchor.getClusterIndex(),
						clusterIndex ), true );
			}
			else
			{
				customizer.submit( new SelectIndicesCommand( customizer, clusterIndex ), true );
				this.selectionHandler.setAnchorPeak( closestPeakIndex );
			}
		}
		else
		{
			/* Shift key held - Handle Value Range selection */
			if ( anchor != null )
			{
				customizer.submit( new SelectValueRangeCommand( customizer, anchor, closestPeakIndex ),
						true );
			}
			else
			{
				customizer.submit( new SelectPointsCommand( customizer, closestPeakIndex ), true );
				this.selectionHandler.setAnchorPeak( closestPeakIndex );
			}
		}
	}

	private final PeakIndex findSelectionAt( final MouseEvent event )
	{
		// The view works in data points while peak positions are in ppm, so the point is mapped to
		// data coordinates in place and its x is then converted from PTS to PPM.
		final Point2D mousePoint = new Point2D.Double( event.getPoint().getX(), event.getPoint().getY() );
		getView().screenToData( mousePoint );

		final SelectionController compoundItem = getSelectionController();
		final FourierSpectrum spectrum = compoundItem.getSpectrum();
		final PeakCompound peakCompound = compoundItem.getPeakCompound();
		PeakIndex closestPeakIndex = null;
		if ( spectrum != null && peakCompound != null )
		{
			final double selectedPointScaled = spectrum.convertScale( FrequencyUnit.PTS,
					FrequencyUnit.PPM, mousePoint.getX() );
			// Passes Double.MAX_VALUE as the distance argument along with the set from
			// getUnselectedPeaks(); the result stays null when spectrum or compound is missing or
			// the helper returns no peak.
			closestPeakIndex = SpectrumHelper.findClosestPoint( peakCompound, selectedPointScaled,
					Double.MAX_VALUE, getUnselectedPeaks() );
		}
		return closestPeakIndex;
	}


	/*
	 * Return the current set of unselected peaks.
	 */
	private final Set<PeakIndex> getUnselectedPeaks()
	{
		final SelectionController compoundItem = getSelectionController();
		final PeakCompound peakCompound = compoundItem.getPeakCompound();
		// Without a peak compound the result is an empty set. Otherwise every (cluster, peak) pair
		// is enumerated and kept when not selected; the lookup uses freshly built PeakIndex
		// objects, so it relies on PeakIndex comparing by value. Example: clusters of 3 and 2
		// peaks with (0,1) selected give the other 4 pairs.
		Set<PeakIndex> unselectedPeaks = Collections.emptySet();
		if ( peakCompound != null )
		{
			final Set<PeakIndex> selectedPeaks = compoundItem.getSelectedPeaks();
			unselectedPeaks = Sets.newHashSet();
			final int clusterCount = peakCompound.size();
			for ( int clusterIndex = 0; clusterIndex < clusterCount; clusterIndex++ )
			{
				final int peakCount = ( (AbstractPeakCompound) peakCompound ).getPeakCount( clusterIndex );
				for ( int peakIndex = 0; peakIndex < peakCount; peakIndex++ )
				{
					final PeakIndex peak = new PeakIndex( clusterIndex, peakIndex );
					if ( !selectedPeaks.contains( peak ) )
					{
						unselectedPeaks.add( peak );
					}
				}
			}
		}
		return unselectedPeaks;
	}


	private final void refresh()
	{
		// Clearing the cache first makes the next createSampler() call build a new WorkoutCurve
		// from the current compound.
		this.renderer = null;
		// Marks the plot data stale so the rebuilt curve is picked up before the repaint.
		this.refreshData();
		getFrame().repaint();
	}

	@Override
	public GraphSettings getSettings()
	{
		// Returns the same object as getSelectionController(), under the base plot's settings
		// type.
		return getSelectionController();
	}

	/**
	 * Created in the constructor before the menu items; the action listener reads its hit to know
	 * which peak the chosen entry refers to.
	 */
	private final ContextMenu contextMenu;

	private final class ContextMenu extends PopupMenuBase
	{
		@Override
		protected void onBeforePopulate( final Component invokedFrom, final Point mousePosition )
		{
			final SpectrumView view = CompoundLinePanel.this.getView();
			final Point mousePosReverse = new Point( mousePosition );
			view.screenToData( mousePosReverse );
			final SelectionController peakCompound = getSelectionController();
			final PeakCompound peakCompound2 = peakCompound.getPeakCompound();
			final FourierSpectrum spectrum2 = peakCompound.getSpectrum();
			// Relies on the controller holding both a compound and a spectrum whenever the menu
			// opens; only the assertion checks this.
			assert peakCompound2 != null && spectrum2 != null;

			final double xPos = mousePosReverse.getX();
			final double selectedPointScaled = spectrum2.convertScale( FrequencyUnit.PTS,
					FrequencyUnit.PPM, xPos );
			// Same closest-peak search as findSelectionAt(), run on the point where the menu was
			// opened.
			this.hit = SpectrumHelper.findClosestPoint( peakCompound2, selectedPointScaled,
					Double.MAX_VALUE, CompoundLinePanel.this.getUnselectedPeaks() );

			// Both entries show their target in ppm: the cluster entry the cluster midpoint, the
			// peak entry that peak's own position.
			final DecimalFormat decimalFormat = new UnitDecimalFormat( FrequencyUnit.PPM );
			if ( this.hit != null )
			{
				final double clusterCenter = peakCompound2.midpoint( this.hit.getClusterIndex() );
				final String clusterText = decimalFormat.format( clusterCenter );
				final String selectClusterText = Messages.printf(
						Messages.compoundLinePopupSelectClusterMenuName$, clusterText );
				CompoundLinePanel.this.selectClusterItem.setText( selectClusterText );

				final double peakCenter = peakCompound2.valueAt( this.hit.getClusterIndex(),
						this.hit.getPeakIndex() );
				final String peakText = decimalFormat.format( peakCenter );
				final String selectPeakText = Messages.printf(
						Messages.compoundLinePopupSelectPeakMenuName$, peakText );
				CompoundLinePanel.this.selectPeakItem.setText( selectPeakText );
			}
			else
			{
				// Empty texts mark both entries as unused, so onAfterPopulate() leaves them out of
				// the menu.
				CompoundLinePanel.this.selectClusterItem.setText( "" );
				CompoundLinePanel.this.selectPeakItem.setText( "" );
			}
		}

		@Override
		protected void onPopulate( final Component invokedFrom, final Point mousePosition )
		{
			/* Nothing to do; the entry texts are prepared in onBeforePopulate(). */
		}

		@Override
		protected void onAfterPopulate( final Component invokedFrom, final Point mousePosition )
		{
			if ( CompoundLinePanel.this.selectClusterItem.getText().length() > 0 )
			{
				add( CompoundLinePanel.this.selectClusterItem );
			}
			if ( CompoundLinePanel.this.selectPeakItem.getText().length() > 0 )
			{
				add( CompoundLinePanel.this.selectPeakItem );
			}
		}

		/**
		 * Peak nearest to where the popup opened, or null; it stays set after the menu closes so
		 * the action listener can use it.
		 */
		private PeakIndex hit;
	}
}
