/*
 * Maps the native GetPrimaryMACAddress call, whose structure argument holds a single six-byte
 * array laid out in the order getFieldOrder names.
 */
package bratenia.util.jna.osx;

import com.sun.jna.Library;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public interface MacNativeUtils extends Library {
	int GetPrimaryMACAddress(EthernerAdapterInfo adapterInfo);
	
	public static class EthernerAdapterInfo extends Structure {
		public byte[] macAddress = new byte[6];

		@SuppressWarnings("rawtypes")
		@Override
		protected List getFieldOrder() {
			return Arrays.asList(new String[] { "macAddress" });
		}
	}
}
