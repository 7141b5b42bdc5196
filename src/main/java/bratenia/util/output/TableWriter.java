/*
 * Base class for table output. create chooses the concrete writer from the format: TSV and CSV
 * become a DelimitedWriter with a tab or comma delimiter, and XLSX becomes an XlsxWriter.
 * Subclasses send their characters through writeRaw and writeRawChar into one buffered writer that
 * this class owns. writeRecord writes each field and then calls endRecord.
 */
package bratenia.util.output;

import com.google.common.base.Preconditions;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import lombok.SneakyThrows;

/**
 * Abstract class indicating what methods any table writer implementation should
 * supply. This is an abstract class to allow handlers to reject inappropriate
 * input silently or handle input with explicit failures.
 * 
 */
public abstract class TableWriter implements Closeable, Flushable {
	/**
	 * Wraps the subclass's destination in a buffer; closing it also closes that destination.
	 */
	private final Writer writer;

	public static enum TableFormat {
		XLSX, TSV, CSV;
	}

	/**
	 * Produce a TableWriter of the specified format.
	 */
	@SneakyThrows
	public static TableWriter create(OutputStream stream, TableFormat format) {
		TableWriter result = null;
		switch (format) {
			case TSV:
				result = DelimitedWriter.create(stream, DelimitedWriter.Delimiter.TAB);
				break;
			case CSV:
				result = DelimitedWriter.create(stream, DelimitedWriter.Delimiter.COMMA);
				break;
			case XLSX:
				result = new XlsxWriter(stream);
				break;
			default:
				break;
		}
		// A format with no case here leaves result null and fails here with NullPointerException.
		Preconditions.checkNotNull(result);
		return result;
	}

	protected TableWriter(Writer destination) {
		Preconditions.checkNotNull(destination);
		writer = new BufferedWriter(destination);
	}

	public abstract void endRecord() throws IOException;

	public abstract void writeField(String field) throws IOException;

	public abstract void writeLine(String line) throws IOException;

	/**
	 * An empty array still calls endRecord, so it yields an empty record.
	 */
	public void writeRecord(String... fields) throws IOException {
		if (fields == null)
			throw new IllegalArgumentException("null not allowed");

		for (String field : fields)
			writeField(field);

		endRecord();
	}

	protected final void writeRaw(String literal) throws IOException {
		writer.write(literal);
	}

	protected final void writeRawChar(int character) throws IOException {
		writer.write(character);
	}

	/**
	 * SneakyThrows rethrows the writer's IOException even though flush declares none.
	 */
	@Override
	@SneakyThrows
	public void flush() {
		writer.flush();
	}

	@Override
	public void close() throws IOException {
		writer.close();
	}
}
