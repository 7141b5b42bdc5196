/*
 * Assembles the library-manager module: the constructor creates the sidebar controller,
 * undo-history watcher, action registry, tables, sidebar, status label and window, each handed
 * this module, and the getters expose them to the autosave and host interfaces. setParams shows
 * the window and queues a welcome dialog, followed by either an import of the launch files or,
 * when the library index is empty, an import with no paths. findMenuAction turns menu ids into new
 * command objects, and dispose tears the parts down in a fixed order. Several interface methods
 * return the same two objects, the window and the SidebarController, under different types.
 */
package bratenia.ccma.libman;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.launcher.params.LaunchParams;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.document.command.AutosaveController;
import bratenia.ccma.document.command.DocumentFrame;
import bratenia.ccma.document.command.DocumentState;
import bratenia.ccma.a.c.fade.MessagePanel;
import bratenia.ccma.a.c.prefman.PrefManToolItem;
import bratenia.ccma.sidebar.SidebarActionSet;
import bratenia.ccma.sidebar.SidebarState;
import bratenia.ccma.a.c.tutorial.HelpActions;
import bratenia.ccma.a.c.window.InputController;
import bratenia.ccma.a.c.window.ModuleFrame;
import bratenia.ccma.swing.chooser.RememberedDirectory;
import bratenia.ccma.a.b.f.columns.ChangeColumnsTask;
import bratenia.ccma.d.a.actions.ExitLibManCommand;
import bratenia.ccma.d.a.actions.SelectAllCompoundsCommand;
import bratenia.ccma.d.a.actions.SendToCompoundBuilderCommand;
import bratenia.ccma.d.a.actions.ShowRefEditorCommand;
import bratenia.ccma.d.a.a.compounds.ExportCompoundsTask;
import bratenia.ccma.d.a.a.compounds.ImportCompoundsTask;
import bratenia.ccma.d.a.a.compounds.RemoveCompsAction;
import bratenia.ccma.d.a.a.compounds.UpdateRefCompsTask;
import bratenia.ccma.d.a.actions.compoundset.NewCompoundSetCommand;
import bratenia.ccma.d.a.actions.compoundset.SmartCompoundSetCommand;
import bratenia.ccma.d.a.actions.compoundset.StartRenameCompoundSetCommand;
import bratenia.ccma.debug.libcommands.CreateRefPack;
import bratenia.ccma.debug.libcommands.FingerprintPack;
import bratenia.ccma.debug.libcommands.RestartLibrary;
import bratenia.ccma.debug.libcommands.SimulateLibraryFailure;
import bratenia.ccma.debug.libcommands.ValidateLibrary;
import bratenia.ccma.d.compoundset.CompoundSetErrorView;
import bratenia.ccma.d.compoundset.CompoundSetTable;
import bratenia.ccma.sidebar2.SidebarController;
import bratenia.ccma.tableui.SetTable;
import bratenia.ccma.wizard2.WelcomeDialog;
import bratenia.util.GuiUtils;
import bratenia.util.command.Command;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;
import bratenia.util.log.Log;

import com.google.common.collect.Sets;

import java.awt.Dialog;
import java.nio.file.Path;
import java.util.Set;

/**
 * The library manager module.
 */
public final class LibmanModule extends AutosaveController {
    /**
     * The module window; it is returned as ModuleFrame and DocumentFrame and by getPopupMenu, and
     * importFiles checks it for a blocking modal dialog.
     */
    private final LibManWindow libraryDialog;
    private final ActionRegistry actions;
    /**
     * The SidebarController model; it also serves as DocumentState, SidebarState and
     * InputController, and ActionRegistry reads its selection and compound mode.
     */
    private final SidebarController setState;
    private final CompoundSetTable columns;
    private final CompoundSetErrorView listener;
    private final SetTable refEditor;
    private final SidebarPanel sidebar;
    /**
     * Holds a StatusBarLabel, exposed through getSidePanel.
     */
    private final MessagePanel state;
    /**
     * Watches the library for changes made outside libman and clears this module's undo history;
     * its listeners are registered only once the module is shown.
     */
    private final UndoHistoryManager libmanChanges;
    
    /**
     * Constructor
     */
    public LibmanModule() {
        super(ModuleId.LIBMAN);
        
        // remember the last-used document directory
        setSavePersister(
            RememberedDirectory.createPersisted(
                "libman.documentdir.lastused",
                null,
                null));
        
        // check thread
        GraphicsThreads.checkGraphicsThread(false);
        
        // create mvc components
        setState = new SidebarController(this);
        // UndoHistoryManager only schedules its listener registration for when the module is
        // shown, so creating it here attaches no library listeners yet.
        libmanChanges = new UndoHistoryManager(this);
        // ActionRegistry's constructor calls getModel() to register its property listener, so
        // setState has to be assigned before this line.
        actions = new ActionRegistry(this);
        columns = new CompoundSetTable(this);
        listener = new CompoundSetErrorView(this);
        refEditor = new SetTable(this);
        sidebar = new SidebarPanel(this);
        state = new StatusBarLabel(this);
        // The window is created after all other parts, so if its constructor calls any getter of
        // this module it finds them already set.
        libraryDialog = new LibManWindow(this);
        
        // layout
        installHierarchyListener();
        
        // set action states after widgets are configured
        runWhenShown(new Runnable() {
            @Override
            public void run() {
                // onChange begins with a graphics-thread check and reads the selection and index,
                // so this first pass runs from the show callback instead of inside this
                // constructor.
                actions.onChange();
            }
        });
    }
    
    @Override
    public void dispose() {
        // actions is disposed first, while the SidebarController it unregisters from is not yet
        // disposed; setState and the undo watcher are disposed last, just before the superclass.
        actions.dispose();
        libraryDialog.dispose();
        sidebar.dispose();
        listener.dispose();
        // The table, set table and status label are reset or cleared rather than disposed.
        columns.resetTable();
        refEditor.reset();
        state.clear();
        setState.dispose();
        libmanChanges.dispose();
        super.dispose();
    }
    
    @Override
    public void stop() {
        // Stopping goes through an ExitLibManCommand on the task runner instead of disposing here,
        // the same command type built for the close-libman-command menu id.
        getTaskRunner().execute(new ExitLibManCommand(this));
    }
    
    @Override
    public void setParams(final LaunchParams params) {
        // The window is shown and raised immediately, before the queued commands, so the thread is
        // checked first.
        GraphicsThreads.checkGraphicsThread(true);
        
        libraryDialog.setVisible(true);
        libraryDialog.toFront();
        
        // show the welcome dialog
        submit(new SimpleCommand(false, false) {
            @Override
            public void run() {
                super.run();
                new WelcomeDialog(LibmanModule.this).showIfEnabled();
            }
        }, false);
        
        // if provided a file, import it
        // otherwise, open a chooser when the library is empty
        submit(new SimpleCommand(true, false) {
            @Override
            public void run() {
                // A null params gives null paths and falls through to the empty-library check.
                final LaunchParams fileParams = (LaunchParams)params;
                final Path[] paths = (fileParams == null)
                                     ? null
                                     : fileParams.getPaths();
                
                // Example: params with two paths imports those two; params with no paths falls to
                // the index check, and if the index holds 40 entries nothing is imported.
                if ((paths != null) && (paths.length > 0)) {
                    importFiles(fileParams.getPaths());
                    
                } else {
                    // is the library empty?
                    if (CompoundLibrary.getIndex().size() == 0) {
                        // A null path array is passed on to ImportCompoundsTask unchanged.
                        importFiles(null);
                    }
                }
            }
        }, false);
    }
    
    /**
     * Imports the given file(s), unless the window is blocked by a modal dialog.
     * 
     * @param paths the file(s) to import; may be {@code null}
     */
    public final void importFiles(final Path[] paths) {
        // do nothing if the window is blocked by a modal dialog
        Dialog modalDialog = GuiUtils.findModalDialog(libraryDialog);
        
        // With no modal dialog over the window the task is submitted; otherwise the request is
        // dropped after logging the blocking dialog's title, with no retry.
        if (modalDialog == null) {
            submit(new ImportCompoundsTask(this, paths), false);
        } else {
            Log.log(
                "WARNING: Skipping request to import files because libman is blocked by the dialog: "
                        + modalDialog.getTitle());
        }
    }
    
    /**
     * Returns the window.
     */
    public LibManWindow getLibManWindow() {
        return libraryDialog;
    }
    
    /**
     * Returns the same SidebarController that getDocumentState, isVisible, getSidebarState and
     * getInputController hand out.
     */
    public SidebarController getModel() {
        return setState;
    }
    
    /**
     * Returns the single ActionRegistry; getSidebarActions, createItem and getActions return this
     * same object, so its type must satisfy SidebarActionSet, PrefManToolItem and HelpActions.
     */
    public ActionRegistry getActionRegistry() {
        return actions;
    }
    
    public CompoundSetTable getCompoundSetTable() {
        return columns;
    }
    
    public CompoundSetErrorView getCompoundSetErrorView() {
        return listener;
    }
    
    public SetTable getSetTable() {
        return refEditor;
    }
    
    public SidebarPanel getSidebar() {
        return sidebar;
    }
    
    @Override
    public MessagePanel getSidePanel() {
        return state;
    }
    
    // ////////////////////////////////
    // AUTOSAVE
    // ////////////////////////////////
    public DocumentFrame getDocumentFrame() {
        // getDocumentFrame and getPopupMenu both resolve to the existing window through
        // getLibManWindow.
        return getLibManWindow();
    }
    
    public DocumentState getDocumentState() {
        return getModel();
    }
    
    public DocumentFrame getPopupMenu() {
        return getDocumentFrame();
    }
    
    /**
     * Returns the SidebarController as a DocumentState by way of getDocumentState.
     */
    public DocumentState isVisible() {
        return getDocumentState();
    }
    
    // ////////////////////////////////
    // GUESTSIDE INTERFACES
    // ////////////////////////////////
    @Override
    public SidebarState getSidebarState() {
        return getModel();
    }
    
    @Override
    public SidebarActionSet getSidebarActions() {
        return getActionRegistry();
    }
    
    @Override
    public PrefManToolItem createItem() {
        // Returns the existing registry on every call rather than building a new item.
        return getActionRegistry();
    }
    
    @Override
    public HelpActions getActions() {
        return getActionRegistry();
    }
    
    @Override
    public InputController getInputController() {
        return getModel();
    }
    
    @Override
    public ModuleFrame createFrame() {
        // Returns the window built in the constructor; repeated calls give the same instance.
        return getLibManWindow();
    }
    
    @Override
    protected Command findMenuAction(final String id) {
        // Each call builds a new Command for a recognised id; unmatched ids go to the superclass.
        // id must be non-null, since equals is first called on it.
        final Command command;
        
        if (id.equals("new-compoundset-command")) {
            // Raw selection set from the model; it is replaced, not modified, when too small.
            Set comps = setState.getSelectedComponents();
            
            // Example: with one compound selected the new set starts empty; with three selected it
            // starts with those three. The from-selection id below passes the selection whatever
            // its size.
            if (comps.size() < 2) {
                comps = Sets.newHashSet();
            }
            
            command = NewCompoundSetCommand.create(this, comps);
            
        } else if (id.equals("add-smart-compoundset-command")) {
            command = SmartCompoundSetCommand.create(this);
            
        } else if (id.equals("remove-smart-compoundset-command")) {
            // Passes the current compound mode whatever its kind; only the matching action's
            // enabling in ActionRegistry checks for a smart set.
            command = SmartCompoundSetCommand.edit(this, setState.getCompoundMode());
            
        } else if (id.equals("start-rename-compoundset-command")) {
            command = new StartRenameCompoundSetCommand(this, setState.getCompoundMode());
            
        } else if (id.equals("remove-set-command")) {
            // The cast selects the CompoundSet overload of forCompoundSet with a null set, unlike
            // remove-all-command, which passes CompoundSet.ALL.
            command = RemoveCompsAction.forCompoundSet(this, (CompoundSet)null);
            
        } else if (id.equals("switch-to-compound-builder-command")) {
            command = new SendToCompoundBuilderCommand(this, setState.getSelectedComponents());
            
        } else if (id.equals("close-libman-command")) {
            command = new ExitLibManCommand(this);
            
        } else if (id.equals("select-all-compounds")) {
            command = new SelectAllCompoundsCommand(this);
            
        } else if (id.equals("change-columns-command")) {
            // Receives the CompoundSetTable held in columns along with the module.
            command = new ChangeColumnsTask(this, columns);
            
        } else if (id.equals("import-compounds-command")) {
            command = new ImportCompoundsTask(this);
            
        } else if (id.equals("update-refcomps-command")) {
            command = new UpdateRefCompsTask(this);
            
        } else if (id.equals("remove-sel-comps-command")) {
            command = RemoveCompsAction.forComps(this, setState.getSelectedComponents());
            
        } else if (id.equals("export-selection-as-pack-command")) {
            // true is passed for the pack id and false for the files id, the same pairing forAll
            // gets below.
            command = ExportCompoundsTask.forSelection(this, true);
            
        } else if (id.equals("export-selection-as-files-command")) {
            command = ExportCompoundsTask.forSelection(this, false);
            
        } else if (id.equals("show-refeditor-command")) {
            // The only command here built without the module.
            command = new ShowRefEditorCommand();
            
        } else if (id.equals("validate-libdb-command")) {
            command = new ValidateLibrary(this);
            
        } else if (id.equals("restart-libdb-command")) {
            command = new RestartLibrary(this);
            
        } else if (id.equals("break-libdb-command")) {
            command = new SimulateLibraryFailure(this);
            
        } else if (id.equals("fngrprint-pack-command")) {
            command = new FingerprintPack(this);
            
        } else if (id.equals("create-refpack-command")) {
            command = new CreateRefPack(this);
            
        } else if (id.equals("new-compoundset-from-selection-command")) {
            command = NewCompoundSetCommand.create(this, setState.getSelectedComponents());
            
        } else if (id.equals("export-set-as-pack-command")) {
            command = ExportCompoundsTask.forAll(this, true);
            
        } else if (id.equals("export-set-as-files-command")) {
            command = ExportCompoundsTask.forAll(this, false);
            
        } else if (id.equals("remove-command")) {
            // Removes through forSelection, whereas remove-sel-comps-command passes the selected
            // keys explicitly to forComps.
            command = RemoveCompsAction.forSelection(this);
            
        } else if (id.equals("remove-all-command")) {
            command = RemoveCompsAction.forCompoundSet(this, CompoundSet.ALL);
            
        } else {
            command = super.findMenuAction(id);
        }
        
        return command;
    }
}
