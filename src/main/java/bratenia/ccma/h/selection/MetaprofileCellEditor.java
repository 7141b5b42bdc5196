/*
 * Renders and edits selection-table cells by delegating to two MetaprofileCellRenderer instances:
 * an indented one for SelectionRow sets other than the all-group row, and a plain one for
 * everything else. Rendering chooses per cell and keeps no state. getTableCellEditorComponent
 * stores its choice in activeEditor, and every TableCellEditor call and clickCheckbox then go to
 * that instance, so they act on the most recently edited cell.
 */
package bratenia.ccma.h.selection;

import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.table.render.ComponentCellRenderer;

import java.awt.Component;
import java.util.EventObject;

import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.table.TableCellEditor;

final class MetaprofileCellEditor extends ComponentCellRenderer implements TableCellEditor
{
    private final MetaprofileCellRenderer    plainEditor;
    private final MetaprofileCellRenderer    checkboxEditor;

    /**
     * Starts as the plain instance so that editor calls made before any edit has begun still have
     * a target.
     */
    private       MetaprofileCellRenderer    activeEditor;

    /**/

    MetaprofileCellEditor()
    {
        plainEditor    = new MetaprofileCellRenderer(false);
        checkboxEditor = new MetaprofileCellRenderer(true);
        activeEditor   = plainEditor;
    }

    /**/

    @Override
    public Component getTableCellRendererComponent(JTable pTable, Object pValue, boolean pIsSelected, boolean pHasFocus, int pRow, int pColumn)
    {
        if (usesCheckbox(pValue))
            return checkboxEditor.getTableCellRendererComponent(pTable, pValue, pIsSelected, pHasFocus, pRow, pColumn);
        else
            return plainEditor.getTableCellRendererComponent(pTable, pValue, pIsSelected, pHasFocus, pRow, pColumn);
    }

    /**/

    @Override
    public Component getTableCellEditorComponent(JTable pTable, Object pValue, boolean pIsSelected, int pRow, int pColumn)
    {
        // The choice made here decides where every later editor call goes until the next edit
        // starts.
        activeEditor = usesCheckbox(pValue) ? checkboxEditor : plainEditor;
        return activeEditor.getTableCellEditorComponent(pTable, pValue, pIsSelected, pRow, pColumn);
    }

    /**/

    void    clickCheckbox()
    {
        activeEditor.clickCheckbox();
    }

    /**/

    // ================= private methods ================

    private boolean usesCheckbox(Object pValue)
    {
        // The value is cast to SelectionEntry, and a null value gives no set. For example, a
        // STARRED row uses the indented instance, while the all-group row, a null value or a set
        // that is not a SelectionRow uses the plain one.
        CompoundSet set = pValue == null ? null : ((SelectionEntry)pValue).getSet();
        return set instanceof SelectionRow && !set.getUuid().equals(SelectionTable.ALL_GROUP_ID);
    }

    // ============ TableCellEditor methods =================

    @Override
    public Object getCellEditorValue()
    {
        // The value is the checkbox state of whichever instance is currently active.
        return activeEditor.getCellEditorValue();
    }

    /**/

    @Override
    public boolean isCellEditable(EventObject pEvent)
    {
        return activeEditor.isCellEditable(pEvent);
    }

    /**/

    @Override
    public boolean shouldSelectCell(EventObject pEvent)
    {
        return activeEditor.shouldSelectCell(pEvent);
    }

    /**/

    @Override
    public boolean stopCellEditing()
    {
        return activeEditor.stopCellEditing();
    }

    /**/

    @Override
    public void cancelCellEditing()
    {
        activeEditor.cancelCellEditing();
    }

    /**/

    @Override
    public void addCellEditorListener(CellEditorListener pListener)
    {
        // Listeners are added only to the instance that is active at the time of the call.
        activeEditor.addCellEditorListener(pListener);
    }

    /**/

    @Override
    public void removeCellEditorListener(CellEditorListener pListener)
    {
        activeEditor.removeCellEditorListener(pListener);
    }

    /**/
}
