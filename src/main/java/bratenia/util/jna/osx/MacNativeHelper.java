/*
 * Returns the primary network adapter's MAC address on a Mac by loading the bundled MacNativeUtils
 * library and filling a six-byte structure; a nonzero native code is logged and yields null.
 */
package bratenia.util.jna.osx;

import bratenia.ccma.application.AppPaths;
import bratenia.util.OperatingSystem;
import bratenia.util.log.Log;

import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;

public final class MacNativeHelper {
	static {
		// Registered at class load, so it precedes every library load in getMacAddress.
		NativeLibrary.addSearchPath("MacNativeUtils", AppPaths.getProgramDir() + "/libs/macnativeutils");
	}
	
	public static byte[] getMacAddress() {
		if (!OperatingSystem.isMac())
			throw new IllegalStateException(
					"This method is only supported on an Apple computer.");
		
		MacNativeUtils macNativeUtils = Native.loadLibrary(
				"MacNativeUtils", MacNativeUtils.class);
		MacNativeUtils.EthernerAdapterInfo adapterInfo = new MacNativeUtils.EthernerAdapterInfo();
		int retVal = macNativeUtils.GetPrimaryMACAddress(adapterInfo);
		if (retVal == 0) {
			return adapterInfo.macAddress.clone();
		} else {
			Log.log("WARNING: unable to retrieve primary MAC address. Error code returned: " + retVal);
			return null;
		}
	}
}
