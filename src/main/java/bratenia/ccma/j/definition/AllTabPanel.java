/*
 * Shows one italic label that summarizes the definitions of a single spin system: how many
 * definitions are selected out of the total, plus the summed proton count of the selected ones.
 * The constructor builds the label, computes the first text, then registers listeners. After that,
 * updateText reruns when the simulator reports a "user_input" or "sel_defs" change, or when the
 * spin model reports proton, spin-system or definition changes for the currently selected spin
 * system. dispose must be called to detach both listeners.
 */
package bratenia.ccma.j.definition;

import static bratenia.ccma.simulator.SimulatorMessages.allTabContentEmptyText$;
import static bratenia.ccma.simulator.SimulatorMessages.allTabContentText$;
import static bratenia.ccma.simulator.SimulatorMessages.plural;
import static bratenia.ccma.simulator.SimulatorMessages.printf;
import static bratenia.ccma.simulator.SimulatorMessages.singular;

import bratenia.ccma.spin.SpinModelAdapter;
import bratenia.ccma.spin.SpinModelListener;
import bratenia.ccma.spin.ValidatedSpinModel;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.simulator.SimulatorController;
import bratenia.ccma.j.coupling.Simulator;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JPanel;

final class AllTabPanel extends JPanel {

	private final SimulatorController context;
	private final int tabIndex;
	/**
	 * The label reports a preferred width of zero, so long text can never widen the panel; the
	 * horizontal fill in buildLayout gives it whatever width the panel has.
	 */
	private JLabel contentLabel = new JLabel() {
		@Override
		public Dimension getPreferredSize() {
			Dimension size = super.getPreferredSize();
			size.width = 0;
			return size;
		}
	};

	private final StateListener inputListener = new AllTabSelectionListener();
	private final SpinModelListener modelListener = new AllTabModelListener();

	/**
	 * index is the spin system this panel summarizes and is fixed for its lifetime; a negative
	 * index or a null context throws IllegalArgumentException.
	 */
	public AllTabPanel(SimulatorController context, int index) {
		if (index < 0 || context == null) {
			throw new IllegalArgumentException();
		}
		this.context = context;
		this.tabIndex = index;

		buildLayout();
		updateText();
		addListeners();
	}

	public void dispose() {
		removeListeners();
	}

	private void addListeners() {
		// Clears any earlier registration first, so a repeated call does not register the
		// listeners twice.
		removeListeners();
		Simulator simulator = context.getSimulationModel();
		simulator.addPropertyListener(inputListener, "user_input");
		simulator.addPropertyListener(inputListener, "spinsys");
		simulator.addPropertyListener(inputListener, "sel_defs");
		simulator.getListener().addListener(modelListener);
	}

	private void removeListeners() {
		context.getSimulationModel().removeListener(inputListener);
		context.getSimulationModel().getListener().removeListener(modelListener);
	}

	private final void buildLayout() {
		setLayout(new GridBagLayout());
		GridBagConstraints l = new GridBagConstraints();

		Font f = contentLabel.getFont().deriveFont(Font.ITALIC);
		contentLabel.setFont(f);

		l.fill = GridBagConstraints.HORIZONTAL;
		l.weightx = 1.0;
		l.weighty = 1.0;
		l.insets = new Insets(10, 10, 10, 10);
		l.anchor = GridBagConstraints.NORTHEAST;
		add(contentLabel, l);

		setOpaque(false);
	}

	private void updateText() {
		Simulator simulator = context.getSimulationModel();
		ValidatedSpinModel spinModel = simulator.getSpinSystem();
		Set<Integer> selectedDef = simulator.getSelectedDefs();
		// Text is shown only while a model exists and tabIndex is still a valid spin system;
		// otherwise the label is blanked, for example after that system was removed.
		boolean updateText = spinModel != null && tabIndex < spinModel.getSpinSystemCount() && tabIndex != -1;
		if (updateText) {
			int protons = 0;
			assert spinModel != null;
			int definitionCount = spinModel.getSpinDefinitionCount(tabIndex);

			if (0 == definitionCount) {
				contentLabel.setText(allTabContentEmptyText$);
			} else {
				// Sums protons only for selected indices that exist in this system; for example,
				// selection {0, 2} with 1 and 2 protons gives protons = 3.
				for (int spinIndex : selectedDef) {
					if (spinIndex < definitionCount) {
						protons += spinModel.getProtons(tabIndex, spinIndex);
					}
				}

				String text;
				// A total of exactly one proton uses the singular message, which gets no proton
				// argument; every other total, including 0, uses the plural message with the total
				// as its third argument.
				if (protons == 1) {
					text = printf(singular(allTabContentText$), selectedDef.size(), definitionCount);
				} else {
					text = printf(plural(allTabContentText$), selectedDef.size(), definitionCount, protons);
				}

				contentLabel.setText(text);
			}
		} else {
			contentLabel.setText("");
		}
	}

	private class AllTabSelectionListener implements StateListener {

		@Override
		public void onStateChanged(ObservableState state, String property) {
			if ("user_input".equals(property)) {
				updateText();
			} else if ("sel_defs".equals(property)) {
				updateText();
			}
		}

	}

	private class AllTabModelListener extends SpinModelAdapter {

		@Override
		public void onProtonsChanged(int spinIndex, int defIndex) {
			// Events are compared against the simulator's selected spin system, not against
			// tabIndex.
			if (context.getSimulationModel().getSelectedSpin() == spinIndex) {
				updateText();
			}
		}

		@Override
		public void onSpinSystemInserted(int spinIndex) {
			if (context.getSimulationModel().getSelectedSpin() == spinIndex) {
				updateText();
			}
		}

		@Override
		public void onSpinSystemRemoved(int spinIndex) {
			if (context.getSimulationModel().getSelectedSpin() == spinIndex) {
				updateText();
			}
		}

		@Override
		public void onSpinDefinitionInserted(int spinIndex, int defIndex) {
			if (context.getSimulationModel().getSelectedSpin() == spinIndex) {
				updateText();
			}
		}

		@Override
		public void onSpinDefinitionRemoved(int spinIndex, int defIndex) {
			if (context.getSimulationModel().getSelectedSpin() == spinIndex) {
				updateText();
			}
		}

	}

}
