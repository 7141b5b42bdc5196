package bratenia.util.output;

import bratenia.util.log.Log;

import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Reads and writes values as XML documents, in files, streams and byte arrays, through a
 * handler of a given class. A handler for multiple use makes a fresh handler for every call,
 * so that calls from several threads do not share one; otherwise one handler serves all calls.
 * 
 * @param <T> the kind of value
 */
public class DelegatingXmlHandler<T> {

	/**
	 * Handlers are made through a no-argument constructor. A class without one fails on first use
	 * with IllegalStateException.
	 */
	private final Class<? extends XmlHandler> handlerClass;
	private boolean multiple = false;
	private boolean namespaceAware = true;
	private boolean validating = false;
	private XmlHandler<T> shared = null;

	public DelegatingXmlHandler(Class<? extends XmlHandler> handlerClass) {
		if (handlerClass == null) {
			throw new IllegalArgumentException("null handler class");
		}
		this.handlerClass = handlerClass;
	}

	public void setMultiple(boolean multiple) {
		this.multiple = multiple;
	}

	public void setNamespaceAware(boolean namespaceAware) {
		this.namespaceAware = namespaceAware;
		// Dropping the shared handler makes the next call build one with the new setting.
		shared = null;
	}

	public void setValidating(boolean validating) {
		this.validating = validating;
		// The same reset as for namespace awareness.
		shared = null;
	}

	/**
	 * Synchronized so that two threads never build and store two shared handlers at once. With
	 * multiple set, each call gets a new handler that is never stored.
	 */
	@SuppressWarnings("unchecked")
	private synchronized XmlHandler<T> handler() {
		XmlHandler<T> handler = shared;
		if (handler == null || multiple) {
			try {
				handler = handlerClass.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("cannot create " + handlerClass.getName(), e);
			}
			handler.setNamespaceAware(namespaceAware);
			handler.setValidating(validating);
			if (!multiple) {
				shared = handler;
			}
		}
		return handler;
	}

	/**
	 * Reads a value.
	 * 
	 * @param input a stream (left open), a reader, a Path, File or file name, a byte array or a
	 *            URL
	 * @return the value, or null if it could not be read
	 */
	public T parse(Object input) {
		return handler().parse(input);
	}

	/**
	 * Same as {@link #parse(Object)}.
	 */
	public T read(Object input) {
		return parse(input);
	}

	/**
	 * Same as {@link #parse(Object)}.
	 */
	public T load(Object input) {
		return parse(input);
	}

	/**
	 * @return the value read from the bytes, or null
	 */
	public T fromBytes(byte[] bytes) {
		return parse(new ByteArrayInputStream(bytes));
	}

	/**
	 * Reads one value from each stream.
	 * 
	 * @return the values in the order of the streams, or null if any could not be read
	 */
	public List<T> fromStreams(List<? extends InputStream> streams) {
		// Stops at the first stream that yields null and leaves the later streams unread. An empty
		// list gives an empty list.
		final List<T> result = Lists.newArrayListWithCapacity(streams.size());
		for (InputStream stream : streams) {
			final T value = parse(stream);
			if (value == null) {
				return null;
			}
			result.add(value);
		}
		return result;
	}

	/**
	 * @return the value written as a document, in UTF-8
	 */
	public byte[] toBytes(T value) {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final XmlWriter writer = XmlWriter.create(bytes);
		handler().write(writer, value);
		writer.finish();
		return bytes.toByteArray();
	}

	/**
	 * Writes a value as a document into a stream, which is left open, or a file.
	 * 
	 * @param value the value
	 * @param target an OutputStream or a Path
	 * @return true if the value was written
	 */
	public boolean write(T value, Object target) {
		try {
			if (target instanceof OutputStream) {
				// The caller's stream stays open, so this writer is only finished. The file writer
				// below is closed by its try block.
				final XmlWriter writer = XmlWriter.create((OutputStream) target);
				handler().write(writer, value);
				writer.finish();
			} else {
				// Any target that is not an OutputStream is cast to Path. Another type fails the
				// cast, which is logged and gives false.
				try (XmlWriter writer = XmlWriter.create(Files.newOutputStream((Path) target))) {
					handler().write(writer, value);
				}
			}
			return true;
		} catch (IOException | RuntimeException e) {
			Log.logWithCause("ERROR: could not write " + target + ": ", e);
			return false;
		}
	}

	/**
	 * Writes a value into a file; see {@link #write(Object, Object)}.
	 */
	public boolean save(T value, Path path) {
		return write(value, path);
	}

	/**
	 * Same as {@link #save(Object, Path)}.
	 */
	public boolean writeCompound(T value, Path path) {
		return save(value, path);
	}
}
