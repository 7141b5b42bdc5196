package bratenia.ccma.table.render;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Common base of panel based table cell renderers. Validation, repaint and property
 * change calls are blocked here so that they do not propagate from the renderer.
 */
public abstract class ComponentCellRenderer extends BaseCellPanel implements TableCellRenderer
{
    /**
     * Set once and never reset, so only the first validate call reaches the superclass; later
     * layouts go through setBounds.
     */
    private boolean validating = false;
    /**
     * Captured while the component is still unsized, so the first non-zero size always triggers a
     * layout.
     */
    private int lastHeight = getBounds().height;
    private int lastWidth = getBounds().width;

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        applyFocusBorder(table, isSelected, hasFocus, row, column);
        prepareRenderer(this, table, isSelected, row, column);

        return this;
    }

    // ***********************************************************
    // * Block any validation call from landing to the upper tree.
    // ***********************************************************

    @Override
    public void invalidate()
    {
    }

    @Override
    public void validate()
    {
        if ((!validating))
        {
            validating = true;
            super.validate();
        }
    }

    @Override
    public void revalidate()
    {
    }

    @Override
    public void repaint(int x, int y, int width, int height)
    {
    }

    @Override
    public void repaint(Rectangle r)
    {
    }

    @Override
    public void repaint()
    {
    }

    // ***********************************************************
    // * Revalidate only on real size changes and block property
    // * change events.
    // ***********************************************************
    @Override
    public void setBounds(int x, int y, int width, int height)
    {
        super.setBounds(x, y, width, height);

        // A 0x0 size skips layout, so a renderer reset to empty keeps its last layout.
        boolean isNull = ((width == 0) && (height == 0));
        if (!isNull)
        {
            // The layout is redone only when the size changes. Example: 80x20 then 80x20 runs
            // layout once; 80x20 then 90x20 runs it twice.
            if ((lastHeight != height) || (lastWidth != width))
            {
                lastHeight = height;
                lastWidth = width;
                super.invalidate();
                super.validate();
            }
        }
    }

    @Override
    public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue)
    {
    }

    @Override
    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue)
    {
    }

    @Override
    public boolean isOpaque()
    {
        Color bgColor = getBackground();
        Component parent = getParent();
        if (parent != null)
        {
            parent = parent.getParent();
        }

        // non-opaque if the bg color is the same as that of the opaque grandparent
        return bgColor != null && parent != null && bgColor.equals(parent.getBackground()) && parent.isOpaque() ? false : super.isOpaque();
    }
}
