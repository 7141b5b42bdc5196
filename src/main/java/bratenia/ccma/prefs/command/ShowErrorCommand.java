package bratenia.ccma.prefs.command;

import bratenia.ccma.modes.PrefManWindow;
import bratenia.ccma.modes.PrefManager;
import bratenia.ccma.modes.PrefMode;
import bratenia.ccma.prefs.model.PrefsModel;
import bratenia.util.GuiUtils;
import bratenia.util.command.SimpleCommand;

import javax.swing.UIManager;

/**
 * Switches the Edit Preferences window to the given mode. When OK is
 * blocked or a modal dialog is open, the user gets error feedback instead.
 *
 */
public final class ShowErrorCommand extends SimpleCommand {

    private final PrefManager owner;
    private final PrefMode feedback;

    /**
     * Constructor
     *
     * @param owner contextual PrefManager instance, cannot be null
     * @param feedback the PrefMode to switch to
     */
    public ShowErrorCommand(final PrefManager owner,
                            final PrefMode feedback) {
        // A null feedback is accepted here but makes setMode throw when the switch is attempted.
        super(true, false);
        if (owner == null) {
            throw new IllegalArgumentException("received null params!");
        }

        this.owner = owner;
        this.feedback = feedback;
    }

    @Override
    public void run() {
        super.run();

        final PrefsModel model = owner.getModel();
        final PrefManWindow window = owner.getWindow();
        final Object modalDialog = GuiUtils.findModalDialog(owner.getWindow());

        // The mode is left unchanged while OK is blocked or any modal dialog is open over the
        // window.
        if (model.isOkBlocked() || modalDialog != null) {
            UIManager.getLookAndFeel().provideErrorFeedback(window);
            // After the error beep the command is marked silent.
            setSilent(true);
        } else {
            model.setMode(feedback);
        }
    }
}
