package bratenia.ccma.graph.view;

import java.awt.event.MouseEvent;

/**
 * Receives the mouse moves over a graph panel, see {@link AbstractGraphPanel#addMouseHandler}.
 */
public interface MouseHandler
{
	/**
	 * The mouse entered, moved or was dragged over the graph.
	 */
	public void onMouseEvent(MouseEvent event);
	
	/**
	 * The mouse left the graph, or the graph's enabled state changed.
	 */
	public void onClose();
}
