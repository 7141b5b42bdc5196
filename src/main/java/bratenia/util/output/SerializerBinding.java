package bratenia.util.output;

import java.io.InputStream;

/**
 * A {@link DelegatingXmlHandler} for {@link AbstractXmlSerializer}s, which turns values into
 * bytes and back.
 */
public class SerializerBinding extends DelegatingXmlHandler<Object> {

	/**
	 * The serializer class needs a no-argument constructor, since each serializer is made
	 * reflectively.
	 */
	public SerializerBinding(Class<? extends AbstractXmlSerializer> serializerClass) {
		super(serializerClass);
	}

	/**
	 * Same as {@link #setMultiple(boolean)}: an enabled binding makes a fresh serializer for
	 * every call.
	 */
	public void setEnabled(boolean enabled) {
		// Disabling it makes every call reuse one shared serializer.
		setMultiple(enabled);
	}

	/**
	 * @return the value read from the stream, which is left open; null if it could not be read
	 */
	public Object fromStream(InputStream stream) {
		return parse(stream);
	}
}
