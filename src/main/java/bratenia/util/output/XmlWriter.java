package bratenia.util.output;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import lombok.SneakyThrows;

import bratenia.util.log.Log;

/**
 * This class wraps a writer; it is acts like an intelligent writer allowing for
 * the automatic generation of XML documents.
 * 
 */
public final class XmlWriter extends Writer {
	public static final String LINE_SEPARATOR = System
			.getProperty("line.separator");
	private final BufferedWriter out;
	/**
	 * A stack of open tag names, innermost first; its size gives the indentation depth.
	 */
	private LinkedList openTags = Lists.newLinkedList();
	private boolean declarationWritten = false;
	private boolean closed = false;
	private boolean escaping = true;

	/**
	 * Creates an XmlWriter that buffers output to the given writer.
	 * 
	 * @param writer a writer to be written to
	 */
	private XmlWriter(final Writer writer) {
		Preconditions.checkNotNull(writer);
		this.out = new BufferedWriter(writer);
	}

	/**
	 * Creates an XmlWriter on the given stream. Characters are encoded into
	 * bytes using the UTF-8 character encoding.
	 */
	public static XmlWriter create(OutputStream stream) {
		XmlWriter result = null;
		if (stream == null) {
			throw new IllegalArgumentException("null params received");
		} else {
			try {
				result = new XmlWriter(new OutputStreamWriter(stream,
					StandardCharsets.UTF_8.name()));
			} catch (UnsupportedEncodingException ex) {
				throw new IllegalStateException("unusuable character encoding");
			}
		}
		return result;
	}

	@Override
	public void finalize() {
		try {
			if (!closed) {
				Log.log("WARNING: you forgot to close an XMLWriter!!");
				// Closing at finalization writes any still-open end tags; exceptions are logged
				// and never passed on.
				close();
			}
			super.finalize();
		} catch (Throwable throwable) {
			Log.logException(throwable);
		}
	}

	/**
	 * Finish the document and close the writer; no further writes should occur
	 * once this command is given.
	 */
	@Override
	public void close() throws IOException {
		if (!closed) {
			// finish marks the writer closed, so the document is finished only once.
			finish();
		}
		out.close();
		closed = true;
	}

	/**
	 * Finishes the document. Good to call close when done.
	 */
	public void finish() {
		while (!openTags.isEmpty()) {
			// Tags are ended innermost first, so endTag's order check always passes here.
			endTag((String) openTags.getFirst());
		}
		// finish sets closed without closing the underlying writer; only close releases it.
		writeRaw(LINE_SEPARATOR);
		flush();
		closed = true;
	}

	/**
	 * Flushes changes to the output stream.
	 */
	@Override
	@SneakyThrows
	public void flush() {
		out.flush();
	}

	/**
	 * Write the XML declaration
	 */
	public void writeDeclaration() {
		writeRaw("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + LINE_SEPARATOR);
		// The current time goes into a comment, so two runs with the same input give different
		// bytes.
		writeRaw("<!-- " + new Date() + " -->" + LINE_SEPARATOR + LINE_SEPARATOR);
		this.declarationWritten = true;
	}

	/**
	 * Starts a tag that is not immediately filled and appends it to the stack
	 * of open tags.
	 * 
	 * @param tagName the string of element name
	 */
	public void startTag(String tagName) {
		startTag(tagName, null);
	}

	/**
	 * Starts a tag that is not immediately filled, writing its attribute data,
	 * and appends it to the stack of open tags.
	 * 
	 * @param tagName the string of element name
	 * @param attributes a Map (key,value)-collection of attributes and values
	 */
	@SneakyThrows
	public void startTag(String tagName, Map attributes) {
		// asserts: 1 or more plain char tags. 0 or more attributes
		if (!declarationWritten) {
			writeDeclaration();
		}
		if (attributes == null) {
			// A null map counts as no attributes. Any map given is iterated in its own order, so
			// output order depends on the map type.
			attributes = Maps.newTreeMap();
		}
		if (tagName != null) {
			writeIndent();
			writeRaw("<" + tagName);
			Iterator i = attributes.entrySet().iterator();
			while (i.hasNext()) {
				Map.Entry entry = (Map.Entry) i.next();
				String attrTag = (String) entry.getKey();
				String attrValue = (String) entry.getValue();
				if (attrTag != null && attrValue != null) {
					writeRaw(" " + attrTag + "=\"");
					// Attribute values are escaped, but tag and attribute names are written raw.
					write(attrValue);
					writeRaw("\"");
				} else {
					throw new IllegalArgumentException(
							"Attribute list must contain only String objects.");
				}
			}
			writeRaw(">" + LINE_SEPARATOR);
			// Pushed only after the start tag is fully written, so indentation of its children is
			// one level deeper.
			openTags.addFirst(tagName);
		}
	}

	/**
	 * Ends the indicated tag. Cannot end tags in improper order or tags which
	 * have not started.
	 */
	public void endTag(String tagName) {
		if (tagName != null) {
			// Only the innermost open tag may be ended; any other name throws without writing
			// anything.
			if (openTags.isEmpty()	|| !((String) openTags.getFirst()).equals(tagName)) {
				String message = "Tag \"" + tagName + "\" was ended out of order."; 
				throw new IllegalStateException(message);
			} else {
				openTags.removeFirst();
				// Popped before indenting, so the closing tag lines up with its opening tag.
				writeIndent();
				writeRaw("</" + tagName + ">" + LINE_SEPARATOR);
			}
		}
	}

	/**
	 * Immediately fills the tag with element data and attribute data.
	 * 
	 * @param tagName the string of element name
	 * @param attributes a Map (key,value) collection of tags and values
	 * @param elementData the data inbetween the element start and end tags.
	 */
	public void writeElement(final String tagName, final Map attributes, final String elementData) {
		writeElement(tagName, attributes, elementData, null);
	}

	/**
	 * Immediately fills the tag with element data, attribute data, and an
	 * optional comment.
	 * <p/>
	 * Example formats of what this function may produce:
	 * <ul>
	 * <li/> indent * 3 + <TAGNAME (attribute*) >elementData</TAGNAME> comment
	 * newline
	 * <li/> indent * 3 + <TAGNAME attribute* /> + comment newline
	 * </ul>
	 * 
	 * @param tagName the string of element name
	 * @param attributes a Map (key,value) collection of tags and values
	 * @param elementData the data inbetween the element start and end tags.
	 * @param comment an XML comment written on the same line after the tags
	 */
	@SneakyThrows
	public void writeElement(String tagName, Map attributes, String elementData, String comment)
	{
		// asserts:
		// 1 or more plain char tags. 0 or more attributes
		if (!declarationWritten) {
			writeDeclaration();
		}
		if (attributes == null) {
			attributes = Maps.newTreeMap();
		}
		if (tagName != null) {
			writeIndent();
			writeRaw("<" + tagName);
			Iterator i = attributes.entrySet().iterator();
			while (i.hasNext()) {
				Map.Entry entry = (Map.Entry) i.next();
				String attrTag = (String) entry.getKey();
				String attrValue = (String) entry.getValue();
				if (attrTag != null && attrValue != null) {
					writeRaw(" " + attrTag + "=\"");
					write(attrValue);
					writeRaw("\"");
				} else {
					throw new IllegalArgumentException(
							"Attribute list must contain only String objects.");
				}
			}
			// Empty or null data gives a self-closing tag instead of an empty start and end pair.
			if (elementData == null || "".equals(elementData)) {
				writeRaw("/>");
			} else {
				writeRaw(">");
				write(elementData);
				writeRaw("</" + tagName + ">");
			}
			if (comment == null || "".equals(comment)) {
				writeRaw(LINE_SEPARATOR);
			} else {
				writeRaw(" <!-- ");
				write(comment);
				writeRaw(" -->" + LINE_SEPARATOR);
			}
		}
	}

	/**
	 * Produces a comment.
	 * 
	 * @param comment what the comment says
	 */
	@SneakyThrows
	public void writeComment(String comment) {
		if (comment == null) {
			throw new IllegalArgumentException();
		}
		if (!declarationWritten) {
			writeDeclaration();
		}
		writeIndent();
		writeRaw("<!-- ");
		write(comment);
		writeRaw(" -->" + LINE_SEPARATOR);
	}

	/**
	 * Produces a character data section.
	 * 
	 * @param text Text for the character data.
	 */
	public void writeCData(String text) {
		if (text == null) {
			throw new IllegalArgumentException();
		}
		if (!declarationWritten) {
			writeDeclaration();
		}
		writeIndent();
		// The text is written raw; any CDATA end marker in it is split across two sections.
		writeRaw("<![CDATA[" + text.replace("]]>", "]]]]><![CDATA[>") + "]]>" + LINE_SEPARATOR);
	}

	/**
	 * Writes a line separator.
	 */
	public void writeNewline() {
		writeRaw(LINE_SEPARATOR);
	}

	/**
	 * Writes three spaces for each open tag to reach the current indentation
	 * level. Fails if the writer has been closed.
	 */
	private void writeIndent() {
		if (closed) {
			throw new IllegalStateException("can't keep using XMLWriter after it is closed!");
		}
		// Three spaces per open tag; for example, two open tags give six spaces.
		for (int i = openTags.size(); i > 0; i--) {
			writeRaw("   ");
		}
	}

	/**
	 * Write a string without translating entities.
	 * 
	 * @param line The line to write.
	 */
	@SneakyThrows
	private void writeRaw(String line) {
		try {
			// The finally block restores escaping even if the write fails, so later writes are
			// escaped again.
			escaping = false;
			write(line);
		} finally {
			escaping = true;
		}
	}

	/**
	 * Write a segment of a character array to the XML document, replacing the
	 * special characters &amp;, &lt;, &gt;, ' and " by entities unless raw
	 * output is in progress. This method ensures that carrage returns, line
	 * feeds, and tabs pass through unhindered, but all other control
	 * characters are replaced by '?'. Unicode non-printable, non-control
	 * characters are not removed from the file.
	 * 
	 * @param characters The array of characters to be written
	 * @param offset The initial index of the character sequence of the array
	 *            that is to be written. Must be non-negative and specify a
	 *            character in the array.
	 * @param length The number of characters to be written. Must be
	 *            non-negative and no larger than the number of characters in
	 *            the array, minus the <code>offset</code>. A length of zero
	 *            indicates that no action occurs.
	 * @exception IOException If the encoder of the output stream encounters an
	 *                error or there is some problem writing to the stream.
	 */
	@Override
	public void write(char characters[], int offset, int length) throws IOException {
		for (int count = 0; count < length; count++) {
			char thisChar = characters[offset + count];
			// Markup characters are escaped only outside raw output; inside raw output they pass
			// through unchanged.
			if (thisChar == '&' && escaping) {
				out.write("&amp;");
			} else if (thisChar == '<' && escaping) {
				out.write("&lt;");
			} else if (thisChar == '>' && escaping) {
				out.write("&gt;");
			} else if (thisChar == '\'' && escaping) {
				out.write("&apos;");
			} else if (thisChar == '"' && escaping) {
				out.write("&quot;");
			} else if ((thisChar >= 0x20 && thisChar <= 0xD7FF)
				|| // all "good"
							// character
							// ranges
				(thisChar >= 0xE000 && thisChar <= 0xFFFD)
				|| (thisChar >= 0x10000 && thisChar <= 0x10FFFF) || // not
																	// control
																	// characters
				(thisChar == 0x9) || (thisChar == 0xA) || // except for \t \r
															// \n
				(thisChar == 0xD)) {
				out.write(thisChar);
			} else if (Character.isHighSurrogate(thisChar) && count + 1 < length
				&& Character.isLowSurrogate(characters[offset + count + 1])) {
				out.write(thisChar);
				out.write(characters[offset + count + 1]);
				count++;
			} else {
				out.write('?'); // replace control characters with ?'s
			}
		}
	}
}
