package bratenia.util.output;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that a writer asks to mark its output (a sealed pack, an encoded log). This
 * build has no marking format, so the bytes pass through as written, whatever is asked; the
 * request stays readable through {@link #isMarked()}.
 */
public class MarkedOutputStream extends FilterOutputStream {

	private final boolean marked;

	public MarkedOutputStream(OutputStream out, boolean marked) {
		super(out);
		this.marked = marked;
	}

	public boolean isMarked() {
		return marked;
	}

	@Override
	public void write(byte[] bytes, int offset, int length) throws IOException {
		out.write(bytes, offset, length);
	}
}
