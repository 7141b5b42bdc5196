package bratenia.ccma.jeol;

import bratenia.ccma.conversion.ConverterMessages;
import bratenia.ccma.desktop.FidTransforms;
import bratenia.ccma.desktop.PeakUtils;
import bratenia.ccma.converter.filetype.FileType;
import bratenia.ccma.converter.filetype.ProcessingOptionsPanel;
import bratenia.ccma.converter.filetype.SpectrumFile;
import bratenia.ccma.effects.Phasing;
import bratenia.math.ComplexNumber;
import bratenia.math.NumericUtils;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.file.PathUtil;
import bratenia.util.log.Log;
import bratenia.util.range.DoubleRange;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

/**
 * A holder for one spectrum in a JEOL file
 */
public final class JeolData extends SpectrumFile {

	/**
	 * If true, data is FID, otherwise processed
	 */
	private boolean isFid = true;
	
	/**
	 * The creation date for this spectrum
	 */
	private long timestamp = -1L;
	
	/**
	 * A spectrum with real and imaginary components
	 */
	private ComplexNumber[] data = null;
	
	/**
	 * The relaxation delay
	 */
	private double delay = -1.0;
	
	/**
	 * The frequency at which the spectrum was acquired
	 */
	private double frequency = -1.0;
	
	/**
	 * The number of scans
	 */
	private int transients = -1;
	
	/**
	 * The experiment name
	 */
	private String experiment = JeolData.PLACEHOLDER_TEXT;
	
	/**
	 * The sweep width
	 */
	private double increment = -1.0;
	
	/**
	 * The temperature
	 */
	private double temperature = -1.0;
	
	/**
	 * The spectrum description
	 */
	private String description = "";
	
	/**
	 * If true, the data was digitally filtered
	 */
	private boolean filtered = false;
	
	/*
	 * Digital filter parameters
	 */
	
	/**
	 * ORDERS parameter
	 */
	private int[] orders = null;
	
	/**
	 * FACTORS parameter
	 */
	private int[] filters = null;
	
	/**
	 * The DIGITAL_FILTER_STATUS parameter
	 */
	private String filterStatus = null;
	
	/**
	 * The reference point derived from the axis shift, or Double.MAX_VALUE if there is none
	 */
	private double referencePoint = Double.MAX_VALUE;
	
	/**
	 * Create a JeolData object by reading from a given Path
	 * @param filePath the path to read
	 */
	public JeolData(final Path filePath) {

		Preconditions.checkNotNull(filePath);
		
		final JeolReader reader = new JeolReader();
		
		try (FileChannel channel = FileChannel.open(filePath, StandardOpenOption.READ)) {
			
			final JeolFileHeader header = reader.readHeader(channel);
			
			if (null != header) {
				
				final BlockHeader dataBlock = reader.readBlockHeader(channel, header);
				
				if (null != dataBlock) {

					loadSpectrum(channel, header, dataBlock);
				}
			}
			
		} catch (IOException e) {
			// A read failure is only logged, so the object still exists with data left null and
			// the other fields at their defaults.
			Log.logWithCause("ERROR: JEOLData creation", e);
		}
	}
	
	/**
	 * Check if a Path points to a JDF file.  This test is just for nullness, file existence and the
	 * filename extension.
	 * @param path the Path to test
	 * @return true if this file may be a JDF file, false otherwise
	 */
	public static final boolean isJdfFile(Path path) {
		
		boolean isJdf = false;
		
		// The extension is matched exactly as ".jdf", so any other case is rejected.
		if (null != path && Files.exists(path) && !Files.isDirectory(path) && PathUtil.getExtension(path).equals(".jdf")) {
			
			isJdf = true;
		}
		return isJdf;
	}


	/**
	 * Create a new object that is a FID reader.
	 * 
	 * @return the new object
	 */
	public static final ProcessingOptionsPanel newFidReader() {
		
		return new JeolFidTask();
	}

	/**
	 * Create a new object that is a spectrum reader.
	 * 
	 * @return the new object
	 */
	public static final ProcessingOptionsPanel newProcReader() {

		return new JeolProcessedTask();
	}

	/**
	 * Try to determine the format type of a given file
	 * @param path the path to a JEOL file to test
	 * @return the type of entity contained in the file
	 */
	public static final FileType detectFormat(Path path) {

		GraphicsThreads.checkGraphicsThread(false);

		final JeolReader reader = new JeolReader();
		FileType type = null;
 
		try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ)) {

			final JeolFileHeader header = reader.readHeader(channel);

			if (null != header) {
				
				final int watchAxis = findSuitableAxis(header);
				
				// The first axis with a seconds unit marks the file as a FID; Hz or ppm marks it
				// as processed. Any other result leaves the type null.
				if (watchAxis != -1) {
				
					final JeolUnit watchUnit = header.getUnit(watchAxis);
					
					if (null != watchUnit) {
						
						// Unit codes: 28 = seconds, 13 = hertz, 26 = ppm
						if (watchUnit.getBaseUnit() == 28) {
							
							type = FileType.JEOL_FID;
							
						} else if (watchUnit.getBaseUnit() == 13) {
							
							type = FileType.JEOL_PROC;
							
						} else if (watchUnit.getBaseUnit() == 26) {
							
							type = FileType.JEOL_PROC;
						}
					}
				}
			}
			
		} catch(IOException e) {
			
			Log.logWithCause("JEOL header problem", e);
		}

		return type;
	}
	
	/**
	 * Find the first active axis whose unit and type can be imported.
	 * @param header the file header
	 * @return the axis index, or -1 if there is none
	 */
	private final static int findSuitableAxis(JeolFileHeader header) {
		
		int watchAxis = -1;
		
		final int[] dimensionSizes = header.getDimensionSizes();
		assert(null != dimensionSizes);
		
		int axisIndex = 0;
		// Axes are scanned in index order, but the active flag is read at index 7 - axisIndex, so
		// flags and sizes run in opposite order. The axis used is dimensionSizes[axisIndex] - 1,
		// not axisIndex itself.
		while (axisIndex < 8 && watchAxis == -1) {
			
			if (header.isDimensionActive(7 - axisIndex)) {
				
				final int check = dimensionSizes[axisIndex] - 1;
				
				final AxisType axisType = header.getDimensionType(check);
				final JeolUnit unit = header.getUnit(check);
				
				// Unit codes: 28 = seconds, 13 = hertz, 26 = ppm
				if (28 == unit.getBaseUnit()) {
				
					if (AxisType.COMPLEX == axisType) {
						watchAxis = check;
					} else {
						Log.log("Unsupported axis type " + axisType);
					}
					
				} else if (13 == unit.getBaseUnit()) {
					
					if (AxisType.REAL == axisType || AxisType.COMPLEX == axisType) {
						watchAxis = check;
					} else {
						Log.log("Unsupported axis type " + axisType);
					}
					
				} else if (26 == unit.getBaseUnit()) {
					
					if (AxisType.REAL == axisType || AxisType.COMPLEX == axisType) {
						watchAxis = check;
					} else {
						Log.log("Unsupported axis type " + axisType);
					}
				}
			}
			
			axisIndex++;
		}
		
		return watchAxis;
	}


	@Override
	public long getTimestamp() {
		
		return timestamp;
	}

	@Override
	public ComplexNumber[] getDataPoints() {
		
		return data;
	}

	@Override
	public double getFirstDelay() {
		
		return delay;
	}

	@Override
	public List getParameters() {
		
		return new ArrayList();
	}

	@Override
	public double getMagnetFrequency() {
		
		return frequency;
	}

	@Override
	public int getTransientCount() {
		
		return transients;
	}
	
	@Override
	public String getPulseSequence() {
		
		return experiment;
	}
	
	@Override
	public double getSpectralWidth() {
		
		return increment;
	}
	
	@Override
	public String getTitle() {
			
		// An empty description falls back to the default JEOL title.
		if (description.length() == 0) {
			
			return ConverterMessages.jeolDataDefaultDescription$;
			
		} else {
			
			return description;
		}
	}
	
	@Override
	public double getZeroHzRatio() {
		
		/*
		 * If the data has a reference point, it is returned here; otherwise Double.MAX_VALUE.
		 */
		return referencePoint;
	}
	
	@Override
	public double getTemperature() {
		
		return temperature;
	}

	@Override
	public boolean isComplex() {
		
		return isFid;
	}

	/**
	 * Try to load a spectrum out of an open file.  If successful, then data will contain the spectrum.
	 * @param channel the input to read from
	 * @param fileHeader the file header
	 * @param dataBlock the data block header
	 * @return true if successful, false otherwise
	 */
	private final boolean loadSpectrum(
			FileChannel channel, 
			JeolFileHeader fileHeader, 
			BlockHeader dataBlock) {
		
		boolean dataGood = true;
		
		if (!fileHeader.isJeolMagic()) {
			
			dataGood = false;
		}
		
		if (fileHeader.getDataType() != DataType.ONE_D) {
			
			Log.log("Does not contain 1D data");
			
			dataGood = false;
		}
		
		if (dataGood) {
			
			if (fileHeader.getDataFormat() != DataFormat.BIT32 
					&& fileHeader.getDataFormat() != DataFormat.BIT64) {
				
				Log.log("Does not contain 32 or 64 bit data");
				
				dataGood = false;
				
			} else {
				
				Log.log("Data type is " + fileHeader.getDataFormat());
			}
		}
		
		if (dataGood) {
			
			final int watchAxis = findSuitableAxis(fileHeader);
			
			if (watchAxis == -1) {
				
				Log.log("Can't find suitable axis.");
				dataGood = false;
			}
				
			if (dataGood) {
				
				frequency = fileHeader.getDimensionRange(watchAxis);
			}
			
			if (dataGood) {
				
				timestamp = fileHeader.getDate().getTime();
			}
			
			if (dataGood) {
				
				final JeolUnit unit = fileHeader.getUnit(watchAxis);
				
				// Unit codes: 28 = seconds, 13 = hertz, 26 = ppm
				if (unit.getBaseUnit() == 28) {
					
					Log.log("File contains FID data.");
					isFid = true;
				
				} else if (unit.getBaseUnit() == 13) {
					
					Log.log("File contains processed data (Hz).");
					isFid = false;
					
				} else if (unit.getBaseUnit() == 26) {
					
					Log.log("File contains processed data (ppm).");
					isFid = false;
					
				} else {
					
					Log.log("Can't import axis units " + unit);
					dataGood = false;
				}
			}
			
			if (dataGood) {
				
				increment = computeIncrement(fileHeader, watchAxis);
				
				// computeIncrement returns -1.0 for unsupported range codes, units and axis types,
				// so that value is used as the failure signal.
				if (increment == -1.0) {

					dataGood = false;
				}
			}
			
			if (dataGood) {
				
				final double referenceShift = fileHeader.getDimensionShift(watchAxis);
				final DoubleRange interval = new DoubleRange(-0.5, 0.5);
				
				// Only a nonzero shift within [-0.5, 0.5] is kept, mapped into [0, 1]. Example:
				// -0.2 becomes 0.3. Otherwise the reference point stays at Double.MAX_VALUE.
				if (referenceShift != 0.0 && interval.contains(referenceShift)) {
					
					referencePoint = referenceShift + 0.5;
				}
			}
	
			if (dataGood) {
				
				data = readFidData(channel, fileHeader, watchAxis);
				
				if (data == null) {
					
					dataGood = false;
				}
			}
		}
		
		if (dataGood) {
			
			readParameters(channel, fileHeader, dataBlock);
		}
		
		// This runs even when earlier checks failed; if data was read but a later step nulled it,
		// the result is still false.
		if (data == null) {
			
			dataGood = false;
			
		} else {
		
			final int size = data.length;
			
			// Zero filling pads with ComplexNumber.ZERO. Example: 1000 points become 1024, with
			// the last 24 set to zero.
			if (!NumericUtils.isPowerOfTwo(size)) {
				
				final int newSize = NumericUtils.nextPowerOfTwoInt(size);
				
				final ComplexNumber[] replacement = new ComplexNumber[newSize];
				
				for (int i = 0; i < newSize; i++) {
					
					if (i < size) {
						replacement[i] = data[i];
						
					} else {
						replacement[i] = ComplexNumber.ZERO;
					}
				}
				
				data = replacement;
				
				Log.log("Zero-filling JEOL FID from " + size + " to " + newSize);
			}
		}
		
		return dataGood;
	}

	/**
	 * Read all the parameters.
	 * @param channel the input stream to read from
	 * @param fileHeader the file header to use
	 * @param dataHeader the data block header to use
	 */
	private final void readParameters(
			FileChannel channel, 
			JeolFileHeader fileHeader,
			BlockHeader dataHeader) {
		
		Preconditions.checkNotNull(dataHeader);
		Preconditions.checkNotNull(channel);
		Preconditions.checkNotNull(fileHeader);
		
		parseParameters(channel, fileHeader, dataHeader);
	}
	
	/**
	 * Read the complex FID.
	 * 
	 * @param in the stream to read from
	 * @param fileHeader the header of the file
	 * @param axisIndex the index of the axis to read
	 * @return the FID values
	 */
	private final ComplexNumber[] readFidData(
			final FileChannel in, 
			final JeolFileHeader fileHeader,
			final int axisIndex) {
		
		Preconditions.checkNotNull(fileHeader);
		Preconditions.checkNotNull(in);
		
		long fileOffset = fileHeader.getDataSize();
		long skippedPoints = 0L;
		
		/*
		 * Skip the points of the axes stored before the requested one.
		 */
		for (int i = 0; i < axisIndex; i++) {
			
			final AxisType sub = fileHeader.getDimensionType(i);
			
			final long pointCount = fileHeader.getDimensionPoints(i);
			
			if (sub == AxisType.REAL) {
				
				skippedPoints += pointCount;
				
			} else if (sub == AxisType.COMPLEX) {
				
				skippedPoints += 2 * pointCount;
			}
		}
		
		// Every stored value is an 8-byte double, and complex axes store a real and an imaginary
		// block, so each complex point takes two values.
		fileOffset += skippedPoints * 8;
		
		final AxisType fid = fileHeader.getDimensionType(axisIndex);
		
		final long points = fileHeader.getDimensionPoints(axisIndex);
		
		// Header values come from the file, so a negative or oversized count, or a negative offset
		// after overflow, is rejected before any array is allocated.
		if (points < 0 || points > Integer.MAX_VALUE || fileOffset < 0) {
			
			Log.log("Invalid JEOL point count " + points + " at offset " + fileOffset);
			return null;
		}
		
		final int nps = (int) points;
		
		ComplexNumber[] replacement = null;
		
		final ByteOrder byteOrder = fileHeader.getByteOrder();
		
		final double[] real = readDoubles(in, fileOffset, nps, byteOrder);

		if (null != real) {
			
			if (fid == AxisType.COMPLEX) {
				
				// Complex processed data uses only its real half, which is rebuilt into a FID just
				// like a purely real spectrum.
				if (isFid) {
					
					// The imaginary block follows the real block directly, nps doubles later; the
					// long literal keeps nps * 8 from overflowing int.
					final double[] imag = readDoubles(in, fileOffset + nps * 8L, nps, byteOrder);
		
					if (null != imag) {
						
						replacement = new ComplexNumber[nps];
						
						for (int i = 0; i < nps; i++) {
						
							// When the dimension flag is set, the imaginary part is negated.
							if (fileHeader.isDimensionFlagSet(axisIndex)) {
								
								replacement[i] = new ComplexNumber(real[i], -imag[i]);
								
							} else {
								
								replacement[i] = new ComplexNumber(real[i], imag[i]);
							}
						}
					}
				}
				else {
					
					final double[] spectrumData = normalizeSpectrum(real);
					
					replacement = FidTransforms.buildFidFromSpectrum(spectrumData);
				}
				
			} else if (fid == AxisType.REAL) {
				
				assert(!isFid);
				
				final double[] spectrumData = normalizeSpectrum(real);
				
				replacement = FidTransforms.buildFidFromSpectrum(spectrumData);
			}
		}
		
		return replacement;
	}
	
	/**
	 * Scale a spectrum down to a maximum magnitude of 10000 if needed and resize it to a power of 2.
	 * @param realSpectrum the spectrum values
	 * @return a new array with the adjusted values
	 */
	private final double[] normalizeSpectrum(final double[] realSpectrum) {
		
		if (null == realSpectrum) {
			throw new IllegalArgumentException();
		}
	
		final int size = realSpectrum.length;
		
		double[] retval = new double[size];
		
		double max = 0.0;
		
		for (int i = 0; i < size; i++) {
			
			max = Math.max(max, Math.abs(realSpectrum[i]));
		}
		
		// Values are scaled only when the largest magnitude is above 10000, so smaller spectra are
		// copied unchanged. Example: a peak of 50000 uses a scale of 0.2.
		if (max > 10000.0) {
			
			Log.log("Spectrum values are fairly large, scaling to 10000.0");
			
			final double scale = 10000.0 / max;
			
			for (int i = 0; i < size; i++) {
				
				retval[i] = realSpectrum[i] * scale;
			}
			
		} else {
			
			for (int i = 0; i < size; i++) {
				retval[i] = realSpectrum[i];
			}	
		}
		
		if (!NumericUtils.isPowerOfTwo(retval.length)) {
			
			final int newSize = NumericUtils.nextPowerOfTwoInt(retval.length);
			
			Log.log("Got " + retval.length + " spectrum points, resizing to " + newSize);
		
			// Unlike a FID, which is zero-filled, a spectrum is resampled to the next power of 2
			// so that its span is kept.
			retval = PeakUtils.resample(retval, newSize);
		}
		
		return retval;
	}

	/**
	 * Read some number of doubles out of an open channel.
	 * @param channel the channel to read from
	 * @param offset the offset into the channel
	 * @param pointCount the number of doubles to read
	 * @param byteOrder the order of the bytes to use when decoding the stream
	 * @return the doubles or null if there was a problem
	 */
	private final double[] readDoubles(FileChannel channel, 
			long offset, 
			final int pointCount, 
			final ByteOrder byteOrder) {

		Preconditions.checkNotNull(channel);
		Preconditions.checkNotNull(byteOrder);
		Preconditions.checkArgument(offset >= 0);
		Preconditions.checkArgument(pointCount >= 0);

		double[] retval = null;

		try {
			
			final long byteCount = 8L * pointCount;
			
			// The end check is written as offset > size - byteCount so that offset + byteCount
			// cannot overflow long. A single mapping is limited to Integer.MAX_VALUE bytes.
			if (byteCount > Integer.MAX_VALUE || offset > channel.size() - byteCount) {
				
				Log.log("JEOL data of " + pointCount + " points at offset " + offset + " extends past the end of the file");
				
			} else {
				
				retval = new double[pointCount];
				
				MappedByteBuffer byteBuffer = channel.map(FileChannel.MapMode.READ_ONLY, offset, byteCount);
				
				// The buffer order must be set before getDouble is called, or the values would be
				// decoded in the buffer's default big-endian order.
				byteBuffer.order(byteOrder);
					
				for (int i = 0; i < pointCount; i++) {
					retval[i] = byteBuffer.getDouble();
				}
			}
			
		} catch (IOException e) {

			Log.logWithCause("Reading doubles for JEOL", e);

			retval = null;
		}

		return retval;
	}

	/**
	 * Compute the increment for the given axis.
	 * 
	 * @param fileHeader the header
	 * @param axisIndex the axis to use
	 * @return the increment
	 */
	private final double computeIncrement(final JeolFileHeader fileHeader, 
			final int axisIndex) {

		final AxisType axisType = fileHeader.getDimensionType(axisIndex);
		
		final int rangeCode = fileHeader.getDimensionCode(axisIndex);
		
		final JeolUnit unit = fileHeader.getUnit(axisIndex);
		
		double retval = -1.0;

		// Unit codes: 28 = seconds, 13 = hertz, 26 = ppm
		if (rangeCode != 0) {

			Log.log("Unsupported ranged code " + rangeCode);

		} else if (unit.getBaseUnit() == 28) {

			if (axisType == AxisType.COMPLEX) {

				final double exp = Math.pow(10.0, unit.getPrefixExponent());

				final double start = fileHeader.getDimensionScale(axisIndex) * exp;
				final double end = fileHeader.getDimensionOffset(axisIndex) * exp;

				assert(end > start);

				// NP
				final long origin = fileHeader.getDimensionOrigin(axisIndex);
				final long frequency = fileHeader.getDimensionBase(axisIndex);
				final long np = frequency - origin + 1;

				// For a FID the axis spans start to end in seconds, so np / (end - start) is
				// points per second. Example: 1024 points over 0.5 s gives 2048.
				retval = np / (end - start);
				Log.log("np = " + np + ", at = " + (end - start));

			} else {

				Log.log("Unexpected axis type " + axisType);
			}

		} else if (unit.getBaseUnit() == 13) {

			if (axisType == AxisType.REAL || axisType == AxisType.COMPLEX) {
				
				final double exp = Math.pow(10.0, unit.getPrefixExponent());
				
				final double start = fileHeader.getDimensionScale(axisIndex) * exp - fileHeader.getDimensionOffset(axisIndex) * exp;
				
				assert(start > 0.0);
				
				// NP
				final long origin = fileHeader.getDimensionOrigin(axisIndex);
				final long frequency = fileHeader.getDimensionBase(axisIndex);
				final long np = frequency - origin + 1;
				assert(np > 0);
				
				final long basePoints = fileHeader.getDimensionPoints(axisIndex);
				
				// The Hz span is scaled by total points over the origin-to-base point count.
				// Example: a 5000 Hz span with 8192 points and np 8192 stays 5000.
				retval = start * ((double) basePoints / np);

			} else {
				Log.log("Unexpected axis type " + axisType);
			}
		} else if (unit.getBaseUnit() == 26) {
			
			if (axisType == AxisType.REAL || axisType == AxisType.COMPLEX) {
				
				final double exp = Math.pow(10.0, unit.getPrefixExponent());
				
				final double start = fileHeader.getDimensionScale(axisIndex) * exp - fileHeader.getDimensionOffset(axisIndex) * exp;
				
				assert(start > 0.0);
				
				// NP
				final long origin = fileHeader.getDimensionOrigin(axisIndex);
				final long frequency = fileHeader.getDimensionBase(axisIndex);
				final long np = frequency - origin + 1;
				assert(np > 0);
				
				final long basePoints = fileHeader.getDimensionPoints(axisIndex);
				
				// The ppm span is converted to Hz by multiplying by the dimension range, then
				// scaled by points over np the same way as the Hz case.
				retval = start * fileHeader.getDimensionRange(axisIndex) * ((double) basePoints / np);
				
			} else {
				Log.log("Unexpected axis type " + axisType);
			}
		} 

		return retval;
	}

	/**
	 * Read the parameters block. Process the important ones into instance
	 * variables. Do nothing with the others.
	 * 
	 * @param in the stream to read from
	 * @param fileHeader the header we're using
	 * @param dataHeader the data header
	 */
	private final void parseParameters(final FileChannel in, final JeolFileHeader fileHeader,
			BlockHeader dataHeader) {
		
		Preconditions.checkNotNull(in);
		Preconditions.checkNotNull(dataHeader);
		Preconditions.checkNotNull(fileHeader);
		
		final JeolReader reader = new JeolReader();
		
		final long parameterCount = dataHeader.getParameterCount();
		Log.log("Number of params = " + parameterCount);
		
		// Parameter value types: 0 = string, 1 = integer, 2 = double
		for (long i = 0; i < parameterCount; i++) {
			
			JeolParameter param = reader.readParameter(in, fileHeader, dataHeader, i);
			
			// Names are trimmed and compared without regard to case. A parameter that repeats
			// overwrites the earlier value.
			final String paramName = param.getName().trim();
			
			if (paramName.equalsIgnoreCase("EXPERIMENT")) {
				
				assert(param.getValueType() == 0);
				
				experiment = ((String) param.getValue()).trim();

			} else if (paramName.equalsIgnoreCase("TEMP_GET")) {
			
				parseTemperature(param);

			} else if (paramName.equalsIgnoreCase("SCANS")) {
				
				parseTransients(param);
					
			} else if (paramName.equalsIgnoreCase("relaxation_delay")) {
				
				parseDelay(param);
				
			} else if (paramName.equalsIgnoreCase("DIGITAL_FILTER")) {
				
				parseFilterFlag(param);
				
			} else if (paramName.equalsIgnoreCase("DIGITAL_FILTER_STATUS")) {
				
				assert(param.getValueType() == 0);
				
				filterStatus = ((String) param.getValue()).trim();
				
			} else if (paramName.equalsIgnoreCase("ORDERS")) {
				
				parseOrders(param);
				
			} else if (paramName.equalsIgnoreCase("FACTORS")) {
				
				parseFilters(param);
			}
		}

		// The filter is compensated only after every parameter has been read, because ORDERS,
		// FACTORS and DIGITAL_FILTER_STATUS may come in any order. Processed spectra are never
		// compensated.
		if (filtered && isFid && filterStatus != null) {
			
			applyDigitalFilter();
		}
	}

	/**
	 * Process the parameter value into a temperature.
	 * 
	 * @param param the parameter to parse
	 */
	private final void parseTemperature(JeolParameter param) {

		final JeolUnit unit = param.getUnit(0);
		
		final int valueType = param.getValueType();
		
		final double exp = Math.pow(10.0, unit.getPrefixExponent());
		
		// Unit codes: 14 = kelvin, 4 = degrees Celsius
		if (unit.getBaseUnit() == 14) {

			if (valueType == 2) {

				temperature = ((Double) param.getValue()) * exp;

			} else if (valueType == 1) {

				temperature = ((Integer) param.getValue()) * exp;

			} else {
				Log.log("Unrecognized temperature value type " + valueType);
			}
		} else if (unit.getBaseUnit() == 4) {

			if (valueType == 2) {

				// Celsius values are converted to kelvin by adding 273.15, after the unit prefix
				// is applied.
				temperature = ((Double) param.getValue()) * exp + 273.15;

			} else if (valueType == 1) {

				temperature = ((Integer) param.getValue()) * exp + 273.15;

			} else {
				Log.log("Unrecognized temperature value type " + valueType);
			}

		} else {
			Log.log("Unrecognized temperature unit " + unit);
		}
	}

	/**
	 * Process the parameter value into a scan count.
	 * 
	 * @param param the parameter to parse
	 */
	private final void parseTransients(JeolParameter param) {

		JeolUnit unit = param.getUnit(0);

		assert (unit.getPrefixExponent() == 0.0);

		if (param.getValueType() == 2) {

			// A double scan count is rounded to the nearest integer rather than truncated.
			transients = (int) Math.round(((Double) param.getValue()).doubleValue());

		} else if (param.getValueType() == 1) {

			transients = ((Integer) param.getValue()).intValue();

		} else {
			Log.log("Unrecognized number of transients type " + param.getValueType());
		}
	}

	/**
	 * Process the parameter value into a delay duration.
	 * 
	 * @param param the parameter to parse
	 */
	private final void parseDelay(JeolParameter param) {

		final JeolUnit unit = param.getUnit(0);

		assert (unit.getBaseUnit() == 28);

		assert (unit.getPrefixExponent() == 0.0);

		if (param.getValueType() == 2) {

			delay = ((Double) param.getValue()).doubleValue();

		} else if (param.getValueType() == 1) {

			delay = ((Integer) param.getValue()).intValue();

		} else {
			Log.log("Unrecognized delay type " + param.getValueType());
		}
	}

	private final void parseFilterFlag(JeolParameter parameter) {
		
		final int valueType = parameter.getValueType();

		assert(valueType == 0);
		
		final String trueFalse = ((String) parameter.getValue()).trim();
		
		if ("TRUE".equalsIgnoreCase(trueFalse)) {
			
			filtered = true;
			
		} else if ("FALSE".equalsIgnoreCase(trueFalse)) {
			
			filtered = false;
			
		} else {
			
			Log.log("Unrecognized filtered string " + trueFalse);
		}
	}
	
	private final void parseOrders(JeolParameter parameter) {
		
		final int valueType = parameter.getValueType();
		
		assert(valueType == 0);
		
		final String orderString = ((String) parameter.getValue()).trim();
		
		assert(orderString != null);
		
		// Values are separated by runs of spaces. An empty string gives one empty token, which
		// stays 0; a token that is not a number throws NumberFormatException.
		final String[] ordersArray = orderString.split(" +");
		
		if (ordersArray.length > 0) {
		
			orders = new int[ordersArray.length];
		
			for (int i = 0; i < ordersArray.length; i++) {
			
				if (ordersArray[i].length() != 0) {
				
					orders[i] = Integer.parseInt(ordersArray[i]);
				}
			}
			
		} else {
			
			Log.log("Empty orders!");
		}
	}
	
	private final void parseFilters(JeolParameter parameter) {
		
		final int valueType = parameter.getValueType();

		assert(valueType == 0);
		
		final String filterString = ((String) parameter.getValue()).trim();
		
		assert(filterString != null);
		
		// These are parsed the same way as ORDERS; each value is one stage's factor for
		// compensateDigitalFilter.
		final String[] filtersArray = filterString.split(" +");
		
		if (filtersArray.length > 0) {
			
			filters = new int[filtersArray.length];
			
			for (int i = 0; i < filtersArray.length; i++) {
				
				if (filtersArray[i].length() != 0) {
				
					filters[i] = Integer.parseInt(filtersArray[i]);
				}
			}
			
		} else {
			
			Log.log("Empty filters!");
		}
	}
	
	private final void applyDigitalFilter() {
		
		/*
		 * The DIGITAL_FILTER_STATUS string tells whether the filter shift was
		 * applied ("P") or not ("p"); any other value discards the data. A FID
		 * with the shift applied must already have a power-of-2 size; otherwise
		 * the FID is zero-filled to a power of 2 first. Then the digital filter
		 * is compensated.
		 */

		Log.log("Digitally filtered:");

		final StringBuffer ordersString = new StringBuffer("   Filter orders = { ");

		// orders and filters are unboxed without a null check; callers reach this only after the
		// ORDERS and FACTORS parameters were parsed.
		for (int o : orders) {
			
			ordersString.append(o + " ");
		}

		ordersString.append("}");

		Log.log(ordersString.toString());

		final StringBuffer filtersString = new StringBuffer("   Filter factors = { ");

		for (int f : filters) {
			
			filtersString.append(f + " ");
		}

		filtersString.append("}");
		
		Log.log(filtersString.toString());

		boolean applyShift = false;

		// "P" is tested before "p", so a status containing both counts as shift applied. Any other
		// status sets data to null, and loadSpectrum then reports failure.
		if (filterStatus.contains("P")) {
			
			applyShift = true;
			
		} else if (filterStatus.contains("p")) {
			
			applyShift = false;
			
		} else {
			
			data = null;
			
			Log.log("Bad status string (" + filterStatus + ")");
		}
		
		if (data != null) {
			
			// A FID with the shift already applied cannot be zero-filled here without moving the
			// shifted points, so a non power-of-2 length discards the data instead.
			if (applyShift && !NumericUtils.isPowerOfTwo(data.length)) {
				
				Log.log("Expected FID size to be power of 2");
				data = null;
			
			} else {
			
				if (!NumericUtils.isPowerOfTwo(data.length)) {
					
					final int newLength = NumericUtils.nextPowerOfTwoInt(data.length);
					
					Log.log("Needed to zero-fill JEOL FID to " + newLength);
					
					final ComplexNumber[] replacement = new ComplexNumber[newLength];
					
					for (int i = 0; i < newLength; i++) {
						
						if (i < data.length) {
							
							replacement[i] = data[i];
							
						} else {
							
							replacement[i] = ComplexNumber.ZERO;
						}
					}
					
					data = replacement;
				}
				
				compensateDigitalFilter(applyShift, orders, filters, data);
			}
		}
	}
	
	private final void compensateDigitalFilter(final boolean applyShift,
			final int[] orders,
			final int[] filters,
			final ComplexNumber[] inData) {
		
		/*
		 * The first value in "orders" is the number of filter stages. For each
		 * stage i, (orders[i + 1] - 1) is divided by the product of the factors
		 * from i up to that number of stages; the sum of these values, halved,
		 * is the filter shift. If the shift was applied to the data, it is
		 * removed first. The FID is then zero-filled to the next power of 2
		 * above its length, transformed, corrected with a first order phase of
		 * 2 * pi * shift, rebuilt as a FID and copied back into inData.
		 */
		
		if (orders == null || filters == null || inData == null) {
			
			throw new IllegalArgumentException();
		}
		if (orders.length == 0 || filters.length == 0) {
			
			throw new IllegalArgumentException("orders/factors can't be empty");
		}
		// orders[0] is the stage count, so orders must hold orders[0] + 1 values and filters at
		// least orders[0]; this check keeps the loops below inside both arrays.
		if (orders[0] >= orders.length || orders[0] > filters.length) {
			
			throw new IllegalArgumentException("not enough orders/factors");
		}
		
		double fcShift = 0.0;
		double fcHalfShift = 0.0;
		
		for (int i = 0; i < orders[0]; i++) {
			
			double filterFactor = 1.0;
			
			for (int j = i; j < orders[0]; j++) {
				
				filterFactor *= filters[j];
			}
			
			// Each stage i adds (orders[i + 1] - 1) divided by the product of filters[i] through
			// filters[orders[0] - 1], so the last stage divides only by its own factor. Example:
			// orders = {2, 5, 3}, filters = {4, 2} gives (5 - 1) / (4 * 2) + (3 - 1) / 2 = 0.5 +
			// 1.0 = 1.5, and the halved shift is 0.75.
			fcShift = (orders[i + 1] - 1.0) / filterFactor;
			fcHalfShift += fcShift;
		}
		
		fcHalfShift /= 2.0;
		
		// The shift is removed here because the zero filling below would otherwise move the
		// already shifted points along with the appended zeros.
		if (applyShift) {
			
			Log.log("Unapplying shift to accomodate zero filling later");
			FidTransforms.applyFrequencyShift(inData, -fcHalfShift);
		}
		
		// The length is increased by one before rounding, so even a FID that is already a power of
		// 2 doubles in length. Example: 1024 points become 2048, and 1000 become 1024. The extra
		// zeros leave room for the phase rotation before only the first inData.length points are
		// copied back.
		final int newLength = NumericUtils.nextPowerOfTwoInt(inData.length + 1);
		assert(NumericUtils.isPowerOfTwo(newLength));
		
		final ComplexNumber[] extended = new ComplexNumber[newLength];
		
		/*
		 * Extended array now contains points from inData plus zeros.
		 */
		for (int i = 0; i < newLength; i++) {
			
			if (i < inData.length) {
				
				extended[i] = inData[i];
				
			} else {
				
				extended[i] = ComplexNumber.ZERO;
			}
		}
		
		/*
		 * Compute the phase adjustment (using degree of filter shifting).
		 */
		double phiRadian = 2.0 * fcHalfShift * Math.PI;
		
		Log.log("Compensating for digital filter using " + phiRadian + " radians");
		
		/*
		 * Split the extended FID into real and imaginary spectrum components.
		 */
		double[] real = new double[newLength];
		double[] imaginary = new double[newLength];
		
		FidTransforms.inverseFidToComponents(extended, true, real, imaginary);
		
		/*
		 * Phase adjust with first order correction only.
		 */
		final Phasing phasing = new Phasing(0.0, phiRadian);
		final double[] newReal = new double[newLength];
		
		FidTransforms.rotatePhase(phasing, real, imaginary, newReal);
		
		imaginary = null;
		
		/*
		 * Rebuild a FID from the phased spectrum.
		 */
		ComplexNumber[] phased = FidTransforms.buildFidFromSpectrum(newReal);
		real = null;
		
		/*
		 * Copy the phased points back into the input array.
		 */
		for (int i = 0; i < inData.length; i++) {
			inData[i] = phased[i];
		}
		phased = null;
	}
}
