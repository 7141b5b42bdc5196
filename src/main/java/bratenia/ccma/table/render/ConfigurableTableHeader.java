package bratenia.ccma.table.render;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

/**
 * A table header that allows injection of a substitute header renderer. The
 * default renderer installed by the UI is saved and replaced with the renderer
 * from {@link #createHeaderRenderer()}.
 */
public class ConfigurableTableHeader extends JTableHeader
{
    private TableCellRenderer savedRenderer;

    /**
     * @see JTableHeader
     */
    public ConfigurableTableHeader()
    {
        super();
    }

    /**
     * @see JTableHeader
     */
    public ConfigurableTableHeader(TableColumnModel model)
    {
        super(model);
    }

    /**
     * Restores the saved renderer before updating the UI and installs the
     * custom header renderer afterwards.
     * <p>
     * {@inheritDoc}
     */
    @Override
    public void updateUI()
    {
        // Need to unset the custom header so that super will get the saved one
        if (this.getDefaultRenderer() instanceof IconCellRenderer)
        {
            setDefaultRenderer(savedRenderer);
        }

        // After this call the default renderer may be the UI default or still the custom one,
        // depending on the look and feel.
        super.updateUI(); // this resets the default component

        // The UI renderer is saved only when it is not already an IconCellRenderer. This keeps
        // savedRenderer from pointing at the custom renderer, which would make the first swap a
        // no-op.
        if (!(this.getDefaultRenderer() instanceof IconCellRenderer))
        {
            // save this default header for later
            this.savedRenderer = getDefaultRenderer();
            // The new IconCellRenderer is created after savedRenderer is set.
            setHeaderRenderer(createHeaderRenderer());
        }
    }

    /**
     * Dispatches a mouse exit event when the header becomes disabled.
     * <p>
     * @param enabled enable the header
     * @see javax.swing.JComponent#setEnabled(boolean)
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        // A synthetic exit event is sent while the header is still enabled, so rollover state is
        // cleared before further events are ignored.
        if ((!enabled) && (isEnabled()))
        {
            dispatchEvent(new MouseEvent(this, MouseEvent.MOUSE_EXITED, 0L, 0, 0, 0, 0, 0, 0, false, 0));
        }

        super.setEnabled(enabled);
    }

    // ***********************************************************
    // * Properties
    // ***********************************************************

    @Override
    public void setDefaultRenderer(TableCellRenderer defaultRenderer)
    {
        super.setDefaultRenderer(defaultRenderer);
    }

    /**
     * Installs the given renderer as the default header renderer.
     * <p>
     * @param headerRenderer renderer to install
     */
    public void setHeaderRenderer(IconCellRenderer headerRenderer)
    {
        setDefaultRenderer(headerRenderer);
    }

    /**
     * Subclasses may override to return their own default renderer.
     * <p>
     * @return newly instantiated renderer
     */
    protected IconCellRenderer createHeaderRenderer()
    {
        return new IconCellRenderer();
    }

    /**
     * Final so subclasses customize through createHeaderRenderer, not by replacing the UI default
     * that updateUI saves.
     */
    @Override
    final protected TableCellRenderer createDefaultRenderer()
    {
        return super.createDefaultRenderer();
    }

    @Override
    protected void processMouseEvent(MouseEvent e)
    {
        // The drag reset below runs even when disabled, so a drag cannot remain stuck after a
        // popup trigger.
        if (isEnabled())
        {
            super.processMouseEvent(e);
        }

        // a popup trigger ends any column drag
        if (e.isPopupTrigger())
        {
            setDraggedColumn(null);
        }
    }

    @Override
    protected void processMouseMotionEvent(MouseEvent e)
    {
        if (isEnabled())
        {
            super.processMouseMotionEvent(e);
        }
    }

    @Override
    protected void processMouseWheelEvent(MouseWheelEvent e)
    {
        if (isEnabled())
        {
            super.processMouseWheelEvent(e);
        }
    }

    @Override
    protected void processKeyEvent(KeyEvent e)
    {
        if (isEnabled())
        {
            super.processKeyEvent(e);
        }
    }

    /**
     * @return the renderer saved before the custom header renderer was installed
     */
    TableCellRenderer getSavedRenderer()
    {
        return savedRenderer;
    }
}
