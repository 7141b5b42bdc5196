package bratenia.ccma.canvas.interaction;

import java.awt.AWTEvent;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;

/**
 * Subclass of {@link GraphPanel} which takes the focus when pressed and repaints on focus changes.
 *
 */
public class FocusablePanel extends GraphPanel
{
	/**
	 * Constructor makes the panel focusable and enables focus events; mouse presses are intercepted in
	 * order to request the focus.
	 */
	public FocusablePanel()
	{
		setFocusable(true);
		enableEvents(AWTEvent.FOCUS_EVENT_MASK);
	}

	@Override
	protected void processMouseEvent(MouseEvent event)
	{
		// Focus is requested only while the panel is enabled. The event is still passed on either
		// way.
		if (event.getID() == MouseEvent.MOUSE_PRESSED && isEnabled())
		{
			requestFocusInWindow();
		}
		
		super.processMouseEvent(event);
	}

	@Override
	protected void processFocusEvent(FocusEvent event)
	{
		super.processFocusEvent(event);

		// Repaints after both gaining and losing focus, so the appearance follows the focus state.
		repaint();
	}
}
