package bratenia.util.output;

import org.apache.commons.digester3.RuleSet;

/**
 * Reads and writes one kind of value as an XML document: reading with digester rule sets,
 * writing with an {@link XmlWriter}.
 * 
 * @param <T> the kind of value
 */
public abstract class XmlHandler<T> extends XmlParser {

	/**
	 * Reads a value.
	 * 
	 * @param input the document, in any form that {@link #parse(Object, Object, RuleSet...)}
	 *            takes
	 * @return the value, or null if the document could not be read or held no valid value
	 */
	public abstract T parse(Object input);

	/**
	 * Writes a value as a document.
	 */
	public abstract void write(XmlWriter writer, T value);

	/**
	 * Parses a document with the rule sets onto the root.
	 * 
	 * @return true if the document was parsed without error
	 */
	protected boolean digest(Object input, Object root, RuleSet... ruleSets) {
		// This resolves to the rule-set overload from XmlParser, not to parse(Object). It gives
		// false for an unreadable document but throws on null input.
		return parse(input, root, ruleSets);
	}
}
