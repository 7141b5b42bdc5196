/*
 * Builds a titled five-row form for a custom CSI and keeps the modulet's target in step with it.
 * updateFromTarget copies the target into the fields. On each keystroke the listeners call
 * updateState, which sets the message and the OK button. On each committed value they call commit,
 * which builds a new CSI expression from all five fields and hands it to the tab. dispose detaches
 * the listeners that the constructor attaches.
 */
package bratenia.ccma.g.f.ccsi;

import bratenia.ccma.application.ParameterRanges;
import bratenia.ccma.chemistry.ChannelType;
import bratenia.ccma.chemistry.Concentration;
import bratenia.ccma.chemistry.CsiExpression;
import bratenia.ccma.field.range.EditListener;
import bratenia.ccma.field.range.NoOpEditListener;
import bratenia.ccma.field.range.NumberField;
import bratenia.ccma.field.range.NumberLimits;
import bratenia.ccma.field.range.TextChangeEvent;
import bratenia.ccma.modulet.ModuletControls;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.ui.swing.StatusLabel.Severity;
import bratenia.util.expression.Expression;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The fields of the custom CSI modulet: name, concentration, center, height and width of the
 * custom CSI. Each edit that the user commits (enter in the name, or leaving a number field, which
 * enter and tab do) becomes the modulet's new target; OK follows the number fields as they are typed.
 */
final class CcsiTabPanel extends ModuletControls {
    /**
     * The lower limit of 0.0001 keeps zero out of the allowed concentration range.
     */
    private static final NumberLimits concLimits =
        NumberLimits.ofDoubles(0.0001, Concentration.RANGE.getUpper(), 1, 4);

    private final CcsiTab tab;
    private final JTextField nameField = new JTextField(12);
    private final NumberField concField = new NumberField(concLimits);
    private final NumberField centerField = new NumberField(ParameterRanges.ppmSpinner);
    private final NumberField heightField = new NumberField(ParameterRanges.intensitySpinner);
    private final NumberField widthField = new NumberField(ParameterRanges.halfWidthSpinner);
    /**
     * Fires when enter is pressed in the name field, which is the only way a name edit becomes a
     * commit.
     */
    private final ActionListener commitListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent event) {
            commit();
        }
    };
    /**
     * Shared by the four number fields: a keystroke only refreshes the message and the OK button,
     * while a committed value rebuilds the target.
     */
    private final EditListener valueListener = new NoOpEditListener() {
        @Override
        public void onEdit(TextChangeEvent event) {
            updateState();
        }

        @Override
        public void onValueChanged(Object source) {
            commit();
        }
    };

    CcsiTabPanel(CcsiTab tab) {
        super(tab);
        this.tab = tab;
        setContent(buildContent());
        nameField.addActionListener(commitListener);
        concField.addEditListener(valueListener);
        centerField.addEditListener(valueListener);
        heightField.addEditListener(valueListener);
        widthField.addEditListener(valueListener);
    }

    private JPanel buildContent() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createTitledBorder(ProcessorMessages.ccsiTabBorderLabelText$));
        addRow(panel, 0, ProcessorMessages.ccsiTabCcsiNameLabelText$, nameField);
        addRow(panel, 1, ProcessorMessages.ccsiTabCcsiConcLabelText$, concField);
        addRow(panel, 2, ProcessorMessages.ccsiTabCcsiCenterLabelText$, centerField);
        addRow(panel, 3, ProcessorMessages.ccsiTabCcsiHeightLabelText$, heightField);
        addRow(panel, 4, ProcessorMessages.ccsiTabCcsiWidthLabelText$, widthField);
        return panel;
    }

    private static void addRow(JPanel panel, int row, String label, JTextField field) {
        // One constraints object serves both cells. gridx stays RELATIVE, so the label and then
        // the field go left to right on the given row. GridBagLayout copies the constraints on
        // each add, so changing the insets between the two adds affects only the field.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridy = row;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(2, 0, 2, 5);
        panel.add(new JLabel(label), gbc);
        gbc.insets = new Insets(2, 0, 2, 0);
        panel.add(field, gbc);
    }

    /** Shows the values of the modulet's current target. */
    void updateFromTarget() {
        CsiExpression csi = tab.getTarget();
        nameField.setText(csi.getName());
        concField.setNumberValue(csi.getUnit().getValue());
        centerField.setNumberValue(csi.getPhExpression().evaluate());
        heightField.setNumberValue(csi.getFreqCorrectionExpression().evaluate());
        widthField.setNumberValue(csi.getPhFreqExpression().evaluate());
        // Refreshes the message and the OK state for the values just shown, so an empty name shows
        // its error at once.
        updateState();
    }

    /** Removes the listeners from the fields. */
    void dispose() {
        // Each removal matches one registration in the constructor.
        nameField.removeActionListener(commitListener);
        concField.removeEditListener(valueListener);
        centerField.removeEditListener(valueListener);
        heightField.removeEditListener(valueListener);
        widthField.removeEditListener(valueListener);
    }

    private boolean updateState() {
        boolean named = !nameField.getText().trim().isEmpty();
        // A name made only of spaces counts as missing after trimming, and any number field that
        // reports null leaves the form incomplete.
        boolean complete = concField.getNumberValue() != null && centerField.getNumberValue() != null
            && heightField.getNumberValue() != null && widthField.getNumberValue() != null;
        if (!named) {
            getMessagePanel().setMessage(ProcessorMessages.ccsiTabMissingNameErrorText$, Severity.ERR);
        } else {
            showHelpText();
        }
        // OK also requires the panel itself to be enabled; a form that is named but incomplete
        // shows the help text rather than an error.
        getOkButton().setEnabled(isEnabled() && named && complete);
        return named && complete;
    }

    private void commit() {
        // Nothing is applied unless updateState reports a name and four numbers, so the
        // doubleValue call below never sees a null value.
        if (updateState()) {
            CsiExpression csi = ChannelType.createExpression(nameField.getText().trim(),
                Concentration.of(concField.getNumberValue().doubleValue()),
                Expression.fromNumber(centerField.getNumberValue()),
                Expression.fromNumber(heightField.getNumberValue()),
                Expression.fromNumber(widthField.getNumberValue()));
            // Passing true makes every commit record its own undo state, unlike a width-bar drag,
            // which passes it only on its first step.
            tab.applyChange(csi, true);
        }
    }
}
