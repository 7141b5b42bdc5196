package bratenia.ccma.a.c.projectfiles;

import bratenia.ccma.application.launcher.ModuleLaunchTask;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.desktop.IconLoader;
import bratenia.ccma.desktop.ObservedImageIcon;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.ui.CursorFactory;
import bratenia.ccma.ui.swing.FileChooser;
import bratenia.ccma.swing.MinWidthButton;
import bratenia.ccma.app.base.ui.swing.layout.WrapLayout;
import bratenia.ccma.ui.popup.PopupMenuBase;
import bratenia.ccma.document.command.DocumentState;
import bratenia.ccma.document.command.OpenCommand;
import bratenia.ccma.sidebar.ScrollExemptPanel;
import bratenia.ccma.sidebar.SidebarItem;
import bratenia.util.Strings;
import bratenia.util.command.GraphicsThreads;

import com.google.common.base.Preconditions;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;

/**
 * This base-class defines a panel (and its associated UI state) that exists within
 * a project framework context and provides tools for accessing other project documents.
 * <p>
 * Use: This object provides a tree-table for representing a filesystem hierarchy. It is intended to
 * be UI responsible for managing the display of filesystem information and caching an in-memory
 * representation of a subset of what exists on the disk. "Project files" are considered to be any
 * data that can be visualized by an existing document view (see implementation getPathMatcher()).
 * Subclasses should organize their content in the panel accordingly.
 * <p>
 * The project root directory is remembered in preference persistence and is scanned on load.
 * <p>
 * ^^^ IMPORTANT ^^^
 * This panel does NOT create filesystem project files, directories or any project infrastructure. You should
 * approach this panel with the assumption that the filesystem contains the project files and any heuristics
 * and rules contained within this panel should be taken as UI-data heuristics.
 * <p>
 * Concurrency:
 * None. This UI component and all of its dependencies are managed on the graphics thread. All other
 * UI interaction should utilize graphics thread facilities in order to access this panel. Any invocation
 * (such as changes to the panel due to document/file system interaction) performed elsewhere should be
 * dispatched back to the graphics thread. Crossing concurrency boundaries may result
 * in unpredictable behavior as this panel is not synchronized internally.
 */
public abstract class AbstractProjectPanel extends JPanel implements ScrollExemptPanel {

    // Extension Point
    // The sidebar addition point to attach this panel to the existing sidebar.
    public final static SidebarItem SIDE_BAR_ITEM = new SidebarItem(
            CommonMessages.projectPanelSideBarName$,
            "files",
            IconLoader.loadIcon("/graphics/icons/common/24x24/document.folder.png"),
            60);


    // The Role and Content of the Module
    private final ProjectTableModel model;
    /**
     * Displays the model's rows; the context menu is attached to it and double-clicks on it are
     * handled in installListeners.
     */
    private final ProjectFileTable table;

    /**
     * Read-only display of the current root. Its action event is still wired in installListeners,
     * and that handler takes the chosen directory as the new root.
     */
    private final FileChooser pathChooser;

    private final MinWidthButton prevButton;
    private final MinWidthButton nextButton;
    private final PopupMenuBase contextMenu;

    // The Feature-Set and Application that the Panel belongs to.
    private final ProjectFileContext workspace;

    // The Infrastructure for the Panel
    private final String panelKey;
    /**
     * Shown in the path field's status slot only while a scan is running. Observation is switched
     * on and off together with that display.
     */
    private final ObservedImageIcon loadingSpinner;
    /**
     * Set through setSuppressDocSync. While true, a change of the document's file does not move
     * the root, but the panel still refreshes.
     */
    private boolean suppressDocSync = false;
    private StateListener docListener;
    private ActionListener pathListener;
    private MouseListener mouseListener;
    private ProjectScanListener scanListener;

    /**
     * Default constructor.
     * @param aWorkspace The feature-set context that the Project Panel belongs to.
     * @param aPanelKey The preference key used to store/restore the panel controls (e.g. root-path).
     */
    public AbstractProjectPanel(ProjectFileContext aWorkspace, String aPanelKey) {

        // The workspace supplies styles, the frame and deferred execution, so construction cannot
        // proceed without it.
        Preconditions.checkNotNull(aWorkspace);
        // The key both restores the root at startup and stores it after each root change, so a
        // blank key is refused.
        Preconditions.checkArgument(!Strings.isBlank(aPanelKey));

        workspace = aWorkspace;
        panelKey = aPanelKey;

        // Extract the Saved Preference Data
        final Path sourcePath = Paths.get(Prefs.getString(panelKey));

        // Create the UI components.
        model = new ProjectTableModel(this, sourcePath);

        // Both navigation buttons are text-only: any icon the style provides is cleared.
        nextButton = new MinWidthButton(workspace.getStyles().nextButton);
        nextButton.setText(CommonMessages.projectPanelNextButtonText$);
        nextButton.setIcon(null);

        prevButton = new MinWidthButton(workspace.getStyles().prevButton);
        prevButton.setText(CommonMessages.projectPanelPrevButtonText$);
        prevButton.setIcon(null);

        contextMenu = new ProjectContextMenu(this);
        // The table needs the model at construction time, so the model is created first.
        table = new ProjectFileTable(this, model);
        table.setPopupMenu(contextMenu);

        pathChooser = new FileChooser(null, workspace.getSavePersister(), FileChooser.Mode.DIR);
        // The spinner is observed through the path field because that field is where it is drawn.
        loadingSpinner = IconLoader.getObservedIcon(pathChooser.getPathField(), "/graphics/icons/common/16x16/refresh.spinner.gif");

        // Build the Layout Before Any Further Interaction.
        buildLayout();

        // Let the workspace run the delegate later to install the listeners
        // and refresh the panel.
        workspace.runWhenShown(new Runnable() {
            @Override
            public void run() {
                // Listeners are installed only after construction has finished. This keeps
                // callbacks from reaching a panel whose subclass is not yet initialized. The model
                // schedules its own initial scan the same way.
                installListeners();
                updateRoot();
            }
        });

    }

    /** {@inheritDoc} */
    @Override
    public void setEnabled(boolean aToggle) {

        // Propagate the enabled state to the path chooser and the table.
        pathChooser.setEnabled(aToggle);
        // The superclass call comes last, so the children already carry the new state when the
        // panel reports it.
        table.setEnabled(aToggle);
        super.setEnabled(aToggle);
    }

    /**
     * Prepares this panel (and any sub-components) for discarding.
     */
    public void dispose() {
        // Teardown stops the spinner, clears the menu's handlers and cancels any running scan.
        // Listeners are detached last.
        loadingSpinner.disable();
        contextMenu.release();
        model.dispose();
        table.initialize();
        uninstallListeners();
    }

    /**
     * This PathMatcher provides scanner specific patterns. This mechanism allows
     * a panel to state what it is (or what it is looking for).
     * @return a non-null (inclusive) PathMatcher used to find specific files on
     * the filesystem. It is the subclass contract to provide this.
     */
    protected abstract PathMatcher getPathMatcher();

    /**
     * Constructs a OpenCommand used to perform open work on the underlying file system.
     * @param aPath The non-null path to the commands target.
     * @return The non-null command to open the target.
     */
    protected abstract OpenCommand createItem(Path aPath);

    /**
     * Constructs a ModuleLaunchTask used to perform open work on the underlying file system.
     * @param aPath The non-null path to the commands target.
     * @return The non-null command to open the target.
     */
    protected abstract ModuleLaunchTask createOpenAction(Path aPath);

    /**
     * @return The feature-set/workspace that the panel belongs to.
     */
    protected ProjectFileContext getWorkspace(){
        // Also read by the model to defer work and to reach the document.
        return workspace;
    }

    /**
     * Determines if this project panel owns the explicit path.
     * @param aPath The path to test for.
     * @return True if the path is owned by the project panel. It is up to the caller to determine if the path
     * actually exists.
     */
    protected final boolean containsPath(Path aPath){

        Preconditions.checkNotNull(aPath);

        // Membership is decided by model equality on a ProjectFile built against the current root.
        // Relative paths are therefore resolved against the working directory before the lookup.
        final Path sanitizedPath = aPath.toAbsolutePath();
        final ProjectFile testItem = new ProjectFile(sanitizedPath, model.getRootDir());

        return model.indexOf(testItem) > -1;

    }

    /**
     * Does nothing when there is no current document item or the item is not listed.
     */
    protected void scrollToSelected(){
        ProjectFile docFile = getCurrentDocItem();
        if (docFile != null){
            int index = model.indexOf(docFile);
            if (index > -1){
                table.scrollToRow(index);
            }
        }
    }

    protected void updateEnabled(){
        // The panel follows the document's user-input state, so it is disabled while the document
        // refuses input.
        setEnabled(workspace.isVisible().hasPendingInput());
    }

    /**
     * @return The model backing the Panels JTable. This method is primarily for
     * friendly classes that implement access to internal structures.
     */
    ProjectTableModel getModel() {
        return model;
    }

    /**
     * @return The non-null JTable used to display the Panels contents (as wrapped/managed by the model)
     */
    ProjectFileTable getTable() {
        return table;
    }

    /**
     * If the value is false, document interaction will sync with the Panel. This can result in infinite refresh/etc
     * cycles if interaction is not managed.
     * @param aState The suppression state. True, to stop automatic document interaction.
     */
    void setSuppressDocSync(boolean aState) {
        // Must be called on the graphics thread because the flag is read by the document listener
        // there.
        GraphicsThreads.checkGraphicsThread(true);
        suppressDocSync = aState;
    }

    /**
     * Returns the next ProjectFile by iterating the table forwards and also wrapping around.
     * If the current document is not in the project, this method throws. If the project has a single file
     * in it, the same file is returned.
     * @return The next file.
     */
    ProjectFile getNextItem(){

        // Throws if there is no read-only document file, or if that file is not a row of the
        // model.
        ProjectFile currentItem = getCurrentDocItem();

        Preconditions.checkNotNull(currentItem);

        ProjectFile cursorItem = null;

        int currentModelIndex;
        int modelLength = model.getRowCount();
        int initialModelIndex = model.indexOf(currentItem);

        Preconditions.checkElementIndex(initialModelIndex, modelLength);

        currentModelIndex = initialModelIndex;

        while (true){

            // Steps forward and wraps from the last row to row 0. With 4 rows and a start of 3,
            // the next index is 0.
            currentModelIndex = (currentModelIndex + 1 == modelLength) ? 0 : currentModelIndex + 1;

            Preconditions.checkElementIndex(currentModelIndex, modelLength);

            cursorItem = model.getProjectFile(currentModelIndex, 0);

            Preconditions.checkNotNull(cursorItem);

            // Directories are skipped. The loop always ends, because coming back to the starting
            // row returns that row even if it is a directory.
            if (cursorItem.isDirectory() && !(currentModelIndex == initialModelIndex)){
                continue;
            }
            else{
                return cursorItem;
            }

        }

    }

    /**
     * This is the mirror of getNextItem: it steps backward and wraps from row 0 to the last row.
     * It has the same preconditions and the same way of ending.
     */
    ProjectFile getPreviousItem(){

        ProjectFile currentItem = getCurrentDocItem();

        Preconditions.checkNotNull(currentItem);

        ProjectFile cursorItem = null;

        int currentModelIndex;
        int modelLength = model.getRowCount();
        int initialModelIndex = model.indexOf(currentItem);

        Preconditions.checkElementIndex(initialModelIndex, modelLength);

        currentModelIndex = initialModelIndex;

        while (true){

            // With 4 rows and a start of 0, the previous index is 3.
            currentModelIndex = (currentModelIndex == 0) ? modelLength - 1 : currentModelIndex - 1;

            Preconditions.checkElementIndex(currentModelIndex, modelLength);

            cursorItem = model.getProjectFile(currentModelIndex, 0);

            Preconditions.checkNotNull(cursorItem);

            if (cursorItem.isDirectory() && !(currentModelIndex == initialModelIndex)){
                continue;
            }
            else{
                return cursorItem;
            }

        }

    }

    /**
     * Delegate method for opening the current selection.
     * @param aOpenNewWindowFlag True, if opening the selection should open a new window/document rather than
     * just open from the existing window/document.
     */
    void openSelected(boolean aOpenNewWindowFlag) {

        ProjectFile selectedItem = getSelectedItem();

        // Only files can be opened, so no selection or a directory does nothing.
        if (selectedItem == null || selectedItem.isDirectory())
            return;

        if (aOpenNewWindowFlag){
            // The user clicked the "Open in New Window" Action.
            createOpenAction(selectedItem.getAbsolutePath()).launch();
        }
        else{
            // The user clicked the "Open" Action.
            OpenProjectFileCommand cmd = new OpenProjectFileCommand(workspace, selectedItem.getAbsolutePath());
            // Opening in place goes through the workspace command path, while a new window uses
            // the subclass launch task.
            workspace.submit(cmd, false);
        }

    }

    /**
     * @return The ProjectFile under selection. May be null if there is no selection.
     */
    ProjectFile getSelectedItem() {

        ProjectFile selection = null;
        int index = table.getSelectedRow();
        // The index is checked against the model's row count because getSelectedRow returns -1
        // when nothing is selected.
        if (index >= 0 && index < model.getRowCount()){
            selection = model.getProjectFile(index, 0);
        }

        return selection;
    }

    /**
     * Creates the content for the panel.
     */
    private void buildLayout() {

        setLayout(new BorderLayout());

        JScrollPane scrollPane = new JScrollPane(table);
        // The minimum height always leaves room for five rows.
        scrollPane.setMinimumSize(new Dimension(100, table.getRowHeight() * 5));
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        JPanel centerPane = new JPanel(new BorderLayout());
        centerPane.setOpaque(true);
        centerPane.add(scrollPane, BorderLayout.CENTER);

        // One column lets the path field shrink with the sidebar instead of forcing the panel
        // wider.
        pathChooser.getPathField().setColumns(1);
        pathChooser.getPathField().setFocusable(false);
        pathChooser.getPathField().setEditable(false);
        pathChooser.getPathField().setFont(UIManager.getFont("TextField.font").deriveFont(Font.BOLD));
        pathChooser.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
        centerPane.add(pathChooser, BorderLayout.NORTH);
        centerPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        add(centerPane, BorderLayout.CENTER);

        JPanel southPane = new JPanel(new WrapLayout());
        southPane.setOpaque(true);
        southPane.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
        southPane.add(prevButton);
        southPane.add(nextButton);
        add(southPane, BorderLayout.SOUTH);
    }

    /**
     * Returns null unless the document has a file and that file reports isReadOnly. Both
     * navigation and scrolling treat that case as "no current item".
     */
    private ProjectFile getCurrentDocItem() {

        DocumentState.DocumentFile currentRealFile = workspace.isVisible().getFile();
        ProjectFile currentItem;

        if (currentRealFile != null && currentRealFile.isReadOnly()) {
            currentItem = new ProjectFile(currentRealFile.getPath(), model.getRootDir());
        } else {
            currentItem = null;
        }

        return currentItem;

    }

    private void installListeners() {

        final DocumentState document = workspace.isVisible();

        // The State Listener
        docListener = new StateListener() {
            @Override
            public void onStateChanged(ObservableState state, String key) {
                if ("user_input".equals(key)){
                    updateEnabled();
                }
                else if("doc_real_file".equals(key)){
                    
                    // When sync is not suppressed, the root follows the parent directory of the
                    // document's file. The UI is refreshed in both cases.
                    if (!suppressDocSync){

                        DocumentState.DocumentFile realFile = document.getFile();
                        Path realFilePath = (realFile != null && realFile.isReadOnly()) 
                                ? realFile.getPath().toAbsolutePath().getParent()
                                : null;
                                
                        if (realFilePath != null){
                            model.setRootDir(realFilePath);
                        }
                    }
                    
                    // Perform the UI Refreshing.
                    updateRoot();
                }
            }
        };
        // The listener is registered for both keys with one object, so both registrations share a
        // single removal in uninstallListeners.
        document.addPropertyListener(docListener, "user_input");
        document.addPropertyListener(docListener, "doc_real_file");

        // The Path Listener
        pathListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent aEvent) {
                // Only events from the path chooser are handled. Picking a directory starts a scan
                // that replaces the root.
                if (aEvent.getSource() == pathChooser){
                    Path newRootPath = pathChooser.getPath();
                    model.setRootDir(newRootPath);
                }
            }
        };
        pathChooser.addAcceptListener(pathListener);

        // The Mouse Listener
        mouseListener = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent aEvent) {

                if (aEvent.getSource() == table
                        && aEvent.getButton() == MouseEvent.BUTTON1
                        && aEvent.getClickCount() == 2){

                    int rowIndex = table.getSelectedRow();
                    Rectangle iconColumnRectangle = table.getCellRect(rowIndex, 0, false);
                    ProjectFile item = getSelectedItem();

                    // A double-click acts only inside column 0 of the selected row. Directories
                    // toggle between expanded and collapsed, and files open in place.
                    if (item != null && iconColumnRectangle.contains(aEvent.getPoint())){
                        if (item.isDirectory()){
                            if (model.isExpanded(item.getAbsolutePath())){
                                model.collapse(item.getAbsolutePath());
                            }
                            else{
                                model.expand(item.getAbsolutePath());
                            }
                        }
                        else {
                            openSelected(false);
                        }
                    }
                }

            }
        };
        table.addMouseListener(mouseListener);

        // The Project Scan Listener
        scanListener = new ProjectScanListener() {
            @Override
            public void onScanStateChanged(boolean aToggle, Set aWorkingScanSet) {
                // While a scan is running, the spinner and the wait cursor are shown. Clearing the
                // table cursor restores the inherited cursor.
                pathChooser.getPathField().setRightIcon(aToggle ? loadingSpinner : null);
                loadingSpinner.setObserving(aToggle);
                Cursor cursor = aToggle ? CursorFactory.getWaitCursor() : null;
                table.setCursor(cursor);
            }

            @Override
            public void onChanged() {
                updateRoot();
            }

            @Override
            public void onRootChanged(Path aOldPath, Path aNewPath) {
                updateRoot();
                // Each root change is saved under the panel key so that the next start can restore
                // it.
                Prefs.setValue(panelKey, aNewPath.toAbsolutePath().toString());
            }
        };
        model.addListener(scanListener);

    }

    /**
     * The path listener is not removed here.
     */
    private void uninstallListeners() {
        workspace.isVisible().removeListener(docListener);
        table.removeMouseListener(mouseListener);
        model.removeListener(scanListener);
    }

    /**
     * Updates the Panel based on latest model state.
     */
    private void updateRoot() {

        // Shows the model's current root and re-applies the enabled state.
        pathChooser.setPath(model.getRootDir());
        updateEnabled();
        
    }

}
