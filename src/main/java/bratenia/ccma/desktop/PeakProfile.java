package bratenia.ccma.desktop;

import bratenia.util.range.DoubleRange;
import bratenia.util.range.IntegerRange;

/**
 * The Lorentzian line shape of a spectrum peak, and the extent of one peak.
 * <p>
 * A peak of height h, centre c and width w (full width at half height) has the value
 * {@code h w^2 / (w^2 + 4 (x - c)^2)} at x, and the area {@code pi h w / 2}. The part of the area
 * between c - d and c + d is the fraction {@code (2 / pi) atan(2 d / w)} of the whole; the value
 * falls to a level v at {@code d = (w / 2) sqrt(h / v - 1)}.
 */
public final class PeakProfile {

	/**
	 * The extent of the profile on the x axis.
	 */
	private final DoubleRange range;

	private PeakProfile(DoubleRange range) {
		this.range = range;
	}

	/**
	 * A profile that spans the part of a peak holding a fraction of its area.
	 * 
	 * @param center the centre
	 * @param width the width at half height
	 * @param fraction the fraction of the area, 0 to 1
	 */
	public static PeakProfile create(double center, double width, double fraction) {
		return new PeakProfile(profileRange(center, width, fraction));
	}

	/**
	 * A profile that spans the part of a peak above a level.
	 * 
	 * @param width the width at half height
	 * @param center the centre
	 * @param height the height
	 * @param level the level
	 */
	public static PeakProfile create(double width, double center, double height, double level) {
		// The parameters come width first here but height first in createProfile, so this overload
		// reorders them; it differs from the fraction overload only in taking four arguments.
		return createProfile(height, center, width, level);
	}

	/**
	 * A profile that spans the part of a peak above a level.
	 */
	public static PeakProfile createProfile(double height, double center, double width, double level) {
		return new PeakProfile(cutoffRange(height, center, width, level));
	}

	/**
	 * @return the width of the extent
	 */
	public double getWidth() {
		return range.getUpper() - range.getLower();
	}

	/**
	 * Same as {@link #getWidth()}.
	 */
	public double getFullWidth() {
		return getWidth();
	}

	/**
	 * @return the whole points that the extent covers, its ends rounded outwards
	 */
	public IntegerRange toIntRange() {
		// Rounding outwards means the integer range always contains the whole extent, e.g. 2.3 to
		// 5.1 gives 2 to 6. A value beyond the int range is clamped by the cast.
		return new IntegerRange((int) Math.floor(range.getLower()), (int) Math.ceil(range.getUpper()));
	}

	/**
	 * @return the area of a peak: pi / 2 times the product of its width and height (in either
	 *         order)
	 */
	public static double area(double width, double height) {
		return Math.PI * width * height / 2;
	}

	/**
	 * Same as {@link #area(double, double)}.
	 */
	public static double totalArea(double width, double height) {
		return area(width, height);
	}

	/**
	 * @return the height of a peak with the given area and width; or, as the formula is the
	 *         same, its width for the given area and height
	 */
	public static double heightForWidth(double area, double width) {
		// This is the area formula solved for height. For example, area pi and width 2 give height
		// 1. A width of 0 gives an infinite or NaN result.
		return 2 * area / (Math.PI * width);
	}

	/**
	 * Same as {@link #heightForWidth(double, double)}: the width or height of a peak of the area
	 * that has the given height or width.
	 */
	public static double combineWidths(double area, double other) {
		return heightForWidth(area, other);
	}

	/**
	 * @return the area of a peak between two x values
	 */
	public static double areaInRange(double width, double center, double height, double lower, double upper) {
		// This is the antiderivative (h w / 2) atan(2 (x - c) / w) taken between the two ends. If
		// lower is above upper, the result is negative. Infinite ends give the whole area, pi h w
		// / 2.
		return height * width / 2 * (Math.atan(2 * (upper - center) / width) - Math.atan(2 * (lower - center) / width));
	}

	/**
	 * Same as {@link #areaInRange(double, double, double, double, double)}, arguments in the
	 * order height, centre, width.
	 */
	public static double evaluate(double height, double center, double width, double lower, double upper) {
		return areaInRange(width, center, height, lower, upper);
	}

	/**
	 * @return the area of the reference peak: a peak of the spectrum's point width as height and
	 *         its span as width, against which areas are turned into amounts
	 */
	public static double resolutionFor(double widthPoint, double spanPoint) {
		return area(spanPoint, widthPoint);
	}

	/**
	 * @return the half width at half height of a peak, from one point of its flank: the x value
	 *         and the value there; NaN or infinite where the point gives none
	 */
	public static double widthAtLevel(double height, double center, double x, double value) {
		// This solves v = h w^2 / (w^2 + 4 (x - c)^2) for w / 2. At v = h / 2 it returns |x - c|,
		// and at v = h / 5 it returns |x - c| / 2.
		return Math.abs(x - center) / Math.sqrt(height / value - 1);
	}

	/**
	 * @return the range around the centre that holds a fraction of the peak's area
	 */
	public static DoubleRange profileRange(double center, double width, double fraction) {
		// The fraction 0.5 gives tan(pi / 4) = 1, so d = w / 2: half the area lies within the half
		// width at half height. The fraction 0 gives d = 0. Fractions near 1 give very large
		// ranges.
		final double d = width / 2 * Math.tan(Math.PI * fraction / 2);
		return new DoubleRange(center - d, center + d);
	}

	/**
	 * Same as {@link #profileRange(double, double, double)}.
	 */
	public static DoubleRange rangeForArea(double center, double width, double fraction) {
		return profileRange(center, width, fraction);
	}

	/**
	 * @return the range where the peak is above a level; just its centre if the level is not
	 *         below its height
	 */
	public static DoubleRange cutoffRange(double height, double center, double width, double level) {
		// The level h / 2 gives d = w / 2, and h / 5 gives d = w. With a positive height, a level
		// of 0 gives an infinite range and a negative level gives NaN.
		final double d = (level < height) ? width / 2 * Math.sqrt(height / level - 1) : 0;
		return new DoubleRange(center - d, center + d);
	}

	/**
	 * Same as {@link #cutoffRange(double, double, double, double)}.
	 */
	public static DoubleRange rangeAbove(double height, double center, double width, double level) {
		return cutoffRange(height, center, width, level);
	}
}
