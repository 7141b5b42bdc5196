package bratenia.ccma.ui;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.swing.chooser.ConfirmingFileChooser;
import bratenia.ccma.swing.chooser.PatternFileFilter;
import bratenia.ccma.swing.chooser.RememberedDirectory;
import bratenia.util.GuiUtils;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.file.PathUtil;

import com.google.common.collect.Maps;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.nio.file.InvalidPathException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileView;
import javax.swing.plaf.FileChooserUI;
import javax.swing.plaf.basic.BasicFileChooserUI;

/**
 * A specialized file chooser with defined extensions and icons that can change
 * its choice of extensions while open: useful for file-type selection in export
 * dialog
 */
public class FileChooser extends ConfirmingFileChooser {

	/**
	 * Returns a file chooser for importing files.
	 * 
	 * @return The import file chooser. Doesn't return null.
	 */
	public static final FileChooser openFileChooser(RememberedDirectory rememberedFile) {
		// Must be called on the graphics thread, like every factory here.
		GraphicsThreads.checkGraphicsThread(true);
		FileChooser result = new FileChooser(rememberedFile);
		result.setDialogType(JFileChooser.OPEN_DIALOG);
		result.setDialogTitle(CommonMessages.iFileChooserOpenFileChooserTitle$);
		result.setFileSelectionMode(JFileChooser.FILES_ONLY);
		result.setAcceptAllFileFilterUsed(true);
		return result;
	}

	/**
	 * Returns a file chooser for exporting files.
	 * 
	 * @return The export file chooser. Doesn't return null.
	 */
	public static final FileChooser saveFileChooser(RememberedDirectory rememberedFile) {
		GraphicsThreads.checkGraphicsThread(true);
		final FileChooser result = new FileChooser(rememberedFile);
		result.setDialogType(JFileChooser.SAVE_DIALOG);
		result.setDialogTitle(CommonMessages.iFileChooserSaveFileChooserTitle$);
		result.setFileSelectionMode(JFileChooser.FILES_ONLY);
		result.setAcceptAllFileFilterUsed(true);

		// Runs whenever the user picks another filter, so the typed name's extension follows the
		// chosen file type.
		result.addPropertyChangeListener(JFileChooser.FILE_FILTER_CHANGED_PROPERTY, new PropertyChangeListener() {
			// We have a file-save dialog. It needs to know the type of file
			// to save. That has appropriate association with file name.
			public void propertyChange(PropertyChangeEvent evt) {

				FileFilter newFilter = result.getFileFilter();

				// Only pattern filters carry an extension to apply; the accept-all filter leaves
				// the typed name untouched.
				if (newFilter instanceof PatternFileFilter) {
					PatternFileFilter filter = (PatternFileFilter) newFilter;
					FileChooserUI ui = result.getUI();
					// The typed text is only reachable through the basic UI; under any other look
					// and feel the name is left as typed.
					if (ui instanceof BasicFileChooserUI) {
						BasicFileChooserUI bfcUi = (BasicFileChooserUI) ui;
						String navText = bfcUi.getFileName();
						// Gathers the first pattern of every choosable pattern filter, so that any
						// of those extensions can be recognised and replaced.
						List<String> exts = new ArrayList<String>();
						for (FileFilter ff : result.getChoosableFileFilters()) {
							if (ff instanceof PatternFileFilter) {
								PatternFileFilter patternFilter = (PatternFileFilter) ff;
								exts.add(patternFilter.firstPattern());
							}
						}

						// swap the typed name's extension for the selected filter's
						String newText = PathUtil.changeExtension(navText, filter.firstPattern(),
								exts.toArray(new String[0]));
						// Setting the name only when it changed avoids needless UI updates and
						// caret moves.
						if (!GuiUtils.safeEquals(navText, newText)) {
							bfcUi.setFileName(newText);
						}
					}
				}
			}
		});
		return result;
	}

	/**
	 * Returns a file chooser for selecting directories.
	 * 
	 * @return The directory file chooser. Doesn't return null.
	 */
	public static final FileChooser directoryChooser(RememberedDirectory rememberedFile) {
		GraphicsThreads.checkGraphicsThread(true);
		FileChooser result = new FileChooser(rememberedFile);
		result.setDialogType(JFileChooser.OPEN_DIALOG);
		result.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		// Directory selection offers no accept-all entry, since file filters don't apply to
		// folders.
		result.setAcceptAllFileFilterUsed(false);
		result.setDialogTitle(CommonMessages.iFileChooserDirChooserTitle$);
		result.setApproveButtonText(CommonMessages.iFileChooserDirChooserOKButtonText$);
		result.setApproveButtonToolTipText(CommonMessages.iFileChooserDirChooserToolTip$);
		return result;
	}

	public static final PatternFileFilter cnxFilter = new PatternFileFilter(CommonMessages.fileFilterCNX$,
			FileType.CNX.getExtension());

	public static final PatternFileFilter csvFilter = new PatternFileFilter(CommonMessages.fileFilterCSV$,
			FileType.CSV.getExtension());

	public static final PatternFileFilter tsvFilter = new PatternFileFilter(CommonMessages.fileFilterTSV$,
			FileType.TSV.getExtension());

	public static final PatternFileFilter xlsxFilter = new PatternFileFilter(CommonMessages.fileFilterXLSX$,
			FileType.XLSX.getExtension());

	public static final PatternFileFilter xssFilter = new PatternFileFilter(CommonMessages.fileFilterXSS$,
			FileType.XSS.getExtension());

	public static final PatternFileFilter cnxLicFilter = new PatternFileFilter(CommonMessages.fileFilterCNXLIC$,
			FileType.CNXLIC.getExtension());

	public static final PatternFileFilter xmcFilter = new PatternFileFilter(CommonMessages.fileFilterXMC$,
			FileType.XMC.getExtension());

	public static final PatternFileFilter xcpdFilter = new PatternFileFilter(CommonMessages.fileFilterXCPD$,
			FileType.XCPD.getExtension());

	public static final PatternFileFilter packFilter = new PatternFileFilter(CommonMessages.fileFilterPACK$,
			FileType.PACK.getExtension());

	protected FileChooser(RememberedDirectory rememberedFile) {
		super(null, rememberedFile);
		GraphicsThreads.checkGraphicsThread(true);
		// spectrumDataFilter and convertibleFilter depend on this file view; replacing it makes them
		// throw.
		setFileView(new TypeFileView());
	}

	/**
	 * Returns a filter for spectrum data files, including CNX files.
	 * 
	 * @pre this chooser still uses its own file view.
	 * @return The spectrum data file filter. Doesn't return null.
	 * @throws IllegalStateException if the file view has been replaced.
	 */
	public final PatternFileFilter spectrumDataFilter() {
		FileView fileView = getFileView();
		if (fileView instanceof TypeFileView) {
			TypeFileView typeFileView = (TypeFileView) fileView;

			assert typeFileView != null;
			// Spectrum data includes the CNX extension; the convertible filter passes false and
			// leaves it out.
			return new FormatFileFilter(typeFileView, CommonMessages.fileFilterSpectrumData$, true);
		}
		throw new IllegalStateException("cannot use this filter with " + "an IFileChooser that doesn't have an "
				+ "OddjobFileView");
	}

	/**
	 * Returns a filter of file types we would like to convert.
	 * 
	 * @pre this chooser still uses its own file view.
	 * @return The convertible file filter. Doesn't return null.
	 * @throws IllegalStateException if the file view has been replaced.
	 */
	public final PatternFileFilter convertibleFilter() {
		FileView fileView = getFileView();
		if (fileView instanceof TypeFileView) {
			TypeFileView typeFileView = (TypeFileView) fileView;

			assert typeFileView != null;
			return new FormatFileFilter(typeFileView, CommonMessages.fileFilterConvertible$, false);
		}
		throw new IllegalStateException("cannot use this filter with " + "an IFileChooser that doesn't have an "
				+ "OddjobFileView");
	}

	/**
	 * Caches the detected type per file so repeated icon lookups don't probe the disk again. The
	 * cache is never cleared, so a file whose type changes keeps its first answer while this view
	 * lives.
	 */
	private static final class TypeFileView extends FileView {

		// detected types, cached per file
		private final Map typeCache = Maps.newHashMap();

		public String getDescription(File f) {
			return super.getDescription(f);
		}

		private FileType detectType(File f) {
			// A miss means detection hasn't run yet; detect never returns null, so each file is
			// probed only once.
			FileType ft = (FileType) typeCache.get(f);
			if (ft == null) {
				try {
					// Paths the platform can't represent are stored as UNKNOWN, so they aren't
					// tried again.
					ft = FileType.detect(f.toPath());
				} catch (InvalidPathException ipe) {
					ft = FileType.UNKNOWN;
				}
				typeCache.put(f, ft);
			}
			return ft;
		}

		public Icon getIcon(File f) {
			FileType fileType = detectType(f);
			return fileType.getIcon();
		}

		public String getName(File f) {
			return super.getName(f);
		}

		public String getTypeDescription(File f) {
			return super.getTypeDescription(f);
		}

	}

	/**
	 * Accepts files by extension, and also files the converter recognises whatever their name.
	 */
	private static final class FormatFileFilter extends PatternFileFilter {

		private final TypeFileView fileView;

		public FormatFileFilter(TypeFileView fv, String description, boolean cnx) {
			super(description, extensionsFor(cnx));
			fileView = fv;
		}

		@Override
		public boolean accept(File f) {
			// Falls back to content-based detection only when no extension matches.
			return super.accept(f) || fileView.detectType(f) == FileType.CONVERTIBLE;
		}

		@Override
		protected String joinPatterns() {
			// Puts extra labels ahead of the extension patterns in the text shown to the user.
			StringBuffer result = new StringBuffer();
			result.append("fid" + " ");

			result.append("phasefile" + " ");

			result.append("1r" + " ");
			result.append(super.joinPatterns());
			return result.toString();
		}

		/**
		 * Builds the extension list; the CNX extension is added only for the spectrum data filter.
		 */
		private static String[] extensionsFor(boolean isCnx) {
			List<String> contents = new ArrayList<String>();
			contents.add(".jdf");
			contents.add(".jdx");
			contents.add(".jcm");
			contents.add(".dx");
			contents.add(".dx1");
			contents.add(".fid");
			contents.add(".ft2");
			if (isCnx) {
				contents.add(FileType.CNX.getExtension());
			}
			return contents.toArray(new String[0]);
		}

	}

}
