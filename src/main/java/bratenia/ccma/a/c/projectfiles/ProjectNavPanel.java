/*
 * Keeps the sidebar's next and previous project-file actions enabled only when they can act: the
 * document accepts input, the project table has more than one row, and the document's file is a
 * row of the project. A ProjectScanListener on the project table model, registered only once the
 * owner is shown, calls onChange on every root change and every table change. Scan start and stop
 * events are ignored. dispose removes that listener before the base class disposes.
 */
package bratenia.ccma.a.c.projectfiles;

import bratenia.ccma.document.command.DocumentState;
import bratenia.ccma.sidebar.SidebarActionSet;

import java.nio.file.Path;
import java.util.Set;

public class ProjectNavPanel extends SidebarActionSet {

    // The Infrastructure Primitives
    private final ProjectFileContext owner;

    // The Action Primitives
    public final OpenProjectFileCommand.OpenNextProjectFileCommand nextButton;
    /**
     * Both commands are public so the owner can place them, and onChange sets their enabled state
     * together.
     */
    public final OpenProjectFileCommand.OpenPrevProjectFileCommand prevButton;

    // The Listeners
    private ProjectScanListener listener;

    // Constructor

    public ProjectNavPanel(ProjectFileContext aOwner){

        super(aOwner);

        owner = aOwner;

        // Create the Actions
        nextButton = new OpenProjectFileCommand.OpenNextProjectFileCommand(owner);
        prevButton = new OpenProjectFileCommand.OpenPrevProjectFileCommand(owner);

        // Defer the listener registration to the owner
        owner.runWhenShown(new Runnable(){
            @Override
            public void run() {
                // Registration waits until the owner is shown because it goes through
                // owner.getProjectModel() to reach the table model.
                registerListeners();
            }
        });


    }

    // Super Overrides

    @Override
    public void dispose() {

        unregisterListeners();

        // The scan listener is removed before the base class disposes; if dispose runs before the
        // owner was shown, the listener is null, and the model's removeListener ignores null.
        super.dispose();

    }

    // Internal Helper Methods

    private void registerListeners(){

        // Only root and content changes matter for enabling, so onScanStateChanged is left empty.
        listener = new ProjectScanListener() {

            @Override
            public void onChanged(){
                onChange();
            }

            @Override
            public void onRootChanged(Path aOldPath, Path aNewPath) {
                onChange();
            }

            @Override
            public void onScanStateChanged(boolean aToggle, Set aWorkingScanSet) {}

        };
        owner.getProjectModel().getModel().addListener(listener);

    }

    private void unregisterListeners(){

        // Removes the same instance that registerListeners added; the model keeps its listeners in
        // a set.
        owner.getProjectModel().getModel().removeListener(listener);

    }

    // Super Hooks

    @Override
    protected void onChange() {

        // The base hook runs first, then both buttons are enabled or disabled by the checks below.
        super.onChange();

        DocumentState document = owner.isVisible();
        DocumentState.DocumentFile documentFile = document.getFile();
        AbstractProjectPanel projectPanel = owner.getProjectModel();

        boolean documentLocked = document.hasPendingInput(); // Actions can be executed.
        boolean hasFile = (documentFile != null && documentFile.isReadOnly()); // A valid document file exists
        // Counts every row, directories included, so this holds as soon as the table has two
        // entries of any kind.
        boolean hasSiblingFiles = (projectPanel != null && projectPanel.getModel().getRowCount() > 1); // We should have two or more items in the project
        // containsPath builds a ProjectFile for the absolute path against the current root and
        // looks it up in the model.
        boolean hasProjectContext = (projectPanel != null && hasFile && projectPanel.containsPath(documentFile.getPath())); // The document is part of the project

        // Example: a document that accepts input, in a project whose table has only one row,
        // leaves both buttons disabled.
        nextButton.setEnabled(documentLocked && hasSiblingFiles && hasProjectContext);
        prevButton.setEnabled(documentLocked && hasSiblingFiles && hasProjectContext);

    }

}
