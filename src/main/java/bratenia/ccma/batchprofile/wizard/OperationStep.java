/*
 * Lets the user pick one of six operations to apply to each target profile, plus its option (a
 * color for COLOR, a scale amount for SCALE_CONC), and keeps the radio buttons and the shared
 * BatchProfileModel in step in both directions. The constructor lays out the widgets, installs the
 * listeners and then loads the selection from the model; release removes the listeners. User
 * actions write to the model. Changes to the "bp.profileop", "bp.customcolor" and "bp.scaleamount"
 * keys call refreshSelection, which selects the matching radio, enables only that operation's
 * option widget, copies the model values back into the widgets and revalidates the scale field.
 */
package bratenia.ccma.batchprofile.wizard;

import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.colorpicker.ColorButton;
import bratenia.ccma.wizard.WizardPage;
import bratenia.ccma.ui.swing.StatusLabel.Severity;
import bratenia.ccma.ui.swing.StatusLabel.StatusMessage;
import bratenia.ccma.swing.ExclusiveButtonGroup;
import bratenia.ccma.field.range.EditListener;
import bratenia.ccma.field.range.NumberField;
import bratenia.ccma.field.range.TextChangeEvent;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.application.ParameterRanges;
import bratenia.ccma.batchprofile.wizard.BatchProfileModel.ProfileOperation;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Allow the user to select the operation that will be applied to each target Profile.<br>
 * <br>
 *
 * @see BatchProfileWizard
 */
final class OperationStep extends WizardPage
{
    // Instance Data

    private final JRadioButton autoFitRadio = new JRadioButton(ProfilerMessages.batchProfileWiz2autoFitCheckbox$);
    private final JRadioButton starRadio = new JRadioButton(ProfilerMessages.batchProfileWiz2starCheckbox$);
    private final JRadioButton pinRadio = new JRadioButton(ProfilerMessages.batchProfileWiz2PinCheckbox$);
    private final JRadioButton colorRadio = new JRadioButton(ProfilerMessages.batchProfileWiz2colorCheckbox$);
    private final JRadioButton scaleConcRadio = new JRadioButton(ProfilerMessages.batchProfileWiz2scaleConcCheckbox$);
    private final JRadioButton clearRadio = new JRadioButton(ProfilerMessages.batchProfileWiz2clearCheckbox$);
    /**
     * Enabled only while COLOR is the selected operation.
     */
    private final ColorButton colorChooser = new ColorButton();
    /**
     * Entry is limited by ParameterRanges.scaleSpinner; a value outside the limits or not a number gives
     * no edited value.
     */
    private final NumberField scaleSpinner = new NumberField(ParameterRanges.scaleSpinner);
    /**
     * Radio changes arrive with this group as the event source, which is how the action listener
     * recognises them.
     */
    private final ExclusiveButtonGroup radioGroup = new ExclusiveButtonGroup(autoFitRadio, starRadio, pinRadio, colorRadio, scaleConcRadio, clearRadio);
    /**
     * The listener fields keep the installed instances so fireTitleChanged can remove exactly
     * these.
     */
    private ActionListener radioListener;
    private StateListener profileListener;
    private EditListener scaleListener;

    // Construction

    OperationStep(BatchProfileWizard wizard)
    {
        super("chooseOperation", wizard, ProfilerMessages.batchProfileWiz2Title$, ProfilerMessages.batchProfileWiz2Summary$);

        // Order matters: the widgets are laid out first, then the listeners are installed, then
        // the model's current values are pushed into the widgets.
        fireCompleteChanged();
        fireFirstPageChanged();
        refreshSelection();
    }

    // WizardPage Overrides

    @Override
    protected void release()
    {
        // Removes the listeners installed at construction.
        fireTitleChanged();
    }

    // Private Methods

    /**
     * Lays out the operation choices and their options.
     */
    private void fireCompleteChanged()
    {
        setLayout(new GridBagLayout());

        JPanel buttonPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.weightx = 1.0;

        gbc.anchor = GridBagConstraints.WEST;
        // Wide insets space the choices into a grid of two columns: auto-fit and color, then star
        // and scale, then pin and clear.
        gbc.insets = new Insets(10, 20, 10, 20);
        buttonPanel.add(autoFitRadio, gbc);

        JPanel colorPanel = new JPanel(new BorderLayout(5, 0));
        colorPanel.add(colorRadio, BorderLayout.WEST);
        colorPanel.add(colorChooser, BorderLayout.CENTER);
        // REMAINDER ends the row after the color option, and gridwidth is set back to 1 for the
        // next row's first cell.
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        buttonPanel.add(colorPanel, gbc);

        gbc.gridwidth = 1;
        buttonPanel.add(starRadio, gbc);

        JPanel scalePanel = new JPanel(new BorderLayout(5, 0));
        scalePanel.add(scaleConcRadio, BorderLayout.WEST);
        // Six columns set the preferred width of the scale field.
        scaleSpinner.setColumns(6);
        scalePanel.add(scaleSpinner, BorderLayout.CENTER);
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        buttonPanel.add(scalePanel, gbc);
        gbc.gridwidth = 1;

        buttonPanel.add(pinRadio, gbc);
        buttonPanel.add(clearRadio, gbc);
        // Default constraints centre the button panel in the page.
        add(buttonPanel, new GridBagConstraints());
    }

    /**
     * Installs the listeners on the choices, the scale field and the model.
     */
    private void fireFirstPageChanged()
    {
        final BatchProfileModel model = (BatchProfileModel) getWizard().getResult();

        radioListener = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent actionEvent)
            {
                // A color pick is stored even when COLOR is not the selected operation.
                if (actionEvent.getSource() == colorChooser)
                    model.setCustomColor(colorChooser.getSelectedColor());
                else if (actionEvent.getSource() == radioGroup)
                {
                    ProfileOperation op;

                    // The selected radio is mapped to its operation; CLEAR is the fallback
                    // whenever none of the first five buttons is selected.
                    if (autoFitRadio.isSelected())
                        op = ProfileOperation.AUTO_FIT;
                    else if (starRadio.isSelected())
                        op = ProfileOperation.STAR;
                    else if (pinRadio.isSelected())
                        op = ProfileOperation.PIN;
                    else if (colorRadio.isSelected())
                        op = ProfileOperation.COLOR;
                    else if (scaleConcRadio.isSelected())
                        op = ProfileOperation.SCALE_CONC;
                    else
                        op = ProfileOperation.CLEAR;

                    model.setOperation(op);
                }
            }
        };

        radioGroup.addActionListener(radioListener);
        colorChooser.addActionListener(radioListener);

        scaleListener = new EditListener()
        {
            @Override
            public void onEdit(TextChangeEvent textChangeEvent)
            {
                // Each keystroke revalidates, so the status and flag follow partial input.
                updateValidity();
            }

            @Override
            public void onValueChanged(Object value)
            {
                // Stores the field's edited value as a double rather than using the callback's
                // argument.
                model.setScaleAmount(((Number) scaleSpinner.getEditedValue()).doubleValue());
            }
        };
        scaleSpinner.addEditListener(scaleListener);

        profileListener = new StateListener()
        {
            @Override
            public void onStateChanged(ObservableState state, String key)
            {
                // Any of the three watched keys triggers a full resync of the widgets from the
                // model.
                refreshSelection();
            }
        };

        model.addPropertyListener(profileListener, "bp.profileop"); // NON-NLS
        model.addPropertyListener(profileListener, "bp.customcolor"); // NON-NLS
        model.addPropertyListener(profileListener, "bp.scaleamount"); // NON-NLS
    }

    /**
     * Removes the listeners installed by {@link #fireFirstPageChanged()}.
     */
    private void fireTitleChanged()
    {
        radioGroup.removeActionListener(radioListener);
        colorChooser.removeActionListener(radioListener);
        scaleSpinner.removeEditListener(scaleListener);
        ((BatchProfileModel) getWizard().getResult()).removeListener(profileListener);
    }

    /**
     * Enable the "Next" button if the scale amount is a valid number. Also, update the status message area with a
     * corresponding error.
     */
    private void updateValidity()
    {
        // A null edited value marks the scale text as unusable; the same result sets the status
        // and the flag passed to setFirstPage.
        boolean scaleValid = (scaleSpinner.getEditedValue() != null);

        if (scaleValid)
            setStatus((StatusMessage) null);
        else
            setStatusText(scaleSpinner.getStatusText(false), Severity.ERR);

        setFirstPage(scaleValid);
    }

    /**
     * Sets the radio button selection and the option values from the model.
     */
    private void refreshSelection()
    {
        BatchProfileModel model = (BatchProfileModel) getWizard().getResult();
        JRadioButton btn = null;

        // An operation not listed leaves btn null and no option widget enabled.
        switch (model.getOperation())
        {
            case AUTO_FIT:
            {
                btn = autoFitRadio;
                break;
            }

            case STAR:
            {
                btn = starRadio;
                break;
            }

            case PIN:
            {
                btn = pinRadio;
                break;
            }

            case COLOR:
            {
                btn = colorRadio;
                break;
            }

            case SCALE_CONC:
            {
                btn = scaleConcRadio;
                break;
            }

            case CLEAR:
            {
                btn = clearRadio;
                break;
            }
        }

        radioGroup.select(btn);
        // Only the option belonging to the selected operation is editable.
        colorChooser.setEnabled(btn == colorRadio);
        scaleSpinner.setEnabled(btn == scaleConcRadio);
        // Copies the model's color and scale amount into the widgets so they match after any model
        // change.
        colorChooser.setSelectedColor(model.getCustomColor());
        scaleSpinner.setNumberValue(Double.valueOf(model.getScaleAmount()));
        // Revalidates after the scale value is replaced, so an error left over from earlier typing
        // is cleared or restated.
        updateValidity();
    }
}
