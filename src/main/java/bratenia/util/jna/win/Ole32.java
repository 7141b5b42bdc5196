package bratenia.util.jna.win;

import com.sun.jna.Pointer;

interface Ole32 extends com.sun.jna.platform.win32.Ole32 {
	// void WINAPI CoTaskMemFree(_Inout_opt_ LPVOID pv);
	void CoTaskMemFree(Pointer pv);
}
