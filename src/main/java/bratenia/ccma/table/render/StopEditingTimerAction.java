package bratenia.ccma.table.render;

import bratenia.util.command.GraphicsThreads;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens to a timer and ends the editing operation if timer fires.
 */
class StopEditingTimerAction implements ActionListener
{
    final EditorFocusListener focusListener;

    StopEditingTimerAction(EditorFocusListener focusListener)
    {
        this.focusListener = focusListener;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // stopCellEditing in this class always returns true, so the cancel branch runs only if a
        // subclass can refuse to stop.
        if (!focusListener.owner.stopCellEditing())
        {
            focusListener.owner.cancelCellEditing();
        }

        // stop the repeating timer so the request is handled only once
        GraphicsThreads.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                focusListener.delayTimer.stop();
            }
        });
    }

}
