package bratenia.ccma.application.activation;

import bratenia.util.log.Log;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Random;

public class ActivationKey {
	// The symbols used in key strings. Easily confused characters (0, 1, I, L and O)
	// are left out. Arrays.binarySearch needs this sorted!
	static final char SYMBOLS[] = {
		'2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'J', 'K', 'M',
		'N', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'
	};


	// The exact text of this particular key value. All other methods decode this as needed
	private final String keyString;


	private ActivationKey(String key) {
		// Upper-casing and trimming first means lower-case input and surrounding spaces parse the
		// same as the generated form.
		keyString = key.toUpperCase().trim();
	}


	// Generates a new activation key based on this machine
	static ActivationKey generate() {
		// The value comes from the OS-dependent machine seed, while the mask comes from the first
		// suitable MAC address; both must stay stable across runs for a key to decode to the same
		// value.
		String keyString = encode(MachineSeed.getInstance().getSeed(), hardwareSeed());
		return new ActivationKey(keyString);
	}


	// Parses and validates the string as an activation key. If valid, a new ActivationKey
	// object is returned; otherwise, null. Since this is not considered an error condition,
	// the internal exception generated during parsing is consumed and never reported. Note
	// that the resulting key may or may not be valid for the current instance of the
	// application depending on hardware (machine).
	static ActivationKey parse(String keyString) {
		ActivationKey key = null;
		try {
			key = new ActivationKey(keyString);
			// Decoding is only a check here; its result is thrown away and recomputed whenever
			// needed.
			key.decode();
		} catch(Throwable e) {
			// Whatever went wrong, the key is invalid
			key = null;
		}
		return key;
	}


	// The decoding process is a reversal of the encoding process and all offsets and
	// modulos must match exactly to undo what the encode() method did.
	private long decode() {
		long key = 0;
		char keyChars[] = stripDashes(keyString);

		// 16 value characters plus 9 mask characters; dashes are already removed, so any grouping
		// is accepted.
		if (keyChars.length != 25) {
			throw new IllegalArgumentException("supplied key string incorrect length");
		}

		// First, we need to extract the mask from the final 9 characters of the string.
		char seedChars[] = new char[9];
		for (int i = 16; i < keyChars.length; ++i) {
			seedChars[i - 16] = keyChars[i];
		}
		for (int i = 0; i < 16; ++i) {
			char value =  keyChars[i];

			// Undo the shift by the mask character for this position
			int position  = Arrays.binarySearch(SYMBOLS, value);
			// The mask repeats every 9 positions, so position 9 reuses mask character 0. A
			// character outside SYMBOLS gives a negative index and fails further down.
			int offset = Arrays.binarySearch(SYMBOLS, seedChars[i % seedChars.length]);
			int shifted;
			if (position >= offset) {
				shifted = position - offset;
			} else {
				// Wraps below zero, e.g. position 3 and offset 10 give 31 + 3 - 10 = 24, undoing
				// the modulo in encode().
				shifted = SYMBOLS.length + position - offset;
			}

			// Each position carries one 4-bit nibble, most significant first
			key = (key << 4) ^ decodeChar(i, SYMBOLS[shifted]);
		}

		return key;
	}
	public String getKeyString() {
		return keyString;
	}

	@Override
	public String toString() {
		// Decodes on every call, so a key whose string no longer decodes throws here.
		return "[ " + keyString + " , " + decode() + " ]";
	}

	@Override
	public boolean equals(Object obj) {
		// 2 activation keys are equal if they decode to the same 64-bit value
		boolean result = false;

		if (obj instanceof ActivationKey) {
			// Two strings that differ only by mask or dashes compare equal if the decoded values
			// match.
			result = decode() == ((ActivationKey) obj).decode();
		}

		return result;
	}

	@Override
	public int hashCode() {
		// Plain 64 -> 32 bit truncation of the decoded value
		return (int) decode();
	}

	// Encodes the key value as 16 characters shifted by a mask derived from the seed,
	// followed by the 9 mask characters.
	static String encode(long keyValue, long seed) {

		// First, encode each nibble of the value, least significant at the last position
		char encoded[] = new char[25];

		long value = keyValue;
		// Exactly 16 nibbles cover all 64 bits; the unsigned shift keeps sign bits out of the
		// loop.
		for (int i = 15; i >= 0; --i) {
			int bucket = (int)(value & 0xF);		// Bottom 4 bits is range 0-15
			value >>>= 4;
			char asChar = encodeChar(i, bucket);
			encoded[i] = asChar;
		}

		// Now, shift each letter by an amount derived from the seed; then stash the shift values
		// at the end of the array as mask characters
		int seedBytes[] = new int[9];
		// The same seed always yields the same 9 mask values, each in 0..30.
		Random hidden = new Random(seed);

		for (int i = 0; i < seedBytes.length; ++i) {
			seedBytes[i] = hidden.nextInt(SYMBOLS.length);
		}
		for (int i = 0; i < encoded.length; ++i) {
			if (i < 16) {
				// This is an actual character, and it should be shifted
		        int shifted = Arrays.binarySearch(SYMBOLS, encoded[i]) + seedBytes[i % seedBytes.length];
		        // The index sum is at most 30 + 30 = 60, so one modulo keeps it inside the table.
		        encoded[i] = SYMBOLS[shifted % SYMBOLS.length];
			} else {
				// This is a mask character needed to undo the shift
				encoded[i] = SYMBOLS[seedBytes[i - 16]];
			}
		}

		// Finally, group the characters with dashes
		return format(encoded);
	}

	// Maps a nibble to a symbol depending on its position, so that equal nibbles
	// look different at different positions
	static char encodeChar(int position, int value) {
        // Spread the 16 nibble values over the symbol set
        int shifted = (position + 8 * value) % SYMBOLS.length;
        
        // Odd positions use the mirrored index
        if (position > 0 && position % 2 != 0) {
            // Mirrors index s to 30 - s, which keeps the range 0..30 and stays one-to-one.
            shifted = Math.abs(SYMBOLS.length - shifted) - 1;
        }

        return SYMBOLS[shifted % SYMBOLS.length];
    }
    
	// Simple, no-frills unpacking of a single character based on the position. Unlike encoding,
	// we can scan all 16 nibble values for the one that encodes to the given character.
    static int decodeChar(int position, char value) {
    	int value2 = -1;
    	// Only 16 candidates, so a linear scan is cheap; any symbol not produced at this position
    	// is rejected.
    	for (int i = 0; i < 16; ++i) {
    		if (encodeChar(position, i) == value) {
    			value2 = i;
    			break;
    		}
    	}

    	if (value2 == -1) {
    		throw new IllegalArgumentException("invalid char for position");
    	}

    	return value2;
	}

	private static long hardwareSeed() {
		// Uses the MAC address of the first non-loopback, non-virtual, non-ptp
		// interface with a 6-byte hardware address.
		long tmp = 0;
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				NetworkInterface iface = interfaces.nextElement();
				byte mac[] = iface.getHardwareAddress();
				// The filters skip interfaces whose address may change or be missing; if none
				// matches, the mask seed stays 0.
				if (!iface.isLoopback() && mac != null && mac.length == 6 && !iface.isVirtual() && !iface.isPointToPoint()) {
					tmp = MachineSeed.macToLong(mac);
					break;
				}
			}
		} catch (SocketException e) {
			// Not going to prevent the app from running if we can't get a seed
			Log.logWithCause("WARNING: error in Activation Key while determining masking seed:", e);
		}

		return tmp;
	}

	private static String format(char chars[]) {
		// Groups of 5 characters separated by dashes
		StringBuffer result = new StringBuffer();

		for (int i = 0; i < chars.length; ++i) {
			// Breaks after every 5 characters, giving 25 characters as five groups of 5.
			if (i > 0 && i % 5 == 0) {
				result.append('-');
			}

			// Dashes are reserved as group separators
			assert (chars[i] != '-');
			result.append(chars[i]);
		}

		return result.toString();
	}

	private static char[] stripDashes(String formatted) {
		CharSequence dash = Character.toString('-');
		return formatted.replace(dash, "").toCharArray();
	}

}
