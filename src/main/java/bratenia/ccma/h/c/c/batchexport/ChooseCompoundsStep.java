/*
 * Lets the user choose between exporting all compounds and limiting the export to one compound
 * set, which is stored as a UUID filter in the shared BatchExportSettings. Two radio buttons in an
 * ExclusiveButtonGroup and a CompoundSetComboBox feed one ActionListener, which writes null for
 * all compounds or else the combo's selected UUID. An "ed.csetfilter" property listener calls
 * refresh. refresh selects the matching radio button and combo entry, and it enables the controls
 * by whether any compound sets exist. Layout runs before the listeners are bound and includes
 * resetting the filter to null, so the page always starts on all compounds.
 */
package bratenia.ccma.h.c.c.batchexport;

import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.swing.ExclusiveButtonGroup;
import bratenia.ccma.ui.compoundset.CompoundSetComboBox;
import bratenia.ccma.wizard.WizardPage;
import bratenia.util.GuiUtils;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.UUID;

import javax.swing.BorderFactory;
import javax.swing.JRadioButton;
import javax.swing.border.Border;

/**
 * The second wizard page that gets the compound set filter
 */
final class ChooseCompoundsStep extends WizardPage {

    private final JRadioButton allCompsButton = new JRadioButton();

    private final JRadioButton csetCompsButton = new JRadioButton();

    private final ExclusiveButtonGroup radioGroup = new ExclusiveButtonGroup(allCompsButton, csetCompsButton);

    private final CompoundSetComboBox compoundCombo = new CompoundSetComboBox(false);

    private ActionListener listener;

    private StateListener filterListener;

    /**
     * Create a compound page with controls
     *
     * @param wizard - the host wizard
     */
    ChooseCompoundsStep(ExportPDataWizard wizard) {
        super("chooseCompoundsStep", wizard, ProfilerMessages.exportPDataWiz2Title$, ProfilerMessages.exportPDataWiz2Summary$);
        buildLayout();
        bindListeners();
    }

    @Override
    protected void release() {
        // The listeners are removed before initialize, so any action event the combo fires during
        // it no longer writes to the settings.
        unbindListeners();
        compoundCombo.initialize();
    }

    private void bindListeners() {

        final BatchExportSettings settings = (BatchExportSettings) getWizard().getResult();

        listener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                Object source = event.getSource();
                // Events come from the button group or from the combo. In both cases the filter is
                // recomputed from the current radio state, so picking a combo entry while the
                // all-compounds button is selected still writes null.
                if (source == radioGroup || source == compoundCombo) {
                    if (allCompsButton.isSelected()) {
                        settings.setCsetFilter((UUID) null);
                    }
                    else {
                        UUID uuid = (UUID) compoundCombo.getSelectedItem();
                        settings.setCsetFilter(uuid);
                    }
                }
            }
        };

        radioGroup.addActionListener(listener);
        compoundCombo.addActionListener(listener);

        filterListener = new StateListener() {
            @Override
            public void onStateChanged(ObservableState observable, String prop) {
                refresh();
            }
        };

        settings.addPropertyListener(filterListener, "ed.csetfilter");

    }

    private void unbindListeners() {
        radioGroup.removeActionListener(listener);
        compoundCombo.removeActionListener(listener);
        ((BatchExportSettings) getWizard().getResult()).removeListener(filterListener);
    }

    private void buildLayout() {

        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        allCompsButton.setText(ProfilerMessages.exportPDataWiz2AllCompsRadioButtonText$);
        final int pad = 10;
        Border border = BorderFactory.createEmptyBorder(pad, pad, pad, pad);
        allCompsButton.setBorder(border);

        csetCompsButton.setText(ProfilerMessages.exportPDataWiz2CsetCompsRadioButtonText$);
        csetCompsButton.setBorder(border);

        c.gridy = 0;
        c.gridx = 0;
        c.gridwidth = 2;
        c.anchor = GridBagConstraints.WEST;
        add(allCompsButton, c);

        c.gridy = 1;
        c.gridwidth = 1;
        add(csetCompsButton, c);

        ((BatchExportSettings) getWizard().getResult()).setCsetFilter((UUID) null);

        c.gridy = 1;
        c.gridx = 1;
        c.gridwidth = 1;

        // make the combo box about the same width as the radio button's text
        Dimension csetTextSize = csetCompsButton.getPreferredSize();
        Dimension v = compoundCombo.getPreferredSize();
        final int pad2 = 20;
        int maxWidth = csetTextSize.width + pad2;
        // Caps the combo's preferred width at the radio button's preferred width plus 20. A
        // 150-pixel button gives a cap of 170, so a 240-pixel combo shrinks to 170 and a 120-pixel
        // combo keeps its own size.
        if (v.width > maxWidth) {
            v.width = maxWidth;
            compoundCombo.setPreferredSize(v);
        }

        add(compoundCombo, c);

        refresh();
    }

    private void refresh() {

        BatchExportSettings settings = (BatchExportSettings) getWizard().getResult();

        setFirstPage(true);

        UUID filterId = settings.getCsetFilter();
        if (filterId != null) {
            csetCompsButton.setSelected(true);

            boolean foundItem = false;
            // Combo items are UUIDs. safeEquals compares the stored id with each one in turn, and
            // the first match is selected.
            for (int i = 0; i < compoundCombo.getItemCount(); ++i) {
                UUID uuid = compoundCombo.getItemAt(i);
                if (GuiUtils.safeEquals(filterId, uuid)) {
                    compoundCombo.setSelectedIndex(i);
                    foundItem = true;
                    break;
                }
            }

            // An id that is not in the combo is cleared in the settings. The rest of this pass
            // still uses the non-null filterId read above, so csetCompsButton stays selected and
            // the combo's enabled state is computed from that id.
            if (foundItem == false) {
                settings.setCsetFilter((UUID) null);
            }
        }
        else {
            allCompsButton.setSelected(true);
        }

        // With no compound sets, both the set button and the combo are disabled. The combo is
        // enabled only when a filter is set and sets exist.
        boolean noCompounds = CompoundLibrary.getCompoundSets().getSetCount() == 0;
        compoundCombo.setEnabled(filterId != null && noCompounds == false);
        csetCompsButton.setEnabled(noCompounds == false);
    }

}
