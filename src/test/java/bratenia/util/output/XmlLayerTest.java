/*
 * Checks the XML layer through a small Note type. NoteHandler reads a note with Digester rules
 * bound to the test:note:1 namespace and writes it back with XmlWriter. DelegatingXmlHandler wraps
 * that handler to carry values through bytes, files and streams. Malformed or unexpected documents
 * read as null. The last test checks TableWriter's CSV quoting.
 */
package bratenia.util.output;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XmlLayerTest {

    /** A value written as <note xmlns="test:note:1" kind="..."><text>...</text></note>. */
    public static final class Note {
        /**
         * Both fields are filled only through the setters that Digester calls; the tests read them
         * directly.
         */
        private String kind;
        private String text;

        public void setKind(String kind) {
            this.kind = kind;
        }

        public void setText(String text) {
            this.text = text;
        }
    }

    public static final class NoteHandler extends XmlHandler<Note> {
        @Override
        public Note parse(Object input) {
            // This list is the Digester root: addSetRoot calls its add method for each note built.
            final List<Note> notes = new java.util.ArrayList<Note>();
            // digest reports whether parsing succeeded. A value comes back only when it did and
            // exactly one note was collected, so a document with no note element, or a broken one,
            // gives null.
            return digest(input, notes, new RuleSetBase("test:note:1") {
                @Override
                public void addRuleInstances(Digester digester) {
                    digester.addObjectCreate("note", Note.class);
                    // Copies the note element's attributes onto matching setters, which is how
                    // kind reaches setKind.
                    digester.addSetProperties("note");
                    // A parameter count of 0 passes the body text of the nested text element as
                    // setText's argument.
                    digester.addCallMethod("note/text", "setText", 0);
                    digester.addSetRoot("note", "add");
                }
            }) && notes.size() == 1 ? notes.get(0) : null;
        }

        @Override
        public void write(XmlWriter writer, Note note) {
            // A TreeMap keeps the attributes in key order, so the same note always writes the same
            // bytes.
            final Map<String, String> attributes = new TreeMap<String, String>();
            attributes.put("xmlns", "test:note:1");
            attributes.put("kind", note.kind);
            writer.startTag("note", attributes);
            writer.writeElement("text", null, note.text);
            writer.endTag("note");
        }
    }

    private static Note note(String kind, String text) {
        final Note note = new Note();
        note.setKind(kind);
        note.setText(text);
        return note;
    }

    /** A character outside the basic plane is written as its surrogate pair, not as "??". */
    @Test
    void aCharacterOutsideTheBasicPlaneRoundTrips() throws Exception {
        final DelegatingXmlHandler<Note> handler = new DelegatingXmlHandler<Note>(NoteHandler.class);
        // The surrogate pair must come back unchanged after toBytes and fromBytes.
        assertEquals("\uD835\uDEFC-pinene", handler.fromBytes(handler.toBytes(note("k", "\uD835\uDEFC-pinene"))).text);
    }

    @Test
    void valuesRoundTripThroughBytesFilesAndStreams(@TempDir Path dir) throws Exception {
        final DelegatingXmlHandler<Note> handler = new DelegatingXmlHandler<Note>(NoteHandler.class);
        // The ampersand, less-than sign and accented letter in this note must all survive writing
        // and reading back.
        final Note read = handler.fromBytes(handler.toBytes(note("a&b", "x < y \u00e9")));
        assertEquals("a&b", read.kind);
        assertEquals("x < y \u00e9", read.text);

        final Path file = dir.resolve("note.xml");
        // save reports success as a boolean; read loads the note back from the same path.
        assertTrue(handler.save(note("k", "in a file"), file));
        assertEquals("in a file", handler.read(file).text);

        // a stream that holds several documents one after another is left open by each write
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(handler.write(note("1", "first"), out));
        final InputStream in = new ByteArrayInputStream(out.toByteArray());
        assertEquals("first", handler.parse(in).text);
        in.close();

        // fromStreams reads the streams in order into one list, so the second note lands at index
        // 1.
        final List<Note> notes = handler.fromStreams(Arrays.asList(
                new ByteArrayInputStream(handler.toBytes(note("1", "one"))),
                new ByteArrayInputStream(handler.toBytes(note("2", "two")))));
        assertEquals("two", notes.get(1).text);
    }

    @Test
    void malformedOrEmptyDocumentsReadAsNull() {
        final DelegatingXmlHandler<Note> handler = new DelegatingXmlHandler<Note>(NoteHandler.class);
        // A root element other than note builds no Note, so the count is not one and the result is
        // null.
        assertNull(handler.fromBytes("<other xmlns=\"test:note:1\"/>".getBytes(StandardCharsets.UTF_8)));
        // An unclosed text element makes the parse fail, which also reads as null.
        assertNull(handler.fromBytes("<note xmlns=\"test:note:1\"><text>t</note>".getBytes(StandardCharsets.UTF_8)));
        // An empty stream makes the whole result null, not a list holding null.
        assertNull(handler.fromStreams(Collections.singletonList(new ByteArrayInputStream(new byte[0]))));
    }

    @Test
    void delimitedTablesQuoteFieldsThatNeedIt() throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final TableWriter writer = TableWriter.create(out, TableWriter.TableFormat.CSV);
        // The middle field holds a comma and the last holds quotes, so both are quoted; the inner
        // quotes are doubled.
        writer.writeRecord("plain", "a,b", "say \"hi\"");
        writer.writeField("x");
        // writeLine does not join the pending field, so x ends its own line before title is
        // written.
        writer.writeLine("title");
        writer.close();
        // Every line ends with the platform line separator, so the expected text is built with it.
        final String nl = System.getProperty("line.separator");
        assertEquals("plain,\"a,b\",\"say \"\"hi\"\"\"" + nl + "x" + nl + "title" + nl,
                new String(out.toByteArray(), StandardCharsets.UTF_8));
    }
}
