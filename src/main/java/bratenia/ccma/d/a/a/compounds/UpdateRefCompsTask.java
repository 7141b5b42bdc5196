/*
 * Command that, when run, creates the library task of the same simple name for the library manager
 * window, with true as its second argument, and submits it through the module. The nested action
 * provides the matching menu and toolbar entry.
 */
package bratenia.ccma.d.a.a.compounds;

import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.libman.LibManWindow;
import bratenia.ccma.libman.LibmanModule;
import bratenia.ccma.libman.Messages;
import bratenia.util.command.SimpleCommand;

import com.google.common.base.Preconditions;

import java.awt.event.ActionListener;

/**
 * Command that starts an update of the reference compounds.
 */
public final class UpdateRefCompsTask extends SimpleCommand {
    
    private final LibmanModule context;
    
    public UpdateRefCompsTask(LibmanModule context) {
        super(false, false);
        Preconditions.checkNotNull(context);
        this.context = context;
    }
    
    @Override
    public void run() {
        super.run();
        LibManWindow w = context.getLibManWindow();
        // Fully qualified because its simple name is the same as this class's.
        bratenia.ccma.library.task.UpdateRefCompsTask task = new bratenia.ccma.library.task.UpdateRefCompsTask(w, true);
        context.submit(task, true);
    }
    
    public static class UpdateRefCompsAction extends DelegatingAction {
        public UpdateRefCompsAction(ActionListener receiver) {
            super(receiver);
            name = Messages.updateRefCompsActionName$;
            actionCommandKey = "update-refcomps-command";
            iconName = "/graphics/icons/libman/24x24/update.compounds.png";
            applyPending();
        }
    }
}
