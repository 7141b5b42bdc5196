/*
 * Empty OverlayListener whose subclasses override only the added or removed callbacks they need.
 */
package bratenia.ccma.overlay2;

import bratenia.ccma.spectrum.FourierSpectrum;

import java.nio.file.Path;

public class NoOpOverlayListener implements OverlayListener
{
    @Override public void onAdded(int overlayIndex, String name, FourierSpectrum data, Path filepath) {}
    @Override public void onRemoved(int overlayIndex) {}
}
