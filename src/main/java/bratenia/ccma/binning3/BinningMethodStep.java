/*
 * Lets the user pick standard, targeted or custom binning and its parameters, storing each choice
 * in the wizard's BinningSettings result. Data flows both ways. Widget action and edit listeners
 * write into the settings, and a settings property listener calls updateFromSettings, which pushes
 * values back into the widgets, sets which controls are enabled and calls updateStatus to validate
 * the page and pass the outcome to setFirstPage. Custom bin files are read by BinFileLoadTask
 * through the wizard's command invoker, either when a file is accepted or on Next if the file
 * changed since the last completed load. Listeners are attached in the constructor and detached in
 * release.
 */
package bratenia.ccma.binning3;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.dialogs.ErrorDialogs;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.core.io.parse.DateParser;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.ui.compoundset.CompoundSetComboBox;
import bratenia.ccma.delaydialog.DelayDialog;
import bratenia.ccma.wizard.NoOpPageListener;
import bratenia.ccma.wizard.PageListener;
import bratenia.ccma.wizard.WizardPage;
import bratenia.ccma.wizard.WizardTask;
import bratenia.ccma.ui.swing.FileChooser;
import bratenia.ccma.ui.swing.StatusLabel;
import bratenia.ccma.swing.ExclusiveButtonGroup;
import bratenia.ccma.swing.chooser.ConfirmingFileChooser;
import bratenia.ccma.swing.chooser.PathFileChooser;
import bratenia.ccma.field.range.EditListener;
import bratenia.ccma.field.range.NoOpEditListener;
import bratenia.ccma.field.range.NumberField;
import bratenia.ccma.field.range.NumberLimits;
import bratenia.ccma.field.range.NumberRangeField;
import bratenia.ccma.field.range.TextChangeEvent;
import bratenia.ccma.a.b.i.a.e.validation.BoundsStatus;
import bratenia.ccma.a.b.i.a.e.validation.LengthStatus;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.binning2.BinAggregator;
import bratenia.util.range.DoubleRange;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

/**
 * Wizard step for choosing a binning method and its parameters.
 */
final class BinningMethodStep
        extends WizardPage {

    /**
     * Bounds for the range field, taken from the lower and upper ends of
     * BinningSettings.DEFAULT_NORMALIZED_RANGE.
     */
    public static final NumberLimits SIZE_RANGE =
            NumberLimits.ofDoubles(BinningSettings.DEFAULT_NORMALIZED_RANGE.getLower().doubleValue(),
                                   BinningSettings.DEFAULT_NORMALIZED_RANGE.getUpper().doubleValue(),
                                   1,
                                   2);
    /**
     * Left insets of 5 place the radio buttons and fields, and 30 indents the sub-options that sit
     * under a method button.
     */
    private static final Insets BUTTON_INSETS = new Insets(0, 5, 3, 0);
    private static final Insets LABEL_INSETS = new Insets(0, 5, 3, 5);
    private static final Insets INDENT_INSETS = new Insets(0, 30, 3, 5);

    /**
     * Inside the standard method, these choose whether the user enters a bin count or a bin size;
     * their group is an event source checked by actionListener.
     */
    private final JRadioButton numBinsButton, sizeBinsButton;
    private final ExclusiveButtonGroup numOrSizeGroup;
    /**
     * One button per BinningMethod value; actionListener maps the selected button back to the
     * method.
     */
    private final JRadioButton standardButton, targetedButton, customButton;
    private final ExclusiveButtonGroup methodGroup;
    /**
     * Holds a count between 1 and 100000; updateStatus checks the same upper limit for counts
     * derived from a bin size.
     */
    private final NumberField binCountField;
    private final NumberRangeField rangeField;
    private final NumberField binSizeField;
    private final CompoundSetComboBox compSetCombo;
    private final FileChooser customFileChooser;
    private final ProfilerWindow context;

    /**
     * Set by the settings listener whenever bs.custombinfile changes, and cleared when a
     * BinFileLoadTask completes; onNext reloads the file only while this is true.
     */
    private boolean customBinFileChanged = false;
    /**
     * Kept as fields so removeListeners can detach the same instances that addListeners attached.
     */
    private ActionListener actionListener;
    private EditListener fieldChangeListener;
    private StateListener settingsChangeListener;
    private PageListener updateListener;

    /**
     * Constructor.
     * @param context Global context.
     * @param wizard Parent binning wizard.
     */
    public BinningMethodStep(final ProfilerWindow context, final BinningWizard wizard) {
        super("chooseMethodStep", wizard, ProfilerMessages.binningWiz3Title$, ProfilerMessages.binningWiz3Summary$);
        Preconditions.checkNotNull(context);

        this.context = context;

        numBinsButton = new JRadioButton(ProfilerMessages.binningWiz3NumBinsRadioButtonText$);
        sizeBinsButton = new JRadioButton(ProfilerMessages.binningWiz3SizeBinsRadioButtonText$);
        numOrSizeGroup = new ExclusiveButtonGroup(numBinsButton, sizeBinsButton);

        standardButton = new JRadioButton(ProfilerMessages.binningWiz3StandardRadioButtonText$);
        targetedButton = new JRadioButton(ProfilerMessages.binningWiz3TargetedRadioButtonText$);
        customButton = new JRadioButton(ProfilerMessages.binningWiz3CustomRadioButtonText$);
        methodGroup = new ExclusiveButtonGroup(standardButton, targetedButton, customButton);

        // Counts above 100000 cannot be shown here, so updateFromSettings leaves the field
        // unchanged for such settings.
        binCountField = new NumberField(NumberLimits.of(1, 100000));
        // The lower bound of 0.0001 matches the smallest bin size that updateStatus and the
        // listeners accept when a size is computed from a count.
        binSizeField = new NumberField(NumberLimits.ofDoubles(0.0001,
                                                              BinningSettings.DEFAULT_NORMALIZED_RANGE.length(),
                                                              1,
                                                              5));
        compSetCombo = new CompoundSetComboBox(true);

        customFileChooser = new CustomBinFileChooser();

        // refresh the compound sets when the wizard signals a change
        wizard.runWhenShown(new Runnable() {
            @Override
            public void run() {
                compSetCombo.refresh();
                updateFromSettings();
            }
        });

        // the range field starts at the default range
        rangeField = new NumberRangeField(SIZE_RANGE, 1.0);
        // rangeField must be created before buildLayout, which adds it to the page and, through
        // updateFromSettings, reads and writes its range.
        rangeField.setRange(BinningSettings.DEFAULT_RANGE);

        // lay out the components and load the current settings
        buildLayout();

        // listen for setting changes from the wizard and changes from this dialog
        addListeners();
    }

    /**
     * Builds five rows in a GridBagLayout: standard with the range and a unit label, the indented
     * size row, the indented count row, targeted with the set combo, and custom with the file
     * chooser. A gridwidth of REMAINDER ends each row. The method finishes by loading the current
     * settings into the widgets.
     */
    private void buildLayout() {
        setLayout(new GridBagLayout());
        GridBagConstraints cons = new GridBagConstraints();

        cons.insets = BUTTON_INSETS;
        cons.anchor = GridBagConstraints.WEST;

        super.add(standardButton, cons);
        cons.fill = GridBagConstraints.HORIZONTAL;
        rangeField.setFieldColumns(5);
        super.add(rangeField, cons);
        cons.insets = LABEL_INSETS;
        cons.fill = GridBagConstraints.NONE;
        cons.gridwidth = GridBagConstraints.REMAINDER;
        super.add(new JLabel(FrequencyUnit.PPM.getLabel()), cons);
        
        cons.insets = INDENT_INSETS;
        cons.gridwidth = 1;
        super.add(sizeBinsButton, cons);
        cons.insets = BUTTON_INSETS;
        cons.fill = GridBagConstraints.HORIZONTAL;
        super.add(binSizeField, cons);
        cons.insets = LABEL_INSETS;
        cons.fill = GridBagConstraints.NONE;
        cons.gridwidth = GridBagConstraints.REMAINDER;
        super.add(new JLabel(FrequencyUnit.PPM.getLabel()), cons);
        
        cons.gridwidth = 1;
        cons.insets = INDENT_INSETS;
        cons.anchor = GridBagConstraints.WEST;
        super.add(numBinsButton, cons);
        cons.insets = BUTTON_INSETS;
        cons.fill = GridBagConstraints.HORIZONTAL;
        super.add(binCountField, cons);
        cons.insets = LABEL_INSETS;
        cons.fill = GridBagConstraints.NONE;
        cons.gridwidth = GridBagConstraints.REMAINDER;
        // The count has no unit, so an empty label fills the third column and ends the row the way
        // the unit labels end the rows above it.
        super.add(new JLabel(), cons);

        cons.anchor = GridBagConstraints.WEST;
        // The 20-pixel top inset separates the targeted block from the standard rows; the custom
        // block gets the same gap.
        cons.insets = new Insets(20, BUTTON_INSETS.left, BUTTON_INSETS.bottom, BUTTON_INSETS.right);
        cons.gridwidth = GridBagConstraints.REMAINDER;
        super.add(targetedButton, cons);
        cons.insets = INDENT_INSETS;
        cons.fill = GridBagConstraints.HORIZONTAL;
        super.add(compSetCombo, cons);

        cons.insets = new Insets(20, BUTTON_INSETS.left, BUTTON_INSETS.bottom, BUTTON_INSETS.right);
        cons.fill = GridBagConstraints.NONE;
        super.add(customButton, cons);
        cons.insets = INDENT_INSETS;
        cons.gridwidth = GridBagConstraints.REMAINDER;
        super.add(customFileChooser, cons);

        updateFromSettings();
    }

    @Override
    protected void release() {
        // stop listening for changes to the settings and widgets
        removeListeners();
        compSetCombo.initialize();
    }

    @Override
    protected void onNext() {
        super.onNext();
        Path file = ((BinningSettings) getWizard().getResult()).getCustomBinFile();

        if (file != null && customBinFileChanged) {
            getWizard().getCommandInvoker().execute(new BinFileLoadTask(file));
        }
    }

    /**
     * Copies the settings into the widgets, writing each widget only when its value differs. It
     * then selects the radio buttons for the current method, enables only the controls that apply
     * to that method while the page is incomplete, and revalidates.
     */
    private void updateFromSettings() {
        BinningSettings settings = (BinningSettings) getWizard().getResult();
        double binSize = settings.getBinSize();

        if (binSize != binSizeField.getNumberValue().doubleValue()) {
            binSizeField.setNumberValue(binSize);
        }

        int numBins = settings.getNumberOfBins();

        // Skipped for counts over the field's maximum of 100000; the field then keeps whatever
        // count it held before.
        if (numBins <= 100000) {
            if (numBins != binCountField.getNumberValue().intValue()) {
                binCountField.setNumberValue(numBins);
            }
        }

        DoubleRange range = settings.getBinningRange();
        if (!range.equals(rangeField.getRange())) {
            rangeField.setRange(range);
        }

        UUID compSetId = settings.getCompoundSet();

        if (compSetId != null && !compSetId.equals(compSetCombo.getSelectedItem())) {
            compSetCombo.setSelectedItem(compSetId);
        }

        // update the components based on updated settings
        BinningSettings.BinningMethod method = settings.getMethod();
        // Read before the size button is reset. The count/size choice therefore comes from the
        // button state and not from the settings, and the size button is selected only for
        // STANDARD when the count button is not.
        boolean useNumBins = numBinsButton.isSelected();

        sizeBinsButton.setSelected(method == BinningSettings.BinningMethod.STANDARD && !useNumBins);
        targetedButton.setSelected(method == BinningSettings.BinningMethod.TARGETED);
        standardButton.setSelected(method == BinningSettings.BinningMethod.STANDARD);
        customButton.setSelected(method == BinningSettings.BinningMethod.CUSTOM);
        customFileChooser.setPath(settings.getCustomBinFile());

        boolean useSizeBins = sizeBinsButton.isSelected();
        boolean isStandard = method == BinningSettings.BinningMethod.STANDARD;
        boolean isTarget = method == BinningSettings.BinningMethod.TARGETED;
        boolean isCustom = method == BinningSettings.BinningMethod.CUSTOM;
        boolean hasCompSets = compSetCombo.getItemCount() > 0;

        // Once the page is complete every control is disabled. Targeted also needs at least one
        // compound set in the combo.
        numBinsButton.setEnabled(!isComplete() && isStandard);
        sizeBinsButton.setEnabled(!isComplete() && isStandard);
        targetedButton.setEnabled(!isComplete() && hasCompSets);
        binCountField.setEnabled(!isComplete() && useNumBins && isStandard);
        rangeField.setEnabled(!isComplete() && isStandard);
        binSizeField.setEnabled(!isComplete() && useSizeBins && isStandard);
        compSetCombo.setEnabled(!isComplete() && isTarget && hasCompSets);
        customFileChooser.setEnabled(!isComplete() && isCustom);
        updateStatus();
    }

    /**
     * Clears the status, then checks the settings for the current method. Only the first failure
     * is reported, and the result is passed to setFirstPage. A complete page skips every check and
     * counts as valid.
     */
    private void updateStatus() {
        BinningSettings settings = (BinningSettings) getWizard().getResult();
        boolean valid = true;
        BinningSettings.BinningMethod method = settings.getMethod();

        setStatus(null);

        if (!isComplete()) {
            if (method == BinningSettings.BinningMethod.STANDARD) {
                LengthStatus status = rangeField.computeStatus();

                if (!status.isValid()) {
                    valid = false;

                    if (status == LengthStatus.TOO_SHORT) {
                        setStatusText(ProfilerMessages.binningWiz3RangeTooShortMsg$, StatusLabel.Severity.ERR);
                    } else {
                        setStatusText(rangeField.getRangeStatusText(false), StatusLabel.Severity.ERR);
                    }
                }

                // Both fields are checked whichever mode is selected. A field error is shown only
                // when the range passed, and the loop stops at the first invalid field.
                NumberField[] fields = {binSizeField, binCountField};

                for (NumberField field : fields) {
                    BoundsStatus status1 = field.computeStatus();

                    if (valid && !status1.isValid()) {
                        valid = false;
                        setStatusText(field.getStatusText(false), StatusLabel.Severity.ERR);
                        break;
                    }
                }

                // In size mode the bin size must fit in the range; for example, a size of 2
                // against a range of 0.5 to 1.5 (length 1) is rejected. Otherwise the bin count
                // held by the settings must not exceed 100000.
                if (valid && sizeBinsButton.isSelected()) {
                    double size = binSizeField.getNumberValue().doubleValue();
                    double range = rangeField.getRange().length();
                    int numBins = settings.getNumberOfBins();

                    if (size > range) {
                        valid = false;
                        setStatusText(ProfilerMessages.binningWiz3SizeExceedsRangeWarningText$, StatusLabel.Severity.ERR);
                    } else if (numBins > 100000) {
                        valid = false;
                        setStatusText(ProfilerMessages.binningWiz3MaxBinsWarningText$, StatusLabel.Severity.ERR);
                    }
                }

                // In count mode the derived size is the range length divided by the count; for
                // example, a length of 1 with 20000 bins gives 0.00005, which is below the 0.0001
                // minimum and is rejected.
                if (valid && numBinsButton.isSelected()) {
                    double binSize = this.computeBinSize(binCountField.getNumberValue().intValue());

                    if (binSize < 0.0001) {
                        valid = false;
                        setStatusText(ProfilerMessages.binningWiz3MinBinSizeWarningText$, StatusLabel.Severity.ERR);
                    }
                }
            } else if (method == BinningSettings.BinningMethod.TARGETED) {
                // Gathers the ids of the set's compounds that the library index finds, then flags
                // the set if any member id is absent from them. An empty lookup is reported ahead
                // of missing members.
                UUID compSetId = (UUID) compSetCombo.getSelectedItem();

                CompoundSet compSet = CompoundLibrary.getCompoundSets().getSet(compSetId);
                Set<CompoundKey> lookupKeys = CompoundLibrary.getIndex().findCompounds(compSet, false);
                Set<UUID> dbKeys = Sets.newHashSet();

                for (CompoundKey key : lookupKeys) {
                    dbKeys.add(key.getId());
                }

                // flag the set if any of its members is missing from the lookup
                boolean compMissing = false;

                for (CompoundKey key : (Iterable<CompoundKey>) compSet.getMembers()) {
                    if (!dbKeys.contains(key.getId())) {
                        compMissing = true;
                        break;
                    }
                }

                if (lookupKeys.isEmpty()) {
                    valid = false;
                    setStatusText(ProfilerMessages.binningWiz3EmptyCompSetMsg$, StatusLabel.Severity.ERR);
                } else if (compMissing) {
                    valid = false;
                    setStatusText(ProfilerMessages.binningWiz3MissingCompCompSetMsg$, StatusLabel.Severity.ERR);
                }
            } else {
                // Custom checks run in order: a file must be chosen, the loaded bin list must be
                // non-empty, and BinAggregator.validateBins must accept it. On success an OK
                // message shows the bin count, in plural form when there is more than one bin.
                List<Double> customBins = settings.getCustomBins();

                if (settings.getCustomBinFile() == null) {
                    valid = false;
                    setStatusText(ProfilerMessages.binningWiz3CustomNoFileWarningText$, StatusLabel.Severity.ERR);
                } else if (customBins.isEmpty()) {
                    valid = false;
                    setStatusText(ProfilerMessages.binningWiz3CustomInvalidFileWarningText$, StatusLabel.Severity.ERR);
                } else if (!BinAggregator.validateBins(customBins)) {
                    valid = false;
                    setStatusText(ProfilerMessages.binningWiz3CustomInvalidBinsWarningText$, StatusLabel.Severity.ERR);
                } else {
                    setStatusText(ProfilerMessages.printf(ProfilerMessages.pluralize(ProfilerMessages.binningWiz3CustomNumberBinsInfoText$,
                                                                                     customBins.size() > 1),
                                                          customBins.size()),
                                  StatusLabel.Severity.OK);
                }
            }
        }

        setFirstPage(valid);
    }

    /**
     * Wires three paths: settings property changes refresh the page, button, combo and chooser
     * actions write the chosen method into the settings, and typed edits write valid numbers into
     * the settings.
     */
    private void addListeners() {
        final BinningSettings settings = (BinningSettings) getWizard().getResult();

        // refresh when the relevant settings change
        settingsChangeListener = new StateListener() {
            @Override
            public void onStateChanged(final ObservableState observableState, final String property) {
                if ("bs.custombinfile".equals(property)) {
                    // Only a change of file marks the custom bins as stale for onNext; every
                    // listed property triggers a refresh.
                    customBinFileChanged = true;
                }

                updateFromSettings();
            }
        };
        // One listener is registered under five property names; removeListeners detaches it with a
        // single removeListener call.
        settings.addPropertyListener(settingsChangeListener, "bs.method");
        settings.addPropertyListener(settingsChangeListener, "bs.sizeofbins");
        settings.addPropertyListener(settingsChangeListener, "bs.range");
        settings.addPropertyListener(settingsChangeListener, "bs.cset");
        settings.addPropertyListener(settingsChangeListener, "bs.custombinfile");

        // react to selection changes by updating the settings
        actionListener = new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                boolean refreshCompSets = false;

                // Choosing count or size always forces the STANDARD method and records the mode.
                // In count mode a derived size below 0.0001 is not stored, so the settings keep
                // their previous bin size.
                if (e.getSource() == numOrSizeGroup) {
                    // the action listener should only fire while the fields are valid
                    assert binCountField.computeStatus().isValid();
                    assert binSizeField.computeStatus().isValid();

                    settings.setMethod(BinningSettings.BinningMethod.STANDARD);
                    settings.setNumberOfBins(numBinsButton.isSelected());

                    if (numBinsButton.isSelected()) {
                        // For example, a range length of 9 with a count of 90 stores a bin size of
                        // 0.1.
                        double binSize = computeBinSize(binCountField.getNumberValue().intValue());

                        if (binSize >= 0.0001) {
                            settings.setBinSize(binSize);
                        }
                    } else if (sizeBinsButton.isSelected()) {
                        settings.setBinSize(binSizeField.getNumberValue().doubleValue());
                    }
                } else if (e.getSource() == methodGroup) {
                    BinningSettings.BinningMethod method;

                    if (methodGroup.isSelected(standardButton)) {
                        method = BinningSettings.BinningMethod.STANDARD;
                    } else if (methodGroup.isSelected(targetedButton)) {
                        method = BinningSettings.BinningMethod.TARGETED;
                    } else if (methodGroup.isSelected(customButton)) {
                        method = BinningSettings.BinningMethod.CUSTOM;
                    } else {
                        // this shouldn't happen
                        throw new IllegalStateException();
                    }

                    settings.setMethod(method);

                    // same as the combo box
                    if (method == BinningSettings.BinningMethod.TARGETED) {
                        refreshCompSets = true;
                    }
                } else if (e.getSource() == compSetCombo) {
                    refreshCompSets = true;
                } else if (e.getSource() == customFileChooser) {
                    // Storing the path fires bs.custombinfile, which marks the file as changed and
                    // refreshes the page before the load task starts.
                    settings.setCustomBinFile(customFileChooser.getPath());

                    getWizard().getCommandInvoker().execute(new BinFileLoadTask(customFileChooser.getPath()));
                }

                // With an empty combo there is no set to store, so the compound set is cleared and
                // the method falls back to STANDARD; the assert marks this case as unexpected,
                // since targeted is disabled when the combo is empty.
                if (refreshCompSets) {
                    if (compSetCombo.getItemCount() > 0) {
                        UUID compSetId = (UUID) compSetCombo.getSelectedItem();
                        settings.setCompoundSet(compSetId);
                    } else {
                        assert false;
                        settings.setCompoundSet((UUID) null);
                        settings.setMethod(BinningSettings.BinningMethod.STANDARD);
                    }
                }

                updateFromSettings();
            }
        };
        numOrSizeGroup.addActionListener(actionListener);
        methodGroup.addActionListener(actionListener);
        compSetCombo.addActionListener(actionListener);
        customFileChooser.addAcceptListener(actionListener);

        // use the edit listener to capture the typed values
        fieldChangeListener = new NoOpEditListener() {

            @Override
            public void onEdit(final TextChangeEvent e) {
                if (e.getSource() == rangeField) {
                    LengthStatus rangeStatus = rangeField.computeStatus();

                    if (rangeStatus.isValid()) {
                        // The range is stored before the bin size below, so that in count mode
                        // computeBinSize already divides by the new range length.
                        settings.setBinningRange(rangeField.getRange());
                    }
                }

                // Only the field for the selected mode is written. An edit to the range also
                // recomputes the bin size in count mode.
                if (sizeBinsButton.isSelected() && binSizeField.computeStatus().isValid()) {
                    settings.setBinSize(binSizeField.getNumberValue().doubleValue());
                } else if (numBinsButton.isSelected() && binCountField.computeStatus().isValid()) {
                    double binSize = computeBinSize(binCountField.getNumberValue().intValue());

                    if (binSize >= 0.0001) {
                        settings.setBinSize(binSize);
                    }
                }

                updateStatus();
            }
        };
        binCountField.addEditListener(fieldChangeListener);
        binSizeField.addEditListener(fieldChangeListener);
        rangeField.addEditListener(fieldChangeListener);

        // refresh the components when the page state changes
        updateListener = new NoOpPageListener() {
            @Override
            public void onCompleteChanged() {
                updateFromSettings();
            }
        };
        super.addListener(updateListener);
    }

    private void removeListeners() {
        ((BinningSettings) getWizard().getResult()).removeListener(settingsChangeListener);

        numOrSizeGroup.removeActionListener(actionListener);
        methodGroup.removeActionListener(actionListener);
        compSetCombo.removeActionListener(actionListener);
        customFileChooser.removeAcceptListener(actionListener);
        binCountField.removeEditListener(fieldChangeListener);
        binSizeField.removeEditListener(fieldChangeListener);
        rangeField.removeEditListener(fieldChangeListener);
        super.removeListener(updateListener);
    }

    /**
     * Divides the length of the range stored in the settings, not the range field's text, by the
     * count. Because the division is in double arithmetic, a count of zero would give positive
     * infinity rather than an exception.
     */
    private double computeBinSize(final int numBins) {
        return ((BinningSettings) getWizard().getResult()).getBinningRange().length() / numBins;
    }

    /**
     * Loads the custom bins from a file while a delay dialog is shown.
     */
    private class BinFileLoadTask
            extends WizardTask {

        /**
         * The file to read; loadedBins receives the parsed bins and is handed to the settings in
         * onComplete.
         */
        private final Path binFile;
        private List<Double> loadedBins;

        public BinFileLoadTask(final Path binFile) {
            super(BinningMethodStep.this, DelayDialog.CancelOption.CANCEL, false, true);
            this.binFile = binFile;
        }

        @Override
        protected void execute() {
            // Reads the bins while reporting through the delay dialog's monitor and progress. On
            // OutOfMemoryError it drops any list it holds, marks the task silent, closes the
            // dialog, shows an error and cancels the whole wizard.
            try {
                loadedBins = DateParser.readBins(binFile, getDialog().getMonitor(), getDialog().getProgress());
            } catch (OutOfMemoryError e) {
                if (loadedBins != null) {
                    loadedBins.clear();
                    loadedBins = null;
                }
                this.setSilent(true);
                this.getDialog().close();
                ErrorDialogs.showError(BinningMethodStep.this.getWizard().getWindow(),
                                       CommonMessages.outOfMemoryDialogText$,
                                       CommonMessages.outOfMemoryDialogTitleText$,
                                       true);
                BinningMethodStep.this.getWizard().cancel(true);
            }
        }

        @Override
        protected void onComplete() {
            BinningSettings settings = (BinningSettings) getPage().getWizard().getResult();
            settings.setCustomBins(loadedBins);

            if (this.isSilent()) {
                settings.setCustomBinFile((Path) null);
            }

            customBinFileChanged = false;
        }

        @Override
        protected String getDialogTitle() {
            return ProfilerMessages.binningWiz3CustomLoadingDelayDialogText$;
        }
    }

    /**
     * A file chooser in open mode that uses the context's save persister and accepts only files,
     * with the tab-separated filter both offered and preselected.
     */
    private class CustomBinFileChooser
            extends FileChooser {

        private CustomBinFileChooser() {
            super(null, context.getSavePersister(), Mode.OPEN);
        }

        @Override
        protected void configureChooser(final ConfirmingFileChooser chooser, final Path[] multiple) {
            chooser.setDialogTitle(ProfilerMessages.binningWiz3CustomChooserTitle$);
            chooser.setApproveButtonText(ProfilerMessages.binningWiz3CustomChooserOkButtonText$);
            chooser.addChoosableFilter(bratenia.ccma.ui.FileChooser.tsvFilter);
            ((PathFileChooser) chooser).setFilter(bratenia.ccma.ui.FileChooser.tsvFilter);
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

            // The base configuration is applied after the title, button text, filter and selection
            // mode are set here.
            super.configureChooser(chooser, multiple);
        }
    }
}
