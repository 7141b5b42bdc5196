package bratenia.ccma.field.range;

/**
 * Listener for edits and value changes of an <code>EnhancedTextField</code>.
 */
public interface EditListener {

    /**
     * Called when the text of the field is edited.
     * 
     * @param event
     *            - event object describing the change
     */
    public abstract void onEdit(TextChangeEvent event);

    /**
     * Called when the value of the field may have changed, after a permanent focus change rather than on every
     * keystroke.
     * 
     * @param source
     *            -source of the event that had the change
     */
    public abstract void onValueChanged(Object source);
}
