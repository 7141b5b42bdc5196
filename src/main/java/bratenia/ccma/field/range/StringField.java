package bratenia.ccma.field.range;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.a.b.i.a.e.validation.NullableStatus;
import bratenia.ccma.a.b.i.a.e.validation.Validity;
import bratenia.util.Strings;

import javax.swing.JFormattedTextField;

/**
 * A text field whose value is always a non-null String; an empty value is stored as "".
 */
public class StringField extends ValidatedTextField {
	private boolean nullAllowed = true;
	
	/**
	 * Constructs a default StringField with an empty string in the field.
	 */
	public StringField() {
		this("");
	}
	
	/** Constructs a StringField with the appropriate field content */
	public StringField(final String value) {
		super(value);
	}
	
	/** Constructs a StringField with a special formatter. */
	public StringField(final JFormattedTextField.AbstractFormatter formatter) {
		super(formatter);
	}
	
	/**
	 * Sets whether the field can be empty.  If this value is set to false and the value
	 * stored in this StringField is null, this method sets the value to "?".
	 */
	public void setNullAllowed(boolean nullAllowed) {
		// getStringValue never returns null, so this branch cannot run and no "?" value is ever
		// set.
		if (!nullAllowed && getStringValue() == null) setStringValue("?");
		
		this.nullAllowed = nullAllowed;
	}
	
	public void setStringValue(final String newValue) {
		setCommittedValue(newValue);
	}
	
	@Override
	public void setCommittedValue(final Object newValue) {
		if ((newValue != null) && !(newValue instanceof String)) throw new IllegalArgumentException("value must be a String");
		Object value = newValue;
		// Null is stored as the empty string, so blank input is checked the same way in both
		// cases.
		if (newValue == null) value = "";
		// When nullAllowed is false, a blank value such as "" or "  " throws instead of being
		// stored.
		if (Strings.isBlank((String) value) && !nullAllowed) throw new IllegalStateException("value may not " +
				"be null unless setNullAllowed(true) is set!");
		
		super.setCommittedValue(value);
	}
	
	/**
	 * Returns the currently loaded value of this StringField.  It should be assumed that, regardless
	 * of the setNullAllowed setting, calling this method never results in a null return value, but
	 * a zero-length string.
	 */
	public String getStringValue() {
		String result = (String) super.getEditedValue();
		if (result == null) result = "";
		return result;
	}
	
	public NullableStatus getStatus() {
		String parsed = (String) parseText();
		NullableStatus retval = NullableStatus.INVALID;
		
		// Text that is blank apart from whitespace counts as NULL only when nullAllowed is set;
		// otherwise it is INVALID.
		if (!Strings.isBlank(parsed)) retval = NullableStatus.VALID;
		else {
			if (nullAllowed && (Strings.isBlank(getText()))) retval = NullableStatus.NULL;
			else retval = NullableStatus.INVALID;
		}
		
		return retval;
	}
	
	@Override
	public String getStatusText(final boolean fullText) {
		String result = null;
		if (isStatusValid()) result = "";
		else result = CommonMessages.stringFieldIsNullStatusText$;
		return result;
	}
	
	@Override
	public Validity getValidity() {
		return getStatus();
	}
	
	@Override
	public Object getEditedValue() {
		return getStringValue();
	}
}
