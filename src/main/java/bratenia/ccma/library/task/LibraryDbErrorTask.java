/*
 * Shows the generic library database error dialog, owned by the target given at construction. run
 * chooses the owner by the target's type: a FrameController, a Window, or no owner when it is
 * neither, as with the no-argument constructor.
 */
package bratenia.ccma.library.task;

import static bratenia.ccma.dialogs.CommonMessages.*;

import bratenia.ccma.dialogs.ErrorDialogs;
import bratenia.ccma.a.c.window.FrameController;
import bratenia.util.command.SimpleCommand;

import java.awt.Window;

/**
 * Command for informing the user about library database errors.
 */
public class LibraryDbErrorTask extends SimpleCommand {
    private final Object target;

    public LibraryDbErrorTask(FrameController frame) {
        // The cast to Object selects the private constructor rather than calling this one again.
        this((Object) frame);
    }

    public LibraryDbErrorTask() {
        this((Object) null);
    }

    private LibraryDbErrorTask(Object target) {
        super(true, false);
        this.target = target;
    }

    @Override
    public void run() {
        super.run();
        if (target instanceof FrameController) {
            ErrorDialogs.showError((FrameController) target, commonErrUnknownLibraryDbErrText$, commonErrUnknownLibraryDbErrTitle$, true);
        } else if (target instanceof Window) {
            ErrorDialogs.showError((Window) target, commonErrUnknownLibraryDbErrText$, commonErrUnknownLibraryDbErrTitle$, true);
        } else {
            ErrorDialogs.showError(commonErrUnknownLibraryDbErrText$, commonErrUnknownLibraryDbErrTitle$, true);
        }
    }
}
