package bratenia.util.output;

/**
 * An {@link XmlHandler} whose reading and writing are also named readObject and writeObject.
 */
public abstract class XmlConverter extends XmlHandler<Object> {

	public abstract Object readObject(Object input);

	public abstract void writeObject(XmlWriter output, Object value);

	/**
	 * Only writing is routed to writeObject; parse stays for subclasses to implement.
	 */
	@Override
	public void write(XmlWriter output, Object value) {
		writeObject(output, value);
	}
}
