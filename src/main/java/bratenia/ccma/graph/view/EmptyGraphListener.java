/*
 * No-op GraphViewListener whose every callback does nothing, so anonymous subclasses such as the
 * one in GraphActionBinder override only the events they need.
 */
package bratenia.ccma.graph.view;

import bratenia.ccma.graph.zoom.ViewBox;
import bratenia.util.range.DoubleRange;

public class EmptyGraphListener implements GraphViewListener
{
	public EmptyGraphListener()
	{
		super();
	}
	
	@Override
	public void onReset() {}
	
	@Override
	public void onRangeChanged(ViewBox r) {}
	
	@Override
	public void onClose() {}
	
	@Override
	public void onSelectionChanged(DoubleRange s) {}
	
	@Override
	public void onEnabledChanged(boolean enabled) {}
}
