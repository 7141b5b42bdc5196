package bratenia.ccma.a.b.format;

import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.chemistry.IntensityUnit;
import bratenia.ccma.chemistry.MolarityValue;
import bratenia.ccma.chemistry.ConcentrationUnit;
import bratenia.util.GuiUtils;

import java.text.DecimalFormat;

/**
 * A special kind of DecimalFormat that preforms number formatting based value and type. The object that gets set,
 * is supplied to this class and the <code>DecimalFormat</code> component uses it to determine how many digits
 * after the decimal to show.
 */
public final class UnitDecimalFormat extends DecimalFormat {
  private Object value = null;

  /**
   * Construct a new <code>UnitDecimalFormat</code>
   *
   * @param value units object type represent the basic format
   */
  public UnitDecimalFormat( final Object value ) {
    setValue( value );
    setGroupingUsed( false );
  }

  /**
   * Sets the value that determines how much digits to format
   *
   * @param value the value to set.
   */
  public void setValue( final Object value ) {
    // Only a value unequal to the current one recomputes the digits, so setting the same value
    // again leaves the format untouched.
    if (!GuiUtils.safeEquals( value, this.value )) {
      final int digits = fractionDigitsFor( value );
      assert digits >= 0;
      this.value = value;
      // Minimum and maximum are equal, so trailing zeros are kept: with 4 digits, 1.5 prints as
      // 1.5000.
      setMinimumFractionDigits( digits );
      setMaximumFractionDigits( digits );
    }
  }

  /**
   * A simple way to determine the number of fraction digits based on
   * the value that is given.
   *
   * @param value either a unit, or a number giving the amount of digits
   *              directly (limited to 0 to 99).
   * @return the number of digits to show.
   */
  private static final int fractionDigitsFor( final Object value ) {
    int digits = 0;

    // A number gives the digit count directly, truncated by intValue and clamped to 0..99: 2.7
    // gives 2, -3 gives 0, 150 gives 99.
    if (value instanceof Number) {
      digits = Math.min( 99, Math.max( 0, ( (Number) value ).intValue() ) );
    } else if (value instanceof MolarityValue || value == MolarityValue.class) {
      digits = 4;
    } else if (value instanceof ConcentrationUnit) {
      switch ((ConcentrationUnit) value) {
        case MG_PER_DLITRE:
          digits = 4;
          break;
        case MMOL_PER_LITRE:
          digits = 4;
          break;
        case MICROMOL_PER_LITRE:
          digits = 1;
          break;
      }
    } else if (value instanceof IntensityUnit) {
      switch ((IntensityUnit) value) {
        case SI:
          digits = 5;
          break;
        case NI:
          digits = 3;
          break;
        case PTS:
          digits = 2;
          break;
      }
    } else if (value instanceof FrequencyUnit) {
      switch ((FrequencyUnit) value) {
        case PPM:
          digits = 5;
          break;
        case HZ:
          digits = 2;
          break;
        case PTS:
          digits = 1;
          break;
      }
    }

    // Null, any other type and any enum constant not listed above all fall through to 0 digits.
    return digits;
  }
}
