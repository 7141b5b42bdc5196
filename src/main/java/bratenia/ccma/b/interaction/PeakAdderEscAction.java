/*
 * Handles the Escape binding that ModeListener installs on the plot: when the key fires while
 * adding mode is on and no peak compound is selected, it submits an AddModeToggle to the panel.
 */
package bratenia.ccma.b.interaction;

import bratenia.ccma.b.toggle.AddModeToggle;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class PeakAdderEscAction extends AbstractAction
{
    final ModeListener listener;

    PeakAdderEscAction(ModeListener listener)
    {
        this.listener = listener;
    }
    
    @Override
    public void actionPerformed(ActionEvent e)
    {
        // leave adding mode by toggling it
        if (listener.selection.isAddingMode() &&
                !listener.selection.isPeakCompound())
        {
            listener.tool.panel.submit(new AddModeToggle(listener.tool.panel), true);
        }
    }
}
