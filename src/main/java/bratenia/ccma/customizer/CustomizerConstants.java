package bratenia.ccma.customizer;

import bratenia.ccma.chemistry.Concentration;
import bratenia.ccma.field.range.NumberLimits;

import java.awt.Color;

/**
 * Shared customizer constants.
 */
public final class CustomizerConstants {
	/** Darkened green highlight color */
	public static final Color HIGHLIGHT_COLOR = (new Color(51, 255, 0)).darker().darker();

	/** Upper bound of the concentration range */
	public static final double TOLERANCE = Concentration.RANGE.getUpper();

	/** Default concentration limits */
	public static final NumberLimits defaultScale = NumberLimits.ofDoubles(0.001, CustomizerConstants.TOLERANCE, 0, 4);
}
