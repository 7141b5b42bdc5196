/*
 * Closes the compound open in the customizer by filling in the CloseCommand hooks for this
 * document type. needsSave depends only on whether activation allows customizer saves, and
 * createSaveCommand returns a SaveCompoundCommand bound to the same customizer. doClose empties
 * the navigator's cluster and peak selections before it drops the compound, so no selection is
 * left pointing into a compound that has been removed.
 */
package bratenia.ccma.compound.command;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.document.command.AutosaveController;
import bratenia.ccma.document.command.CloseCommand;
import bratenia.ccma.compound.AbstractCompound;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.compound2.SelectionController;
import bratenia.util.GuiUtils;
import bratenia.util.command.Command;

import java.awt.event.ActionListener;
import java.util.Set;

/**
 * Close the currently open compound.
 */
public final class CloseCompoundCommand extends CloseCommand
{
    /**
     * Action for the close toolbar button.
     */
    public static class CloseAction
        extends DelegatingAction
    {
        public CloseAction(ActionListener commandDispatcher)
        {
            super(commandDispatcher);

            name = Messages.closeCompoundFileActionName$;
            actionCommandKey = "close-compound-command"; //$NON-NLS-1$
            iconName = "/graphics/icons/common/24x24/folder.closed.png"; //$NON-NLS-1$
            acceleratorKey =
                GuiUtils.getKeyStroke(Messages.closeCompoundFileActionHotKey$);

            applyPending();
        }
    }

    /**
     * Constructor.
     *
     * @param document the document being saved.
     * @param forceOperation true to force the operation.
     */
    public CloseCompoundCommand(CustomizerController document, boolean forceOperation)
    {
        super(document, forceOperation);
    }

    protected CustomizerController getDocument()
    {
        // The cast holds because the only constructor passes a CustomizerController to the
        // superclass.
        return (CustomizerController)super.getController();
    }

    @Override
    protected boolean needsSave()
    {
        // The result ignores the compound's content and modified state; only the activation check
        // decides it.
        boolean saveAllowed = Activation.getInstance().isCustomizerSaveAllowed();

        return saveAllowed;
    }

    @Override
    protected Command createSaveCommand()
    {
        final CustomizerController document = getDocument();
        
        return new SaveCompoundCommand(document, false);
    }

    @Override
    protected void doClose()
    {
        SelectionController compoundList = getDocument().getCompoundNavigator();

        // Each cast gives the null argument a static type, which fixes the setter overload that
        // receives it.
        compoundList.setSelectedClusters((Set)null);
        compoundList.setSelectedPeaks((Set)null);

        compoundList.setCompound((AbstractCompound)null);
    }

    @Override
    protected AutosaveController getController()
    {
        // Returns the same customizer, typed as the autosave controller the base class works with.
        return getDocument();
    }
}
