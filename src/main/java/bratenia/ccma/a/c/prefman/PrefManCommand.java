package bratenia.ccma.a.c.prefman;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.launcher.params.PrefManParams;
import bratenia.ccma.application.actions.PrefManWindow;
import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.modes.PrefMode;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import java.awt.event.ActionListener;

/**
 * Command that opens the standard PrefMan dialog.  Its single argument is mandatory:
 * the module context into which the PrefMan window will open.
 */
public class PrefManCommand extends SimpleCommand {

    /**
     * Set once in the constructor and never null, so run() can rely on it without checking.
     */
    private final ModuleId module;

    public PrefManCommand(ModuleId module) {
        super(true, false);

        // test inputs
        if (module == null) {
            // Rejected up front so a bad caller fails at construction rather than later on the
            // graphics thread.
            throw new IllegalArgumentException("received null module!");
        }

        // record the state that we were called with
        this.module = module;
    }

    /**
     * This method will be invoked when this command is called.
     */
    @Override
    public void run() {
        super.run();
        // The window is created and opened here, so run() must already be on the graphics thread.
        GraphicsThreads.checkGraphicsThread(true);

        // figure out what context we're in
        PrefMode prefMode = PrefMode.fromMode(module);

        // create and open the PrefMan window
        new PrefManWindow(new PrefManParams(prefMode)).launch();
    }

    /**
     * This simple class wraps up the details needed to provide an AbstractAction that performs this command.
     */
    public static class PrefManAction extends DelegatingAction {

        public PrefManAction(ActionListener listener) {
            super(listener);
            this.name = CommonMessages.printf(CommonMessages.openPrefManActionName$, ModuleId.PREFMAN.getModuleName());
            // This key must match the string PrefManContext.createCommand tests for, or the action
            // maps to no command.
            this.actionCommandKey = "open-prefman-command";
            this.iconName = "/graphics/icons/common/24x24/preferences.png";
            // Called after name, key and icon are assigned so the pending values are applied
            // together.
            this.applyPending();
        }
    }

}
