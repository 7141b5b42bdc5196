package bratenia.ccma.swing;

import bratenia.ccma.field.range.EnhancedTextField;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

/**
 * Base button implementation that allows us to manipulate the minimum width of a button.
 */
public class MinWidthButton extends JButton
{
	private boolean enforceMinWidth = true;



	public MinWidthButton()
	{
	}

	public MinWidthButton(String text)
	{
		super(text);
	}

	public MinWidthButton(Action a)
	{
		super(a);
	}

	public MinWidthButton(Icon icon)
	{
		super(icon);
	}

	/**
	 * @param b Non-null button to compute min width for
	 * @return minWidth in pixels
	 */
	public static int computeMinWidth(JButton b)
	{
		if (b == null)
		{
			throw new IllegalArgumentException();
		}

		// Fallback of 75 pixels when no font is set; otherwise 12.5 widths of 'S', for example 100
		// when 'S' is 8 pixels wide.
		int minWidth = 75;
		Font f = b.getFont();
		if (f != null)
		{
			FontMetrics fm = b.getFontMetrics(f);
			minWidth = (int) (12.5 * fm.charWidth('S'));
		}
		return minWidth;
	}

	/**
	 * Allows us to flip on/off the use of minimum width for the button. By default true.
	 * 
	 */
	public void setEnforceMinWidth(boolean enforceMinWidth)
	{
		this.enforceMinWidth = enforceMinWidth;
	}

	@Override
	public Dimension getPreferredSize()
	{
		Dimension result = super.getPreferredSize();
		// An explicitly set size wins over the enforced minimum width.
		if (enforceMinWidth && !isPreferredSizeSet())
		{
			int minWidth = getMinWidth();
			if (result.width < minWidth)
			{
				result.width = minWidth;
			}
		}
		return result;
	}

	@Override
	public Dimension getMinimumSize()
	{
		Dimension result = super.getMinimumSize();
		if (enforceMinWidth && !isMinimumSizeSet())
		{
			int minWidth = getMinWidth();
			if (result.width < minWidth)
			{
				result.width = minWidth;
			}
		}
		return result;
	}

	protected int getMinWidth()
	{
		return computeMinWidth(this);
	}

	@Override
	protected void processMouseEvent(MouseEvent e)
	{
		// Pressing the button first commits or reverts the focused text field so the action sees
		// settled values.
		if ((e.getID() == MouseEvent.MOUSE_PRESSED) && isEnabled())
		{
			Container c = getTopLevelAncestor();
			EnhancedTextField.commitOrRevertFocusedField(c, false);
		}
		super.processMouseEvent(e);
	}

}
