/*
 * Lets the user enter either one ppm value or a ppm range for filtering the Profiler's compound
 * table and returns the choice as a DoubleRange. While the content is built, readInitialValue
 * parses the table's quick-filter text to preselect the matching mode and prefill its field. That
 * parsed value also becomes the baseline that OK must differ from. Radio and field-edit listeners
 * all call updateState, which enables the active field, enables OK only for a new non-null value
 * and shows the active field's validation error in the header. handleButton sets the dialog's
 * value to the range on OK and to null otherwise.
 */
package bratenia.ccma.h.profiler;

import bratenia.ccma.application.ParameterRanges;
import bratenia.ccma.buttondialog.ButtonDialog;
import bratenia.ccma.ui.swing.StatusLabel;
import bratenia.ccma.a.b.i.a.e.validation.Validity;
import bratenia.ccma.swing.ExclusiveButtonGroup;
import bratenia.ccma.field.range.EditListener;
import bratenia.ccma.field.range.NumberField;
import bratenia.ccma.field.range.NumberRangeField;
import bratenia.ccma.field.range.RangeField;
import bratenia.ccma.field.range.TextChangeEvent;
import bratenia.ccma.a.b.i.quickfilter.QuickFilterField;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.util.ImageUtils;
import bratenia.util.GuiUtils;
import bratenia.util.range.DoubleRange;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * A dialog for filtering the Profiler window's compound table.  It gives the user options of filtering by a single
 * ppm value or by a range of ppm values.
 *
 */
public final class FilterCompoundsDialog extends ButtonDialog
{
    private final ProfilerWindow parent;
    private final JRadioButton singleRadio = new JRadioButton(ProfilerMessages.filterCompoundsDialogSingleLabel$);
    private final JRadioButton multiRadio = new JRadioButton(ProfilerMessages.filterCompoundsDialogMultiLabel$);
    private final ExclusiveButtonGroup radioGroup = new ExclusiveButtonGroup(singleRadio, multiRadio);
    private final NumberField singleField = new NumberField(ParameterRanges.ppmSpinner);
    private final NumberRangeField rangeField = new NumberRangeField(ParameterRanges.ppmSpinner, 0.01);
    /**
     * Holds the Double or DoubleRange parsed from the filter text, or null; updateState compares
     * the current entry against it.
     */
    private Object initialValue = null;
    private ActionListener radioListener;
    private EditListener fieldListener;

    /**
     * Create the dialog.
     *
     * @param parent The parent ProfilerWindow for the dialog.
     */
    public FilterCompoundsDialog(ProfilerWindow parent)
    {
        if (parent == null)
        {
            throw new IllegalArgumentException();
        }
        // Must be set first, because readInitialValue reaches the table's filter field through it.
        this.parent = parent;
        initializeDialog2(parent.getMainFrame(), true);
        installListeners();
        // Runs once after the listeners are attached, so the fields, OK button and status match
        // the initial selection.
        updateState();
    }

    /**
     * Do any cleanup before the window is closed.
     */
    @Override
    protected void cleanup()
    {
        // Listeners are removed before the base cleanup, so no radio or edit event runs
        // updateState on a closing dialog.
        removeListeners();
        super.cleanup();
    }

    /**
     * @see bratenia.ccma.buttondialog.ButtonDialog#getInitialFocus()
     */
    @Override
    protected JComponent getInitialFocus()
    {
        // Focus goes to the field of whichever mode createContent selected.
        return radioGroup.getSelectedButton() == multiRadio ? rangeField : singleField;
    }

    /**
     * Listen to radio button and field edit events.
     */
    private void installListeners()
    {
        radioListener = new ActionListener() {
            public void actionPerformed(ActionEvent event)
            {
                updateState();
                // Focus follows the newly selected mode so the user can type straight away.
                if (radioGroup.getSelectedButton() == multiRadio)
                {
                    rangeField.requestFocusInWindow();
                }
                else
                {
                    singleField.requestFocusInWindow();
                }
            }
        };
        radioGroup.addActionListener(radioListener);

        fieldListener = new EditListener() {
            public void onEdit(TextChangeEvent event)
            {
                updateState();
            }

            public void onValueChanged(Object value)
            {
                updateState();
            }
        };
        singleField.addEditListener(fieldListener);
        rangeField.addEditListener(fieldListener);
    }

    /**
     * Remove listeners on the dialog.
     */
    private void removeListeners()
    {
        radioGroup.removeActionListener(radioListener);

        singleField.removeEditListener(fieldListener);
        rangeField.removeEditListener(fieldListener);
    }

    /**
     * @see bratenia.ccma.buttondialog.ButtonDialog#createContent()
     */
    @Override
    protected JComponent createContent()
    {
        setTitle2(ProfilerMessages.filterCompoundsDialogTitle$);

        // Header text
        JLabel headerLabel = new JLabel(ProfilerMessages.filterCompoundsDialogText2$);
        headerLabel.setBorder(BorderFactory.createEmptyBorder(10, 15, 0, 15));

        // Radio group
        JPanel radioPanel1 = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 2));
        radioPanel1.setBorder(BorderFactory.createEmptyBorder(0, 15, 0, 0));

        radioPanel1.add(multiRadio);

        rangeField.setActive(true);
        // The range field starts with no range and uses the "and" connector text between its two
        // bounds.
        rangeField.setRange(null);
        rangeField.setConnectorText(RangeField.andConnectorText);
        radioPanel1.add(rangeField);

        JLabel rangeUnit = new JLabel(ProfilerMessages.filterCompoundsDialogPpmLabel$);
        rangeUnit.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
        radioPanel1.add(rangeUnit);

        JPanel radioPanel2 = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 2));
        radioPanel2.setBorder(BorderFactory.createEmptyBorder(0, 15, 0, 0));

        // Giving the single radio the multi radio's size lines up the two entry fields in their
        // rows.
        singleRadio.setPreferredSize(multiRadio.getPreferredSize());
        radioPanel2.add(singleRadio);

        // The single field accepts null so it can stay blank until a value is typed.
        singleField.setNullAllowed(true);
        singleField.setNumberValue(null);
        radioPanel2.add(singleField);

        JLabel singleUnit = new JLabel(ProfilerMessages.filterCompoundsDialogPpmLabel$);
        singleUnit.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
        radioPanel2.add(singleUnit);

        JPanel radioPanel = new JPanel(new BorderLayout());
        radioPanel.add(radioPanel1, BorderLayout.NORTH);
        radioPanel.add(radioPanel2, BorderLayout.SOUTH);
        radioPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 20, 10));

        // UM Text
        JPanel umPanel = new JPanel(new BorderLayout());

        JLabel umText = new JLabel(ProfilerMessages.filterCompoundsDialogText1$);
        umText.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        umPanel.add(umText, BorderLayout.CENTER);
        umPanel.setBorder(ImageUtils.createTitledBorder(""));

        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridy = 0;
        panel.add(headerLabel, gbc);
        gbc.gridy = 1;
        panel.add(radioPanel, gbc);
        gbc.gridy = 2;
        panel.add(umPanel, gbc);

        panel.setBorder(BorderFactory.createEmptyBorder(10, 20, 0, 20));

        initialValue = readInitialValue();

        // A parsed value preselects its mode; if the field reports the value invalid, the field is
        // cleared but the mode stays selected.
        if (initialValue instanceof Number)
        {
            radioGroup.select(singleRadio);
            singleField.setNumberValue((Number)initialValue);
            Validity status = singleField.computeStatus();
            if (!status.isValid())
            {
                singleField.setNumberValue(null);
            }
        }
        else if (initialValue instanceof DoubleRange)
        {
            radioGroup.select(multiRadio);
            rangeField.setRange((DoubleRange)initialValue);
            Validity status = rangeField.computeStatus();
            if (!status.isValid())
            {
                rangeField.setRange(null);
            }
        }
        else
        {
            // With no usable filter text, range mode is the default.
            radioGroup.select(multiRadio);
        }

        return panel;
    }

    /**
     * Parses the text of the table's quick filter field.  A text starting with "@" yields either a single value or a
     * range; anything else yields null.
     */
    private Object readInitialValue()
    {
        Object value = null;
        QuickFilterField filterField = parent.getTableView().getFilterSource();
        if (filterField != null)
        {
            String text = filterField.getText();
            if (text != null)
            {
                text = text.trim();
                // Only text beginning with @ is parsed, and then every @ in it is removed, not
                // just the first.
                if (text.startsWith("@"))
                {
                    text = text.replaceAll("@", "");

                    int idx1 = text.indexOf(' ');
                    int idx2 = text.lastIndexOf(' ');
                    // With a space present, the text before the first space and after the last
                    // space become the bounds and anything between is ignored: "@1.0 - 2.0" gives
                    // the range 1.0 to 2.0, while "@2.0 2.0" has length zero and yields the Double
                    // 2.0.
                    if (idx1 != -1 && idx2 != -1)
                    {
                        // Any exception from parsing or from building the range is caught and
                        // leaves value null, so unusable text just means no preselection.
                        try
                        {
                            String text1 = text.substring(0, idx1);
                            String text2 = text.substring(idx2 + 1);
                            DoubleRange dr1 = new DoubleRange(new Double(text1), new Double(text2));
                            if (dr1.length() == 0.0)
                            {
                                value = dr1.getLower();
                            }
                            else
                            {
                                value = dr1;
                            }
                        }
                        catch (Throwable t)
                        {
                        }
                    }
                    else
                    {
                        try
                        {
                            // Without a space, the whole remainder must parse as one number, so
                            // "@3.5" yields 3.5.
                            value = new Double(text);
                        }
                        catch (Throwable t)
                        {
                        }
                    }
                }
            }
        }
        return value;
    }

    /**
     * On OK, stores the chosen value as a range; otherwise clears the value.
     *
     * @param button The selected button.
     */
    @Override
    protected void handleButton(AbstractButton button)
    {
        if (button == getOkButton())
        {
            DoubleRange range;
            if (radioGroup.getSelectedButton() == multiRadio)
            {
                range = rangeField.getRange();
            }
            else
            {
                // OK is enabled only while the active field holds a non-null value, so
                // getNumberValue is non-null here. A single value becomes a zero-length range, for
                // example 4.2 becomes 4.2 to 4.2.
                double d2 = singleField.getNumberValue().doubleValue();
                range = new DoubleRange(d2, d2);
            }
            assert range != null;
            setValue(range);
            close(false);
        }
        else
        {
            setValue(null);
            close(true);
        }
    }

    /**
     * Updates the enabled state of the fields and the OK button and the status message.
     */
    private void updateState()
    {
        // Only the field for the selected mode is editable.
        boolean selectedMulti = radioGroup.getSelectedButton() == multiRadio;
        rangeField.setEnabled(selectedMulti);
        singleField.setEnabled(!selectedMulti);

        Object newValue;
        if (selectedMulti)
        {
            newValue = rangeField.getRange();
        }
        else
        {
            newValue = singleField.getNumberValue();
        }
        // OK needs a non-null value that GuiUtils.safeEquals does not match to the value parsed
        // from the filter text, so the initial value alone cannot be confirmed.
        boolean valueChanged = newValue != null && !GuiUtils.safeEquals(initialValue, newValue);
        getOkButton().setEnabled(valueChanged);

        StatusLabel status = getHeaderLabel();
        Validity message;
        // Only the active field's validity is reported; the header label is cleared when that
        // field is valid.
        if (selectedMulti)
        {
            message = rangeField.computeStatus();
            if (message.isValid())
            {
                status.clear();
            }
            else
            {
                status.setMessage(rangeField.getRangeStatusText(false), StatusLabel.Severity.ERR);
            }
        }
        else
        {
            message = singleField.computeStatus();
            if (message.isValid())
            {
                status.clear();
            }
            else
            {
                status.setMessage(singleField.getStatusText(false), StatusLabel.Severity.ERR);
            }
        }
    }
}
