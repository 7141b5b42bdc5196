package bratenia.ccma.application.activation;

import bratenia.util.OperatingSystem;
import bratenia.util.jna.osx.MacNativeHelper;
import bratenia.util.jna.win.WinShellUtils;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Singleton that is used for obtaining a machine-specific seed. The following sources are
 * used depending on the operating system:
 * <li>Windows: Volume Serial</li>
 * <li>Mac: MAC address</li>
 * <li>Others: Total space of the root file store</li>
 * <p/>
 */
final class MachineSeed {

	private static MachineSeed instance = null;
	private final long seed;


	// Cannot instantiate
	private MachineSeed() {
		seed = computeSeed();
	}

	/**
	 * Retrieves the singleton of this class.
	 * @return A singleton of the machine seed for this environment
	 */
    static MachineSeed getInstance() {
        if (instance == null) {
            instance = new MachineSeed();
        }
        return instance;
    }

	/**
	 * Each byte of the address is XOR'd into a long which is then left shifted
	 * 1 byte each time to form a simple seed.
	 * @param mac         The mac address to convert.
	 * @return The seed formed from the MAC address.
	 */
	static long macToLong(byte[] mac) {
		if (mac == null || mac.length != 6) {
			throw new IllegalArgumentException();
		}
		long seed = 0;
		for (byte b: mac) {
			// The shift comes after every XOR, including the last, so the lowest byte is always
			// zero and only the lower 56 bits hold address data.
			seed = ((seed ^ b & 0xFF) << 8);
		}
		return seed;
	}


    /**
     * The seed is computed once and stays the same while running the application.
     * @return A seed value.
     */
	long getSeed() {
		return seed;
	}

	/**
	 * Computes the seed value from data about this machine, depending on the operating system.
	 */
	private long computeSeed() {
		long seed = 0;

		switch(OperatingSystem.getCurrent()) {
			case WINDOWS:
				seed = WinShellUtils.getVolumeSerialNumber();
				break;
			case MAC:
				seed = macToLong(MacNativeHelper.getMacAddress());
				break;
			case LINUX:
			case SOLARIS:
			case OTHER:
				try {
					// This value changes if the root volume is resized.
					seed = Files.getFileStore(Paths.get("/")).getTotalSpace();
				} catch (Throwable e) {
					throw new RuntimeException(e);
				}
				break;
			default:
				break;
		}

		// A zero seed means no machine data was found
		assert (seed != 0);
		return seed;
	}

}
