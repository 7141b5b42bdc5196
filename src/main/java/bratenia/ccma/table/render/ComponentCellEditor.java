/*
 * Acts as a panel-based table cell editor that wraps one child editor component (a
 * ValidatedTextField, JCheckBox or ColorButton) and ends editing when that child commits, toggles
 * or fires. A subclass calls installEditor once its child is built. The table then calls
 * getTableCellEditorComponent, which records the edited cell in model coordinates and registers a
 * model listener that cancels the edit when that cell changes. stopCellEditing and
 * cancelCellEditing notify the registered CellEditorListeners and reset the recorded cell to -1.
 * Focused keystrokes the panel does not handle, and focus that lands on the panel, are passed on
 * to the child.
 */
package bratenia.ccma.table.render;

import bratenia.ccma.colorpicker.ColorButton;
import bratenia.ccma.field.range.ValidatedTextField;

import com.google.common.collect.Sets;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.EventObject;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellEditor;

public abstract class ComponentCellEditor extends BaseCellPanel implements TableCellEditor
{
    /**
     * Registered CellEditorListeners; the hash set keeps each listener once, rejects nothing but
     * null through the add method, and gives no notification order.
     */
    private Set listeners = Sets.newHashSet();
    /**
     * One event instance, with this editor as its source, is reused for every stopped and canceled
     * notification.
     */
    private ChangeEvent changeEvent = new ChangeEvent(this);
    /**
     * Set by the first getTableCellEditorComponent call, so the model listener is added only once,
     * to the model of the first table this editor serves.
     */
    private boolean tableListenerAdded = false;

    /**
     * Model row and column of the cell being edited, or -1 when no edit is active; they are
     * compared against the model indices carried by TableModelEvents.
     */
    private int editingRow = -1;
    private int editingColumn = -1;
    private JComponent editorComponent;

    public ComponentCellEditor()
    {
        setOpaque(true);
    }

    /**
     * Wires the child so that its commit, toggle or action ends editing, forwards focus from the
     * panel to it, and keeps it for key forwarding; any other component type throws before a
     * listener is added or the field is set.
     */
    protected void installEditor(final JComponent editor)
    {
        // specialized editor specific handling
        if (editor instanceof ValidatedTextField)
        {
            // tracks changes in the validated text field, causing stop editing on commit
            installFieldEditor((ValidatedTextField)editor);
        }
        else if (editor instanceof JCheckBox)
        {
            // tracks when the check is changed
            installCheckBoxEditor((JCheckBox)editor);
        }
        else if (editor instanceof ColorButton)
        {
            // tracks when the color button fires
            installActionEditor((ColorButton)editor);
        }
        else
        {
            throw new UnsupportedOperationException("The supplied editor component is not handled by this method yet.");
        }

        // Focus that lands on the panel itself is handed to the child, so keystrokes go straight
        // to it.
        addFocusListener(new FocusAdapter()
        {
            @Override
            public void focusGained(FocusEvent event)
            {
                if (editor.isFocusable())
                {
                    editor.requestFocusInWindow();
                }
            }
        });
        this.editorComponent = editor;
    }

    /**
     * Converts the point of a {@link MouseEvent} on a table into the coordinates of this
     * editor laid out over the cell under the point, and then into those of the given
     * descendent if one is supplied.
     * <p>
     * Note: Must not be used while this editor is installed in the table.
     * @param descendent component to convert the point to, or null
     * @param event component's mouse event
     * @return converted mouse point
     */
    protected Point convertEventPoint(Component descendent, MouseEvent event)
    {
        Point point = event.getPoint();

        Object source = event.getSource();
        if (source instanceof JTable)
        {
            JTable table = (JTable)source;

            // does the table have our editor installed?
            if ((table.isEditing()) && (table.getCellEditor() == this))
            {
                throw new IllegalStateException("cannot call this method while this editor is installed!");
            }

            Point original = event.getPoint();
            int row = table.rowAtPoint(original);
            int column = table.columnAtPoint(original);
            // Outside any cell, the table-relative point is returned unchanged.
            if ((row >= 0) && (column >= 0))
            {
                Rectangle rectangle = table.getCellRect(row, column, false);
                // Lays this panel out over the cell through the same call the table uses, which
                // also records that cell as the editing cell and may register the model listener.
                Component component = getTableCellEditorComponent(table, table.getValueAt(row, column), true, row, column);

                component.setBounds(rectangle);
                component.doLayout();
                // Example: a press at (130, 52) over a cell whose rectangle starts at (100, 40)
                // gives (30, 12) in panel coordinates.
                point = new Point(original.x - rectangle.x, original.y - rectangle.y);
                if (descendent != null)
                {
                    point = SwingUtilities.convertPoint(component, point, descendent);
                }
            }

        }

        return point;
    }

    /**
     * Focused key strokes that this panel does not handle are passed on to the
     * bindings of the editor component.
     */
    @Override
    protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed)
    {
        boolean hasResponded = super.processKeyBinding(ks, e, condition, pressed);

        // Only strokes that the panel's own bindings left unhandled, under the focused condition,
        // are looked up in the child's focused input map.
        if ((!hasResponded) && (condition == WHEN_FOCUSED) && (editorComponent != null))
        {
            InputMap inputMap = editorComponent.getInputMap(WHEN_FOCUSED);
            ActionMap actionMap = editorComponent.getActionMap();

            Object binding = inputMap.get(ks);
            if (binding != null)
            {
                // notifyAction returns false when the binding has no action in the child's action
                // map, so the stroke then counts as unhandled.
                hasResponded = SwingUtilities.notifyAction(actionMap.get(binding), ks, e, editorComponent, e.getModifiers());
            }
        }
        return hasResponded;
    }

    // ***********************************************************
    // * Methods to implement a TableCellEditor
    // ***********************************************************
    @Override
    public java.awt.Component getTableCellEditorComponent(JTable table, Object value, boolean isSelceted, int row, int column)
    {
        if (!tableListenerAdded)
        {
            // Model events carry model indices, so the edited cell is matched in model
            // coordinates. Example: an update of rows 3 to 5 in all columns while row 4 is edited
            // cancels the edit.
            table.getModel().addTableModelListener(new TableModelListener()
            {
                @Override
                public void tableChanged(TableModelEvent e)
                {
                    boolean inRow = (e.getFirstRow() <= editingRow) && (editingRow <= e.getLastRow());
                    boolean inColumn = (e.getColumn() == editingColumn) || (e.getColumn() == TableModelEvent.ALL_COLUMNS);

                    if ((inRow) && (inColumn))
                    {
                        cancelCellEditing();
                    }
                }
            });

            tableListenerAdded = true;
        }
        // convert to model
        this.editingRow = table.convertRowIndexToModel(row);
        this.editingColumn = table.convertColumnIndexToModel(column);

        applyFocusBorder(table, isSelceted, true, row, column);
        prepareRenderer(this, table, isSelceted, row, column);

        // The panel itself, not the child, is the component the table places in the cell.
        return this;
    }

    @Override
    public boolean isCellEditable(EventObject eo)
    {
        return true;
    }

    @Override
    public boolean shouldSelectCell(EventObject eo)
    {
        return true;
    }

    @Override
    public boolean stopCellEditing()
    {
        // The field is told to commit or revert its text before any listener hears that editing
        // stopped.
        if (editorComponent instanceof ValidatedTextField)
        {
            ((ValidatedTextField)editorComponent).commitOrRevert();
        }

        fireEditingStopped();
        // Cleared after notifying, so the model listener no longer matches the old cell.
        editingRow = -1;
        editingColumn = -1;

        // editing always stops
        return true;
    }

    @Override
    public void cancelCellEditing()
    {
        fireEditingCanceled();

        editingRow = -1;
        editingColumn = -1;
    }

    @Override
    public void addCellEditorListener(CellEditorListener l)
    {
        if (l != null)
        {
            listeners.add(l);
        }
    }

    @Override
    public void removeCellEditorListener(CellEditorListener l)
    {
        if (l != null)
        {
            listeners.remove(l);
        }
    }

    private void fireEditingStopped()
    {
        // Listeners are copied to an array first, so one of them may add or remove listeners while
        // being notified without disturbing the loop.
        CellEditorListener[] copy = (CellEditorListener[])listeners.toArray(new CellEditorListener[listeners.size()]);
        for (CellEditorListener l : copy)
        {
            l.editingStopped(changeEvent);
        }
    }

    private void fireEditingCanceled()
    {
        CellEditorListener[] copy = (CellEditorListener[])listeners.toArray(new CellEditorListener[listeners.size()]);
        for (CellEditorListener l : copy)
        {
            l.editingCanceled(changeEvent);
        }
    }

    private void installFieldEditor(ValidatedTextField field)
    {
        // Any change of the field's value property ends editing through stopCellEditing.
        PropertyChangeListener valueListener = new PropertyChangeListener()
        {
            @Override
            public void propertyChange(PropertyChangeEvent e)
            {
                stopCellEditing();
            }
        };

        // Stops editing 100 ms after a permanent focus loss unless focus comes back first.
        final EditorFocusListener focusListener = new EditorFocusListener(this);

        // replace the commit action so that editing ends after a commit
        field.setEnterKeyTraversal(false);
        ActionMap actions = field.getActionMap();
        // This is the key JTextField uses for its Enter action; if the field has no such action,
        // nothing is replaced.
        final Action commitAction = actions.get("notify-field-accept");
        if (commitAction != null)
        {
            actions.put("notify-field-accept", new AbstractAction("notify-field-accept")
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    commitAction.actionPerformed(e); // let the original action run
                    // Canceling is skipped once the panel has no parent, as after the table has
                    // removed its editor.
                    if (getParent() != null)
                    {
                        cancelCellEditing();
                    }
                }
            });
        }

        field.addPropertyChangeListener("value", valueListener);
        field.addFocusListener(focusListener);
    }

    private void installCheckBoxEditor(final JCheckBox checkBox)
    {
        checkBox.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Actions fired while the check box is not showing leave editing alone.
                if (checkBox.isShowing())
                {
                    stopCellEditing();
                }
            }
        });
    }

    private void installActionEditor(final ColorButton button)
    {
        button.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // As with the check box, only an action from a showing button ends editing.
                if (button.isShowing())
                {
                    stopCellEditing();
                }
            }
        });
    }

}
