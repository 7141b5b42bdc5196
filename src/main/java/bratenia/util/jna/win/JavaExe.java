/*
 * Binds the native javaStartupComplete call, which takes no arguments and returns nothing.
 */
package bratenia.util.jna.win;

import com.sun.jna.Library;

public interface JavaExe extends Library {
	void javaStartupComplete();
}
