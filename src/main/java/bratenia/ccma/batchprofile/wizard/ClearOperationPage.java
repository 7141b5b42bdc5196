/*
 * Lets the user pick which data the Clear operation removes, either everything through one radio
 * button or a subset through four check boxes. One action listener on the check boxes and radio
 * group turns the controls into a ClearOperation set and stores it with setClearOps. A state
 * listener on the model's clear-ops and operation keys re-runs refreshState. refreshState mirrors
 * the model back into the check boxes, enables them only in clear-only mode, allows Next only when
 * the operation is CLEAR and shows an error when no option is set. Listeners are added at
 * construction and removed in release.
 */
package bratenia.ccma.batchprofile.wizard;

import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.wizard.WizardPage;
import bratenia.ccma.ui.swing.StatusLabel;
import bratenia.ccma.swing.ExclusiveButtonGroup;
import bratenia.ccma.profiler.ProfilerMessages;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EnumSet;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * This page to display when the "Clear" profile operation is chosen.
 * 
 */
final class ClearOperationPage extends WizardPage
{
	private final JRadioButton		clearAllRadio		= new JRadioButton(ProfilerMessages.batchProfileWiz2aClearAllChoice$);
	private final JRadioButton		clearOnlyRadio		= new JRadioButton(ProfilerMessages.batchProfileWiz2aClearOnlyChoice$);
	private final ExclusiveButtonGroup	radioGroup			= new ExclusiveButtonGroup(clearAllRadio, clearOnlyRadio);
	private final JCheckBox			fitCheckBox			= new JCheckBox(ProfilerMessages.batchProfileWiz2aClearFitCheckbox$);
	private final JCheckBox			starsCheckBox		= new JCheckBox(ProfilerMessages.batchProfileWiz2aClearStarsCheckbox$);
	private final JCheckBox			pinsCheckBox		= new JCheckBox(ProfilerMessages.batchProfileWiz2aClearPinsCheckbox$);
	private final JCheckBox			colorsCheckBox		= new JCheckBox(ProfilerMessages.batchProfileWiz2aClearColorsCheckbox$);
	private ActionListener			listener;
	private StateListener			stateListener;

	public ClearOperationPage(BatchProfileWizard owner)
	{
		super("chooseClearOperation", owner, ProfilerMessages.batchProfileWiz2aTitle$, ProfilerMessages.batchProfileWiz2aSummary$);
		// Components are laid out and listeners attached before the first refreshState; clear-all
		// is then selected as the default mode.
		buildLayout();
		addListeners();
		refreshState();
		clearAllRadio.setSelected(true);
	}

	protected void release()
	{
		removeListeners();
	}

	private void buildLayout()
	{
		setLayout(new GridBagLayout());
		JPanel panel = new JPanel(new GridBagLayout());

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.insets = new Insets(12, 0, 12, 0);
		gbc.weightx = 1.0;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		panel.add(clearAllRadio, gbc);
		// Clear-all spans its own row; resetting gridwidth to 1 puts clear-only and the check-box
		// grid side by side on the next row, with the grid indented 20 pixels.
		gbc.gridwidth = 1;
		panel.add(clearOnlyRadio, gbc);

		JPanel panel2 = new JPanel(new GridLayout(2, 2, 20, 10));
		panel2.add(fitCheckBox);
		panel2.add(starsCheckBox);
		panel2.add(pinsCheckBox);
		panel2.add(colorsCheckBox);

		gbc.insets = new Insets(12, 20, 12, 0);
		panel.add(panel2, gbc);

		add(panel, new GridBagConstraints());
	}

	private void addListeners()
	{
		final BatchProfileModel model = (BatchProfileModel) getWizard().getResult();

		listener = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				EnumSet set = EnumSet.noneOf(BatchProfileModel.ClearOperation.class);

				// Only a radio event with clear-all selected yields every option; otherwise the
				// set is read from the check boxes, so switching to clear-only with FIT and COLOR
				// ticked stores {FIT, COLOR}.
				if (e.getSource() == radioGroup && clearAllRadio.isSelected())
				{
					set.addAll(EnumSet.allOf(BatchProfileModel.ClearOperation.class));
				}
				else
				{
					if (fitCheckBox.isSelected())
						set.add(BatchProfileModel.ClearOperation.FIT);
					if (starsCheckBox.isSelected())
						set.add(BatchProfileModel.ClearOperation.STAR);
					if (pinsCheckBox.isSelected())
						set.add(BatchProfileModel.ClearOperation.PIN);
					if (colorsCheckBox.isSelected())
						set.add(BatchProfileModel.ClearOperation.COLOR);
				}

				model.setClearOps(set);
				// Called directly because setClearOps notifies only when the set actually changes,
				// and the check-box enabling must follow the radio choice either way.
				refreshState();
			}
		};

		fitCheckBox.addActionListener(listener);
		starsCheckBox.addActionListener(listener);
		pinsCheckBox.addActionListener(listener);
		colorsCheckBox.addActionListener(listener);
		radioGroup.addActionListener(listener);

		stateListener = new StateListener()
		{
			public void onStateChanged(ObservableState source, String property)
			{
				refreshState();
			}
		};

		// Listening on the operation key lets the Next button follow choices made on the operation
		// page.
		model.addPropertyListener(stateListener, "bp.clearops");
		model.addPropertyListener(stateListener, "bp.profileop");
	}

	private void removeListeners()
	{
		fitCheckBox.removeActionListener(listener);
		starsCheckBox.removeActionListener(listener);
		pinsCheckBox.removeActionListener(listener);
		colorsCheckBox.removeActionListener(listener);
		radioGroup.removeActionListener(listener);

		((BatchProfileModel) getWizard().getResult()).removeListener(stateListener);
	}

	private void refreshState()
	{
		final BatchProfileModel model = (BatchProfileModel) getWizard().getResult();

		setNextEnabled(model.getOperation() == BatchProfileModel.ProfileOperation.CLEAR);
		EnumSet set = model.getClearOps();

		// Check boxes are synced from the model only in clear-only mode; in clear-all mode they
		// keep their last ticks, which the listener reads back when the user switches modes.
		if (clearOnlyRadio.isSelected())
		{
			fitCheckBox.setSelected(set.contains(BatchProfileModel.ClearOperation.FIT));
			starsCheckBox.setSelected(set.contains(BatchProfileModel.ClearOperation.STAR));
			pinsCheckBox.setSelected(set.contains(BatchProfileModel.ClearOperation.PIN));
			colorsCheckBox.setSelected(set.contains(BatchProfileModel.ClearOperation.COLOR));
		}

		fitCheckBox.setEnabled(clearOnlyRadio.isSelected());
		starsCheckBox.setEnabled(clearOnlyRadio.isSelected());
		pinsCheckBox.setEnabled(clearOnlyRadio.isSelected());
		colorsCheckBox.setEnabled(clearOnlyRadio.isSelected());

		StatusLabel.StatusMessage s = null;
		if (set.isEmpty())
		{
			s = new StatusLabel.StatusMessage(ProfilerMessages.batchProfileWia2aNoClearOpsMsg$, StatusLabel.Severity.ERR);
		}

		setStatus(s);
		setFirstPage(!set.isEmpty());
	}
}
