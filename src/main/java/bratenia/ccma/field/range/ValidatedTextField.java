package bratenia.ccma.field.range;

import bratenia.ccma.a.b.i.a.e.validation.BinaryStatus;
import bratenia.ccma.a.b.i.a.e.validation.Validity;
import bratenia.util.GuiUtils;

import java.awt.event.FocusEvent;
import java.text.Format;
import java.text.ParseException;

import javax.swing.JFormattedTextField;

/**
 * A wrapper class that provides a smart JFormattedTextField that has validation and reverts to its previous value if
 * invalid.
 * <p>
 * To use it, provide a Format or Formatter.
 */
public class ValidatedTextField extends AutoCompleteField {

    private Object committedValue = null;

    // -----------------------------  Methods  --------------------------------------------------//

    /**
     * Construct a <code>ValidatedTextField</code> with a value and the default formatter based on the value class.
     * 
     * @param value
     *            The default value.
     */
    public ValidatedTextField(Object value) {
        super(value);
    }

    /**
     * Creates a new <code>ValidatedTextField</code>.
     * 
     * @param format
     *            - format used to parse and format the field's value
     */
    public ValidatedTextField(Format format) {
        super(format);
    }

    /**
     * Creates a new <code>ValidatedTextField</code>.
     * 
     * @param formatter
     *            the <code>AbstractFormatter</code> used for formatting and parsing.
     */
    public ValidatedTextField(JFormattedTextField.AbstractFormatter formatter) {
        super(formatter);
    }

    /**
     * Gets the current "edited" value of the text box.
     * <p>
     * If the value cannot be parsed based on the current formatter, <code>null</code> is returned.
     * 
     * @return the current value assigned to the text box.
     */
    public Object getEditedValue() {

        // Invalid text gives null, so callers cannot tell "unparseable" apart from a field whose
        // text parses to null.
        if (!getValidity().isValid()) {
            return null;
        }
        else if (matchesCommittedValue()) {
            return committedValue;
        }
        else {
            return parseText();
        }
    }

    /**
     * Sets the "committed" value of the text box by setting the field to the passed new value.
     * 
     * @param newValue
     *            The new "committed" value for this field.
     */
    public void setCommittedValue(Object newValue) {
        committedValue = newValue;
        setValue(newValue);
    }

    /**
     * @return Validity The current status of the object as fetched from the text box.
     */
    public Validity getValidity() {
        return ((parseText() == null) ? BinaryStatus.INVALID : BinaryStatus.VALID);
    }

    /**
     * Constructs the status text for this field.
     * 
     * @param textStatus
     *            <code>true</code> if textual status is requested; <code>false</code> if tool tip status is requested
     * @return the status message for this field
     */
    public String getStatusText(boolean textStatus) {
        // Child classes should implement this if they desire status text
        // or provide a more narrow return type of the status.
        return ("");
    }

    /**
     * Checks the status of this field.
     * 
     * @return <code>true</code> if this field's status is valid
     */
    public final boolean isStatusValid() {
        return getValidity().isValid();
    }

    // --------------------------------  Private Methods  ------------------------------------//

    /**
     * Return true if the parsed text matches the committedValue after formatting and parsing it with the current
     * formatter.
     */
    private boolean matchesCommittedValue() {

        Object newValue = parseText();
        Object oldValue;
        AbstractFormatter formatter = getFormatter();

        if ((formatter != null) && (committedValue != null)) {
            try {
                // round-trip the committed value through the formatter
                String text = formatter.valueToString(committedValue);
                // The committed value is compared after a format-then-parse round trip, so 1.23456
                // shown with two decimals still matches text that reads 1.23.
                oldValue = formatter.stringToValue(text);
            }
            catch (ParseException e) {
                oldValue = null;
            }
        }
        else {
            oldValue = committedValue;
        }

        return (GuiUtils.safeEquals(newValue, oldValue));

    }

    /**
     * Parse the text using the current formatter, normalised by formatting and parsing it again; returns
     * <code>null</code> if it cannot be parsed.
     */
    protected Object parseText() {

        Object result = null;
        AbstractFormatter formatter = getFormatter();
        String edited = getText();

        if (formatter != null) {
            try {
                // Parsing, formatting and parsing again gives the value the displayed text would
                // produce; for example, two decimals turn "1.234" into "1.23" before the final
                // parse.
                edited = formatter.valueToString(formatter.stringToValue(edited));
                result = formatter.stringToValue(edited);
            }
            catch (ParseException e) {
                result = null;
            }
        }
        else {
            // Without a formatter the raw text is the value, which is never null, so the field
            // then counts as valid.
            result = edited;
        }

        return (result);
    }

    /** {@inheritDoc} */
    @Override
    protected void processFocusEvent(FocusEvent event) {

        if ((event.getID() == FocusEvent.FOCUS_LOST) && !event.isTemporary()) {
            // Invalid text is reverted before the superclass sees the permanent focus loss, so
            // listeners notified there receive the last good value.
            if (!(getValidity().isValid())) {
                reformat();
            }
        }

        super.processFocusEvent(event);
    }

    /**
     * {@inheritDoc} This method while checking field validity then attempts to commit or revert the field based on the
     * checks.
     */
    @Override
    public void commitOrRevert() {
        // The validity check comes first because commitEdit might accept text that this class's
        // normalised parse rejects.
        if (getValidity().isValid()) {
            super.commitOrRevert();
        }
        else {
            reformat(); // revert the text to the current value
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getValue() {
        return super.getValue();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setValue(Object value) {
        super.setValue(value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isValid() {
        return super.isValid();
    }

}
