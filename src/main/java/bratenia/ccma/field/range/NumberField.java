/*
 * Edits a single number in a text field whose formatter, range and decimal digits come from a
 * NumberLimits. Committed values must be a Number, and null is accepted only while nullAllowed is
 * set; in that case a blank field commits as null. computeStatus labels the current text VALID,
 * NULL, TOO_LOW, TOO_HIGH or INVALID by reparsing rejected text with the wrapper type's own
 * parser. buildStatusMessage turns that status into user-facing text. updateColumns sizes the
 * field from the limits and must be called again after setLimits.
 */
package bratenia.ccma.field.range;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.a.b.i.a.e.validation.BoundsStatus;
import bratenia.ccma.a.b.i.a.e.validation.Validity;

import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

public class NumberField extends ValidatedTextField
{
   private NumberLimits limits = null;
   private Boolean nullAllowed = true;

   public NumberField(NumberLimits limits)
   {
      // Without the flag, null is disallowed, so the field starts at the minimum if it holds no
      // number.
      this(limits, false);
   }

   public NumberField(NumberLimits limits, boolean nullAllowed)
   {
      super(limits.createFormatter());
      // Must be assigned before setNullAllowed, which reads limits.getMin() to replace a missing
      // value.
      this.limits = limits;
      setNullAllowed(nullAllowed);
      updateColumns();
   }

   public void setLimits(NumberLimits limits)
   {
      if (limits == null)
         throw new IllegalArgumentException("cannot set null limits");

      this.limits = limits;
      NumberFormatter formatter = limits.createFormatter();
      // A new formatter factory is installed because the formatter carries the value class and the
      // bounds.
      setFormatterFactory(new DefaultFormatterFactory(formatter));

      // NOTE: the columns are not updated here.
   }

   public NumberLimits getLimits()
   {
      assert limits != null;
      return limits;
   }

   public void setNullAllowed(boolean nullAllowed)
   {
      this.nullAllowed = nullAllowed;
      if (!nullAllowed && getNumberValue() == null)
      {
         // Forces a value so the field does not keep a null once nulls are disallowed.
         setNumberValue(limits.getMin());
      }
   }

   public void setNumberValue(Number number)
   {
      setCommittedValue(number);
   }

   /**
    * @param value null or a Number
    */
   public void setCommittedValue(Object value)
   {
      if (value != null && !(value instanceof Number))
         throw new IllegalArgumentException("value must be a Number class!");

      if (value == null && !nullAllowed)
         throw new IllegalStateException("value may not be null unless setNullAllowed(true) is set!");

      super.setCommittedValue(value);
   }

   public Number getNumberValue()
   {
      return (Number)super.getEditedValue();
   }

   public void commitEdit() throws ParseException
   {
      // a blank field stands for null when nulls are allowed
      if (nullAllowed && "".equals(getText()))
      {
         setNumberValue((Number)null);
      }
      else
      {
         // Non-blank text, and blank text when nulls are disallowed, goes through the formatter,
         // which throws ParseException for text it cannot parse or that falls outside the
         // formatter's bounds.
         super.commitEdit();
      }
   }

   public BoundsStatus computeStatus()
   {
      // A null here is taken to mean the formatter rejected the text; the branches below only work
      // out why.
      Object num = parseText();

      BoundsStatus status = null;

      if (num != null)
      {
         status = BoundsStatus.VALID;
      }
      else
      {
         String text = getText();
         if (nullAllowed && "".equals(text))
            status = BoundsStatus.NULL;
         else
         {
            Class klass = limits.getValueClass();

            // CASE: the entered value is out of range for Long
            if (klass == Long.class)
            {
               try
               {
                  // The text is parsed as a double so values beyond the long range still parse;
                  // the cast clamps them to the long extremes, so "1e30" becomes Long.MAX_VALUE
                  // before the comparison.
                  double number = Double.parseDouble(text);
                  long realNum = (long)number;

                  if (Double.isNaN(number))
                     status = BoundsStatus.INVALID;
                  else if (realNum < limits.getMin().longValue())
                     status = BoundsStatus.TOO_LOW;
                  else if(realNum > limits.getMax().longValue())
                     status = BoundsStatus.TOO_HIGH;
                  else
                     throw new IllegalStateException();
               }
               catch (NumberFormatException except)
               {
                  // Text that Double.parseDouble cannot read, such as "12a", is INVALID unless it
                  // is 19 or more characters long, in which case it is reported TOO_HIGH.
                  if (text.length() >= 19)
                     status = BoundsStatus.TOO_HIGH;
                  else
                     status = BoundsStatus.INVALID;
               }
            }

            // CASE: the entered value is out of range for Integer
            else if (klass == Integer.class)
            {
               try
               {
                  double number = Double.parseDouble(text);
                  int realNum = (int)number;

                  if (Double.isNaN(number))
                     status = BoundsStatus.INVALID;
                  else if (realNum < limits.getMin().intValue())
                     status = BoundsStatus.TOO_LOW;
                  else if(realNum > limits.getMax().intValue())
                     status = BoundsStatus.TOO_HIGH;
                  else
                     throw new IllegalStateException();

               }
               catch (NumberFormatException except)
               {
                  // Same rule as the Long case, with a 9-character threshold for Integer.
                  if (text.length() >= 9)
                     status = BoundsStatus.TOO_HIGH;
                  else
                     status = BoundsStatus.INVALID;
               }
            }

            else if (klass == Float.class)
            {
               try
               {
                  float number = Float.parseFloat(text);
                  // Text such as "1e40" overflows float to infinity and, like "NaN", is reported
                  // INVALID rather than out of range.
                  if (Float.isInfinite(number) || Float.isNaN(number))
                     status = BoundsStatus.INVALID;
                  else
                     if (number < limits.getMin().floatValue())
                        status = BoundsStatus.TOO_LOW;
                     else if(number > limits.getMax().floatValue())
                        status = BoundsStatus.TOO_HIGH;
                     else
                        throw new IllegalStateException();
               }
               catch(NumberFormatException except)
               {
                  status = BoundsStatus.INVALID;
               }
            }

            else if (klass == Double.class)
            {
               try
               {
                  double number = Double.parseDouble(text);
                  if (Double.isInfinite(number) || Double.isNaN(number))
                     status = BoundsStatus.INVALID;
                  else
                     if (number < limits.getMin().doubleValue())
                        status = BoundsStatus.TOO_LOW;
                     else if(number > limits.getMax().doubleValue())
                        status = BoundsStatus.TOO_HIGH;
                     else
                        throw new IllegalStateException();
               }
               catch (NumberFormatException except)
               {
                  status = BoundsStatus.INVALID;
               }
            }
         }
      }

      // Each branch above sets a status or throws, provided the value class is one of the four
      // that NumberLimits accepts.
      assert status != null;
      return status;
   }

   public String getStatusText(boolean paramTooLow)
   {
      return buildStatusMessage(computeStatus(), getLimits(), nullAllowed, paramTooLow);
   }

   static String buildStatusMessage(BoundsStatus status, NumberLimits limitz, boolean nullAllowed, boolean paramTooLow)
   {
      final int minFrac, maxFrac;
      minFrac = limitz.getMinFractionDigits();
      maxFrac = limitz.getMaxFractionDigits();

      assert minFrac <= maxFrac;
      assert status != null;

      NumberFormat nf = limitz.createFormat();
      Class klass = limitz.getValueClass();

      if (klass == Float.class || klass == Double.class)
      {
         nf.setMinimumFractionDigits(minFrac);
         nf.setMaximumFractionDigits(maxFrac);
      }

      String min = nf.format(limitz.getMin());
      String max = nf.format(limitz.getMax());

      String statusText = null;
      // With paramTooLow set, every non-valid status collapses into one message quoting both
      // bounds, and a valid status leaves the result null.
      if (paramTooLow)
      {
         if (!status.isValid())
            statusText = CommonMessages.printf(CommonMessages.numFieldInvalidStatusText$, min, max);
      }
      else
      {
         switch (status)
         {
            case INVALID:
               statusText = CommonMessages.numFieldNotNumberStatusText$;
               break;

            case TOO_HIGH:
               statusText = CommonMessages.printf(CommonMessages.numFieldTooHighStatusText$, max);
               break;

            case TOO_LOW:
               statusText = CommonMessages.printf(CommonMessages.numFieldTooLowStatusText$, min);
               break;

            // computeStatus returns NULL only when nulls are allowed, so NULL shows no message,
            // the same as VALID.
            case NULL:
               assert nullAllowed;
               statusText = "";
               break;

            case VALID:
               statusText = "";
               break;

            default:
               assert false : "unrecognized status: " + status;
         }
      }

      return statusText;
   }

   public void updateColumns()
   {
      if (limits != null)
         setColumns(1 + computeColumns(limits) + limits.getMaxFractionDigits());
   }

   /**
    * Roughly computes the number of integer digits needed to show the limits.
    */
   private int computeColumns(NumberLimits limitz)
   {
      int min = Math.abs(limitz.getMin().intValue());
      int max = Math.abs(limitz.getMax().intValue());

      int digits = 0;

      // CASE: both are zero
      if (min == 0 && max == 0)
      {
         digits = 1;
      }

      // CASE: the min abs value > the max abs value
      else if (min > max)
      {
         // floor(log10(n)) + 1 counts decimal digits: 1234 gives floor(3.09) + 1 = 4.
         digits = (int)Math.floor(Math.log10(min)) + 1;
      }

      // CASE: max abs value >= the min abs value
      else
      {
         digits = (int)Math.floor(Math.log10(max)) + 1;
      }

      return digits;
   }

   public Validity getValidity()
   {
      // The BoundsStatus from computeStatus is returned as the field's validity.
      return computeStatus();
   }

   public Object getEditedValue()
   {
      // Overridden so callers of getEditedValue get the same Number as getNumberValue, which reads
      // the superclass value directly.
      return getNumberValue();
   }
}
