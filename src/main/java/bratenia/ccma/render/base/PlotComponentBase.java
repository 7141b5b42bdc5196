package bratenia.ccma.render.base;

import bratenia.ccma.canvas.interaction.MouseTool;
import bratenia.ccma.graph.view.GraphSettings;
import bratenia.ccma.graph.view.GraphViewBase;
import bratenia.ccma.graph.view.SpectrumView;

/**
 * Base part for mouse tools that paint from a graph view; the tool is bound to the view's spectrum
 * view, and the model is kept for later lookups.
 */
public abstract class PlotComponentBase extends MouseTool {

	//--------------------------------- FIELDS -------------------------------------------

	private final GraphViewBase model;

	//--------------------------------- CONSTRUCTORS -------------------------------------

	/**
	 * Constructor.
	 * @param model
	 * 	The data provider for painting.
	 */
	public PlotComponentBase(final GraphViewBase model) {
		// The model must be non-null here, since its spectrum view is read before the field is
		// set.
		super(model.getSpectrumView());
		this.model = model;
	}//end Constructor()

	//--------------------------------- PUBLIC METHODS -----------------------------------

	/**
	 * @return The data provider for painting.
	 */
	public GraphViewBase getModel() {
		return model;
	}//end getModel()

	/**
	 * @return The chart/spectrum stack to which the part belongs.
	 */
	public GraphSettings getChart() {
		final GraphSettings chart = model.getChartSettings();
		// Callers rely on a chart always being present; with assertions off a null is returned
		// unchecked.
		assert chart != null;
		return chart;
	}//end getChart()

	/**
	 * Gets the data set to which the part belongs.
	 * @return The data set to which the part belongs.
	 */
	public SpectrumView getDataSet() {
		final SpectrumView dataSet = model.getSpectrumView();
		assert dataSet != null;
		return dataSet;
	}//end getDataSet()

	/**
	 * Same as {@link #getChart()}.
	 */
	public GraphSettings getSettings() {
		return getChart();
	}//end getSettings()

	/**
	 * Same as {@link #getDataSet()}: the graph panel the part is drawn in.
	 */
	public SpectrumView getView() {
		return getDataSet();
	}//end getView()

}//end PlotComponentBase
