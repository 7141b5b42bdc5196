package bratenia.ccma.tableui;

import bratenia.ccma.d.a.actions.compoundset.AddToCompoundSetCommand;
import bratenia.ccma.d.a.actions.compoundset.NewCompoundSetCommand;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.compoundset2.ListCompoundSet;
import bratenia.ccma.libman.ActionRegistry;
import bratenia.ccma.libman.LibmanModule;
import bratenia.ccma.sidebar2.SidebarController;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.ui.compoundset.CompoundSetListener;
import bratenia.ccma.core.ui.compoundset.CompoundSetTable;
import bratenia.ccma.core.ui.compoundset.CompoundSetTableModel;
import bratenia.ccma.ui.popup.PopupMenuBase;
import bratenia.ccma.a.c.window.FrameController;
import bratenia.util.command.SimpleCommand;
import bratenia.util.log.Log;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.util.Set;
import java.util.UUID;

import javax.swing.ActionMap;
import javax.swing.DefaultListSelectionModel;
import javax.swing.DropMode;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

/**
 * Implements the compound set table.
 *
 */
public final class SetTable extends CompoundSetTable {

	private final LibmanModule context;

	private SetContextMenu contextMenu;

	private int pressedRow = -1;

	private CompoundSetListener setPanel;

	private ListSelectionListener selectionListener;

	private StateListener setChangeListener;

	private MouseListener mousePressListener;

	/**
	 * Creates a {@link SetTable} object.
	 * @param context {@link LibmanModule}
	 */
	public SetTable(LibmanModule context) {
		super(context);
		if (context == null) {
			throw new IllegalArgumentException();
		}
		this.context = context;
		contextMenu = new SetContextMenu(context);
		// Permit dropping data onto the table in the form of new compound sets
		setDropMode(DropMode.ON);
		setTransferHandler(new SetTransferHandler());
		setSurrendersFocusOnKeystroke(true);
		replaceSelectAllKey();
		// Model setup and listener installation wait until the module is shown; ALL is added first
		// because configureSingleSelection looks up its row.
		context.runWhenShown(new Runnable() {
			@Override
			public void run() {
				CompoundSetTableModel model = (CompoundSetTableModel)getModel();
				model.addSet(CompoundSet.ALL);
				configureSingleSelection();
				installListeners();
				updateEnabledState();
			}
		});
	}

	@Override
	public void reset() {
		// setPanel is created in bindListeners; reset before that binding would fail here.
		setPanel.stop();
		contextMenu.release();
		removeListeners();
		super.reset();
	}

	/**
	 * Returns the row that was pressed.
	 * @return int row that was pressed
	 */
	int getPressedRow() {
		return pressedRow;
	}

	@Override
	protected void bindModule(FrameController module) {
		setModel(new SetTableModel((LibmanModule)module));
		TableColumn column0 = getColumnModel().getColumn(0);
		column0.setCellEditor(new RowCellEditor());
		column0.setCellRenderer(new DropHighlightRenderer());
		column0.setPreferredWidth(180);
	}

	@Override
	protected void bindListeners(FrameController module) {
		setPanel = new SetWatchingPanel((LibmanModule)module) {
			@Override
			public void onSetsChanged(UUID... uuids) {
				startFades(uuids);
			}
		};
	}

	@Override
	protected PopupMenuBase getRowPopupMenu() {
		return contextMenu;
	}

	/**
	 * Configures the selection model to ensure that only one set is selected at time.
	 */
	private void configureSingleSelection() {
		CompoundSetTableModel model = (CompoundSetTableModel)getModel();
		// The selection can never be cleared or shrunk, so exactly one set stays selected once the
		// ALL row is selected below.
		ListSelectionModel selectionModel = new DefaultListSelectionModel() {
			@Override
			public void clearSelection() {
				// Subvert the clear selection action
			}

			@Override
			public void removeSelectionInterval(int index0, int index1) {
				// Subvert this method as well
			}
		};
		setSelectionModel(selectionModel);
		setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);
		int row = convertRowIndexToView(model.indexOf(CompoundSet.ALL));
		selectionModel.setSelectionInterval(row, row);
	}

	/**
	 * Installs listeners for the table.
	 */
	private void installListeners() {
		// Existing listeners are removed first so repeated installs do not register duplicates.
		removeListeners();

		selectionListener = new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				CompoundSet set = getSelectedSet();
				SidebarController controller = context.getModel();
				if (set == null) {
					set = CompoundSet.ALL;
				}
				controller.setCompoundMode(set);
			}
		};
		getSelectionModel().addListSelectionListener(selectionListener);

		mousePressListener = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// The pressed row is stored for RowCellEditor, which reads it back through
				// getPressedRow() to allow single-press editing.
				pressedRow = rowAtPoint(e.getPoint());
			}
		};
		addMouseListener(mousePressListener);

		setChangeListener = new StateListener() {
			@Override
			public void onStateChanged(ObservableState state, String property) {
				SidebarController module = (SidebarController)state;
				if (property.equals("compoundset")) {
					CompoundSet set = module.getCompoundMode();
					SetTableModel model = (SetTableModel)getModel();
					int row = model.indexOf(set);
					// A set missing from the model falls back to the ALL row so the selection
					// stays valid.
					if (row == -1) {
						Log.log("Warning: table cannot handle active set");
						row = model.indexOf(CompoundSet.ALL);
					}
					row = convertRowIndexToView(row);
					getSelectionModel().setSelectionInterval(row, row);
					scrollRectToVisible(getCellRect(row, 0, false));
				}
				// This runs for both the "compoundset" and "user_input" properties, so edit
				// enablement follows either change.
				updateEnabledState();
			}
		};
		context.getModel().addPropertyListener(setChangeListener, "compoundset");
		context.getModel().addPropertyListener(setChangeListener, "user_input");
		ActionRegistry registry = context.getActionRegistry();
		ActionMap actionMap = getActionMap();
		// The command accelerator is bound at window level so it works wherever focus is in the
		// window.
		InputMap inputMap = getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		inputMap.put(registry.startRenameCompoundSetAction.getAccelerator(),
				registry.startRenameCompoundSetAction.getActionCommand());
		actionMap.put(registry.startRenameCompoundSetAction.getActionCommand(),
				registry.startRenameCompoundSetAction);
	}

	/**
	 * Removes listeners from the table.
	 */
	private void removeListeners() {
		getSelectionModel().removeListSelectionListener(selectionListener);
		removeMouseListener(mousePressListener);
		context.getModel().removeListener(setChangeListener);
		ActionRegistry registry = context.getActionRegistry();
		InputMap inputMap = getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		inputMap.remove(registry.startRenameCompoundSetAction.getAccelerator());
		getActionMap().remove(registry.startRenameCompoundSetAction.getActionCommand());
	}

	/**
	 * Finds and returns the compound set in a selected row.
	 * @return {@link CompoundSet}
	 */
	private CompoundSet getSelectedSet() {
		CompoundSet set = null;
		int row = getSelectedRow();
		// The extra bound check guards against a selection index outside the model while rows are
		// changing.
		if (row >= 0 && row < getModel().getRowCount()) {
			set = (CompoundSet)getValueAt(row, -1);
		}
		return set;
	}

	/**
	 * Updates the enabled state when the user input state changes.
	 */
	private void updateEnabledState() {
		boolean enabled = context.getModel().isUserInputEnabled();
		setEnabled(enabled);
	}

	/**
	 * Prevents the default component definition from overriding the custom select all action keystroke.
	 */
	private final void replaceSelectAllKey() {
		ActionRegistry registry = context.getActionRegistry();
		KeyStroke key = registry.selectAllAction.getAccelerator();
		InputMap inputMap = getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		// The key is only remapped when the table binds it, to an action name with no entry, so
		// the custom select-all accelerator is not handled by the table's own select-all.
		if (inputMap.get(key) != null) {
			inputMap.put(key, "pass select all");
		}
	}

	/**
	 * Implements the drag and drop transfer handler for the set table.
	 */
	private class SetTransferHandler extends TransferHandler {
		/**
		 * Checks if a list of data flavors include compound set data and allows import of
		 * data if a drop occurs on a list compound set or outside the rows.
		 * @return boolean true if transferred data can be imported, false otherwise
		 */
		@Override
		public boolean canImport(TransferSupport support) {
			boolean canImport = false;
			DataFlavor[] flavors = support.getDataFlavors();
			for (DataFlavor flavor : flavors) {
				if (flavor.equals(bratenia.ccma.d.compoundset.CompoundSetTable.compoundSetFlavor)) {
					canImport = true;
					break;
				}
			}
			if (canImport) {
				if (support.isDrop()) {
					JTable.DropLocation location = (JTable.DropLocation)support.getDropLocation();
					int row = location.getRow();
					// A drop on a row is accepted only for list sets; smart sets cannot take added
					// columns.
					if (row >= 0) {
						CompoundSet set = (CompoundSet)getValueAt(row, 0);
						canImport = set instanceof ListCompoundSet;
					} else {
						// Trying to import new compound set
						canImport = true;
					}
				}
			}
			return canImport;
		}

		/**
		 * Imports the dropped data into a new or an existing compound set.
		 */
		@Override
		public boolean importData(TransferSupport support) {
			boolean importSuccessful = false;
			if (canImport(support)) {
				try {
					Transferable t = support.getTransferable();
					Set columns = (Set)t.getTransferData(
							bratenia.ccma.d.compoundset.CompoundSetTable.compoundSetFlavor);
					SimpleCommand importCommand = null;
					JTable.DropLocation dropLocation = (JTable.DropLocation)support.getDropLocation();
					int row = dropLocation.getRow();
					// A drop below the rows creates a new set from the columns.
					if (row < 0) {
						importCommand = NewCompoundSetCommand.create(context, columns);
					} else {
						CompoundSet set = (CompoundSet)getValueAt(row, 0);
						if (set instanceof ListCompoundSet) {
							importCommand = AddToCompoundSetCommand.create(
									context, (ListCompoundSet)set, columns);
						}
					}
					if (importCommand != null) {
						context.submit(importCommand, false);
						importSuccessful = true;
					} else {
						importSuccessful = false;
					}
				} catch (UnsupportedFlavorException e) {
					Log.logException(e);
				} catch (IOException e) {
					Log.logException(e);
				}
			}
			return importSuccessful;
		}
	}
}
