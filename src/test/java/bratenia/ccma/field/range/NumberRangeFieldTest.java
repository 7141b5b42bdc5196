/*
 * Builds a NumberRangeField on the event thread, listens for edits and types a bound into its max
 * field.
 */
package bratenia.ccma.field.range;

import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.application.ParameterRanges;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The Profiler's Filter Compounds dialog enables OK from the range field's edit events. */
class NumberRangeFieldTest {
    @Test
    void typingABoundReachesTheRangeFieldsListeners() throws Exception {
        // Set on the event thread and read by the test thread after invokeAndWait returns.
        AtomicBoolean edited = new AtomicBoolean();
        SwingUtilities.invokeAndWait(() -> {
            NumberRangeField field = new NumberRangeField(ParameterRanges.ppmSpinner, 0.01);
            field.addEditListener(new NoOpEditListener() {
                @Override
                public void onEdit(TextChangeEvent event) {
                    edited.set(true);
                }
            });
            // Only the inner max field is edited; the edit must still reach the listener added to
            // the range field.
            field.getMaxField().setText("2.5");
        });
        assertTrue(edited.get());
    }
}
