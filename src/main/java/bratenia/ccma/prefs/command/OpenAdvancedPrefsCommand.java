/*
 * Opens a dialog for editing the model's padding override text. When the dialog is accepted, the
 * new text is stored in the model, and the model is marked dirty under this class's simple name if
 * the text now differs from the Prefs file contents. The nested action gives a delegate listener
 * the Advanced button's label and action key.
 */
package bratenia.ccma.prefs.command;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.buttondialog.ButtonDialog;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.modes.Messages;
import bratenia.ccma.modes.PrefManager;
import bratenia.ccma.prefs.model.PrefsModel;
import bratenia.ccma.f.processor.OverrideDialog;
import bratenia.util.GuiUtils;
import bratenia.util.command.SimpleCommand;

import java.awt.event.ActionListener;

/**
 * Command class for opening the Edit Advanced Prefs dialog
 *
 */
public final class OpenAdvancedPrefsCommand extends SimpleCommand {

    /**
     * Supplies both the model and the parent window for the dialog.
     */
    private final PrefManager owner;

    /**
     * Constructor
     *
     * @param owner PrefManager instance, cannot be null
     */
    public OpenAdvancedPrefsCommand(final PrefManager owner) {
        super(false, false);

        if (owner == null) {
            throw new IllegalArgumentException("received null parameter");
        }

        this.owner = owner;
    }

    @Override
    public void run() {
        super.run();
        final PrefsModel model = owner.getModel();
        final ButtonDialog dialog = new OverrideDialog(owner.getWindow(),
                                                       model.getPaddingOverride());
        // The dialog is seeded with the current override text. The model is left untouched if the
        // user cancels.
        dialog.show();
        if (!dialog.isCancelled()) {
            // getValue returns Object and is cast to String here.
            model.setPaddingOverride((String) dialog.getValue());
            final boolean dirty = !GuiUtils.safeEquals(model.getPaddingOverride(),
                                                       Prefs.getFileContents());
            // Passing false removes this requester id again, so editing the text back to the file
            // contents clears this source of dirtiness.
            model.updateRequester(dirty, OpenAdvancedPrefsCommand.class.getSimpleName());
        }
    }

    /**
     * A DelegatingAction class for commands related to the Advanced preferences.
     *
     */
    public static class AdvancedPrefsCommand extends DelegatingAction {

        /**
         * Constructor
         */
        public AdvancedPrefsCommand(final ActionListener delegate) {
            super(delegate);
            name = Messages.generalAdvancedButtonText$;
            actionCommandKey = "advanced-prefs-command";
            applyPending();
        }
    }

}
