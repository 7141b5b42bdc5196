/*
 * Command that creates a PhModel for the session and installs it in the same call, on the graphics
 * thread; its nested action sets the menu item's name, command key, hot key and a fixed icon.
 */
package bratenia.ccma.processor.ui.commands.edit.ph;

import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.processor.Processor;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.g.f.overlay.PhModel;
import bratenia.util.GuiUtils;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import com.google.common.base.Preconditions;

import java.awt.event.ActionListener;

public final class InstallPhModuleCommand extends SimpleCommand
{
    private final Processor session;

    public InstallPhModuleCommand(Processor session)
    {
        super(true, false);
        Preconditions.checkNotNull(session);
        this.session = session;
    }

    @Override
    public void run()
    {
        super.run();
        // Passes true, and the model is built and installed here with no hand-off, unlike
        // InstallEditModuleCommand.
        GraphicsThreads.checkGraphicsThread(true);

        final PhModel model = new PhModel(session);
        // Each run builds a new PhModel; the command keeps no reference to it.
        model.install();
    }


    /**
     * InstallPhModuleAction implements the Install PH Modulet menu item
     */
    public static class InstallPhModuleAction extends DelegatingAction
    {
        /**
         * Creates the action
         */
        public InstallPhModuleAction(ActionListener listener)
        {
            super(listener);
            name = ProcessorMessages.installPhModuletActionName$;
            actionCommandKey = "install-ph-modulet";
            acceleratorKey = GuiUtils.getKeyStroke(ProcessorMessages.installPhModuletActionHotkey$);
            iconName = "/graphics/icons/processor/24x24/calibrate.ph.png";
            applyPending();
        }
    }
}
