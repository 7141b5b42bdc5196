package bratenia.ccma.field.range;

import bratenia.ccma.a.b.i.a.e.validation.LengthStatus;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.range.DoubleRange;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class FocusLostHandler extends FocusAdapter {

    final NumberRangeField owner;

    FocusLostHandler(NumberRangeField numberRangeField) {
        owner = numberRangeField;
    }

    /**
     * {@inheritDoc}.
     * <p>
     * When focus is lost, the bound fields are reformatted from the range later on the graphics thread. If only one
     * bound was filled, the range is reset to the unbounded range.
     */
    @Override
    public  void focusLost(FocusEvent e) {

        // The status is read right away, before the fields change, and kept for the later run on
        // the graphics thread.
        final boolean halfFilled = owner.computeStatus() == LengthStatus.HALF_FILLED;
       

        GraphicsThreads.invokeLater(new Runnable() {
            final boolean wasHalfFilled;

            {
                wasHalfFilled = halfFilled;

            }

            
            @Override
            public void run() {
                
                // Swapping is cleared so the fields are refreshed in ascending order after focus
                // leaves.
                owner.swapped = false;
                if (wasHalfFilled) {
                    assert owner.active; // HALF_FILLED only occurs while active
                    // With only one side filled, the range goes back to fully unbounded instead of
                    // keeping the one filled bound.
                    owner.setRange((DoubleRange) null);
                }
                else {
                    owner.refreshBoundFields(); // needed to straighten out any bad entry
                }

                // The range field object itself is passed in as the committed value.
                owner.fireValueChanged(owner);
                
            }
        });
    }
}
