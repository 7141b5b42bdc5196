package bratenia.ccma.render.base;

import bratenia.ccma.canvas.interaction.DragTool;
import bratenia.ccma.graph.view.GraphSettings;
import bratenia.ccma.graph.view.GraphViewBase;
import bratenia.ccma.graph.view.SpectrumView;

/**
 * Base part giving access to the graph view, its chart settings and its data set.
 */
public abstract class PlotComponentState extends DragTool {

	//--------------------------------- FIELDS -------------------------------------------

	private final GraphViewBase model;

	//--------------------------------- CONSTRUCTORS -------------------------------------

	/**
	 * Constructor.
	 * @param model
	 * 	The data provider for painting.
	 */
	public PlotComponentState(final GraphViewBase model) {
		// The model is dereferenced before assignment, so a null model fails here with an
		// exception.
		super(model.getSpectrumView());
		this.model = model;
	}//end PlotComponentState()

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
		// Only checked when assertions are enabled; otherwise a null chart passes through to the
		// caller.
		assert(chart != null);
		return chart;
	}//end getChart()

	/**
	 * Gets the data set to which the part belongs.
	 * @return The data set to which the part belongs.
	 */
	public SpectrumView getDataSet() {
		final SpectrumView dataSet = model.getSpectrumView();
		assert(dataSet != null);
		return dataSet;
	}//end getDataSet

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

}//end PlotComponentState
