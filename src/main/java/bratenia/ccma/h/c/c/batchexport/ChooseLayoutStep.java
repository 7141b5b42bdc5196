/*
 * Lets the user pick one of two export layouts and stores the choice as the transpose flag in the
 * shared BatchExportSettings. The two radio buttons form an ExclusiveButtonGroup. Its action event
 * sets transpose to whether specColsButton is selected. An "ed.transpose" property listener calls
 * refresh, which selects the button matching the stored flag. The constructor lays out and
 * refreshes the page before binding listeners, and release removes both listeners.
 */
package bratenia.ccma.h.c.c.batchexport;

import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.swing.ExclusiveButtonGroup;
import bratenia.ccma.wizard.WizardPage;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JRadioButton;
import javax.swing.border.Border;

/**
 * A simple radio group wizard step that allows the user to choose which layout
 * to export with
 */
final class ChooseLayoutStep extends WizardPage {

    private final JRadioButton specRowsButton = new JRadioButton();

    private final JRadioButton specColsButton = new JRadioButton();

    private final ExclusiveButtonGroup radioGroup = new ExclusiveButtonGroup(specRowsButton, specColsButton);

    private ActionListener listener;

    private StateListener filterListener;

    /**
     * Create a layout page with controls
     *
     * @param wizard - the host wizard
     */
    ChooseLayoutStep(ExportPDataWizard wizard) {
        super("chooseLayoutStep", wizard, ProfilerMessages.exportPDataWiz5Title$, ProfilerMessages.exportPDataWiz5Summary$);
        buildLayout();
        bindListeners();
    }

    @Override
    protected void release() {
        unbindListeners();
    }

    private void bindListeners() {

        final BatchExportSettings settings = (BatchExportSettings) getWizard().getResult();

        listener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Only events whose source is the group itself are handled. The rows button maps
                // to false and the columns button to true.
                if (event.getSource() == radioGroup) {
                    boolean transpose = radioGroup.isSelected(specColsButton);
                    settings.setTranspose(transpose);
                }
            }
        };

        radioGroup.addActionListener(listener);

        filterListener = new StateListener() {
            @Override
            public void onStateChanged(ObservableState observable, String prop) {
                refresh();
            }
        };

        settings.addPropertyListener(filterListener, "ed.transpose");
    }

    private void unbindListeners() {
        radioGroup.removeActionListener(listener);
        ((BatchExportSettings) getWizard().getResult()).removeListener(filterListener);
    }

    private void buildLayout() {

        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        // HORIZONTAL fill with gridy 0 and 1 stacks the two buttons in one column, each stretched
        // to the column's width.
        c.fill = GridBagConstraints.HORIZONTAL;

        final int pad = 10;
        // Both buttons share one empty border of 10 pixels on every side, which puts 20 pixels
        // between them vertically.
        Border border = BorderFactory.createEmptyBorder(pad, pad, pad, pad);
        specRowsButton.setText(ProfilerMessages.exportPDataWiz5SpecRowsRadioButtonText$);
        specRowsButton.setBorder(border);

        specColsButton.setText(ProfilerMessages.exportPDataWiz5SpecColsRadioButtonText$);
        specColsButton.setBorder(border);

        c.gridy = 0;
        add(specRowsButton, c);
        c.gridy = 1;
        add(specColsButton, c);

        refresh();
    }

    private void refresh() {

        // setFirstPage always receives true on this page, unlike the files page, where it depends
        // on having export files and a target.
        setFirstPage(true);

        boolean transpose = ((BatchExportSettings) getWizard().getResult()).isTranspose();
        // The stored flag decides the selection: false selects the rows button and true the
        // columns button, the same mapping the action listener uses when writing.
        if (transpose) {
            specColsButton.setSelected(true);
        }
        else {
            specRowsButton.setSelected(true);
        }
    }

}
