/*
 * Wizard page that summarises the scanned compound sources and lets the user opt into creating a
 * new compound set with an editable name. The shared CompoundSetModel from the wizard result holds
 * that name, and a null name means no set is created. Model property changes call refresh, which
 * rebuilds the labels, check box, name field and status from the model. A change to
 * "ac.sourcefiles" also raises a flag so that the next onShown picks a default set name. The
 * updatingName flag stops refresh's own text edits from being written back into the model.
 */
package bratenia.ccma.d.addcomps;

import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.compoundset.store.Revision;
import bratenia.ccma.wizard.Wizard;
import bratenia.ccma.wizard.WizardPage;
import bratenia.ccma.ui.swing.StatusLabel.Severity;
import bratenia.ccma.ui.swing.StatusLabel.StatusMessage;
import bratenia.ccma.field.range.EditListener;
import bratenia.ccma.field.range.NoOpEditListener;
import bratenia.ccma.field.range.StringField;
import bratenia.ccma.field.range.TextChangeEvent;
import bratenia.ccma.libman.Messages;
import bratenia.util.GuiUtils;
import bratenia.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.UUID;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Wizard step for confirming the compounds to add to the library.
 */

class ConfirmImportStep extends WizardPage {

    /** Descriptive text for the imported compound packs. */
    private final JLabel packLabel = new JLabel();

    /** Descriptive text for the number of imported looseXCPD compound files. */
    private final JLabel looseFilesLabel = new JLabel();

    /** Descriptive text for the number of imported CNXLIB/CNX compound sources. */
    private final JLabel legacyLabel = new JLabel();

    /** Checkbox for turning on/off the creation of a new compound set. */
    private final JCheckBox addSetCheckBox = new JCheckBox(Messages.addCompsWiz2bAddCompSetCheckbox$);

    /** Data field for the name of the new compound set. */
    private final StringField setNameField = new StringField();

    /** Indicator for new sources being scanned. */
    private boolean sourcesChanged = false;

    /** Formatter for transaction timestamps. */
    private final DateFormat timestampFormat = new SimpleDateFormat(Messages.addCompsWiz2bCompSetNameTimestamp$);

    /** Indicator for non-user set name changes. */
    private boolean updatingName = false;

    /** Attached handler for user checkbox interaction. */
    private ActionListener checkListener;

    /** Attached handler for set name editing. */
    private EditListener nameListener;

    /** Attached handler for other application state information. */
    private StateListener stateListener;

    /**
     * Creates a new step for confirming the planned importing of compounds.
     *
     * @param wizard the enclosing Add Compounds wizard
     */
    ConfirmImportStep(Wizard wizard) {
        // buildLayout runs before installListeners, so the default field text it sets and its
        // reset of the model name to null reach none of this page's handlers; refresh then brings
        // the widgets in line with the model.
        super("confirmImportStep", wizard,  //$NON-NLS-1$
            Messages.addCompsWiz2bTitle$,
            Messages.addCompsWiz2bSummary$);

        buildLayout();
        installListeners();
        refresh();
    }

    /** {@inheritDoc} */
    @Override
    protected void release() {
        removeListeners();
    }

    /** Creates and installs the widgets used on this page. */
    private void buildLayout() {
        setLayout(new GridBagLayout());
        // Pixel sizes for the insets: labels below the description are indented by 2 * box = 44,
        // and gap / 2 is 5 by integer division.
        int box = 22;
        int gap = 11;
        GridBagConstraints c = new GridBagConstraints();
        JPanel cardPanel = new JPanel(new GridBagLayout());
        cardPanel.setBorder(BorderFactory.createEmptyBorder(gap / 2, gap, gap, gap));
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.insets = new Insets(0, 0, 0, 0);
        c.weightx = 0.0;
        c.anchor = GridBagConstraints.CENTER;
        add(cardPanel, c);

        c.anchor = GridBagConstraints.WEST;
        c.weightx = 1.0;
        c.insets = new Insets(gap, gap / 2, gap / 2, 0);
        cardPanel.add(new JLabel(Messages.addCompsWiz2bDescripText$), c);

        c.insets = new Insets(gap, 2 * box, 0, 0);
        cardPanel.add(packLabel, c);

        c.insets = new Insets(gap, 2 * box, 0, 0);
        cardPanel.add(looseFilesLabel, c);

        c.insets = new Insets(gap, 2 * box, 0, 0);
        cardPanel.add(legacyLabel, c);

        setNameField.setColumns(23);
        setNameField.setMinimumSize(setNameField.getPreferredSize());
        c.insets = new Insets(box, gap / 2, 0, 0);
        cardPanel.add(addSetCheckBox, c);

        // The name field is the last component, so it takes one cell instead of ending the row.
        c.gridwidth = 1;
        c.insets = new Insets(gap / 2, 2 * box, gap, 0);
        // The default name embeds the current time formatted by timestampFormat. With the model
        // name cleared, the first refresh leaves the check box unselected and the field disabled.
        setNameField.setText(Messages.printf(Messages.addCompsWiz2bCompSetName$, timestampFormat.format(new Date())));
        CompoundSetModel model = (CompoundSetModel) getWizard().getResult();
        model.setCompoundSetName(null);
        cardPanel.add(setNameField, c);
    }

    /** Picks a default compound set name if the sources changed, then refreshes the display. */
    @Override
    public void onShown() {
        // sourcesChanged is set only when the state listener sees "ac.sourcefiles" and is cleared
        // here, so a default name is picked once per new scan and not on every showing of the
        // page.
        if (sourcesChanged) {
            CompoundSetModel model = (CompoundSetModel) getWizard().getResult();
            Set<UUID> uuids = model.getRefPackPrints();
            Set<String> packNames = model.getPackNames();
            // Because && binds tighter than ||, this is true either for exactly one reference pack
            // print whose id has no Revision, or for no prints and exactly one pack name. For
            // example, no prints and pack names {"A"} gives the set name "A".
            boolean single = (1 == uuids.size()) && (null == Revision.forId(uuids.iterator().next())) ||
                ((0 == uuids.size()) && (1 == packNames.size()));
            if (single) {
                String name = packNames.iterator().next();
                model.setCompoundSetName(name);
            } else {
                // In any other case the name is cleared, which unchecks the box.
                model.setCompoundSetName(null);
            }
            sourcesChanged = false;
        }
        refresh();
    }

    /** Refresh the widget display state based on the backing model's internal state. */
    private void refresh() {
        CompoundSetModel model = (CompoundSetModel) getWizard().getResult();
        int numPack = model.getNumPacks();
        int numXcpd = model.getNumXcpd();
        int numLegacy = model.getNumLegacy();
        String setName = model.getCompoundSetName();
        String[] packNames = model.getPackNames().toArray(new String[0]);
        // Single-pack mode needs only packs and one to three pack names; the three labels are then
        // reused to show one pack name each.
        boolean singlePackMode = (0 == numLegacy) && (0 == numXcpd) &&
            (packNames.length > 0) && (packNames.length < 4);

        if (singlePackMode) {
            String text = Messages.printf(Messages.addCompsWiz2bCompPackNameTxt$, packNames[0]);
            packLabel.setText(text);
            packLabel.setVisible(true);

            // With two pack names, packLabel and looseFilesLabel show them and legacyLabel is
            // hidden.
            if (packNames.length > 1) {
                text = Messages.printf(Messages.addCompsWiz2bCompPackNameTxt$, packNames[1]);
                looseFilesLabel.setText(text);
                looseFilesLabel.setVisible(true);
            } else {
                looseFilesLabel.setVisible(false);
            }

            if (packNames.length > 2) {
                text = Messages.printf(Messages.addCompsWiz2bCompPackNameTxt$, packNames[2]);
                legacyLabel.setText(text);
                legacyLabel.setVisible(true);
            } else {
                legacyLabel.setVisible(false);
            }
        } else {
            // In count mode each label shows its count in plural form when the count is above 1
            // and is hidden when the count is 0. For example, numPack 1 gives the singular text,
            // numXcpd 0 hides looseFilesLabel.
            String format = Messages.pluralize(Messages.addCompsWiz2bCompPackTxt$, numPack > 1);
            String text = Messages.printf(format, numPack);
            packLabel.setText(text);

            format = Messages.pluralize(Messages.addCompsWiz2bLooseXCPDFilesTxt$, numXcpd > 1);
            text = Messages.printf(format, numXcpd);
            looseFilesLabel.setText(text);

            format = Messages.pluralize(Messages.addCompsWiz2bLegacySourcesTxt$, numLegacy > 1);
            text = Messages.printf(format, numLegacy);
            legacyLabel.setText(text);

            packLabel.setVisible(numPack > 0);
            looseFilesLabel.setVisible(numXcpd > 0);
            legacyLabel.setVisible(numLegacy > 0);
        }
        // The check box state follows only whether the model holds a name.
        addSetCheckBox.setSelected(setName != null);

        // Any edit event raised by the setText calls below is ignored by nameListener while this
        // flag is set. Without it, the timestamp default would be copied into the model as a
        // chosen name.
        updatingName = true;
        if (null == setName) {
            setNameField.setEnabled(false);
            // A null name leaves the field disabled but still shows a fresh timestamp default,
            // ready for when the box is checked.
            setNameField.setText(Messages.printf(Messages.addCompsWiz2bCompSetName$, timestampFormat.format(new Date())));
        } else {
            setNameField.setEnabled(true);
            // The text is replaced only when it differs, so a refresh caused by the user's own
            // typing leaves the field content alone.
            if (!GuiUtils.safeEquals(setNameField.getText(), setName)) {
                setNameField.setText(setName);
            }
        }
        updatingName = false;

        // When a set is requested but the name is blank, an error is shown and false goes to
        // setFirstPage; otherwise the status is cleared and true is passed.
        if ((setName != null) && Strings.isBlank(setNameField.getStringValue())) {
            setStatusText(Messages.addCompsWiz2bMissingSetNameTxt$, Severity.ERR);
            setFirstPage(false);
        } else {
            setStatus((StatusMessage) null);
            setFirstPage(true);
        }
    }

    /** Adds behaviour changes as the user interacts with the widgets. */
    private void installListeners() {
        final CompoundSetModel model = (CompoundSetModel) getWizard().getResult();

        checkListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Checking the box copies the field's current text into the model. Unchecking
                // clears the name to null, which refresh turns into a disabled field.
                if (event.getSource() == addSetCheckBox) {
                    if (addSetCheckBox.isSelected()) {
                        model.setCompoundSetName(setNameField.getStringValue());
                    } else {
                        model.setCompoundSetName(null);
                    }
                }
            }
        };
        addSetCheckBox.addActionListener(checkListener);

        nameListener = new NoOpEditListener() {
            @Override
            public void onEdit(TextChangeEvent tce) {
                // Only edits made while refresh is not running are copied into the model.
                if (!updatingName) {
                    model.setCompoundSetName(setNameField.getStringValue());
                }
            }
        };
        setNameField.addEditListener(nameListener);

        /* Tracks the status of the model state. */
        stateListener = new StateListener() {
            @Override
            public void onStateChanged(ObservableState source, String property) {
                // Every subscribed property triggers refresh, but only a source file change marks
                // the default name for recomputation in onShown.
                if (property.equals("ac.sourcefiles")) sourcesChanged = true;
                refresh();
            }
        };
        model.addPropertyListener(stateListener, "ac.sourcefiles");
        model.addPropertyListener(stateListener, "ac.packnames");
        model.addPropertyListener(stateListener, "ac.refpackprints");
        model.addPropertyListener(stateListener, "ac.num.packs");
        model.addPropertyListener(stateListener, "ac.num.legacy");
        model.addPropertyListener(stateListener, "ac.num.xcpd");
        model.addPropertyListener(stateListener, "ac.compset.name");
        model.addPropertyListener(stateListener, "ac.replacerefcomps");
    }

    /** Removes the listeners created by {@link #installListeners()}. */
    private void removeListeners() {
        // Each listener is removed from the object it was added to in installListeners, so the
        // page stops reacting once the wizard releases it.
        addSetCheckBox.removeActionListener(checkListener);
        setNameField.removeEditListener(nameListener);
        CompoundSetModel model = (CompoundSetModel) getWizard().getResult();
        model.removeListener(stateListener);
    }
}
