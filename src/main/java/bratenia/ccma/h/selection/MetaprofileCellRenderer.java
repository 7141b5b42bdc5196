/*
 * Draws a compound-set cell as a checkbox followed by the inherited label, and also serves as that
 * cell's editor, whose value is the checkbox state. The constructor moves the inherited label into
 * a grid bag layout beside the checkbox. Rendering resets the single shared checkbox for each
 * cell, and the editor path reuses the rendered panel and then arms the checkbox. Clicking the
 * checkbox stops editing and notifies the registered listeners, while a press on the label or the
 * panel cancels editing through CellMouseListener. For selection rows, the tooltip is chosen by
 * group and the text gains a member count.
 */
package bratenia.ccma.h.selection;

import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.ui.compoundset.CompoundSetCellRenderer;
import bratenia.ccma.profiler.ProfilerMessages;

import com.google.common.collect.Sets;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;

final class MetaprofileCellRenderer extends CompoundSetCellRenderer implements TableCellEditor
{
    /**
     * Both borders leave 8 pixels on the right. The indented one leaves 38 pixels on the left
     * instead of 8, which moves the checkbox 30 pixels further right.
     */
    private final static Border        plainBorder    = BorderFactory.createEmptyBorder(0, 8, 0,  8);
    private final static Border        indentedBorder = BorderFactory.createEmptyBorder(0, 38, 0,  8);

    private final JCheckBox            checkbox;

    /**
     * A set, so a listener that is added twice is still notified only once.
     */
    private final Set<CellEditorListener> listeners;

    /**/

    MetaprofileCellRenderer(boolean pIndent)
    {
        listeners = Sets.newHashSet();
        checkbox  = new JCheckBox();

        setLayout(new GridBagLayout());

        checkbox.setRolloverEnabled(true);
        checkbox.setBorder(pIndent ? indentedBorder : plainBorder);

        JLabel label = getLabel();
        // Removes the label from the inherited layout so it can be added again after the checkbox
        // in the grid bag.
        remove(label);

        GridBagConstraints c = new GridBagConstraints();
        // The checkbox has no horizontal weight. The label later gets weightx 1 and fills both
        // directions, so it takes all the extra width. weighty 1 carries over to the label because
        // the same constraints object is reused.
        c.weighty = 1;
        c.fill    = GridBagConstraints.VERTICAL;

        add(checkbox, c);

        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1;
        add(label, c);

        Insets insets = label.getInsets();

        // Only the left inset is set to zero, so the label text starts right after the checkbox
        // while the top, bottom and right spacing stay.
        label.setBorder(BorderFactory.createEmptyBorder(insets.top, 0, insets.bottom, insets.right));

        // A checkbox click ends the edit, so the listeners read the new checkbox state through
        // getCellEditorValue.
        ActionListener onClick = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent pEvent)
            {
                stopCellEditing();
            }
        };

        checkbox.addActionListener(onClick);

        // One listener is put on both the label and the panel, so a press on either cancels
        // editing.
        CellMouseListener mouse = new CellMouseListener(this);

        label.addMouseListener(mouse);
        addMouseListener(mouse);
    }

    /**/

    // ================ overridden methods =================

    @Override
    protected String tooltipFor(Object pValue)
    {
        // Starts from the superclass tooltip. Only SelectionRow values get a group-specific text,
        // and other groups keep the inherited one.
        String tip = null;
        tip = super.tooltipFor(pValue);

        if (pValue instanceof SelectionRow)
        {
            SelectionRow row = (SelectionRow)pValue;

            switch (row.getKind())
            {
                case ALL       : tip = ProfilerMessages.csRendererMPSetAllToolTipText$; break;
                case STARRED   : tip = ProfilerMessages.csRendererMPSetStarredToolTipText$; break;
                case PINNED    : tip = ProfilerMessages.csRendererMPSetPinnedToolTipText$; break;
                case COLORED   : tip = ProfilerMessages.csRendererMPSetColoredToolTipText$; break;
                case FIT       : tip = ProfilerMessages.csRendererMPSetFitToolTipText$; break;

                default        : break;
            }
        }

        return tip;
    }

    /**/

    @Override
    protected String textFor(JTable pTable, CompoundSet pSet)
    {
        String text = super.textFor(pTable, pSet);

        // The count is appended only for rows that have members. A row of 12 gets the formatted
        // count after its name, while an empty row shows just the name.
        if (pSet instanceof SelectionRow)
        {
            int size = ((SelectionRow)pSet).size();

            if (size > 0)
                text = text + ProfilerMessages.printf(ProfilerMessages.csRendererMPCompoundSetCountText$, size);
        }

        return text;
    }

    /**/

    void    clickCheckbox()
    {
        checkbox.doClick();
    }

    // ===================== TableCellRenderer methods ===============

    @Override
    public Component getTableCellRendererComponent(JTable pTable, Object pValue, boolean pIsSelected, boolean pHasFocus, int pRow, int pColumn)
    {
        CompoundSet    set   = pValue == null ? null : ((SelectionEntry)pValue).getSet();

        // One checkbox paints every cell, so its enabled, pressed and armed states are reset for
        // each cell to keep one cell's state from showing in the next.
        checkbox.setEnabled(true);
        checkbox.getModel().setPressed(false);
        checkbox.getModel().setArmed(false);

        boolean rollingOver = isRolloverAt(checkbox, pTable, pRow, pColumn);
        checkbox.getModel().setRollover(rollingOver);

        // A null value is drawn unchecked, and otherwise the box follows the entry's shown flag.
        boolean checked = pValue != null ? ((SelectionEntry)pValue).isShown() : false;
        checkbox.setSelected(checked);
        configureCheckbox(checkbox, pTable, pIsSelected, pRow, pColumn);

        // Set after configureCheckbox, so the checkbox ends up disabled whenever the table is
        // disabled or the cell cannot be edited.
        checkbox.setEnabled(pTable.isEnabled() && pTable.isCellEditable(pRow, pColumn));

        // The superclass is given the set rather than the entry, and always draws the cell as
        // unfocused. The border it sets is then cleared.
        Component component = super.getTableCellRendererComponent(pTable, set, pIsSelected, false, pRow, pColumn);
        ((JComponent)component).setBorder(null);

        // A set that has a description is drawn with the superclass's component disabled.
        if (set != null && set.getDescription() != null) component.setEnabled(false);

        // Returns this panel whatever the superclass returned, so the checkbox is always part of
        // the cell.
        return this;
    }

    /**/

    // ================ TableCellEditor methods ===================

    @Override
    public Component getTableCellEditorComponent(JTable pTable, Object pValue, boolean pIsSelected, int pRow, int pColumn)
    {
        // The editor component is the same panel the renderer builds, drawn without focus.
        Component editorComponent = getTableCellRendererComponent(pTable, pValue, pIsSelected, false, pRow, pColumn);

        // When the pointer is over the checkbox, the checkbox is shown armed and pressed as soon
        // as editing begins.
        checkbox.getModel().setArmed(isRolloverAt(checkbox, pTable, pRow, pColumn));
        checkbox.getModel().setPressed(isRolloverAt(checkbox, pTable, pRow, pColumn));

        return editorComponent;
    }

    /**/

    @Override
    public void addCellEditorListener(CellEditorListener pListener)
    {
        if (pListener != null)
            listeners.add(pListener);
    }

    /**/

    @Override
    public void removeCellEditorListener(CellEditorListener pListener)
    {
        if (pListener != null)
            listeners.remove(pListener);
    }

    /**/

    @Override
    public boolean stopCellEditing()
    {
        // Always succeeds, because there is no value to validate.
        fireEditingStopped();
        return true;
    }

    /**/

    @Override
    public void cancelCellEditing()
    {
        fireEditingCanceled();
    }

    /**/

    @Override
    public Object   getCellEditorValue()
    {
        // Returns a Boolean holding the checkbox's selected state.
        return checkbox.isSelected();
    }

    /**/

    @Override
    public boolean isCellEditable(EventObject pEvent)
    {
        // Any event, or none, starts editing.
        return true;
    }

    /**/

    @Override
    public boolean shouldSelectCell(EventObject pEvent)
    {
        // Events that are not mouse events never select the cell.
        boolean superiorOfSelectionModel = false;

        if (pEvent instanceof MouseEvent)
        {
            MouseEvent point = (MouseEvent)pEvent;
            Point bypassedForHotspotsOutsideOfCheckbox = point.getPoint();

            // Fixing y at 2 makes the test depend only on the x coordinate. A press whose x falls
            // within the checkbox leaves the table selection unchanged, and a press elsewhere
            // selects the cell.
            bypassedForHotspotsOutsideOfCheckbox.y = 2;
            return !checkbox.contains(bypassedForHotspotsOutsideOfCheckbox);
        }

        return superiorOfSelectionModel;
    }

    /**/

    private void fireEditingCanceled()
    {
        // Works on a snapshot so that listeners removing themselves during dispatch cannot disturb
        // the loop. The contains check skips any listener removed earlier in the same dispatch.
        // Each listener gets a fresh ChangeEvent.
        for (CellEditorListener listener : listeners.toArray(new CellEditorListener[listeners.size()]))
            if (listeners.contains(listener))
                listener.editingCanceled(new ChangeEvent(this));
    }

    /**/

    private void fireEditingStopped()
    {
        // Uses the same snapshot and contains check as the cancel path.
        for (CellEditorListener listener : listeners.toArray(new CellEditorListener[listeners.size()]))
            if (listeners.contains(listener))
                listener.editingStopped(new ChangeEvent(this));
    }

    /**/
}
