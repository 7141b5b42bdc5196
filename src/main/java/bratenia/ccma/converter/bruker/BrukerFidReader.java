/*
 * Reads a Bruker FID file into complex data points. From a path to a file whose base name is
 * "fid", it finds the acqus (or acqu) and info files in the same directory and passes them to the
 * base reader, whose acqusText supplies every acquisition parameter used here. getDataPoints pairs
 * the raw values from readData into complex points, limited by TD, and then applies
 * BrukerPhaseTables phase correction. getByteOrder tells the base reader how to decode the raw
 * bytes, and the import settings only decide whether a ReverseSpectrum effect is reported.
 */
package bratenia.ccma.converter.bruker;

import bratenia.ccma.converter.filetype.ProcessingOptionsPanel;
import bratenia.ccma.conversion.ConversionConditions;
import bratenia.ccma.effects.ReverseSpectrum;
import bratenia.math.ComplexNumber;
import bratenia.math.NumericUtils;
import bratenia.util.file.PathUtil;
import bratenia.util.log.Log;

import com.google.common.collect.Lists;

import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public final class BrukerFidReader extends AbstractBrukerReader {

	/**
	 * A path is accepted only when it names a non-directory fid file with an acqus or acqu file
	 * beside it; the info file is not required.
	 */
	public static final boolean isValidPath(final Path path) {
		final Path acqus = findAcqusFile(path);
		return acqus != null;
	}

	public static final ProcessingOptionsPanel createSettings() {
		return new BrukerFidPanel();
	}

	public BrukerFidReader(final Path path, final ConversionConditions settings) {
		super(findAcqusFile(path), findInfoFile(path));
		fidPath = path;
		importParams = settings;
	}

	@Override
	public double getSpectralWidth() {
		return super.getSpectralWidth();
	}

	@Override
	public ComplexNumber[] getDataPoints() {
		ComplexNumber[] points = null;
		final Double aqMod = findDouble("##$AQ_mod=", acqusText);
		// Only AQ_mod 1 and 3 are read; a missing value or any other mode logs an error and
		// returns null.
		if (aqMod != null && (aqMod == 1 || aqMod == 3)) {
			final double[] values = readData(fidPath);
			if (values != null && values.length > 0) {
				final Double td = findDouble("##$TD=", acqusText);
				// TD counts raw values, not complex points, and is ignored when missing, not
				// positive (NaN included) or larger than the data read; e.g. TD 1000 with 1200
				// values read gives 1000 values, or 500 complex pairs.
				final int numPoints = td == null || !(td > 0) || td > values.length ? values.length
						: td.intValue();
				// Consecutive values become real and imaginary parts with the imaginary sign
				// flipped; slots past the last full pair hold ComplexNumber.ZERO.
				points = new ComplexNumber[NumericUtils.nextPowerOfTwoInt(numPoints / 2)];
				for (int i = 0; i < points.length; i++) {
					points[i] = 2 * i + 1 < numPoints ? new ComplexNumber(values[2 * i],
							-values[2 * i + 1]) : ComplexNumber.ZERO;
				}

				BrukerPhaseTables.correctPhase(points, findDouble("##$AQ_mod=", acqusText),
						findDouble("##$DIGMOD=", acqusText), findDouble("##$DQDMODE=", acqusText),
						findDouble("##$GRPDLY=", acqusText), findDouble("##$DECIM=", acqusText),
						findDouble("##$DSPFVS=", acqusText));
			}
		} else {
			// other acquisition modes are not handled
			Log.log("ERROR: unsupported acquisition mode: " + aqMod);
			assert (points == null);
		}

		return points;
	}

	@Override
	public boolean isComplex() {
		return true;
	}

	@Override
	public List getParameters() {
		final List parms = Lists.newArrayList();
		if (isReverseImport()) {
			parms.add(new ReverseSpectrum());
		}
		return parms;
	}

	@Override
	protected ByteOrder getByteOrder() {
		final String bytOrd = findValue("##$BYTORDA=", acqusText);
		ByteOrder byteOrder = null;
		if (bytOrd != null) {
			final String trimmedBytOrd = bytOrd.trim();
			// "big" or "1" gives big-endian, "little", "2" or "0" little-endian, with the words
			// matched ignoring case; any other text or a missing key returns null.
			if ("big".equalsIgnoreCase(trimmedBytOrd) || "1".equals(trimmedBytOrd)) {
				byteOrder = ByteOrder.BIG_ENDIAN;
			}
			if ("little".equalsIgnoreCase(trimmedBytOrd) || "2".equals(trimmedBytOrd)
					|| "0".equals(trimmedBytOrd)) {
				byteOrder = ByteOrder.LITTLE_ENDIAN;
			}
		}
		return byteOrder;
	}

	private static Path findAcqusFile(final Path path) {
		Path acqus = null;
		// acqus is preferred, and acqu is used only when acqus does not exist.
		if (isFidFile(path)) {
			final Path parent = path.toAbsolutePath().getParent();
			if (parent != null) {
				acqus = parent.resolve("acqus");
				if (!Files.exists(acqus)) {
					acqus = parent.resolve("acqu");
					if (!Files.exists(acqus)) {
						acqus = null;
					}
				}
			}
		}
		return acqus;
	}

	private static Path findInfoFile(final Path path) {
		Path info = null;
		if (isFidFile(path)) {
			final Path parent = path.toAbsolutePath().getParent();
			if (parent != null) {
				info = parent.resolve("info");
				if (!Files.exists(info)) {
					info = null;
				}
			}
		}
		return info;
	}

	private static boolean isFidFile(final Path path) {
		return path != null && !Files.isDirectory(path)
				&& PathUtil.getBaseName(path).toString().toLowerCase().equals("fid");
	}

	private boolean isReverseImport() {
		final String prop = (String) importParams.getExtras().get(
				"bruker.fid.data.import.reverse");
		boolean reverseImport = false;
		if (prop != null) {
			// Boolean.valueOf is true only for "true" ignoring case, so any other text leaves the
			// spectrum unreversed.
			reverseImport = Boolean.valueOf(prop);
		}
		return reverseImport;
	}

	private final ConversionConditions importParams;
	private final Path fidPath;

}
