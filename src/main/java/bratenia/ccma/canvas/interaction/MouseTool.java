package bratenia.ccma.canvas.interaction;

import bratenia.ccma.ui.popup.PopupMenuBase;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

/**
 * Class implementing a context-agnostic set of mouse input handlers. These can be attached to a GraphPanel
 * to allow mouse-based interaction with the content provided by that GraphPanel.
 * 
 */
public abstract class MouseTool implements CanvasItem
{
	private final GraphPanel view;

	/**
	 * This is the default until setLayer is called. It is not checked against DEPTH_RANGE.
	 */
	private int zoomPercent = 50;
	private PopupMenuBase popupMenu = null;
	private boolean dragging = false;

	/**
	 * Standard constructor wires MouseTool to GraphPanel.
	 * 
	 * @param panel
	 *            GraphPanel to bind to; must not be null.
	 */
	protected MouseTool(GraphPanel panel)
	{
		if (panel == null)
		{
			throw new IllegalArgumentException();
		}

		view = panel;
	}

	/**
	 * Sets the zoom level, clamping it to the valid range when needed.
	 * 
	 * @param percent
	 *            Zoom level in percent.
	 */
	public void setLayer(int percent)
	{
		// Out-of-range values are clamped rather than rejected.
		if (!DEPTH_RANGE.contains(percent))
			percent = DEPTH_RANGE.clamp(percent);
		zoomPercent = percent;
	}

	/**
	 * Gets the zoom level.
	 * 
	 * @return Zoom level in percent.
	 */
	@Override
	public int getDepth()
	{
		return zoomPercent;
	}

	/**
	 * Releases what the tool holds; subclasses remove their listeners here.
	 */
	public void dispose()
	{
	}

	/**
	 * Standard accessor returns GraphPanel to which this MouseTool is bound.
	 * 
	 * @return GraphPanel with which this MouseTool is associated.
	 */
	public GraphPanel getFrame()
	{
		return view;
	}

	/**
	 * Same as {@link #getFrame()}: the panel this tool draws in.
	 */
	public GraphPanel getCanvas()
	{
		return view;
	}

	/**
	 * Returns true if this tool is the focused item of its panel.
	 * 
	 * @param inclusive
	 *            If true, a drag must also be in progress.
	 * @return true when criteria are met for this mouse tool being in dragging state.
	 */
	public boolean isActive(boolean inclusive)
	{
		// When inclusive is false, being the focused item is enough. When it is true, a drag must
		// also be under way.
		return (view.getFocusedItem() == this && (!inclusive || dragging));
	}

	/**
	 * Returns true if the MouseTool is the item currently under the mouse in its GraphPanel.
	 */
	public boolean isCurrent()
	{
		return (view.getHoveredItem() == this);
	}

	/**
	 * Allows a MouseTool to decline participation in mouse events.
	 * 
	 * @return always true here.
	 */
	@Override
	public boolean isVisible()
	{
		return true;
	}

	@Override
	public void updateCursor(Point p, GraphPanel gui)
	{
	}

	@Override
	public void mouseClicked(MouseEvent event)
	{
	}

	@Override
	public void mouseEntered(MouseEvent event)
	{
	}

	@Override
	public void mouseExited(MouseEvent event)
	{
	}

	@Override
	public void mousePressed(MouseEvent event)
	{
		// Popups are checked on both press and release because the trigger event differs between
		// platforms.
		if (event.isPopupTrigger() && popupMenu != null)
		{
			popupMenu.show(event.getComponent(), event.getX(), event.getY());
		}
	}

	@Override
	public void mouseReleased(MouseEvent event)
	{
		if (event.isPopupTrigger() && popupMenu != null)
		{
			popupMenu.show(event.getComponent(), event.getX(), event.getY());
		}
		
		// Any release ends dragging, whichever button it was.
		dragging = false;
	}

	@Override
	public void mouseDragged(MouseEvent event)
	{
		dragging = true;
	}

	@Override
	public void mouseMoved(MouseEvent event)
	{
	}

	@Override
	public boolean handleWheel(MouseWheelEvent event)
	{
		return false;
	}

	public void setPopupMenu(PopupMenuBase menu)
	{
		popupMenu = menu;
	}
	
	public PopupMenuBase getPopupMenu()
	{
		return popupMenu;
	}
}
