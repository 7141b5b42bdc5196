package bratenia.ccma.reference.panel;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.swing.ListeningAction;

import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;

/**
 * Simple base class to define a copy action to the system clipboard. Implementations construct their own
 * transferable data.
 *
 */
public abstract class CopyAction extends ListeningAction
{
    public CopyAction()
    {
        name = CommonMessages.refPanelCopyActionName$;
        iconName = "/graphics/icons/common/24x24/copy.png";

        // Applies the name and icon set above.
        applyPending();
    }

    @Override
    public final void actionPerformed(ActionEvent actionEvent)
    {
        Transferable tr = getTransferable(actionEvent.getSource());
        // A null transferable leaves the clipboard as it was.
        if ( tr != null )
        {
            // No clipboard owner is given, so no notice comes when the contents are replaced.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(tr, null);
        }
    }

    /**
     * Returns the transferable data to add to the system clipboard.
     *
     * @param source the source of this event
     * @return the transferable data to add to the system clipboard
     */
    protected abstract Transferable getTransferable(Object source);
}
