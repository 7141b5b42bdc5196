package bratenia.ccma.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import bratenia.util.GuiUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.jupiter.api.Test;

class CommonMessagesTest {

    @Test
    void everyMessageHasTextAndEveryHotKeyParses() throws Exception {
        int count = 0;
        for (Field field : CommonMessages.class.getFields()) {
            if (field.getType() == String.class && !Modifier.isFinal(field.getModifiers())) {
                final String text = (String) field.get(null);
                assertNotNull(text, field.getName());
                assertFalse(text.startsWith("NLS missing message"), field.getName());
                if (field.getName().toLowerCase().endsWith("hotkey$")) {
                    assertNotNull(GuiUtils.getKeyStroke(text), field.getName());
                }
                count++;
            }
        }
        assertEquals(494, count);
    }

    @Test
    void pluralAndPrintfFieldsFitTheirCallers() {
        assertEquals("Add Overlays...", CommonMessages.pluralize(CommonMessages.addOverlayActionName$, true));
        assertEquals("License expires in 3 days",
                CommonMessages.printf(CommonMessages.plural(CommonMessages.moduleFrameExpiryDaysLeftText$), 3));
        assertEquals("Enter a number from 1 to 2", CommonMessages.printf(CommonMessages.numFieldInvalidStatusText$, 1, 2));
    }
}
