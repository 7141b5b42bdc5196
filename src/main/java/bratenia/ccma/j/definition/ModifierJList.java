/*
 * Shows one spin definition's couplings and splits in a searchable list, and keeps the list's
 * selection and the simulator's selected couplings and splits mirrored in both directions. The
 * definition is fixed by rowIndex (spin system) and columnIndex (definition within it). reloadData
 * rebuilds the rows from the current ValidatedSpinModel and then calls syncSelectionFromModel.
 * User selection changes flow back through syncModelFromSelection, and model selection changes
 * flow in through SelectionEventListener. The shared updating flag stops each direction from
 * retriggering the other. Spin model events for this definition cause a reload, a double-click
 * submits an edit command, and initialize undoes what the constructor attached.
 */
package bratenia.ccma.j.definition;

import bratenia.ccma.desktop.IconLoader;
import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.swing.SearchableList;
import bratenia.ccma.ui.popup.PopupMenuBase;
import bratenia.ccma.spin.SpinModelAdapter;
import bratenia.ccma.spin.SpinModelListener;
import bratenia.ccma.spin.ValidatedSpinModel;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.simulator.SimulatorConstants;
import bratenia.ccma.simulator.SimulatorMessages;
import bratenia.ccma.simulator.SimulatorController;
import bratenia.ccma.j.jmodifier.command.EditJModifierCommand;
import bratenia.ccma.j.coupling.IndexPair;
import bratenia.ccma.j.coupling.Simulator;
import bratenia.util.command.GraphicsThreads;

import com.google.common.collect.Sets;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A list of the splits and couplings of one spin definition.
 * 
 * This is done using a manual model reset rather than bindings. Splits and
 * couplings are held as Integers and IndexPairs so equals/hashcode work when
 * matching them against the selection in the simulation model.
 */
class ModifierJList extends SearchableList
{
    private final SimulatorController owner;
    private final int rowIndex;
    private final int columnIndex;
    private final PopupMenuBase popupMenu4;
    /**
     * True while rows or a selection are being written, so that re-entrant calls to either sync
     * method return at once instead of bouncing between the list and the simulator.
     */
    private boolean updating = false;
    
    // Listeners
    private SpinModelListener selectionListener = new ModifierEventListener();
    private ListSelectionListener listSelectionListener = new ListSelectionHandler();
    private StateListener eventListener = new SelectionEventListener();
    private DoubleClickHandler mouseHandler = new DoubleClickHandler();
    /**
     * Delete with no modifiers; it is bound with WHEN_IN_FOCUSED_WINDOW, so it fires the remove
     * action whenever the enclosing window has focus, not only when this list does.
     */
    private KeyStroke deleteKey = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);

/**
 * Creates the list for one spin definition.
 * @param owner the simulator window
 * @param rowIndex spin system index
 * @param columnIndex spin definition index within the spin system
 */
ModifierJList(SimulatorController owner, int rowIndex, int columnIndex)
{
    // Only negative indices are rejected here; indices beyond the current model are allowed and
    // just produce an empty list in reloadData.
    if (owner == null || rowIndex < 0 || columnIndex < 0) {
        throw new IllegalArgumentException();
    }
    
    this.owner = owner;
    this.rowIndex = rowIndex;
    this.columnIndex = columnIndex;
    this.popupMenu4 = new ModifierPopupMenu(owner);
        
    // Set up for user interaction
    setPopupMenu(popupMenu4);

    // Set up for appearance
    setCellRenderer(new CouplingCellRenderer());
    
    // Populate contents & listeners
    reloadData();
    // Runs after reloadData, so the first fill and selection sync happen before
    // listSelectionListener is attached and push nothing back into the simulator.
    attachListeners();
}

/**
 * Releases the popup menu and detaches all listeners.
 */
public void initialize()
{
    // After this the list no longer reacts to model events, selection changes, mouse clicks or the
    // Delete key.
    popupMenu4.release();
    detachListeners();
}

//====================================================================================================================
/*
 * Add/Remove
 */

private void attachListeners()
{
    final Simulator simulator = owner.getSimulationModel();
    simulator.getListener().addListener(selectionListener);
    addListSelectionListener(listSelectionListener);
    simulator.addPropertyListener(eventListener, "sel_cplings");
    simulator.addPropertyListener(eventListener, "sel_splits");
    
    addMouseListener(mouseHandler);
    
    // The "delete" key links the ActionMap and InputMap entries; detachListeners removes both
    // under the same key and stroke.
    getActionMap().put("delete", owner.getSimulatorActions().removeJModifierAction);
    getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(deleteKey, "delete");
}

private void detachListeners()
{
    final Simulator simulator = owner.getSimulationModel();
    simulator.getListener().removeListener(selectionListener);
    removeListSelectionListener(listSelectionListener);
    simulator.removeListener(eventListener);
    
    removeMouseListener(mouseHandler);
    
    getActionMap().remove("delete");
    getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).remove(deleteKey);
}

//====================================================================================================================
/*
 * Internals
 */

/**
 * Nuke previous content and reset/reselect all content in jList.
 * 
 * Ends with {@link #syncSelectionFromModel}.
 */
private void reloadData()
{
    GraphicsThreads.checkGraphicsThread(true);
    
    // May be null; validSet is then false and the list is emptied.
    final ValidatedSpinModel spinModel = owner.getSimulationModel().getSpinSystem();
    
    // Construct content objects
    final Object[] content;
    // The indices are fixed at construction but the model can shrink later, so they are checked
    // against the current counts on every reload.
    boolean validSet = spinModel != null
                       && rowIndex >= 0
                       && rowIndex < spinModel.getSpinSystemCount()
                       && columnIndex >= 0
                       && columnIndex < spinModel.getSpinDefinitionCount(rowIndex);
    if(validSet) 
    {
        assert spinModel != null;
        int[] coupledIndicies = spinModel.getCoupledSpinIndices(rowIndex, columnIndex);
        int liCouplings = coupledIndicies.length;
        int nSplits = spinModel.getSplitCount(rowIndex, columnIndex);
        // Couplings come first, then splits; for example, definition 2 coupled to 0 and 5 with
        // three splits gives rows {0, 2}, {2, 5}, 0, 1, 2.
        content = new Object[liCouplings + nSplits];
        int c = 0;
        for(int index : coupledIndicies) 
        {
            // IndexPair orders its ends, so equals matches the simulator's selected couplings no
            // matter which end was recorded first; the constructor throws if a coupled index
            // equals columnIndex.
            content[c++] = new IndexPair(columnIndex, index);
        }
        for(int i = 0; i < nSplits; i++) 
        {
            // Autoboxed split index; syncSelectionFromModel matches it by equals against the
            // simulator's Integer split set.
            content[c++] = i;
        }
        assert c == liCouplings + nSplits;
    }
    else 
    {
        content = new Object[0];
    }
    // Replacing the list model clears the selection and fires valueChanged; with updating set,
    // syncModelFromSelection ignores that and does not push an empty selection into the simulator.
    updating = true;
    setListData(content);
    updating = false;
    
    // Ensure selection is right
    syncSelectionFromModel();
}

/**
 * Sets the list selection to mirror the simulation model.
 */
private void syncSelectionFromModel()
{
    GraphicsThreads.checkGraphicsThread(true);
    // Returns during a reload or while syncModelFromSelection is writing to the simulator, when
    // the property event echoes back here.
    if(updating) { return; }
    
    updating = true;
    
    final Simulator simulator = owner.getSimulationModel();
    final Set selectedSplits = simulator.getSelectedSplits();
    final Set selectedCouplings = simulator.getSelectedCouplings();
    ListSelectionModel selection = getSelectionModel();
    ListModel listModel = getModel();
    int size = listModel.getSize();
    
    // Clear selection
    selection.clearSelection();
    
    // Select splits
    for(Iterator i = selectedSplits.iterator(); i.hasNext();) 
    {
        Integer si = (Integer) i.next();
        // Each selected split is compared with every row, so the cost is the number of selected
        // splits times the row count.
        for(int row = 0; row < size; row++) 
        {
            if(listModel.getElementAt(row).equals(si)) 
            {
                selection.addSelectionInterval(row, row);
            }
        }
    }
    
    // Select couplings
    for(Iterator i = selectedCouplings.iterator(); i.hasNext();) 
    {
        // A selected pair that does not include columnIndex matches no row and is skipped.
        IndexPair pair = (IndexPair) i.next();
        
        for(int row = 0; row < size; row++) 
        {
            if(listModel.getElementAt(row).equals(pair)) 
            {
                selection.addSelectionInterval(row, row);
            }
        }
    }
    
    updating = false;
}

/**
 * Ensures model split/coupling selection mirrors the selection in the view.
 */
private void syncModelFromSelection()
{
    GraphicsThreads.checkGraphicsThread(true);
    // Returns when the selection is being changed from the model side, such as the clearSelection
    // and addSelectionInterval calls in syncSelectionFromModel.
    if(updating) { return; }
    
    updating = true;
    
    // Get selection
    Set selectedSplits = Sets.newHashSet();
    Set selectedCouplings = Sets.newHashSet();
    final ListSelectionModel selection = getSelectionModel();
    final ListModel listModel = getModel();
    final int rowCount = listModel.getSize();
    
    for(int row = 0; row < rowCount; row++) 
    {
        if(!selection.isSelectedIndex(row)) 
        {
            continue;
        }
        
        Object element = listModel.getElementAt(row);
        
        if(element instanceof Integer) 
        {
            selectedSplits.add((Integer) element);
        }
        else if(element instanceof IndexPair) 
        {
            selectedCouplings.add((IndexPair) element);
        }
        else 
        {
            // reloadData only builds Integer and IndexPair rows, so any other element type is
            // treated as a broken state.
            throw new IllegalStateException("Bad: " + element.getClass());
        }
    }
    
    // Set selection
    Simulator simulator = owner.getSimulationModel();
    // If these setters fire "sel_cplings" or "sel_splits", the event reaches
    // syncSelectionFromModel while updating is still true and is ignored.
    simulator.setSelectedCouplings(selectedCouplings);
    simulator.setSelectedSplits(selectedSplits);
    
    updating = false;
}

//====================================================================================================================
/*
 * Cell Rendering
 */

/**
 * Renders splits and couplings with an icon and a description.
 */
private final class CouplingCellRenderer extends DefaultListCellRenderer
{
    // Composition
    private final ImageIcon couplingIcon = IconLoader.load("/graphics/icons/simulator/24x24/jcoupling.png");
    private final ImageIcon splitIcon = IconLoader.load("/graphics/icons/simulator/24x24/jsplit.png");
    /**
     * The icons and formatter are created once per renderer and reused for every cell.
     */
    private final NumberFormat formatter = SimulatorConstants.shiftRange.createFormat();
    
    CouplingCellRenderer()
    {
    }
    
    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                                                  boolean cellHasFocus)
    {
        // Construct component
        JLabel component = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        String contentText = null;
        ImageIcon contentIcon = null;
        // The model is read for each cell, so the text reflects current values; a row that no
        // longer fits the model, for example between a model change and the reload, shows
        // "*error*".
        ValidatedSpinModel spinModel = owner.getSimulationModel().getSpinSystem();
        if(spinModel == null) 
        {
            contentText = "*error*";
        }
        else if(value instanceof Integer) 
        {
            int split = (Integer) value;
            
            // Validate
            boolean validSplit = spinModel.isValidSplitIndex(rowIndex, columnIndex, split);
            if(validSplit) 
            {
                // Setup
                final int factor = spinModel.getSplitFactor(rowIndex, columnIndex, split);
                final double value_Hz = spinModel.getSplitJValueHz(rowIndex, columnIndex, split);
                
                // Set data
                contentText = SimulatorMessages.printf(SimulatorMessages.definitionTabSplitText$, factor, formatter.format(value_Hz));
                contentIcon = splitIcon;
            }
            else 
            {
                contentText = "*error*";
            }
        }
        else if(value instanceof IndexPair) 
        {
            IndexPair pair = (IndexPair) value;

            // Validate
            boolean validSelection = pair.isValidAt(spinModel, rowIndex);
            // Pairs built in reloadData always contain columnIndex, so getOther below cannot throw
            // once the pair is valid.
            if(validSelection) 
            {
                // Setup
                final int partner = pair.getOther(columnIndex);
                final int protons = spinModel.getProtons(rowIndex, partner);
                final double cplng_Hz = spinModel.getCoupling(rowIndex, columnIndex, partner);
                
                // Set data
                contentText = SimulatorMessages.printf(SimulatorMessages.definitionTabCouplingText$, partner, protons, formatter.format(cplng_Hz));
                contentIcon = couplingIcon;
            }
            else 
            {
                contentText = "*error*";
            }
        }
        // Covers values that are neither Integer nor IndexPair.
        if(contentText == null) 
        {
            contentText = "*error*";
        }
        
        component.setText(contentText);
        component.setIcon(contentIcon);
        component.setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
        component.setIconTextGap(10);

        return component;
    }
}

//====================================================================================================================
/*
 * Listener Implementations
 */

private final class ModifierEventListener extends SpinModelAdapter
{
    @Override
    public void onCouplingAdded(int i, int da, int db)
    {
        // A coupling concerns this list when either end is this definition within this spin
        // system.
        boolean relevant = i == rowIndex && (da == columnIndex || db == columnIndex);
        if(relevant) 
        {
            reloadData();
        }
    }
    
    @Override
    public void onCouplingChanged(int i, int da, int db)
    {
        boolean relevant = i == rowIndex && (da == columnIndex || db == columnIndex);
        if(relevant) 
        {
            reloadData();
        }
    }
    
    @Override
    public void onCouplingRemoved(int i, int da, int db)
    {
        boolean relevant = i == rowIndex && (da == columnIndex || db == columnIndex);
        if(relevant) 
        {
            reloadData();
        }
    }
    
    @Override
    public void onSplitAdded(int spinIndex, int dIndex, int i) 
    {
        // A split belongs to exactly one definition, so both indices must match.
        boolean relevant = spinIndex == rowIndex && dIndex == columnIndex;
        if(relevant) 
        {
            reloadData();
        }
    }
    
    @Override
    public void onSplitRemoved(int spinIndex, int dIndex, int i) 
    {
        boolean relevant = spinIndex == rowIndex && dIndex == columnIndex;
        if(relevant) 
        {
            reloadData();
        }
    }
    
    @Override
    public void onSplitJValueChanged(int spinIndex, int dIndex, int i) 
    {
        boolean relevant = spinIndex == rowIndex && dIndex == columnIndex;
        if(relevant) 
        {
            reloadData();
        }
    }
    
    @Override
    public void onProtonsChanged(int spinIndex, int index)
    {
        // The rows stay the same, but coupling text shows the partner's proton count, so a repaint
        // refreshes it; this happens for any spin system, not only rowIndex.
        ModifierJList.this.repaint();
    }
}

private class ListSelectionHandler implements ListSelectionListener
{
    @Override
    public void valueChanged(ListSelectionEvent e)
    {
        syncModelFromSelection();
    }
}

private class SelectionEventListener implements StateListener
{
    @Override
    public void onStateChanged(ObservableState state, String selection)
    {
        // Both selection properties lead to the same full resync.
        if("sel_cplings".equals(selection)) 
        {
            syncSelectionFromModel();
        }
        else if("sel_splits".equals(selection)) 
        {
            syncSelectionFromModel();
        }
    }
}

private class DoubleClickHandler extends MouseAdapter
{
    @Override
    public void mouseClicked(MouseEvent event)
    {
        if(event.getClickCount() == 2 && UiHelper.isPrimaryButtonClick(event)) 
        {
            // Double-click on an item
            
            // Get item at click
            int index = locationToIndex(event.getPoint());
            // locationToIndex gives -1 when the list has no rows, so a double-click on an empty
            // list does nothing.
            if(index != -1) 
            {
                // Select
                setSelectedIndex(index);
                
                // Execute action
                EditJModifierCommand action = new EditJModifierCommand(owner);
                owner.submit(action, false);
            }
        }
    }
}

}
