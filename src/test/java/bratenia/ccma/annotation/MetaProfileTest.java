/*
 * Adds two listeners to a MetaProfile, each of which adds another listener from inside
 * onAnnotationChanged, then sets an annotation on the Swing event thread. Notification must
 * complete, call each original listener exactly once and leave the pinned annotation stored.
 */
package bratenia.ccma.annotation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.compound.CompoundKey;

import java.util.UUID;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Pinning a compound in the Profiler rebuilds its legend, which registers listeners while the profile notifies. */
class MetaProfileTest
{
    @Test
    void aListenerMayRegisterAnotherWhileItIsNotified() throws Exception
    {
        final MetaProfile profile = new MetaProfile();
        final CompoundKey key = new CompoundKey(UUID.randomUUID(), 1L, true, "Lactate");
        // The counter is an array so the anonymous listeners can increment it through an
        // effectively final variable.
        final int[] calls = {0};
        for (int i = 0; i < 2; i++) {
            profile.addListener(new NoOpListener() {
                @Override
                public void onAnnotationChanged(CompoundKey meta, Annotations oldValue, Annotations newValue, boolean adjusting)
                {
                    calls[0]++;
                    profile.addListener(new NoOpListener(), false);
                }
            }, false);
        }

        // the Profiler's annotation commands run on the graphics thread
        SwingUtilities.invokeAndWait(() -> profile.setAnnotation(key, Annotations.DEFAULT.withPinned(true)));

        // Exactly 2: the listeners added during notification are plain NoOpListener and add
        // nothing, and each original listener is called only once.
        assertEquals(2, calls[0]);
        assertTrue(profile.getAnnotation(key).isPinned());
    }
}
