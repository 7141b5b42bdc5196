/*
 * A command that switches the navigator's selection mode between CLUSTER and PEAK and then posts a
 * status-bar note for the new mode. The nested SelectionModeAction sets the action's name, command
 * key and accelerator, and passes its events to the given listener.
 */
package bratenia.ccma.b.toggle;

import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.compound2.SelectionController;
import bratenia.ccma.compound2.SelectionController.SelectMode;
import bratenia.util.GuiUtils;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import java.awt.event.ActionListener;

public final class SelectionModeToggle extends SimpleCommand
{
    private final CustomizerController builder;
    
    public SelectionModeToggle(CustomizerController builder)
    {
        super(true, false);
        
        if (builder == null) throw new IllegalArgumentException();
        
        this.builder = builder;
    }
    
    @Override
    public void run()
    {
        super.run();
        
        GraphicsThreads.checkGraphicsThread(true);
        
        SelectionController cn = builder.getCompoundNavigator();
        SelectMode mode = cn.getSelectMode();
        // A null mode is caught only when assertions are enabled; otherwise it takes the else
        // branch and becomes CLUSTER.
        assert mode != null;

        SelectMode newMode;
        // Any mode other than CLUSTER switches to CLUSTER.
        if (mode == SelectMode.CLUSTER)
        {
            newMode = SelectMode.PEAK;
        }
        else
        {
            newMode = SelectMode.CLUSTER;
        }
        cn.setSelectMode(newMode);
        
        // The status text describes the mode just set, not the previous one.
        if (newMode == SelectMode.CLUSTER)
        {
            builder.getStatusBar().setTextDelayed(Messages.toggleSelectionModeClusterStatusBarText$);
        }
        else 
        {
            builder.getStatusBar().setTextDelayed(Messages.toggleSelectionModePeakStatusBarText$);
        }
    }
    
    
    public static class SelectionModeAction extends DelegatingAction
    {
        public SelectionModeAction(ActionListener command)
        {
            super(command);
            name = Messages.toggleSelectionModeActionName$;
            actionCommandKey = "toggle-selection-mode-command";
            acceleratorKey = GuiUtils.getKeyStroke(Messages.toggleSelectionModeActionHotKey$);
            applyPending();
        }
        
    }
}
