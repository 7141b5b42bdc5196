package bratenia.ccma.field.range;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.a.b.i.a.e.validation.BoundsStatus;
import bratenia.ccma.a.b.i.a.e.validation.LengthStatus;
import bratenia.ccma.a.b.i.a.e.validation.Validity;
import bratenia.util.range.DoubleRange;

import java.text.NumberFormat;

public class NumberRangeField extends RangeField  {

    
    private final NumberField minField;
    private final NumberField maxField;
    /**
     * Only when active may the bounds be empty, which stands for an unbounded side of the range.
     */
    boolean active = false;
    /**
     * True when the user entered min above max; the range is then stored in order while each field
     * keeps showing what was typed.
     */
    boolean swapped = false;

    private final NumberLimits limits;
    private final double minLength;
    /**
     * Starts empty so that the setRange call in the constructor always registers a change.
     */
    private DoubleRange range = new DoubleRange(0.0, 0.0);

 

    // -----------------------------  Methods  ------------------------------------------------//

    /**
     * Create a <code>NumberRangeField</code> bounded by the given limits, requiring ranges of at least
     * <code>minLength</code>.
     * 
     * @param limits
     *            limits that define the bounds (min and max), type, and format of the field.
     * @param minLength
     *            the smallest difference between the upper and lower range values that is considered valid
     * @throws IllegalArgumentException
     *             if <code>limits</code> is <code>null</code>, the bounding range is empty, <code>minLength</code>
     *             is negative, or the bounding range is shorter than <code>minLength</code>
     */
    public NumberRangeField(NumberLimits limits, double minLength) {
        if (limits == null) {
            throw new IllegalArgumentException("NRangeField limits must be non null and Double based.");
        }
        if (limits.getValueClass() != Double.class) {
            // The bound fields and the range work on doubles, so other limit types are converted
            // while keeping their digit settings.
            this.limits = toDoubleLimits(limits);
        }
        else {
            this.limits = limits;
        }
        this.minLength = minLength;
        DoubleRange boundingRange = getBoundingRange();
        // Rejects empty bounding ranges and negative minimum lengths; NaN passes the "not less
        // than zero" check.
        if (!boundingRange.isPoint() && !(minLength < 0.0)) {
            if (boundingRange.length() < minLength) {
                throw new IllegalArgumentException("bounding range cannot be smaller than the minimum range length");
            }
            minField = new NumberField(this.limits);
            maxField = new NumberField(this.limits);
            initialize();
            setActive(false);
            installListeners();
            // Called last so the listeners are already installed and the fields show the full
            // bounding range.
            setRange(boundingRange);
            return;
        }
        throw new IllegalArgumentException("bad params recieved");
    }

    /**
     * Commits the range when a bound field reports a value change, and reformats both bound fields.
     */
    private void installListeners() {
        NoOpEditListener boundListener = new NoOpEditListener() {
            @Override
            public void onValueChanged(Object source) {
                if (source == minField || source == maxField) {
                    assert minField.isStatusValid();
                    assert maxField.isStatusValid();
                    Double lower = range.getLower();
                    Double upper = range.getUpper();
                    // The stored range is ordered, so it is unswapped to get back what each field
                    // shows before the changed side is replaced.
                    Double min = swapped ? upper : lower;
                    Double max = swapped ? lower : upper;
                    if (source == minField) {
                        min = (Double) minField.getNumberValue();
                    }
                    else if (source == maxField) {
                        max = (Double) maxField.getNumberValue();
                    }
                    // An empty min means negative infinity; the else makes an empty max become
                    // positive infinity only when min is set.
                    if (min == null) {
                        min = Double.NEGATIVE_INFINITY;
                    }
                    else if (max == null) {
                        max = Double.POSITIVE_INFINITY;
                    }
                    DoubleRange newRange = new DoubleRange(min, max);
                    // The range is committed only if the status is VALID, HALF_FILLED or NULL;
                    // TOO_SHORT and out-of-bound entries leave the range as it was.
                    if (computeStatus() == LengthStatus.VALID
                            || computeStatus() == LengthStatus.HALF_FILLED
                            || computeStatus() == LengthStatus.NULL) {
                        swapped = min > max;
                        setRange(newRange);
                    }
                    // Runs in every case, so a rejected entry is put back to the current range.
                    refreshBoundFields();
                }
            }
        };
        minField.addEditListener(boundListener);
        maxField.addEditListener(boundListener);
        addFocusListener(new FocusLostHandler(this));
    }

    /**
     * Converts the given limits to Double-valued limits with the same bounds and digit settings.
     */
    private static NumberLimits toDoubleLimits(NumberLimits rangeLimits) {

        NumberLimits result;

        result = NumberLimits.ofDoublesWithDigits(rangeLimits.getMin().doubleValue(),
                rangeLimits.getMax().doubleValue(),
                rangeLimits.getMinIntegerDigits(),
                rangeLimits.getMaxIntegerDigits(),
                rangeLimits.getMinFractionDigits(),
                rangeLimits.getMaxFractionDigits());

        return result;
    }

   
    public final NumberLimits getLimits() {
        return limits;
    }


    
    public void setActive(boolean active) {
        if (this.active != active) {

            // The range field is never null, so this branch cannot change the range.
            if (!active && range == null) {
                setRange(getBoundingRange());
            }

            this.active = active;
            // Empty bounds are accepted by the fields only while the range field is active.
            minField.setNullAllowed(active);
            maxField.setNullAllowed(active);

            
        }
    }

    public double getMinLength() {
        return minLength;
    }

    /**
     * Obtain the range that will be valid for this range field, as given by the limits passed to the constructor.
     * 
     * @return DoubleRange the maximal range available for use.
     */
    public DoubleRange getBoundingRange() {
        return new DoubleRange(limits.getMin().doubleValue(), limits.getMax().doubleValue());
    }

    /**
     * Sets the range of this field to the given <code>DoubleRange</code> object. If the range changes, this method
     * reformats the bound fields and fires the <code>"value"</code> property change. A <code>null</code> range is
     * only accepted while the field is active, and stands for the unbounded range.
     * 
     * @param newRange
     *            The new <code>DoubleRange</code> to use and commit for this field.
     */
    public void setRange(DoubleRange newRange) {
        if (newRange == null) {
            if (!active) {
                throw new IllegalArgumentException("received null argument");
            }
            // While active, null means the unbounded range, which refreshBoundFields shows as two
            // empty fields.
            newRange = new DoubleRange(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
        }

        if (!range.equals(newRange)) {
            DoubleRange oldValue = range;

            range = newRange;
            refreshBoundFields();

            // Fired only on a real change, with the previous range as the old value.
            this.firePropertyChange("value", oldValue, range);
        }
    }

    /**
     * Obtains the range entered in this field.
     * 
     * @return The entered <code>DoubleRange</code>, or <code>null</code> unless the status is
     *         <code>LengthStatus.VALID</code>.
     */
    public DoubleRange getRange() {
        DoubleRange result = null;

        if (computeStatus() == LengthStatus.VALID) {
            result = getEditedRange();
        }

        return result;
    }

    /**
     * Checks the current status of this <code>NumberRangeField</code>.
     * <p>
     * If both bounds hold values, the status is valid unless the range is shorter than the minimum length. Otherwise
     * the status reflects the first invalid bound, or whether the bounds are empty or half filled.
     * 
     * @return LengthStatus The current length status of this range field.
     */
    public LengthStatus computeStatus() {
        LengthStatus status = LengthStatus.VALID;

        DoubleRange temp = getEditedRange();

        if (temp == null) {

            BoundsStatus min = minField.computeStatus();
            BoundsStatus max = maxField.computeStatus();

            // The min bound's error is checked before the max bound's, so only the first invalid
            // side is reported.
            if (!min.isValid()) { // min bound not valid
                if (min == BoundsStatus.TOO_LOW) {
                    status = LengthStatus.TOO_LOW;
                }
                else if (min == BoundsStatus.TOO_HIGH) {
                    status = LengthStatus.TOO_HIGH;
                }
                else {
                    status = LengthStatus.INVALID;
                }
            }
            else if (!max.isValid()) { // max bound not valid
                if (max == BoundsStatus.TOO_LOW) {
                    status = LengthStatus.TOO_LOW;
                }
                else if (max == BoundsStatus.TOO_HIGH) {
                    status = LengthStatus.TOO_HIGH;
                }
                else {
                    status = LengthStatus.INVALID;
                }
            }
            else if (!active) {
                // Any empty side while inactive is invalid, because empty bounds are allowed only
                // when active.
                status = LengthStatus.INVALID;
            }
            else if ((min == BoundsStatus.NULL) && max == BoundsStatus.NULL) {
                status = LengthStatus.NULL;
            }
            else {
                status = LengthStatus.HALF_FILLED;
            }
        }
        else {
        	
            int displayPrecision = minField.getLimits().getMaxFractionDigits();
            double log10;
            // smallest step that can be displayed at the field's precision; none without fraction digits
            if (displayPrecision <= 0) {
                // Without fraction digits no tolerance is added, so the length must reach
                // minLength exactly.
                log10 = 0.0;
            }
            else {
                // One display step of tolerance: with 2 fraction digits a range of 0.99 is
                // accepted for minLength 1.0 because 0.99 + 0.01 is not below 1.0.
                log10 = Math.pow(10.0, -displayPrecision );
            }

            if ((temp.length() + log10) < minLength) {
                status = LengthStatus.TOO_SHORT;
            }
        }

       return status;
    }
    
    public String getRangeStatusText(boolean textStatus) {
        String result = null;
        LengthStatus lengthStatus = computeStatus();
        NumberLimits limits = getLimits();
        int minPrecision = limits.getMinFractionDigits();
        int maxPrecision = limits.getMaxFractionDigits();
        double minLength = getMinLength();

        assert minPrecision <= maxPrecision;
        assert lengthStatus != null;

        // floating point limits are shown with the same number of decimal places that can be entered in the field

        NumberFormat format = limits.createFormat();
        Class clazz = limits.getValueClass();
        // Only floating-point limits get the fraction digits forced, so bounds are shown at the
        // precision the user can enter.
        if (clazz == Float.class || clazz == Double.class) {
            format.setMinimumFractionDigits(minPrecision);
            format.setMaximumFractionDigits(maxPrecision);
        }

        String min = format.format(limits.getMin());
        String max = format.format(limits.getMax());
        String length = format.format(minLength);

        if (textStatus) {
            switch (lengthStatus) {
                case INVALID:
                case TOO_HIGH:
                case TOO_LOW:
                case HALF_FILLED:
                    result = CommonMessages.printf(CommonMessages.nrangeFieldInvalidStatusText$, min, max);
                    break;
                case TOO_SHORT:
                    result = CommonMessages.printf(CommonMessages.nrangeFieldTooSmallStatusText$, length);
                    break;
                case NULL:
                    assert active;
                    result = "";
                    break;
                case VALID:
                    result = "";
                    break;
                default:
                    assert false : "unrecognized textstatus";
            }
        }
        else {
            switch (lengthStatus) {
                case INVALID:
                    result = CommonMessages.numFieldNotNumberStatusText$;
                    break;
                case TOO_HIGH:
                    result = CommonMessages.printf(CommonMessages.numFieldTooHighStatusText$, max);
                    break;
                case TOO_LOW:
                    result = CommonMessages.printf(CommonMessages.numFieldTooLowStatusText$, min);
                    break;
                case HALF_FILLED:
                    result = CommonMessages.nrangeFieldHalfFilledStatusText$;
                    break;
                case TOO_SHORT:
                    result = CommonMessages.printf(CommonMessages.nrangeFieldTooSmallStatusText$, length);
                    break;
                case NULL:
                    assert active;
                    result = "";
                    break;
                case VALID:
                    result = "";
                    break;
                default:
                    assert false : "unrecognized textstatus";
            }
        }
        return result;
    }

    
    
    NumberField getMinField() {
        return minField;
    }

    NumberField getMaxField() {
        return maxField;
    }

    

    
    
    // ----------------------------------------- private methods---------------------------------------------------

    /**
     * Sets the values of the bound fields from the current <code>range</code>; infinite bounds become empty.
     */
    final void refreshBoundFields() {
        // The flag comes from the superclass and marks the field updates below as made by code
        // rather than by the user.
        updating = true;

        Double min = range.getLower();
        Double max = range.getUpper();
        if (swapped) {
            min = range.getUpper();
            max = range.getLower();
        }

        // Infinite ends are shown as empty fields; an infinite value in the opposite direction is
        // still shown as a number.
        if (min.doubleValue() == Double.NEGATIVE_INFINITY) {
            min = null;
        }
        if (max.doubleValue() == Double.POSITIVE_INFINITY) {
            max = null;
        }

        minField.setNumberValue(min);
        maxField.setNumberValue(max);

        updating = false;
    }

    /**
     * Builds the range from the values currently held in the bound fields.
     * 
     * @return DoubleRange The edited range if both <code>minField</code> and <code>maxField</code> hold values,
     *         otherwise <code>null</code>
     */
    private final DoubleRange getEditedRange() {
        DoubleRange result = null;
        Number lValue = minField.getNumberValue();
        Number uValue = maxField.getNumberValue();

        if (lValue != null && uValue != null) {
            // Built in field order, so a swapped entry gives a range with lower above upper,
            // measured as is by computeStatus.
            result = new DoubleRange(lValue.doubleValue(), uValue.doubleValue());
        }

        return result;
    }

    @Override
    ValidatedTextField getEndField() {
        return getMaxField();
    }

    @Override
    ValidatedTextField getStartField() {
        return getMinField();
    }

    @Override
    public Validity getStatus() {
        return computeStatus();
    }

}
