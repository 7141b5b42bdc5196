package bratenia.ccma.autophase;

import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.desktop.FidTransforms;
import bratenia.ccma.desktop.PeakUtils;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.effects.Phasing;
import bratenia.math.ComplexNumber;
import bratenia.math.NumericUtils;
import bratenia.util.Stopwatch;
import bratenia.util.Strings;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.log.Log;
import bratenia.util.range.DoubleRange;
import bratenia.util.range.IntegerRange;
import bratenia.util.range.Range;

import com.google.common.collect.Lists;
import com.imsl.math.MinUncon;
import com.imsl.stat.LinearRegression;

import java.io.BufferedWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.ceil;
import static java.lang.Math.log;
import static java.lang.Math.max;
import static java.lang.Math.min;

/**
 * This class implements an algorithm for automatically adjusting phase of spectra via
 * optimization.  A given spectrum is inspected and global phase space
 * is searched to find the phase set resulting in a spectrum that looks "most like a
 * real spectrum".  The algorithm will also (optionally) inspect the local parts of the spectrum to
 * tune the phase on the baseline.
 */
public final class AutoPhaser {
//region --- Variables & Static Data ---
	static final String debugDir = null;
//endregion
//region --- Methods + Logic ---
	/**
	 * Entry point to begin auto phasing the given spectrum.  This method should be called from
	 * a non-UI thread.
	 *
	 * @param before spectrum to phase
     * @param tunePhaseRanges  if set will attempt local region tuning
	 * @return phase which (empirically) "looks most like a spectrum".  May be null if something
     * went wrong during the automatic phase process.  A null response
     * represents the case of "no phase changes recommended"
	 */
	public static final Phasing autophase(FourierSpectrum before, boolean tunePhaseRanges){
		// The optimizers are slow, so this must not run on the graphics thread; the argument false
		// asserts the caller is off it.
		GraphicsThreads.checkGraphicsThread(false);
		checkNotNull(before);
		checkNotNull(before.getFrequencyData());
		// Spectra under 1024 points are rejected up front; returning null means no phase change is
		// recommended.
		if(before.getFrequencyData().length < 1024){
			Log.log("Spectrum is too small to autophase");
			return null;
		}

		Stopwatch timer = new Stopwatch();
		Log.log(Strings.centerWithDashes(" STARTING AUTOPHASE ALGORITHM "));

		// Global Optimization
        // -------------------------------------------------------------------------
		SpectrumData spectrum = new SpectrumData(before);
		Phasing globalPhase = globalOptimize(spectrum,true,true);

		// find the local tuning regions on the globally phased spectrum
		boolean[] baseline = null;
		IntegerRange firstOrderTune = null;
		IntegerRange zeroOrderTune = null;
		if(globalPhase != null && tunePhaseRanges) {
			double[] filtered = new double[spectrum.getNumPoints()];
			FidTransforms.rotatePhase(globalPhase, spectrum.getReal(), spectrum.getImag(), filtered);
			FourierSpectrum disp = new FourierSpectrum(before);
			disp.setFrequencyData(filtered);

			baseline = computeBaselineMask(disp);
			IntegerRange[] regions = RegionFinder.findGaps(disp, baseline);
			if(regions == null){
				firstOrderTune = null;
				zeroOrderTune = null;
			} else {
				firstOrderTune = regions[0];
				zeroOrderTune = regions[1];
			}
		}

		// Local Optimization
		// -------------------------------------------------------------------------
		Phasing tunedPhase = null;
		if(globalPhase != null){

			if(!tunePhaseRanges){
				Log.log("--> skipping local region tuning at user request.");
			}

			else if(firstOrderTune == null && zeroOrderTune == null){
				Log.log("--> tuning regions not found, skipping local tuning.");
			} else {
				Log.log("--> local tuning first-order on: " + firstOrderTune);
				Log.log("--> local tuning zero-order on: " + zeroOrderTune);

				int maxIterations = 20;
				double convergenceTol = 0.0017453292519943296; // 0.1 degrees in radians
				double divergenceTol = 0.08726646259971647; // 5 degrees in radians

				List<Phasing> history = Lists.newLinkedList();

				tunedPhase = findStartPoint(spectrum, firstOrderTune, zeroOrderTune);
				// Sentinel far from any real phase so the first iteration always counts as moving
				// and the convergence test cannot stop before one full pass.
				Phasing lastTuned = new Phasing(-1337,-1337);
				Phasing previousTuned = lastTuned;
				boolean continueTuning = true;
				// A null result from either local pass ends the loop and discards local tuning,
				// falling back to the global phase.
				for(int i=0;i<maxIterations && tunedPhase != null && continueTuning;i++){
					tunedPhase = localOptimize(spectrum,baseline,tunedPhase,firstOrderTune,false);
					// First order is tuned on its own region first, then zero order on its region,
					// both starting from the updated phase.
					if(tunedPhase != null){ tunedPhase = localOptimize(spectrum,baseline,tunedPhase,zeroOrderTune,true); }

					if(tunedPhase != null){ history.add(tunedPhase); }
					if(tunedPhase != null){
						// Tuning stops once neither angle moves more than 0.1 degrees between
						// successive passes; with 20 passes at most, it may also end unconverged.
						continueTuning = abs(lastTuned.getZeroOrderPhase() - tunedPhase.getZeroOrderPhase()) > convergenceTol ||
								abs(lastTuned.getFirstOrderPhase() - tunedPhase.getFirstOrderPhase()) > convergenceTol;
						previousTuned = lastTuned;
						lastTuned = tunedPhase;
					}
				}

				// give up on local tuning if the last iteration still moved too far
				boolean fail = tunedPhase != null && ( abs(previousTuned.getZeroOrderPhase() - tunedPhase.getZeroOrderPhase()) > divergenceTol ||
						abs(previousTuned.getFirstOrderPhase() - tunedPhase.getFirstOrderPhase()) > divergenceTol );
				if(fail){
					Log.log("--> local tuning couldn't converge. skipping");
					tunedPhase = null;
				}

			}
		}

		// Decides which solution to use, if any
		// -------------------------------------------------------------------------
		Phasing best = globalPhase;
		if(tunedPhase != null){ best = tunedPhase; }
		if(best != null){
			// Normalizes the chosen angles before logging and returning, whichever of the global
			// or tuned solution was kept.
			best = best.normalized();
			Log.logFormat("--> autophased spectrum to: [%.2f°, %.2f°]\n",best.getZeroOrderDegrees(),best.getFirstOrderDegrees());
		} else {
			Log.log("ERROR while performing autophase.  No changes applied.");
		}
		Log.logFormat("--> Total Running Time: %.2f s\n",timer.elapsedSeconds());
		Log.log(Strings.centerWithDashes(null));
		return best;
	}
//endregion
//region --- Functions & Methods (Private Sections) ---
//region --- Optimization ---
	/**
	 * Finds the phase parameters that make the spectrum look "more like a spectrum".  This
	 * is determined by minimizing the entropy of the phased spectrum.
	 * <p>
	 * The entropy function is pulled out into a separate function and a
	 * library minimizer is used to find the minimum.
	 *
	 * @param spectrum Read-only Data for a spectrum with frequency data and imaginary space
	 * @param zeroOrder if true, zero-order phase is optimized
	 * @param firstOrder if true, first-order phase is optimized
	 * @return phase which minimizes the entropy function on the given spectrum
     * -- or -- null if something goes wrong during the solution
	 */
	private static final Phasing globalOptimize(SpectrumData spectrum, boolean zeroOrder, boolean firstOrder){
		checkNotNull(spectrum);
		checkArgument(firstOrder || zeroOrder);

		IntegerRange centralRange = RegionFinder.centralRange(spectrum);
		boolean success = true;
		Phasing phase = new Phasing();

		// zero first, then first order ...
		if(success && zeroOrder){
			PhaseOptimizer solver = new PhaseOptimizer();
			solver.setGuess(phase.getZeroOrderPhase());
			Double zsol = solver.solve( new EntropyFunction(phase,spectrum,true,centralRange) );
			success = (zsol != null);

			// The minimizer can land on the solution rotated by pi, which has the same entropy
			// with the signal upside down; this checks for that.
			if(success){ phase = fixPhaseInversion(new Phasing(zsol,phase.getFirstOrderPhase()),spectrum); }
		}
		if(success && firstOrder){
			PhaseOptimizer solver = new PhaseOptimizer();
			solver.setGuess(phase.getFirstOrderPhase());
			Double fsol = solver.solve( new EntropyFunction(phase,spectrum,false,centralRange) );
			success = (fsol != null);
			if(success){ phase = new Phasing(phase.getZeroOrderPhase(),fsol); }
		}


		if(success){
			Log.logFormatUnless(true,"--> global optimization settled on: [%.2f°, %.2f°]\n",
				phase.getZeroOrderPhase() * 180d / PI,
				phase.getFirstOrderPhase() * 180d / PI);
			return phase;
		} else {
			Log.log("--> global optimization failed to find a solution.");
			return null;
		}


	}


	/**
	 * Corrects phase inversion by checking the regions of the spectrum on either side
	 * of the central region.  If the negative values dominate those parts of the
	 * spectrum the result is inverted by PI.
	 *
	 * @return either the original phase provided in %zero% or the above inverted phase.  never null
	 */
	private static final Phasing fixPhaseInversion(Phasing zero, SpectrumData spectrum){
		checkNotNull(spectrum);
		checkNotNull(zero);

		double[] zeroPhase = new double[spectrum.getNumPoints()];
		FidTransforms.rotatePhase(zero, spectrum.getReal(), spectrum.getImag(), zeroPhase);

		// value range of the parts left and right of the central region
		IntegerRange center = RegionFinder.centralRange(spectrum);
		IntegerRange spectrumRange = spectrum.getPointRange();
		IntegerRange edge1 = new IntegerRange( spectrumRange.getLower(), center.getLower());
		IntegerRange edge2 = new IntegerRange( center.getUpper(), spectrumRange.getUpper());
		DoubleRange surrounding = Range.span(
			NumericUtils.range(zeroPhase, edge1.getLower().intValue(), edge1.getUpper().intValue()),
			NumericUtils.range(zeroPhase, edge2.getLower().intValue(), edge2.getUpper().intValue()));

		// flip
		if( abs(surrounding.getLower()) > abs(surrounding.getUpper()) ){
			Log.logUnless(true,"--> fixed phase inversion (global optimization)");
			// Adding pi flips the sign of every phased point; normalizing keeps the angle in the
			// canonical range.
			return new Phasing(zero.getZeroOrderPhase()+PI,zero.getFirstOrderPhase()).normalized();
		} else {
			return zero;
		}
	}


	/**
	 * Does one iteration of local optimization within a single phase type.  Convergence of the two phase
	 * parameters is decided by the parent method.
	 *
	 * @param spectrum read-only container for real/imaginary spectrum information
	 * @param baseline mask where true marks points corresponding to signal.
	 * @param start initial position for optimization of local region
	 * @param range range to tune the spectrum on
	 * @param zeroOrder if true, zero-order phase is tuned, otherwise first-order phase
	 * @return phase of optimally locally tuned region.  returns null if something goes wrong during
     *         optimization.
	 */
	private static final Phasing localOptimize(SpectrumData spectrum, boolean[] baseline, Phasing start,
                                               IntegerRange range, boolean zeroOrder){

		checkNotNull(spectrum);
		checkNotNull(baseline);
		checkNotNull(start);
		checkNotNull(range);
		checkArgument(range.size() > 0);


		Phasing current = start;
		boolean success = true;
		if(success && zeroOrder){
			BaselineFunction badness = new BaselineFunction(current,spectrum,baseline,true,range);
			PhaseOptimizer solver = new PhaseOptimizer();
			solver.setGuess(current.getZeroOrderPhase());
			Double zsol = solver.solve(badness);
			success = (zsol != null);
			if(success){ current = new Phasing(zsol,current.getFirstOrderPhase()); }
		}
		if(success && !zeroOrder){
			BaselineFunction badness = new BaselineFunction(current,spectrum,baseline,false,range);
			PhaseOptimizer solver = new PhaseOptimizer();
			solver.setGuess(current.getFirstOrderPhase());
			Double fsol = solver.solve(badness);
			success = (fsol != null);
			if(success){ current = new Phasing(current.getZeroOrderPhase(),fsol); }
		}

		if(success){
			return current;
		} else {
			Log.log("--> local optimization failed to find a solution.");
			return null;
		}
	}


	/**
	 * Initial guess at optimal local tuning parameter.  Coordinate descent with simple 8-point
	 * line search.
	 *
	 * @param spectrum spectrum to inspect
	 * @param firstOrderTune range to tune first order on
	 * @param zeroOrderTune range to tune zero order on
	 * @return best bet for where initial value should start
	 */
	private static final Phasing findStartPoint(SpectrumData spectrum, IntegerRange firstOrderTune, IntegerRange zeroOrderTune){
		// eight angles from pi down to -3*pi/4 in steps of pi/4
		double[] lines = {
			PI,
			2.356194490192345,
			PI/2,
			PI/4,
			0.0,
			-PI/4,
			-PI/2,
			-2.356194490192345
		};

		Phasing best = new Phasing();
		double max = Double.NEGATIVE_INFINITY;
		for(double p : lines){
			Phasing test = new Phasing(p,0.0);
			// Zero order is scanned first with first order held at 0, then first order is scanned
			// with the best zero-order angle kept.
			double m = computeLocalScore(spectrum,zeroOrderTune,test);
			if(m > max){
				max = m;
				best = test;
			}
		}
		max = Double.NEGATIVE_INFINITY;
		for(double p : lines){
			Phasing test = new Phasing(best.getZeroOrderPhase(),p);
			double m = computeLocalScore(spectrum,firstOrderTune,test);
			if(m > max){
				max = m;
				best = test;
			}
		}

		Log.logFormatUnless(true,"--> local optimization started at: [%.2f°, %.2f°]\n",
				best.getZeroOrderPhase() * 180d / PI,
				best.getFirstOrderPhase() * 180d / PI);


		return best;
	}


	/**
	 * Computes the highest phased value within the range, relative to the larger of the
	 * two values at the ends of the range.
	 */
	private static double computeLocalScore(SpectrumData spectrum, IntegerRange range, Phasing test){
		double m = Double.NEGATIVE_INFINITY;
		// Both ends are included; h is the larger of the two end values, so the score is how far
		// the tallest point rises above the higher edge.
		int lower = range.getLower();
		int upper = range.getUpper();
		double h = max(FidTransforms.rotatePhaseAt(test,spectrum.real,spectrum.imag, lower),
				FidTransforms.rotatePhaseAt(test,spectrum.real,spectrum.imag,upper));
		for(int i=lower; i<=upper; i++){
			m = max(FidTransforms.rotatePhaseAt(test,spectrum.real,spectrum.imag,i) - h, m);
		}
		return m;
	}
//endregion

	/**
	 * Rough estimation of frequency spectrum baseline.
	 *
	 * @param corrected Spectrum information currently phase corrected
	 * @return mask where true marks points that probably contain signal and false marks
	 * 		points that are probably baseline noise.
	 */
	private static final boolean[] computeBaselineMask(FourierSpectrum corrected){
		checkNotNull(corrected);
		checkArgument(corrected.getFrequencyData().length > 0);

		// half-width of the neighbourhood inspected around each point, in Hz
		double pm = 10d;

		boolean[] noise = BaselineCorrector.computeSignalMap(corrected,false,true);
		double noisePPM = pm;
		// The 10 Hz window is converted to a point count, so the neighbourhood width depends on
		// the spectrum's resolution.
		int points = (int)corrected.convertScaleInverse(FrequencyUnit.HZ,FrequencyUnit.PTS,noisePPM);

		// signal points whose value lies within the spread of the nearby baseline points
		// are marked as baseline
		boolean[] noise2 = Arrays.copyOf(noise,noise.length);
		double[] data = corrected.getFrequencyData();
		// Points within the window's width of either end are skipped, keeping n inside the array
		// bounds.
		for(int i=points; i<data.length-points-1; i++){
			if(noise2[i]){
				double min = Double.POSITIVE_INFINITY;
				double max = Double.NEGATIVE_INFINITY;
				for(int n=i-points; n<i+points; n++){
					if(!noise2[n]){
						max = (max(max,data[n]));
						min = (min(min,data[n]));
					}
				}
				// Max stays infinite only when no baseline point lies in the window; such signal
				// points keep their classification.
				if(!Double.isInfinite(max)){
					double delta = (max - min);

					// The acceptance band extends one full spread beyond each side; for example
					// baseline values from -2 to 4 give a spread of 6 and accept values strictly
					// between -8 and 10.
					if(data[i] < max+delta && data[i] > min-delta){
						noise[i] = false;
					}
				}
			}
		}

		// debug output, only written when debugDir is set
		if(debugDir != null) {
            Path user = Paths.get(debugDir);
			Path out = user.resolve("autophase-spectrum.dat");
            try(BufferedWriter writer = Files.newBufferedWriter(out,StandardCharsets.UTF_8)) {
                for (int i = 0; i < noise.length; i++) {
					writer.write(data[i]+"\n");
                }
            }  catch (Throwable t){
				Log.logException(t);
			}
        }
		if(debugDir != null) {
			Path user = Paths.get(debugDir);
			Path out = user.resolve("autophase-baseline.dat");
			try(BufferedWriter writer = Files.newBufferedWriter(out,StandardCharsets.UTF_8)) {
				for (int i = 0; i < noise.length; i++) {
					if(!noise[i]){
						writer.write(data[i]+"\n");
					} else {
						writer.write("0\n");
					}

				}
			}  catch (Throwable t){
				Log.logException(t);
			}
		}


		return noise;
	}
//endregion
//region --- Embedded Classes ---
	/**
	 * Thin subclass to make using fid values a little easier to use in conjunction with
	 * library calls.
	 */
	private static class SpectrumData extends FourierSpectrum
	{
		final double[] real;
		final double[] imag;
		public SpectrumData(FourierSpectrum s){
			super(s);
			GraphicsThreads.checkGraphicsThread(false);
			checkNotNull(s.getFrequencyData());

			// The frequency data is cloned so that changes to this copy do not write into the
			// caller's spectrum array.
			setFrequencyData(s.getFrequencyData().clone());

			ComplexNumber[] time = FidTransforms.buildFidFromSpectrum(s.getFrequencyData());

			real = new double[time.length];
			imag = new double[time.length];
			// real and imag hold the components that rotatePhase and rotatePhaseAt combine to
			// produce the phased spectrum at each point.
			FidTransforms.inverseFidToComponents(time,true,real,imag);
		}

		public double[] getReal()
		{
			return real;
		}

		public double[] getImag()
		{
			return imag;
		}

	}

	/**
	 * Wraps the library minimizer for a single phase angle.  Solutions outside of
	 * -2 pi to 2 pi are rejected.
	 */
	private static class PhaseOptimizer extends MinUncon {
		public PhaseOptimizer(){
			super();
			setStep(0.1);
			// The library bound limits the search step size; the solve method below separately
			// rejects any result outside plus or minus 2 pi.
			setBound(2*PI); // optimal solution *must* be between -2 pi and 2pi
		}

		public Double solve(MinUncon.Function function){
			try {
				double solution = this.computeMin(function);
				// Out-of-range solutions and any library exception both become null, which callers
				// treat as optimization failure.
				if(abs(solution) > 2*PI) return null;
				else return solution;
			} catch (Throwable t){
				Log.logWithCause("Unexpected error solving phase optimization: ",t);
				return null;
			}
		}
	}

	/**
	 * Returns entropy value of the given spectrum.  The lower the entropy value, the closer the spectrum is to
	 * optimal phase settings.
	 */
	private static class EntropyFunction implements MinUncon.Function
	{
		private final Phasing phase;
		private final IntegerRange range;
		private final boolean firstOrder;
		private final double[] real;
		private final double[] imag;

		private EntropyFunction(Phasing phase, SpectrumData data, boolean zeroOrder, IntegerRange range) {
			checkNotNull(phase);
			checkNotNull(data);
			checkNotNull(range);

			this.phase = phase;
			// The flag passed as zeroOrder is stored as firstOrder; when true, f() varies the
			// zero-order angle and keeps the first-order angle fixed, so the field name is the
			// reverse of its effect.
			this.firstOrder = zeroOrder;
			this.range = range;
			real = data.getReal();
			imag = data.getImag();
		}

		/**
		 * Entropy of the spectrum phased with the given angle.
		 */
		@Override
		public final double f(double f){
			Phasing p;
			// Varies the zero-order angle because the stored flag came from the zeroOrder
			// argument; the other branch varies the first-order angle.
			if(firstOrder) p = new Phasing(f,phase.getFirstOrderPhase());
			else p = new Phasing(phase.getZeroOrderPhase(),f);
			double[] phased = new double[real.length];
			FidTransforms.rotatePhase(p,real,imag,phased);
			double entropy = entropy(phased, range);

			return entropy;
		}

		/**
		 * Calculates the entropy of a phased spectrum.
		 */
		private static final double entropy(double[] phaseSpectrum, IntegerRange zeroed){
			// A null range is replaced by a single point far outside any index, so every index
			// counts as excluded from the zeroed region and the whole spectrum contributes.
			if(zeroed == null) zeroed = new IntegerRange(-1337,-1337);
			double[] s = phaseSpectrum.clone();

			// absolute differences between neighbouring points
			PeakUtils.toDifferences(s);
			for(int i=0; i<s.length; i++) s[i] = abs(s[i]);

			// normalize to 100% probability density
			double total = 0;
			// Points inside the central range are left out of both the normalizing total and the
			// entropy sum, so the central region never influences the score.
			for(int i=0; i<s.length; i++) if(zeroed.excludes(i)) total += s[i];
			// If every included difference is zero, total is zero and the division gives NaN or
			// infinity; the s[i] > 0 test below then skips NaN entries.
			for(int i=0; i<s.length; i++) s[i] /= total;

			// then do entropy calculation
			double entropy = 0;
			for(int i=0; i<s.length; i++) {
				// Zero-probability points are skipped because 0 * log(0) would evaluate to NaN
				// instead of the limit 0.
				if(s[i] > 0 && zeroed.excludes(i)){
					entropy += -1 * s[i] * log(s[i]);
				}
			}
			return entropy;
		}
	}

	/**
	 * Returns discrete measure of how much the baseline noise is most likely not noise at all but
	 * some actual signal.  Computes a best fit of the baseline and then penalizes based on the
	 * residual of the fit (distance from line best fit to baseline).
	 */
	private static class BaselineFunction implements MinUncon.Function
	{

		private final Phasing phase;
		private final boolean firstOrder;
		private final double[] real;
		private final double[] imag;
		private final int[] baseline;

		private BaselineFunction(Phasing phase, SpectrumData data, boolean[] baseline,
                                 boolean zeroOrder, IntegerRange range){
			checkNotNull(phase);
			checkNotNull(data);
			checkNotNull(range);

			checkArgument(range.getLower() >= 0);
			checkArgument(range.getUpper() < data.getNumPoints());

			this.phase = phase;
			this.firstOrder = zeroOrder;
			real = data.getReal();
			imag = data.getImag();

			// see what really is noise.
			int size = range.exactSize().intValue();
			int lower = range.getLower();
			// exactSize is used to find the end, so the loop covers [lower, lower+size).
			int upper = lower+size;
			double min = Double.POSITIVE_INFINITY;
			double max = Double.NEGATIVE_INFINITY;

			for(int i=lower; i<upper; i++){
				// Only points the mask marks as false (baseline) set the value range used to
				// choose baseline candidates.
				if(baseline[i] == false){
					double v = FidTransforms.rotatePhaseAt(phase,real,imag,i);
					if(v < min) min = v;
					if(v > max) max = v;
				}
			}

			if(Double.isInfinite(min) || Double.isInfinite(max)){
				// Thrown from the constructor, so it propagates out of localOptimize rather than
				// returning null.
				throw new RuntimeException("no baseline found");
			} else {
				double start = min;
				double end = max;
				// start is lowered by half the spread; end then uses the already lowered start, so
				// it is raised by three quarters of the original spread. For min 0 and max 4:
				// start -2, end 7.
				start -= (max - min) / 2;
				end += (max - start) / 2;

				List<Integer> found = Lists.newLinkedList();
				for(int i=lower; i<upper; i++){
					double v = FidTransforms.rotatePhaseAt(phase,real,imag,i);
					if(v > start && v < end){
						found.add(i);
					}
				}

				// At least three points are required so the line fit in residual has more points
				// than coefficients.
				if(found.size() <= 2){
					throw new RuntimeException("not enough baseline found");
				}

				found = thinBaseline(found);
				this.baseline = new int[found.size()];

				for(int i=0; i<this.baseline.length; i++){
					this.baseline[i] = found.get(i);
				}
			}

		}

		/**
		 * Baseline residual of the spectrum phased with the given angle.
		 */
		@Override
		public final double f(double f){
			Phasing p;
			// Same convention as EntropyFunction: a true flag means the zero-order angle is the
			// variable being optimized.
			if(firstOrder) p = new Phasing(f,phase.getFirstOrderPhase());
			else p = new Phasing(phase.getZeroOrderPhase(),f);
			double val = residual(p);

			// A sum of absolute residuals is never negative.
			assert val >= 0;
			return val;
		}

		/**
		 * Fit a line to the baseline points, then sum the absolute distance of each point to
		 * the line.
		 */
        private double residual(Phasing phase){
            checkNotNull(phase);

            // One regressor with an intercept term, so the coefficients are intercept then slope.
            LinearRegression regress = new LinearRegression(1, true);
            for (int  i : baseline){
                double[] x = new double[]{ i };
                double y = FidTransforms.rotatePhaseAt(phase, real, imag, i);
                regress.update(x, y);
            }

            double[] coeff = regress.getCoefficients();
            double intercept = coeff[0];
            double slope = coeff[1];
            double total = 0d;
            for(int i : baseline){
                double v = FidTransforms.rotatePhaseAt(phase,real,imag,i);
                double fit = i * slope + intercept;
                double r = abs(v - fit);
                total += r;
            }

            return total;
        }

		private List<Integer> thinBaseline(List<Integer> found){
			checkNotNull(found);

			// reduce size of baseline to simplify processing
			double desired = 2500;
			// Keeps about 2500 points: 10000 found gives skip 4 and 2500 kept. With skip of 2 or
			// less the list is kept whole, so up to 5000 points may remain.
			int skip = (int)ceil( found.size() / desired );

			List<Integer> filteredBaseline;
			if(skip <= 2) filteredBaseline = found;
			else {
				filteredBaseline = Lists.newLinkedList();
				// Indexed get on a linked list is linear per call, so this loop is quadratic in
				// the list size.
				for(int i=0; i<found.size(); i += skip) filteredBaseline.add(found.get(i));
			}

			return filteredBaseline;
		}
	}
//endregion
}
