package bratenia.util.output;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes a table as delimited text (tab or comma separated), one record a line. A field that
 * holds the delimiter, a quote or a line break is quoted, its quotes doubled.
 * 
 * @see XlsxWriter
 */
public final class DelimitedWriter extends TableWriter {

	public static enum Delimiter {
		TAB('\t'), COMMA(',');

		private final char character;

		private Delimiter(char character) {
			this.character = character;
		}
	}

	/**
	 * This is the platform's separator, so records end in CRLF on Windows and LF elsewhere.
	 */
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");

	private final Delimiter delimiter;

	/**
	 * True while the current record holds no field yet.
	 */
	private boolean atRecordStart = true;

	private DelimitedWriter(Writer destination, Delimiter delimiter) {
		super(destination);
		this.delimiter = delimiter;
	}

	/**
	 * Creates a writer on the stream. Characters are encoded into bytes using UTF-8.
	 */
	public static DelimitedWriter create(OutputStream stream, Delimiter delimiter) {
		return new DelimitedWriter(new OutputStreamWriter(stream, StandardCharsets.UTF_8), delimiter);
	}

	@Override
	public void endRecord() throws IOException {
		writeRaw(LINE_SEPARATOR);
		atRecordStart = true;
	}

	@Override
	public void writeField(String field) throws IOException {
		// The delimiter goes before every field but the first of a record, so a null field still
		// keeps its slot. With COMMA, the fields a, b"c and null give a,"b""c",
		if (!atRecordStart) {
			writeRawChar(delimiter.character);
		}
		atRecordStart = false;
		if (field == null) {
			return;
		}
		if (field.indexOf(delimiter.character) >= 0 || field.indexOf('"') >= 0
				|| field.indexOf('\n') >= 0 || field.indexOf('\r') >= 0) {
			writeRaw("\"" + field.replace("\"", "\"\"") + "\"");
		} else {
			writeRaw(field);
		}
	}

	/**
	 * Writes a line of its own: the current record is ended first if it holds fields.
	 */
	@Override
	public void writeLine(String line) throws IOException {
		if (!atRecordStart) {
			endRecord();
		}
		// The line is written raw: it is neither quoted nor split into fields.
		writeRaw((line == null) ? "" : line);
		endRecord();
	}
}
