/*
 * Modal choice between drawing the overlays in one picked color or cycling colors. After OK the
 * dialog value is the picked Color for single-color mode and null for cycling, which describeValue
 * reports the same way. The cycle choice is written to the "platform.overlays.cyclecolors"
 * preference each time the radio group fires and is read back to preselect a button, and picking a
 * color in the chooser switches the selection back to single color. Listeners are added at the end
 * of the constructor and removed in cleanup.
 */
package bratenia.ccma.overlay2;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.buttondialog.ButtonDialog;
import bratenia.ccma.swing.ExclusiveButtonGroup;
import bratenia.ccma.colorpicker.ColorButton;

import com.google.common.base.Preconditions;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

final class OverlayColorDialog extends ButtonDialog
{
    private final JLabel countLabel;
    private final JRadioButton singleColorButton;
    private final JRadioButton cycleColorButton;
    private final ExclusiveButtonGroup buttonGroup = new ExclusiveButtonGroup();
    private final ColorButton colorChooser = new ColorButton();
    private ActionListener cycleToggleListener;
    private ActionListener colorChooserListener;

    public OverlayColorDialog(OverlayContext frame, int overlaysApplied, Color defaultColor)
    {
        Preconditions.checkNotNull(frame);
        // The overlay count must be positive; it is formatted into the label at the top of the
        // dialog.
        Preconditions.checkArgument(overlaysApplied > 0);
        Preconditions.checkNotNull(defaultColor);

        countLabel = new JLabel(CommonMessages.printf(CommonMessages.overlayDialogLabelText$, overlaysApplied));
        singleColorButton = new JRadioButton(CommonMessages.overlayDialogSingleColorText$);
        cycleColorButton = new JRadioButton(CommonMessages.overlayDialogCycleColorText$);
        colorChooser.setSelectedColor(defaultColor);

        initializeDialog2(frame.getFrame(), true);
        setTitle2(CommonMessages.overlayDialogTitleText$);
        addListeners();
    }

    @Override
    protected void cleanup()
    {
        removeListeners();
        super.cleanup();
    }

    @Override protected JComponent createContent()
    {
        // 15 px below the count label separates it from the two choices.
        countLabel.setBorder(BorderFactory.createEmptyBorder(0, 10, 15, 10));

        // Row of radio button, color button and an empty filler label; the filler's weightx of 1
        // takes all extra width, so the first two cells keep their preferred size on the left.
        final JPanel singleColorRow = new JPanel(new GridBagLayout());
        final GridBagConstraints constraints = new GridBagConstraints();
        singleColorRow.add(singleColorButton, constraints);
        singleColorRow.add(colorChooser, constraints);
        constraints.weightx = 1;
        singleColorRow.add(new JLabel(), constraints);
        singleColorRow.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));

        // The 30 px left inset indents both radio buttons under the count label.
        singleColorButton.setBorder(BorderFactory.createEmptyBorder(0, 30, 0, 10));
        singleColorButton.setFocusable(false);

        // Zero rows with one column lets GridLayout stack any number of components vertically at
        // equal heights.
        final JPanel result = new JPanel(new GridLayout(0,1));
        result.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
        result.add(countLabel);
        result.add(singleColorRow);
        result.add(cycleColorButton);

        cycleColorButton.setBorder(BorderFactory.createEmptyBorder(0, 30, 0, 0));
        cycleColorButton.setFocusable(false);

        buttonGroup.add(singleColorButton);
        buttonGroup.add(cycleColorButton);

        // Restores the last stored choice, so the dialog opens with the mode picked the previous
        // time.
        if (Prefs.getBoolean("platform.overlays.cyclecolors"))
        {
            buttonGroup.select(cycleColorButton);
        }
        else
        {
            buttonGroup.select(singleColorButton);
        }

        return result;
    }

    @Override protected JComponent getInitialFocus()
    {
        return getOkButton();
    }

    /**
     * Only OK sets the value; other buttons leave it unchanged before the base class handles them.
     */
    @Override protected void handleButton(AbstractButton button)
    {
        if (button == getOkButton())
        {
            if (buttonGroup.isSelected(singleColorButton)) setValue(colorChooser.getSelectedColor());
            else setValue(null);
        }
        super.handleButton(button);
    }

    @Override protected String describeValue()
    {
        String result = "  Dialog Value: ";
        if (getValue() == null) result += "[Cycling Colors]";
        else result += "[Single Color]";
        return result;
    }

    private void addListeners()
    {
        cycleToggleListener = new ActionListener()
        {
            @Override public void actionPerformed(ActionEvent e)
            {
                // Runs on any action from the group, so the preference follows the radio selection
                // even when the dialog is then cancelled.
                Prefs.setBoolean("platform.overlays.cyclecolors", buttonGroup.isSelected(cycleColorButton));
            }
        };
        buttonGroup.addActionListener(cycleToggleListener);

        colorChooserListener = new ActionListener()
        {
            @Override public void actionPerformed(ActionEvent e)
            {
                // Picking a color only makes sense in single-color mode, so it selects that
                // button.
                buttonGroup.select(singleColorButton);
            }
        };
        colorChooser.addActionListener(colorChooserListener);
    }

    private void removeListeners()
    {
        // The same listener objects made in addListeners are removed here.
        buttonGroup.removeActionListener(cycleToggleListener);
        colorChooser.removeActionListener(colorChooserListener);
    }
}
