package bratenia.util.output;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * The stream of an obfuscated build's obfuscation map, for the debug log. This build is not
 * obfuscated and has no map, so nothing is decoded: the bytes pass through as they are.
 */
public class ObfuscationMapStream extends FilterInputStream {

	/**
	 * Adds nothing to FilterInputStream: reads, skips and close all go straight to the wrapped
	 * stream.
	 */
	public ObfuscationMapStream(InputStream in) {
		super(in);
	}
}
