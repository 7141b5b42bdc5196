/*
 * Abstract autosave-controller context for project file modules that turns the next and previous
 * project-file action keys into OpenProjectFileCommands for the item the project model picks, and
 * passes any other key to the parent lookup. The sidebar actions, the PrefMan tool item and the
 * help actions all delegate to getStyles.
 */
package bratenia.ccma.a.c.projectfiles;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.document.command.AutosaveController;
import bratenia.ccma.a.c.prefman.PrefManToolItem;
import bratenia.ccma.sidebar.SidebarActionSet;
import bratenia.ccma.a.c.tutorial.HelpActions;
import bratenia.util.command.Command;

/**
 * Base class for all project file-based contexts.  Key methods:
 * <ul>
 * <li>{@code getProjectModel()} Must be implemented to return a concrete AbstractProjectPanel.
 * <li>{@code getStyles()}       Must be implemented to return a concrete ProjectNavPanel.
 * </ul>
 */
public abstract class ProjectFileContext extends AutosaveController {

    public ProjectFileContext(ModuleId module) {
        super(module);
    }

    public abstract ProjectNavPanel getStyles();

    public abstract AbstractProjectPanel getProjectModel();

    @Override
    protected Command findMenuAction(String actionCommand) {
        Command command;
        // These keys match the actionCommandKey values set by OpenNextProjectFileCommand and
        // OpenPrevProjectFileCommand. The command is built from the item's absolute path.
        if (actionCommand.equals("open-next-projectfile-command")) {
            ProjectFile item = getProjectModel().getNextItem();
            command = new OpenProjectFileCommand(this, item.getAbsolutePath());
        } else if (actionCommand.equals("open-prev-projectfile-command")) {
            ProjectFile item = getProjectModel().getPreviousItem();
            command = new OpenProjectFileCommand(this, item.getAbsolutePath());
        } else {
            command = super.findMenuAction(actionCommand);
        }
        return command;
    }

    /**
     * Because getStyles is returned here and in the two methods below, ProjectNavPanel must be a
     * SidebarActionSet, a PrefManToolItem and a HelpActions.
     */
    @Override
    public SidebarActionSet getSidebarActions() {
        return getStyles();
    }

    @Override
    public PrefManToolItem createItem() {
        return getStyles();
    }

    @Override
    public HelpActions getActions() {
        return getStyles();
    }
}
