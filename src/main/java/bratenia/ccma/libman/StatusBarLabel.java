/*
 * Status label that reports compound counts for the compound set table. It listens to the table's
 * row sorter and selection model and rebuilds its text on every sorter change or selection change.
 * clear() removes both listeners before the base clear.
 */
package bratenia.ccma.libman;

import bratenia.ccma.a.c.fade.MessagePanel;
import bratenia.ccma.a.b.columns.ColumnRowSorter;

import javax.swing.JLabel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;

@SuppressWarnings("serial")
final class StatusBarLabel extends MessagePanel
{
    // ------------------------------------------------------------------------
    // children
    // ------------------------------------------------------------------------

    private JLabel label;

    // ------------------------------------------------------------------------
    // fields
    // ------------------------------------------------------------------------

    private final LibmanModule libMan;

    // ------------------------------------------------------------------------
    // listeners
    // ------------------------------------------------------------------------

    private RowSorterListener sorterListener;
    private ListSelectionListener selectionListener;

    // ========================================================================
    // Constructor
    // ========================================================================

    public StatusBarLabel(final LibmanModule libMan)
    {
        // Rejects null before any listener is attached to the table.
        if (libMan == null)
        {
            throw new IllegalArgumentException("received null libman");
        }

        this.libMan = libMan;

        registerListeners();
        updateText();
    }

    // ========================================================================
    // Base class overrides
    // ========================================================================

    @Override
    public void clear()
    {
        removeListeners();
        super.clear();
    }

    @Override
    protected void initContent()
    {
        super.initContent();

        // The label starts with the singular form of the compounds format until updateText
        // replaces it.
        label = createLabel(Messages.singular(Messages.statusBarCompoundsText$));
        addLabel(label);
    }

    // ========================================================================
    // Private methods
    // ========================================================================

    private void registerListeners()
    {
        // row sorter listener
        ColumnRowSorter sorter = libMan.getCompoundSetTable().getSorter();

        sorterListener = new RowSorterListener()
        {
            public void sorterChanged(RowSorterEvent e)
            {
                updateText();
            }
        };
        sorter.addRowSorterListener(sorterListener);

        // selection listener
        selectionListener = new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                updateText();
            }
        };
        libMan.getCompoundSetTable().getSelectionModel().addListSelectionListener(selectionListener);
    }

    private void removeListeners()
    {
        libMan.getCompoundSetTable().getSorter().removeRowSorterListener(sorterListener);
        libMan.getCompoundSetTable().getSelectionModel().removeListSelectionListener(selectionListener);
    }

    private void updateText()
    {
        ColumnRowSorter sorter = libMan.getCompoundSetTable().getSorter();
        int viewCount = sorter.getViewRowCount();
        int modelCount = sorter.getModelRowCount();
        int selectedCount = libMan.getCompoundSetTable().getSelectedRowCount();
        String text = new String();

        // relevant format string pluralized to number of compounds count
        String compoundsCountFormat = Messages.pluralize(Messages.statusBarCompoundsText$, !(modelCount == 1));
        text = Messages.printf(compoundsCountFormat, viewCount);
        // append compounds hidden and/or selected if necessary
        if (viewCount != modelCount)
        {
            // compounds hidden
            text = Messages.printf(Messages.statusBarHiddenCompoundsText$, text, modelCount - viewCount);
        }

        // A single selection, or none, adds no selected-count suffix.
        if (selectedCount > 1)
        {
            // selected
            text = Messages.printf(Messages.statusBarSelectedCompoundsText$, text, selectedCount);
        }

        label.setText(text);
    }
}
