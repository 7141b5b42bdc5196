package bratenia.util.output;

/**
 * An {@link XmlHandler} whose reading and writing are named read and write.
 */
public abstract class AbstractXmlSerializer extends XmlHandler<Object> {

	/**
	 * Reads a value; see {@link XmlHandler#parse(Object)}.
	 */
	public abstract Object read(Object input);

	/**
	 * Reading is routed to read. Writing is still left for each subclass to implement.
	 */
	@Override
	public Object parse(Object input) {
		return read(input);
	}
}
