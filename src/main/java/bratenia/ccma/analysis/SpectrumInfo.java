/*
 * Loads one spectrum's acquisition settings and time-domain data (FID) from the analysis source's
 * zip archive, and builds FourierSpectrum objects from them. Construction parses the spectrum.stat
 * XML with the inner SAX handler, which writes into the shared spectrum settings and assembles an
 * effect history. If a spectrum.dat frequency file is also present, a FID is rebuilt from it,
 * cached in a temp file, and a Phasing effect is appended. getSpectrum then reads the FID from
 * that temp file or from the archive's fid.dat entry. A FID found ill-formed is repaired by
 * negating the first phasing, and the cache is rewritten.
 */
package bratenia.ccma.analysis;

import bratenia.ccma.chemistry.ChannelType;
import bratenia.ccma.chemistry.Concentration;
import bratenia.ccma.chemistry.CsiExpression;
import bratenia.ccma.chemistry.PHValue;
import bratenia.ccma.desktop.FidTransforms;
import bratenia.ccma.spectrum.AcquisitionSettings;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.spectrum.SampleBuffer;
import bratenia.ccma.effects.Effect;
import bratenia.ccma.effects.EffectHistory;
import bratenia.ccma.effects.Phasing;
import bratenia.math.ComplexNumber;
import bratenia.math.NumericUtils;
import bratenia.util.DateUtils;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.expression.Expression;
import bratenia.util.expression.ParseErrorType;
import bratenia.util.file.PathUtil;
import bratenia.util.log.Log;
import bratenia.util.output.SimpleXmlHandler;
import bratenia.util.output.ZipArchive;

import com.google.common.collect.Lists;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXParseException;

/**
 * SpectrumInfo takes care of XML details for the FourierSpectrum object
 *
 */
final class SpectrumInfo implements AnalysisSource.SourceListener {
	/*
	 * Here we store the FID to disk, rather than keeping it in memory.
	 */
	private final AnalysisSource info;
	/**
	 * Settings filled by the SAX handler during construction and changed later by storeFid and
	 * fixBackwardFid. getSpectrum builds each returned FourierSpectrum from it.
	 */
	private AcquisitionSettings spectrum = new FourierSpectrum();
	private Path cachePath = null;	// null means no data cached in temp file
	/**
	 * Set when parsing finds no spectrum.dat (the FID is then expected in fid.dat), or after
	 * storeFid writes successfully. readFid refuses to run while it is false, and storeFid refuses
	 * to run once it is true.
	 */
	private boolean fidSaved = false;	// true once FID data is available
	
	/**
	 * Constructor for XML based SpectrumInfo
	 *
	 * @param info CNXFile containing this info
	 * @throws IOException if cannot process CNXFile
	 */
	protected SpectrumInfo(AnalysisSource info) throws IOException {
		// Delegates with validation on, so a failed loadFromZip surfaces as an IOException. A
		// source with no archive still constructs without error.
		this(info, true);
	}
	
	/**
	 * Constructor for XML based SpectrumInfo
	 *
	 * @param info file containing this info
	 * @throws IOException if cannot process CNXFile
	 */
	private SpectrumInfo(AnalysisSource info, boolean validate) throws IOException {
		if (info == null) {
			throw new IllegalArgumentException("SpectrumInfo constructor got null aurgument");
		}
		
		this.info = info;
		
		// Load spectrum file
		ZipArchive spectrumArchive = this.info.getArchive();
		
		// With validation off, no archive is read and fidSaved stays false, so getSpectrum would
		// throw IllegalStateException until a FID is stored.
		if (validate && !loadFromZip(spectrumArchive)) {
			throw new IOException("Couldn't read bad CNXFile");
		}
	}
	
	@Override
	public void reset() {
		// Deletes the temp FID cache if one exists and starts again from empty settings.
		if (cachePath != null) {
			PathUtil.deleteFile(cachePath);
		}
		spectrum = new FourierSpectrum();
	}
	
	//	Accessor/Mutator Methods
	/**
	 * Returns the Spectrum things have loaded:
	 * the AcquisitionSettings info as well as the FourierSpectrum specific info
	 *
	 * @return the spectrum
	 */
	public FourierSpectrum getSpectrum() {
		FourierSpectrum retVal = null;
		// Same thread check as storeFid and loadFromZip. Every call rereads the FID from disk or
		// archive instead of holding it in memory.
		GraphicsThreads.checkGraphicsThread(false);
		
		// Throws IllegalStateException if no FID is marked saved. A null here means the stream
		// could not be opened or decoded, and this method then returns null.
		ComplexNumber[] fid = readFid();
		if (fid == null) {
			Log.log("ERROR: CNXFile missing time domain data!");
		} else {
			// Because readFid has already run fixBackwardFid, the settings used next include any
			// effect history changed by that repair.
			SampleBuffer samples = SampleBuffer.of(fid);
			
			// Create FourierSpectrum
			retVal = new FourierSpectrum(spectrum);
			retVal.setReadoutFid(samples);
		}
		
		return retVal;
	}
	
	/**
	 * Writes a FID to the temp cache exactly once; later calls throw, as do null FIDs and FIDs
	 * under 1024 points. When the settings hold fewer points than the FID, numPoints is raised
	 * with nextPowerOfTwoInt; e.g. a 3000-point FID over a 2048-point setting gives 4096. Returns
	 * false and leaves fidSaved clear when the write fails or throws IOException.
	 */
	private boolean storeFid(ComplexNumber[] fid) {
		GraphicsThreads.checkGraphicsThread(false);
		
		if (fidSaved) {
			throw new UnsupportedOperationException("You can't change the fid after it has been set!");
		} else if ((fid == null) || (fid.length < 1024)) {
			throw new IllegalArgumentException("Given fid is a bad length.");
		}
		
		boolean retVal = false;
		try {
			// Reuses an existing cache path, so the same file is overwritten rather than a second
			// temp file being made.
			if (cachePath == null) {
				cachePath = PathUtil.createTempFile("cnxcache");
			}
			
			// Files.newOutputStream truncates an existing file by default, so old cache contents
			// are replaced.
			OutputStream fos = java.nio.file.Files.newOutputStream(cachePath);
			OutputStream out = new BufferedOutputStream(fos);
			retVal = FidTransforms.writeFid(out, fid);
			out.close();
			
			// This runs whether or not writeFid reported success, so numPoints can grow even while
			// fidSaved stays false.
			if (spectrum.getNumPoints() < fid.length) {
				spectrum.setNumPoints(NumericUtils.nextPowerOfTwoInt(fid.length));
			}
			
			if (retVal) {
				fidSaved = true;
			}
		} catch (IOException ioe) {
			Log.logWithCause("ERROR: can't store FID data in temp file: ", ioe);
		}
		
		return retVal;
	}
	
	/**
	 * Opens the cached or archived FID, decodes it, and passes it through fixBackwardFid. The
	 * result is returned and, if repaired, written back to the cache. Returns null when the stream
	 * is missing or unreadable.
	 */
	private ComplexNumber[] readFid() {
		if (!fidSaved) {
			throw new IllegalStateException("Can't load fid when no fid has been saved!");
		}
		
		InputStream specin = openFidStream();
		ComplexNumber[] fid = null;
		if (specin == null) {
			Log.log("ERROR: CNXFile appears to be missing time domain data");
		} else {
			fid = readFidStream(specin);
		}
		
		if (fid != null) {
			// Every read goes through the backward-FID check; a repaired FID is written to the
			// cache so later reads find it well-formed.
			ComplexNumber[] fixed = fixBackwardFid(fid);
			// Identity comparison: fixBackwardFid returns the very same array when it finds
			// nothing to repair.
			if (fixed != fid) {
				try {
					// A FID read from fid.dat has no cache yet, so one is created here. Once
					// cachePath is set, openFidStream reads from that file instead of the archive.
					if (cachePath == null) {
						cachePath = PathUtil.createTempFile("cnxcache");
					}
					OutputStream out = new BufferedOutputStream(Files.newOutputStream(cachePath));
					if (!FidTransforms.writeFid(out, fixed)) {
						Log.log("ERROR: can't store repaired FID data in temp file");
					}
					out.close();
				} catch (IOException ioe) {
					Log.logWithCause("ERROR: can't store repaired FID data in temp file: ", ioe);
				}
			}
			fid = fixed;
		}
		
		return fid;
	}	
	
	/**
	 * Returns true with nothing loaded when there is no archive. Otherwise it needs a
	 * spectrum.stat entry, parsed into the settings, and then checks for spectrum.dat. If it is
	 * absent, the FID lives in fid.dat. If it is present (an older file), its frequency data is
	 * turned into a FID, stored, and followed by an appended Phasing effect. A missing stat entry,
	 * any parse exception or an empty frequency array returns false.
	 */
	private boolean loadFromZip(ZipArchive spec_arc) {
		GraphicsThreads.checkGraphicsThread(false);
		
		boolean retVal = true;
		
		if (spec_arc == null) {
			return true;			// nothing to load without an archive
		}
		
		ZipEntry specEnt = null;
		
		// Read spectrum with buffer
		if (retVal) {
			specEnt = spec_arc.getEntry("spectrum.stat");
			if (specEnt == null) {
				Log.log("ERROR: couldn't find stream: spectrum.stat");
				retVal = false;
			}
		}
		
		/*
		 * Read spectrum stats
		 */
		// Create XMLreader object
		if (retVal) {
			try {
				InputStream specin = spec_arc.getInputStream(specEnt);

				SAXParserFactory spf = SAXParserFactory.newInstance();
				// keep external entities out of parsed files
				spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				SAXParser sp = spf.newSAXParser();
				// The handler writes straight into the spectrum field. A SAXParseException it
				// throws, such as for a bad CSI or a point count of 1 or less, lands in the catch
				// and fails the load.
				sp.parse(specin, new SpectrumStatHandler());
				specin.close();
			} catch (Exception ex) {
				Log.logException(ex);
				retVal = false;
			}
		}
		
		// Now for the actual spectrum
		if (retVal) {
			// Must follow the stat parse, because readFrequencyData sizes its array from the
			// numPoints that the parse set.
			InputStream specFreqIn = openSpectrumStream();
			
			if (specFreqIn == null) {
				// No frequency data, so the FID is stored in the file.
				fidSaved = true;
			} else {
				// spectrum.dat file exists, so its an older file.
				double[] spec = readFrequencyData(specFreqIn);
				
				if ((spec == null) || (spec.length == 0)) {
					Log.log("ERROR: spectrum has empty frequency array");
					retVal = false;
				} else {
					ComplexNumber[] fid = FidTransforms.buildFidFromSpectrum(spec);
					
					Log.log("CNXFILE: old file, reconstructing FID data");
					storeFid(fid);
					assert fidSaved;
					
					// Add the phasing correction
					Phasing p = new Phasing();
					// The new Phasing goes after whatever history spectrum.stat supplied, so it is
					// the last effect.
					EffectHistory old = spectrum.getEffHist();
					EffectHistory effHist = EffectHistory.append(old, p);
					spectrum.setEffHist(effHist);
				}
			}
		}
		
		return retVal;
	}	// loadFromZip
	
	/**
	 * Prefers the temp cache once one exists, so a FID stored or repaired earlier wins over the
	 * archive's fid.dat. Logs and returns null when neither source opens.
	 */
	private InputStream openFidStream() {
		InputStream retVal = null;
		if (cachePath != null) {
			try {
				InputStream fis = java.nio.file.Files.newInputStream(cachePath);
				retVal = new BufferedInputStream(fis);
			} catch (IOException ioe) {
				Log.logWithCause("ERROR: couldn't read cached time domain data:", ioe);
				retVal = null;
			}
		} else {
			ZipArchive zip = info.getArchive();
			if (zip != null) {
				ZipEntry fidEntry = zip.getEntry("fid.dat");
				if (fidEntry != null) {
					try {
						retVal = zip.getInputStream(fidEntry);
					} catch (IOException ioe) {
						Log.logWithCause("ERROR: Couldn't read time domain data", ioe);
					}
				}
			}
		}

		if (retVal == null) {
			Log.log("ERROR: unable to find CNXFile's fid input stream!");
		}
		
		return retVal;
	}
	
	/**
	 * Decodes with FidTransforms.readFid, then closes the stream. A failure on close discards the
	 * decoded FID by returning null.
	 */
	private ComplexNumber[] readFidStream(InputStream in) {
		ComplexNumber[] fid;

		fid = FidTransforms.readFid(in);
		try {
			in.close();
		} catch (IOException ioe) {
			Log.logWithCause("ERROR: problem closing FID input stream:", ioe);
			fid = null;
		}
		
		return fid;
	}
	
	/**
	 * Returns null both when spectrum.dat is absent and when it cannot be opened. loadFromZip
	 * treats either case as a file that holds only a FID.
	 */
	private InputStream openSpectrumStream() {
		InputStream retVal = null;

		ZipArchive zip = info.getArchive();
		if (zip != null) {
			ZipEntry specEntry = zip.getEntry("spectrum.dat");
			if (specEntry != null) {
				try {
					retVal = zip.getInputStream(specEntry);
				} catch (IOException ex) {
					Log.logWithCause("ERROR: Couldn't read frequency domain data", ex);
				}
			}
		}

		return retVal;
	}
	
	/**
	 * Reads one value per line, up to numPoints lines, into an array of numPoints length. If the
	 * reader runs dry early, the loop stops and the remaining entries stay 0.0; e.g. 512 lines for
	 * a 1024-point setting leave the upper 512 at zero. An unparsable line or read error returns
	 * null, and a numPoints of 0 yields an empty array, which loadFromZip rejects.
	 */
	private double[] readFrequencyData(InputStream specFreqIn) {
		// READS Fourier Spectrum from the spectrum data file
		double[] spec = null;
		
		int numpts = spectrum.getNumPoints();
		InputStreamReader spReader = new InputStreamReader(specFreqIn);
		BufferedReader SpectrumBuf = new BufferedReader(spReader);
		try {
			spec = new double[numpts];
			
			for (int a = 0; a < numpts; a++) {
				if (!SpectrumBuf.ready()) {				// There are not the correct number of LINES in the data file !!
					Log.log("There are supposed to be " + numpts + " points in the spectrum data file.  Only found " + (a - 1));
					break;
				}
				
				try {
					// GET A DOUBLE VALUE
					String SpecFreqString = SpectrumBuf.readLine();
					// A null line leaves that entry at 0.0.
					if (SpecFreqString != null) {
						// a lone "-" is read as zero
						if ("-".equals(SpecFreqString.trim())) {
							spec[a] = 0.0;
						} else {
							spec[a] = Double.parseDouble(SpecFreqString);
						}
					}
				} catch (NumberFormatException a2d) {
					spec = null;
					Log.logWithCause("ERROR: spectrum data cannot be parsed", a2d);
					break;
				}
			}
		} catch (IOException ioe) {
			Log.logWithCause("ERROR: reading in Spectrum Data from CNXFile", ioe);
			spec = null;
		} finally {
			try {
				SpectrumBuf.close();
			} catch (Throwable ex) {
				Log.logException(ex);
			}
		}
		
		return spec;
	}
	
	/**
	 * Only the first Phasing in the history is negated, in both orders, and every other effect
	 * keeps its place, so the history keeps its length. The FID is zero-padded up to numPoints
	 * when shorter, turned into a phase-corrected real spectrum and rebuilt. Well-formed input
	 * comes back as the same array, which readFid's identity test relies on.
	 */
	private final ComplexNumber[] fixBackwardFid(ComplexNumber[] oldFid) {
		/*
		 * An ill-formed (backward) FID is repaired by negating the first phasing
		 * in the effect history and regenerating the FID.
		 */

		ComplexNumber[] fid = oldFid;
		if (FidTransforms.isIllFormed(oldFid)) {
			// Invert the first phasing
			List<Effect> oldEffects = spectrum.getEffHist().getEffects();
			List<Effect> newEffects = Lists.newLinkedList();
			boolean appliedFirstPhasing = false;
			for (Effect e : oldEffects) {
				if (!appliedFirstPhasing && (e instanceof Phasing)) {
					Phasing phase = (Phasing) e;
					// E.g. zero- and first-order values of 30 and -5 become -30 and 5.
					Phasing newPhase = new Phasing(-1.0 * phase.getZeroOrderPhase(), -1.0 * phase.getFirstOrderPhase());
					newEffects.add(newPhase);
					appliedFirstPhasing = true;
				} else {
					newEffects.add(e);
				}
			}
			assert newEffects.size() == oldEffects.size();
			EffectHistory newEffectHistory = new EffectHistory(newEffects.toArray(new Effect[0]));
			spectrum.setEffHist(newEffectHistory);
			
			// Pad to the spectrum size and regenerate the Fid
			int num_pts = spectrum.getNumPoints();
			// A FID already at or above numPoints is used without padding.
			if ((oldFid != null) && (oldFid.length < num_pts)) {
				fid = FidTransforms.zeroPadFid(oldFid, num_pts);
			}
			fid = FidTransforms.buildFidFromSpectrum(FidTransforms.phaseCorrectedReal(fid));
			
			Log.log("CNXFILE: fixed backward fid (bug 2099)");
		}
		
		assert fid != null;
		return fid;
	}	// fixBackwardFid()
	
	//	Helper Classes for various cnxfile windows
	//*****************************************************************************************************
	//*****************************************************************************************************
	/**
	 * Parses Spectrum Stat file using SAX
	 * 
	 */
	private class SpectrumStatHandler extends SimpleXmlHandler {
		
		/**
		 * Gathers the effect parameters seen in attributes and element text. Each effect is added
		 * as its closing tag arrives, and the collected effects are built into a history at
		 * effectHistory or spectrumStats.
		 */
		private EffectHistoryBuilder processing = new EffectHistoryBuilder();
		
		public final CsiExpression dss, tsp, formate;	// Multicompound calibrations
		
		/**
		 * Parts of a reference CSI, set by refVersion, refName, definingConcMM and the main*
		 * elements. They are combined when referenceCSI closes, so those elements must come before
		 * it.
		 */
		private int refVersion = -1;
		private String refName = null;
		private double definingConcMM = 0.0;
		private Expression mainLocation = null;
		private Expression mainHeight = null;
		private Expression mainWidth = null;
		
		/**
		 * Builds the three calibration CSIs that a uniqueID value selects from.
		 */
		public SpectrumStatHandler() {
			dss = ChannelType.createCsi("DSS", Concentration.of(0.5), Expression.parse("0"), Expression.parse("1"), Expression.parse("1"));
			tsp = ChannelType.createCsi("TSP", Concentration.of(0.5), Expression.parse("(0.0030-(0.019/(1+(10^(5-ph)))))"), Expression.parse("1"), Expression.parse("1"));
			formate = ChannelType.createCsi("Formate", Concentration.of(9.993000030517578), Expression.parse("8.23509 + pow(10,-3.5644)/(pow(10,-ph) + pow(10,-3.5644))*0.20938"), Expression.parse("1.7695"), Expression.parse("0.9432"));
		}
		
		@Override
		public void onStartElement(String store) {
			// Only effectHistory is acted on at start; every other element is handled through its
			// attributes and closing tag.
			if ("effectHistory".equals(store)) {
				processing.setInEffectHistory(true);
			}
		}
		
		@Override
		public void onAttribute(String tag, String att, String contents) throws SAXParseException {
			boolean error = false;
			if ("exponentialFidWeighting".equals(tag)) {
				if ("broadeningHz".equals(att)) {
					processing.setBroadeningHz(Double.parseDouble(contents));
				} else {
					error = true;
				}
			} else if ("exponential".equals(tag)) {
				if ("broadeningHz".equals(att)) {
					processing.setBroadeningHz(Double.parseDouble(contents));
				}
			} else if ("waterDeletion".equals(tag)) {
				if ("fromPoint".equals(att)) {
					processing.setWaterFromPoint(Double.parseDouble(contents));
				} else if ("toPoint".equals(att)) {
					processing.setWaterToPoint(Double.parseDouble(contents));
				} else {
					error = true;
				}
			} else if ("driftCorrection".equals(tag)) {
				if ("leftX".equals(att)) {
					processing.setDriftLeftX(Double.parseDouble(contents));
				} else if ("leftY".equals(att)) {
					processing.setDriftLeftY(Double.parseDouble(contents));
				} else if ("rightX".equals(att)) {
					processing.setDriftRightX(Double.parseDouble(contents));
				} else if ("rightY".equals(att)) {
					processing.setDriftRightY(Double.parseDouble(contents));
				} else if ("useDriftCorrection".equals(att)) {
					processing.setUseDriftCorrection(Boolean.parseBoolean(contents));
				} else {
					error = true;
				}
			} else if ("knot".equals(tag)) {
				if ("xPts".equals(att)) {
					processing.setKnotX(Double.parseDouble(contents));
				} else if ("yPts".equals(att)) {
					processing.setKnotY(Double.parseDouble(contents));
				} else {
					error = true;
				}
			} else if ("refDeconvolution".equals(tag)) {
				if ("use".equals(att)) {
					processing.setUseRefDeconvolution(Boolean.parseBoolean(contents));
				} else if ("centerPts".equals(att)) {
					processing.setRefCenterPts(Double.parseDouble(contents));
				} else if ("widthPts".equals(att)) {
					processing.setRefWidthPts(Double.parseDouble(contents));
				} else if ("heightPts".equals(att)) {
					processing.setRefHeightPts(Double.parseDouble(contents));
				} else if ("regionOffsetPts".equals(att)) {
					processing.setRefRegionOffsetPts(Double.parseDouble(contents));
				} else if ("useSatellites".equals(att)) {
					processing.setUseSatellites(Boolean.parseBoolean(contents));
				} else if ("satelliteOffsetPts".equals(att)) {
					processing.setSatelliteOffsetPts(Double.parseDouble(contents));
				} else {
					// Some other random att of refDeconvolution
					error = true;
				}
			} else if (!CnxTags.isKnown(tag)) {
				error = true;
			}
			
			if (error) {
				Log.log("Unexpected CNXFile tag/attribute: " + tag + "/" + att);
			}
		}
		
		@Override
		public void onEndElement(String tag, String contents) throws SAXParseException {
			if ("comment".equals(tag)) {
				spectrum.setComment(contents);
			} else if ("description".equals(tag)) {
				// the description is put in front of the comment
				spectrum.setComment(contents + spectrum.getComment());
			} else if ("freqDomainSize".equals(tag) || "numberOfPoints".equals(tag)) {
				// Parsed as a double and truncated, so "2048.0" and "2048.7" both give 2048.
				spectrum.setNumPoints(new Double(contents).intValue());
			} else if ("pulseSequence".equals(tag)) {
				spectrum.setPulseSeq(contents);
			} else if ("numberOfTransients".equals(tag)) {
				spectrum.setNumTrans(Integer.parseInt(contents));
			} else if ("temperatureKelvin".equals(tag)) {				// acquisition temperature
				spectrum.setTemp(Double.parseDouble(contents));
			} else if ("firstDelay".equals(tag)) {
				spectrum.setFirstDelay(Double.parseDouble(contents));
			} else if ("phasing".equals(tag)) {					// container tag, nothing to do
			} else if ("zeroPhase".equals(tag)) {				// zero order phasing value
				processing.setZeroPhase(Double.parseDouble(contents));
			} else if ("firstPhase".equals(tag)) {				// first order phasing value
				processing.setFirstPhase(Double.parseDouble(contents));
				processing.addPhasing();
			} else if ("spectralWidth".equals(tag)) {
				spectrum.setSpecWidth(Double.parseDouble(contents));
			} else if ("spectrometerFrequency".equals(tag)) {
				spectrum.setSpecFreq(Double.parseDouble(contents));
			} else if ("productionDate".equals(tag)) {
				Long millis = DateUtils.parseDateToMillis(contents);
				if (millis != null) {			// set only if the date parsed
					spectrum.setAcqDate(millis);
				}
			} else if ("ph".equals(tag)) {
				PHValue ph = PHValue.parse(contents.trim());
				spectrum.setPhase(ph);
			} else if ("uniqueID".equals(tag)) {
				// Only the values 210, 190 and 32 select dss, tsp and formate. Any other value
				// throws and fails the whole load.
				long powerUse = Long.parseLong(contents);
				CsiExpression calibration = null;
				if (powerUse == 210L) {
					calibration = dss;
				} else if (powerUse == 190L) {
					calibration = this.tsp;
				} else if (powerUse == 32L) {
					calibration = this.formate;
				} else {
					throw new SAXParseException("Couldn't parse CSI.  Is it debug-only?", null);
				}
				spectrum.setCalibPeak(spectrum.getCalibPeak().withNucleus(calibration));
			} else if ("referenceCSI".equals(tag)) {
				// Needs all reference parts set by earlier elements; this check runs only with
				// assertions enabled.
				assert (refName != null) && (definingConcMM != 0.0) && (refVersion != -1)
					&& (mainLocation != null) && (mainHeight != null) && (mainWidth != null);
				CsiExpression refCsi = ChannelType.createCsi(refName, Concentration.of(definingConcMM), mainLocation, mainHeight, mainWidth);
				spectrum.setCalibPeak(spectrum.getCalibPeak().withNucleus(refCsi));
				
			} else if ("refVersion".equals(tag)) {
				refVersion = Integer.parseInt(contents);
			} else if ("refName".equals(tag)) {
				refName = contents;
			} else if ("definingConcMM".equals(tag)) {
				definingConcMM = Double.parseDouble(contents);
			} else if ("mainLocationPpm".equals(tag)) {
				// parseWithOperators returns null on failure and reports the reason in error[0].
				ParseErrorType[] error= new ParseErrorType[1];
				mainLocation = Expression.parseWithOperators(contents, error);
				if (mainLocation == null) {
					Log.log("Can't compile expression (" + error[0] + "): " + contents);
					throw new SAXParseException("Bad CSI location: " + contents, null);
				}
			} else if ("mainHeightSi".equals(tag)) {
				ParseErrorType[] error= new ParseErrorType[1];
				mainHeight = Expression.parseWithOperators(contents, error);
				if (mainHeight == null) {
					Log.log("Can't compile expression (" + error[0] + "): " + contents);
					throw new SAXParseException("Bad CSI height: " + contents, null);
				}
			} else if ("mainWidthSw".equals(tag)) {
				ParseErrorType[] error= new ParseErrorType[1];
				mainWidth = Expression.parseWithOperators(contents, error);
				if (mainWidth == null) {
					Log.log("Can't compile expression (" + error[0] + "): " + contents);
					throw new SAXParseException("Bad CSI width: " + contents, null);
				}
			} else if ("pixelLocation".equals(tag)) {
				spectrum.setCalibPeak(spectrum.getCalibPeak().withPosition(Double.parseDouble(contents)));
			} else if ("height".equals(tag)) {
				spectrum.setCalibPeak(spectrum.getCalibPeak().withTolerance(Double.parseDouble(contents)));
			} else if ("width".equals(tag)) {
				spectrum.setCalibPeak(spectrum.getCalibPeak().withLinewidth(Double.parseDouble(contents)));
			} else if ("concentrationMMol".equals(tag)) {
				spectrum.setCalibPeak(spectrum.getCalibPeak().withConcentration(Concentration.of(Double.parseDouble(contents))));
			} else if ("exponential".equals(tag)) {
				processing.addExponential(spectrum.getSpecWidth());
			} else if ("exponentialFidWeighting".equals(tag)) {
				processing.addExponential(spectrum.getSpecWidth());
			} else if ("waterDeletion".equals(tag)) {
				processing.addWaterDeletion();
			} else if ("chemicalShiftIndicator".equals(tag)) {	// container tag, nothing to do
			} else if ("knot".equals(tag)) {				// Baseline correction, handled by its attributes
			} else if ("effectHistory".equals(tag)) {
				// An explicit effectHistory block is built and set when it closes. The builder is
				// then cleared for any later effects.
				EffectHistory fhist = processing.buildEffectHistory();
				if (fhist == null) {
					throw new SAXParseException("couldn't load effecthistory", null);
				}
				spectrum.setEffHist(fhist);
				processing.clear();
			} else if ("spectrumStats".equals(tag)) {
				// On the root's close, effects written outside any effectHistory block are set,
				// but only if no history was set before; two histories throw. numPoints must then
				// exceed 1 or the file is rejected.
				EffectHistory fhist = processing.buildEffectHistory();
				if (fhist == null) {
					throw new SAXParseException("couldn't load effecthistory", null);
				}
				if (fhist.size() > 0) {
					if (spectrum.getEffHist().size() != 0) {
						throw new SAXParseException("Can't set TWO effect histories!", null);
					}
					spectrum.setEffHist(fhist);
					processing.clear();
				}
				
				if (!hasValidFreqSize(spectrum)) {
					throw new SAXParseException("Unloadable CNXFile!", null);
				}
			} else if ("driftCorrection".equals(tag)) {
				processing.addDriftCorrection();
			} else if ("baselineCorrection".equals(tag)) {
				processing.addBaselineCorrection();
			} else if ("refDeconvolution".equals(tag)) {
				processing.addRefDeconvolution();
			} else if ("reverseSpectrum".equals(tag)) {
				processing.addReverseSpectrum();
			} else if (!CnxTags.isKnown(tag)) {
				Log.log("Unexpected CNXFile tag: " + tag);
			}
		}
	}	// class SpectrumStatHandler
	
	//	Static methods
	//***************************************************************************************************************************
	//***************************************************************************************************************************
	private static final boolean hasValidFreqSize(AcquisitionSettings spectrum) {
		// Check frequency domain size
		if (spectrum.getNumPoints() <= 1) {
			// Rejects 0, 1 and negative point counts.
			Log.log("Bad CNXFile, doesn't contain proper frequency domain size");
			return false;
		}

		return true;
	}
}	// class SpectrumInfo
