/*
 * Installs a newly built CcsiTab for the processor, checking first that it is on the graphics
 * thread, and defines the Swing action that triggers it. The nested action sets only its name,
 * command key and icon before calling applyPending.
 */
package bratenia.ccma.g.commands.ccsi;

import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.processor.Processor;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.g.f.ccsi.CcsiTab;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import com.google.common.base.Preconditions;

import java.awt.event.ActionListener;

public final
class InstallCcsiModuleCommand extends SimpleCommand {
    public
    InstallCcsiModuleCommand(Processor document)
    {
        super(true, false);

        Preconditions.checkNotNull(document);
        this.document = document;
    }

    @Override
    public void run() {
        super.run();
        // Passes true, unlike the install commands in the effect package, which pass false and
        // move only the install step onto the graphics thread.
        GraphicsThreads.checkGraphicsThread(true);
        (new CcsiTab(document)).install();
    }

    public static
    class InstallCcsiModuleAction extends DelegatingAction {
        public
        InstallCcsiModuleAction(ActionListener listener) {
            super(listener);
            name = ProcessorMessages.installCCSIModuletActionName$;
            actionCommandKey = "install-ccsi-modulet";
            iconName = "/graphics/icons/processor/24x24/custom.csi.png";
            // Called after name, command key and icon are assigned, so it sees all three.
            applyPending();
        }
    }

    private final Processor document;
}
