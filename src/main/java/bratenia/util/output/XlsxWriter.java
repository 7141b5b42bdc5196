package bratenia.util.output;

import bratenia.util.Strings;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import lombok.SneakyThrows;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * @see DelimitedWriter
 * 
 */
public final class XlsxWriter extends TableWriter {
	private final SXSSFWorkbook workbook;
	private final OutputStream stream;

	/**
	 * Prepare a new Excel XLSX writer. Characters are encoded into bytes using
	 * the UTF-8 character encoding.
	 * 
	 * @param stream a charstream to be written to
	 * @exception UnsupportedEncodingException if UTF-8 is not supported
	 */
	public XlsxWriter(OutputStream stream) throws UnsupportedEncodingException {
		super(new OutputStreamWriter(stream, StandardCharsets.UTF_8.name()));
		this.stream = stream;

		// Keeps at most 20 rows in memory; older rows are flushed to temporary storage, so earlier
		// rows cannot be revisited once 20 newer ones exist.
		workbook = new SXSSFWorkbook(20);
		Sheet sheet = workbook.createSheet();
		// Row 0 is created up front so writeField always finds a current row, even before any
		// endRecord call.
		sheet.createRow(0);
	}

	@Override
	public void endRecord() {
		Sheet sheet = workbook.getSheetAt(0);
		sheet.createRow(sheet.getLastRowNum() + 1);
	}

	@Override
	public void writeField(String value) {
		Sheet sheet = workbook.getSheetAt(0);
		Row row = sheet.getRow(sheet.getLastRowNum());
		// An empty row reports -1 as its last cell number, so the first cell goes in column 0;
		// otherwise the next free column follows the last one.
		Cell cell = row.createCell(row.getLastCellNum() == -1 ? 0 : (int) row
			.getLastCellNum());
		if (!Strings.isBlank(value)) {
			try {
				// Text that parses as a double is stored as a numeric cell; anything else, such as
				// "abc", stays a string. Blank values leave the cell empty.
				cell.setCellValue(Double.parseDouble(value));
			} catch (Exception ex) {
				cell.setCellValue(value);
			}
		}
	}

	@Override
	public void writeLine(String value) {
		Sheet sheet = workbook.getSheetAt(0);
		Row row = sheet.getRow(sheet.getLastRowNum());
		// Starts a fresh row only if the current one already has cells, so a line never shares a
		// row with earlier fields.
		if (row.getLastCellNum() != -1) {
			endRecord();
		}
		writeField(value);
		endRecord();
	}

	@Override
	@SneakyThrows
	public void flush() {
		// Only the inherited character writer is flushed; it never receives the sheet data, which
		// goes to the raw stream once, on close.
		super.flush();
	}

	@Override
	public void close() throws IOException {
		try {
			workbook.write(stream);
		} finally {
			workbook.dispose();
		}
		super.close();
	}

}
