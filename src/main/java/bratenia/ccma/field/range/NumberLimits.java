/*
 * Holds a numeric range, integer and fraction digit counts, and the boxed type a field edits, and
 * turns them into Swing NumberFormatter and NumberFormat objects. Instances are built only through
 * the static factories; these fill in digit defaults and the value class, and the constructor then
 * checks every argument. applyTo configures a formatter with a whitespace-tolerant DecimalFormat
 * and with bounds converted to the value class. The class exposes no setters, so a new range means
 * building a new instance, for example with withLimits.
 */
package bratenia.ccma.field.range;

import bratenia.math.NumericUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;

import javax.swing.text.NumberFormatter;

public final class NumberLimits
{
   /**
    * Stored as given; applyTo converts them to the value class when it configures a formatter.
    */
   private Number min, max;
   private final int minIntDigits;
   private final int maxIntDigits;
   private final int minFracDigits;
   private final int maxFracDigits;
   private final Class valueClass;

   public static NumberLimits of(int min, int max)
   {
      // Integer range with at least one integer digit and no fraction digits; a maximum of 9999
      // integer digits puts no real limit on an int.
      return ofDigits(min, max, 1, 9999);
   }

   public static NumberLimits ofDigits(int min, int max, int minIntegerDigits, int maxIntegerDigits)
   {
      return new NumberLimits(min, max, minIntegerDigits, maxIntegerDigits, 0, 0, Integer.class);
   }

   public static NumberLimits ofLongs(long min, long max, int minIntegerDigits, int maxIntegerDigits)
   {
      return new NumberLimits(min, max, minIntegerDigits, maxIntegerDigits, 0, 0, Long.class);
   }

   public static NumberLimits ofDoubles(double min, double max, int minFracDigits, int maxFracDigits)
   {
      // The bounds pass through NumericUtils.roundDown and roundUp at maxFracDigits here, and
      // again inside ofDoublesWithDigits.
      return ofDoublesWithDigits(NumericUtils.roundDown(min, maxFracDigits),
                                 NumericUtils.roundUp(max, maxFracDigits), 1, 9999, minFracDigits, maxFracDigits);
   }

   public static NumberLimits ofDoublesWithDigits(double min, double max, int minIntegerDigits, int maxIntegerDigits,
                                                  int minFracDigits, int maxFracDigits)
   {
      double roundedMin = NumericUtils.roundDown(min, maxFracDigits);
      double roundedMax = NumericUtils.roundUp(max, maxFracDigits);

      return new NumberLimits(roundedMin, roundedMax, minIntegerDigits, maxIntegerDigits, minFracDigits, maxFracDigits,
              Double.class);
   }

   /**
    * Creates a new set of limits with the same settings except the upper and lower bounds.
    *
    * @param min        new value for minimum of the range
    * @param max        new value for maximum of the range
    * @param otherLimits source of the parameters for the other, non bounding params. must not be null
    * @return the type/value of the arguments conform to that of the otherLimits.
    */
   public static NumberLimits withLimits(Number min, Number max, NumberLimits otherLimits)
   {
      if (otherLimits == null)
         throw new IllegalArgumentException();

      final int minid = otherLimits.getMinIntegerDigits();
      final int maxid = otherLimits.getMaxIntegerDigits();
      final int minfd = otherLimits.getMinFractionDigits();
      final int maxfd = otherLimits.getMaxFractionDigits();
      final Class valueClass = otherLimits.getValueClass();

      // The bounds keep whatever Number type the caller passed; applyTo converts them to the
      // copied value class.
      return new NumberLimits(min, max, minid, maxid, minfd, maxfd, valueClass);
   }

   private NumberLimits(Number argMin, Number argMax, int minIntegerDigits, int maxIntegerDigits, int minFracDigits, int maxFracDigits, Class ofValueClass)
   {
      if (minIntegerDigits < 0 || maxIntegerDigits < 0 || minFracDigits < 0 || maxFracDigits < 0)
         throw new IllegalArgumentException();
      if (argMin == null || argMax == null || ofValueClass == null)
         throw new IllegalArgumentException();
      // Bounds are compared as doubles so that mixed Number types can be checked; min equal to max
      // is allowed.
      if (argMin.doubleValue() > argMax.doubleValue())
         throw new IllegalArgumentException();
      if (minIntegerDigits > maxIntegerDigits)
         throw new IllegalArgumentException();
      if (minFracDigits > maxFracDigits)
         throw new IllegalArgumentException();

      final boolean validCls = Integer.class == ofValueClass ||
                               Long.class == ofValueClass ||
                               Float.class == ofValueClass ||
                               Double.class == ofValueClass;
      if (!validCls)
         throw new IllegalArgumentException();

      this.min = argMin;
      this.max = argMax;
      this.minIntDigits = minIntegerDigits;
      this.maxIntDigits = maxIntegerDigits;
      this. minFracDigits = minFracDigits;
      this.maxFracDigits = maxFracDigits;
      this.valueClass = ofValueClass;
   }

   public NumberFormatter createFormatter()
   {
      NumberFormatter formatter = new NumberFormatter();
      applyTo(formatter);
      return formatter;
   }

   public NumberFormat createFormat()
   {
      // The format is the TolerantDecimalFormat installed by applyTo, so the cast holds.
      return (NumberFormat) createFormatter().getFormat();
   }

   public void applyTo(NumberFormatter nf)
   {
      final NumberFormat numberFormat = new TolerantDecimalFormat();

      numberFormat.setMinimumIntegerDigits(minIntDigits);
      numberFormat.setMaximumIntegerDigits(maxIntDigits);
      numberFormat.setMinimumFractionDigits(minFracDigits);
      numberFormat.setMaximumFractionDigits(maxFracDigits);
      // Grouping is off so values appear as plain digits such as 12345.
      numberFormat.setGroupingUsed(false);

      nf.setFormat(numberFormat);

      assert Double.class == valueClass || Float.class == valueClass ||
             Integer.class == valueClass || Long.class == valueClass;

      nf.setValueClass(valueClass);

      // set the min/max in the value class's numeric type
      assert min != null && max != null;

      // NumberFormatter checks bounds with compareTo, which needs the bound to have the same boxed
      // type as parsed values; an Integer bound compared with a Double value would throw
      // ClassCastException.
      Comparable cmin = null;
      if (Float.class == valueClass)
         cmin = min.floatValue();
      else if (Integer.class == valueClass)
         cmin = min.intValue();
      else if (Double.class == valueClass)
         cmin = min.doubleValue();
      else if (Long.class == valueClass)
         cmin = min.longValue();

      assert cmin != null;
      nf.setMinimum(cmin);

      Comparable cmax = null;
      if (Float.class == valueClass)
         cmax = max.floatValue();
      else if (Integer.class == valueClass)
         cmax = max.intValue();
      else if (Double.class == valueClass)
         cmax = max.doubleValue();
      else if (Long.class == valueClass)
         cmax = max.longValue();

      assert cmax != null;
      nf.setMaximum(cmax);
   }

   public int getMaxFractionDigits()
   {
      return maxFracDigits;
   }

   public int getMaxIntegerDigits()
   {
      return maxIntDigits;
   }

   public int getMinFractionDigits()
   {
      return minFracDigits;
   }

   public int getMinIntegerDigits()
   {
      return minIntDigits;
   }

   public Number getMax()
   {
      return max;
   }

   public Number getMin()
   {
      return min;
   }

   public Class getValueClass()
   {
      return valueClass;
   }

   private static class TolerantDecimalFormat extends DecimalFormat
   {
      public TolerantDecimalFormat()
      {
         super();
      }

      public Number parse(String source, ParsePosition pp)
      {
         // Whitespace is skipped only when parsing starts at the beginning of the string.
         boolean pastHuntNPeck = pp.getIndex() == 0;
         if (pastHuntNPeck)
         {
            // skip leading whitespace
            int nonWhitespaceIndex = 0;
            for (; nonWhitespaceIndex < source.length() && Character.isWhitespace(source.charAt(nonWhitespaceIndex));
                    nonWhitespaceIndex = nonWhitespaceIndex + 1);
            // Example: for "  42" the index moves to 2 and the superclass parses 42.
            if (nonWhitespaceIndex != 0)
               pp.setIndex(nonWhitespaceIndex);
         }

         Number number = super.parse(source, pp);
         // DecimalFormat leaves the index unchanged when parsing fails; resetting it to 0 restores
         // that behaviour after the whitespace skip has moved it.
         if (number == null && pastHuntNPeck && pp.getIndex() != 0)
            // reset the position when parsing failed
            pp.setIndex(0);

         // convert -0.0f and -0.0 to 0.0
         if (number instanceof Float) {
             // -0.0 compares equal to 0, so negative zero is replaced with positive zero and does
             // not display as "-0".
             if (((Float)number).floatValue() == 0)
                 number = new Float(0);
         } else if (number instanceof Double) {
             if (((Double)number).doubleValue() == 0)
                 number = new Double(0);
         }

         return number;
      }
   }

}
