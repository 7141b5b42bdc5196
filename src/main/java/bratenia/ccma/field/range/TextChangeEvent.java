package bratenia.ccma.field.range;

/**
 * Describes an edit to the document of a text field: the kind of change, and where it occurred.
 */
public final class TextChangeEvent {

    // -----------------------------  Enummerations  --------------------------------------------//
    public enum EventType {
        /**
         * Only two kinds exist; attribute changes are never reported.
         */
        INSERT, REMOVE,
    }

    // -----------------------------  Fields  ---------------------------------------------------//

    private final Object source;
    private final EventType type;
    /**
     * Offset and length are stored, but only the offset has a getter.
     */
    private final int offset;
    private final int length;

    // -----------------------------  Methods  --------------------------------------------------//

    /**
     * Creates a new <code>TextChangeEvent</code> object. The specified <code>offset</code> and <code>length</code>
     * identify the area in the document that experienced a change.
     * 
     * @param _source
     *            the <code>Object</code> that experienced the edit.
     * @param _type
     *            type of change the edit constitutes
     * @param _offset
     *            position that was changed
     * @param _length
     *            number of characters affected
     */
    public TextChangeEvent(Object _source, EventType _type, int _offset, int _length) {

        // Offset and length are not checked and are copied as given from the document event.
        if (_source == null || _type == null) {
            throw new IllegalArgumentException("recieved null params");
        }

        source = _source;
        type = _type;
        offset = _offset;
        length = _length;
    }

    /**
     * Gets the source of the event.
     * 
     * @return source is the <code>JTextField</code> that experienced the change.
     */
    public final Object getSource() {
        return source;
    }

    /**
     * Gets the type of the event.
     * 
     * @return INSERT or REMOVE based on the type of edit that happened
     */
    public final EventType getType() {
        return type;
    }

    /**
     * @return the position that was changed
     */
    public final int getOffset() {
        return offset;
    }
}
