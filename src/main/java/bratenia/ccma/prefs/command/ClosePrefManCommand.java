package bratenia.ccma.prefs.command;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.delaydialog.DelayDialog;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.modes.Messages;
import bratenia.ccma.modes.PrefManWindow;
import bratenia.ccma.modes.PrefManager;
import bratenia.ccma.prefs.model.PrefsModel;
import bratenia.util.GuiUtils;
import bratenia.util.command.Command;
import bratenia.util.command.SimpleCommand;

import com.google.common.collect.Lists;

import java.awt.event.ActionListener;
import java.util.List;

/**
 * Command to close the Edit Preferences mode.
 *
 */
public final class ClosePrefManCommand extends SimpleCommand {

    private final PrefManager owner;
    private final boolean closing;

    /**
     * Constructor
     *
     * @param owner contextual PrefManager object
     * @param closing indicates whether the pending changes are applied and
     * saved before the PrefMan window is closed.
     */
    public ClosePrefManCommand(final PrefManager owner,
                               final boolean closing) {
        super(true, false);
        if (owner == null) {
            throw new IllegalArgumentException("received null parameter");
        }
        this.owner = owner;
        this.closing = closing;
    }

    @Override
    public void run() {
        super.run();

        final PrefManWindow window = owner.getWindow();
        final PrefsModel model = owner.getModel();
        // Input is pushed here and never popped in this method; the close command disposes the
        // owner instead.
        model.pushInput(getClass().getName());

        if (closing) {
            // Listeners are re-initialised before the override is copied into Prefs and the save
            // runs.
            window.initListeners();

            // Update Prefs file contents with model's override contents, if
            // differences exist.
            final boolean fileDirty = !GuiUtils.safeEquals(model.getPaddingOverride(),
                                                           Prefs.getFileContents());
            if (fileDirty) {
                // The override reaches Prefs before the save command below is queued, so the save
                // writes it.
                Prefs.setFileOverride(model.getPaddingOverride());
            }
        }

        // Per-event list: the save command, the pending close ok commands
        // and the final command that closes the window.
        final List commandList = Lists.newLinkedList();

        if (closing) {
            commandList.add(new SimpleCommand(false, false) {

                @Override
                public void run() {
                    super.run();
                    Prefs.save();
                }
            });
        }

        if (closing) {
            // This is a copy, so queuing these commands does not drain the model's own list.
            final List okCommands = model.getCloseOkCommands();
            commandList.addAll(okCommands);

            // While the close ok commands run, a delay dialog is shown first
            // and closed after them.
            if (!okCommands.isEmpty()) {

                // A one-element array lets the inner commands share the dialog handle. It starts
                // as NULL_DIALOG so the closing command always has something to close.
                final DelayDialog[] dialogHolder = new DelayDialog[] { DelayDialog.NULL_DIALOG };
                // Index 0 puts the delay dialog ahead of the save command, so it is visible before
                // saving and before the OK commands.
                commandList.add(0, new SimpleCommand(false, false) {
                    @Override
                    public void run() {
                        super.run();
                        dialogHolder[0] = DelayDialog.show(Messages.closePrefManCommandApplyDelayDialogMsg$,
                                                           owner.getWindow());
                    }
                });

                // Added after the OK commands, so the dialog closes only once they have all run.
                commandList.add(new SimpleCommand(false, false) {
                    @Override
                    public void run() {
                        super.run();
                        dialogHolder[0].close();
                    }});
            }
        }
        // subclass of SimpleCommand to dispatch the close Edit Preferences
        // window event.
        final Command closeCommand = new SimpleCommand(true, false) {
            @Override
            public void run() {
                // Hides the window and disposes the owner instead of calling
                // super.run().
                window.setVisible(false);

                // Skipping super.run() is deliberate: this command only hides the window and
                // disposes the owner.
                owner.dispose();
            }
        };
        // The close command is always last, whether or not closing is set.
        commandList.add(closeCommand);

        // Commands run in list order: delay dialog, save, OK commands, dialog close, then window
        // close.
        for (final Command command : (List<Command>) commandList) {
            owner.submit(command, false);
        }
    }

    /**
     * Command to apply and save the pending changes and close the Edit
     * Preferences window [ OK].
     */
    public static class CancelClosePrefManCommand extends DelegatingAction {

        /**
         * Constructor
         */
        public CancelClosePrefManCommand(final ActionListener delegate) {
            super(delegate);
            // Despite the class names, this action saves and takes the OK label; the Commit
            // action below drops the changes and takes the Cancel label.
            name = Messages.closePrefManCommandOKActionName$;
            actionCommandKey = "cancel-close-prefman-command";
            applyPending();
        }
    }


    /**
     * Command to close the Edit Preferences window without saving [Cancel].
     */
    public static class CommitClosePrefManCommand extends DelegatingAction {

        /**
         * Constructor
         */
        public CommitClosePrefManCommand(final ActionListener delegate) {
            super(delegate);
            name = Messages.closePrefManCommandCancelActionName$;
            actionCommandKey = "commit-close-prefman-command";
            applyPending();
        }
    }
}
