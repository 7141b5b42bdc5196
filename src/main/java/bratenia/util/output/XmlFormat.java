package bratenia.util.output;

/**
 * An {@link XmlHandler} whose reading and writing are named readValue and writeValue.
 */
public abstract class XmlFormat extends XmlHandler<Object> {

	public abstract Object readValue(Object input);

	public abstract void writeValue(XmlWriter output, Object value);

	/**
	 * Both directions are routed, so a subclass implements only readValue and writeValue.
	 */
	@Override
	public Object parse(Object input) {
		return readValue(input);
	}

	@Override
	public void write(XmlWriter output, Object value) {
		writeValue(output, value);
	}
}
