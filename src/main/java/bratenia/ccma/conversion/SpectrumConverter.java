package bratenia.ccma.conversion;

import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.autophase.AutoPhaser;
import bratenia.ccma.autophase.BaselineCorrector;
import bratenia.ccma.autophase.PeakRangeFinder;
import bratenia.ccma.autophase.PhDetector;
import bratenia.ccma.autophase.PhFitter;
import bratenia.ccma.chemistry.CsiExpression;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.chemistry.PHValue;
import bratenia.ccma.converter.filetype.FileType;
import bratenia.ccma.converter.filetype.SpectrumFile;
import bratenia.ccma.effects.BaselineCorrection;
import bratenia.ccma.effects.Effect;
import bratenia.ccma.effects.EffectHistory;
import bratenia.ccma.effects.LineBroadening;
import bratenia.ccma.effects.Phasing;
import bratenia.ccma.effects.RegionDeletion;
import bratenia.ccma.effects.SatelliteCorrectionTerm;
import bratenia.ccma.core.io.cnx.ConnectionModel;
import bratenia.ccma.core.io.cnx.PersistentState;
import bratenia.ccma.shimcorrection.ShimCorrectionFactory;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.spectrum.SampleBuffer;
import bratenia.math.ComplexNumber;
import bratenia.math.NumericUtils;
import bratenia.util.Strings;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.log.Log;
import bratenia.util.log.LogBuffer;
import bratenia.util.range.DoubleRange;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.nio.file.Path;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A facade for converting imported spectra.
 */
public final class SpectrumConverter {
	
	/** Build info for conversion logging; does not change at runtime */
	private static final String buildInfo = BuildInfo.getFullDescription() + ", build: " + BuildInfo.getBuildNumber();

	/**
	 * Runs a full conversion of one source file. An adapter or file type that cannot be created
	 * does not throw here. runConversion records UNEXPECTED_FAILURE and returns a failed outcome.
	 * Must be called off the graphics thread.
	 */
	public static final ConversionOutcome convert(Path sourceFile, ConversionConditions conditions  ) {
		Preconditions.checkNotNull(conditions);
		Preconditions.checkNotNull(sourceFile);
		GraphicsThreads.checkGraphicsThread(false);
		
		Log.log("Trying to create NMRData adapter class...");
		// The adapter and the detected type are obtained independently. Either may be null, and
		// both are required for conversion to proceed.
		SpectrumFile adapter = SpectrumFile.create(sourceFile, conditions);
		FileType type = FileType.detect(sourceFile);
		if (adapter == null || type == null) {
			Log.log("...failed. Couldn't create adapter for " + sourceFile);
		} else {
			Log.log("...success! " + type.getDescription() + " data is now available for conversion.");
		}
		return runConversion(sourceFile, conditions, adapter,  type);
	}
	
	/**
	 * Convert a spectrum, using custom data abstraction.
	 *
	 * @param sourceFile
	 * @param conditions
	 * @param adapter May be null; conversion then fails.
	 * @param type
	 * @return 
	 */
	static final ConversionOutcome runConversion(Path sourceFile, 
												ConversionConditions conditions,
												SpectrumFile adapter,
												FileType type) {
		// Every later stage runs only while allRecoverable holds for this set. Adding a
		// non-recoverable error skips all remaining stages, but a recoverable one such as
		// AUTO_CSI_FAILED lets them continue.
		final Set <ConversionError> errorsFound = new HashSet<>();
		// The buffer holds up to 256*1024 characters of log text. That text is stored in the
		// persistence model on success.
		LogBuffer logBuffer = new LogBuffer(256*1024);		//Hold an in-memory copy of log output
		FourierSpectrum out = new FourierSpectrum();
		
		//------------------------------------------------------
		// COMPLETE SANITY CHECK BEFORE CONVERSION BEGINS
		//------------------------------------------------------
		
		if(sourceFile == null || conditions == null || adapter == null || type == null) {
			// This does not return early. The allRecoverable checks below skip every stage, and no
			// connection model is built.
			errorsFound.add(ConversionError.UNEXPECTED_FAILURE);
			Log.log("Aborting Conversion: missing required data");
		}
				
		try {
			long timestamp = System.currentTimeMillis();
			out.setConvDate(timestamp);

			//Log source and conditions information
			if(ConversionError.allRecoverable(errorsFound)){
				Log.logBlankLine();
				// The recorder is attached only once the inputs passed the check. The finally
				// block always removes it, even when conversion throws.
				Log.addRecorder(logBuffer);
				Log.log(Strings.centerWithFill("Starting Conversion", '='));
				Log.log(buildInfo);
				Log.log("Conversion began at: " + new Date(timestamp));
				Log.log("======= Conversion Settings =======");
				Log.log("Source File: " + sourceFile);
				Log.log("Source File Type:          " + type.getDescription());
				Log.log("Shape Indicator (CSI):     " + conditions.getConcentration().getValue() + " mM of "+ conditions.getSource().getLabel());
				Log.log("pH:                        " + (conditions.getPh() == null ? "auto" : conditions.getPh().getValue() + " (manual)"));
				Log.log("pH Uncertainty:            " + conditions.getPhError());
				String fillLog = conditions.getZeroFillFactor() <= 0 ? "auto" : Integer.toString(conditions.getZeroFillFactor());
				Log.log("Zero-Fill Target:          " + fillLog);
				double lineBroadening = conditions.getTolerance();
				Log.log("Line Broadening:           " + (lineBroadening == 0? "none" : (lineBroadening + " Hz")));
				Log.log("Auto Baseline Correction:  " + conditions.getInterpolation().toString().toLowerCase());
				Log.log("Auto Phase Correction:     " + conditions.getAutoPhase());
				double shimWidth = conditions.getShift();
				Log.log("Auto Shim Correction:      " + (shimWidth < 0 ? "false" : 
												(shimWidth == 0 ? "true (width: auto)" : ("true (width: " + shimWidth + " Hz)"))));
				Log.log("Water Deletion:            " + conditions.isSolventSuppressed());
			}

			//======================================================
			// Load Data from NMRData into FourierSpectrum
			//======================================================
			
			if(ConversionError.allRecoverable(errorsFound)){

				Log.log("======= Reading 3rd-party data from Source =======");
				assert adapter != null : "assertion 2";

				if(!loadAcquisitionParams(out,  adapter)) {
					errorsFound.add(ConversionError.UNEXPECTED_FAILURE);
				}		
			}
			
			//======================================================
			// Get FID from file as a time buffer
			//======================================================
			if(ConversionError.allRecoverable(errorsFound)) {
				ComplexNumber[] fid = adapter.getDataPoints();
				// An FID with 128 points or fewer is treated as invalid, so at least 129 complex
				// points are required.
				if(fid == null || fid.length <= 128) {
					Log.log("ERROR: NMRData provided an invalid fid."); 
					errorsFound.add(ConversionError.UNEXPECTED_FAILURE);
				} else {
					SampleBuffer time = SampleBuffer.of(fid);
					out.setTimeBuffer(time);
					Log.log("Time Domain Size:          " + time.getLength() + " complex points");
				}
			}
			
			//====================================================
			// Calculate frequency domain size post-zero-fill
			//====================================================
			if(ConversionError.allRecoverable(errorsFound)){

				int z;
				// u is read from the frequency buffer after the time buffer is set. z is then
				// chosen so the frequency size is at least u.
				int u = out.getReadoutFid().getLength();
				
				if(adapter.isComplex()) {
					int zeroFillFactor = conditions.getZeroFillFactor();
					if(zeroFillFactor <= 0) {
						//Zero-Fill Automatically: 1 zero is same as data point	
						z = NumericUtils.nextPowerOfTwoInt(2 * u);
					} else if(zeroFillFactor < u) {
						//Expand target array as needed: round up to avoid input array overflow
						z = NumericUtils.nextPowerOfTwoInt(u);
					} else {
						//System-defined setting must be powers of 2
						z = zeroFillFactor;
						assert NumericUtils.isPowerOfTwo(z);	
					}				
				} else {
					// Non-complex input ignores the zero-fill setting and only rounds u up to a
					// power of two. For example, u = 16000 gives 16384.
					z = NumericUtils.nextPowerOfTwoInt(u);
				}
				
				out.setNumPoints(z);
				Log.log("Frequency Domain Size:     " + z + " real points");
				
				assert out.getReadoutFid().getLength() <= out.getNumPoints();
			}
			
			//=================================================
			// Calculate initial vertical values
			//=================================================
			if(ConversionError.allRecoverable(errorsFound)){
				// Sets the initial vertical sweep from the unprocessed data. The frequency data is
				// cleared afterwards, so the first applyEffects rebuilds it from the time domain.
				out.recalculate(true, true);

				DoubleRange limits = out.getVertSwap();
				Log.logFormat("Vertical Sweep (initial):  %.4f to %.4f\n", limits.getLower(), limits.getUpper());

				out.setFrequencyData((double[]) null); //Trigger lazy fourier transformation
			}
			
			//==================================================
			// Apply defined and imported (pre-conversion) effects
			//==================================================
			
			if(ConversionError.allRecoverable(errorsFound)) {
				//Must not have any effects yet
				assert out.getEffectHistory().size() ==0;

				// Line broadening is added before imported effects, so it is applied first in the
				// history.
				List<Effect> effectList = Lists.newLinkedList();
				
				//Line broadening
				final double lineBroadening = conditions.getTolerance();
				if(lineBroadening != 0.0) {
					effectList.add(new LineBroadening(lineBroadening, out.getSpecWidth()));
				}

				//Import any effects from the adapter
				final List <Effect> imports = adapter.getParameters();
				if(imports != null && !imports.isEmpty()) {
					for(Effect eff : imports) {
						effectList.add(eff);
						Log.log("Imported effect:           " + eff.describe());
					}
				}
				
				//Apply all gathered effects
				Effect[] effects = effectList.toArray(new Effect[0]);
				applyEffects(out, effects);
			}
			//======================================================
			// Auto Phase 
			//======================================================
			if (ConversionError.allRecoverable(errorsFound) 
					&& conditions.getAutoPhase()){
				// Runs after the pre-conversion effects, so phasing sees the broadened spectrum. A
				// null result is only logged and is not recorded as an error.
				Phasing phCorrection = AutoPhaser.autophase(out, true);
				if(phCorrection != null) {
					applyEffects(out, phCorrection);
				} else {
					Log.log("Auto Phasing failed!");
				}
			}
			
			//=======================================================
			// Auto baseline correction
			//=======================================================
			if(ConversionError.allRecoverable(errorsFound) 
					&& conditions.getInterpolation() != ConversionConditions.InterpolationMode.NONE) {
				BaselineCorrection baseCorr = null;
				// NONE is excluded by the condition above. Any other mode not listed leaves
				// baseCorr null, and nothing is applied.
				switch(conditions.getInterpolation()) {
					case LINEAR: baseCorr = BaselineCorrector.endpointBaseline(out); break;
					case SPLINE: baseCorr = BaselineCorrector.autoBaseline(out, false); break;
				}
				
				if(baseCorr != null && !baseCorr.isIdentity()) {
					applyEffects(out, baseCorr);
				}
			}
			
			//======================================================
			// Apply shim correction (auto shim)
			//======================================================
			double sh = conditions.getShift();
			// A negative shift disables shim correction, zero lets the factory choose the width,
			// and a positive value is a width in Hz.
			boolean doShimCorr = sh >= 0 ? true : false;
			if(ConversionError.allRecoverable(errorsFound) && doShimCorr) {
				Log.log("======= Performing Shim Correction =======");
				
				// Simulated CSI calibration sets the calibration peak the shim factory works from.
				// Nothing is logged during it, and its result is ignored here.
				calibrateCsi(out, conditions, adapter, true);
				SatelliteCorrectionTerm shim = ShimCorrectionFactory.create(out, true);

				if(shim == null){
					Log.log("Automatic shim correction aborted.");
					errorsFound.add(ConversionError.AUTO_SHIM_FAILED);
				} else {
					if(sh > 0) {
						// The user width in Hz is converted to points before it replaces the width
						// chosen by the factory.
						double width = out.convertScaleInverse(FrequencyUnit.HZ, FrequencyUnit.PTS, sh);
						shim = shim.withWidth(width);
					} 
					applyEffects(out, shim); 

					//Report shim width in Hz
					double shimWidth = out.convertScaleInverse(FrequencyUnit.PTS, FrequencyUnit.HZ, shim.getWidth());
					// The cast truncates rather than rounds. For example, 1.239 becomes 123, which
					// is reported as 1.23.
					double roundedWidth = (int) (shimWidth * 100); //Two decimal places
					roundedWidth /= 100;
					Log.log("Applied shim correction: " + roundedWidth + "Hz");
				}
			}
			
			//======================================================
			// Calibrate CSI peak
			//======================================================
			if(ConversionError.allRecoverable(errorsFound)) {
				// Recalculates a copy, so the vertical values stored in out itself are left
				// unchanged.
				new FourierSpectrum(out).recalculate(true, true);
				
				Log.log("======= Calibrating CSI =======");
				// The CSI failure counts as an error only when the source is not enabled. An
				// enabled source accepts the approximated peak instead.
				if(!calibrateCsi(out, conditions, adapter, false) && !conditions.getSource().isEnabled()){
					errorsFound.add(ConversionError.AUTO_CSI_FAILED); 	
				}
			}
			
			//======================================================
			//Water Deletion (Solvent suppression)
			//======================================================
			if(ConversionError.allRecoverable(errorsFound) && conditions.isSolventSuppressed()) {
				Log.log("======= Deleting Water Region =======");
				
				boolean autoCsi =  errorsFound.contains(ConversionError.AUTO_CSI_FAILED);
				autoCsi = autoCsi || conditions.getSource().isEnabled();
				if(autoCsi) {
					Log.log("No csi; assuming water is in the spectrum center");
				}

				// When no usable CSI position exists, the range finder is told not to rely on the
				// CSI and falls back to the spectrum center.
				DoubleRange range = PeakRangeFinder.findPeakRange(out, !autoCsi);
				RegionDeletion rd = new RegionDeletion(range);
				Log.logFormat("Deleted water on range %d to %d\n",
						range.getLower().intValue(), range.getUpper().intValue());
				applyEffects(out, rd);
			}

			//======================================================
			//Detect pH and store it in spectrum
			//======================================================
			if(ConversionError.allRecoverable(errorsFound)) {
				Log.log("======= Finding spectrum pH =======");
				
				PHValue ph = conditions.getPh();
				if(ph == null) {
		
					// pH detection depends on the calibrated CSI peak, so a failed CSI skips
					// detection. PHValue.DEFAULT is used and AUTO_PH_FAILED is added.
					if(errorsFound.contains(ConversionError.AUTO_CSI_FAILED)) {
						Log.log("Can't find pH when CSI couldn't be found");
						ph = PHValue.DEFAULT;
						errorsFound.add(ConversionError.AUTO_PH_FAILED);
					} else {
						//Detect pH normally
						ph = PhDetector.detectPh(out);
						if(ph == null) {
							errorsFound.add(ConversionError.AUTO_PH_FAILED);
							ph = PHValue.DEFAULT;					
						}
					}
				} else {
					Log.log("User manually set pH: " + ph.getValue() );
				}
				
				assert ph != null;
				
				out.setPhase(ph);
				double phUncertain = conditions.getPhError();
				Log.log("pH Uncertainty set to: \u00b1 " + phUncertain);
				out.setPhUncertain(phUncertain);
			}

			
		} catch(Throwable th) {
			Log.logWithCause("Unexpected error while doing conversion!", th);
			errorsFound.add(ConversionError.UNEXPECTED_FAILURE);
		} finally {
			//Stop recording log output
			Log.removeRecorder(logBuffer);
		}
		
		//------------------------------------------------------
		// Create persistence model
		//------------------------------------------------------
		PersistentState persistenceModel = null;
		if(ConversionError.allRecoverable(errorsFound))
		{
			logBuffer.appendText(Strings.centerWithFill("Finished conversion", '='));
			String log = logBuffer.getContents();
			logBuffer = null; //Free memory;
			// The results are persisted only when every error is recoverable. A failed conversion
			// leaves the model null.
			persistenceModel = new PersistentState(
										7,
										buildInfo,
										new Date().getTime(),
										type,
										log
										);
			
		}

		//log completion
		final String logSuffix = ConversionError.allRecoverable(errorsFound) ? " (SUCCESS)" : " (Failure)";
		Log.log(Strings.centerWithFill("Finished conversion" + logSuffix, '='));
		Log.logBlankLine();
		
		// create connector (null if conversion failed)
		final  ConnectionModel conn = ConversionError.allRecoverable(errorsFound) 
				? new ConnectionModel(persistenceModel, out, null) 
				: null;
				
		// return with complete results
		return new ConversionOutcome(conditions, errorsFound, conn);
	}
	
	/**
	 * Load acquisition parameters from the adapter into the FourierSpectrum.
	 * 
	 * @param spectrum
	 * @param adapter
	 * @return false if a mandatory parameter is missing
	 */
	private static final boolean loadAcquisitionParams(FourierSpectrum spectrum, SpectrumFile adapter) {
		// Each step below runs only while the previous mandatory values were found. The first
		// missing mandatory value stops everything after it, including the optional values.
		boolean continueConversion = true;
		if(spectrum == null) {throw new IllegalArgumentException();}
		
		//Mandatory nmrdata parameters: present value or no conversion
		if(continueConversion) {
			double specWidth = adapter.getSpectralWidth();
			// Adapters report a missing value as -1 or less. Here spectral width and magnet
			// frequency are the two mandatory values.
			if(specWidth <= -1) {//Below possible values from adapters
				continueConversion = false;
				Log.log("ERROR: couldn't obtain Spectral Width.");
			} else {
				spectrum.setSpecWidth(specWidth);
				Log.log("Spectral Width:            " + specWidth);
			}			
		}
		
		if(continueConversion) {
			double magnetFreq = adapter.getMagnetFrequency();
			if(magnetFreq <= -1) {//Below possible values from adapters
				continueConversion = false;
				Log.log("ERROR: couldn't obtain Magnet Frequency.");
			} else {
				spectrum.setSpecFreq(magnetFreq);
				Log.log("Magnet Frequency:          " + magnetFreq);
			}
		}
		
		//Optional values for display
		if(continueConversion) {
			long temp = adapter.getTimestamp();
			if(temp ==  -1) {
				// Missing optional values are stored as distinct negative markers, -5001 to -5005,
				// one per field, instead of failing.
				temp = -5005L;
				Log.log("Acquisition Date:          NOT FOUND");
			} else {
				Log.log("Acquisition Date:          " + new Date(temp));
			}
			spectrum.setAcqDate(temp);		
		}
		
		
		if(continueConversion) {
			String pulseSequesnce = adapter.getPulseSequence();
			// This compares references, so only the PLACEHOLDER_TEXT instance itself counts as not
			// found. An equal string from elsewhere is kept as text.
			if(pulseSequesnce == SpectrumFile.PLACEHOLDER_TEXT) {
				pulseSequesnce = "";
				Log.log("Pulse Sequence:            NOT FOUND");
			} else {
				Log.log("Pulse Sequence:            " + pulseSequesnce);
			}
			spectrum.setPulseSeq(pulseSequesnce);		
		}
		
		if(continueConversion) {
			int numberOfTransients = adapter.getTransientCount();
			if(numberOfTransients <=  -1) {
				numberOfTransients = -5001;
				Log.log("# of Transients:           NOT FOUND");
			} else {
				Log.log("# of Transients:           " + numberOfTransients);
			}
			spectrum.setNumTrans(numberOfTransients);			
		}
		
		
		if(continueConversion) {
			double temperature = adapter.getTemperature();
			if(temperature <= -1) {//Below possible values from adapters
				temperature = -5003.0;
				Log.log("Acquisition Temp:          NOT FOUND");
			} else {
				Log.log("Acquisition Temp:          " + temperature);
			}
			spectrum.setTemp(temperature);			
		}
		
		if(continueConversion) {
			double firstDelay = adapter.getFirstDelay();
			if(firstDelay <= -1) { //Below possible values from adapters
				firstDelay = -5004.0;
				Log.log("First delay:               NOT FOUND");
			} else {
				Log.log("First delay:               " + firstDelay);
			}
			spectrum.setFirstDelay(firstDelay);			
		}	
		
	
		if(continueConversion) {
			String title = adapter.getTitle();
			
			if(title == null) {
				title = "";
			} 
			spectrum.setComment(title);		
		}
		
		return continueConversion;
	}
	
	/**
	 * Calibrates the CSI peak. Optionally does this in reference to pH
	 * 
	 * @param out
	 * @param conditions
	 * @param adapter
	 * @param simulate if true, nothing is logged.
	 * @return true if and only if the autofit succeeded.
	 */
	private static final boolean calibrateCsi(FourierSpectrum out, ConversionConditions conditions, SpectrumFile adapter, boolean simulate )
	{
		//Set concentration and CSI in the calib peak
		final CsiExpression csi = conditions.getSource();
		out.setCalibPeak(	out.getCalibPeak()
							.withConcentration(conditions.getConcentration())
							.withCsi(csi));
		
		//Try to autofit peak; save peak params
		double zeroHzRatio = adapter.getZeroHzRatio();
		// Double.MAX_VALUE means the adapter has no zero-Hz ratio, and NaN is passed to the
		// fitter. Otherwise, for example, a ratio of 0.5 with 65536 points gives point 32768.
		double zeroHzPoint = zeroHzRatio == Double.MAX_VALUE ? Double.NaN : zeroHzRatio * out.getNumPoints();
		double[] cp = PhFitter.getPhPeakParams(out, zeroHzPoint);
		final boolean autoFitSuccess = cp !=null;
		
		if(!simulate) {
			Log.log("Obtained " + csi.getLabel() + " peak shape via " + (autoFitSuccess ? "AUTOFIT" : "APPROXIMATION"));
		}
		
		//If autofit failed, fall back to approximated peak params.
		if(!autoFitSuccess) {
			// The fallback parameters come back as an array read as amplitude, center and width at
			// indexes 0, 1 and 2.
			cp = PhFitter.getFitParams(out, csi.isEnabled());
			clampCsiHeight(cp, conditions);
			
			if(zeroHzRatio != Double.MAX_VALUE){
				double absorbance = csi.phAbsorbance(out.getPhase());
				double centerPeakOffset = out.convertScaleInverse(FrequencyUnit.PPM, FrequencyUnit.PTS, absorbance);
				// The CSI center is placed at the zero-Hz point minus the pH-dependent shift in
				// points. This replaces the approximated center.
				double csiPeakPos = zeroHzPoint - centerPeakOffset;

				cp[1] = csiPeakPos;
				
				if(!simulate) { 
					Log.log("Used zeroHzRatio (" + (int)(zeroHzRatio * 100) + "%) to determine CSI peak center.");
				}
			}
			
		}
		
		if(!simulate) {
			Log.logFormat("Set CSI peak center: A = %f, C = %.1f,  W = %.2f\n", cp[0], cp[1], cp[2]);
		}

		out.setCalibPeak(
				out.getCalibPeak()
				.withTolerance(cp[0])
				.withPosition(cp[1])
				.withLinewidth(cp[2])
				);
		
		return autoFitSuccess;		
	}
	
	/** 
	 * Handle imaginary CSI import mode: force the peak height back to the
	 * height given in the conditions' extras.
	 * 
	 * @param cp
	 */
	private static void clampCsiHeight(double[] cp, ConversionConditions conditions) {
		
		// Because of this check, the conditions null test below is always true.
		Preconditions.checkNotNull(conditions);

		/*
		 * Determines whether or not to force the peak back to the
		 * given height.
		 */
		final boolean clamp = 
				cp != null 
				&& cp[0] > 0.0
				&& conditions != null
				&& conditions.getExtras().containsKey("bratenia.imaginary.csi.height.pts");
		
		if(clamp) {
			
			// Clamping requires an enabled source. Otherwise an IllegalArgumentException is
			// thrown.
			Preconditions.checkArgument(conditions.getSource().isEnabled());
			
			final double ERROR = -1.0;
			double clampHeight = ERROR;
			final double THRESHOLD = 100.1;
			
			try {
				clampHeight =  Double.parseDouble((String) conditions.getExtras().get("bratenia.imaginary.csi.height.pts"));
			} catch (NumberFormatException ex) {
				throw new RuntimeException(ex);
			}
			
			assert clampHeight > 0.0;
			
			//Range of measured heights that get forced to the given height
			DoubleRange r = new DoubleRange(clampHeight * THRESHOLD, clampHeight / THRESHOLD); 
			double measure = cp[0]; //height
			
			if(r.contains(measure)  && measure != clampHeight) {
				cp[0] = clampHeight;
				Log.log("Imaginary CSI Height was FORCED to: " + clampHeight);
			}
		}
		
	}

	/**
	 * Apply effects to a spectrum, recording them in its effect history.
	 * 
	 * @param destination must not be null; must have a valid time domain
	 * @param toAdd array must not be null; okay to have zero effects.
	 */
	private static void applyEffects(FourierSpectrum destination, Effect ... toAdd) {
		// Effects are folded onto the existing history in argument order. An empty array leaves
		// the history unchanged and only reprocesses the data.
		if(destination == null || toAdd == null) { throw new IllegalArgumentException();}
		if(destination.getTimeData() == null) { throw new IllegalArgumentException("Time domain must be set!");}
		
		//Calculate effects and effect history
		EffectHistory origHist = destination.getEffectHistory();
		EffectHistory newHist = origHist;
		for(Effect eff : toAdd) {
			newHist = EffectHistory.append(newHist, eff);
		}

		
		//Process ALL spectra and return new frequency data
		final double[] frequencySpectrum;
		double[] input = destination.getFrequencyData();
		// With no frequency data cached, the whole new history is processed from the time domain.
		// Otherwise only the added effects are applied to the current frequency data.
		if(input == null) {
			//No frequency spectrum is yet available:
			//Input is the origin data (we begin with the time domain).
			ComplexNumber[] timeDomain = destination.getTimeData();
			assert timeDomain != null;
			frequencySpectrum = newHist.processSpectra(timeDomain);
		} else {
			//Successively apply toAdd to the existing frequency domain
			assert newHist.isCompatibleWith(origHist);
			frequencySpectrum = newHist.applyFrom(origHist, input);
		}
		
		
		//put results in  FourierSpectrum
		destination.setEffectHistory(newHist);
		destination.setFrequencyData(frequencySpectrum );
	}
}
