/*
 * Dialog that asks where the selected spin definitions of the selected spin system should go: to
 * another existing system chosen in a search combo box, or kept through the second radio button,
 * optionally together with the definitions coupled to them. createContent fills and lays out the
 * controls from the simulation model. updateState uses selectSpins to count the definitions
 * involved and any coupled ones left behind, and shows the result in the header. On OK,
 * handleButton stores an int array as the dialog value: the target system index or -1, then the
 * sorted definition indexes. Cancel stores null.
 */
package bratenia.ccma.simulator.dialog;

import static bratenia.ccma.simulator.SimulatorMessages.*;

import bratenia.ccma.buttondialog.ButtonDialog;
import bratenia.ccma.j.coupling.Simulator;
import bratenia.ccma.simulator.SimulatorController;
import bratenia.ccma.spin.ValidatedSpinModel;
import bratenia.ccma.swing.ExclusiveButtonGroup;
import bratenia.ccma.swing.LabelProvider;
import bratenia.ccma.swing.SearchComboBox;
import bratenia.ccma.ui.swing.StatusLabel;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public final class ReassignSpinDefDialog extends ButtonDialog
{
	/**
	 * Only NONE and ALL decide what OK moves; DIRECT is used only in updateState to count the
	 * coupled definitions left behind.
	 */
	private enum CouplingMode
	{
		NONE, DIRECT, ALL
	}

	private final SimulatorController simulator;
	private final JLabel mainLabel = new JLabel();
	private final JLabel newDefLabel = new JLabel();
	private final JRadioButton newDefRadio = new JRadioButton();
	private final JRadioButton keepRadio = new JRadioButton();
	/**
	 * Every control change calls updateState, which refreshes the enablement and
	 * header message.
	 */
	ExclusiveButtonGroup buttonGroup = new ExclusiveButtonGroup();
	private final SearchComboBox newDefCombo = new SearchComboBox();
	private final JCheckBox coupledCheck = new JCheckBox();
	/**
	 * One listener is shared by all three sources, so removeListeners detaches exactly what
	 * addListeners attached.
	 */
	private ActionListener listener;

	public ReassignSpinDefDialog(SimulatorController simulator)
	{
		Preconditions.checkNotNull(simulator);

		this.simulator = simulator;
		initializeDialog2(simulator.getSimulatorFrame(), true);

		setTitle2(reassignSpinDefDlgTitle$);

		addListeners();
		// Runs after the listeners are attached, so the header message reflects the controls'
		// initial state.
		updateState();
	}

	@Override
	public void cleanup()
	{
		// Detaches from the controls before the base cleanup, so no further control event reaches
		// updateState.
		removeListeners();

		super.cleanup();
	}

	private void addListeners()
	{
		listener = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				updateState();
			}
		};

		buttonGroup.addActionListener(listener);
		newDefCombo.addActionListener(listener);
		coupledCheck.addActionListener(listener);
	}

	private void removeListeners()
	{
		buttonGroup.removeActionListener(listener);
		newDefCombo.removeActionListener(listener);
		coupledCheck.removeActionListener(listener);
	}

	@Override
	protected JComponent createContent()
	{
		Simulator model = simulator.getSimulationModel();
		ValidatedSpinModel spinModel = model.getSpinSystem();
		int spinIndex = model.getSelectedSpin();

		// The plural form is chosen unless exactly one definition is selected; the selected spin
		// system index fills the message.
		mainLabel.setText(printf(pluralize(reassignSpinDefDlgMainText$, model.getSelectedDefs().size() != 1),
								 spinIndex));
		newDefLabel.setText(reassignSpinDefDlgNewDefText$);

		buttonGroup.add(newDefRadio);
		buttonGroup.add(keepRadio);

		int spinCount = spinModel.getSpinSystemCount();
		if (spinCount <= 1)
		{
			// only one spin system, so disable the "new spin system" radio
			// and keep the spin system.
			newDefRadio.setEnabled(false);
			keepRadio.setSelected(true);
		}
		else
		{
			// more than one spin system, so select that radio button.
			newDefRadio.setSelected(true);
		}

		// ensure the combo box is not empty when there is only one spin system:
		if (spinCount <= 1)
		{
			// With a single system at index 0 that is also the selected one, the loop below adds
			// nothing, so this entry keeps the combo box from being empty for the casts in
			// updateState and handleButton.
			newDefCombo.addItem(new SpinSystemOption(0));
		}

		// Example: with systems 0 to 3 and system 1 selected, the options are 0, 2 and 3.
		for (int systemIndex = 0; systemIndex < spinCount; systemIndex++)
		{
			// never show the current spin system as an option for reassignment.
			if (systemIndex != spinIndex)
			{
				SpinSystemOption option = new SpinSystemOption(systemIndex);
				newDefCombo.addItem(option);
			}
		}

		coupledCheck.setText(reassignSpinDefDlgCoupledText$);
		// Checked by default, so OK moves the whole coupled group (ALL mode) unless the user
		// unchecks it.
		coupledCheck.setSelected(true);

		// new spin system panel
		JPanel newPanel = new JPanel(new BorderLayout());

		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.X_AXIS));

		// show search combobox at its preferred size.
		newDefCombo.setMaximumSize(newDefCombo.getPreferredSize());

		topPanel.add(newDefRadio);
		topPanel.add(newDefCombo);
		topPanel.add(Box.createHorizontalGlue());
		topPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 10, 0));
		
		JPanel bottomPanel = new JPanel();
		bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.X_AXIS));
		bottomPanel.add(keepRadio);
		bottomPanel.add(newDefLabel);

		newPanel.add(topPanel, BorderLayout.NORTH);
		newPanel.add(bottomPanel, BorderLayout.SOUTH);

		JPanel centralPanel = new JPanel(new BorderLayout());
		mainLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 15, 10));
		centralPanel.add(mainLabel, BorderLayout.NORTH);

		// A GridBagLayout with one child and default constraints keeps the radio panel at its
		// preferred size and centred in the free space.
		JPanel groupPanel = new JPanel(new GridBagLayout());
		groupPanel.add(newPanel);
		centralPanel.add(groupPanel, BorderLayout.CENTER);

		coupledCheck.setBorder(BorderFactory.createEmptyBorder(15, 20, 10, 10));
		centralPanel.add(coupledCheck, BorderLayout.SOUTH);

		centralPanel.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 20));
		return centralPanel;
	}

	@Override
	protected void handleButton(AbstractButton button)
	{
		super.handleButton(button);

		if (button == getCancelButton())
		{
			// A null value marks cancellation and distinguishes it from the array set on OK.
			setValue(null);
			close(true);
		}
		else
		{
			// Uses the same mode choice as the OK message in updateState, so the definitions moved
			// match the count shown.
			SortedSet targets = selectSpins(coupledCheck.isSelected() ? CouplingMode.ALL : CouplingMode.NONE);
			// -1 marks that the keep radio was chosen rather than a target system.
			int newSystem = newDefRadio.isSelected() ?
					((SpinSystemOption) newDefCombo.getSelectedItem()).systemIndex : -1;
			// Slot 0 holds the target, then the definitions in ascending order; for example,
			// target 2 with definitions {1,4,5} gives [2, 1, 4, 5].
			int[] results = new int[targets.size() + 1];

			results[0] = newSystem;
			int cursor = 1;
			for (Iterator it = targets.iterator(); it.hasNext();)
			{
				int systemIndex = ((Integer) it.next()).intValue();
				results[cursor++] = systemIndex;
			}
			setValue(results);
			close(false);
		}
	}

	private void updateState()
	{
		ValidatedSpinModel spinModel = simulator.getSimulationModel().getSpinSystem();

		// The combo box is usable only while the radio that picks an existing system is selected.
		newDefCombo.setEnabled(newDefRadio.isSelected());

		// With the box unchecked, this counts the directly coupled definitions that would be left
		// behind. For example, selection {1,4} with direct partners 2 and 6 gives 4 - 2 = 2. With
		// the box checked the whole group moves, so nothing is left behind.
		int count = coupledCheck.isSelected() ? 0 :
				selectSpins(CouplingMode.DIRECT).size() - selectSpins(CouplingMode.NONE).size();

		if (count > 0)
		{
			if (count == 1)
			{
				getHeaderLabel().setMessage(pluralize(reassignSpinDefDlgBrokenCouplngsMsg$, false),
											StatusLabel.Severity.WARN);
			}
			else
			{
				getHeaderLabel().setMessage(printf(pluralize(reassignSpinDefDlgBrokenCouplngsMsg$, true), count),
											StatusLabel.Severity.WARN);
			}
		}
		else
		{
			// count is the number of definitions OK would move, and id is the target system, or
			// the system count when the keep radio is selected.
			count = selectSpins(coupledCheck.isSelected() ? CouplingMode.ALL : CouplingMode.NONE).size();
			int id = newDefRadio.isSelected() ?
					((SpinSystemOption) newDefCombo.getSelectedItem()).systemIndex : spinModel.getSpinSystemCount();

			// The singular message takes only the id; the plural one takes the count first.
			if (count == 1)
			{
				getHeaderLabel().setMessage(printf(pluralize(reassignSpinDefDlgOkProceedMsg$, false),
												   id), StatusLabel.Severity.OK);
			}
			else
			{
				getHeaderLabel().setMessage(printf(pluralize(reassignSpinDefDlgOkProceedMsg$, true),
												   count, id), StatusLabel.Severity.OK);
			}
		}
	}

	/**
	 * Returns the indexes of the selected spin definitions, extended by the
	 * definitions coupled to them.
	 * 
	 * @param mode {@code NONE} to add no coupled definitions, {@code DIRECT}
	 * to add the directly coupled definitions, {@code ALL} to add the
	 * definitions coupled recursively.
	 * 
	 * @return A sorted set of spin definition indexes.
	 */
	private SortedSet selectSpins(CouplingMode mode)
	{
		Simulator model = simulator.getSimulationModel();
		int spinIndex = model.getSelectedSpin();

		assert spinIndex >= 0;

		SortedSet result = Sets.newTreeSet(model.getSelectedDefs());

		assert !result.isEmpty();

		if (mode != CouplingMode.NONE)
		{
			ValidatedSpinModel spinModel = model.getSpinSystem();

			assert spinModel != null;

			/*
			 * Keep adding coupled spin definitions's indexes until there are no
			 * changes.
			 */
			for (int startSize = -1; startSize != result.size();)
			{
				startSize = result.size();

				// Partners are gathered in a separate set, because adding to result while
				// iterating over it would make the TreeSet iterator throw
				// ConcurrentModificationException.
				Set partners = Sets.newTreeSet();

				for (Iterator indexIter = result.iterator(); indexIter.hasNext();)
				{
					Integer spinDefIndex = (Integer) indexIter.next();
					int[] partIndexes = spinModel.getCoupledSpinIndices(spinIndex, spinDefIndex.intValue());

					for (int index : partIndexes)
					{
						partners.add(index);
					}
				}

				result.addAll(partners);

				// Setting startSize to the current size makes the loop test fail, so DIRECT stops
				// after one pass. For example, if 1 is coupled to 2 and 2 to 4, DIRECT from {1}
				// gives {1,2}, while ALL goes on to {1,2,4}.
				if (mode == CouplingMode.DIRECT)
				{
					// only allow the process to run once.
					startSize = result.size();
				}
			}
		}

		return result;
	}

	/**
	 * Combo box entry wrapping a spin system index; updateState and handleButton read systemIndex
	 * back from the selected item.
	 */
	private static class SpinSystemOption implements LabelProvider
	{
		public final int systemIndex;

		public SpinSystemOption(int systemIndex)
		{
			this.systemIndex = systemIndex;
		}

		@Override
		public String getLabel()
		{
			return printf(reassignSpinDefDlgSpinSysText$, systemIndex);
		}
	}
}
