/*
 * Shows the compounds of the current compound set in a sortable table and keeps its row selection
 * in step, both ways, with the sidebar controller's selected components. The constructor builds
 * the two popup menus and the drag-and-drop handler, and defers attachListeners until the module
 * is shown; resetTable detaches those listeners and releases the menus before the base reset. A
 * table selection goes through updateCursor to setSelectedComponents, and a "sel_comps" change
 * from the controller rebuilds the selection model, with syncingSelection stopping the echo.
 * Dropped files start an import task, and dragged rows export the selected keys under
 * compoundSetFlavor.
 */
package bratenia.ccma.d.compoundset;

import bratenia.ccma.a.c.window.FrameController;
import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.ui.FileDropHandler;
import bratenia.ccma.a.b.columns.ColumnRowSorter;
import bratenia.ccma.a.b.columns.ColumnVisibilityMenu;
import bratenia.ccma.a.b.columns.CompoundTableModel;
import bratenia.ccma.a.b.columns.ConfigurableTable;
import bratenia.ccma.swing.ListeningAction;
import bratenia.ccma.ui.popup.PopupMenuBase;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.compoundset.store.IndexListener;
import bratenia.ccma.compoundset.store.NoOpIndexListener;
import bratenia.ccma.libman.ActionRegistry;
import bratenia.ccma.libman.LibmanModule;
import bratenia.ccma.d.a.a.compounds.ImportCompoundsTask;
import bratenia.ccma.sidebar2.SidebarController;

import com.google.common.collect.Sets;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import javax.swing.ActionMap;
import javax.swing.DropMode;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Description:
 * Table that shows all of the compounds that exist in a compound set file.
 * User can interact with the table by double clicking, exporting, adding, 
 * selecting, and viewing entries in the table
 */
public final class CompoundSetTable extends ConfigurableTable {
    
    // private Components
    private final PopupMenuBase headerPopupMenu; // ColumnVisibilityMenu
    private final PopupMenuBase rowPopupMenu; // CompoundPopupMenu
    private final LibmanModule libman;
    
    
    // Don't listen to table -> cursor changes if true, during cursor -> table changes
    private boolean syncingSelection = false;
    
    /**
     * Set only by attachListeners, so these four listeners are null until the module has been
     * shown.
     */
    private StateListener compSetListener; // compound set Listener, listens to "sel_comps"
    private ListSelectionListener selectionListener; // listens for selection in table
    private MouseListener doubleClickListener; // double-click listener
    private IndexListener stateListener; // listens to the compound library index
    
    /**
     * Constructor
     * 
     * @param libman
     */
    public CompoundSetTable(LibmanModule libman) {
        super(libman);
        if (libman == null)
            throw new IllegalArgumentException();
        
        this.libman = libman;
        headerPopupMenu = new ColumnVisibilityMenu(this.libman, this);
        rowPopupMenu = new CompoundPopupMenu(this.libman);
        
        // Behavior Setup for JTable
        setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        setDropMode(DropMode.ON);
        // The handler both imports dropped files and builds the drag payload; DropMode.ON above
        // targets drops at rows rather than between them.
        setTransferHandler(new CompoundTransferHandler());
        setFillsViewportHeight(true);
        setDragEnabled(true);
        setRowSelectOnPress(true);
        setOpaque(false);
        
        // Runs once at construction, so it only sees the ancestor input map bindings that exist at
        // this point.
        updateFilter();
        
        // Attach listeners once the module is shown
        libman.runWhenShown(new Runnable(){
            @Override
            public void run() {
                
                attachListeners();
            }});
    }

    @Override
    public void resetTable() {
        
        // Listeners come off first, so no controller, index or mouse event reaches the table while
        // its menus and base state are torn down.
        detachListeners();
        headerPopupMenu.release(); // Column Visibility Menu
        rowPopupMenu.release(); // Compound Popup Menu
        super.resetTable();
    }
    
    @Override
    protected void createModels(FrameController parent) {
        
        // Both casts require the parent to be a LibmanModule; the column model is given the table
        // model it describes.
        CompoundSetTableModel tableSetModel = new CompoundSetTableModel((LibmanModule)parent);
        LrTableColumnModel lrModel = new LrTableColumnModel((LibmanModule)parent, tableSetModel);
        super.setModel(tableSetModel);      // set the table model
        super.setColumnModel(lrModel);      // set the column model
    }
    
    @Override
    protected PopupMenuBase getHeaderPopupMenu() { // return Column Visibility Menu
        
        return headerPopupMenu;
    }
    
    @Override
    protected PopupMenuBase getRowPopupMenu() { // return Compound Popup Menu
        
        return rowPopupMenu;
    }

    @Override
    protected void createRowSorter(FrameController parent) {
        
        // Because the sorter can reorder rows, view and model row indices differ, which is why the
        // listeners below convert between them.
        setRowSorter(new ColumnRowSorter((CompoundTableModel) getModel()));
    }
    
    private void attachListeners() {
        
        // Set State Listener - (StateListener)
        SidebarController model_ = libman.getModel();
        compSetListener = new StateListener() {
            
            @Override
            public void onStateChanged(ObservableState stateModel, String id) {
                
                // Other property ids are ignored, and so are notifications raised while
                // updateCursor is itself pushing the table selection to the controller, so the
                // table does not rebuild a selection it just reported.
                if (id.equals("sel_comps") && !syncingSelection) {  //$NON-NLS-1$
                    Set<CompoundKey> keys = model_.getSelectedComponents();
                    final CompoundSetTableModel model = (CompoundSetTableModel) getModel();
                    final ListSelectionModel smodel = getSelectionModel();
                    // Marking the model as adjusting lets the selection listener skip every
                    // intermediate clear and add, and react only to the final event when adjusting
                    // ends.
                    smodel.setValueIsAdjusting(true);
                    smodel.clearSelection();
                    for (CompoundKey k: keys) {
                        // Keys missing from this table give a negative row and are skipped; e.g. a
                        // key at model row 5 that the sorter shows at view row 2 selects view row
                        // 2.
                        int r = model.rowOf(k);
                        if (r >= 0) {
                            int view = convertRowIndexToView(r);
                            smodel.addSelectionInterval(view, view);
                        }
                    }
                    smodel.setValueIsAdjusting(false);
                }
            }
        };
        model_.addPropertyListener(compSetListener, "sel_comps");  //$NON-NLS-1$
        
        // Set up Listener for list selection change - (ListSelectionListener)
        selectionListener = new ListSelectionListener() {
            
            @Override
            public void valueChanged(ListSelectionEvent e) {
                
                // The selection is pushed to the controller only when the library index is not in
                // scope and the change has finished adjusting.
                if (!CompoundLibrary.getIndex().isInScope() && !e.getValueIsAdjusting()) {
                    updateCursor();
                }
            }
        };
        getSelectionModel().addListSelectionListener(selectionListener);
        
        // inner class override event listener onActiveChanged - (IndexListener)
        stateListener = new NoOpIndexListener() {
            
            @Override
            public void onActiveChanged(boolean active) {
                
                // When the index reports it is no longer active, the current table selection is
                // pushed to the controller.
                if (!active){
                    updateCursor();
                }
            }
        };
        CompoundLibrary.getIndex().addListener(stateListener);

        // primary button double click mouse listener - (MouseListener)
        doubleClickListener = new MouseAdapter() {
            
            @Override
            public void mouseClicked(MouseEvent e) {
                
                if (UiHelper.isPrimaryButtonClick(e)) {
                    ActionRegistry actions_ = libman.getActionRegistry();
                    final ListeningAction add = actions_.addAction;
                    final boolean enabled = add.isEnabled();
                    // This only checks that the click hit a row, not that the row is selected.
                    final boolean selected = rowAtPoint(e.getPoint()) >= 0;
                    // All three must hold: the add action is enabled, the click is on a row, and
                    // it is a double click.
                    if (enabled && selected && e.getClickCount() == 2) {
                        add.fireAction(CompoundSetTable.this);
                    }
                }
            }
        };
        addMouseListener(doubleClickListener);
        
        // Actions - Binds Input Select to Actions and Maps command
        ActionRegistry actions_ = libman.getActionRegistry();
        final ActionMap actionMap = getActionMap();
        final InputMap inputMap = getInputMap(WHEN_FOCUSED);
        // The accelerator is mapped to the action's command name, and the action map links that
        // name back to the action, so the key works while the table has focus.
        inputMap.put(actions_.selectAllAction.getAccelerator(), actions_.selectAllAction.getActionCommand());
        actionMap.put(actions_.selectAllAction.getActionCommand(), actions_.selectAllAction);
        
    }
    
    private void detachListeners() {
        
        // Removes the listeners that were attached in attachListeners()
        libman.getModel().removeListener(compSetListener);
        getSelectionModel().removeListSelectionListener(selectionListener);
        CompoundLibrary.getIndex().removeListener(stateListener);
        removeMouseListener(doubleClickListener);
        
        ActionRegistry actions_ = libman.getActionRegistry();
        final InputMap inputMap = getInputMap(WHEN_FOCUSED);
        // Both halves of the select-all binding are removed, matching the two entries made in
        // attachListeners.
        inputMap.remove(actions_.selectAllAction.getAccelerator());
        
        final ActionMap actionMap = getActionMap();
        actionMap.remove(actions_.selectAllAction.getActionCommand());
    }
    
    private void updateCursor() {
        
        // sets the selected component in the SideBarController
        
        final SidebarController sidebarController_ = libman.getModel();
        final Set<CompoundKey> selectedKeys = Sets.newHashSet();
        final CompoundTableModel model = (CompoundTableModel)getModel();
        // getSelectedRows returns view indices, so each is converted to a model index before
        // looking up its compound key.
        for (int row : getSelectedRows()) {
            selectedKeys.add(model.compoundAt(convertRowIndexToModel(row)));
        }
        
        // The flag is true only for the duration of this call, which is what the "sel_comps"
        // listener checks to ignore its own echo.
        syncingSelection = true;
        sidebarController_.setSelectedComponents(selectedKeys);
        syncingSelection = false;
    }
    
    
    private final void updateFilter(){
        // If the ancestor input map binds the select-all keystroke, pass it up instead
        
        final KeyStroke ctrlA = libman.getActionRegistry().selectAllAction.getAccelerator();
        // Ancestor bindings apply when a child of the table has focus; if one of them uses the
        // select-all keystroke, it is rebound to a different action name.
        final InputMap inputMap = getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        final KeyStroke[] allKeys = inputMap.allKeys();
        // The null check covers an input map that reports no bindings.
        if (allKeys != null){
            boolean contains = false;
            // The loop stops at the first key equal to the select-all accelerator.
            for (int i=0;i<allKeys.length && !contains;i++){
                if (allKeys[i].equals(ctrlA))
                    contains = true;
            }
            if (contains){
                inputMap.put(ctrlA, "pass selectAll up"); //$NON-NLS-1$
            }
        }
    }
    
    
    // imports dropped files and lets the selected compounds be dragged out
    
    private class CompoundTransferHandler extends FileDropHandler {

        @Override
        protected boolean importFiles(final List files) {
            
            // Every element of the dropped list is expected to be a Path; the import is handed to
            // the module as a task, and true is returned without waiting for its outcome.
            final ImportCompoundsTask task = new ImportCompoundsTask(libman, (Path[]) files.toArray(new Path[files.size()]));
            libman.submit(task, false);
            return true;
        }

        @Override
        protected Transferable createTransferable(JComponent comp) {
            
            final Set<CompoundKey> keys = libman.getModel().getSelectedComponents();
            // The payload comes from the controller's selection, which updateCursor keeps in step
            // with the table rows; with nothing selected it returns null, so no drag data is
            // offered.
            return keys.isEmpty() ? null : new CompoundSetTransferable(keys);
        }

        @SuppressWarnings("unused")
        @Override
        public int getSourceActions(JComponent comp) {
            
            // Only copy is offered as a drag source action.
            return DnDConstants.ACTION_COPY;
        }
    }
    
    private static class CompoundSetTransferable implements Transferable {

        private final Set<CompoundKey> compounds;
        
        private CompoundSetTransferable( Set<CompoundKey> compounds ) {
            this.compounds = compounds;
        }
        
        @SuppressWarnings("boxing")
        public Object getTransferData( DataFlavor flavor )
                throws UnsupportedFlavorException {
            
            // Any flavor other than compoundSetFlavor is rejected with UnsupportedFlavorException.
            if (!isDataFlavorSupported(flavor)) {
                throw new UnsupportedFlavorException(flavor);
            } else {
                // Returns the same set instance that was given to the constructor.
                return compounds;
            }
        }
        
        public DataFlavor[] getTransferDataFlavors() {
            
            return new DataFlavor[] {compoundSetFlavor};
        }
        
        public boolean isDataFlavorSupported( DataFlavor flavor ) {
            
            if (flavor.equals(compoundSetFlavor))
                return true;
            return false;
        }
    }
    
    // data flavor for dragging a set of compound keys
    public static final DataFlavor compoundSetFlavor = new DataFlavor(
            "application/x-java-compoundkey-set;class=java.util.Set", null);               //$NON-NLS-1$

}
