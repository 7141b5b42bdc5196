package bratenia.util.output;

import bratenia.util.log.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSet;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads an XML document with commons-digester rule sets. The rules are matched within the
 * namespace that each rule set names, and build their objects onto a root object that the
 * caller hands in. Parsing is namespace aware and not validating unless set otherwise.
 */
public class XmlParser {

	private boolean namespaceAware = true;
	private boolean validating = false;

	public void setNamespaceAware(boolean namespaceAware) {
		this.namespaceAware = namespaceAware;
	}

	public void setValidating(boolean validating) {
		this.validating = validating;
	}

	/**
	 * Parses a document.
	 * 
	 * @param input the document: an InputStream or Reader (left open), a Path, File or file
	 *            name, a byte array, a URL or an InputSource
	 * @param root the object at the bottom of the digester stack, which the rules fill
	 * @param ruleSets the rules
	 * @return true if the document was parsed without error
	 */
	public boolean parse(Object input, Object root, RuleSet... ruleSets) {
		// Null is rejected before the try block, so it throws instead of being logged and turned
		// into false.
		if (input == null) {
			throw new IllegalArgumentException("null input received");
		}
		final Digester digester = new Digester();
		digester.setNamespaceAware(namespaceAware);
		digester.setValidating(validating);
		for (RuleSet ruleSet : ruleSets) {
			digester.addRuleSet(ruleSet);
		}
		// The root must be pushed before parsing, so that the rules build onto it rather than onto
		// an empty stack.
		digester.push(root);
		try {
			if (input instanceof InputSource) {
				digester.parse((InputSource) input);
			} else if (input instanceof Reader) {
				digester.parse(new InputSource((Reader) input));
			} else if (input instanceof InputStream) {
				// the caller owns the stream, which may hold more than this document
				digester.parse(new FilterInputStream((InputStream) input) {
					@Override
					public void close() {
						// left open
					}
				});
			} else if (input instanceof URL) {
				digester.parse((URL) input);
			} else {
				// Streams opened here, from bytes or from a path, are also closed here.
				try (InputStream in = open(input)) {
					digester.parse(in);
				}
			}
			// IO, SAX and runtime failures are logged and give false. This includes an input type
			// that open does not know.
			return true;
		} catch (IOException | SAXException | RuntimeException e) {
			Log.logWithCause("ERROR: could not parse the XML of " + input + ": ", e);
			return false;
		}
	}

	private static InputStream open(Object input) throws IOException {
		// Byte arrays are tested first. A String is always taken as a file name, never as XML
		// text.
		if (input instanceof byte[]) {
			return new ByteArrayInputStream((byte[]) input);
		}
		final Path path;
		if (input instanceof Path) {
			path = (Path) input;
		} else if (input instanceof File) {
			path = ((File) input).toPath();
		} else if (input instanceof String) {
			path = Paths.get((String) input);
		} else {
			throw new IllegalArgumentException("cannot read XML from " + input.getClass().getName());
		}
		return Files.newInputStream(path);
	}
}
