package bratenia.ccma.a.c.projectfiles;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.util.GuiUtils;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import com.google.common.base.Preconditions;

import java.awt.event.ActionListener;
import java.nio.file.Path;

/**
 * Command that opens the given project file within its project file context.
 */
public class OpenProjectFileCommand extends SimpleCommand {

    private final ProjectFileContext context;
    private final Path path;

    /**
     * path is the path of the file to open.
     */
    OpenProjectFileCommand(ProjectFileContext projectFileContext, Path path) {
        super(false, false);
        Preconditions.checkNotNull(projectFileContext);
        Preconditions.checkNotNull(path);
        this.context = projectFileContext;
        this.path = path;
    }

    @Override
    public final void run() {
        super.run();

        // put the project panel into a state in which it's not gonna issue any outbound change messages
        final AbstractProjectPanel panel = context.getProjectModel();
        // The panel is touched only on the graphics thread, while the open itself runs on the
        // calling thread.
        GraphicsThreads.runOnGraphicsThread(new Runnable() {
            @Override
            public void run() {
                // Sync is suppressed before the open so the panel does not echo the document
                // change back as a selection change.
                panel.setSuppressDocSync(true);
            }
        });

        // execute the open document command
        context.submit(panel.createItem(path), true);

        // de-silence the project panel and synchronize with the file context
        GraphicsThreads.runOnGraphicsThread(new Runnable() {
            @Override
            public void run() {
                // Sync is re-enabled after the open, then the view scrolls to the newly active
                // row.
                panel.setSuppressDocSync(false);
                panel.scrollToSelected();
            }
        });
    }

    public static class OpenNextProjectFileCommand extends DelegatingAction {

        public OpenNextProjectFileCommand(ActionListener listener) {
            super(listener);
            // This key must equal the string that ProjectFileContext.createCommand tests for.
            this.actionCommandKey = "open-next-projectfile-command";
            this.name = CommonMessages.openProjectFileNextActionName$;
            this.iconName = "/graphics/icons/common/24x24/project/open.next.png";
            this.acceleratorKey = GuiUtils.getKeyStroke(CommonMessages.openProjectFileNextActionHotKey$);
            this.applyPending();
        }
    }

    public static class OpenPrevProjectFileCommand extends DelegatingAction {

        public OpenPrevProjectFileCommand(ActionListener listener) {
            super(listener);
            // This key must equal the string that ProjectFileContext.createCommand tests for.
            this.actionCommandKey = "open-prev-projectfile-command";
            this.name = CommonMessages.openProjectFilePrevActionName$;
            this.iconName = "/graphics/icons/common/24x24/project/open.previous.png";
            this.acceleratorKey = GuiUtils.getKeyStroke(CommonMessages.openProjectFilePrevActionHotKey$);
            this.applyPending();
        }
    }
}
