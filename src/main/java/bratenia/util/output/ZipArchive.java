package bratenia.util.output;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * A zip file opened for reading, by path.
 */
public class ZipArchive extends ZipFile {

	private final Path path;

	public ZipArchive(Path path) throws IOException {
		super(path.toFile());
		this.path = path;
	}

	/**
	 * Finds an entry by its full name or, failing that, by the file name that ends its name.
	 * 
	 * @return the entry, or null if there is none
	 */
	public ZipEntry findEntry(String name) {
		// An exact match wins. Otherwise the first entry in archive order whose name ends with "/"
		// plus the name is used, so "a.xml" finds "conf/a.xml" but not "confa.xml".
		ZipEntry entry = getEntry(name);
		final Enumeration<? extends ZipEntry> entries = entries();
		while (entry == null && entries.hasMoreElements()) {
			final ZipEntry candidate = entries.nextElement();
			if (candidate.getName().endsWith("/" + name)) {
				entry = candidate;
			}
		}
		return entry;
	}

	/**
	 * @return a new stream over the entries of the archive, in file order; the caller closes it
	 */
	public ZipInputStream openZipStream() throws IOException {
		// The file is opened anew, apart from this ZipFile's own handle.
		return new ZipInputStream(new BufferedInputStream(Files.newInputStream(path)));
	}
}
