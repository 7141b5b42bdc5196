/*
 * Shows one check box per table column, ticked for the columns that are visible now, and returns
 * the ticked columns as a list of ColumnSpec when OK is pressed. createContent builds the boxes
 * and records the starting selection. An item listener then keeps selectedBoxes in step with the
 * user's clicks, and validateSelection disables OK and shows an error while nothing is ticked.
 * boxToColumn maps each box back to its column so handleButton can build the result. The listener
 * is added once the boxes exist and removed in cleanup.
 */
package bratenia.ccma.a.b.columns;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.buttondialog.ButtonDialog;
import bratenia.ccma.ui.swing.StatusLabel;
import bratenia.ccma.a.c.window.FrameController;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Dialog for choosing which columns of a table are visible.
 *
 */
public class ColumnChooserDialog extends ButtonDialog {
    /** The table to be managed */
    private ConfigurableTable table;
    
    /** Holds all checkboxes in the dialog */
    private JCheckBox[] checkBoxes;
    
    /** Holds all selected checkboxes */
    private ArrayList selectedBoxes;
    
    /** Maps checkboxes to column */
    private Map boxToColumn;
    
    /** Listener associated with the checkboxes */
    private ItemListener selectionListener;
        
    /**
     * Builds out a column chooser dialog.
     *
     * @param aFrameController the controller used to spawn dialogs
     * @param aTable the table whose columns are chosen
     * 
     * @throws IllegalArgumentException if either argument is {@code null}
     */
    public ColumnChooserDialog(final FrameController aFrameController, final ConfigurableTable aTable) {
            super();
            if (aFrameController == null || aTable == null) {
                    throw new IllegalArgumentException("received null argument");
            }
            
            // createContent reads or fills all three of these fields, so they must be assigned
            // before anything calls it.
            table = aTable;
            selectedBoxes = Lists.newArrayList();
            boxToColumn = Maps.newHashMap();
            final JFrame frame = aFrameController.createFrame();
            initializeDialog2(frame, true);
            setTitle2(CommonMessages.columnChooserDialogTitle$);
            // Must come after the content is built: it loops over checkBoxes, which only
            // createContent assigns, so it throws if the boxes do not exist yet.
            addSelectionListener();
    }
    
    @Override
    protected void cleanup() {
    	// Relies on checkBoxes still holding the same boxes the listener was added to.
    	removeSelectionListener();
    	super.cleanup();
    }
    
    private void addSelectionListener() {
    	selectionListener = new ItemListener() {
			
			@Override
			public void itemStateChanged(final ItemEvent aE) {
				final JCheckBox target = (JCheckBox)aE.getSource();
				if (aE.getStateChange() == ItemEvent.DESELECTED) {
					selectedBoxes.remove(target);
				} else if (aE.getStateChange() == ItemEvent.SELECTED) {
					// The contains check keeps each box in the list at most once. The list follows
					// the order in which boxes became ticked: with A and C ticked at the start,
					// ticking B gives A, C, B, and the OK result lists the columns in that order.
					if (!selectedBoxes.contains(target)) {
						selectedBoxes.add(target);
					}
				}
				
				// Runs after every change, so OK is disabled as soon as the last box is unticked.
				validateSelection();
			}
			
		};
		
		for (final JCheckBox checkBox : checkBoxes) {
			checkBox.addItemListener(selectionListener);
		}
    }
    
    private void removeSelectionListener() {
       	for (final JCheckBox checkBox : checkBoxes) {
    		checkBox.removeItemListener(selectionListener);
    	}
    }
    
    @Override
    protected JComponent createContent() {
    	final ColumnSpec[] columns = table.getAllIdentifiers();
    	final ColumnSpec[] visibleColumns = table.getVisibleIdentifiers();
    	checkBoxes = new JCheckBox[columns.length];
    	int i = 0;
        
        final JPanel result = new JPanel();
        // Zero rows means any number of rows; boxes fill two columns left to right, with a 20 px
        // horizontal gap and a 3 px vertical gap.
        result.setLayout(new GridLayout(0,2,20,3));
                
        // 10 px padding on the top, left and right, and none at the bottom.
        result.setBorder(BorderFactory.createEmptyBorder(
                10,
                10,
                0,
                10));
        
        JCheckBox box;
        boolean isSelected;
    	for (final ColumnSpec column : columns) {
			box = new JCheckBox(column.getHeader(true));
			// Labels include units, and the starting selection is added in column order.
			isSelected = containsColumn(column, visibleColumns);
			box.setSelected(isSelected);
			checkBoxes[i++] = box;
			if (isSelected) {
				selectedBoxes.add(box);
			}
			
			boxToColumn.put(box, column);
			result.add(box);
		}
        
        return result;
    }
    
    private boolean containsColumn(final ColumnSpec aColumn, final ColumnSpec[] aColumns) {
    	boolean result = false;

    	for (final ColumnSpec column : aColumns) {
    		// Compares by identity, so a visible column counts only if it is the very same object
    		// as in getAllIdentifiers; enum constants meet this.
    		if (column == aColumn) {
    			result = true;
    			break;
    		}
    	}
    	
    	return result;
    	
    }
    
    /**
     * Shows an error and disables the OK button while no column is selected.
     */
    private void validateSelection() {
        final boolean isSelected = selectedBoxes.size() > 0;
        if (isSelected) {
            getHeaderLabel().clear();
        } else {
            getHeaderLabel().setMessage(CommonMessages.columnChooserDialogErrorText$, StatusLabel.Severity.ERR);
        }
        getOkButton().setEnabled(isSelected);
    }
    
    @Override
    protected void handleButton(final AbstractButton aB) {
        // OK turns the ticked boxes into their columns, keeping the tick order, and stores them as
        // the dialog's value; any other button closes with true and sets no value.
        if (aB == getOkButton()) {
            final ArrayList list = Lists.newArrayList();
            for (final JCheckBox checkBox : (ArrayList<JCheckBox>)selectedBoxes) {
            	list.add((ColumnSpec)boxToColumn.get(checkBox));
            }
            
            setValue(list);
            close(false);
        } else {
            close(true);
        }
    }
}
