package bratenia.ccma.argpanel;

import bratenia.ccma.application.ParameterRanges;
import bratenia.ccma.a.c.window.FrameController;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.compoundset2.SmartCompoundSet;
import bratenia.ccma.search.criteria.SearchCriterion;
import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.compoundset.store.CompoundSetLibrary;
import bratenia.ccma.buttondialog.ButtonDialog;
import bratenia.ccma.ui.swing.StatusLabel;
import bratenia.ccma.swing.ExclusiveButtonGroup;
import bratenia.ccma.field.range.EditListener;
import bratenia.ccma.field.range.NoOpEditListener;
import bratenia.ccma.field.range.NumberField;
import bratenia.ccma.field.range.StringField;
import bratenia.ccma.field.range.TextChangeEvent;
import bratenia.ccma.libman.Messages;
import bratenia.util.command.GraphicsThreads;

import com.google.common.collect.Lists;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.SortedSet;
import java.util.UUID;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Smart CS Dialog.
 */
public final class SmartCsDialog extends ButtonDialog {

    private final FrameController library;

    // For each CRITERION we have a corresponding rule panel!
    private final List rulePanels = Lists.newLinkedList();

    // We track this to remove our CS
    private final UUID uuid;

    // The Name Field
    private final StringField nameField = new StringField(Messages.smartCSDialogDefaultCSName$);

    // Frequency Checkbox and Field
    private final JCheckBox restrictFreqBox = new JCheckBox(Messages.smartCSDialogRestrictFreqCheckbox$);
    private final NumberField freqField = new NumberField(ParameterRanges.phSpinnerRange);

    // Match any/all conditions
    private final JRadioButton matchAllButton = new JRadioButton(Messages.smartCSDialogMatchAllChoice$);
    private final JRadioButton matchAnyButton = new JRadioButton(Messages.smartCSDialogMatchAnyChoice$);

    // Criterion to rule association + rule view
    private final JPanel ruleListView = new RuleListView();
    private final Dimension panelSize; // preferred size of a single rule panel
    private final JScrollPane scrollPane = new JScrollPane(ruleListView);

    // Track last change
    private RulePanel lastAddedPanel = null;

    // Our Listeners
    private ActionListener actionListener;
    private EditListener inputListener;
    private ChangeListener changeListener;

    /**
     * Creates a new dialog. If smartCompoundSet is null, this dialog is a blank slate
     * otherwise, we pre-populate the dialog fields with the appropriate values.
     */
    public SmartCsDialog(final FrameController library, final SmartCompoundSet smartCompoundSet) {
        if (library == null) {
            throw new IllegalArgumentException("received null libman");
        }
        this.library = library;

        initializeDialog2(library.createFrame(), false);
        setTitle2(Messages.smartCSDialogTitle$);

        // does all the hoo-ha with listeners
        installListeners();

        // Start rule panels
        addRulePanel(0, null);

        // Without a compound set, the frequency defaults to the highest known
        // one once the dialog is opened.
        if (smartCompoundSet != null) {
            uuid = smartCompoundSet.getUuid();
            loadSettings(smartCompoundSet);
        } else {
            // The default frequency is set on first open, not here, and the listener removes
            // itself so it runs once; with no known frequencies it falls back to 800.
            final WindowAdapter windowListener = new WindowAdapter() {
                @Override
                public void windowOpened(final WindowEvent windowEvent) {

                    final SortedSet sortedFrequencies;
                    Integer frequency;

                    sortedFrequencies = CompoundLibrary.getIndex().getSizes(false);
                    frequency = 800;
                    if (!sortedFrequencies.isEmpty()) {
                        frequency = (Integer)sortedFrequencies.last();
                    }

                    freqField.setNumberValue(frequency);

                    getDialog().removeWindowListener(this);
                }
            };

            getDialog().addWindowListener(windowListener);

            uuid = UUID.randomUUID();

            // Asking for another blank rule re-enables the lone disabled one instead of creating a
            // second panel, so a new set opens with one active rule.
            addRulePanel(0, null);
        }

        assert (!rulePanels.isEmpty());

        // Preset the size of each panel to avoid re-computation
        panelSize = ((RulePanel)rulePanels.get(0)).getPreferredSize();
        layoutPanels();
    }

    /**
     * Destroy external handles to this resource so that it can be
     * cleaned by the JVM.
     */
    @Override
    protected void cleanup() {
        uninstallListeners();

        for (final Object rulePanel : rulePanels) {
            ((RulePanel)rulePanel).clear();
        }
        super.cleanup();
    }

    /**
     * Returns the UUID associated with this object.
     */
    UUID getUuid() {
        return uuid;
    }

    /**
     * Construct the window.
     */
    @Override
    protected JComponent createContent() {
        final JPanel panel;
        final GridBagConstraints constraints;
        final JPanel namePanel;
        final JPanel freqPanel;
        final Insets zeroIn = new Insets(0, 0, 0, 0);
        final Insets smallIn = new Insets(0, 4, 0, 0);
        final Insets bigIn = new Insets(0, 0, 15, 0);

        // Create a PANEL so that we can stagger the button placement
        panel = new JPanel(new GridBagLayout());
        constraints = new GridBagConstraints();

        // Name Panel now positioned
        namePanel = new JPanel(new GridBagLayout());
        namePanel.add(new JLabel(Messages.smartCSDialogNameLabel$), constraints);
        nameField.setColumns(30);
        nameField.setMinimumSize(nameField.getPreferredSize());
        constraints.insets = smallIn;
        constraints.gridwidth = GridBagConstraints.REMAINDER; // last entry
        namePanel.add(nameField, constraints);
        constraints.insets = bigIn;
        constraints.anchor = GridBagConstraints.WEST;
        panel.add(namePanel, constraints);

        // Remove Compounds away from magnet frequency
        freqPanel = new JPanel(new GridBagLayout());
        constraints.gridwidth = 1;
        constraints.insets = zeroIn;
        restrictFreqBox.setSelected(true);
        freqPanel.add(restrictFreqBox, constraints);
        freqField.setColumns(10);
        freqField.setMinimumSize(freqField.getPreferredSize());
        constraints.insets = zeroIn;
        freqPanel.add(freqField, constraints);
        constraints.insets = smallIn;
        freqPanel.add(new JLabel(Messages.smartCSDialogMHzText$), constraints);

        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.insets = bigIn;
        panel.add(freqPanel, constraints);

        // Reset values and lay out the boolean logic component (all versus any)
        constraints.insets = zeroIn;
        constraints.fill = GridBagConstraints.NONE;
        constraints.weightx = 0;
        constraints.gridwidth = 1;
        new ExclusiveButtonGroup().addAll(matchAllButton, matchAnyButton);
        matchAllButton.setSelected(true);
        panel.add(matchAllButton, constraints);
        panel.add(matchAnyButton, constraints);

        // filler panel that ends the row
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.weightx = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        panel.add(new JPanel(), constraints);

        // Begin Rule Panel View
        scrollPane.setBorder(null);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.getViewport().setOpaque(false);

        constraints.fill = GridBagConstraints.BOTH;
        constraints.weighty = 1;
        constraints.weightx = 1;

        panel.add(scrollPane, constraints);

        return panel;
    }

    /**
     * In case of an OK event, copies the contents of the dialog to the SmartCompoundSet.
     */
    @Override
    protected void handleButton(final AbstractButton button) {
        if (button == (getOkButton())) {
            setValue(createCompoundSet());
            assert (freqField.isStatusValid()); // should have already checked this
        }
        super.handleButton(button);
    }

    /**
     * Set the displays to default values of the compound set.
     */
    private void loadSettings(final SmartCompoundSet smartCompoundSet) {
        final List rules;

        nameField.setStringValue(smartCompoundSet.getName());

        final double frequency = smartCompoundSet.getMagnetFrequency();
        // Negative infinity marks a set with no frequency restriction; createCompoundSet writes
        // the same value back when the box is unchecked.
        if (frequency == Double.NEGATIVE_INFINITY) {
            restrictFreqBox.setSelected(false);
        } else {
            restrictFreqBox.setSelected(true);
            freqField.setNumberValue(frequency);
        }

        matchAllButton.setSelected(smartCompoundSet.isMatchAll());
        matchAnyButton.setSelected(!smartCompoundSet.isMatchAll());

        // Creates the rule for each panel
        rules = smartCompoundSet.getRules();
        for (int i = 0; i < rules.size(); i++) {
            // Each loaded rule is appended; the first one replaces the disabled placeholder
            // through addRulePanel.
            addRulePanel(rulePanels.size(), (SearchCriterion)rules.get(i));
        }
    }

    /**
     * Wraps all the rule panels together and constructs the new compound set.
     *
     * @return The finished Compound Set or null if the Compound Set couldn't be created.
     */
    private SmartCompoundSet createCompoundSet() {
        List criteria;
        Number frequency;
        String name;
        boolean matchAll;
        SmartCompoundSet result;

        result = null;
        criteria = Lists.newArrayList();

        for (final Object rulePanel : rulePanels) {
            final RulePanel currentRule = (RulePanel)rulePanel;

            // If the rule is null we leave it off.
            final SearchCriterion criterion = currentRule.getRule();
            if (criterion != null) {
                criteria.add(criterion);
            }
        }

        // Get the magnet frequency. If there is no restriction, we return NEGATIVE INFINITY
        if (restrictFreqBox.isSelected()) {
            frequency = freqField.getNumberValue();
        } else {
            frequency = Double.NEGATIVE_INFINITY;
        }

        // A null frequency means the field holds no usable number, so no set is built and OK stays
        // disabled.
        if (frequency != null) {
            name = nameField.getStringValue();
            matchAll = matchAllButton.isSelected();

            // Create the set.
            result = new SmartCompoundSet(
                    uuid,
                    name,
                    frequency.doubleValue(),
                    matchAll,
                    (SearchCriterion[])criteria.toArray(new SearchCriterion[criteria.size()]));
        }
        return result;
    }

    /**
     * Adds a panel to the given index to append to the rule list.
     */
    private void addRulePanel(final int index, final SearchCriterion criteria) {

        final RulePanel newRulePanel;

        // A single disabled panel is the placeholder left by removeRulePanel, which disables the
        // last rule instead of removing it.
        if ((rulePanels.size() == 1) && (!((RulePanel)rulePanels.get(0)).isEnabled())) {
            if (criteria == null) {
                // This little bit here deals with the issue when the last rule is removed
                // we do not delete it but disable it. If we are then adding a new panel
                // we are going to re-enable that first rule. However, if we load a smart
                // compound set that contains no rules then we will instead nuke the lone
                // rule so we start off with the optimal empty rule in.

                // Enable the rule unless we are adding a criteria
                ((RulePanel)rulePanels.get(0)).setEnabled(true);

            } else {
                // Kill that lonely last rule and start fresh!
                newRulePanel = (RulePanel)rulePanels.remove(0);
                ruleListView.remove(newRulePanel);
                newRulePanel.removeActionListener(actionListener);
                newRulePanel.removeChangeListener(changeListener);
                newRulePanel.clear();

                // Recursion is safe here: the list is now empty, so the call takes the create
                // branch.
                addRulePanel(0, criteria);
            }

        } else {

            // Create a new panel
            newRulePanel = new RulePanel(criteria, this);

            // Add our listeners!
            newRulePanel.addActionListener(actionListener);
            newRulePanel.addChangeListener(changeListener);

            // Apply the new panel, set focus on it and disable it if necessary!
            rulePanels.add(index, newRulePanel);
            ruleListView.add(newRulePanel, index);
            newRulePanel.requestFocusInWindow();
            lastAddedPanel = newRulePanel;

            // We do so via this nice little trick
            newRulePanel.setEnabled((criteria != null) || (rulePanels.size() > 1));
        }
    }

    /**
     * Removes the given panel from the rule list. The last remaining
     * panel is disabled instead of removed.
     */
    private void removeRulePanel(final RulePanel rulePanel) {

        // The last panel is never removed, so rulePanels always has at least one entry and the
        // dialog keeps a row to re-enable.
        if (rulePanels.size() == 1) {
            // We never really want to let the user delete all rules
            // so when the user hits the LAST rule, we gray out instead.
            // This fact is tested in addRulePanel, and if you make changes
            // here you should realize it!
            ((RulePanel)rulePanels.get(0)).setEnabled(false);
        } else {
            rulePanels.remove(rulePanel);
            ruleListView.remove(rulePanel);
            rulePanel.removeActionListener(actionListener);
            rulePanel.removeChangeListener(changeListener);
            rulePanel.clear();
        }
    }

    /**
     * Adds our listeners and updates the status.
     */
    private void installListeners() {

        // If actions are taken on the RulePanels, refresh it
        actionListener = new ActionListener() {
            public void actionPerformed(final ActionEvent actionEvent) {

                // If the user clicks "add" we should add a new rule panel
                if (actionEvent.getActionCommand().equals("add-rule-panel")) {
                    final RulePanel newRulePanel = (RulePanel)actionEvent.getSource();
                    // The new rule goes just below the panel whose add button was clicked; indexOf
                    // is found because the source is the RulePanel itself.
                    final int index = rulePanels.indexOf(newRulePanel) + 1;
                    addRulePanel(index, null);
                } else if (actionEvent.getActionCommand().equals("remove-rule-panel")) {

                    // If the user clicks "remove" we should remove the rule panel.
                    final RulePanel rulePanel = (RulePanel)actionEvent.getSource();
                    removeRulePanel(rulePanel);
                }

                // Regardless, we compress the rectangle
                layoutPanels();
            }
        };

        matchAllButton.addActionListener(actionListener);
        matchAnyButton.addActionListener(actionListener);
        restrictFreqBox.addActionListener(actionListener);

        // enables/disables the OK button as the dialog changes
        inputListener = new NoOpEditListener() {
            @Override
            public void onEdit(final TextChangeEvent textChangeEvent) {
                refreshStatus();
            }
        };

        nameField.addEditListener(inputListener);
        freqField.addEditListener(inputListener);

        // Update the status if we change a rule!
        changeListener = new ChangeListener() {
            public void stateChanged(final ChangeEvent changeEvent) {
                refreshStatus();
            }
        };
    }

    /**
     * Destroy the listeners.
     */
    private void uninstallListeners() {
        matchAllButton.removeActionListener(actionListener);
        matchAnyButton.removeActionListener(actionListener);
        restrictFreqBox.removeActionListener(actionListener);
        nameField.removeEditListener(inputListener);
        freqField.removeEditListener(inputListener);
    }

    /**
     * Refreshes the status of the dialog
     */
    /**
     * @return a listener that refreshes the status whenever a choice is made
     */
    ActionListener createButtonListener() {
        return new ActionListener() {
            public void actionPerformed(final ActionEvent actionEvent) {
                refreshStatus();
            }
        };
    }

    private void refreshStatus() {
        String validationError;

        // innocent until proven guilty!
        boolean validity;

        SmartCompoundSet currentSet;

        validity = true;

        // Clear previous errors
        getHeaderLabel().clear();

        // 1st source of breaking: bad frequency text
        if ((restrictFreqBox.isSelected()) && (!freqField.getValidity().isValid())) {
            getHeaderLabel().setMessage(freqField.getStatusText(false), StatusLabel.Severity.ERR);
            validity = false;
        }

        // 2nd source of breaking: error in a rule text field
        for (final Object rulePanel : rulePanels) {
            validationError = ((RulePanel)rulePanel).getValidationError();
            if (validationError != null) {
                getHeaderLabel().setMessage(validationError, StatusLabel.Severity.ERR);
                validity = false;
                break;
            }
        }

        // 3rd source of breaking: ends up not being a Smart Compound Set
        currentSet = createCompoundSet();
        if ((validity) && (currentSet != null)) {
            final String error = currentSet.getDescription();
            if (error != null) {
                getHeaderLabel().setMessage(error, StatusLabel.Severity.ERR);
                // Any error from the built set disables OK; the compound-and-false keeps validity
                // false.
                validity &= false;
            } else {
                // 4th source of breaking: issued UUID and is EXACTLY identical to an existing one in the library
                final CompoundSetLibrary setLibrary = CompoundLibrary.getCompoundSets();
                CompoundSet foundSet = null;
                // In edit mode the uuid matches the stored set, so an unchanged set equals it and
                // OK stays disabled while the match count still shows.
                if (setLibrary.containsSet(uuid)) {
                    foundSet = setLibrary.getSet(uuid);
                }

                if (currentSet.equals(foundSet)) {
                    validity = false;
                }

                // Status! It's critically important that our NEW compound set had the right
                // UUID if we are in edit mode. This way, identical CSs are not flagged
                // prematurely.
                final int count = CompoundLibrary.getIndex().findCompounds(currentSet, false).size();
                getHeaderLabel().setMessage(
                        Messages.printf(
                                Messages.pluralize(Messages.smartCSDialogOKStatusText$, count != 1),
                                count),
                        StatusLabel.Severity.OK);
            }
        } else {
            validity = false;
        }

        // Only ok'ified if valid
        getOkButton().setEnabled(validity);
    }

    /**
     * Resizes the viewport so that if the size of the rule panels changes, then we
     * want the scroll panel to be bigger.
     */
    private void layoutPanels() {
        GraphicsThreads.checkGraphicsThread(true);

        // If nine or fewer rules are present, we want the dialog to be bigger
        if (rulePanels.size() <= 9) {
            // Setting the height triggers validation of the view
            scrollPane.validate();
            getDialog().pack();
        } else {
            scrollPane.validate();
        }

        // If we added a panel and there are more than 8 rules present, scroll it into view.
        if ((lastAddedPanel != null) && (rulePanels.size() > 8)) {
            final Rectangle panelAreaRect = lastAddedPanel.getBounds();
            lastAddedPanel = null;

            final JViewport scrollViewport = scrollPane.getViewport();
            if (!scrollViewport.getViewRect().contains(panelAreaRect)) {
                // Scroll last rule panel into view
                final int yPos = panelAreaRect.getLocation().y - (7 * panelSize.height);
                scrollViewport.setViewPosition(new Point(panelAreaRect.getLocation().x, yPos));
            }
        }

        // Set the Group State
        freqField.setEnabled(restrictFreqBox.isSelected());
        // The any/all choice is disabled while the only rule is the disabled placeholder.
        final boolean logicEnabled = (rulePanels.size() >= 1) && (((RulePanel)rulePanels.get(0)).isEnabled());
        matchAllButton.setEnabled(logicEnabled);
        matchAnyButton.setEnabled(logicEnabled);

        refreshStatus();
    }

    /*
     * Private Inner Classes
     */

    /**
     * Set the height to be equal to the size of its children
     * and the width to keep the children centered.
     */
    private class RuleListView extends JPanel implements Scrollable {

        public RuleListView() {
            super(new GridLayout(0, 1));
        }

        /*
         * Methods Scrollable Specific
         */

        // Method of Scrollable
        public Dimension getPreferredScrollableViewportSize() {
            Dimension ret = new Dimension(0, 0);
            if (!rulePanels.isEmpty()) {
                // Up to eight rules the viewport is as tall as its content; beyond that it is
                // fixed at eight panel heights and scrolls.
                if (rulePanels.size() <= 8) {
                    ret = getPreferredSize();
                } else {
                    ret = new Dimension(panelSize.width, (panelSize.height * 8));
                }
            }
            return ret;
        }

        // Method of Scrollable
        public int getScrollableUnitIncrement(final Rectangle visibleRect, final int orientation, final int direction) {
            // Scroll by the height of one rule panel
            int ret = 0;
            // panelSize is null until the constructor measures the first panel, so scrolling
            // before then moves by zero.
            if (panelSize != null) {
                ret = panelSize.height;
            }
            return ret;
        }

        // Method of Scrollable
        public int getScrollableBlockIncrement(final Rectangle visibleRect, final int orientation, final int direction) {
            // Use the same method for the Block Increment
            return getScrollableUnitIncrement(visibleRect, orientation, direction);
        }

        // Method of Scrollable
        public boolean getScrollableTracksViewportHeight() {
            // Tracking the viewport height only while all rows fit matches the eight-row cap in
            // getPreferredScrollableViewportSize.
            return ((rulePanels.size() <= 8) ? true : false);
        }

        // Method of Scrollable
        public boolean getScrollableTracksViewportWidth() {
            return true; // width follows the viewport
        }
    }
}
