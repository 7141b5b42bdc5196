package bratenia.ccma.ui;

import bratenia.ccma.desktop.IconLoader;
import bratenia.util.Strings;
import bratenia.util.file.PathUtil;

import com.google.common.base.Preconditions;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;

import javax.swing.ImageIcon;

/**
 * Declaration order matters: detect returns the first constant whose extension matches.
 */
public enum FileType {

	CNX(".cnx", IconLoader.loadIcon("/graphics/icons/filechooser/16x16/cnxfile.png")),

	XCPD(".xcpd", IconLoader.loadIcon("/graphics/icons/filechooser/16x16/xcpdfile.png")),

	XSS(".xss", IconLoader.loadIcon("/graphics/icons/filechooser/16x16/xssfile.png")),

	PACK(".pack", IconLoader.loadIcon("/graphics/icons/filechooser/16x16/packfile.png")),

	CCA(".cca", IconLoader.loadIcon("/graphics/icons/filechooser/16x16/xcpdfile.png")),

	CNXLIC(".cnxlic"),
	
	CNXLIB(".cnxlib"),

	XMC(".xmc"),

	XML(".xml"),

	SVG(".svg"),

	ZIP(".zip"),

	CSV(".csv"),

	TSV(".tsv"),

	TXT(".txt"),

	GIF(".gif"),

	PNG(".png"),

	JPG(".jpg"),

	/**
	 * Has no extension; detect checks it only after every other typed constant has failed to
	 * match.
	 */
	CONVERTIBLE("", IconLoader.loadIcon("/graphics/icons/filechooser/16x16/convertiblefile.png")),

	XLSX(".xlsx"),

	/**
	 * Its empty extension makes it match any path, so detect leaves it out of the loop and uses it
	 * only as the default.
	 */
	UNKNOWN("");

	private final String extension;

	private final ImageIcon icon;

	private FileType(String extension, ImageIcon icon) {
		Preconditions.checkNotNull(extension);
		this.extension = extension;
		this.icon = icon;
	}

	private FileType(String extension) {
		this(extension, null);
	}

	/**
	 * Returns the type of a file.
	 * 
	 * If the path isn't a regular file or is hidden, UNKNOWN is returned.
	 * 
	 * @param path
	 *            The file to determine the type of.
	 * @return The type of the file, or UNKNOWN if no type matches. Doesn't
	 *         return null.
	 */
	public static FileType detect(Path path) {
		FileType result = UNKNOWN;
		boolean isFile = Files.isRegularFile(path);
		if (isFile && !PathUtil.isHidden(path)) {
			// CONVERTIBLE and UNKNOWN are left out because matches treats a blank extension
			// specially; both are handled after the loop.
			for (FileType ft : EnumSet.complementOf(EnumSet.of(CONVERTIBLE, UNKNOWN))) {
				if (ft.matches(path)) {
					result = ft;
					break;
				}
			}

			// Converter recognition is tried only when no extension matched, so an extension match
			// takes precedence.
			if (result == UNKNOWN && CONVERTIBLE.matches(path)) {
				result = CONVERTIBLE;
			}
		}
		return result;
	}

	/**
	 * Returns the extension that a FileType applies to files of that type.
	 * 
	 * @return The extension for the FileType. Doesn't return null, but may
	 *         return the empty string for UNKNOWN.
	 */
	public String getExtension() {
		return extension;
	}

	/**
	 * The default icon for files of this type. Not all constants have a default
	 * icon. Client code may need to provide its own if this method answers
	 * null.
	 * 
	 * @return The icon used for files of this type. May or may not return null
	 *         in case no default icon was provided in the range of constants.
	 */
	public ImageIcon getIcon() {
		return icon;
	}

	/**
	 * Answers whether the path has this type's extension. Of the types without
	 * one, CONVERTIBLE matches paths the converter recognizes and UNKNOWN
	 * matches any path.
	 */
	public boolean matches(Path path) {
		// With no extension, only CONVERTIBLE (for paths the converter recognises) and UNKNOWN
		// (always) can match.
		if (Strings.isBlank(extension)) {
			return (bratenia.ccma.converter.filetype.FileType.isRecognized(path) && this == CONVERTIBLE)
					|| this == UNKNOWN;
		}
		return PathUtil.hasExtension(path, extension);
	}

}
