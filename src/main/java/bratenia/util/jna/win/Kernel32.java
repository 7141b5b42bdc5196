package bratenia.util.jna.win;

import com.sun.jna.ptr.IntByReference;

// from the kernel32.dll
interface Kernel32 extends com.sun.jna.platform.win32.Kernel32 {
	// BOOL GetVolumeInformationW(
	// _In_opt_ LPCWSTR lpRootPathName,
	// _Out_opt_ LPWSTR lpVolumeNameBuffer,
	// _In_ DWORD nVolumeNameSize, // size of volume name buffer
	// _Out_opt_ LPDWORD lpVolumeSerialNumber,
	// _Out_opt_ LPDWORD lpMaximumComponentLength,
	// _Out_opt_ LPDWORD lpFileSystemFlags,
	// _Out_opt_ LPWSTR lpFileSystemNameBuffer,
	// _In_ DWORD nFileSystemNameSize // size of file system name buffer
	// );
	int GetVolumeInformation(String lpRootPathName, String lpVolumeNameBuffer,
			int nVolumeNameSize, IntByReference lpVolumeSerialNumber, IntByReference lpMaximumComponentLength,
			IntByReference lpFileSystemFlags, String lpFileSystemNameBuffer, int nFileSystemNameSize);
}
