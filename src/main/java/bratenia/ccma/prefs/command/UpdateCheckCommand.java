/*
 * Starts an update check by submitting an UpdateChecker through the owning PrefManager. Model
 * input is pushed under this class's name before the submission and popped in a finally block, so
 * the push and pop stay paired even if creating or submitting the checker throws. The nested
 * action gives a delegate listener the update-check button's label and action key.
 */
package bratenia.ccma.prefs.command;

import bratenia.ccma.application.update.UpdateChecker;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.modes.Messages;
import bratenia.ccma.modes.PrefManager;
import bratenia.ccma.prefs.model.PrefsModel;
import bratenia.util.command.SimpleCommand;

import com.google.common.base.Preconditions;

import java.awt.event.ActionListener;

/**
 * Command to start an Update Check from the
 * Edit Preferences window.
 *
 */
public final class UpdateCheckCommand extends SimpleCommand {

    private final PrefManager owner;

    /**
     * Constructor
     *
     * @param owner contextual PrefManager object, cannot be null
     */
    public UpdateCheckCommand(final PrefManager owner) {
        super(false, false);
        // A null owner fails here with Guava's NullPointerException.
        Preconditions.checkNotNull(owner);
        this.owner = owner;
    }

    @Override
    public void run() {
        super.run();

        final PrefsModel model = owner.getModel();
        model.pushInput(getClass().getName());

        try {
            final UpdateChecker checker = new UpdateChecker(owner);
            // The checker is handed to the owner to run; this command does not wait for or inspect
            // its result.
            owner.submit(checker, true);
        } finally {
            // The pop uses the same key as the push above, getClass().getName().
            model.popInput(getClass().getName());
        }
    }

    /**
     * Delegating command to handle the manual Update Check.
     */
    public static class ManualUpdateCheckCommand extends DelegatingAction {

        /**
         * Constructor
         */
        public ManualUpdateCheckCommand(final ActionListener delegate) {
            super(delegate);
            // applyPending is called last, after the name and action key have been set.
            actionCommandKey = "manual-update-check-command";
            name = Messages.generalUpdatesCheckButtonText$;
            applyPending();
        }
    }
}
