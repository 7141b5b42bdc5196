package bratenia.ccma.table.render;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.Timer;

/**
 * Stops editing shortly after the editor permanently loses focus, unless focus
 * returns before the timer fires. Temporary focus changes are ignored.
 */
class EditorFocusListener extends FocusAdapter
{
    /**
     * 100 ms grace period; a Swing Timer repeats by default, so StopEditingTimerAction stops it
     * after the first firing.
     */
    final Timer delayTimer = new Timer(100, new StopEditingTimerAction(this));
    final ComponentCellEditor owner;

    EditorFocusListener(ComponentCellEditor owner)
    {
        super();
        this.owner = owner;
    }

    @Override
    public void focusLost(FocusEvent e)
    {
        // Temporary losses such as window switches or popups keep the edit open.
        if (!e.isTemporary())
        {
            // focus gone, plan to stop the editing
            delayTimer.restart();
        }
    }

    @Override
    public void focusGained(FocusEvent e)
    {
        // focus is back; cancel the pending stop request
        delayTimer.stop();
    }
}
