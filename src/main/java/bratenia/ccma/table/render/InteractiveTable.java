package bratenia.ccma.table.render;

import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.ui.popup.PopupMenuBase;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

public class InteractiveTable extends JTable
{
    private boolean rowSelectOnPress = false;
    private boolean hoverTracking = false;
    private PopupMenuBase popupMenu = null;

    private int hoverRow = -1;
    private int hoverColumn = -1;

    private MouseListener hoverMouseListener;
    private MouseMotionListener hoverMotionListener;

    public InteractiveTable()
    {
        super();

        initialize();
    }

    public InteractiveTable(TableModel model)
    {
        super(model);

        initialize();
    }

    private void initialize()
    {
        // fall back to the default tab/back tab traversal keys
        setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
        setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);
        // Starts with tracking off; the listeners are created only when tracking is first turned
        // on.
        setHoverTracking(false);

        // Installed after the traversal keys are reset so those defaults do not override these
        // bindings.
        UiHelper.addWasdKeys(this);
    }

    /**
     * Returns the table header as its more specific type.
     * <p>
     * @return table header instance
     * @see javax.swing.JTable#getTableHeader()
     */
    public ConfigurableTableHeader getCustomHeader()
    {
        // Throws ClassCastException if a header of another type was set through setTableHeader.
        return (ConfigurableTableHeader) super.getTableHeader();
    }

    /**
     * @param header new table header instance
     * @see javax.swing.JTable#setTableHeader(javax.swing.table.JTableHeader)
     */
    @Override
    public void setTableHeader(JTableHeader header)
    {
        super.setTableHeader(header);
    }

    /**
     * Creates the header returned by {@link #createDefaultTableHeader()}.
     */
    protected ConfigurableTableHeader createHeader()
    {
        return new ConfigurableTableHeader(this.getColumnModel());
    }

    /**
     * Override passes the setting along to the header and stops any current
     * editing session when the table is disabled.
     * <p>
     * @param enable true to enable the table
     * @see javax.swing.JComponent#setEnabled(boolean)
     */
    @Override
    public void setEnabled(boolean enable)
    {
        // The header and editor are touched only on a real state change, so repeated calls with
        // the same value do nothing extra.
        boolean wasEnabled = isEnabled();
        super.setEnabled(enable);
        if (wasEnabled != isEnabled())
        {
            JTableHeader header = getCustomHeader();
            if (header != null)
            {
                header.setEnabled(enable);
                header.repaint();
            }

            Component editorComponent = getEditorComponent();
            // A disabled table cannot receive input, so an open editor is stopped and its value
            // committed rather than left open.
            if ((!enable) && (editorComponent != null))
            {
                editingStopped(new ChangeEvent(this));
            }
        }
    }

    /**
     * Turns on/off automatic row selection on mouse press.
     * <p>
     * The default is <code>false</code>.
     * <p>
     * Note: This has no effect while the selection model is in single selection mode.
     * <p>
     * @param rowSelectOnPress true to enable row selection on press
     */
    public void setRowSelectOnPress(boolean rowSelectOnPress)
    {
        this.rowSelectOnPress = rowSelectOnPress;
    }

    /**
     * @return true if automatically selecting row on mouse press
     */
    public boolean isRowSelectOnPress()
    {
        return rowSelectOnPress;
    }

    public void setHoverTracking(boolean hoverTracking)
    {
        // Listeners are created lazily and kept, so turning tracking off and on again reuses the
        // same instances and the remove calls find them.
        if ((hoverTracking) && (hoverMouseListener == null))
        {
            hoverMouseListener = new MouseAdapter()
            {
                @Override
                public void mouseExited(MouseEvent event)
                {
                    updateHover(-1, -1);
                }

                @Override
                public void mouseEntered(MouseEvent event)
                {
                    updateHoverAt(event.getPoint());
                }
            };
        }

        if ((hoverTracking) && (this.hoverMotionListener == null))
        {
            this.hoverMotionListener = new MouseMotionListener()
            {
                @Override
                public void mouseMoved(MouseEvent event)
                {
                    updateHoverAt(event.getPoint());
                }

                @Override
                public void mouseDragged(MouseEvent event)
                {
                    updateHoverAt(event.getPoint());
                }
            };
        }

        // Listeners are added only when the setting flips, so calling this twice with true never
        // registers them twice.
        if (hoverTracking != this.hoverTracking)
        {
            this.hoverTracking = hoverTracking;

            if (this.hoverTracking)
            {
                addMouseListener(hoverMouseListener);
                addMouseMotionListener(hoverMotionListener);

                // Picks up a pointer that is already over the table, since no enter event will
                // arrive for it.
                Point pt = getMousePosition();
                if (pt != null)
                {
                    updateHoverAt(pt);
                }
            }
            else
            {
                removeMouseListener(hoverMouseListener);
                removeMouseMotionListener(hoverMotionListener);

                // clear the hover information
                updateHover(-1, -1);
            }
        }
    }

    public boolean isHoverTracking()
    {
        return hoverTracking;
    }

    /**
     * Supplies the table with an optional popup.
     * <p>
     * @param popupMenu menu to show on popup requests
     */
    public void setPopupMenu(PopupMenuBase popupMenu)
    {
        // The previous menu gets release(), which for TextPopupMenu detaches its listeners,
        // before it is replaced.
        if (this.popupMenu != null)
        {
            this.popupMenu.release();
        }
        this.popupMenu = popupMenu;
    }

    /**
     * @return if hover tracking is on this may be valid
     */
    public int getHoverRow()
    {
        return hoverRow;
    }

    /**
     * @return if hover tracking is on this may be valid
     */
    public int getHoverColumn()
    {
        return hoverColumn;
    }

    /**
     * Row and column are view indices; -1 means no hovered cell. Both the old and the new cell are
     * repainted through model update events.
     */
    protected void updateHover(int row, int column)
    {
        int oldRow = hoverRow;
        int oldColumn = hoverColumn;

        hoverRow = row;
        hoverColumn = column;

        // Throws ClassCastException unless the model extends AbstractTableModel.
        AbstractTableModel model = (AbstractTableModel) getModel();

        boolean oldInBounds = (oldRow >= 0) && (oldRow < getRowCount()) && (oldColumn >= 0) && (oldColumn < getColumnCount());
        // The editing cell is skipped, because an update event for it would make the table cancel
        // the editor.
        boolean oldInEditor = (oldRow == getEditingRow()) && (oldColumn == getEditingColumn());
        // The old cell is refreshed only when the hover moved, so the same cell is not updated
        // twice.
        boolean oldChanged = (oldRow != hoverRow) || (oldColumn != hoverColumn);

        if ((oldInBounds) && (!oldInEditor) && (oldChanged))
        {
            model.fireTableCellUpdated(convertRowIndexToModel(oldRow), convertColumnIndexToModel(oldColumn));
        }

        boolean inBounds = (hoverRow >= 0) && (hoverRow < getRowCount()) && (hoverColumn >= 0) && (hoverColumn < getColumnCount());
        boolean inEditor = (hoverRow == getEditingRow()) && (hoverColumn == getEditingColumn());

        if ((inBounds) && (!inEditor))
        {
            model.fireTableCellUpdated(convertRowIndexToModel(hoverRow), convertColumnIndexToModel(hoverColumn));
        }
    }

    /**
     * Ignored while the table is disabled.
     * <p>
     * {@inheritDoc}
     */
    @Override
    protected void processMouseMotionEvent(MouseEvent event)
    {
        if (isEnabled())
        {
            super.processMouseMotionEvent(event);
        }
    }

    /**
     * Ignored while the table is disabled.
     * <p>
     * {@inheritDoc}
     */
    @Override
    protected void processMouseWheelEvent(MouseWheelEvent event)
    {
        if (isEnabled())
        {
            super.processMouseWheelEvent(event);
        }
    }

    /**
     * Ignored while the table is disabled.
     * <p>
     * {@inheritDoc}
     */
    @Override
    protected void processKeyEvent(KeyEvent event)
    {
        if (isEnabled())
        {
            super.processKeyEvent(event);
        }
    }

    /**
     * This does pre-processing of the events of the mouse before passing the actions on
     * to the component. This allows the table to update its current selection.
     * <p>
     * @param event        mouse event
     */
    @Override
    protected void processMouseEvent(MouseEvent event)
    {
        if (isEnabled())
        {
            // The popup is checked on both press and release because the trigger event differs by
            // platform.
            if ((event.getID() == MouseEvent.MOUSE_RELEASED) || (event.getID() == MouseEvent.MOUSE_PRESSED))
            {
                handlePopupTrigger(event);
            }

            ListSelectionModel model = getSelectionModel();
            // A null model, or single selection mode, turns off select-on-press.
            boolean isSelectionAllowed = (model == null ? false : model.getSelectionMode() != ListSelectionModel.SINGLE_SELECTION);

            // alter the selection if row selection is allowed, pressed and no modifiers are down
            if ((event.getID() == MouseEvent.MOUSE_PRESSED)
                    && (isSelectionAllowed)
                    && (isRowSelectOnPress())
                    && (!UiHelper.isPrimaryModifierOnly(event))
                    && (!UiHelper.isShiftOnly(event))
                    && (!UiHelper.isShiftPrimary(event)))
            {
                int row = rowAtPoint(event.getPoint());
                // A row that is already selected is kept, so a multi-row selection survives a
                // press on one of its rows.
                if ((row >= 0) && (!isRowSelected(row)))
                {
                    setRowSelectionInterval(row, row);
                }
            }

            super.processMouseEvent(event);
        }
    }

    private boolean isOutsideVisibleArea(MouseEvent event)
    {
        int row = rowAtPoint(event.getPoint());
        int column = columnAtPoint(event.getPoint());
        Rectangle visibleRect = getVisibleRect();
        // A point past the last row gives -1 from rowAtPoint, so clicks in empty table space count
        // as outside.
        return !(isEnabled()) || (row < 0) || (column < 0) || (visibleRect == null) || (!visibleRect.contains(event.getPoint()));
    }

    private void handlePopupTrigger(MouseEvent event)
    {
        ListSelectionModel rowModel = getSelectionModel();
        ListSelectionModel columnModel = getColumnModel().getSelectionModel();
        // No popup appears for clicks outside the cells or when a selection model is missing.
        if ((rowModel == null) || (columnModel == null) || (isOutsideVisibleArea(event)))
        {
            return;
        }
        else if (event.isPopupTrigger())
        {
            int row = rowAtPoint(event.getPoint());
            int column = columnAtPoint(event.getPoint());

            // if cell isn't selected make it selected
            if (!isCellSelected(row, column))
            {
                // A right click on an unselected cell moves the selection to that single cell, so
                // the menu acts on what was clicked; an existing selection that covers the cell is
                // kept.
                setRowSelectionInterval(row, row);
                setColumnSelectionInterval(column, column);
            }

            if (popupMenu != null)
            {
                popupMenu.show(event.getComponent(), event.getX(), event.getY());
            }
        }
    }

    private void updateHoverAt(Point point)
    {
        updateHover(rowAtPoint(point), columnAtPoint(point));
    }

    @Override
    protected JTableHeader createDefaultTableHeader()
    {
        return createHeader();
    }

    @Override
    public JTableHeader getTableHeader()
    {
        return getCustomHeader();
    }
}
