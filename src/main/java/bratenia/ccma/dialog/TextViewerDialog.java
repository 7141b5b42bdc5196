package bratenia.ccma.dialog;

import bratenia.ccma.buttondialog.ButtonDialog;
import bratenia.ccma.buttondialog.ButtonType;
import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.swing.SizedTextPane;

import java.awt.Font;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

/**
 * This dialog simply displays a block of text inside a scrollable text pane.
 */
public final class TextViewerDialog extends ButtonDialog
{
    /**
     * Scroll pane holding the text pane.
     */
    private final JScrollPane scrollPane = new JScrollPane();

    /**
     * Used to contain the text.
     */
    private final SizedTextPane textArea = new SizedTextPane();

    /**
     * Static convenience function to show a text viewer.
     *
     * @param parent the parent window of the dialog.
     * @param text the text to display.
     * @param title the title for the dialog.
     * @param modal whether or not to dialog is modal.
     */
    public static void show(final Window parent, final String text, final String title, final boolean modal)
    {
        // Rejects null text and title before any window is built; a null parent is passed through
        // to the dialog.
        if (text == null || title == null)
        {
            throw new NullPointerException("Can't take null arguments");
        }
        new TextViewerDialog(parent, text, title, modal).show();
    }

    /**
     * Creates the dialog and sets its text.
     *
     * @param parent the parent window of the dialog.
     * @param text the text to display.
     * @param title the title for the dialog.
     * @param modal whether or not to dialog is modal.
     */
    private TextViewerDialog(final Window parent, final String text, final String title, final boolean modal)
    {
        // The short constructor builds and initialises the dialog, which calls createContent,
        // before the text is set.
        this(parent, title, modal);
        setContent(text);
    }

    /**
     * Sets up the button, the dialog and its title.
     *
     * @param parent the parent window of the dialog.
     * @param title the title for the dialog.
     * @param modal whether or not to dialog is modal.
     */
    private TextViewerDialog(final Window parent, final String title, final boolean modal)
    {
        super(false);

        addButton(CommonMessages.textViewerDialogCloseButtonText$, null, ButtonType.OK);
        initializeDialog2(parent, modal);
        setTitle2(title);
    }

    /**
     * Creates and returns the top level component for the dialog.
     *
     * @return the top level component.
     */
    @Override
    protected final JComponent createContent()
    {
        this.textArea.setEditable(false);
        final Font font = this.textArea.getFont();
        // If no monospaced family is available the created font may resolve to another family, in
        // which case the pane keeps its original font.
        final Font replaceFont = new Font("monospaced", font.getStyle(), font.getSize());
        if ("monospaced".equals(replaceFont.getFamily().toLowerCase()))
        {
            this.textArea.setFont(replaceFont);
        }
        // Sizes the pane to 30 rows by 120 columns; longer text scrolls.
        this.textArea.setRowsAndColumns(30, 120);
        this.scrollPane.setViewportView(textArea);
        getHeaderLabel().setVisible(false);
        return this.scrollPane;
    }

    private void setContent(String text)
    {
        this.textArea.setText(text);
        // Moves the caret to the start so the view opens at the top of the text, not the end.
        this.textArea.setCaretPosition(0);
    }
}
