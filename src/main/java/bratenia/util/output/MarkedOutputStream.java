package bratenia.util.output;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that a writer asks to mark its output (a sealed pack, an encoded log). This
 * build has no marking format, so the bytes pass through as written, whatever is asked.
 */
public class MarkedOutputStream extends FilterOutputStream {

	/**
	 * @param out the stream written to
	 * @param marked whether the writer asks for a mark; no mark is made
	 */
	public MarkedOutputStream(OutputStream out, boolean marked) {
		super(out);
	}

	/**
	 * FilterOutputStream would write the array one byte at a time; this passes the whole range to
	 * the stream at once.
	 */
	@Override
	public void write(byte[] bytes, int offset, int length) throws IOException {
		out.write(bytes, offset, length);
	}
}
