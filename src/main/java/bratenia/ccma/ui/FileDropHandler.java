package bratenia.ccma.ui;

import bratenia.util.log.Log;

import com.google.common.collect.Lists;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * Handler for file list drag and drop, accepting file list flavors or the end-line delimited URI list format.
 */
public abstract class FileDropHandler extends TransferHandler {
	/** Accepts file lists or URI lists. */
	@Override
	public boolean canImport(TransferSupport support) {
		// Disabled components reject every drop, whatever flavors are offered.
		final Component component = support.getComponent();
		final DataFlavor[] flavors = support.getDataFlavors();
		boolean can = false;

		if (component.isEnabled()) {

			// A file list ends the scan at once; a URI list sets the flag but the scan keeps going
			// in case a file list follows.
			for (DataFlavor flavor : flavors) {

				// If it's a file list, we are done
				if (flavor.isFlavorJavaFileListType()) {
					can = true;
					break;
				}

				// Otherwise try to import as a URI list
				else if (flavor.isMimeTypeEqual("text/uri-list")) {
					can = true;
				}

			}

		}

		return can;
	}

	/**
	 * Do not use this version.
	 */
	@Override
	public final boolean canImport(JComponent unused1, DataFlavor[] unused2) {
		// Sealed to false so only the TransferSupport versions decide imports.
		return false;
	}

	/**
	 * Called when a drop occurs. Starts file handling if possible.
	 */
	@Override
	public boolean importData(TransferSupport support) {
		boolean imported = false;
		DataFlavor[] flavors = support.getDataFlavors();

		if (canImport(support)) {

			// Select the most-likely flavor
			DataFlavor flavor = null;

			// The Java file list flavor always wins; otherwise the first URI list flavor found is
			// used.
			for (DataFlavor current : flavors) {

				if (current.equals(DataFlavor.javaFileListFlavor)) {
					flavor = DataFlavor.javaFileListFlavor;
				} else if (flavor == null && current.isMimeTypeEqual("text/uri-list")) {
					flavor = current;
				}

			}

			try {

				// canImport just returned true, so one of the two flavors was found.
				assert flavor != null;
				List<Path> paths;

				// Get URI list or Path list
				if (flavor.isMimeTypeEqual("text/uri-list")) {
					paths = parseUriList(support.getTransferable().getTransferData(flavor));
				}

				else if (flavor.equals(DataFlavor.javaFileListFlavor)) {
					List<File> fileList = (List) support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
					paths = new ArrayList<Path>(fileList.size());
					for (File file : fileList) {
						paths.add(file.toPath());
					}
				}

				else {
					throw new UnsupportedFlavorException(flavor);
				}

				// then hand over to subclass.
				if (paths != null && !paths.isEmpty()) {
					imported = importFiles(paths);
				}

			} catch (UnsupportedFlavorException ex) {
				Log.logWithCause("WARNING: cannot import the requested flavor", ex);
			} catch (IOException ex) {
				Log.logWithCause("WARNING: transfer data not available", ex);
			}

		}

		return imported;
	}

	/**
	 * Do not use this version.
	 */
	@Override
	public final boolean importData(JComponent unused1, Transferable unused2) {
		// Sealed to false so only the TransferSupport versions handle drops.
		return false;
	}

	/**
	 * Implement this method to handle the drag/drop.
	 * 
	 * @param files
	 *            a non-null, nonempty list of dropped file paths.
	 * @return true if the files were imported, false if not.
	 */
	protected abstract boolean importFiles(List files);

	/**
	 * Parses a URI list from either a string or a reader.
	 * 
	 * @param data
	 *            as supplied by TransferSupport.getTransferData()
	 * @return a list of paths for the file URIs in the list, or null if the list could not be parsed.
	 */
	private final List parseUriList(Object data) {
		List<Path> list = Lists.newArrayList();
		boolean success = true;
		String string = null;

		// Points to a character array holding text
		if (data instanceof InputStreamReader) {
			InputStreamReader reader = ((InputStreamReader) data);
			// Reads one character per call until end of stream.
			final char[] chars = new char[1];
			StringBuffer text = new StringBuffer();

			try {
				int ret = reader.read(chars);

				while (ret != -1) {
					text.append(chars);
					ret = reader.read(chars);
				}

				string = text.toString();

			} catch (IOException ex) {
				success = false;
			}

		}

		else if (data instanceof String) {
			string = (String) data;
		} else {
			success = false;
			Log.log("WARNING: unsupported uri-list type " + data.getClass().getName());
		}

		if (success) {
			// Splitting on CR and LF alone drops empty lines, so CRLF line endings yield no empty
			// tokens.
			StringTokenizer st = new StringTokenizer(string, "\r\n");

			while (st.hasMoreTokens() && success) {
				String line = st.nextToken();

				// Lines starting with '#' are comments
				if (!line.startsWith("#")) {

					try {
						// Non-file URIs are skipped; they do not fail the list.
						String filtered = filterFileUri(line);

						if (filtered != null) {
							list.add(Paths.get(new URI(filtered)));
						}

					} catch (URISyntaxException | IllegalArgumentException ex) {
						// One bad file URI rejects the whole drop, not just that line.
						success = false;
					}

				}

			}

		}

		// Any failure returns null, never a partial list.
		if (!success) {
			list.clear();
			list = null;
		}

		return list;
	}

	/**
	 * Filters a URI before adding to the file list.
	 * 
	 * @param uri
	 *            to be filtered. Must not be null
	 * @return the URI, or null if it is not a file URI
	 */
	private final String filterFileUri(String uri) {
		String filtered = null;

		// We only want file URIs
		if (uri.toLowerCase().startsWith("file:")) {
			filtered = uri;
		}

		return filtered;
	}

}
