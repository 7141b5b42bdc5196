package bratenia.ccma.common.profile.model;

import bratenia.ccma.buttondialog.ButtonDialog;
import bratenia.ccma.buttondialog.ButtonType;

import java.awt.Window;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Lets the user pick one album of a snapshot file; the value is the chosen album, or null when
 * cancelled.
 */
public final class AlbumChooserDialog extends ButtonDialog
{
    private final DefaultListModel<Integer> choices = new DefaultListModel<>();
    private final JList<Integer> list = new JList<>(choices);

    /**
     * @param okTooltip tool tip of the OK button, may be null
     * @param modal true to block only the parent's windows, false to block the application
     */
    public AlbumChooserDialog(Window parent, String title, String okText, String okTooltip, boolean modal)
    {
        super(false);
        addButton(okText, okTooltip, ButtonType.OK);
        addButton(null, null, ButtonType.CANCEL);
        // Single selection, so getSelectedValue is the one chosen album.
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        initializeDialog2(parent, modal);
        setTitle2(title);
    }

    public void setChoices(List<Integer> albums)
    {
        // Choices from an earlier call are removed.
        choices.clear();
        for (Integer album : albums)
            choices.addElement(album);
        // The first album is preselected, so OK without a click returns it. With no albums, OK
        // gives null.
        if (!albums.isEmpty())
            list.setSelectedIndex(0);
    }

    public void showDialog()
    {
        show();
    }

    @Override
    protected JComponent createContent()
    {
        return new JScrollPane(list);
    }

    @Override
    protected void handleButton(AbstractButton button)
    {
        // Every button but OK, cancel included, leaves null as the value.
        setValue(button == getOkButton() ? list.getSelectedValue() : null);
        super.handleButton(button);
    }
}
