/*
 * Closes a profiler window through the ClosingTask steps, first running a CloseSpectrumTask on the
 * same window as the pre-task. The nested action ties the close-profiler command key, exit label
 * and icon to a listener.
 */
package bratenia.ccma.h.actions;

import bratenia.ccma.a.c.window.ClosingTask;
import bratenia.ccma.a.c.window.FrameController;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.h.cnxfile.actions.CloseSpectrumTask;
import bratenia.util.command.Command;

import java.awt.event.ActionListener;

public final class CloseProfilerCommand extends ClosingTask
{   
    public CloseProfilerCommand(ProfilerWindow profiler)
    {
        super(profiler);
    }

    @Override
    protected Command createPreTask(FrameController frame)
    {
        // The frame is the profiler given to the constructor, so the cast holds. True is passed as
        // the onCnxFileExit flag, whereas the switch to the processor passes false.
        return new CloseSpectrumTask((ProfilerWindow)frame, true);
    }
    
    // INNER CLASSES
    
    /** the action that causes this command to run */
    public static class CloseProfilerAction extends DelegatingAction
    {   
        public CloseProfilerAction(ActionListener target)
        {
            super(target);
            name = ProfilerMessages.exitProfilerActionName$;
            actionCommandKey = "close-profiler-command";
            iconName = "/graphics/icons/common/24x24/exit.png"; 
            applyPending();
        }
    }
}
