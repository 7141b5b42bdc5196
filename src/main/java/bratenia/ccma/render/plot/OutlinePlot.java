/*
 * Draws a horizontal line across the plot at the screen position of data value zero, in light grey
 * with a thick stroke. The line is held in a cached path. createPath rebuilds that path whenever
 * the dirty flag is set. The spectrum view's close and range-change events set the flag and
 * repaint, so the rebuild happens lazily on the next paint or shape request.
 */
package bratenia.ccma.render.plot;

import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.graph.view.EmptyGraphListener;
import bratenia.ccma.graph.view.GraphViewBase;
import bratenia.ccma.graph.view.GraphViewListener;
import bratenia.ccma.graph.view.SpectrumView;
import bratenia.ccma.graph.zoom.ViewBox;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.geom.GeneralPath;

public class OutlinePlot extends StyledPlot {

	//--------------------------------- FIELDS -------------------------------------------

	private static final Color DEFAULT_COLOR = new Color(0xC8, 0xC8, 0xC8);
	private final GeneralPath path = new GeneralPath();
	/**
	 * The flag starts true so that the first createPath builds the line.
	 */
	private boolean dirty = true;
	private GraphViewListener listener;
	private StateListener spectrumListener;

	//--------------------------------- CONSTRUCTORS -------------------------------------

	public OutlinePlot(final GraphViewBase model) {
		super(model);
		// This runs after the StyledPlot constructor, so the grey replaces the view foreground
		// colour set there.
		setLineColor(DEFAULT_COLOR);
		// THICK widens the stroke to 1.25 times the platform stroke scale.
		setStyles(StyleFlag.THICK);
		addListeners();
	}//end OutlinePlot()

	//--------------------------------- INHERITED METHODS --------------------------------

	@Override
	public void dispose() {
		removeListeners();
		path.reset();
		super.dispose();
	}//end dispose()

	@Override
	GeneralPath createPath() {
		if (dirty) {
			rebuildPath();
		}//end if
		return path;
	}//end createPath()

	//--------------------------------- PRIVATE/PACKAGE METHODS --------------------------

	private void addListeners() {
		removeListeners();
		listener = new EmptyGraphListener() {
			@Override
			public void onClose() {
				dirty = true; 
				getCanvas().repaint();
			}//end onClose()
			@Override
			public void onRangeChanged(final ViewBox ignore) {
				dirty = true; 
				getCanvas().repaint();
			}//end onRangeChanged()
		};//end new GraphViewListener()
		getModel().getSpectrumView().addListener(listener);
	}//end addListeners()

	private void removeListeners() {
		getModel().getSpectrumView().removeListener(listener); 		
		getModel().getChartSettings().removeListener(spectrumListener); 
	}//end removeListeners()

	private void rebuildPath() {
		final SpectrumView dataSet = getModel().getSpectrumView();
		final FourierSpectrum spectrum = getModel().getChartSettings().getSpectrum();
		// The path is emptied first. When there is no spectrum, or when zero falls outside the
		// plot, the path stays empty and nothing is drawn.
		path.reset();
		if (spectrum != null) {
			Rectangle bounds = dataSet.getPlotBounds();
			// The view converts data value zero into a screen coordinate, which becomes the y
			// position of the line.
			double baseline = dataSet.dataToScreenValue(0, false);
			double left = bounds.getMinX();
			double right = bounds.getMaxX();
			//Only draw the baseline when it lies inside the plot bounds:
			if ((bounds.getY() < baseline) && ((bounds.getY() + bounds.getHeight()) > baseline)) {
				// For bounds at y 20 with height 100, the line is drawn only for a baseline
				// strictly between 20 and 120. A zero that falls exactly on the top or bottom edge
				// is left out.
				path.moveTo(left, baseline);
				path.lineTo(right, baseline);
			}//end if
		}//end if
	}//end rebuildPath()

}//end OutlinePlot
