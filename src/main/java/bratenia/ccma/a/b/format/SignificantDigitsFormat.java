package bratenia.ccma.a.b.format;

import bratenia.util.GuiUtils;

import java.text.DecimalFormat;
import java.text.FieldPosition;

/**
 * Returns a string representing a number with a specified number of
 * significant digits.
 *
 * <p>
 * Scientific notation is only used when the number would need more
 * digits than the maximum, which can be changed using
 * {@link #setMaxDigits(int)}.
 *
 * <p>
 * For example, formatting 123.456 to 3 sig figs would return 123 and
 * 0.0954 with 2 sig figs would return 0.095.
 */
public class SignificantDigitsFormat extends DecimalFormat {


  /**
   * Construct a new <code>SignificantDigitsFormat</code>
   */
  public SignificantDigitsFormat() {
    // Field initializers have already run here, so this uses 2 significant digits: zero gives 2
    // decimals, 1 integer digit, 3 in total (at most 99), so the pattern is "0.#" with 2 fraction
    // digits.
    updatePattern( 0.0 );
    setGroupingUsed( false );
  }

  /**
   * Constructor
   *
   * @param significantDigits the number of digits to include before
   *                          the decimal point and after for a
   *                          number without an exponent. This must
   *                          be greater than 0.
   * @param maxDigits         the maximum number of digits to show
   *                          before using scientific notation. Must
   *                          not be negative.
   */
  public SignificantDigitsFormat( final int significantDigits, final int maxDigits ) {
    this();
    this.setSignificantDigits( significantDigits );
    this.setMaxDigits( maxDigits );
  }

  /* (non-Javadoc)
   * @see java.text.DecimalFormat#format(double, java.lang.StringBuffer, java.text.FieldPosition)
   */
  @Override
  public StringBuffer format( final double number, final StringBuffer result, final FieldPosition fieldPosition ) {
    // With no fixed value, the pattern is recomputed from each number being formatted, so every
    // number gets its own precision.
    if (this.value == null) {
      updatePattern( number );
    }
    return super.format( number, result, fieldPosition );
  }

  /* (non-Javadoc)
   * @see java.text.DecimalFormat#format(long, java.lang.StringBuffer, java.text.FieldPosition)
   */
  @Override
  public StringBuffer format( final long number, final StringBuffer result, final FieldPosition fieldPosition ) {
    if (this.value == null) {
      updatePattern( new Double( number ) );
    }
    return super.format( number, result, fieldPosition );
  }

  /**
   * Sets the number of significant digits to before and after the
   * decimal for a number without an exponent.
   *
   * @param digits the number of significant digits to use. Must be no
   *               less than 1.
   */
  public void setSignificantDigits( final int digits ) {
    if (digits < 1) {
      throw new IllegalArgumentException();
    }
    this.significantDigits = digits;
    // Without a fixed value there is nothing to recompute now; the next format call picks up the
    // new setting.
    if (this.value != null) {
      updatePattern( this.value );
    }
  }

  /**
   * Sets the maximum number of digits the format may show before it
   * uses exponents.
   *
   * @param maxDigits the maximum number of digits that should be
   *                  formatted using decimal format. Must not be
   *                  negative.
   */
  public void setMaxDigits( final int maxDigits ) {
    if (maxDigits < 0) {
      throw new IllegalArgumentException();
    }
    this.maxDigits = maxDigits;
    if (this.value != null) {
      updatePattern( this.value );
    }
  }

  /**
   * Sets the value for the format to use for digits.
   *
   * @param value the value to set
   */
  public void setValue( final Double value ) {
    // Setting null returns to per-number patterns; the current pattern stays until the next format
    // call replaces it.
    if (!GuiUtils.safeEquals( value, this.value )) {
      this.value = value;
      if (this.value != null) {
        updatePattern( this.value );
      }
    }
  }

  /**
   * Get the number of decimal places to output a double value
   * given a particular number of significant digits.
   *
   * @param numSigDigs number of significant digits
   * @param d          double value
   * @return number of decimal places
   */
  protected int digitsFor( final int numSigDigs, final double d ) {
    final int precision;
    if (numSigDigs <= 0) {
      precision = 0;
    } else if (d == 0.0) {
      // Zero has no exponent, so every significant digit goes after the point: 0 with 3 digits
      // shows 0.000.
      precision = numSigDigs;
    } else {
      // 123.456 with 3 digits has exponent 2, so 3 - 3 = 0 decimals gives 123; 0.0954 with 2
      // digits has exponent -2, so 2 + 1 = 3 decimals gives 0.095. The floor at 0 keeps 12345 with
      // 2 digits at 0 decimals.
      precision = Math.max( 0, numSigDigs - ( exponentOf( d ) + 1 ) );
    }
    return precision;
  }

  /**
   * Get the power of 10 exponent of a double.
   *
   * @param d the number to get the exponent of
   * @return the exponent
   */
  protected int exponentOf( final double d ) {
    // floor makes 0.5 give -1 rather than 0; abs gives negatives the same exponent as their
    // positive values.
    return d == 0.0 ? 0 : (int) Math.floor( Math.log10( Math.abs( d ) ) );
  }

  /**
   * Update the underlying DecimalFormat number format pattern with a
   * formatting pattern appropriate for the passed value.
   *
   * @param value the value to be formatted with the pattern
   */
  private void updatePattern( final Double value ) {
    if (value == null) {
      throw new IllegalArgumentException();
    }
    final int precision = digitsFor( significantDigits, value.doubleValue() );
    // Counts decimals plus integer digits, at least 1 for the leading 0 of values below 1.
    // 0.000123 with 2 digits needs 5 decimals plus 1, so maxDigits 4 switches to scientific
    // notation.
    final boolean useSci =
        ( precision + Math.max( 1, exponentOf( value.doubleValue() ) + 1 ) > this.maxDigits );
    if (useSci) {
      applyPattern( "0.#E0" );

      assert this.significantDigits >= 1;
      // Scientific notation keeps one digit before the point, so the rest go after it: 3 digits
      // give 1.23E5.
      setMaximumFractionDigits( this.significantDigits - 1 );
      setMinimumFractionDigits( this.significantDigits - 1 );

    } else {
      applyPattern( "0.#" );

      setMaximumFractionDigits( precision );
      // Equal minimum and maximum pad with trailing zeros up to the computed precision.
      setMinimumFractionDigits( precision );
    }
  }

  /**
   * Number of significant digits to display
   */
  private int significantDigits = 2;

  /**
   * Value that determines how significant digits will be used.
   */
  private Double value = null;

  /**
   * Maximum number of digits shown before the format starts
   * using exponents. Must not be negative.
   */
  private int maxDigits = 99;
}
