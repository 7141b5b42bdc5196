package bratenia.util.output;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * The stream of a zip archive's bytes, read from a file or resource, as a {@link
 * java.util.zip.ZipInputStream} takes it. The archive bytes pass through as they are.
 */
public class ZipSourceStream extends FilterInputStream {

	/**
	 * Adds nothing to FilterInputStream: reads, skips and close all reach the source as they are.
	 */
	public ZipSourceStream(InputStream source) {
		super(source);
	}
}
