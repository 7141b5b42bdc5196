package bratenia.util.jna.win;

import bratenia.ccma.application.AppPaths;
import bratenia.util.OperatingSystem;
import bratenia.util.Strings;
import bratenia.util.log.Log;

import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.Guid;
import com.sun.jna.platform.win32.ShlObj;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.W32APIOptions;

import java.awt.Window;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class WinShellUtils {
	static {
		// Runs before any WinNativeUtils load, so the bundled directory is searched under the name
		// for the current architecture.
		String path = AppPaths.getProgramDir() + "/libs/winnativeutils";
		NativeLibrary.addSearchPath(WinNativeUtils.LIBRARY_NAME, path);
	}
	
	/**
	 * Returns the serial number of the system volume, or 0 on failure; 0 is also a possible real
	 * serial.
	 */
	public static int getVolumeSerialNumber() {
		Kernel32 kernel32 = Native.loadLibrary("kernel32", Kernel32.class, W32APIOptions.UNICODE_OPTIONS);
		IntByReference lpVolumeSerialNumber = new IntByReference();
		String rootPathName = "C:\\";
		try {
			String systemRoot = System.getenv("SystemRoot");
			if (systemRoot != null) {
				// Keeps the drive prefix up to the first backslash. For example, "D:\Windows"
				// gives "D:\". A value without a backslash after index 0 falls back to C:\.
				int idx = systemRoot.indexOf('\\');
				if (idx > 0) {
					rootPathName = systemRoot.substring(0, idx + 1);
				}
			}
		} catch (SecurityException e) {
			Log.logWithCause("ERROR: problem encountered getting SystemRoot envar: ", e);
			rootPathName = "C:\\";
		}

		// Passes null buffers with zero sizes so that only the serial number is requested.
		if (kernel32.GetVolumeInformation(rootPathName, (String) null, 0,
				lpVolumeSerialNumber, null, null, (String) null, 0) == 0) {
			Log.log("ERROR: problem determining Windows volume serial number.");
			return 0;
		}

		return lpVolumeSerialNumber.getValue();
	}
	
	private static JavaExe javaExe;
	private static Boolean javaStartupLoaded;
	
	public static void signalJavaStartupComplete() {
		if (loadJavaExe()) {
			javaExe.javaStartupComplete();
		}
	}
	
	/**
	 * Caches the result in javaStartupLoaded so the load is tried only once. On success
	 * javaStartupComplete is already called here, so the first signalJavaStartupComplete triggers
	 * it twice.
	 */
	private static boolean loadJavaExe() {
		if (javaStartupLoaded == null) {
			if (OperatingSystem.isWindows()) {
				try {
					javaExe = Native.loadLibrary(JavaExe.class);
					javaExe.javaStartupComplete();
					javaStartupLoaded = true;
				} catch (Throwable e) {
					javaExe = null;
					javaStartupLoaded = false;
				}
			} else {
				javaStartupLoaded = false;
			}
		}
		return javaStartupLoaded;
	}
	
	/**
	 * With bLocal true it returns LocalAppData, otherwise ProgramData. It returns null if
	 * DllGetVersion or the folder call fails.
	 */
	public static Path getKnownFolderPath(boolean bLocal) {
		String pathStr = null;
		
		// SHGetKnownFolderPath is only available from Windows Vista on, so the shell32
		// version is checked first and the deprecated SHGetFolderPath is used on older
		// systems.
		
		Shell32.DllVersionInfo winVerInfo = new Shell32.DllVersionInfo();
		Shell32.DllVersionInfo minWinVer = Shell32.DllVersionInfo.create(6, 0, 6000); // lowest i.e. Windows Vista RTM
		if (Shell32.INSTANCE.DllGetVersion(winVerInfo) == 0) {
			// it works, so now let's do a comparison
			if (winVerInfo.compareTo(minWinVer) < 0) {
				// older than Vista: use SHGetFolderPath with a CSIDL
				int whichFolder = bLocal ? ShlObj.CSIDL_LOCAL_APPDATA
						: ShlObj.CSIDL_COMMON_APPDATA;
				// SHGetFolderPath writes into a fixed MAX_PATH buffer. The unused tail stays as
				// NUL characters and is trimmed further down.
				char[] pszPath = new char[WinDef.MAX_PATH];
				if (Shell32.INSTANCE.SHGetFolderPath(null, whichFolder, null,
						ShlObj.SHGFP_TYPE_CURRENT, pszPath).intValue() == 0) {
					pathStr = new String(pszPath);
				}
			} else {
				// Vista or later: use SHGetKnownFolderPath
				Guid.GUID whichFolder = bLocal ? Shell32.FOLDERID_LocalAppData
						: Shell32.FOLDERID_ProgramData;
				PointerByReference ppszPath = new PointerByReference();
				if (Shell32.INSTANCE.SHGetKnownFolderPath(whichFolder,
						new WinDef.DWORD(0), null, ppszPath) == 0) {
					pathStr = ppszPath.getValue().getWideString(0);
				}

				// Freed even when the call failed, because a failed SHGetKnownFolderPath still
				// requires the caller to free the output pointer.
				Ole32 ole32 = Native.loadLibrary("ole32",
						Ole32.class, W32APIOptions.UNICODE_OPTIONS);
				ole32.CoTaskMemFree(ppszPath.getValue());	
			}
		}
		
		if (pathStr != null) {
			// Cuts the string at the first NUL, which drops the padding from the char[] buffer.
			int nullAt = pathStr.indexOf((int)'\0');
			if (nullAt != -1) {
				pathStr = pathStr.substring(0, nullAt);
			}
		}
		
		return pathStr == null ? null : Paths.get(pathStr).toAbsolutePath();
	}
	
	private static WinNativeUtils winNativeUtils;

	/**
	 * Sets the System.AppUserModel.ID property of a top-level window so that
	 * it is grouped with the application that has the same ID.
	 * 
	 * @param w		window to have its appId property set
	 * @param appId	the ID of the application to be tied to
	 */
	public static void setWindowAppId(Window w, String appId) {
		// Loaded lazily on first use and then reused. This is not synchronized.
		if (winNativeUtils == null)
			winNativeUtils =
					Native.loadLibrary(
							WinNativeUtils.LIBRARY_NAME, WinNativeUtils.class);
		
	    Pointer pHwnd = Native.getWindowPointer(w);
	    // A null appId is passed through as a null wide string.
	    WString appIdWStr = appId != null ? new WString(appId) : null;
		WinDef.HWND hwnd = new WinDef.HWND(pHwnd);
		int retVal = winNativeUtils.SetWindowAppID(hwnd, appIdWStr);
		// A negative value is treated as a failing HRESULT and is only logged.
		if (retVal < 0) {
			Log.log(
					"WARNING: error encountered setting a windows app ID: "
					+ retVal);
		}
	}
	
	/**
	 * Windows allows applications to explicitly specify a Windows Application
	 * User Model ID (App ID) for each application process. In order to specify
	 * that processes are to be appropriately grouped, their application ID 
	 * needs to match their application’s App ID, a process-level identifier.
	 * A process needs to be assigned an App ID prior to initializing Windows 
	 * Shell or creating top-level windows. To explicitly assign an App ID to
	 * your processes, call SetCurrentProcessExplicitAppUserModelID, passing in
	 * the App ID for the process. If you don’t call
	 * SetCurrentProcessExplicitAppUserModelID, the system generates a
	 * default App ID.
	 * 
	 * Note: only works on Windows 7 and higher
	 * 
	 * @param appId	the ID of the application to be tied to
	 */
	public static void setProcessAppId(String appId) {
		if (Strings.isBlank(appId))
			throw new IllegalArgumentException();
		// Throws instead of calling an API that is missing on older systems.
		if (!isWindows7OrLater())
			throw new IllegalStateException("system must be at least Windows 7!");
		
		WString appIdWStr = new WString(appId);
		int retVal = Shell32.INSTANCE.SetCurrentProcessExplicitAppUserModelID(appIdWStr).intValue();
		if (retVal < 0)
			Log.log(
					"WARNING: error encountered setting process app ID: "
					+ retVal);
	}
	
	public static boolean isWindows7OrLater() {
		Shell32.DllVersionInfo winVerInfo = new Shell32.DllVersionInfo();
		// Windows 7 reports shell32 version 6.1. If DllGetVersion fails, this is treated as not
		// Windows 7.
		Shell32.DllVersionInfo minWinVer = Shell32.DllVersionInfo.create(6, 1, 0);
		if (Shell32.INSTANCE.DllGetVersion(winVerInfo) == 0) {
			// it works, so now let's do a comparison
			if (winVerInfo.compareTo(minWinVer) < 0) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}
}
