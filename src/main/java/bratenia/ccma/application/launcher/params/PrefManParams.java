package bratenia.ccma.application.launcher.params;

import bratenia.ccma.modes.PrefMode;

import com.google.common.base.Preconditions;

/**
 * The parameters of the preferences manager: the page it shows.
 */
public class PrefManParams extends LaunchParams {

    private final PrefMode prefMode;

    /** Shows the general page. */
    public PrefManParams() {
        this(PrefMode.GENERAL);
    }

    public PrefManParams(PrefMode prefMode) {
        // Null is rejected here, so getPrefMode never returns null. The implicit super call leaves
        // the params with no files and no values.
        this.prefMode = Preconditions.checkNotNull(prefMode);
    }

    public PrefMode getPrefMode() {
        return prefMode;
    }
}
