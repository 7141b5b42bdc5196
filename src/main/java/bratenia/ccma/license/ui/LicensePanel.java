/*
 * Edits a license settings model through a Swing panel of text fields, radio buttons, combos and
 * feature check boxes, and reports problems in a status bar. User edits reach the listeners, which
 * submit change objects to the editor and reload the panel. The state listener on the settings
 * also reloads it on every watched property change. loadFromModel pushes every model value back
 * into the components and then recomputes the status, while the updating flag makes the action,
 * item and mouse listeners ignore the events this reload causes. The constructor builds the
 * layout, then adds the listeners, then loads; dispose detaches the listeners again.
 */
package bratenia.ccma.license.ui;

import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.ui.swing.StatusLabel;
import bratenia.ccma.swing.ExclusiveButtonGroup;
import bratenia.ccma.swing.ListeningAction;
import bratenia.ccma.swing.SearchComboBox;
import bratenia.ccma.field.range.DateField;
import bratenia.ccma.field.range.EditListener;
import bratenia.ccma.field.range.EnhancedTextField;
import bratenia.ccma.field.range.NoOpEditListener;
import bratenia.ccma.field.range.StringField;
import bratenia.ccma.field.range.TextChangeEvent;
import bratenia.ccma.license2.License;
import bratenia.ccma.license2.LicenseFeature;
import bratenia.ccma.license2.LicenseKeyLevel;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.licman.LicManApplication;
import bratenia.ccma.licman.LicManMessages;
import bratenia.ccma.licman.LicenseFeatureGroup;
import bratenia.ccma.e.license.action.undo.ActivationKeyChange;
import bratenia.ccma.e.license.action.undo.ApplyFeatureGroupChange;
import bratenia.ccma.e.license.action.undo.EditionStringChange;
import bratenia.ccma.e.license.action.undo.ExpiryDateChange;
import bratenia.ccma.e.license.action.undo.LicenseFeaturesChange;
import bratenia.ccma.e.license.action.undo.LicenseKeyChange;
import bratenia.ccma.e.license.action.undo.LicenseeChange;
import bratenia.ccma.license3.LicenseSettings;
import bratenia.util.DateUtils;
import bratenia.util.ImageUtils;
import bratenia.util.Strings;

import com.google.common.base.Preconditions;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.UIManager;

/**
 * Displays and edits the license settings of the {@link LicManApplication}'s chart.
 * The top panel holds the activation key, licensee, version and expiry date, the middle panel selects either
 * a predefined {@link LicenseFeatureGroup} or a custom configuration, and the bottom panel holds the edition
 * string and the feature check boxes of the selected version.
 * <p>
 * The status bar at the bottom of the panel reports invalid fields, a past expiry date, the days left until
 * expiry and the last save date.
 *
 * @see LicenseFeatureGroup
 */
@SuppressWarnings("serial")
public final class LicensePanel extends JPanel {
    /**
     * Format of the save date shown in the status bar, for example: April 5 2012, 5:52 PM
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("MMMM d yyyy, h:mm a");

    /**
     * Source of the license settings, read through getChart(), and target of every change
     * submitted by the listeners.
     */
    private final LicManApplication editor;

    /**
     * Shows the one message chosen by updateStatus, or nothing when it clears the bar.
     */
    private StatusLabel messageBar = new StatusLabel();

    /**
     * Offers every LicenseKeyLevel; a selection by the user submits a LicenseKeyChange through the
     * item listener.
     */
    private final SearchComboBox editionCombo = new SearchComboBox(LicenseKeyLevel.values());

    private final StringField licenseeField = new StringField();

    /**
     * Released in dispose after the listeners are removed.
     */
    private final LicenseKeyField activationKeyField = new LicenseKeyField();

    /**
     * Only enabled while the expires radio is selected and the settings are editable; the three
     * shortcut actions added in createActivationPanel write into it.
     */
    private final DateField expiryDateField = new DateField();

    private final JRadioButton expiresRadio = new JRadioButton();

    private final JRadioButton neverExpiresRadio = new JRadioButton(LicManMessages.licensePanelNeverExpiresRadioText$);

    /**
     * Pairs the two expiry radios; the action listener reacts to events from this group, not to
     * the radios themselves.
     */
    private final ExclusiveButtonGroup expiresGroup = new ExclusiveButtonGroup(expiresRadio, neverExpiresRadio);

    private final JRadioButton predefinedRadio = new JRadioButton();

    private final EditionComboBox predefinedConfigCombo = new EditionComboBox();

    private final JRadioButton customRadio = new JRadioButton(LicManMessages.licensePanelCustomConfigRadioText$);

    /**
     * Pairs the predefined and custom radios; its action event applies the selected feature group
     * when the predefined radio is chosen.
     */
    private final ExclusiveButtonGroup configGroup = new ExclusiveButtonGroup(predefinedRadio, customRadio);

    /**
     * Uses EditionFormatter, so a blank text never becomes the field's value.
     */
    private final StringField editionField = new StringField(new EditionFormatter());

    /**
     * One check box per LicenseFeature, stored at the index equal to the feature's ordinal; the
     * action listener and loadFromModel both look boxes up by that index.
     */
    private final List featureBoxes = new ArrayList(LicenseFeature.values().length);

    /**
     * Two-column grid with 10 pixel gaps; layoutFeatureBoxes refills it with only the boxes
     * licensed for the current version.
     */
    private final JPanel featurePanel = new JPanel(new GridLayout(0,2,10,10));

    /**
     * Remembers that the user chose the custom radio, so loadFromModel keeps custom mode even when
     * the settings match a predefined group.
     */
    private boolean customSelected = false;

    /**
     * True only while loadFromModel writes into the components, so listeners that check it do not
     * turn those writes into new changes.
     */
    private boolean updating = false;

    /**
     * Each listener is kept in a field so removeListeners can detach the same instance later.
     */
    private StateListener stateListener;

    private ActionListener actionListener;

    private MouseListener mouseListener;

    private EditListener editListener;

    private PropertyChangeListener propertyListener;

    private FocusListener focusListener;

    private ItemListener itemListener;


    public LicensePanel(LicManApplication editor) {
        // The panel cannot work without an editor, since every method reads its settings.
        if (editor == null) throw new IllegalArgumentException();
        this.editor = editor;
        // The components must exist before listeners are attached, and listeners are attached
        // after the first load in buildLayout so that load triggers none of them; the final load
        // then runs with listeners in place.
        buildLayout();
        addListeners();
        loadFromModel();
    }


    /**
     * Cleans up this object
     * <p>
     * This method removes all listeners added by this panel and resets the
     * {@link #activationKeyField}.
     * </p>
     */
    public void dispose() {
        // Listeners go first so that releasing the key field cannot trigger a handler on a
        // disposed panel.
        removeListeners();
        activationKeyField.release();
    }


    /**
     * Sets the layout of this object
     * <p>
     * This method creates three components for the license panel, followed by the status bar:
     * <ul>
     *     <li>The activation key, licensee, version and expiry information</li>
     *     <li>The feature group configuration</li>
     *     <li>The edition and license features</li>
     * </ul>
     */
    private void buildLayout() {
        setLayout(new GridBagLayout());
        // One pixel top line in the look and feel's separator color; the other three sides are
        // zero.
        setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, UIManager.getColor("Separator.foreground")));

        final JPanel contentPanel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(5, 10, 5, 10);
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.NORTH;
        // REMAINDER makes each of the three sub-panels take a full row, stacking them top to
        // bottom.
        c.gridwidth = GridBagConstraints.REMAINDER;
        contentPanel.add(createActivationPanel(), c);

        // The configuration row is indented further than the boxed panels above and below it.
        c.insets = new Insets(10, 20, 0, 20);
        contentPanel.add(createConfigPanel(), c);

        c.insets = new Insets(5, 10, 5, 10);
        contentPanel.add(createFeaturesPanel(), c);

        c = new GridBagConstraints();
        // The content takes all extra vertical space, pushing the status bar to the bottom of the
        // panel.
        c.weighty = 1.0;
        c.anchor = GridBagConstraints.NORTH;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.insets = new Insets(10, 0, 0, 0);
        add(contentPanel, c);

        c.weighty = 0.0;
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.NORTHEAST;
        c.insets = new Insets(5, 10, 10, 20);
        // NORTHEAST with weightx 1 keeps the message right-aligned in its row.
        add(messageBar, c);

        // Fills the new components once; no listeners exist yet at this point.
        loadFromModel();
    }


    /**
     * Create the top panel of the License Dialog.  Listeners are not added.
     *
     * @return the top panel of the License Dialog
     */
    private JComponent createActivationPanel() {
        GridBagConstraints c = new GridBagConstraints();

        final JPanel fieldsPanel = new JPanel(new GridBagLayout());
        final JPanel activationPanel = new JPanel(new GridBagLayout());
        c.insets = new Insets(10, 5, 10, 5);
        activationPanel.add(fieldsPanel, c);
        // Wraps the grid of fields in a titled border without a title, and the 10 and 5 pixel
        // insets above pad the fields inside it.
        activationPanel.setBorder(ImageUtils.createTitledBorder((String) null));

        final Insets leftInset = new Insets(5, 10, 5, 3);
        final Insets rightInset = new Insets(5, 3, 5, 10);

        c.anchor = GridBagConstraints.EAST;
        JLabel label = new JLabel(LicManMessages.licensePanelActivationKeyLabelText$);
        c.insets = leftInset;
        fieldsPanel.add(label, c);

        c.anchor = GridBagConstraints.WEST;
        c.insets = rightInset;
        // Each label sits in the left cell ending at EAST, and each field ends its row with
        // REMAINDER, giving a two-column label/field grid.
        c.gridwidth = GridBagConstraints.REMAINDER;
        final Font font = Font.decode("Lucida Sans Typewriter");
        activationKeyField.setFont(font);
        // Width of 32 columns in a monospaced font sizes the key field; the licensee field below
        // copies this preferred size so both fields line up.
        activationKeyField.setColumns(32);
        // Pinning minimum to preferred stops GridBagLayout from shrinking the field to its minimum
        // size when space runs short.
        activationKeyField.setMinimumSize(activationKeyField.getPreferredSize());
        UiHelper.updateToolTip(activationKeyField, LicManMessages.licensePanelActivationKeyTooltip$);
        fieldsPanel.add(activationKeyField, c);

        label = new JLabel(LicManMessages.licensePanelLicenseeLabelText$);
        c.insets = leftInset;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.EAST;
        c.gridwidth = 1;
        fieldsPanel.add(label, c);

        licenseeField.setColumns(0);
        // Zero columns lets the copied preferred size decide the width instead of a column count.
        licenseeField.setPreferredSize(activationKeyField.getPreferredSize());
        licenseeField.setMinimumSize(licenseeField.getPreferredSize());
        UiHelper.updateToolTip(licenseeField, LicManMessages.licensePanelLicenseeTooltip$);
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.insets = rightInset;
        c.anchor = GridBagConstraints.WEST;
        fieldsPanel.add(licenseeField, c);

        // Holds the version, expiry radios and date field in one row, added to the fields grid as
        // a single full-width cell.
        final JPanel expiryPanel = new JPanel(new GridBagLayout());

        label = new JLabel(LicManMessages.licensePanelVersionLabelText$);
        c.insets = leftInset;
        c.anchor = GridBagConstraints.EAST;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.NONE;
        expiryPanel.add(label, c);

        c.insets = rightInset;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        UiHelper.updateToolTip(editionCombo, LicManMessages.licensePanelVersionTooltip$);
        expiryPanel.add(editionCombo, c);

        label = new JLabel(LicManMessages.licensePanelExpiresRadioText$);
        // Extra left inset separates the expiry controls from the version combo on the same row.
        c.insets = new Insets(5, 30, 5, 3);
        c.anchor = GridBagConstraints.EAST;
        expiryPanel.add(label, c);

        c.insets = rightInset;
        c.insets = new Insets(5, 3, 5, 0);
        c.anchor = GridBagConstraints.WEST;
        UiHelper.updateToolTip(expiresRadio, LicManMessages.licensePanelExpiresTooltip$);
        expiryPanel.add(expiresRadio, c);

        expiryDateField.setMinimumSize(expiryDateField.getPreferredSize());
        // Each action becomes a shortcut on the date field that fills in a date relative to today.
        expiryDateField.addAction(new Expiry30DaysAction());
        expiryDateField.addAction(new Expiry6MonthsAction());
        expiryDateField.addAction(new Expiry1YearAction());
        UiHelper.updateToolTip(expiryDateField, LicManMessages.licensePanelExpiresTooltip$);
        c.insets = new Insets(5, 0, 5, 5);
        expiryPanel.add(expiryDateField, c);

        c.insets = rightInset;
        UiHelper.updateToolTip(neverExpiresRadio, LicManMessages.licensePanelNeverExpiresTooltip$);
        expiryPanel.add(neverExpiresRadio, c);

        // RELATIVE plus REMAINDER places the expiry row below the licensee row, spanning both
        // columns.
        c.gridx = GridBagConstraints.RELATIVE;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = new Insets(7, 0, 5, 0);
        fieldsPanel.add(expiryPanel, c);

        return activationPanel;
    }


    /**
     * Create the middle panel of the License Dialog.  Listeners are not added.
     *
     * @return the middle panel of the License Dialog
     */
    private JComponent createConfigPanel() {
        GridBagConstraints c = new GridBagConstraints();

        final JPanel panel = new JPanel(new GridBagLayout());
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(5, 0, 5, 0);

        UiHelper.updateToolTip(predefinedRadio, LicManMessages.licensePanelPredefinedConfigTooltip$);
        panel.add(predefinedRadio, c);

        c.fill = GridBagConstraints.HORIZONTAL;
        UiHelper.updateToolTip(predefinedConfigCombo, LicManMessages.licensePanelPredefinedConfigTooltip$);
        // Only the combo stretches horizontally; the radio keeps its natural width.
        panel.add(predefinedConfigCombo, c);

        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0;
        // Spanning two cells and the 20 pixel left inset set the custom radio apart from the
        // predefined combo.
        c.gridwidth = 2;
        c.insets = new Insets(5, 20, 5, 0);
        UiHelper.updateToolTip(customRadio, LicManMessages.licensePanelCustomConfigTooltip$);
        panel.add(customRadio, c);

        c.weightx = 1.0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        // Empty filler takes all extra width, so the radios and combo stay packed to the left.
        panel.add(new JPanel(), c);

        return panel;
    }


    /**
     * Create the bottom panel of the License Dialog.  Listeners are not added.
     *
     * @return the bottom panel of the License Dialog
     * @see #layoutFeatureBoxes(LicenseKeyLevel)
     */
    private JComponent createFeaturesPanel() {
        // Creates the boxes in ordinal order; the assert below checks that list index and ordinal
        // stay equal.
        for (LicenseFeature feature : LicenseFeature.values()) {
            final JCheckBox box = new JCheckBox(feature.getKey());
            String tooltip = null;
            // Each feature gets its own message key as tooltip; a feature without a case here
            // keeps a null tooltip.
            switch (feature) {
                case LIBMAN: {
                	tooltip = LicManMessages.licensePanelFeatureLibmanTooltip$;
                	break;
                }
                case CMX_AUTHORING: {
                	tooltip = LicManMessages.licensePanelFeatureCMXAuthoringTooltip$;
                	break;
                }
                case PROCESSOR: {
                	tooltip = LicManMessages.licensePanelFeatureProcessorTooltip$;
                	break;
                }
                case CUSTOMIZER: {
                	tooltip = LicManMessages.licensePanelFeatureCustomizerTooltip$;
                	break;
                }
                case PROFILER: {
                	tooltip = LicManMessages.licensePanelFeatureProfilerTooltip$;
                	break;
                }
                case SIMULATOR: {
                	tooltip = LicManMessages.licensePanelFeatureSimulatorTooltip$;
                	break;
                }
                case LICMAN: {
                	tooltip = LicManMessages.licensePanelFeatureLicmanTooltip$;
                	break;
                }
				case DEBUG_ALLOWED: {
                	tooltip = LicManMessages.licensePanelFeatureDebugTooltip$;
                	break;
                }
                case BETA: {
                	tooltip = LicManMessages.licensePanelFeatureBetaTooltip$;
                	break;
                }
                case PROFILER_SAVE: {
                	tooltip = LicManMessages.licensePanelFeatureProfilerSaveTooltip$;
                	break;
                }
                case PROCESSOR_SAVE: {
                	tooltip = LicManMessages.licensePanelFeatureProcessorSaveTooltip$;
                	break;
                }
                case CUSTOMIZER_SAVE: {
                	tooltip = LicManMessages.licensePanelFeatureCustomizerTooltip$;
                	break;
                }
                case SIMULATOR_SAVE: {
                	tooltip = LicManMessages.licensePanelFeatureSimulatorSaveTooltip$;
                	break;
                }
                case PROFILER_BATCH_PROFILE: {
                	tooltip = LicManMessages.licensePanelFeatureProfBatchProfileTooltip$;
                	break;
                }
                case PROFILER_SPECTRAL_BINNING: {
                	tooltip = LicManMessages.licensePanelFeatureProfSpecBinningTooltip$;
                	break;
                }
                case INTERNAL_UPDATER: {
                	tooltip = LicManMessages.licensePanelFeatureInternalUpdaterTooltip$;
                	break;
                }
                case PROCESSOR_BATCH_IMPORT: {
                	tooltip = LicManMessages.licensePanelFeatureProcBatchImportTooltip$;
                	break;
                }
            }
            UiHelper.updateToolTip(box, tooltip);
            featureBoxes.add(box);
            assert feature.ordinal() == featureBoxes.indexOf(box);
        }

        // Picks the version with the most licensed features; with a strict comparison, on a tie
        // the first in values() order wins. Laying that version out first lets the frozen
        // preferred size below fit the largest grid.
        LicenseKeyLevel biggest = null;
        int max = 0;
        for (LicenseKeyLevel version : LicenseKeyLevel.values()) {
            EnumSet<LicenseFeature> features = LicenseFeature.featuresFor(version);
            if (features.size() > max) {
                max = features.size();
                biggest = version;
            }
        }
        // If no version had any feature, biggest would stay null and layoutFeatureBoxes would
        // reject it.
        layoutFeatureBoxes(biggest);

        final Insets leftInset = new Insets(5, 10, 5, 3);
        final Insets rightInset = new Insets(5, 3, 5, 10);

        final JPanel featuresPanel = new JPanel(new GridBagLayout());
        GridBagConstraints fpc = new GridBagConstraints();
        final JPanel wrapperPanel = new JPanel(new GridBagLayout());
        fpc.insets = new Insets(10, 5, 10, 5);
        wrapperPanel.add(featuresPanel, fpc);
        wrapperPanel.setBorder(ImageUtils.createTitledBorder((String) null));

        fpc.anchor = GridBagConstraints.CENTER;
        fpc.weightx = 0.3;
        // Left filler with weight 0.3 shares the first row with the edition sub-panel at 0.6, so
        // about a third of the spare width indents the content.
        featuresPanel.add(new JPanel(), fpc);

        // Sub-panel makes sure field will be pushed to west part of available space.

        JPanel editionSubPanel = new JPanel(new GridBagLayout());

        JLabel editionLabel = new JLabel(LicManMessages.licensePanelEditionLabelText$);
        fpc.anchor=GridBagConstraints.EAST;
        fpc.weightx=0.0;
        fpc.insets = leftInset;
        editionSubPanel.add(editionLabel, fpc);

        fpc.anchor=GridBagConstraints.WEST;
        fpc.fill = GridBagConstraints.HORIZONTAL;
        fpc.weightx=0.8;
        fpc.insets = rightInset;
        UiHelper.updateToolTip(editionField, LicManMessages.licensePanelEditionTooltip$);
        // Label, field at weight 0.8 and filler at 0.2 keep the edition field from stretching
        // across the full row.
        editionSubPanel.add(editionField, fpc);
        // Freezes the field's current preferred size so later text does not change its width.
        editionField.setPreferredSize(editionField.getPreferredSize());

        // REMAINDER stays set in fpc, so the sub-panel added next to featuresPanel also ends the
        // first row.
        fpc.gridwidth = GridBagConstraints.REMAINDER;
        fpc.weightx= 0.2;
        editionSubPanel.add(new JPanel(), fpc);

        fpc.weightx=0.6;
        featuresPanel.add(editionSubPanel,fpc);

        fpc.fill = GridBagConstraints.HORIZONTAL;
        // gridx 1 places the feature grid on the next row under the edition sub-panel, aligned
        // with it and past the left filler.
        fpc.gridx = 1;
        featuresPanel.add(featurePanel, fpc);
        fpc.gridx = GridBagConstraints.RELATIVE;
        fpc.fill = GridBagConstraints.NONE;
        // Freezes the size computed from the biggest version's layout, so relayouts for smaller
        // versions do not shrink the panel.
        featuresPanel.setPreferredSize(featuresPanel.getPreferredSize());
        
        return wrapperPanel;
    }


    /**
     * Recomputes the status message from the validity of the fields, the expiry date, the selected
     * features and the component that currently has the focus, and tells the settings whether saving
     * is prohibited.
     * <p>
     * While a field with an invalid value has the focus, messages about the other fields are held back.
     * If no problem is found, the focused expiry date field shows the days left until expiry, and a
     * saved, unmodified document shows its save date. Messages are only shown while the settings are
     * editable.
     */
    private void updateStatus() {

        // Called on every keystroke, focus change and reload, so it recomputes everything from the
        // current component state.
        final LicenseSettings settings = editor.getChart();

        // Validity of fields
        final boolean isLicenseeValid = licenseeField.isStatusValid() && !Strings.isBlank(licenseeField.getStringValue());
        // A text field counts as valid only when its formatter accepts the text and the string is
        // not blank.
        final boolean isActKeyValid = activationKeyField.isStatusValid() && !Strings.isBlank(activationKeyField.getStringValue());
        final boolean isEditionValid = editionField.isStatusValid() && !Strings.isBlank(editionField.getStringValue());
        // Never-expires needs no date; otherwise the date field's content must parse.
        final boolean isExpiringDateSet = expiresGroup.isSelected(neverExpiresRadio) || expiryDateField.isStatusValid();
        // True when an expiry date is in use and the current time is past the end of that day; it
        // yields a warning, not a save block.
        final boolean isExpiringSoon = isExpiringDateSet && expiresRadio.isSelected() && System.currentTimeMillis() > License.endOfDay(expiryDateField.getDate());
        final boolean isFeatureChecked = isAnyFeatureBoxChecked();

        final Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        // True when the focused component is itself the field with a problem; then messages about
        // other fields are held back so the message matches where the user is typing.
        final boolean isActivatingSettings = focusOwner == licenseeField && !isLicenseeValid ||
                                             focusOwner == activationKeyField && !isActKeyValid ||
                                             focusOwner == expiryDateField && (!isExpiringDateSet || isExpiringSoon) ||
                                             focusOwner == editionField && !isEditionValid;

        StatusLabel.StatusMessage statusMessage = null;
        // Priority order is activation key, licensee, expiry, then edition and features. For
        // example, with focus on a blank edition field and an invalid key, the key branch is
        // skipped because focus is not on the key, and the edition message wins.
        if (!isActKeyValid && (!isActivatingSettings || activationKeyField == focusOwner)) {
            // Key text shorter than 29 characters gets the incomplete INFO message; at 29 or more
            // characters an invalid key is reported as an error.
            if (activationKeyField.getText().length() < 29) {
                statusMessage = new StatusLabel.StatusMessage(LicManMessages.licensePanelIncompleteActKeyMsg$, StatusLabel.Severity.INFO);
            } else {
                statusMessage = new StatusLabel.StatusMessage("Activation key is invalid.", StatusLabel.Severity.ERR);
            }
        } else if (!isLicenseeValid && (!isActivatingSettings || licenseeField == focusOwner)) {
            statusMessage = new StatusLabel.StatusMessage(LicManMessages.licensePanelInvalidLicenseeMsg$, StatusLabel.Severity.INFO);
        } else if (isExpiringDateSet && !isExpiringSoon || isActivatingSettings && expiryDateField != focusOwner) {
            if (!isEditionValid && (!isActivatingSettings || editionField == focusOwner)) {
                statusMessage = new StatusLabel.StatusMessage(LicManMessages.licensePanelInvalidEditionMsg$, StatusLabel.Severity.ERR);
            } else if (!isFeatureChecked) {
                statusMessage = new StatusLabel.StatusMessage(LicManMessages.licensePanelInvalidFeaturesMsg$, StatusLabel.Severity.ERR);
            }
        } else if (isExpiringSoon) {
            statusMessage = new StatusLabel.StatusMessage(LicManMessages.licensePanelPastExpiryMsg$, StatusLabel.Severity.WARN);
        } else {
            statusMessage = new StatusLabel.StatusMessage(LicManMessages.licensePanelInvalidExpiryMsg$, StatusLabel.Severity.ERR);
        }

        if (statusMessage == null && focusOwner == expiryDateField) {
            // Subtracts the start of today from the start of the expiry day and divides
            // milliseconds by 86,400,000; for example, 259,200,000 ms gives 3 days. The plural
            // text is used for every count except 1.
            final long days = (DateUtils.startOfDay(expiryDateField.getDate()) - DateUtils.startOfDay(System.currentTimeMillis())) / 1000 / 60 / 60 / 24;
            statusMessage = new StatusLabel.StatusMessage(
                    LicManMessages.printf(LicManMessages.pluralize(LicManMessages.licensePanelExpiresInMsg$, days != 1), days),
                    StatusLabel.Severity.OK);
        }

        // With nothing else to say, a saved and unmodified document shows its save date.
        if (statusMessage == null && settings.getSaveDate() != null && !settings.isModified()) {
            final Date date = new Date(settings.getSaveDate());
            statusMessage = new StatusLabel.StatusMessage(LicManMessages.printf(
                    LicManMessages.licensePanelSaveDateMsg$, dateFormat.format(date)), StatusLabel.Severity.OK);
        }
        // Messages appear only while the settings take input, the same condition loadFromModel
        // uses to enable the components.
        if (statusMessage != null && settings.hasPendingInput()) {
            messageBar.setMessage(statusMessage);
        } else {
            messageBar.clear();
        }

        // Save is blocked by any missing or invalid field or when no box is checked; a past expiry
        // date alone does not block it.
        final boolean isSaveProhibited = !isLicenseeValid || !isActKeyValid || !isExpiringDateSet || !isEditionValid || !isFeatureChecked;
        // The class name is passed along with the flag, identifying this panel as the source of
        // the setting.
        settings.setSaveProhibited(isSaveProhibited, getClass().getSimpleName());
    }


    /**
     * Finds the predefined configuration that matches the given licenses settings.
     *
     * @param key the license key of the settings
     * @param edition the edition string of the settings
     * @param features the selected features in the settings
     * @return the matching feature group, or <code>null</code> if there is none
     */
    private LicenseFeatureGroup findPredefinedConfig(LicenseKeyLevel key, String edition, EnumSet features) {
        LicenseFeatureGroup selectedGroup = null;
        // Only groups for the given version are searched, and the first match wins.
        for (LicenseFeatureGroup group : (Iterable<LicenseFeatureGroup>) LicenseFeatureGroup.getGroupsForVersion(key)) {
            // Both the description text and the feature set must match exactly; a null edition
            // matches no group.
            if (group.getDescription().equals(edition) && group.getFeatures().equals(features)) {
                selectedGroup = group;
                break;
            }
        }
        return selectedGroup;
    }

    /**
     * Synchronizes the display elements in this panel with the license settings of the {@link #editor}
     * This method is meant to update the contents of the panel every time there is a change to the
     * license settings in the editor.
     * <p>
     * <code>loadFromModel</code> updates the version, configuration, expiry, feature, edition, licensee
     * and activation key components and their enabled state, then refreshes the status bar.
     */
    private void loadFromModel() {
        // Raised before any component is touched and cleared only after all of them are set, so
        // listeners checking it skip the whole reload.
        updating = true;

        final LicenseSettings settings = editor.getChart();
        final LicenseKeyLevel currentVersion = settings.getLicKey();
        // The settings' pending-input state drives every setEnabled call below.
        final boolean editable = settings.hasPendingInput();

        // - Area: top
        editionCombo.setSelectedItem(currentVersion);
        editionCombo.setEnabled(editable);

        // The combo is refilled with the groups of the current version before a group is selected
        // in it.
        predefinedConfigCombo.setEditions(currentVersion);

        final LicenseFeatureGroup group = findPredefinedConfig(currentVersion, settings.getEdition(), settings.getLicFeatures());

        // The combo selection is left alone in custom mode or when no group matches.
        if (!customSelected && group != null) {
            predefinedConfigCombo.setSelectedItem(group);
        }

        // Custom mode applies when the user chose it or when the settings match no predefined
        // group.
        final boolean custom = customSelected || group == null;
        configGroup.select(custom ? customRadio : predefinedRadio);
        predefinedRadio.setEnabled(editable);
        customRadio.setEnabled(editable);
        predefinedConfigCombo.setEnabled(editable && !custom);

        final long expiry = settings.getExpDate();
        // Long.MAX_VALUE stands for never expires; in that case the date field keeps its previous
        // date.
        if (expiry < Long.MAX_VALUE) {
            expiresRadio.setSelected(true);
            expiryDateField.setDate(expiry);
        } else {
            neverExpiresRadio.setSelected(true);
        }
        neverExpiresRadio.setEnabled(editable);
        expiresRadio.setEnabled(editable);
        // Read back from the group after selecting, so the date field is enabled only when the
        // expires radio is chosen.
        final boolean expires = expiresGroup.isSelected(expiresRadio);
        expiryDateField.setEnabled(editable && expires);

        // - Area: bottom
        layoutFeatureBoxes(currentVersion);
        // Every box is updated, including boxes hidden for the version, so their state always
        // matches the model.
        EnumSet<LicenseFeature> features = settings.getLicFeatures();
        for (LicenseFeature feature : LicenseFeature.values()) {
            final JCheckBox featureBox = (JCheckBox) featureBoxes.get(feature.ordinal());
            featureBox.setSelected(features.contains(feature));
            // In predefined mode the boxes only display the group's features and cannot be
            // changed.
            featureBox.setEnabled(editable && custom);
        }
        editionField.setStringValue(settings.getEdition());
        editionField.setEnabled(editable && custom);

        // - Area: top
        licenseeField.setStringValue(settings.getLicensee());
        licenseeField.setEnabled(editable);
        activationKeyField.setStringValue(settings.getActKey());
        activationKeyField.setEnabled(editable);

        // Cleared before updateStatus, which reads the freshly set component values.
        updating = false;
        updateStatus();
    }


    /**
     * Sets the position of the checkboxes in the feature layout to reflect the chart version.
     * Only the features licensed for the version are displayed.
     *
     * @param version the license key of the chart.
     */
    private void layoutFeatureBoxes(LicenseKeyLevel version) {
        // Throws on null, so a version must always be given.
        Preconditions.checkNotNull(version);

        // Features in this list fill the left column in this order; only the ones licensed for the
        // version are placed.
        final LicenseFeature[] prioritySequence = { LicenseFeature.PROCESSOR,
                                                    LicenseFeature.PROFILER,
                                                    LicenseFeature.LIBMAN,
                                                    LicenseFeature.CUSTOMIZER,
                                                    LicenseFeature.SIMULATOR,
                                                    LicenseFeature.PROCESSOR_SAVE,
                                                    LicenseFeature.PROFILER_SAVE,
                                                    LicenseFeature.CUSTOMIZER_SAVE,
                                                    LicenseFeature.SIMULATOR_SAVE,
                                                    LicenseFeature.PROCESSOR_BATCH_IMPORT,
                                                    LicenseFeature.PROFILER_SPECTRAL_BINNING,
                                                    LicenseFeature.PROFILER_BATCH_PROFILE };

        // The grid is cleared and rebuilt on every call, so boxes of unlicensed features drop out
        // of view.
        featurePanel.removeAll();
        final EnumSet<LicenseFeature> licensedFeatures = LicenseFeature.featuresFor(version);

        // Cloning keeps the licensed set intact; the copy holds licensed features outside the
        // priority list, iterated in enum order.
        final EnumSet<LicenseFeature> otherFeatures = licensedFeatures.clone();
        otherFeatures.removeAll(Arrays.asList(prioritySequence));
        final Iterator<LicenseFeature> otherIter = otherFeatures.iterator();

        // Each placed priority feature starts a new row and takes the next other feature as its
        // partner. For example, with PROCESSOR, PROFILER and others A, B, C licensed, the rows are
        // PROCESSOR|A, PROFILER|B, then C with an empty right cell.
        for (final LicenseFeature feature : prioritySequence) {
            if (licensedFeatures.contains(feature)) {
                featurePanel.add((JComponent)featureBoxes.get(feature.ordinal()));
                if (otherIter.hasNext()) {
                    final LicenseFeature other = otherIter.next();
                    featurePanel.add((JComponent)featureBoxes.get(other.ordinal()));
                } else {
                    // A blank panel keeps the two-column alignment when no other feature is left
                    // to pair.
                    featurePanel.add(new JPanel());
                }
            }
        }
        // Leftover other features fill the remaining cells left to right.
        while (otherIter.hasNext()) {
            final LicenseFeature other = otherIter.next();
            featurePanel.add((JComponent)featureBoxes.get(other.ordinal()));
        }

        // Needed after removeAll and add on a displayed container to relayout and redraw the grid.
        featurePanel.revalidate();
        featurePanel.repaint();
    }


    /**
     * Listens to the settings of the {@link #editor} and to the components of this panel:
     * <ul>
     *     <li>{@link #stateListener} - reloads the panel when the license settings change</li>
     *     <li>{@link #actionListener} - applies changes of the radio buttons and feature check boxes</li>
     *     <li>{@link #itemListener} - applies changes of the version and predefined configuration combos</li>
     *     <li>{@link #propertyListener} - applies changes of the <code>value</code> property of the fields</li>
     *     <li>{@link #editListener} - updates the status while the user types</li>
     *     <li>{@link #mouseListener} - selects the matching radio button when its combo or date field is clicked</li>
     *     <li>{@link #focusListener} - updates the status when a field gains or loses the focus</li>
     * </ul>
     */
    private void addListeners() {
        final LicenseSettings settings = editor.getChart();

        // Every watched property change ends in a full reload, whatever the element.
        stateListener = new StateListener() {
            @Override
            public void onStateChanged(final ObservableState state, final String elementID) {
                // When the document file changes, custom mode is reset for no file, or recomputed
                // from whether the loaded settings match a predefined group.
                if (elementID.equals("doc_real_file")) {
                    if (settings.getFile() == null) {
                        customSelected = false;
                    } else {
                        LicenseFeatureGroup group = findPredefinedConfig(settings.getLicKey(), settings.getEdition(), settings.getLicFeatures());
                        customSelected = (group == null);
                    }
                }
                if (elementID.equals("user_input")) {
                    // Commits or reverts the text of a field that still has focus before the
                    // reload overwrites it.
                    EnhancedTextField.commitOrRevertFocusedField(editor.getModel(), false);
                }
                loadFromModel();
            }
        };

        // Registers the same listener for each property; removeListeners detaches it with a single
        // call.
        settings.addPropertyListener(stateListener, "licensee");
        settings.addPropertyListener(stateListener, "edition");
        settings.addPropertyListener(stateListener, "act_key");
        settings.addPropertyListener(stateListener, "exp_date");
        settings.addPropertyListener(stateListener, "save_date");
        settings.addPropertyListener(stateListener, "lic_key");
        settings.addPropertyListener(stateListener, "lic_features");
        settings.addPropertyListener(stateListener, "doc_real_file");
        settings.addPropertyListener(stateListener, "doc_needs_sv");
        settings.addPropertyListener(stateListener, "user_input");

        actionListener = new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                final Object source = e.getSource();
                // Events caused by loadFromModel are ignored, preventing a reload from submitting
                // the values it just wrote.
                if (!updating) {
                    if (source == expiresGroup) {
                        final Long expDate;
                        // Never expires stores Long.MAX_VALUE; switching to expires uses the
                        // field's date if it parses, and otherwise the current time.
                        if (expiresGroup.isSelected(neverExpiresRadio)) {
                            expDate = Long.MAX_VALUE;
                        } else if (expiryDateField.isStatusValid()) {
                            expDate = expiryDateField.getDate();
                        } else {
                            expDate = System.currentTimeMillis();
                        }
                        editor.submit(new ExpiryDateChange(editor, expDate), true);
                    } else if (source == configGroup && configGroup.isSelected(predefinedRadio)) {
                        assert predefinedConfigCombo.getSelectedGroup() != null;
                        editor.submit(new ApplyFeatureGroupChange(editor, predefinedConfigCombo.getSelectedGroup()), true);
                    } else if (featureBoxes.contains(source)) {
                        final int fIndex = featureBoxes.indexOf(source);
                        final EnumSet<LicenseFeature> newFeatures = settings.getLicFeatures();
                        // The box's list index is the feature's ordinal, so values() maps it back
                        // to the feature.
                        final LicenseFeature feature = LicenseFeature.values()[fIndex];
                        if (((JCheckBox) source).isSelected()) {
                            newFeatures.add(feature);
                        } else {
                            newFeatures.remove(feature);
                        }
                        // The whole changed set is submitted, not a single added or removed
                        // feature.
                        editor.submit(new LicenseFeaturesChange(editor, newFeatures), true);
                    }
                    // Radio events are checked separately, so the mode is recorded even though the
                    // config group also reported the change.
                    if (source == predefinedRadio || source == customRadio) {
                        customSelected = source == customRadio;
                    }

                    // Reloads so enabled states and the status follow the new mode or value at
                    // once.
                    loadFromModel();
                }
            }
        };

        expiresGroup.addActionListener(actionListener);
        configGroup.addActionListener(actionListener);
        predefinedRadio.addActionListener(actionListener);
        customRadio.addActionListener(actionListener);
        for (Object rawBox : featureBoxes) {
            final JCheckBox box = (JCheckBox) rawBox;
            box.addActionListener(actionListener);
        }

        itemListener = new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                Object source = e.getSource();
                if (!updating) {
                    // The version combo always submits; the predefined combo only applies a group
                    // while the predefined radio is selected.
                    if (source == editionCombo) {
                        final LicenseKeyLevel newLevel = (LicenseKeyLevel) editionCombo.getSelectedItem();
                        editor.submit(new LicenseKeyChange(editor, newLevel), true);
                    } else if (source == predefinedConfigCombo && configGroup.isSelected(predefinedRadio)) {
                        assert predefinedConfigCombo.getSelectedGroup() != null;
                        editor.submit(new ApplyFeatureGroupChange(editor, predefinedConfigCombo.getSelectedGroup()), true);
                    }
                }
            }
        };
        editionCombo.addItemListener(itemListener);
        predefinedConfigCombo.addItemListener(itemListener);

        // Reacts to committed values of the four fields and does not check the updating flag; only
        // values the formatter accepted are submitted.
        propertyListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                final Object source = evt.getSource();
                if (source == editionField && editionField.isStatusValid()) {
                    // Editions are stored lower case and without surrounding spaces, so they can
                    // match group descriptions.
                    final String newEdition = editionField.getStringValue().toLowerCase().trim();
                    editor.submit(new EditionStringChange(editor, newEdition), true);
                } else if (source == expiryDateField && expiryDateField.isStatusValid()) {
                    editor.submit(new ExpiryDateChange(editor, expiryDateField.getDate()), true);
                } else if (source == licenseeField && licenseeField.isStatusValid()) {
                    editor.submit(new LicenseeChange(editor, licenseeField.getStringValue().trim()), true);
                } else if (source == activationKeyField && activationKeyField.isStatusValid()) {
                    editor.submit(new ActivationKeyChange(editor, activationKeyField.getStringValue().trim()), true);
                }
                // Reloads even when nothing was submitted, which puts the model value back into a
                // field with an invalid value.
                loadFromModel();
            }
        };

        licenseeField.addPropertyChangeListener("value", propertyListener);
        activationKeyField.addPropertyChangeListener("value", propertyListener);
        expiryDateField.addPropertyChangeListener("value", propertyListener);
        editionField.addPropertyChangeListener("value", propertyListener);

        // Refreshes only the status while the user types; no value is submitted until the field
        // commits.
        editListener = new NoOpEditListener() {
            @Override
            public void onEdit(TextChangeEvent ev) {
                updateStatus();
            }
        };

        licenseeField.addEditListener(editListener);
        activationKeyField.addEditListener(editListener);
        expiryDateField.addEditListener(editListener);
        editionField.addEditListener(editListener);

        mouseListener = new MouseAdapter(){
            @Override
            public void mouseClicked(MouseEvent e) {
                Object source = e.getSource();
                if (!updating) {
                    // Clicking the combo while in custom mode switches to predefined mode, and the
                    // click is consumed.
                    if (source == predefinedConfigCombo && !predefinedRadio.isSelected()) {
                        customSelected = false;
                        predefinedRadio.setSelected(true);
                        e.consume();
                    } else if (source == expiryDateField && !expiresRadio.isSelected()) {
                        expiresRadio.setSelected(true);
                    }
                }
            }
        };
        // Only the combo and date field get the mouse listener, since their radio is the one to
        // select on click.
        expiryDateField.addMouseListener(mouseListener);
        predefinedConfigCombo.addMouseListener(mouseListener);

        // The status message must always reflect the message of the field that
        // has the focus.

        focusListener = new FocusListener() {
            @Override
            public void focusLost(FocusEvent e) {
                updateStatus();
            }
            @Override
            public void focusGained(FocusEvent e) {
                updateStatus();
            }
        };

        // Both gaining and losing focus change which field's message updateStatus shows.
        licenseeField.addFocusListener(focusListener);
        activationKeyField.addFocusListener(focusListener);
        expiryDateField.addFocusListener(focusListener);
        editionField.addFocusListener(focusListener);
    }

    
    /**
     * Cleans up the listeners to the license panel by calling the
     * <code>removeActionListener</code>, <code>removeItemListener</code>,
     * <code>removePropertyChangeListener</code>, <code>removeEditListener</code>,
     * <code>removeMouseListener</code> and <code>removeFocusListener</code>
     * methods on each of the components that had a listener set in
     * {@link #addListeners()}, as well as calling <code>removeListener</code>
     * on the editor's settings.
     */
    private void removeListeners() {
        // Detaches the state listener from the settings under every property it was registered
        // for.
        editor.getChart().removeListener(stateListener);

        // Mirrors addListeners component by component; each listener is removed from exactly the
        // components it was added to.
        expiresGroup.removeActionListener(actionListener);
        configGroup.removeActionListener(actionListener);
        predefinedRadio.removeActionListener(actionListener);
        customRadio.removeActionListener(actionListener);
        for (Object rawBox : featureBoxes) {
            final JCheckBox box = (JCheckBox) rawBox;
            box.removeActionListener(actionListener);
        }

        editionCombo.removeItemListener(itemListener);
        predefinedConfigCombo.removeItemListener(itemListener);

        licenseeField.removePropertyChangeListener("value", propertyListener);
        activationKeyField.removePropertyChangeListener("value", propertyListener);
        expiryDateField.removePropertyChangeListener("value", propertyListener);
        editionField.removePropertyChangeListener("value", propertyListener);

        licenseeField.removeEditListener(editListener);
        activationKeyField.removeEditListener(editListener);
        expiryDateField.removeEditListener(editListener);
        editionField.removeEditListener(editListener);

        expiryDateField.removeMouseListener(mouseListener);
        predefinedConfigCombo.removeMouseListener(mouseListener);

        licenseeField.removeFocusListener(focusListener);
        activationKeyField.removeFocusListener(focusListener);
        expiryDateField.removeFocusListener(focusListener);
        editionField.removeFocusListener(focusListener);
    }


    /**
     * An action to set the expiry date to 30 days from now
     */
    private class Expiry30DaysAction extends ListeningAction {

        private Expiry30DaysAction() {
            name = LicManMessages.licensePanelExpiry30DaysLinkName$;
            description = LicManMessages.licensePanelExpiry30DaysLinkTooltip$;
            // Applies the name and description set just above to the action.
            applyPending();
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            // The date is 30 days after now, counted by day of year.
            final long date = DateUtils.offsetFromNow(Calendar.DAY_OF_YEAR, 30);
            expiryDateField.setDate(date);
            // Fires the date field's action event after the new date is set.
            expiryDateField.postActionEvent();
        }
    }


    /**
     * An action to set the expiry date to 6 months from now
     */
    private class Expiry6MonthsAction extends ListeningAction {

        private Expiry6MonthsAction() {
            name = LicManMessages.licensePanelExpiry6MonthsLinkName$;
            description = LicManMessages.licensePanelExpiry6MonthsLinkTooltip$;
            applyPending();
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            // Six calendar months after now.
            final long date = DateUtils.offsetFromNow(Calendar.MONTH, 6);
            expiryDateField.setDate(date);
            expiryDateField.postActionEvent();
        }
    }


    /**
     * An action to set the expiry date to 1 year from now
     */
    private class Expiry1YearAction extends ListeningAction {

        private Expiry1YearAction() {
            name = LicManMessages.licensePanelExpiry1YearLinkName$;
            description = LicManMessages.licensePanelExpiry1YearLinkTooltip$;
            applyPending();
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            // One calendar year after now.
            final long date = DateUtils.offsetFromNow(Calendar.YEAR, 1);
            expiryDateField.setDate(date);
            expiryDateField.postActionEvent();
        }
    }

    /**
     * Simple AbstractFormatter implementation for managing editions in field boxes
     */
    private static class EditionFormatter extends JFormattedTextField.AbstractFormatter {
        /**
         * Determines if the object is a valid string value, and thus a valid edition name
         *
         * @param value the input object
         * @return the string representation of the edition name
         * @throws ParseException if the input object is not a String
         */
        @Override
        public String valueToString(Object value) throws ParseException {
            // A null or non-String value is rejected, so only strings reach the field's text.
            if (!(value instanceof String)) throw new ParseException("Cannot parse value", 0);
            return (String) value;
        }

        /**
         * Determines if a string value is an acceptable edition name
         *
         * @param text the string name of the edition
         * @return the edition name string, if it is acceptable
         * @throws ParseException if the input string is blank
         */
        @Override
        public Object stringToValue(String text) throws ParseException {
            // The only case where string is invalid is the blank string.

            if (!Strings.isBlank(text)) {
                // Non-blank text is returned unchanged; trimming and lower-casing happen in the
                // property listener.
                return text;
            } else {
                // Whitespace-only text fails too, leaving the field's status invalid.
                throw new ParseException("Illegal value", 0);
            }
        }
    }


    /**
     * Returns on the first checked box; false when none is checked.
     */
    private boolean isAnyFeatureBoxChecked () {
        // Scans every box, including those not laid out for the current version.
        for (final Object box : featureBoxes) {
            final boolean selected = ((JCheckBox)box).isSelected();
            if (selected) {
                return true;
            }
        }
        return false;
    }

}
