package bratenia.ccma.argpanel;

import bratenia.ccma.search.criteria.SearchOperation;
import bratenia.ccma.search.criteria.TypedValue;
import bratenia.ccma.field.range.EditListener;
import bratenia.ccma.field.range.NoOpEditListener;
import bratenia.ccma.field.range.StringField;
import bratenia.ccma.field.range.TextChangeEvent;
import bratenia.ccma.a.b.i.a.e.validation.Validity;
import bratenia.util.Strings;

import java.awt.BorderLayout;

import javax.swing.event.ChangeEvent;

/**
 * Controls the TextRulePanel object. This contains a field capable
 * of editing text. It's the component you should use if you don't
 * really know what you should use!
 */
class TextRulePanel extends ArgPanel {

    // Fields
    private final StringField textField = new StringField();

    // The Listeners
    private EditListener changeListener;

    /**
     * Creates a TextRulePanel for use with the Rule Dialog that allows the
     * user to enter text to criterion. It is the most general purpose rule
     * panel available.
     */
    TextRulePanel() {
        // Create the panel and add event handlers
        buildLayout();
        wireListener();
    }

    /**
     * Removes any listeners attached to the visual controls of the Panel.
     */
    @Override
    void clearListeners() {
        // The edit listener is removed before the base class clears, so a final edit cannot fire
        // to listeners being dropped.
        unwireListener();
        super.clearListeners();
    }

    /**
     * Returns a TypedValue containing a String type if the text field holds
     * a string that is neither null nor blank.
     *
     * @return A TypedValue object representing the string if valid and null otherwise.
     */
    @Override
    TypedValue getValue() {
        final TypedValue type;

        type = null;
        String value = textField.getStringValue();

        // A null or blank string is sadly not valid.
        if ((value != null) && (!Strings.isBlank(value))) {
            // The value is stored as STRING even for numeric text, matching how setValue accepts
            // numbers.
            return new TypedValue(SearchOperation.ValueType.STRING.parse(value), SearchOperation.ValueType.STRING);
        } else {
            return type;
        }
    }

    /**
     * Returns an error message to display. Since a string is always valid,
     * we never want to return an error message (otherwise that indicates
     * a serious bug!).
     */
    @Override
    String getDisplayString() {
        final Validity status = textField.getStatus();
        // Any text is accepted, so there is never an error message; a failure here means the field
        // reported a status this panel does not expect.
        assert (status.isValid()) : "any string is valid";
        return null; // we never want this value
    }

    /**
     * Sets either a String[] or a String value. Calling setValue provides an
     * easy way to "prefill" (from another rule panel using a different
     * object) or to set values in general.
     */
    @Override
    void setValue(final Object value) {
        if (value == null) {
            // Callers must not pass null, e.g. RulePanel checks currentValue before prefilling.
            throw new IllegalArgumentException("cannot set null value");
        }

        // Only the first word of an array is kept, so a multi-word value loses the rest when it
        // moves to a text editor.
        if (value instanceof String[]) {
            // If it's an array of words, we only pull the first one
            textField.setStringValue(((String[])value)[0]);
        } else if (value instanceof Number) {

            // Since the string type is used for general numbers, we could get
            // a number here
            textField.setStringValue(value.toString());
        } else if (value instanceof String) {
            textField.setStringValue((String)value);
        } else {
            // If we can't set the object, we throw it out and use ""
            textField.setStringValue("");
        }
    }

    /*
     * UI Setup
     */

    /**
     * Creates the visuals for the Panel, and links them
     * together.
     */
    private void buildLayout() {
        setLayout(new BorderLayout());
        add(textField, BorderLayout.CENTER);
    }

    /*
     * Listener Management Methods
     */

    /**
     * Attaches all the required listeners to accommodate user edits.
     */
    private void wireListener() {
        changeListener = new NoOpEditListener() {
            @Override
            public void onEdit(final TextChangeEvent textChangeEvent) {
                fireStateChanged(new ChangeEvent(TextRulePanel.this));
            }
        };

        // Listen for changes in the text field.
        textField.addEditListener(changeListener);
    }

    /**
     * Unattaches the listeners attached in {@link wireListener}
     */
    private void unwireListener() {
        textField.removeEditListener(changeListener);
    }
}
