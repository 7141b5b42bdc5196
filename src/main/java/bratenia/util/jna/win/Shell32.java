/*
 * Extends JNA's shell32 mapping with known-folder lookup, process app-ID setting and
 * DllGetVersion, loaded once into a shared Unicode instance. DllVersionInfo mirrors the native
 * version struct: its constructor records its own size in the first field, and create builds a
 * reference version. Its compareTo orders by major, then minor, then build number, so callers can
 * test the reported shell version against a minimum.
 */
package bratenia.util.jna.win;

import com.sun.jna.Native;
import com.sun.jna.Structure;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.Guid;
import com.sun.jna.platform.win32.Ole32Util;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.W32APIOptions;

import java.util.Arrays;
import java.util.List;

@SuppressWarnings("rawtypes")
public interface Shell32 extends com.sun.jna.platform.win32.Shell32 {
	Shell32 INSTANCE = Native.loadLibrary("shell32",
			Shell32.class, W32APIOptions.UNICODE_OPTIONS);
	
	/*
	 * folder IDs, defined by Microsoft SHKnownFolders.h
	 */
	static final Guid.GUID FOLDERID_ProgramData = Ole32Util.getGUIDFromString("{62AB5D82-FDC1-4DC3-A9DD-070D1D495D97}");
	static final Guid.GUID FOLDERID_LocalAppData = Ole32Util.getGUIDFromString("{F1B32785-6FBA-4FCF-9D55-7B8E7F157091}");
	
	// same signature as: SetCurrentProcessExplicitAppUserModelID(PCWSTR appId)
	WinNT.HRESULT SetCurrentProcessExplicitAppUserModelID(WString appId);
	
	// HRESULT SHGetKnownFolderPath(
	// _In_     REFKNOWNFOLDERID rfid,
	// _In_     DWORD            dwFlags,
	// _In_opt_ HANDLE           hToken,
	// _Out_    PWSTR            *ppszPath
	// )
	public int SHGetKnownFolderPath(Guid.GUID rfid, WinDef.DWORD dwFlags,
			WinNT.HANDLE hToken, PointerByReference ppszPath);
	
	// HRESULT DllGetVersion(_Out_ DLLVERSIONINFO *pdvi);
	int DllGetVersion(DllVersionInfo pdvi);
	
	// typedef struct _DllVersionInfo {
	// DWORD cbSize;
	// DWORD dwMajorVersion;
	// DWORD dwMinorVersion;
	// DWORD dwBuildNumber;
	// DWORD dwPlatformID;
	// }
	public static class DllVersionInfo extends Structure implements Comparable<DllVersionInfo> {
		public int cbSize_;
		public int dwMajorVersion_;
		public int dwMinorVersion_;
		public int dwBuildNumber_;
		public int dwPlatformID_;
		
		public DllVersionInfo() {
			super();
			// DllGetVersion reads cbSize to learn the struct size, so it is set in the
			// constructor; size() gives 20 bytes here for five ints.
			cbSize_ = size();
		}

		@Override
		protected List getFieldOrder() {
			return Arrays.asList("cbSize_", "dwMajorVersion_",
					"dwMinorVersion_", "dwBuildNumber_", "dwPlatformID_");
		}
		
		/**
		 * Leaves dwPlatformID_ at zero, which compareTo ignores; for example, create(6, 1, 0)
		 * stands for version 6.1.0.
		 */
		static DllVersionInfo create(int majorVersion, int minorVersion, int buildVersion) {
			DllVersionInfo rval = new DllVersionInfo();
			rval.dwMajorVersion_ = majorVersion;
			rval.dwMinorVersion_ = minorVersion;
			rval.dwBuildNumber_ = buildVersion;
			return rval;
		}

		/**
		 * Compares field by field and stops at the first difference: 6.0.6000 against 6.1.0
		 * returns -1 at the minor step without looking at build numbers.
		 */
		@Override
		public int compareTo(DllVersionInfo o) {
			if (dwMajorVersion_ < o.dwMajorVersion_)
				return -1;
			if (dwMajorVersion_ > o.dwMajorVersion_)
				return 1;
			if (dwMinorVersion_ < o.dwMinorVersion_)
				return -1;
			if (dwMinorVersion_ > o.dwMinorVersion_)
				return 1;
			if (dwBuildNumber_ < o.dwBuildNumber_)
				return -1;
			if (dwBuildNumber_ > o.dwBuildNumber_)
				return 1;
			return 0;
		}
	}
}
