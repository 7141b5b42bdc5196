/*
 * Lets the user pick a spin system from a combo box whose items are spin-system indices, and shows
 * the spin count of the selected system in a read-only field. Simulator property changes and spin
 * model events call refresh. refresh rebuilds the items when they are stale, syncs the selection
 * and text, and hides the whole panel unless the model has more than one spin system. The updating
 * flag marks these programmatic changes, so the combo's action listener turns only real user
 * choices into a SelectSpinSystemCommand on the task runner. Listeners are attached in the
 * constructor and detached by dispose.
 */
package bratenia.ccma.j.definition;

import static bratenia.ccma.simulator.SimulatorMessages.printf;
import static bratenia.ccma.simulator.SimulatorMessages.spinSystemPanelNumSpinsLabelText$;
import static bratenia.ccma.simulator.SimulatorMessages.spinSystemPanelSpinSystemLabelText$;

import bratenia.ccma.desktop.IconLoader;
import bratenia.ccma.swing.LabelCellRenderer;
import bratenia.ccma.swing.SearchComboBox;
import bratenia.ccma.field.range.StringField;
import bratenia.ccma.spin.SpinModelAdapter;
import bratenia.ccma.spin.SpinModelListener;
import bratenia.ccma.spin.ValidatedSpinModel;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.simulator.SimulatorController;
import bratenia.ccma.j.commands.edit.SelectSpinSystemCommand;
import bratenia.ccma.j.coupling.Simulator;
import bratenia.ccma.j.coupling.SimulatorListener;
import bratenia.util.Platform;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

final class SpinSystemPanel extends JPanel {

	private final SimulatorController context;
	private SearchComboBox spinSystemCombo;
	private StringField numSpinsLabel;

	private final StateListener simulationListener;
	private final SpinModelListener modelListener;
	private final ActionListener comboActionListener;

	/**
	 * True only while refresh rewrites the combo; action events fired by removeAllItems, addItem
	 * or setSelectedItem in that window are ignored instead of issuing selection commands.
	 */
	private boolean updating;

	/**
	 * A null context throws IllegalArgumentException. buildView must run before addListeners,
	 * because removeListeners touches spinSystemCombo.
	 */
	public SpinSystemPanel(SimulatorController context) {
		super(new GridBagLayout());
		if (context == null) {
			throw new IllegalArgumentException();
		}
		updating = false;

		this.context = context;

		buildView();
		simulationListener = new SpinSystemSelectionListener();
		modelListener = new SpinSystemModelListener();
		comboActionListener = new SpinSystemActionListener();

		addListeners();
	}

	private void buildView() {
		JPanel p = new JPanel(new GridBagLayout());
		GridBagConstraints g = new GridBagConstraints();

		spinSystemCombo = new SearchComboBox();
		spinSystemCombo.setRenderer(new SpinSystemRenderer());

		numSpinsLabel = new StringField();
		numSpinsLabel.setHorizontalAlignment(SwingConstants.CENTER);
		numSpinsLabel.setEditable(false);
		numSpinsLabel.setFocusable(false);

		// The combo keeps its natural width with a 5-pixel gap on its right, and the spin-count
		// field takes all remaining width.
		g.insets = new Insets(0, 0, 0, 5);
		p.add(spinSystemCombo, g);

		g.insets = new Insets(0, 0, 0, 0);
		g.weightx = 1.0;
		g.fill = GridBagConstraints.HORIZONTAL;
		p.add(numSpinsLabel, g);

		p.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));

		GridBagConstraints c = new GridBagConstraints();
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		add(p, c);
	}

	private void addListeners() {
		removeListeners();
		Simulator simulator = context.getSimulationModel();
		SimulatorListener listeners = simulator.getListener();
		simulator.addPropertyListener(simulationListener, "sim");
		simulator.addPropertyListener(simulationListener, "spinsys");
		simulator.addPropertyListener(simulationListener, "user_input");
		listeners.addListener(modelListener);

		spinSystemCombo.addActionListener(comboActionListener);
	}

	private void removeListeners() {
		Simulator simulator = context.getSimulationModel();
		SimulatorListener listeners = simulator.getListener();
		simulator.removeListener(simulationListener);
		listeners.removeListener(modelListener);
		spinSystemCombo.removeActionListener(comboActionListener);
	}

	public void dispose() {
		removeListeners();
	}

	private void refresh() {
		Simulator simulator = context.getSimulationModel();
		ValidatedSpinModel spinModel = simulator.getSpinSystem();
		// The combo is enabled only when user input is allowed and a model exists, so the null
		// placeholder can never be chosen by the user.
		boolean enable = simulator.isUserInputEnabled() && spinModel != null;
		int spinIndex = simulator.getSelectedSpin();

		updating = true;

		rebuildItems();
		spinSystemCombo.setEnabled(enable);

		if (spinModel != null && spinIndex != -1) {
			int spinCount = spinModel.getSpinCount(spinIndex);
			String text = printf(spinSystemPanelNumSpinsLabelText$, spinCount);
			numSpinsLabel.setStringValue(text);
			// Items are Integer objects, so the index is boxed for setSelectedItem to find a
			// matching item.
			Integer k = spinIndex;
			spinSystemCombo.setSelectedItem(k);
		} else {
			numSpinsLabel.setStringValue("");
		}
		// Visibility example: no model or 1 spin system hides the panel, while 3 spin systems show
		// it.
		if (spinModel != null) {
			if (spinModel.getSpinSystemCount() > 1) {
				setVisible(true);
			} else {
				setVisible(false);
			}
		} else {
			setVisible(false);
		}

		updating = false;
	}

	/**
	 * Update the combo box when the model changes
	 */
	private void rebuildItems() {
		Simulator simulator = context.getSimulationModel();
		ValidatedSpinModel spinModel = simulator.getSpinSystem();

		// Must be called from refresh, where updating is set, so the item changes below do not
		// trigger commands.
		assert updating;

		// Check the pre-conditions - if they are all okay, then we don't rebuild the list
		boolean rebuild = false;
		// Items are reused when they already match: a model with 3 systems and 3 items is left
		// alone. A missing model always rebuilds to a single null placeholder.
		int count = spinSystemCombo.getItemCount();
		if (spinModel == null) {
			rebuild = true;
		} else {
			int spinSystemCount = spinModel.getSpinSystemCount();
			if (spinSystemCount != count) {
				rebuild = true;
			} else if (spinSystemCount == 1) {
				// A single null item is the placeholder for no spin model
				Object item = spinSystemCombo.getItemAt(0);
				// Without this check, a placeholder list would match a newly loaded one-system
				// model by count; for example, [null] becomes [0] here.
				if (item == null) {
					rebuild = true;
				}
			}
		}
		// If the pre-conditions fail, do a rebuild
		if (rebuild) {
			spinSystemCombo.removeAllItems();
			if (spinModel == null) {
				spinSystemCombo.addItem((Integer)null);
			} else {
				int spinSystemCount = spinModel.getSpinSystemCount();
				for (int i = 0; i < spinSystemCount; i++) {
					spinSystemCombo.addItem(i);
				}
			}
		}
	}

	private class SpinSystemSelectionListener implements StateListener {

		@Override
		public void onStateChanged(ObservableState state, String property) {

			// All three properties trigger the same full refresh.
			if ("sim".equals(property)) {
				refresh();
			} else if ("spinsys".equals(property)) {
				refresh();
			} else if ("user_input".equals(property)) {
				refresh();
			}
		}
	}

	private class SpinSystemModelListener extends SpinModelAdapter {
		@Override
		public void onProtonsChanged(int spinIndex, int defIndex) {
			// Proton and definition events only change the spin count of the selected system, so
			// they refresh only when they concern that system. Spin-system inserts and removals
			// always refresh, since the item count changes.
			if (context.getSimulationModel().getSelectedSpin() == spinIndex) {
				refresh();
			}
		}
		@Override
		public void onSpinSystemInserted(int spinIndex) {
			refresh();
		}

		@Override
		public void onSpinSystemRemoved(int spinIndex) {
			refresh();
		}

		@Override
		public void onSpinDefinitionInserted(int spinIndex, int defIndex) {
			if (context.getSimulationModel().getSelectedSpin() == spinIndex) {
				refresh();
			}
		}

		@Override
		public void onSpinDefinitionRemoved(int spinIndex, int defIndex) {
			if (context.getSimulationModel().getSelectedSpin() == spinIndex) {
				refresh();
			}
		}
	}

	private class SpinSystemActionListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			// Programmatic updates are filtered out by updating. A real selection always has a
			// model, because the combo is disabled without one, so the selected item is a real
			// index.
			if (e.getSource() == spinSystemCombo && !updating) {
				Integer spinIndex = (Integer)spinSystemCombo.getSelectedItem();
				assert spinIndex != null;
				// Process the user selection
				SelectSpinSystemCommand command = new SelectSpinSystemCommand(context, spinIndex);
				context.getTaskRunner().execute(command);
			}
		}
	}

	/**
	 * Renders each spin system index with its label and a spin system icon; any other value is
	 * shown blank.
	 */
	private class SpinSystemRenderer extends LabelCellRenderer {

		private final Icon spinSystemIcon = IconLoader.loadIcon("/graphics/icons/simulator/16x16/spinsys.png");
		private final Border selectedBorder = BorderFactory.createEmptyBorder(0, 5, 0, 3);
		private final Border plainBorder = BorderFactory.createEmptyBorder(2, 5, 2, 0);

		public SpinSystemRenderer() {
			setOpaque(true);
		}

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index,
					boolean isSelected, boolean cellHasFocus) {


			String text;
			Icon icon;
			// A non-negative Integer is rendered with the formatted label and the spin-system
			// icon; the null placeholder, a negative value or anything else renders blank.
			if (value instanceof Integer) {
				Integer spinIndex = (Integer)value;
				if (spinIndex >= 0) {
					text = printf(spinSystemPanelSpinSystemLabelText$, spinIndex.toString());
					icon = spinSystemIcon;
				} else {
					text = "";
					icon = null;
				}
			} else {
				text = "";
				icon = null;
			}

			// The computed text, not the raw value, is passed to the superclass, which supplies
			// colours and the label component.
			Component c = super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);

			if (c instanceof JLabel) {
				JLabel label = (JLabel)c;
				label.setIcon(icon);
				// Index -1 is the combo box's own display area. On Windows and Mac it uses a
				// border with no vertical padding, while list rows get 2 pixels above and below.
				if (index == -1 && (Platform.isWindows() || Platform.isMac())) {
					// Adjust insets for combo box back to default insets
					label.setBorder(selectedBorder);
				} else {
					label.setBorder(plainBorder);
				}
			}

			return c;
		}
	}


}
