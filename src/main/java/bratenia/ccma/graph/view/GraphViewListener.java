package bratenia.ccma.graph.view;

import bratenia.ccma.graph.zoom.ViewBox;
import bratenia.util.range.DoubleRange;

/**
 * Receives the changes of a graph view: reset of its data, a new visible range, closing, a new
 * selection and a change of the enabled state.
 */
public interface GraphViewListener
{
	public void onReset();
	
	/**
	 * r is the new visible range of the graph, given as a view box.
	 */
	public void onRangeChanged(ViewBox r);
	
	public void onClose();
	
	public void onSelectionChanged(DoubleRange s);
	
	public void onEnabledChanged(boolean enabled);
}
