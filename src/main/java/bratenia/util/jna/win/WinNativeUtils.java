/*
 * Binds SetWindowAppID; an os.arch of exactly "x86" selects the 32-bit library name, and any other
 * value selects the x86_64 one.
 */
package bratenia.util.jna.win;

import com.sun.jna.Library;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.WinDef;

interface WinNativeUtils extends Library {
	public static final String LIBRARY_NAME = "x86".equals(System
			.getProperty("os.arch")) ? "WinNativeUtils-x86"
			: "WinNativeUtils-x86_64";

	int SetWindowAppID(WinDef.HWND hwnd, WString appId);
}
