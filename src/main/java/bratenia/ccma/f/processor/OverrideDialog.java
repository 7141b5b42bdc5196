package bratenia.ccma.f.processor;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.buttondialog.ButtonDialog;
import bratenia.ccma.ui.swing.StatusLabel;
import bratenia.ccma.swing.SizedTextPane;
import bratenia.ccma.modes.Messages;
import bratenia.util.Strings;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.log.Log;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Window;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Modal ButtonDialog which displays a text area containing the overrides file, highlighting comment lines,
 * known pref names and the '=' separators.
 * The override contents from the user (exactly as they typed them) become the value when OK is pressed.
 */
public final class OverrideDialog extends ButtonDialog {

    // Colors for known pref names and for the '=' separator.
    private static final Color NAME_COLOR = Color.GREEN.darker().darker();
    /**
     * Calling darker twice on each base color keeps the text readable on a light background.
     */
    private static final Color SEPARATOR_COLOR = Color.MAGENTA.darker().darker();

    /**
     * Text area with the editor in it.
     */
    private final SizedTextPane editor = new SizedTextPane();

    /**
     * The original text.
     */
    private final String originalText;

    /**
     * The default style of our pane.
     */
    private final Style defaultStyle = editor.getStyledDocument().getLogicalStyle(0);

    /**
     * The comment style.
     */
    private final Style commentStyle;

    /**
     * Character attributes used to reset each line before highlighting.
     */
    private final SimpleAttributeSet defaultAttributes;

    /**
     * Flag for whether the highlighting code is currently running, so that its own document events are ignored.
     */
    private boolean highlighting = false;

    /**
     * Listener for document updates.
     */
    private DocumentListener documentListener;

    /**
     * Listener for hierarchy changes.
     */
    private HierarchyListener hierarchyListener;

    /**
     * Constructs an instance with the current text.
     * @param parent the parent window.
     * @param text text to edit.
     * @throws IllegalArgumentException if text is null.
     */
    public OverrideDialog(Window parent, String text) {
        if (text == null) throw new IllegalArgumentException();

        // init the text and create a comment style so we can paint it blue.
        originalText = text;
        // The comment style starts as a copy of the default logical style with only the foreground
        // changed, so comment lines keep the same font.
        commentStyle = editor.addStyle("Comments", null);
        commentStyle.addAttributes(defaultStyle.copyAttributes());
        StyleConstants.setForeground(commentStyle, Color.BLUE);
        // copy the character attributes of the first element
        final StyledDocument doc = editor.getStyledDocument();
        // These are captured while the document is still empty, before createContent sets the
        // text. Every line is reset to them on each highlight pass.
        defaultAttributes = new SimpleAttributeSet(doc.getCharacterElement(0).getAttributes());

        // build the frame we need
        initializeDialog2(parent, true);
        setTitle2(Messages.prefOverrideDialogTitle$);

        // enable/disable our ok key as they modify the text
        addListeners();

        updateOkState();
    }

    /** Overrides superclass to clean up listeners. */
    @Override
    protected void cleanup() {
        removeListeners();
        super.cleanup();
    }

    /** {@inheritDoc} */
    @Override
    protected JComponent createContent() {
        // load up our text
        editor.setText(originalText);
        editor.setRowsAndColumns(16, 50);
        final JScrollPane scroller = new JScrollPane(editor);

        final JLabel header = new JLabel(Messages.prefOverrideDialogHeaderText$);
        header.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
        final JPanel p = new JPanel(new BorderLayout());
        p.add(header, BorderLayout.NORTH);
        p.add(scroller ,BorderLayout.CENTER);

        return p;
    }

    /** {@inheritDoc} */
    @Override
    protected void handleButton(AbstractButton button) {
        // set our new return result
        if (button == getOkButton())
            setValue(editor.getText());
        // and defer to super...
        super.handleButton(button);
    }

    /** Restrict the size even more. */
    @Override
    protected String describeValue() {
        final String output = super.describeValue();
        final String truncated = Strings.truncate(output, 2000);
        // The reference comparison works only if truncate returns the same instance when no cut
        // was needed. In that case no "..." is appended.
        return (output == truncated) ? output : (truncated + "...");
    }

    private void addListeners() {
        documentListener = new DocumentListener() {
            @Override
            public void removeUpdate(DocumentEvent e) {
                // Style changes from the highlighter also raise document events. The flag keeps
                // them from starting another highlight pass.
                if (!highlighting) updateOkState();
            }
            @Override
            public void insertUpdate(DocumentEvent e) {
                if (!highlighting) updateOkState();
            }
            @Override
            public void changedUpdate(DocumentEvent e) {
                if (!highlighting) updateOkState();
            }
        };
        editor.getDocument().addDocumentListener(documentListener);

        // highlight once the dialog is showing
        hierarchyListener = new HierarchyListener() {
            @Override
            public void hierarchyChanged(HierarchyEvent e) {
                // Highlighting waits until the dialog is actually showing, because highlightText
                // does nothing while it is hidden.
                if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
                    if (getDialog().isShowing())
                        highlightText();
                }
            }
        };
        this.getDialog().addHierarchyListener(hierarchyListener);
    }

    private void removeListeners() {
        editor.getDocument().removeDocumentListener(documentListener);
        this.getDialog().removeHierarchyListener(hierarchyListener);
    }

    /**
     * Syncs the ok button state to match the field.
     */
    private void updateOkState() {
        // Leading and trailing whitespace is ignored, so adding only blank lines or spaces leaves
        // OK disabled.
        boolean isDifferent = !originalText.trim().equals(editor.getText().trim());
        getOkButton().setEnabled(isDifferent);
        // we don't prevent or require saving non-legal stuff, we just change the label.
        if (isDifferent)
            getHeaderLabel().setMessage(Messages.prefOverrideDialogOkStatusText$, StatusLabel.Severity.OK);
        else
            getHeaderLabel().clear();

        highlightText();
    }

    /**
     * Highlights the editor text later on the event thread, if the dialog is showing.
     */
    private void highlightText() {
        // The work is posted with invokeLater rather than run now, because a document must not be
        // changed from inside its own listener callback.
        if (getDialog().isVisible() && getDialog().isShowing())
            GraphicsThreads.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // The flag is set while the pass runs on the event thread, so the document
                    // events it causes are ignored.
                    highlighting = true;
                    // comments in blue, known pref names in green, '=' in magenta
                    final StyledDocument doc = editor.getStyledDocument();
                    final Element root = doc.getDefaultRootElement();
                    int i = 0;
                    while (i < root.getElementCount()) {
                        try {
                            final Element e = root.getElement(i);
                            final int offset = e.getStartOffset();
                            // Each element is one paragraph, and its length includes the trailing
                            // newline.
                            final int length = e.getEndOffset() - offset;
                            final String line = doc.getText(offset, length);

                            // reset the line's character attributes
                            doc.setCharacterAttributes(offset, length, defaultAttributes, true);

                            // comment lines get the comment style
                            if (line.trim().startsWith("//"))
                                doc.setLogicalStyle(offset, commentStyle);
                            else {
                                doc.setLogicalStyle(offset, defaultStyle);
                                // Only the first '=' counts. An '=' at index 0 is treated as not
                                // found, so the whole line is then checked as a name.
                                final int eol = line.indexOf('=');
                                // without an '=' past the start, the whole line is the name
                                final int displayLength = (eol > 0) ? eol : line.length();
                                final String name = line.substring(0, displayLength);
                                final Element c = doc.getCharacterElement(offset);
                                final SimpleAttributeSet set = new SimpleAttributeSet(c.getAttributes());
                                // A trimmed name is looked up, but the color covers the untrimmed
                                // span, including any spaces around the name.
                                if (Prefs.isKnown(name.trim())) {
                                    StyleConstants.setForeground(set, NAME_COLOR);
                                    doc.setCharacterAttributes(offset, displayLength, set, true);
                                }
                                // and if possible, do the equals sign color too
                                if (eol > 0) {
                                    StyleConstants.setForeground(set, SEPARATOR_COLOR);
                                    doc.setCharacterAttributes(offset + eol, 1, set, true);
                                }
                            }
                        } catch (BadLocationException ex) {
                            // A failure on one line is logged and the loop goes on, so the other
                            // lines still get highlighted.
                            Log.logWithCause("WARNING: error encountered while text highlighting:", ex);
                        }
                        i++;
                    }

                    // This is not reached if an unchecked exception escapes above, and the flag
                    // would then stay true.
                    highlighting = false;
                }
            });
    }
}
