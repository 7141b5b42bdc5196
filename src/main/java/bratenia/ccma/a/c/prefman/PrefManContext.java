/*
 * Abstract help-action context that maps the "open-prefman-command" action key to a PrefManCommand
 * for its module and passes every other key to the parent lookup. It also holds a save-directory
 * persister, which a subclass must set exactly once before anything reads it. Its help actions
 * come from calling createItem.
 */
package bratenia.ccma.a.c.prefman;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.swing.chooser.RememberedDirectory;
import bratenia.ccma.a.c.tutorial.HelpActionFactory;
import bratenia.ccma.a.c.tutorial.HelpActions;
import bratenia.util.command.Command;

public abstract class PrefManContext extends HelpActionFactory {

    private RememberedDirectory savePersister = null;

    public PrefManContext(ModuleId module) {
        super(module);
    }

    public abstract PrefManToolItem createItem();

    @Override
    protected Command findMenuAction(String actionCommand) {
        Command command;
        // This key matches the actionCommandKey that PrefManAction sets. A null key throws
        // NullPointerException here.
        if (actionCommand.equals("open-prefman-command")) {
            command = new PrefManCommand(getModuleType());
        } else {
            command = super.findMenuAction(actionCommand);
        }
        return command;
    }

    public RememberedDirectory getSavePersister() {
        // Reading before setSavePersister has run fails at once instead of handing back null.
        if (savePersister == null) {
            throw new RuntimeException("forgot to call setSavePersister()");
        }
        return savePersister;
    }

    // sets the persister used when saving; may only be called once
    protected void setSavePersister(RememberedDirectory persister) {
        if (persister == null) {
            throw new IllegalArgumentException();
        }
        if (savePersister != null) {
            throw new RuntimeException("do not call this method twice!");
        }
        this.savePersister = persister;
    }

    @Override
    public HelpActions getActions() {
        return createItem();
    }
}
