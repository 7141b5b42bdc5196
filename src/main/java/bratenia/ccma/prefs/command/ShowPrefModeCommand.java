package bratenia.ccma.prefs.command;

import bratenia.ccma.modes.PrefManager;
import bratenia.ccma.modes.PrefMode;
import bratenia.util.command.SimpleCommand;

import com.google.common.base.Preconditions;

/**
 * Command that switches the preferences manager to the page of the given mode.
 */
public final class ShowPrefModeCommand extends SimpleCommand {

    private final PrefManager owner;
    private final PrefMode mode;

    /**
     * @param owner PrefManager instance, cannot be null
     * @param mode the page to show, cannot be null
     */
    public ShowPrefModeCommand(final PrefManager owner, final PrefMode mode) {
        // The mode is set on the model, whose listeners update the window on the graphics thread.
        super(true, false);
        // Null arguments fail here with a NullPointerException, so run never sees a null owner or
        // mode.
        this.owner = Preconditions.checkNotNull(owner);
        this.mode = Preconditions.checkNotNull(mode);
    }

    @Override
    public void run() {
        super.run();
        owner.getModel().setMode(mode);
    }
}
