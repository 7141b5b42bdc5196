/*
 * Reads every public, non-final String field of the program's message classes by reflection and
 * checks the texts. One test requires each text to be present, each hot-key text to parse as a key
 * stroke and the field counts to hold. Another collects texts that merely repeat their field's
 * name. The last checks the plural and printf helpers against the sentences their callers expect.
 */
package bratenia.ccma.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.util.GuiUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class CommonMessagesTest {

    /** Every message class of the program, each loading its own bundle. */
    private static final List<Class<?>> MESSAGE_CLASSES = List.of(CommonMessages.class,
            bratenia.ccma.application.ActivationText.class, bratenia.ccma.conversion.ConverterMessages.class,
            bratenia.ccma.customizer.Messages.class, bratenia.ccma.libman.Messages.class,
            bratenia.ccma.licman.LicManMessages.class, bratenia.ccma.metacompound.Messages.class,
            bratenia.ccma.modes.Messages.class, bratenia.ccma.processor.ProcessorMessages.class,
            bratenia.ccma.profiler.ProfilerMessages.class, bratenia.ccma.simulator.SimulatorMessages.class);

    /** Words that name a field's kind or shorten a word: a text made of its key's words and one of these reads as a name. */
    private static final Set<String> NAME_WORDS = Set.of("text", "name", "title", "label", "tooltip", "tip", "msg",
            "desc", "string", "dialog", "status", "bar", "wiz", "action", "menu", "panel", "tab", "field", "button",
            "category", "url", "link", "filter", "feature", "key", "summary", "chooser", "legend", "toggle", "sub");
    /**
     * Words that appear only as shortened forms: a matching text containing one reads as a name
     * even when it is a label.
     */
    private static final Set<String> SHORT_WORDS = Set.of("specs", "comps", "comp", "num", "lib", "dir", "ref", "refs",
            "cant", "lic", "man", "lrtable", "nrange", "drange", "cca", "cs", "pref", "alt", "ext", "db", "ver", "qf");

    /** Left as they are: each bundle's unitTestString$ is a fixture that no window shows. */
    private static final Set<String> LEFT = Set.of("unitTestString$");

    /**
     * Splits a camel-case key into words: a capital run ahead of a capitalised word (CNX in
     * CNXFile), a word with an optional leading capital, a capital run at the end, or digits; the
     * trailing dollar sign matches none of these.
     */
    private static final Pattern KEY_WORD = Pattern.compile("[A-Z]+(?=[A-Z][a-z])|[A-Z]?[a-z]+|[A-Z]+|\\d+");
    private static final Pattern TEXT_WORD = Pattern.compile("[A-Za-z]+|\\d+");

    @Test
    void everyMessageHasTextAndEveryHotKeyParses() throws Exception {
        int count = 0;
        for (Class<?> messages : MESSAGE_CLASSES) {
            int fields = 0;
            for (Field field : textFields(messages)) {
                final String text = (String) field.get(null);
                final String name = messages.getSimpleName() + "." + field.getName();
                assertNotNull(text, name);
                // A text starting with this marker counts as missing, just as a null text does.
                assertFalse(text.startsWith("NLS missing message"), name);
                if (field.getName().toLowerCase().endsWith("hotkey$")) {
                    assertNotNull(GuiUtils.getKeyStroke(text), name);
                }
                fields++;
            }
            assertTrue(fields > 0, messages.getName());
            count += fields;
        }
        // The counts fix the number of text fields at 494 in CommonMessages and over 2100 in all,
        // so a field that is dropped or made final shows up here.
        assertEquals(494, textFields(CommonMessages.class).size());
        assertTrue(count > 2100, "texts: " + count);
    }

    @Test
    void noTextReadsAsItsFieldName() throws Exception {
        List<String> found = new ArrayList<>();
        for (Class<?> messages : MESSAGE_CLASSES) {
            for (Field field : textFields(messages)) {
                if (!LEFT.contains(field.getName())
                        && readsAsName(field.getName(), (String) field.get(null))) {
                    found.add(messages.getSimpleName() + "." + field.getName() + " = " + field.get(null));
                }
            }
        }
        // Every offending field is first collected with its text, so a single failure lists all of
        // them instead of stopping at the first.
        assertEquals(Collections.emptyList(), found);
        // Worked cases: the first is a run of the key's words that holds the kind word desc and
        // ends in %s rather than a colon; the second is the whole key; the third ends in a colon
        // and holds no shortened word.
        assertTrue(readsAsName("tutorialDialogDescLabelText$", "Tutorial dialog desc: %s"));
        assertTrue(readsAsName("fileFilterCNX$", "File filter CNX"));
        assertFalse(readsAsName("centerPanelPeakCenterLabelText$", "Peak center:"));
    }

    @Test
    void pluralAndPrintfFieldsFitTheirCallers() {
        assertEquals("Add Overlays...", CommonMessages.pluralize(CommonMessages.addOverlayActionName$, true));
        assertEquals("License expires in 3 days",
                CommonMessages.printf(CommonMessages.plural(CommonMessages.moduleFrameExpiryDaysLeftText$), 3));
        assertEquals("Enter a number from 1 to 2", CommonMessages.printf(CommonMessages.numFieldInvalidStatusText$, 1, 2));
        assertEquals("3 compounds were exported.\n1 compound is missing from the library and was not exported.",
                bratenia.ccma.library.task.ExportCompounds.buildFinishedMessage(3, 1));
    }

    /**
     * A text reads as its field's name when, in either plural form, its words are a run of two or more of the key's
     * words that is the whole key, holds a shortened word, or (outside a Title Case name or a label ending in a colon)
     * holds a word that names the field's kind.
     */
    private static boolean readsAsName(String key, String text) {
        List<String> keyWords = words(KEY_WORD, key);
        // The text is split at the first <->> into at most two plural forms, and each form is
        // tested on its own.
        for (String form : text.split("<->>", 2)) {
            // Placeholders such as %s or %.2f are removed first, so they add no words.
            List<String> w = words(TEXT_WORD, form.replaceAll("%[-#+ 0-9.]*[sdfx]", ""));
            // A single word, or a run that does not occur in order among the key's words, cannot
            // read as a name.
            if (w.size() < 2 || Collections.indexOfSubList(keyWords, w) < 0) {
                continue;
            }
            boolean label = form.trim().endsWith(":") || isTitleCase(form);
            if (w.equals(keyWords) || w.stream().anyMatch(SHORT_WORDS::contains)
                    || (!label && w.stream().anyMatch(NAME_WORDS::contains))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A word of three letters or more that is not one of the small words and starts in lower case
     * means the text is not Title Case; shorter words are never checked.
     */
    private static boolean isTitleCase(String text) {
        List<String> small = Arrays.asList("and", "the", "for", "from", "with", "into", "not", "per", "all");
        Matcher m = TEXT_WORD.matcher(text);
        while (m.find()) {
            String w = m.group();
            if (w.length() >= 3 && !small.contains(w) && !Character.isUpperCase(w.charAt(0))) {
                return false;
            }
        }
        return true;
    }

    private static List<String> words(Pattern pattern, String s) {
        List<String> result = new ArrayList<>();
        Matcher m = pattern.matcher(s);
        while (m.find()) {
            // Words are lower-cased in the root locale, so key words and text words compare
            // without case and without locale-specific rules.
            result.add(m.group().toLowerCase(Locale.ROOT));
        }
        return result;
    }

    private static List<Field> textFields(Class<?> messages) {
        List<Field> result = new ArrayList<>();
        for (Field field : messages.getFields()) {
            if (field.getType() == String.class && !Modifier.isFinal(field.getModifiers())) {
                result.add(field);
            }
        }
        return result;
    }
}
