package bratenia.ccma.app.base.ui.swing.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

/**
 * FlowLayout subclass that fully supports wrapping of components.
 * 
 */
public class WrapLayout
extends FlowLayout 
{

	private Dimension cachedSize;
	
	/*
	 * (non-Javadoc)
	 * @see java.awt.FlowLayout#preferredLayoutSize(java.awt.Container)
	 */
	@Override
	public Dimension preferredLayoutSize(Container target)
	{
		return computeLayoutSize(target, true );
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.awt.FlowLayout#minimumLayoutSize(java.awt.Container)
	 */
	@Override
	public Dimension minimumLayoutSize(Container target)
	{
		return computeLayoutSize(target, false);
	}
	
	/**
	 * Returns the minimum or preferred dimension needed to layout the target container.
	 *
	 * @param  target  Target to calculate Dimension for.
	 * @param  preferred  Should the preferred size be calculated?
	 *
	 * @return  Dimension necessary to layout the target components.
	 */
	private Dimension computeLayoutSize(Container target, boolean preferred)
	{
		synchronized (target.getTreeLock())
		{
			// See how wide everything can be.
			
			int targetWidth = target.getSize().width;
			
			// A container not laid out yet reports width 0; treating it as unbounded puts
			// everything in one row.
			if (targetWidth == 0)
			{
				targetWidth = Integer.MAX_VALUE;
			}
			
			int hgap = getHgap();
			int vgap = getVgap();
			Insets insets = target.getInsets();
			// Example: insets of 5 left and 5 right with hgap 3 give 16, so a 200-wide target fits
			// rows of 184.
			int horizontalInsetsAndGap = insets.left + insets.right + (hgap * 2);
			int maxWidth = targetWidth - horizontalInsetsAndGap;
			
			// Fit components into the allowed width.

			Dimension dim = new Dimension(0, 0);
			int rowWidth = 0;
			int rowHeight = 0;
			
			int nmembers = target.getComponentCount();
			
			for (int i = 0; i < nmembers; i++)
			{
				Component m = target.getComponent(i);
				
				if (m.isVisible())
				{
					Dimension d = preferred ? m.getPreferredSize() : m.getMinimumSize();
					
					// Can't add the component to current row. Start a new row.
					
					if (rowWidth + d.width > maxWidth)
					{
						addRowSize(dim, rowWidth, rowHeight);
						rowWidth = 0;
						rowHeight = 0;
					}
					
					// Add a horizontal gap for all components after the first.
					
					if (rowWidth != 0)
					{
						rowWidth += hgap;
					}
					
					rowWidth += d.width;
					rowHeight = Math.max(rowHeight, d.height);
				}
			}
			
			addRowSize(dim, rowWidth, rowHeight);

			// Both side gaps are counted in horizontalInsetsAndGap, so
			// the width keeps a gap at each edge.
			dim.width += horizontalInsetsAndGap;
			dim.height += insets.top + insets.bottom + vgap * 2;
			
			return dim;
		}
	}

	/*
	 * A new row has been completed. Use the dimensions of this row to update
	 * the preferred size for the container.
	 *
	 * @param  dim  Update the width and height when appropriate.
	 * @param  rowWidth  Width of row to add.
	 * @param  rowHeight  Height of row to add.
	 */
	private void addRowSize(Dimension dim, int rowWidth, int rowHeight)
	{
		dim.width = Math.max(dim.width, rowWidth);
		
		// The vgap separates rows, so it is added only after the first row has been counted.
		if (dim.height > 0)
		{
			dim.height += getVgap();
		}
		
		dim.height += rowHeight;
	}

	/*
	 * (non-Javadoc)
	 * @see java.awt.FlowLayout#layoutContainer(java.awt.Container)
	 */
	@Override
	public void layoutContainer(Container target)
	{
		Dimension size = preferredLayoutSize(target);
		
		// An unchanged size lays out normally. A change revalidates from the root so ancestors can
		// resize to the new wrapped height.
		if (size.equals(cachedSize))
		{
			super.layoutContainer(target);
		}
		else
		{
			cachedSize = size;
			Container container = target;
			
			while (container.getParent() != null)
			{
				container = container.getParent();
			}
			
			// Validating the root container lays out the entire hierarchy again.
			
			container.validate();
		}
	}
	
}
