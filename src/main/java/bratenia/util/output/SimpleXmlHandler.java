package bratenia.util.output;

import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import bratenia.util.log.Log;

/**
 * The <code>SimpleXMLHandler</code> class extends the DefaultHandler class but
 * provides extra capabilities for easy reading of XML documents. To create the
 * expected behavior, it assumes that if a SAX handler calls the methods of this
 * class, not startElement, endElement, characters, startDocument, or
 * endDocument (only use SAXParse Exceptions to filter through any exception).
 * 
 */
public abstract class SimpleXmlHandler extends DefaultHandler {
	/**
	 * Gathers character data between element events; it is cleared at every start and end tag, so
	 * mixed content keeps only the text after the last child tag.
	 */
	private final StringBuffer text = new StringBuffer(20);

	/**
	 * Handle the begin of an element.
	 * 
	 * @param elementName The name of the element that started.
	 */
	public abstract void onStartElement(String elementName);

	/**
	 * Handle the attributes of the start element. This is called immediately
	 * after onStartElement and it usually necessary that the
	 * <code>SimpleXMLHandler</code> stores that data and reuses it in a later
	 * call.
	 * 
	 * @param elementName the name of the element whose attruibutes are being
	 *            parsed.
	 * @param attributeName the name of the attribute being parsed.
	 * @param attributeValue the value of the attribute.
	 */
	public abstract void onAttribute(String elementName, String attributeName,
			String attributeValue) throws SAXParseException;

	/**
	 * Handle the completion of the scope of an element.
	 * 
	 * @param elementName The name of the element that ended.
	 * @param text The text that was in scope of the element.
	 */
	public abstract void onEndElement(String elementName, String text)
			throws SAXParseException;

	/**
	 * Receive notification of the start of an element.
	 * 
	 * @param uri the URI of the namespace containing the XML tag if present; if
	 *            not need be, this value is "". This value should not be used,
	 *            however.
	 * @param localPart the name of the tag, stripped of all namespace
	 *            information. This should be the field that is used to identify
	 *            the tag; NOT the QName.
	 * @param qName the name of the tag including all namespace information.
	 *            Unless namespace-aware operation is enabled on the SAX parser,
	 *            this value may be an empty string, "". This value should not
	 *            be used either.
	 * @param attributes the attributes attached to the tag being started.
	 * @exception SAXParseException if a number could not be parsed
	 */
	@Override
	public void startElement(final String uri, final String localPart,
			final String qName, final Attributes attributes)
			throws SAXParseException {
		// Without namespace awareness the parser may give an empty local name, so the qualified
		// name is used instead.
		String elementName = localPart;
		if ("".equals(elementName) || elementName == null) {
			elementName = qName;
		}
		if ("".equals(elementName) || elementName == null) {
			Log.log("SimpleXMLHandler warning: somehow we have a blank tag!");
		} else {
			try {
				// A NumberFormatException from the subclass is turned into a SAXParseException so
				// the parse reports it as an XML error.
				onStartElement(elementName);
			} catch (NumberFormatException ex) {
				throw new SAXParseException("Error parsing a number", null, ex);
			}
		}
		if (attributes.getLength() > 0) {
			for (int index = 0; index < attributes.getLength(); index++) {
				String attributeName = attributes.getLocalName(index);
				// Attributes use the same fallback as elements: local name first, then the
				// qualified name.
				if ("".equals(attributeName) || attributeName == null) {
					attributeName = attributes.getQName(index);
				}
				String attributeValue = attributes.getValue(index);
				// Attributes without a usable name or value are logged and skipped instead of
				// passed on.
				if (!"".equals(attributeName) && attributeName != null && attributeValue != null) {
					try {
						onAttribute(elementName, attributeName, attributeValue);
					} catch (NumberFormatException ex) {
						throw new SAXParseException("Error parsing a number", null, ex);
					}
				} else {
					Log.log("SimpleXMLHandler warning: bad attribute found");
				}
			}
		}
		// Clearing here means text before a start tag is never given to the element it precedes.
		text.setLength(0); // clear text buffer setting
	}

	/**
	 * Receive notification of the end of an element.
	 * 
	 * @param uri the URI of the namespace containing the XML tag if present; if
	 *            not need be, this value is "". This value should not be used,
	 *            however.
	 * @param localPart the name of the tag, stripped of all namespace
	 *            information. This should be the field that is used to identify
	 *            the tag; NOT the QName.
	 * @param qName the name of the tag including all namespace information.
	 *            Unless namespace-aware operation is enabled on the SAX parser,
	 *            this value may be an empty string, "". This value should not
	 *            be used either.
	 * @exception SAXParseException if a number could not be parsed
	 */
	@Override
	public void endElement(final String uri, final String localPart, final String qName)
		throws SAXParseException
	{
		String elementName = localPart;
		if ("".equals(elementName) || elementName == null) {
			elementName = qName;
		}
		// Unlike startElement, a null name here would throw, because trim runs before the blank
		// check.
		elementName = elementName.trim();
		// Surrounding whitespace is dropped, so indentation-only content comes through as an empty
		// string.
		String elementText = text.toString().trim();
		if ("".equals(elementName)) {
			Log.log("SimpleXMLHandler warning: somehow we have a blank tag!");
		} else {
			try {
				// onEndElement gets the trimmed text, which may be empty when the element held
				// only child elements or whitespace.
				onEndElement(elementName, elementText);
			} catch (NumberFormatException ex) {
				throw new SAXParseException("Error parsing a number", null, ex);
			}
		}
		text.setLength(0); // clear text buffer setting
	}

	/**
	 * Receive notification of a continuation of the Unicode string.
	 * 
	 * @param characterArray the characters from the XML document.
	 * @param start the start of the valid section of data in the array,
	 *            inclusive
	 * @param length the length of the array from the <i>start</i> position of
	 *            the data.
	 */
	@Override
	public void characters(char[] characterArray, int start, int length) {
		assert text != null;
		// The parser may deliver one text node in several chunks, so they are appended and only
		// read at endElement.
		text.append(characterArray, start, length);
	}

	/**
	 * Receive notification of a warning; a recoverable parsing error which is
	 * probably not a problem to the main handler.
	 * 
	 * @param exception The warning information encoded as an exception.
	 */
	@Override
	public void warning(SAXParseException exception) {
		Log.log("SimpleXMLHandler Warning: " + exception);
	}

	/**
	 * Receive notification of a recoverable error; it is logged.
	 * 
	 * @param exception The error information encoded as an exception.
	 */
	@Override
	public void error(SAXParseException exception) {
		// Recoverable errors are only logged, so parsing goes on.
		Log.log("SimpleXMLHandler Error: " + exception);
	}

	/**
	 * Report a fatal XML parsing error.<br>
	 * <br>
	 * This <code>SimpleXMLHandler</code> logs an error message with the line
	 * and column of the error. It does not throw the
	 * <code>SAXException</code> afterwards.
	 * 
	 * @param exception The error information encoded as an exception.
	 */
	@Override
	public void fatalError(SAXParseException exception) {
		// The fatal error is logged but not thrown; any further behavior is left to the parser.
		Log.log("SimpleXMLHandler fatal error" + " at line "
				+ exception.getLineNumber() + ", column "
				+ exception.getColumnNumber() + ": " + exception);
	}
}
