/*
 * Closes a metacompound document by resetting the editor's model to its empty values, saving
 * through SaveMetaCompoundTask when a save is needed. The save prompt is skipped while the model
 * still holds only defaults.
 */
package bratenia.ccma.metacompound.dialog;

import bratenia.ccma.document.command.AutosaveController;
import bratenia.ccma.document.command.CloseCommand;
import bratenia.ccma.compound3.RefEditor;
import bratenia.util.command.Command;

public final class NewMetaCompoundTask extends CloseCommand
{
    public NewMetaCompoundTask(AutosaveController model, boolean quitOnSave)
    {
        super(model, quitOnSave);
    }

    @Override
    protected boolean needsSave()
    {
        return true;
    }

    @Override
    protected Command createSaveCommand()
    {
        return new SaveMetaCompoundTask(getModel(), false);
    }

    @Override
    protected void doClose()
    {
        getModel().getModel().reset();
    }

    @Override
    protected void promptForSave()
    {
        // A model still at its defaults has nothing worth keeping, so the user is not asked to
        // save it.
        if (! getModel().getModel().isDefault()) {
            super.promptForSave();
        }
    }

    protected RefEditor getModel()
    {
        return (RefEditor)super.getController();
    }

    @Override
    protected AutosaveController getController()
    {
        return getModel();
    }
}
