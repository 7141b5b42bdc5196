/*
 * Lists the effect kinds the processor shows, each with a message text that serves as its key and
 * display name and with a classpath icon path. It also maps effect objects onto these kinds.
 */
package bratenia.ccma.processor;

import bratenia.ccma.effects.BaselineCorrection;
import bratenia.ccma.effects.Effect;
import bratenia.ccma.effects.LineBroadening;
import bratenia.ccma.effects.Phasing;
import bratenia.ccma.effects.RegionDeletion;
import bratenia.ccma.effects.ReverseSpectrum;
import bratenia.ccma.effects.SatelliteCorrectionTerm;
import bratenia.ccma.desktop.IconLoader;

import com.google.common.base.Preconditions;

import javax.swing.ImageIcon;

public enum VisibleEffect {
    PHASING(ProcessorMessages.visibleEffectsPhasing$, "/graphics/icons/processor/24x24/phasing.png"),
    SHIM_CORRECTION(ProcessorMessages.visibleEffectsShimCorrection$, "/graphics/icons/processor/24x24/shim.correction.png"),
    BASELINE_CORRECTION(ProcessorMessages.visibleEffectsBaselineCorrection$, "/graphics/icons/processor/24x24/baseline.correction.png"),
    REGION_DELETION(ProcessorMessages.visibleEffectsRegionDeletion$, "/graphics/icons/processor/24x24/region.deletion.png"),
    LINE_BROADENING(ProcessorMessages.visibleEffectsLineBroadening$, "/graphics/icons/processor/24x24/line.broadening.png"),
    REVERSE(ProcessorMessages.visibleEffectsReverseSpectrum$, "/graphics/icons/processor/24x24/reverse.png");

    private final String effectKey;
    private final String iconPath;

    /**
     * Both values are checked for null while each constant is built during class initialization,
     * so a null would make loading the enum fail.
     */
    VisibleEffect(String alias, String iconPath) {
        Preconditions.checkNotNull(iconPath);
        Preconditions.checkNotNull(alias);
        this.effectKey = alias;
        this.iconPath = iconPath;
    }

    /**
     * @return the |effectKey|
     */
    public String getKey() {
        return effectKey;
    }

    /**
     * @return the |iconPath|
     */
    public String getIconPath() {
        return iconPath;
    }

    /**
     * Returns an icon for the effect.
     * @return the icon
     */
    public ImageIcon getIcon() {
        // Each call loads the icon from the stored path through IconLoader.
        return IconLoader.load(getIconPath());
    }

    /**
     * Returns the effect name.
     */
    @Override
    public String toString() {
        // Returning the key makes components that render values through toString show the message
        // text.
        return getKey();
    }

    /**
     * Returns a |VisibleEffect| instance that matches the
     * given |Effect| instance.
     * @param effect the effect instance
     * @return the matching visible effect
     * @throws IllegalArgumentException if the effect type is not matched
     */
    public static final VisibleEffect fromEffect(Effect effect) {
        // The checks run in this order and the first matching type wins, which matters if one
        // effect class extends another; SatelliteCorrectionTerm maps to SHIM_CORRECTION. A null
        // effect fails every instanceof test and ends in the IllegalArgumentException, which
        // carries no message.
        if (effect instanceof Phasing) {
            return PHASING;
        } else if (effect instanceof BaselineCorrection) {
            return BASELINE_CORRECTION;
        } else if (effect instanceof SatelliteCorrectionTerm) {
            return SHIM_CORRECTION;
        } else if (effect instanceof LineBroadening) {
            return LINE_BROADENING;
        } else if (effect instanceof RegionDeletion) {
            return REGION_DELETION;
        } else if (effect instanceof ReverseSpectrum) {
            return REVERSE;
        } else {
            throw new IllegalArgumentException();
        }
    }
}
