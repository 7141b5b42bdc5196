package bratenia.ccma.graph.view;

import bratenia.ccma.graph.zoom.ZoomScrollModel;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollBar;

/**
 * The graph area of a module window: the module's spectrum graph with a horizontal and a vertical
 * scroll bar that move the zoomed view across the spectrum.
 */
@SuppressWarnings("serial")
public class GraphScrollPanel extends JPanel
{
	private final JScrollBar horizontalBar;
	private final JScrollBar verticalBar;
	
	public GraphScrollPanel(GraphViewBase view)
	{
		// Both bars read one graph, so each scrolls the same zoomed view; the second
		// ZoomScrollModel argument pairs 0 with the horizontal bar and 1 with the vertical one.
		super(new BorderLayout());
		if (view == null) throw new IllegalArgumentException();
		
		SpectrumView graph = view.getModel();
		
		horizontalBar = new JScrollBar(JScrollBar.HORIZONTAL);
		horizontalBar.setModel(new ZoomScrollModel(graph, 0));
		
		verticalBar = new JScrollBar(JScrollBar.VERTICAL);
		verticalBar.setModel(new ZoomScrollModel(graph, 1));
		
		add(graph, BorderLayout.CENTER);
		add(horizontalBar, BorderLayout.SOUTH);
		add(verticalBar, BorderLayout.EAST);
	}
	
	/**
	 * Releases the graph and the scroll bars.
	 */
	public void dispose()
	{
		// The bars are final and only added in the constructor, so a disposed panel stays empty.
		removeAll();
	}
}
