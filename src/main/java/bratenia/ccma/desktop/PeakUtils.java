package bratenia.ccma.desktop;

import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.spectrum.AcquisitionSettings;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.math.NumericUtils;
import bratenia.util.log.Log;
import bratenia.util.range.DoubleRange;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public final class PeakUtils {

    /**
     * Returns the range of values in the array between and including the two
     * specified indices. If startIndex is -1 and endIndex is -1, the entire
     * range from 0 to length-1 is processed. indices outside of the range
     * 0..length-1 are not allowed.
     */

    public static final DoubleRange rangeOf(double[] data, int startIndex, int endIndex) {
	if (data == null || data.length == 0 || startIndex > endIndex) {
	    throw new IllegalArgumentException();
	}
	if (startIndex == -1 && endIndex == -1) {
	    startIndex = 0;
	    endIndex = data.length - 1;
	}
	double lowest = data[startIndex];
	double highest = data[startIndex];
	for (int i = startIndex + 1; i <= endIndex; i++) {
	    lowest = Math.min(lowest, data[i]);
	    highest = Math.max(highest, data[i]);
	}
	return new DoubleRange(lowest, highest);
    }

    /**
     * area = base * height average this by averaging the height at the start of
     * the base with the height at the end of the base if either sign is
     * negative at the end of the scan, we need to find where the curve crosses
     * zero and if it crosses, divide the scan into two scans (this one and a
     * new scan to the right).
     */

    public static final double areaUnder(double[] data, DoubleRange rangeOfInterest) {
	if (data == null || data.length == 0) {
	    throw new IllegalArgumentException();
	}
	if (rangeOfInterest == null) {
	    rangeOfInterest = DoubleRange.FULL_RANGE;
	}
	if (rangeOfInterest.length() == 0) {
	    return 0.0;
	}

	DoubleRange allPoints = new DoubleRange(0.0, data.length);
	double rawStart = allPoints.clamp(rangeOfInterest.getLower());
	double rawEnd = allPoints.clamp(rangeOfInterest.getUpper());

	// Fractional range ends are split: the whole-point span [ceil(lower), floor(upper)] is summed
	// segment by segment, and the leftover fractions on each side are added as partial trapezoids.
	// E.g. range 2.3..5.6 gives whole segments 3..5, a 0.7-wide left fringe and a 0.6-wide right
	// fringe.
	int startIndex = (int) Math.ceil(rawStart);
	int endIndex = (int) Math.floor(rawEnd);
	// When both range ends fall inside one segment (e.g. 2.3..2.8 gives start 3, end 2), the loop
	// and both fringes add nothing and the single-segment branch below computes the whole area.
	boolean endsSame = (startIndex > endIndex);

	// first calculate area in the region of full interest:
	double totalArea = 0.0;
	final int hi = data.length - 1;
	for (int i = startIndex; i < endIndex; i++) {
	    double datOne = data[i];
	    // At the last point there is no right neighbour, so the segment is treated as flat at that
	    // value.
	    double datTwo = i >= hi ? data[i] : data[i + 1];
	    totalArea += segmentArea(i, datOne, i + 1, datTwo);
	}

	// calculate area from rawStart to startIndex
	// this is an area trapezoid whose bottom is within a base
	double leftW = startIndex - rawStart;
	if (leftW != 0 && endsSame == false) {

	    assert (startIndex > 0);
	    boolean beyondBase = (startIndex > data.length - 1);
	    // When startIndex is past the last point (range clamped to data.length), the fringe is
	    // flat at the last value instead of reading beyond the array.
	    double slope = beyondBase ? 0.0 : data[startIndex] - data[startIndex - 1];
	    double intercept = data[startIndex - 1] - (slope * (startIndex - 1));
	    double xOne = startIndex - leftW;
	    double yOne = slope * xOne + intercept;
	    double xTwo = startIndex;
	    double yTwo = beyondBase ? data[startIndex - 1] : data[startIndex];
	    double areaFringeLeft = segmentArea(xOne, yOne, xTwo, yTwo);
	    totalArea += areaFringeLeft;
	}

	// calculate area from endIndex to end.
	double rightW = rawEnd - endIndex;
	if (rightW != 0 && endsSame == false) {

	    assert (endIndex < data.length);
	    // The last point has no right neighbour, so the right fringe is extended flat at that
	    // value.
	    boolean beyondBase = (endIndex == data.length - 1);
	    double slope = beyondBase ? 0.0 : data[endIndex + 1] - data[endIndex];
	    double intercept = data[endIndex] - slope * endIndex;
	    double xOne = endIndex;
	    double yOne = data[endIndex];
	    double xTwo = endIndex + rightW;
	    double yTwo = slope * xTwo + intercept;
	    double areaFringeRight = segmentArea(xOne, yOne, xTwo, yTwo);
	    totalArea += areaFringeRight;
	}

	// if all the area is within one segment, its area is contained entirely
	// within the right and left chunks.
	if (endsSame) {
	    assert (totalArea == 0.0) && ((startIndex - endIndex) == 1) && (endIndex < data.length)
		    && (startIndex <= data.length);
	    // startIndex equals data.length only when the range lies past the last point; the line is
	    // then held flat at data[endIndex].
	    boolean beyondBase = startIndex == data.length;
	    double slope = beyondBase ? 0.0 : data[startIndex] - data[endIndex];
	    double intercept = data[endIndex] - slope * endIndex;
	    double xOne = rawStart;
	    double yOne = slope * xOne + intercept;
	    double xTwo = rawEnd;
	    double yTwo = slope * xTwo + intercept;
	    totalArea += segmentArea(xOne, yOne, xTwo, yTwo);
	}
	return totalArea;

    } // end areaUnder

    /**
     * Trapezoid area between two points. A signed area results: parts below zero count negatively.
     * Equal x gives zero.
     */
    protected static final double segmentArea(double xOne, double yOne, double xTwo, double yTwo) {
	if (xOne == xTwo) {
	    return 0.0;
	}
	// When the segment crosses zero, it is split at the x-intercept so that the positive and
	// negative parts are each summed correctly instead of averaged across the sign change.
	if (yOne > 0 && yTwo < 0 || yOne < 0 && yTwo > 0) {
	    double slope = (yOne - yTwo) / (xOne - xTwo);
	    double xIntercept = xOne - (yOne / slope);
	    return segmentArea(xOne, yOne, xIntercept, 0.0) + segmentArea(xIntercept, 0.0, xTwo, yTwo);
	}
	// desired equation: (dx)(ymin + (dy)/2)

	double dx = Math.abs(xOne - xTwo);
	double dy = Math.abs(yOne - yTwo);
	double min = Math.min(yOne, yTwo);
	// Equals dx times the mean of the two heights, e.g. dx=1, y=2 and 4 gives 1*(2+1)=3.
	return dx * (min + dy / 2);

    } // end segmentArea

    /**
     * generate the differences between successive items in an array, in place.
     * Item 0 becomes the [1]-[0] difference. The last two items are left
     * unchanged.
     */

    public static final void toDifferences(double[] data) {
	if (data == null || data.length <= 1) {
	    return;
	}

	// Only indices up to length-3 are rewritten, so the last two slots keep their original values.
	for (int i = 0; i < data.length - 2; i++) {
	    data[i] = data[i + 1] - data[i];
	}
    }

    /**
     * check how much noise is in frequencyData
     * 
     * @return -- the std dev of the the noise
     */

    public static final double estimateNoise(FourierSpectrum spectrum) {

	double[] frequencyData = spectrum.getFrequencyData();
	double pointsPerPPM = spectrum.ppmPerPoint();
	// This check throws for empty data, so the length<10 branch below only covers lengths 1 to 9.
	if (frequencyData == null || frequencyData.length <= 0 || pointsPerPPM <= 0.0) {
	    throw new IllegalArgumentException();
	}

	double ppmWindow = 0.2f;
	// lower bound for the returned noise level
	final double minNoise = 1.0e-12;
	double noiseSTD = minNoise;

	// A window of fewer than two points has no difference to measure, so it also falls back.
	if (frequencyData == null || frequencyData.length < 10 || pointsPerPPM * ppmWindow < 2.0) {
	    noiseSTD = minNoise;
	} else {

	    // calc the number of points that we will scan for noise
	    // use a 0.2 ppm window and grab the last points as our noise areas
	    int numPointsWithin2ppm = (int) (pointsPerPPM * ppmWindow);
	    int numPointsWithin2ppm2 = Math.min(numPointsWithin2ppm, frequencyData.length);
	    int startReagionOfMintest = frequencyData.length - numPointsWithin2ppm2;
	    assert (startReagionOfMintest > 1 && startReagionOfMintest < frequencyData.length);

	    // The start direction comes from the first difference in the window, which needs at least
	    // two points after startReagionOfMintest.
	    boolean increasing = (frequencyData[startReagionOfMintest + 1]
		    - frequencyData[startReagionOfMintest + 0]) >= 0.0;

	    double currentJump = 0.0;
	    ArrayList<Double> trends = new ArrayList<Double>(numPointsWithin2ppm2);
	    for (int i = startReagionOfMintest; i < frequencyData.length - 1; i++) {
		// sum runs of rising and falling differences; each finished
		// run is recorded as one trend size.
		double valueDiff = frequencyData[i + 1] - frequencyData[i];

		if (increasing == true) {
		    if (valueDiff > 0) {
			currentJump += valueDiff;
		    } else {
			// Each run ends at the first difference of the opposite sign (or zero). The run is
			// stored as a positive size, and the new run starts with that difference.
			trends.add(currentJump);
			currentJump = valueDiff;
			increasing = false;
		    }
		} else {
		    if (valueDiff < 0) {
			currentJump += valueDiff;
		    } else {
			trends.add(-currentJump);
			currentJump = valueDiff;
			increasing = true;
		    }
		}
	    }
	    // The final unfinished run is never added, so a window that is monotonic throughout yields
	    // no trends and falls back to minNoise.
	    trends.trimToSize();

	    if (trends.size() <= 0) {
		Log.log("Warning: data appears noiseless.  Set noiseSTD to " + minNoise);
		noiseSTD = minNoise;
	    } else {
		double differences[] = new double[trends.size()];
		for (int i = 0; i < differences.length; i++) {
		    differences[i] = trends.get(i);
		}
		noiseSTD = NumericUtils.stdDev(differences);
	    }
	} // end large enough data to attempt noise determination
	// Keeps the result strictly positive so callers can divide by it.
	if (noiseSTD < minNoise) {
	    noiseSTD = minNoise;
	}

	return noiseSTD;

    } // end estimateNoise

    /**
     * checks whether a given frequency lies within 8.0 of the spectrometer
     * frequency
     * 
     * @param aquisitionSettings
     *            the settings holding the spectrometer frequency
     * @param freq
     *            the frequency to test
     * @return true if the frequency is finite and close enough.
     */
    public static final boolean isWithinRange(AcquisitionSettings aquisitionSettings, double freq) {

	Preconditions.checkNotNull(aquisitionSettings);

	if (Double.isInfinite(freq) || Double.isNaN(freq)) {
	    return false;
	}

	// Compares against the spectrometer frequency within an absolute 8.0, in whatever unit
	// getSpecFreq uses.
	return (Math.abs(aquisitionSettings.getSpecFreq() - freq) <= 8.0);
    }

    /** finds the points of interest on a one dimensional array (histogram) */

    public static final List findProminentPeaks(FourierSpectrum spectrum, DoubleRange rangeOfInterest,
	    int maxBasesToSelect, double minimumAmplitude, boolean requireBothSlopes, boolean silent) {

	double[] frequencyData = spectrum.getFrequencyData();
	double carrierHertz = spectrum.getSpecFreq();
	double specwid = spectrum.getSpecWidth();
	double defaultFrequencyPoints = spectrum.convertScale(FrequencyUnit.PPM, FrequencyUnit.PTS, 0.0);

	return findProminentPeaksInRange(frequencyData, specwid, carrierHertz, defaultFrequencyPoints,
		rangeOfInterest, maxBasesToSelect, minimumAmplitude, requireBothSlopes, silent);
    }

    public static final List findProminentPeaksInRange(double[] frequencyData, double specwid, double carrierHertz,
	    double defaultFrequencyPoints, DoubleRange rangeOfInterest, int maxBasesToSelect, double minimumAmplitude,
	    boolean requireBothSlopes, boolean silent) {

	boolean boolCheck = true;
	List results = Lists.newLinkedList();
	final String functionName = "findProminentPeaksInRange: ";
	final int fdlen = frequencyData.length;
	// Invalid input is logged, not thrown, and yields an empty list.
	if (fdlen < 1000 || specwid <= 0.0 || carrierHertz <= 0.0 || defaultFrequencyPoints < 0.0
		|| defaultFrequencyPoints >= fdlen || rangeOfInterest == null || maxBasesToSelect <= 0) {
	    Log.log(functionName + "bad parameters received");
	    boolCheck = false;
	}

	DoubleRange ranges = null;
	if (boolCheck) {
	    DoubleRange range = rangeOfInterest;
	    // Maps the range of interest to point indices by measuring from the 0 ppm point. Because
	    // the point index decreases as ppm increases, the upper ppm bound gives the start index.
	    double pointsPerHertz = fdlen * carrierHertz / specwid;
	    double startHertz = defaultFrequencyPoints - range.getUpper() * pointsPerHertz;
	    double endHertz = defaultFrequencyPoints - range.getLower() * pointsPerHertz;
	    double start = Math.max(0.0, startHertz);
	    double end = Math.min(frequencyData.length - 1, endHertz);
	    ranges = new DoubleRange(start, end);
	    if (!silent) {
		Log.log("Finding prominent peaks between " + (int) start + " and " + (int) end);
	    }
	}

	if (boolCheck) {
	    final double[] pkseeds = findHighestPeaksInRange(frequencyData, ranges, maxBasesToSelect, minimumAmplitude);
	    for (int i = 0; i < pkseeds.length; i++) {
		// Each result is {intensity, refined location in points, halfwidth}. Seeds that fail
		// refinement are dropped, so the list can be shorter than maxBasesToSelect.
		double[] obs = refinePeak((int) Math.round(pkseeds[i]), frequencyData, requireBothSlopes);
		if (obs != null) {
		    assert obs.length == 3;
		    results.add(obs);
		}
	    }

	}
	return results;

    } // end findProminentPeaksInRange

    public static final double[] resample(double[] data, int newSize) {
	// Only upsampling is supported; a newSize smaller than the input throws.
	if (data == null || newSize <= 0 || newSize < data.length) {
	    throw new IllegalArgumentException();
	}
	if (data.length == newSize) {
	    // Returns the same array, not a copy, when no resampling is needed.
	    return data;
	}

	double[] newDat = new double[newSize];
	// The endpoints map onto each other, e.g. 3 points to 5 gives a step of 0.5 old points per new
	// point.
	double oldToNew = (double) (data.length - 1) / (newSize - 1);
	for (int i = 0; i < newSize; i++) {
	    double oldLocation = oldToNew * i;
	    int left = (int) Math.floor(oldLocation);
	    // Clamped so that floating rounding at the last index cannot read past the array.
	    int right = (int) Math.min(data.length - 1, Math.ceil(oldLocation));
	    if (left == right) {
		newDat[i] = data[left];
	    } else {
		double dy = data[right] - data[left];
		int dx = right - left;
		double slope = dy / dx;
		double leftoverScale = oldLocation - left;
		double interpValue = slope * leftoverScale + data[left];
		newDat[i] = interpValue;
	    }
	}
	return newDat;
    }

    /**
     * location is in (floating point) pts, scaled so that the left edge of the
     * dataset is zero.
     * 
     * The halfwidth of a given peak is found by starting at the top of the
     * peak and moving outward (both left and right) until the signal drops
     * to half of the peak amplitude. Returns -1 if no halfwidth can be found.
     */
    private static final double findHalfWidth(double[] data, double peakCenter, double peakAmplitude,
	    boolean requireBothSlopes) {
	if (data == null) {
	    throw new IllegalArgumentException();
	}

	double result = -1.0;
	final double ratiolimit = 5.0;
	int dataLength = data.length;
	int initialLocation = (int) Math.round(peakCenter);

	// first shift the location over one to the left or right
	// if a neighbor is higher.
	if (initialLocation > 0 && data[initialLocation - 1] > data[initialLocation]) {
	    initialLocation--;
	}
	if (initialLocation < dataLength - 1 && data[initialLocation + 1] > data[initialLocation]) {
	    initialLocation++;
	}
	if (initialLocation < 0 || initialLocation >= dataLength) {
	    result = -1;
	    Log.log("can't find halfwidth: bad peakCenter");
	} else if (peakAmplitude <= 0.0) {
	    result = -1;
	} else {

	    int left = initialLocation;
	    int right = initialLocation;
	    double halfHeight = peakAmplitude / 2.0;
	    assert (halfHeight > 0);
	    int lastIncrement;

	    // stage 1: Dismiss large slope (peak without halfwidth) conditions.
	    // -----------------------------------------------------------------
	    // scan to the left until we hit the half way point
	    lastIncrement = 0;
	    while (data[left] > halfHeight) {
		// The scan stops before index 0 so that data[left-1] is always readable; reaching the edge
		// rejects the left side.
		if (left <= 1) { // too close to edge to test neighbor derivs
		    left = initialLocation;
		    break;
		} else if (left > 0 && data[left - 1] > data[left]) {
		    // take note of the distance of this rise from
		    // the center.
		    lastIncrement = Math.abs(initialLocation - left);
		}
		left--;
	    }

	    final int halfpeakColumnMinDistance = lastIncrement;

	    // if the distance travelled is less than ratiolimit times the
	    // distance of the last rise seen, we don't believe where we ended up.
	    boolean leftK = Math.abs(left - initialLocation) < halfpeakColumnMinDistance * ratiolimit;
	    if (leftK) {
		// reset back to original peak position.
		left = initialLocation;
	    }

	    lastIncrement = 0;
	    while (data[right] > halfHeight) {
		if (right >= dataLength - 1) {
		    // can't measure near edges. Not enough info.
		    right = initialLocation;
		    break;
		} else if (right < dataLength - 1 && data[right + 1] > data[right]) {
		    lastIncrement = Math.abs(initialLocation - right);
		}

		right++;
	    }
	    final int halfpeakRowMinDistance = lastIncrement;
	    boolean rightK = Math.abs(right - initialLocation) < halfpeakRowMinDistance * ratiolimit;
	    if (rightK) {
		right = initialLocation;
	    }

	    // stage 2: guess the halfwidth from available (accepted) data
	    // --------------------------------------------------------------
	    double leftHalfwidth = -1.0;
	    double rightHalfwidth = -1.0;

	    // if left was accepted, find a left halfwidth
	    if (left != initialLocation) {
		leftHalfwidth = PeakProfile.widthAtLevel(peakAmplitude, peakCenter, left, data[left]);
	    }

	    // if right was accepted, find a right halfwidth
	    if (right != initialLocation) {
		rightHalfwidth = PeakProfile.widthAtLevel(peakAmplitude, peakCenter, right, data[right]);
	    }

	    // NaN or infinite widths are unusable
	    if (Double.isNaN(leftHalfwidth) || Double.isInfinite(leftHalfwidth)) {
		leftHalfwidth = -1.0;
	    }
	    if (Double.isNaN(rightHalfwidth) || Double.isInfinite(rightHalfwidth)) {
		rightHalfwidth = -1.0;
	    }
	    // Both sides are averaged when both are usable; a single side is used only when
	    // requireBothSlopes is false.
	    if (leftHalfwidth > 0.0 && rightHalfwidth > 0.0) {
		result = (leftHalfwidth + rightHalfwidth) / 2;
	    } else {
		if (requireBothSlopes == false) {
		    if (leftHalfwidth > 0.0) {
			result = leftHalfwidth;
		    } else if (rightHalfwidth > 0.0) {
			result = rightHalfwidth;
		    } else {
			result = -1;
		    }
		} else {
		    result = -1;
		}
	    }
	}
	return result;

    } // end findHalfWidth

    /**
     * Returns an array of the locations of the highest local maxima in the
     * range, highest first. There will be at most maximum locations.
     * Locations are equal to the array indices.
     * 
     * @param maximum
     *            is the maximum number of elements to return
     */

    private static final double[] findHighestPeaksInRange(double[] data, DoubleRange range, int maximum,
	    double minimumHeight) {

	double[] pkLocations = new double[0];
	final int lowerI = (int) Math.round(range.getLower());
	final int upperI = (int) Math.round(range.getUpper());

	// Keyed by height, so two maxima of exactly equal height keep only the later index.
	TreeMap peaksFound = Maps.newTreeMap();

	if (data == null || lowerI < 0 || upperI >= data.length || upperI - lowerI < 2 || maximum <= 0
		|| minimumHeight < 0.0) {
	    Log.log("findHighestPeaksInRange failed: illogical parameters");
	} else {
	    // find up to maximum local maxima of the data. use neighbors as
	    // a test of stength.
	    assert (upperI - lowerI >= 2) : "assertion 1";

	    for (int i = lowerI + 1; i <= upperI - 1; i++) {
		// scan through all the points by neighbors,
		// can't do first or last
		if (data[i] >= minimumHeight && data[i] >= data[i - 1] && data[i] >= data[i + 1]) {
		    // fill up until we reach [maximum]. After that, only add new
		    // maxima by eliminating the current lowest peak found.
		    peaksFound.put(data[i], new Double(i));
		    // Evicts the lowest height once more than maximum peaks are held, leaving the tallest
		    // ones.
		    if (peaksFound.size() > maximum) {
			peaksFound.remove(peaksFound.firstKey());
		    }
		}
	    }

	    // copy the locations, ordered by height, highest first.
	    int nFound = peaksFound.size();
	    assert (nFound <= maximum) : "assertion 2";
	    Double[] pClons = (Double[]) peaksFound.values().toArray(new Double[nFound]);

	    pkLocations = new double[nFound];
	    for (int i = 0; i < nFound; i++) {
		// TreeMap values come out in ascending height order, so they are reversed to put the
		// highest first.
		pkLocations[i] = pClons[nFound - 1 - i];
	    }
	}

	return pkLocations;
    } // end findHighestPeaksInRange

    // Main purpose is to provide an intelligent y-value estimate between
    // sample point locations
    private static final double[] refinePeak(int candidate, double[] data, boolean requireBothSlopes) {
	double[] obs = null;
	int below = candidate;
	double leftValue = 0.0;
	// A missing neighbour counts as 0.0.
	if ((below - 1 >= 0) && (below - 1 < data.length)) {
	    leftValue = data[below - 1];
	}
	double rightValue = 0.0;
	if ((below + 1 >= 0) && (below + 1 < data.length)) {
	    rightValue = data[below + 1];
	}

	// pick the higher neighborShell
	int neighborShell = leftValue > rightValue ? below - 1 : below + 1;

	// low should should always be less than high
	if (neighborShell < below) {
	    int temp = below;
	    below = neighborShell;
	    neighborShell = temp;
	}

	// figure out whether neighboring points are on edge of data array
	boolean neighborsOK = below > 2 && neighborShell < data.length - 1;

	// make sure that the halfheight can be found and make a decent 3-point
	// observation.
	double halfWObs = findHalfWidth(data, below, data[below], requireBothSlopes);

	if (neighborsOK && halfWObs != -1.0) {
	    obs = new double[3];

	    // ratio of derivatives is used to figure out shift of peak y from
	    // below towards neighborShell.
	    double ro = (data[neighborShell] - data[below]) / (data[below] - data[below - 1]);
	    // max is 1.0
	    ro = ro > 1.0 ? 1.0 : ro;
	    // min is -1.0
	    ro = ro < -1.0 ? -1.0 : ro;

	    // that will be the intensity value for the fitted point
	    obs[0] = data[below] > data[neighborShell] ? data[below] : data[neighborShell];

	    // location of fitting point is located on a scale from one
	    // (poitive derivative)
	    // to zero (negative derivative).
	    obs[1] = below + 0.5 * (ro + 1);

	    // check to make sure that the interpolation did not overshoot past
	    // the ends of
	    // the slope.
	    assert (obs[1] <= neighborShell && obs[1] >= below) : "tweaked center too far";

	    // The halfwidth is recomputed at the refined location and height; the peak is dropped if
	    // that fails.
	    double refinedHalfWidth = findHalfWidth(data, obs[1], obs[0], requireBothSlopes);

	    if (refinedHalfWidth == -1.0) {
		obs = null;
	    } else {
		obs[2] = refinedHalfWidth;
	    }
	}

	return obs;

    } // end refinePeak

}
