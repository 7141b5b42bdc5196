/*
 * Builds the processing-options UI shared by every file type. A top panel, laid out here, holds
 * the CSI and pH controls. A bottom panel receives whichever rows a subclass's buildOptions adds
 * through the add*Row methods. Subclasses come from create and then call loadFromOwner, so the
 * rows exist before setSettings pushes the owner's saved ConversionConditions into the widgets.
 * Every widget event, field edit, ChannelType change and panel showing leads to updateState, which
 * syncs enablement, rebuilds the conditions with getSettings, and notifies ConverterListeners only
 * when the status or the conditions changed.
 */
package bratenia.ccma.converter.filetype;

import bratenia.ccma.application.ParameterRanges;
import bratenia.ccma.chemistry.ChannelType;
import bratenia.ccma.chemistry.Concentration;
import bratenia.ccma.chemistry.CsiExpression;
import bratenia.ccma.chemistry.PHValue;
import bratenia.ccma.ui.swing.StatusLabel;
import bratenia.ccma.ui.swing.StatusLabel.StatusMessage;
import bratenia.ccma.swing.ExclusiveButtonGroup;
import bratenia.ccma.swing.SearchComboBox;
import bratenia.ccma.field.range.EditListener;
import bratenia.ccma.field.range.NoOpEditListener;
import bratenia.ccma.field.range.NumberField;
import bratenia.ccma.field.range.StringField;
import bratenia.ccma.field.range.TextChangeEvent;
import bratenia.ccma.a.b.i.a.e.validation.BoundsStatus;
import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.conversion.ConversionConditions;
import bratenia.ccma.conversion.ConversionConditions.InterpolationMode;
import bratenia.ccma.conversion.ConverterMessages;
import bratenia.ccma.converter.bruker.Bruker1rReader;
import bratenia.ccma.converter.bruker.BrukerFidReader;
import bratenia.ccma.fid.jcamp.JcampSpectrum;
import bratenia.ccma.jeol.JeolData;
import bratenia.ccma.converter.mnova.MnovaFile;
import bratenia.ccma.processing.conversion.converter.filetype.nmrpipe.NMRPipeFidFile;
import bratenia.ccma.processing.conversion.converter.filetype.nmrpipe.NMRPipeFtFile;
import bratenia.ccma.importer.varian.VarianFidFile;
import bratenia.ccma.importer.varian.VarianPhasefile;
import bratenia.math.NumericUtils;
import bratenia.util.GuiUtils;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Sets;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The <code>ProcessingOptionsPanel</code> class provides the Swing panels for
 * the file type options and conditions used to process a spectrum.
 */

public abstract class ProcessingOptionsPanel {
    /**
     * Base insets for controls within a row: only a 5 pixel gap on the right.
     */
    protected static final Insets defaultInsets = new Insets(0, 0, 0, 5); 
    /**
     * Same insets with a 30 pixel left indent, used for the sub-options (the baseline radio
     * buttons and the shim target box) that depend on the check box above them.
     */
    protected static final Insets indentedInsets = new Insets(defaultInsets.top, 30, defaultInsets.bottom, defaultInsets.right);
    
    /**
     * A HashSet ignores duplicate registrations and notifies listeners in no fixed order.
     */
    private final Set<ConverterListener> listeners = new HashSet<>();
    /**
     * Supplies the saved conditions read by loadFromOwner and receives the conditions written by
     * saveSettings.
     */
    private final AbstractImportSettings owner;

    /**
     * The listener instances are kept in fields so removeListeners can unregister exactly the
     * objects that addListeners installed.
     */
    private ActionListener      actionListener;
    private EditListener        fieldListener;
    private ChangeListener      comboListener;
    private ItemListener        phIndListener;
    private ItemListener        shimTargetListener;
    private HierarchyListener   hierarchyListener;

    private final JCheckBox     csiPresentBox = new JCheckBox(ConverterMessages.convViewCsiPresentText$);
    /**
     * Lists channels in ChannelType order, since the LinkedHashSet keeps insertion order and drops
     * duplicates, and leaves out entries whose isEnabled returns true; comboListener applies the
     * same rule when it rebuilds the list.
     */
    private final SearchComboBox csiComboBox = new SearchComboBox(Sets.filter(Sets.newLinkedHashSet(ChannelType.getChannels()), new Predicate<CsiExpression>() {
        @Override
        public boolean apply(CsiExpression csi) {
            return !csi.isEnabled();
        }
    }).toArray());
    private final JLabel        csiLabel = new JLabel(ConverterMessages.convViewCsiConcText$);
    private final NumberField   csiConcField = new NumberField(ParameterRanges.halfWidthSpinner);

    private final JCheckBox     phIndPresentBox = new JCheckBox(ConverterMessages.convViewPhIndPresentText$);
    /**
     * Hidden while the pH indicator box is selected; getSettings then ignores its value and
     * reports a null pH.
     */
    private final NumberField   samplePhField = new NumberField(ParameterRanges.pHSpinner);
    /**
     * Disabled place-holder shown instead of the sample pH field while the pH indicator box is
     * selected.
     */
    private final StringField   samplePhAutoField = new StringField(ConverterMessages.convViewSamplePhAutoText$);
    /**
     * Forced to 0.5 and disabled while the indicator box is selected, which getSettings asserts.
     */
    private final NumberField   phUncertField = new NumberField(ParameterRanges.pHSpinnerRange);

    private final JCheckBox     waterDeleteBox = new JCheckBox(ConverterMessages.convViewWaterDeleteText$);

    private final JCheckBox     autoBcBox = new JCheckBox(ConverterMessages.convViewAutoBCText$);
    private final JRadioButton  linearBcRadio = new JRadioButton(ConverterMessages.convViewLinearBCChoiceText$);
    private final JRadioButton  splineBcRadio = new JRadioButton(ConverterMessages.convViewSplineBCChoiceText$);

    private final JCheckBox     autoPhaseBox = new JCheckBox(ConverterMessages.convViewAutoPhaseText$);

    private final SearchComboBox zeroFillCombo = new SearchComboBox(ZeroFillSize.values());
    private final JCheckBox     lineBroadeningBox = new JCheckBox(ConverterMessages.convViewLineBroadeningText$);
    private final NumberField   lineBroadeningField = new NumberField(ParameterRanges.shiftSpinner, true);

    private final JCheckBox     shimCorrBox = new JCheckBox(ConverterMessages.convViewShimCorrText$);
    private final JCheckBox     shimCorrTargetBox = new JCheckBox(ConverterMessages.convViewShimCorrTargetText$);
    private final NumberField   shimCorrField = new NumberField(ParameterRanges.intensitySpinner, true);

    /**
     * Holds the optional rows added by subclasses, two per grid row (see addToPanel).
     */
    private final JPanel topPanel = new JPanel(new GridBagLayout());
    private final JPanel bottomPanel = new JPanel(new GridBagLayout());

    /**
     * Last published status pair: lastValid is true for a message about a CSI or pH field or the
     * no-CSI warning, false for a line broadening or shim error, and null when there is nothing to
     * report.
     */
    private Boolean lastValid = null;
    private StatusMessage status = null;

    /**
     * Last conditions announced through fireStateChanged; null while any numeric field is out of
     * range.
     */
    private ConversionConditions settings;


    /**
     * Construct a default file type option panel.
     */
    protected ProcessingOptionsPanel(AbstractImportSettings owner)
    {
        Preconditions.checkNotNull(owner);
        this.owner = owner;
        // Layout runs before listeners exist, so csiComboBox.setSelectedIndex(0) inside initLayout
        // does not trigger updateState; buildOptions is not called here, so subclasses call
        // loadFromOwner after construction.
        initLayout();
        addListeners();
    }

    /**
     * Creates a new ProcessingOptionsPanel based on the supplied <code>fileType</code>.
     *
     * @param  fileType  the fileType associated with this panel
     * @return           A new ProcessingOptionsPanel
     */
    public static ProcessingOptionsPanel create(FileType fileType) {
        Preconditions.checkNotNull(fileType);
        // UNKNOWN is rejected up front because the switch has no case for it.
        Preconditions.checkArgument(fileType != FileType.UNKNOWN);

        ProcessingOptionsPanel panel = null;
        // Each known file type maps to a static factory on its reader class, which returns the
        // matching subclass.
        switch (fileType) {
            case JEOL_PROC:
                panel = JeolData.newProcReader();
                break;
            case AGILENT_FID:
                panel = VarianFidFile.createPanel();
                break;
            case BRUKER_FID:
                panel = BrukerFidReader.createSettings();
                break;
            case BRUKER_1R:
                panel = Bruker1rReader.create();
                break;
            case MNOVA:
                panel = MnovaFile.createImporter();
                break;
            case NMRPIPE_FT2:
                panel = NMRPipeFtFile.createImporter();
                break;
            case NMRPIPE_FID:
                panel = NMRPipeFidFile.createImporter();
                break;
            case AGILENT_PHASEFILE:
                panel = VarianPhasefile.createPanel();
                break;
            case JEOL_FID:
                panel = JeolData.newFidReader();
                break;
            case JCAMP:
                panel = JcampSpectrum.newSpectrumLoader();
                break;
            case JCAMP_FID:
                panel = JcampSpectrum.newFidLoader();
                break;
        }
        // A file type without a case leaves panel null, and Guava's checkNotNull then throws
        // NullPointerException.
        Preconditions.checkNotNull(panel);
        return panel;
    }

    /**
     * Builds the options and initializes this panel from the settings saved on the owner. Should
     * be called following construction.
     */
    protected final void loadFromOwner() {
        // Rows must be added before setSettings, because its closing updateState calls
        // getSettings, and getSettings ignores any row that has no parent and uses defaults in its
        // place.
        buildOptions();
        setSettings(owner.getSettings());
    }

    /**
     * Adds options to this panel. Subclasses use the 'add*' methods to add common processing
     * options (e.g. {@link #addZeroFillRow()}).
     */
    protected abstract void buildOptions();

    /**
     * Removes the listeners installed by this panel when it is no longer needed.
     */
    public void detach() {
        removeListeners();
    }

    public JPanel getTopPanel() {
        return topPanel;
    }

    public JPanel getBottomPanel() {
        return bottomPanel;
    }

    /**
     * Builds ConversionConditions from the widgets, or returns null when any numeric field is out
     * of range; updateState, saveSettings and outside callers all use it.
     */
    public ConversionConditions getSettings()
    {
        // All five numeric fields are checked whether or not their row was added or is enabled, so
        // one bad value anywhere makes the whole result null.
        boolean isValid = csiConcField.computeStatus().isValid() &&
                          samplePhField.computeStatus().isValid() &&
                          phUncertField.computeStatus().isValid() &&
                          lineBroadeningField.computeStatus().isValid() &&
                          shimCorrField.computeStatus().isValid();

        ConversionConditions options = null;

        if (isValid) {
            Object selection = csiComboBox.getSelectedItem();
            // With no selection, or with the CSI box cleared, the source is NO_EXPRESSION.
            CsiExpression csi = selection != null && csiPresentBox.isSelected()
                    ? (CsiExpression) selection
                    : ChannelType.NO_EXPRESSION;
            // A source whose isEnabled is true gets UNKNOWN_CONCENTRATION; otherwise the
            // concentration comes from the field.
            Concentration conc = csi.isEnabled()
                    ? ChannelType.UNKNOWN_CONCENTRATION
                    : Concentration.of(csiConcField.getNumberValue().doubleValue());

            // A null pH stands for "indicator present"; setSettings maps it back to a selected
            // indicator box.
            PHValue ph = phIndPresentBox.isSelected()
                    ? null
                    : new PHValue(samplePhField.getNumberValue().doubleValue());
            double er = phUncertField.getNumberValue().doubleValue();
            // Holds because phIndListener, initLayout and setSettings all write 0.5 to the
            // uncertainty field whenever the indicator box is selected.
            assert !phIndPresentBox.isSelected() || er == 0.5;

            // A widget whose row a subclass never added has no parent, so its state is ignored and
            // the neutral value is used; the same test guards each optional row below.
            boolean delSolvent = waterDeleteBox.getParent() != null && waterDeleteBox.isSelected();

            boolean lb = lineBroadeningBox.getParent() != null;
            Number ampParam = lineBroadeningField.getNumberValue();
            
            // Example: with the box selected and 2.0 typed, tol is 2.0; with the box cleared, the
            // row absent or the field empty, tol is 0.0, which setSettings reads back as line
            // broadening off.
            double tol = ampParam == null || !lineBroadeningBox.isSelected() || !lb
                    ? 0.0
                    : ampParam.doubleValue();

            InterpolationMode mode;
            // With baseline correction on, one radio must be selected or this throws; setSettings
            // always selects one, so ticking the box later does not reach the exception.
            if (autoBcBox.getParent() != null && autoBcBox.isSelected()) {
                if (splineBcRadio.isSelected()) {
                    mode = InterpolationMode.SPLINE;
                } else if (linearBcRadio.isSelected()) {
                    mode = InterpolationMode.LINEAR;
                } else {
                    throw new IllegalStateException();
                }
            } else {
                mode = InterpolationMode.NONE;
            }

            boolean autoPhase = autoPhaseBox.getParent() != null && autoPhaseBox.isSelected();

            // Shift encodes three states: -1 when correction is off or the row is absent, 0 when
            // correction is on with no target or an empty field, and otherwise the field's value,
            // such as 1.2 right after the target box is ticked.
            double shift = -1;
            if (shimCorrBox.getParent() != null && shimCorrBox.isSelected()) {
                Number value = shimCorrField.getNumberValue();
                shift = shimCorrTargetBox.isSelected() && value != null
                        ? value.doubleValue()
                        : 0;
            }

            // Without the row, the size is AUTO's -1.
            int zeroFillSize = zeroFillCombo.getParent() != null
                    ? ((ZeroFillSize) zeroFillCombo.getSelectedItem()).getSize()
                    : ZeroFillSize.AUTO.getSize();

            // The last constructor argument is always null here.
            options = new ConversionConditions(csi, conc, ph, er, zeroFillSize, autoPhase, mode, shift, tol, delSolvent, null);
        }
        return options;
    }

    /**
     * Returns the status only when forEditor matches lastValid. Example: after updateState reports
     * a bad line broadening value, lastValid is false, so statusFor(false) returns the error and
     * statusFor(true) returns null.
     */
    public StatusMessage statusFor(boolean forEditor) {
        return GuiUtils.safeEquals(forEditor, lastValid) ? status : null;
    }

    public void saveSettings()
    {
        // Throws IllegalStateException while any numeric field is out of range; the conditions are
        // then built a second time for the save.
        Preconditions.checkState(getSettings() != null);
        owner.saveSettings(getSettings());
    }

    public void addListener(ConverterListener listener) {
        // Null listeners are ignored here and in removeListener.
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeListener(ConverterListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    protected AbstractImportSettings getOwner() {
        return owner;
    }

    /**
     * Central refresh: it first syncs the enabled and selected states, then derives the status and
     * the conditions, and fires listeners only on change.
     */
    protected void updateState() {
        // Dependent controls are enabled only while the check box that governs them is selected.
        linearBcRadio.setEnabled(autoBcBox.isSelected());
        splineBcRadio.setEnabled(autoBcBox.isSelected());

        lineBroadeningField.setEnabled(lineBroadeningBox.isSelected());

        shimCorrTargetBox.setEnabled(shimCorrBox.isSelected());
        // Clearing shim correction also clears its target; setSelected fires an item event, so
        // shimTargetListener empties shimCorrField.
        if (!shimCorrBox.isSelected()) {
            shimCorrTargetBox.setSelected(false);
        }
        shimCorrField.setEnabled(shimCorrTargetBox.isSelected());

        csiComboBox.setEnabled(csiPresentBox.isSelected());
        csiConcField.setEnabled(csiPresentBox.isSelected());
        csiLabel.setEnabled(csiPresentBox.isSelected());
        // The pH indicator cannot stay selected without a CSI; deselecting it makes phIndListener
        // show the numeric pH field again.
        if (!csiPresentBox.isSelected()) {
            phIndPresentBox.setSelected(false);
        }
        phIndPresentBox.setEnabled(csiPresentBox.isSelected());
        phUncertField.setEnabled(!phIndPresentBox.isSelected());

        // The statuses are computed up front so the error branch can report the first invalid
        // field.
        BoundsStatus chCsiStatus = csiConcField.computeStatus();
        BoundsStatus originalPhStatus = samplePhField.computeStatus();
        BoundsStatus autoPhStatus = phUncertField.computeStatus();
        BoundsStatus lineBroadeningStatus = lineBroadeningField.computeStatus();
        BoundsStatus shimStatus = shimCorrField.computeStatus();

        ConversionConditions conditions = getSettings();
        Boolean stateValid;
        StatusMessage statusMessage;

        // Valid conditions produce a warning when no CSI is chosen, and otherwise no status at
        // all.
        if (conditions != null) {
            if (!csiPresentBox.isSelected()) {
                stateValid = true;
                statusMessage = new StatusMessage(ConverterMessages.convViewNoCsiStatusText$,
                                                    StatusLabel.Severity.WARN);
            }
            else {
                stateValid = null;
                statusMessage = null;
            }
        }
        else {
            // The first invalid field, in this order, supplies the error text; the CSI and pH
            // fields set stateValid to true, and the line broadening and shim fields set it to
            // false.
            String text = "";
            if (!chCsiStatus.isValid()) {
                stateValid = true;
                text = csiConcField.getStatusText(false);
            }
            else if (!originalPhStatus.isValid()) {
                stateValid = true;
                text = samplePhField.getStatusText(true);
            }
            else if (!autoPhStatus.isValid()) {
                stateValid = true;
                text = phUncertField.getStatusText(true);
            }
            else if (!lineBroadeningStatus.isValid()) {
                stateValid = false;
                text = lineBroadeningField.getStatusText(false);
            }
            else if (!shimStatus.isValid()) {
                stateValid = false;
                text = shimCorrField.getStatusText(false);
            }
            else {
                // Reached only if getSettings returned null while all five fields are valid, which
                // its code does not do.
                throw new IllegalStateException("invalid status with no message!");
            }
            statusMessage = new StatusMessage(text, StatusLabel.Severity.ERR);
        }

        // onCleared goes out only when the status pair changes and onChanged only when the
        // conditions differ, so repeated events with no effect stay silent.
        if (!GuiUtils.safeEquals(lastValid, stateValid) || !GuiUtils.safeEquals(status, statusMessage)) {
            lastValid = stateValid;
            status = statusMessage;
            fireSettingsChanged();
        }

        if (!GuiUtils.safeEquals(settings, conditions)) {
            settings = conditions;
            fireStateChanged();
        }
    }

    /**
     * Writes the given non-null conditions into the widgets; setSelected calls fire the item
     * listeners, so the order of writes matters.
     */
    protected void setSettings(ConversionConditions options) {
        Preconditions.checkNotNull(options);
        // The concentration is written even when there is no CSI, so the field holds a value once
        // the box is ticked.
        csiConcField.setNumberValue(options.getConcentration().getValue());

        // A source whose isEnabled is true (the no-CSI case) is shown as the first combo entry
        // with the box cleared.
        if (options.getSource().isEnabled()) {
            csiComboBox.setSelectedIndex(0);
            csiPresentBox.setSelected(false);
        }
        else {
            csiComboBox.setSelectedItem(options.getSource());
            csiPresentBox.setSelected(true);
        }

        PHValue ph = options.getPh();
        // A null pH means the indicator is in use: the hidden pH field gets the default value and
        // the uncertainty gets 0.5, so the assert in getSettings holds.
        if (ph == null) {
            phIndPresentBox.setSelected(true);
            samplePhField.setNumberValue(PHValue.DEFAULT.getValue());
            phUncertField.setNumberValue(0.5);
        }
        else {
            phIndPresentBox.setSelected(false);
            samplePhField.setNumberValue(ph.getValue());
            phUncertField.setNumberValue(options.getPhError());
        }

        // A size not in the enum (fromSize returns null) is shown as AUTO, so the combo always
        // has a selection.
        ZeroFillSize zeroFill = ZeroFillSize.fromSize(options.getZeroFillFactor());
        zeroFillCombo.setSelectedItem(zeroFill != null ? zeroFill : ZeroFillSize.AUTO);

        // A tolerance of 0 means no line broadening, and the field then shows 0.5 as a starting
        // value; for example, a tolerance of 1.5 selects the box and shows 1.5.
        double ha = options.getTolerance();
        boolean lb = ha == 0;
        lineBroadeningBox.setSelected(!lb);
        lineBroadeningField.setNumberValue(lb ? 0.5 : ha);

        boolean spline = options.getInterpolation() == InterpolationMode.SPLINE;
        boolean linear = options.getInterpolation() == InterpolationMode.LINEAR;
        autoBcBox.setSelected(linear || spline);
        // Spline is also preselected for NONE so that one radio always stays selected.
        splineBcRadio.setSelected(spline || options.getInterpolation() == InterpolationMode.NONE);
        linearBcRadio.setSelected(linear);

        // Reverses the shift encoding of getSettings: a negative value turns both boxes off, 0
        // turns correction on without a target, and a positive value turns both on.
        if (options.getShift() < 0) {
            shimCorrBox.setSelected(false);
            shimCorrTargetBox.setSelected(false);
            shimCorrField.setNumberValue((Number) null);
        }
        else if (options.getShift() == 0) {
            shimCorrBox.setSelected(true);
            shimCorrTargetBox.setSelected(false);
            shimCorrField.setNumberValue((Number) null);
        }
        else {
            shimCorrBox.setSelected(true);
            shimCorrTargetBox.setSelected(true);
            // The field is written after the target box, because selecting that box makes
            // shimTargetListener write 1.2, which this line then overwrites with the clamped
            // value.
            shimCorrField.setNumberValue(ParameterRanges.intensityRangeAlias.clamp(options.getShift()));
        }
        waterDeleteBox.setSelected(options.isSolventSuppressed());

        autoPhaseBox.setSelected(options.getAutoPhase());

        // Runs once at the end so enablement, status and listeners reflect the whole loaded state
        // rather than each partial write.
        updateState();
    }

    /**
     * Lays out bottom-panel components two per row: with an even component count the new one takes
     * one cell, and with an odd count it takes the rest of the row; the first row added sits on
     * the left, the second closes that grid row, and the third starts a new one.
     */
    protected void addToPanel(JComponent component) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 20, 10, 10);
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.gridwidth = bottomPanel.getComponentCount() % 2 == 0
                ? 1
                : GridBagConstraints.REMAINDER;
        gbc.weightx = 1;
        bottomPanel.add(component, gbc);
    }

    /**
     * The label and the combo share one tool tip; the combo's entries are the ZeroFillSize
     * constants, shown by their labels.
     */
    protected final void addZeroFillRow() {
        JPanel row = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = defaultInsets;

        JLabel zeroFillLabel = new JLabel(ConverterMessages.convViewZeroFillText$);
        UiHelper.updateToolTip(zeroFillLabel, ConverterMessages.convViewZeroFillToolTip$);
        UiHelper.updateToolTip(zeroFillCombo, ConverterMessages.convViewZeroFillToolTip$);
        row.add(zeroFillLabel, gbc);
        row.add(zeroFillCombo, gbc);
        addToPanel(row);
    }

    protected final void addPhaseRow() {
        JPanel row = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = defaultInsets;

        UiHelper.updateToolTip(autoPhaseBox, ConverterMessages.convViewAutoPhaseTooltip$);
        row.add(autoPhaseBox, gbc);
        addToPanel(row);
    }

    /**
     * The check box spans its own line, with the radios beneath it (the linear one indented) made
     * mutually exclusive by ExclusiveButtonGroup.
     */
    protected final void addBaselineRow() {
        JPanel casesPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = defaultInsets;

        UiHelper.updateToolTip(autoBcBox, ConverterMessages.convViewAutoBCToolTip$);
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.anchor = GridBagConstraints.WEST;
        casesPanel.add(autoBcBox, gbc);

        new ExclusiveButtonGroup().addAll(linearBcRadio, splineBcRadio);
        gbc.gridwidth = 1;
        gbc.insets = indentedInsets;
        casesPanel.add(linearBcRadio, gbc);
        gbc.insets = defaultInsets;
        casesPanel.add(splineBcRadio, gbc);
        addToPanel(casesPanel);
    }

    protected final void addWaterRow() {
        JPanel row = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = defaultInsets;

        UiHelper.updateToolTip(waterDeleteBox, ConverterMessages.convViewWaterDeleteToolTip$);
        row.add(waterDeleteBox, gbc);
        addToPanel(row);
    }

    /**
     * The field's enabled state follows the check box through updateState.
     */
    protected final void addLineBroadeningRow() {
        JPanel row = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = defaultInsets;

        UiHelper.updateToolTip(lineBroadeningBox, ConverterMessages.convViewLineBroadeningToolTip$);
        row.add(lineBroadeningBox, gbc);

        UiHelper.updateToolTip(lineBroadeningField, ConverterMessages.convViewLineBroadeningToolTip$);
        lineBroadeningField.setColumns(5);
        lineBroadeningField.setHorizontalAlignment(SwingConstants.CENTER);

        row.add(lineBroadeningField, gbc);
        addToPanel(row);
    }

    /**
     * The correction box sits on its own line, followed by the indented target box and the value
     * field, which is enabled only while the target box is selected.
     */
    protected final void addShimRow() {
        JPanel row = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = defaultInsets;

        UiHelper.updateToolTip(shimCorrBox, ConverterMessages.convViewShimCorrToolTip$);
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.anchor = GridBagConstraints.WEST;
        row.add(shimCorrBox, gbc);

        UiHelper.updateToolTip(shimCorrTargetBox, ConverterMessages.convViewShimCorrTargetToolTip$);
        gbc.gridwidth = 1;
        gbc.insets = indentedInsets;
        row.add(shimCorrTargetBox, gbc);

        shimCorrField.setColumns(5);
        shimCorrField.setHorizontalAlignment(SwingConstants.CENTER);
        gbc.insets = defaultInsets;
        row.add(shimCorrField, gbc);

        addToPanel(row);
    }

    /**
     * Calls onCleared on each listener; updateState uses this when the status message or lastValid
     * changes.
     */
    private void fireSettingsChanged() {
        for (ConverterListener l : listeners) {
            l.onCleared();
        }
    }

    /**
     * Calls onChanged on each listener; updateState uses this when the built conditions differ
     * from the last ones.
     */
    private void fireStateChanged() {
        for (ConverterListener l : listeners) {
            l.onChanged();
        }
    }

    /**
     * Every listener here leads to updateState, except the two item listeners, which only adjust
     * field values and visibility; on a click, Swing toggle buttons deliver the item event before
     * the action event, so updateState sees those adjustments.
     */
    private void addListeners() {
        actionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateState();
            }
        };
        csiComboBox.addActionListener(actionListener);
        csiPresentBox.addActionListener(actionListener);
        phIndPresentBox.addActionListener(actionListener);
        waterDeleteBox.addActionListener(actionListener);
        autoBcBox.addActionListener(actionListener);
        zeroFillCombo.addActionListener(actionListener);
        autoBcBox.addActionListener(actionListener);
        splineBcRadio.addActionListener(actionListener);
        linearBcRadio.addActionListener(actionListener);
        autoPhaseBox.addActionListener(actionListener);
        lineBroadeningBox.addActionListener(actionListener);
        shimCorrBox.addActionListener(actionListener);
        shimCorrTargetBox.addActionListener(actionListener);

        // Any text edit in the five numeric fields re-runs updateState, so the status follows
        // typing.
        fieldListener = new NoOpEditListener() {
            @Override
            public void onEdit(TextChangeEvent event) {
                updateState();
            }
        };
        csiConcField.addEditListener(fieldListener);
        samplePhField.addEditListener(fieldListener);
        lineBroadeningField.addEditListener(fieldListener);
        phUncertField.addEditListener(fieldListener);
        shimCorrField.addEditListener(fieldListener);

        comboListener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent event) {
                // Rebuilds the combo from the current channel list, leaving out enabled entries
                // (no CSI) as the initial list does, keeping the old selection if it is still
                // listed and falling back to the old first item otherwise.
                Object selected = csiComboBox.getSelectedItem();
                // Captured before removeAllItems clears the list and its selection.
                Object first = csiComboBox.getItemAt(0);

                csiComboBox.removeAllItems();
                for (CsiExpression arg : ChannelType.getChannels()) {
                    if (arg.isEnabled()) {
                        continue;
                    }
                    csiComboBox.addItem(arg);
                    if (arg.equals(selected)) {
                        first = arg;
                    }
                }
                csiComboBox.setSelectedItem(first);
                updateState();
            }
        };
        ChannelType.addListener(comboListener);

        phIndListener = new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // Visibility is read before the swap so that validate runs only when the pH field
                // actually switches.
                boolean oldPhMode = samplePhField.isVisible();
                samplePhAutoField.setVisible(phIndPresentBox.isSelected());
                samplePhField.setVisible(!phIndPresentBox.isSelected());

                if (samplePhField.isVisible() != oldPhMode) {
                    // Re-lays out the pH group so the place-holder takes over the field's place.
                    samplePhField.getParent().validate();
                }

                // Keeps the uncertainty at 0.5 whenever the indicator is selected, matching the
                // assert in getSettings.
                if (phIndPresentBox.isSelected()) {
                    phUncertField.setNumberValue(0.5);
                }
            }
        };
        phIndPresentBox.addItemListener(phIndListener);

        shimTargetListener = new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent event) {
                // Ticking the target seeds 1.2; clearing it empties the field, which getSettings
                // reads as shift 0 while correction stays on.
                shimCorrField.setNumberValue(shimCorrTargetBox.isSelected() ? Double.valueOf(1.2) : null);
            }
        };
        shimCorrTargetBox.addItemListener(shimTargetListener);

        hierarchyListener = new HierarchyListener() {
            @Override
            public void hierarchyChanged(HierarchyEvent event) {
                // Reacts only when a panel becomes showing, not when it is hidden.
                if ((event.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 &&
                        event.getComponent().isShowing()) {
                    // An empty bottom panel means buildOptions added no rows, and this fails at
                    // first display rather than showing a bare panel.
                    if (bottomPanel.getComponentCount() == 0) {
                        throw new IllegalStateException("forgot to call initializeView or add any processing options");
                    }
                    // Refreshes enablement, status and listeners each time either panel is shown.
                    updateState();
                }
            }
        };
        // Both panels get the listener because getTopPanel and getBottomPanel hand them out
        // separately.
        topPanel.addHierarchyListener(hierarchyListener);
        bottomPanel.addHierarchyListener(hierarchyListener);
    }

    /**
     * Undoes each registration made by addListeners, including the one on ChannelType, which is
     * made through a static call and is not tied to this panel's components.
     */
    private void removeListeners() {
        csiComboBox.removeActionListener(actionListener);
        csiPresentBox.removeActionListener(actionListener);
        phIndPresentBox.removeActionListener(actionListener);
        waterDeleteBox.removeActionListener(actionListener);
        autoBcBox.removeActionListener(actionListener);
        zeroFillCombo.removeActionListener(actionListener);
        autoBcBox.removeActionListener(actionListener);
        splineBcRadio.removeActionListener(actionListener);
        linearBcRadio.removeActionListener(actionListener);
        autoPhaseBox.removeActionListener(actionListener);
        lineBroadeningBox.removeActionListener(actionListener);
        shimCorrBox.removeActionListener(actionListener);
        shimCorrTargetBox.removeActionListener(actionListener);

        csiConcField.removeEditListener(fieldListener);
        samplePhField.removeEditListener(fieldListener);
        lineBroadeningField.removeEditListener(fieldListener);
        phUncertField.removeEditListener(fieldListener);
        shimCorrField.removeEditListener(fieldListener);

        ChannelType.removeListener(comboListener);

        phIndPresentBox.removeItemListener(phIndListener);
        shimCorrTargetBox.removeItemListener(shimTargetListener);

        topPanel.removeHierarchyListener(hierarchyListener);
        bottomPanel.removeHierarchyListener(hierarchyListener);
    }

    /**
     * toString returns the label that the combo displays, and getSize gives the size passed to
     * ConversionConditions, with -1 for AUTO.
     */
    public enum ZeroFillSize {
        AUTO(ConverterMessages.convViewZeroFillAuto$, -1),
        SIXTEENK(ConverterMessages.convViewZeroFill16K$, 16_384),
        THIRTYTWOK(ConverterMessages.convViewZeroFill32K$, 32_768),
        SIXTYFOURK(ConverterMessages.convViewZeroFill64K$, 65_536),
        ONETWENTYEIGHTK(ConverterMessages.convViewZeroFill128K$, 131_072),
        TWOFIFTYSIXK(ConverterMessages.convViewZeroFill256K$, 262_144);

        private final String label;
        private final int size;

        private ZeroFillSize(String aLabel, int aSize) {
            this.label = aLabel;
            this.size = aSize;
            // Every size except AUTO's -1 must be a power of two; this is checked only when
            // assertions are enabled.
            assert aSize == -1 || NumericUtils.isPowerOfTwo((long) size);
        }

        @Override
        public String toString() {
            return label;
        }
        public int getSize() {
            return size;
        }
        /**
         * Searches all constants in order and returns null when none carries the size; for
         * example, 1000 gives null while 32768 gives THIRTYTWOK.
         */
        public static ZeroFillSize fromSize(int anOption)
        {
            for (ZeroFillSize option : EnumSet.allOf(ZeroFillSize.class)) {
                if (option.size == anOption) {
                    return option;
                }
            }
            return null;
        }


    }

    /**
     * Builds the top panel: the CSI group (check box, then combo, label and concentration field)
     * above the pH group (indicator box, then pH label, pH field or its place-holder, and the
     * uncertainty label and field).
     */
    private void initLayout() {
        JPanel csiPanel = new JPanel(new GridBagLayout());
        UiHelper.updateToolTip(csiPresentBox, ConverterMessages.convViewCsiPresentToolTip$);

        GridBagConstraints csiPresentConstraints = new GridBagConstraints();
        csiPresentConstraints.insets = new Insets(0, 5, 5, 0);
        csiPresentConstraints.gridwidth = GridBagConstraints.REMAINDER;
        csiPresentConstraints.anchor = GridBagConstraints.WEST;
        csiPresentConstraints.weightx = 1;
        csiPanel.add(csiPresentBox, csiPresentConstraints);
        // Gives the combo an initial selection before any settings are loaded.
        csiComboBox.setSelectedIndex(0);
        UiHelper.updateToolTip(csiComboBox, ConverterMessages.convViewCsiComboBoxToolTip$);

        GridBagConstraints csiComboConstraints = new GridBagConstraints();
        csiComboConstraints.gridy = 1;
        csiComboConstraints.insets = new Insets(0, 30, 0, 5);
        csiPanel.add(csiComboBox, csiComboConstraints);

        csiConcField.setColumns(5);
        csiConcField.setHorizontalAlignment(SwingConstants.CENTER);
        UiHelper.updateToolTip(csiConcField, ConverterMessages.convViewCsiConcToolTip$);
        UiHelper.updateToolTip(csiLabel, ConverterMessages.convViewCsiConcToolTip$);

        GridBagConstraints csiConcConstraints = new GridBagConstraints();
        csiConcConstraints.insets = new Insets(0, 10, 0, 5);
        csiPanel.add(csiLabel, csiConcConstraints);
        csiConcConstraints.insets = new Insets(0, 0, 0, 10);
        csiPanel.add(csiConcField, csiConcConstraints);

        JPanel phPanel = new JPanel(new GridBagLayout());
        UiHelper.updateToolTip(phIndPresentBox, ConverterMessages.convViewPhIndPresentToolTip$);

        GridBagConstraints phIndLabelConstraints = new GridBagConstraints();
        phIndLabelConstraints.insets = new Insets(0, 5, 5, 0);
        phIndLabelConstraints.gridwidth = GridBagConstraints.REMAINDER;
        phIndLabelConstraints.anchor = GridBagConstraints.WEST;
        phIndLabelConstraints.weightx = 1;
        phPanel.add(phIndPresentBox, phIndLabelConstraints);

        JLabel samplePhLabel = new JLabel(ConverterMessages.convViewSamplePhText$);

        GridBagConstraints samplePhLabelConstraints = new GridBagConstraints();
        samplePhLabelConstraints.gridx = 0;
        samplePhLabelConstraints.gridy = 1;
        samplePhLabelConstraints.insets = new Insets(0, 30, 10, 0);
        phPanel.add(samplePhLabel, samplePhLabelConstraints);

        samplePhField.setColumns(5);
        samplePhField.setHorizontalAlignment(SwingConstants.CENTER);
        // The indicator box is still unselected here, so the numeric pH field starts visible;
        // phIndListener swaps the two later.
        samplePhField.setVisible(!phIndPresentBox.isSelected());
        UiHelper.updateToolTip(samplePhField, ConverterMessages.convViewSetPhChoiceTooltip$);

        GridBagConstraints samplePhConstraints = new GridBagConstraints();
        samplePhConstraints.insets = new Insets(0, 5, 10, 0);
        phPanel.add(samplePhField, samplePhConstraints);

        samplePhAutoField.setColumns(5);
        samplePhAutoField.setHorizontalAlignment(SwingConstants.CENTER);
        samplePhAutoField.setEnabled(false);
        samplePhAutoField.setVisible(phIndPresentBox.isSelected());
        UiHelper.updateToolTip(samplePhAutoField, ConverterMessages.convViewSetPhChoiceTooltip$);
        // The place-holder reuses the pH field's constraints, and GridBagLayout skips invisible
        // components, so only one of the two takes space at a time.
        phPanel.add(samplePhAutoField, samplePhConstraints);

        JLabel phErrorLabel = new JLabel(ConverterMessages.convViewSamplePhUncertText$);
        Font originalFont = phErrorLabel.getFont();
        // The uncertainty label is drawn 2 points larger than its default font.
        Font derivedFont = originalFont.deriveFont(originalFont.getSize2D() + 2);
        phErrorLabel.setFont(derivedFont);

        phErrorLabel.setFont(derivedFont);

        GridBagConstraints phErrorLabelConstraints = new GridBagConstraints();
        phErrorLabelConstraints.insets = new Insets(0, 5, 10, 5);
        phPanel.add(phErrorLabel, phErrorLabelConstraints);

        phUncertField.setColumns(4);
        phUncertField.setHorizontalAlignment(SwingConstants.CENTER);
        UiHelper.updateToolTip(phUncertField, ConverterMessages.convViewSamplePhUncertToolTip$);
        // Applies the same 0.5 rule as phIndListener at build time.
        if (phIndPresentBox.isSelected()) {
            phUncertField.setNumberValue(0.5);
        }

        GridBagConstraints phErrorConstraints = new GridBagConstraints();
        phErrorConstraints.insets = new Insets(0, 0, 10, 10);
        phErrorConstraints.anchor = GridBagConstraints.WEST;
        phPanel.add(phUncertField, phErrorConstraints);

        GridBagConstraints topConstraints = new GridBagConstraints();
        topConstraints.anchor = GridBagConstraints.WEST;
        topConstraints.gridwidth = GridBagConstraints.REMAINDER;
        topConstraints.insets = new Insets(5, 15, 10, 15);
        topConstraints.weightx = 1;
        // The CSI group takes the first grid row and the pH group goes below it at gridy 1.
        topPanel.add(csiPanel, topConstraints);
        topConstraints.insets = new Insets(10, 15, 5, 15);
        topConstraints.gridy = 1;
        topPanel.add(phPanel, topConstraints);
    }
}
