package bratenia.ccma.overlay2;

import bratenia.ccma.spectrum.FourierSpectrum;

import java.nio.file.Path;

/**
 * Listens for changes of the overlay model -- occurs when overlays are added or removed
 */
public interface OverlayListener {
	
	/**
	 * Invoked when a spectrum is added to the overlay set
	 * @param id - id assigned by {@link OverlayManager}
	 * @param name - name of overlay
	 * @param spec - spectrum that was overlaid
	 * @param path - path of the spectrum
	 */
	public void onAdded(int id, String name, FourierSpectrum spec, Path path);
	
	/**
	 * Invoked when a spectrum is removed from the overlay set
	 * @param id - id assigned by {@link OverlayManager}
	 */
	public void onRemoved(int id);
}
