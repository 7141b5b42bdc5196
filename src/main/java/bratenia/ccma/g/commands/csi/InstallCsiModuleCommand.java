/*
 * Installs a new CsiModule for the processor on the graphics thread and then clears the effect
 * tab's CSI dirty flag. The nested Swing action supplies the command key, a hotkey read from the
 * message bundle and an icon.
 */
package bratenia.ccma.g.commands.csi;

import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.processor.Processor;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.csi.ui.CsiModule;
import bratenia.util.GuiUtils;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import com.google.common.base.Preconditions;

import java.awt.event.ActionListener;

public final
class InstallCsiModuleCommand extends SimpleCommand {
    public
    InstallCsiModuleCommand(Processor document)
    {
        super(true, false);

        Preconditions.checkNotNull(document);
        this.document = document;
    }

    @Override
    public void run() {
        super.run();
        GraphicsThreads.checkGraphicsThread(true);
        (new CsiModule(document)).install();
        // Runs only after install returns, so if install throws the dirty flag keeps its value.
        document.getProcessorState().setCsiDirty(false);
    }

    public static
    class InstallCsiModuleAction extends DelegatingAction {
        public
        InstallCsiModuleAction(ActionListener listener) {
            super(listener);
            name = ProcessorMessages.installCSIModuletActionName$;

            actionCommandKey = "install-csi-modulet";
            acceleratorKey = GuiUtils.getKeyStroke(ProcessorMessages.installCSIModuletActionHotkey$);
            iconName = "/graphics/icons/processor/24x24/calibrate.csi.png";
            applyPending();
        }
    }

    private final Processor document;
}
