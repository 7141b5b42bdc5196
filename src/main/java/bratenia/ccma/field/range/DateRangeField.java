/*
 * Edits a span of days through two DateFields, keeping the accepted span in range and rebuilding
 * it whenever either field reports a changed value. The reversed flag records that the start date
 * was later than the end date, so updateFields writes the bounds back into the fields in the order
 * the user chose. When focus leaves the whole component, reversed is cleared, a half-filled entry
 * becomes the full range or the stored range is redisplayed, and edit listeners are told the value
 * changed. The constructor must create both fields before initialize(), since RangeField lays them
 * out and wires listeners through getStartField and getEndField.
 */
package bratenia.ccma.field.range;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.a.b.i.a.e.validation.FieldStatus;
import bratenia.ccma.a.b.i.a.e.validation.SimpleStatus;
import bratenia.ccma.a.b.i.a.e.validation.Validity;
import bratenia.util.DateUtils;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.range.LongRange;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

public class DateRangeField extends RangeField {
    private final DateField startField;
    private final DateField endField;
    boolean nullAllowed = false;
    /**
     * When true, the start field shows range's upper bound and the end field its lower bound;
     * updateFields and the edit listener both apply this swap.
     */
    boolean reversed = false;
    /**
     * The range shown by the two fields; an empty start or end is stored as the matching range bound.
     */
    private LongRange range = new LongRange(0L, 0L);
    
    public DateRangeField() {
        startField = new DateField();
        endField = new DateField();

        initialize();
        attachFieldListeners();
        setDefaultRange();
    }

    private void attachFieldListeners() {
        final EditListener listener = new NoOpEditListener() {
            @Override
            public void onValueChanged(final Object source) {
                // The bound the user did not edit is taken from the stored range, undoing the
                // reversed swap, so only the edited side changes.
                if ((source == startField) || (source == endField)) {
                    Long lower = range.getLower();
                    Long upper = range.getUpper();
                    Long newStart = reversed ? upper : lower;
                    Long newEnd = reversed ? lower : upper;
                    if (source == startField) newStart = startField.getDate();
                    else if (source == endField) newEnd = endField.getDate();
                    
                    // An emptied field becomes the open bound on its side, e.g. clearing the start
                    // gives a range from LongRange.MIN_BOUND to the current end.
                    if (newStart == null) newStart = LongRange.MIN_BOUND;
                    else if (newEnd == null) newEnd = LongRange.MAX_BOUND;
                    final LongRange newRange = new LongRange(newStart, newEnd);
                    // The stored range is replaced only when the status is not INVALID;
                    // updateFields still runs and rewrites both fields from the stored range, so
                    // after an INVALID entry the last accepted dates are put back.
                    if ((DateRangeField.this.getFieldStatus() == FieldStatus.VALID) || (DateRangeField.this.getFieldStatus() == FieldStatus.HALF_FILLED) || (DateRangeField.this.getFieldStatus() == FieldStatus.NULL)) {
                        DateRangeField.this.reversed = (newStart > newEnd);
                        DateRangeField.this.setRange(newRange);
                    }
                    DateRangeField.this.updateFields();
                }
            }
        };
        
        startField.addEditListener(listener);
        endField.addEditListener(listener);
        // RangeField overrides addFocusListener, so this listener is kept in its own set and runs
        // only when focus leaves the two fields for some other component, not when it moves
        // between them.
        addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(final FocusEvent event) {
                // The status is read now, while the field contents are as the user left them, and
                // the reset is deferred with GraphicsThreads.invokeLater.
                final boolean halfFilled = DateRangeField.this.getFieldStatus() == FieldStatus.HALF_FILLED;
                GraphicsThreads.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        reversed = false;
                        if (halfFilled) {
                            assert nullAllowed;
                            // setRange turns null into LongRange.FULL_RANGE; it throws if nulls
                            // are not allowed, which a HALF_FILLED status implies they are.
                            setRange((LongRange) null);
                        } else {
                            updateFields();
                        }
                        
                        DateRangeField.this.fireValueChanged(DateRangeField.this);
                    }
                });
            }
        });
    }

    /**
     * Set the start and end dates in individual fields based on the value held in
     * {@code range}.
     */
    final void updateFields() {
        // While updating is set, RangeField's edit listener ignores the text changes caused by
        // setDate, so outside listeners see no edit events from this rewrite.
        updating = true;

        Long start = range.getLower();
        Long end = range.getUpper();
        if (reversed) {
            start = range.getUpper();
            end = range.getLower();
        }
        // Open bounds are shown as empty fields, which the DateFields accept only when nulls are
        // allowed.
        if (start == LongRange.MIN_BOUND) start = null;
        if (end == LongRange.MAX_BOUND) end = null;

        startField.setDate(start);
        endField.setDate(end);

        updating = false;
    }

    private void setDefaultRange() {
        long millisInDay = 86400000L;
        long today = DateUtils.startOfDay(System.currentTimeMillis());

        // 86400000 ms is 24 × 60 × 60 × 1000, so the default span runs from the start of today to
        // the same time tomorrow, shown as today in the start field and tomorrow in the end field.
        final LongRange newRange = new LongRange(today, today + millisInDay);

        setRange(newRange);
    }

    public void setNullAllowed(final boolean nullAllowed) {
        if (this.nullAllowed != nullAllowed) {
            if (!nullAllowed && range == null) setDefaultRange();

            this.nullAllowed = nullAllowed;

            // Both fields follow the range's setting so either side can be emptied only when the
            // whole range may be.
            startField.setNullAllowed(nullAllowed);
            endField.setNullAllowed(nullAllowed);
        }
    }

    /**
     * This method will accept null argument to denote a null (no time specified) range.
     * @param newRange
     */
    public final void setRange(LongRange newRange) {
        if (newRange == null) {
            if (!nullAllowed) throw new IllegalArgumentException("received null argument");
            newRange = LongRange.FULL_RANGE;
        }

        long lower = newRange.getLower();
        long upper = newRange.getUpper();

        // Open bounds are kept as they are; any other bound goes through DateUtils.startOfDay, so
        // two ranges on the same days compare equal below.
        if (lower != LongRange.MIN_BOUND) lower = DateUtils.startOfDay(lower);
        if (upper != LongRange.MAX_BOUND) upper = DateUtils.startOfDay(upper);

        newRange = new LongRange(lower, upper);

        // Fields are rewritten and a "value" property change is fired only when the normalized
        // range differs from the stored one.
        if (!range.equals(newRange)) {
            LongRange oldRange = range;
            range = newRange;
            updateFields(); // updates UI as necessary to reflect the new range
            firePropertyChange("value", oldRange, range);
        }
    }
    
    /**
     * Built from the two fields rather than from range, with start and end in field order; null
     * when either field is empty.
     */
    public LongRange getRange() {
        LongRange result = null;
        
        Long start = startField.getDate();
        Long end = endField.getDate();
        
        if ((start != null) && (end != null)) result = new LongRange(start, end);
        
        return result;
    }

    public FieldStatus getFieldStatus() {
        FieldStatus result = FieldStatus.VALID; // not checking or handling overlap or order
        LongRange range = getRange();

        SimpleStatus fieldCheck1 = startField.getDateStatus();
        SimpleStatus fieldCheck2 = endField.getDateStatus();
        // A null range means at least one field is empty. When both field statuses pass isValid
        // and nulls are allowed, two empty fields give NULL and one gives HALF_FILLED; otherwise
        // the result is INVALID.
        if (range == null) {
            if (fieldCheck1.isValid() && fieldCheck2.isValid()) {
                if (nullAllowed) {
                    if ((fieldCheck1 == SimpleStatus.NULL) && (fieldCheck2 == SimpleStatus.NULL)) result = FieldStatus.NULL;
                    else result = FieldStatus.HALF_FILLED;
                } else result = FieldStatus.INVALID;
            } else result = FieldStatus.INVALID;
        }

        return result;
    }

	public String getStatusText(final boolean fullText) {
		FieldStatus status = getFieldStatus();
        String result = null;

        switch (status) {
			case INVALID:
                result = CommonMessages.dateFieldInvalidStatusText$;
                break;
			case HALF_FILLED:
                result = CommonMessages.drangeFieldHalfFilledStatusText$;
                break;
			case NULL:
                assert nullAllowed;
				result = "";
				break;
			case VALID:
				result = "";
        }

        assert result != null;

        return result;
    }
    
    DateField getStartDateField() {
        return startField;
    }
    
    DateField getEndDateField() {
        return endField;
    }

    @Override
	ValidatedTextField getEndField() {
        return getEndDateField();
    }

    @Override
	ValidatedTextField getStartField() {
        return getStartDateField();
    }

	@Override
	public Validity getStatus() {
		return getFieldStatus();
	}
}
