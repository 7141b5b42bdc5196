/*
 * Options panel for raw FID import that adds a reverse checkbox below the shared rows, including a
 * zero-fill row. The checkbox state is not a ConversionConditions field, so getSettings stores it
 * in the extras map under "bruker.fid.data.import.reverse" and setSettings reads it back from
 * there. Toggling the box calls updateState; the listener is kept in a field so that detach can
 * remove it.
 */
package bratenia.ccma.converter.bruker;

import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.conversion.ConversionConditions;
import bratenia.ccma.conversion.ConverterMessages;
import bratenia.ccma.converter.filetype.ProcessingOptionsPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

final class BrukerFidPanel extends ProcessingOptionsPanel {
    private final JCheckBox reverseCheckBox = new JCheckBox(ConverterMessages.brukerFIDConvViewReverseText$);
    private ActionListener reverseListener;

    BrukerFidPanel() {
        super(BrukerFidSettings.getInstance());
        loadFromOwner();
        addListeners();
    }

    @Override
    public ConversionConditions getSettings() {
        ConversionConditions result = super.getSettings();
        // A null result from the base panel is passed on without the reverse entry.
        if (result == null) {
            return null;
        } else {
            result = result.withExtra("bruker.fid.data.import.reverse", String.valueOf(reverseCheckBox.isSelected()));
            return result;
        }
    }

    @Override
    public void detach() {
        // The checkbox listener is removed before the base panel detaches.
        removeListeners();
        super.detach();
    }

    @Override
    protected void setSettings(ConversionConditions conditions) {
        super.setSettings(conditions);
        String temp = (String) conditions.getExtras().get("bruker.fid.data.import.reverse");
        // Boolean.valueOf gives false for null or any string other than "true", so conditions
        // without the entry clear the box.
        boolean reverse = Boolean.valueOf(temp);
        reverseCheckBox.setSelected(reverse);
    }

    @Override
    protected void buildOptions() {
        addPhaseRow();

        addLineBroadeningRow();

        addBaselineRow();

        addWaterRow();

        addShimRow();

        addZeroFillRow();

        addToPanel(this.buildReversePanel());
    }

    private JPanel buildReversePanel() {
        JPanel result = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = this.defaultInsets;
        UiHelper.updateToolTip(reverseCheckBox, ConverterMessages.brukerFIDConvViewReverseToolTip$);
        result.add(reverseCheckBox, c);
        return result;
    }

    private void addListeners() {
        reverseListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateState();
            }
        };
        reverseCheckBox.addActionListener(reverseListener);
    }

    private void removeListeners() {
        reverseCheckBox.removeActionListener(reverseListener);
    }
}
