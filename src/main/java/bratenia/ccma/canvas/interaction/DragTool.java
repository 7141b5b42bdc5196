package bratenia.ccma.canvas.interaction;

import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.ui.CursorFactory;
import bratenia.util.GuiUtils;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

/**
 * Basic class implementing a drag-based mouse input handler. This can be attached to a GraphPanel to allow
 * mouse-based interaction with the content provided by that GraphPanel. Drags are tracked for the button
 * accepted by {@link UiHelper#isPrimaryButtonClick(MouseEvent)}.
 * 
 */
public abstract class DragTool extends MouseTool
{
	private Point2D dragStart = null;
	private Object dragState = null;

	/**
	 * Standard constructor wires DragTool into container.
	 * 
	 * @param panel
	 *            Container to which this tool should be bound.
	 */
	public DragTool(GraphPanel panel)
	{
		super(panel);
	}

	/**
	 * Mouse tool subclass provides actual drag action here.
	 * 
	 * @param start
	 *            Point where this drag step began, clamped to the inner bounds of the GraphPanel.
	 * @param destination
	 *            Point where mouse cursor is currently, clamped to the inner bounds of the GraphPanel.
	 * @param state
	 *            State returned by the previous call of this drag; null on the first call.
	 * @return Updated current state as object.
	 */
	public abstract Object applyDrag(Point2D start, Point2D destination, Object state);

	@Override
	public void mousePressed(MouseEvent event)
	{
		super.mousePressed(event);
		
		// A drag starts only on the primary button. Pressing a second button does not restart it;
		// a press of the primary button itself does, dropping a drag whose release never came.
		if ((dragStart == null || event.getButton() == MouseEvent.BUTTON1) && UiHelper.isPrimaryButtonClick(event))
		{
			dragStart = GuiUtils.clampPoint(event.getPoint(), getFrame().getInnerBounds());
			dragState = null;
		}
	}

	@Override
	public void mouseReleased(MouseEvent event)
	{
		super.mouseReleased(event);
		
		// A release of a non-primary button leaves a primary drag in progress.
		if (UiHelper.isPrimaryButtonClick(event))
		{
			dragStart = null;
			dragState = null;
		}
	}

	@Override
	public void mouseDragged(MouseEvent e)
	{
		super.mouseDragged(e);
		
		if (dragStart != null)
		{
			assert UiHelper.isPrimaryButtonClick(e);

			Point2D destination = GuiUtils.clampPoint(e.getPoint(), getFrame().getInnerBounds());
			// Clones are passed so that applyDrag cannot change dragStart or the stored
			// destination.
			dragState = applyDrag((Point2D)dragStart.clone(), (Point2D)destination.clone(), dragState);
			// Each call covers only the movement since the previous drag event, not the movement
			// since the press.
			dragStart = destination;
		}
	}

	@Override
	public void updateCursor(Point p, GraphPanel gui)
	{
		gui.setCursor(CursorFactory.getHandCursor());
	}
}
