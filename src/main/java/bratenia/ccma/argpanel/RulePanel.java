package bratenia.ccma.argpanel;

import bratenia.ccma.search.criteria.CriterionFactory;
import bratenia.ccma.search.criteria.SearchCriterion;
import bratenia.ccma.search.criteria.SearchField;
import bratenia.ccma.search.criteria.SearchOperation;
import bratenia.ccma.search.criteria.TypedValue;
import bratenia.ccma.swing.MinWidthButton;
import bratenia.ccma.swing.SearchComboBox;
import bratenia.ccma.libman.Messages;
import bratenia.util.log.Log;

import com.google.common.collect.Sets;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Controls a RulePanel object. A RulePanel provides the building blocks
 * for our Rule Editor (it displays a field and a comparator on their own
 * ComboBox, followed by an editor for the arg). However, it is not simply
 * a component, it contains all the data associated with the rule. A rule
 * can only be "turned off" if there is one RulePanel present, otherwise, in
 * situations where multiple RulePanels are present, rules must be removed
 * in order to disassociate from the criteria.
 */
final class RulePanel extends JPanel {

    // Listeners
    private final Set changeListeners = Sets.newHashSet();
    private final Set actionListeners = Sets.newHashSet();

    // Fields
    private final JPanel gridPanel = new JPanel(new GridBagLayout());

    // ComboBoxes
    private final SearchComboBox fieldBox = new SearchComboBox(SearchField.values());
    private final SearchComboBox operatorBox = new SearchComboBox(SearchOperation.values());
    private ArgPanel valuePanel = new TextRulePanel();

    // Buttons
    private final MinWidthButton addButton = new MinWidthButton(Messages.rulePanelAddButtonText$);
    private final MinWidthButton removeButton = new MinWidthButton(Messages.rulePanelRemoveButtonText$);

    // Our Listeners
    private ActionListener actionListener;
    private FocusListener focusListener;
    private ChangeListener changeListener;

    // The Dialog
    private final SmartCsDialog dialog;

    private SearchField selectedField = SearchField.NAME;
    private TypedValue currentValue = null;

    /**
     * Guards updateOperators against re-entry: it changes the operator combo box, which fires
     * actions back into the same listener; while set, those actions neither rebuild the editor nor
     * fire change events.
     */
    private boolean updating = false;

    /**
     * Creates a RulePanel to hold information for a criterion. If
     * criterion is null, then this is an empty criterion.
     */
    RulePanel(final SearchCriterion criterion, final SmartCsDialog dialog) {
        if (dialog == null) {
            throw new IllegalArgumentException("received null dialog");
        }

        this.dialog = dialog;

        // Create the panel and add event handlers
        buildLayout();
        wireListeners();
        // Runs before setCriterion so the operator list matches the default field; selectedField
        // already equals NAME, so the default operator is not forced here.
        updateOperators();

        // Begin the RulePanel instance.
        if (criterion != null) {
            setCriterion(criterion);
        } else {
            // With no criterion the NAME field is selected, which fires the field box action and
            // rebuilds operators and editor.
            fieldBox.setSelectedItem(SearchField.NAME);
        }

        setFocusable(true);
    }

    /**
     * Destroys external handles to this object.
     */
    void clear() {
        // Listeners are removed before the editor is cleared so clearing cannot fire events back
        // into this panel.
        unwireListeners();
        valuePanel.clearListeners();
        actionListeners.clear();
        changeListeners.clear();
    }

    /**
     * Attempts to create a SearchCriterion object from the selected fields.
     * If no such object can be created, returns null.
     */
    SearchCriterion getRule() {
        final SearchCriterion criteria;
        final SearchField field;
        final SearchOperation operator;
        final TypedValue value;

        criteria = null;

        field = (SearchField)fieldBox.getSelectedItem();
        operator = (SearchOperation)operatorBox.getSelectedItem();
        value = valuePanel.getValue();

        // A disabled panel is the lone placeholder rule, so it yields no criterion and is left out
        // of the compound set.
        if ((isEnabled()) && (field != null) && (operator != null) && (value != null)) {
            try {
                return CriterionFactory.create(field, operator, value);
            } catch (final IllegalArgumentException exception) {
                Log.logException(exception);
                return criteria;
            }
        } else {
            return criteria;
        }
    }

    /**
     * Returns the error message (if any) applicable to the value in the field.
     * Otherwise, returns null.
     */
    String getValidationError() {
        // Disabled panels report no error so a greyed-out placeholder never blocks OK.
        return (isEnabled()) ? valuePanel.getDisplayString() : null;
    }

    /*
     * Specialization of JPanel.setEnabled()
     */

    @Override
    public void setEnabled(final boolean enabled) {
        fieldBox.setEnabled(enabled);
        operatorBox.setEnabled(enabled);
        valuePanel.setEnabled(enabled);
        removeButton.setEnabled(enabled);

        super.setEnabled(enabled); // parent class
    }

    /*
     * Change Listener Administrivia
     */

    final void addChangeListener(final ChangeListener listener) {
        if (listener != null) {
            changeListeners.add(listener);
        }
    }

    final void removeChangeListener(final ChangeListener listener) {
        if (listener != null) {
            changeListeners.remove(listener);
        }
    }

    /*
     * Action Listener Administrivia
     */

    final void addActionListener(final ActionListener listener) {
        if (listener != null) {
            actionListeners.add(listener);
        }
    }

    final void removeActionListener(final ActionListener listener) {
        if (listener != null) {
            actionListeners.remove(listener);
        }
    }

    /*
     * Private Methods
     */

    /**
     * Sets the state of the panel to match that described in
     * {@link criterion}.
     */
    private void setCriterion(final SearchCriterion criterion) {
        final SearchOperation operator;
        final ArgPanel newPanel;

        selectedField = criterion.getField();
        operator = criterion.getOperator();
        // The criterion's arg must be non-null; its value is passed straight into the new editor.
        currentValue = criterion.getArg();

        fieldBox.setSelectedItem(selectedField);
        operatorBox.setSelectedItem(operator);

        // Create the appropriate panel and set it
        newPanel = ArgPanelFactory.create(selectedField, operator, dialog);
        // The editor is filled before it is swapped in, so the change listener is not attached yet
        // and no change event fires during load.
        newPanel.setValue(currentValue.getValue());
        replaceEditor(newPanel);
    }

    /**
     * Replaces the arg component with the given component.
     */
    private void replaceEditor(final ArgPanel newPanel) {
        final GridBagLayout layout;
        final GridBagConstraints constraints;

        if (newPanel == null) {
            throw new IllegalArgumentException();
        }

        // The old editor is unhooked first so its clear() or late edits cannot update currentValue
        // or fire changes from a panel no longer shown.
        valuePanel.removeChangeListener(changeListener);

        layout = (GridBagLayout)gridPanel.getLayout();
        // The constraints are read before removal, since GridBagLayout drops them once the
        // component leaves the container.
        constraints = layout.getConstraints(valuePanel);

        // Swap out the ValuePanel with the new panel
        gridPanel.remove(2);
        validate();
        valuePanel.clearListeners();

        valuePanel = newPanel;
        gridPanel.add(valuePanel, 2);
        layout.setConstraints(valuePanel, constraints);
        valuePanel.addChangeListener(changeListener);
    }

    /*
     * UI Setup
     */

    /**
     * Create all visual components for this panel and setup
     * their properties.
     */
    private void buildLayout() {
        final GridBagConstraints constraints;
        final GridBagConstraints constraints2;
        final Insets buttonMargins;

        setLayout(new GridBagLayout());
        constraints = new GridBagConstraints();

        // Setup the combo boxes
        fieldBox.setMaximumRowCount(fieldBox.getItemCount());
        constraints.fill = GridBagConstraints.VERTICAL;
        constraints.weighty = 1;
        gridPanel.add(fieldBox, constraints);

        // Fixing the preferred size at its current value keeps the row width steady when the
        // operator list is refilled with shorter or longer entries.
        operatorBox.setPreferredSize(operatorBox.getPreferredSize());
        gridPanel.add(operatorBox, constraints);

        // Add the TextRulePanel;
        constraints.weightx = 1;
        constraints.fill = GridBagConstraints.BOTH;
        gridPanel.add(valuePanel, constraints);

        // Setup the buttons
        constraints2 = new GridBagConstraints();
        buttonMargins = new Insets(2, 8, 2, 8);

        addButton.setEnforceMinWidth(false);
        addButton.putClientProperty("Quaqua.Button.style", "placard");
        addButton.setMargin(buttonMargins);
        addButton.setActionCommand("add-rule-panel");

        removeButton.setEnforceMinWidth(false);
        removeButton.putClientProperty("Quaqua.Button.style", "placard");
        removeButton.setMargin(buttonMargins);
        removeButton.setActionCommand("remove-rule-panel");

        // Lay out the three components of this panel.
        constraints2.weightx = 1;
        constraints2.fill = GridBagConstraints.HORIZONTAL;
        add(gridPanel, constraints2);

        constraints2.weightx = 0;
        constraints2.fill = GridBagConstraints.NONE;
        add(addButton, constraints2);

        // REMAINDER ends the row so each RulePanel is one row: grid, add button, remove button.
        constraints2.gridwidth = GridBagConstraints.REMAINDER; // last entry
        add(removeButton, constraints2);

        // 1px empty margin around this panel
        setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
    }

    /*
     * Event Handling
     */

    /**
     * Sets up the required listeners for this panel and associated components.
     */
    private void wireListeners() {

        // Button Action
        actionListener = new ActionListener() {
            public void actionPerformed(final ActionEvent actionEvent) {

                // Fire action events to our listeners if we want to add/remove
                if (actionEvent.getActionCommand().equals("add-rule-panel") || actionEvent.getActionCommand().equals("remove-rule-panel")) {
                    fireActionEvent(actionEvent);
                }

                // If we change the field comboBox that requires the operator comboBox to change
                if ((actionEvent.getSource() == fieldBox) || (actionEvent.getSource() == operatorBox)) {

                    // Refresh the operator list and the argument editor
                    updateOperators();

                    // Notify the change listeners
                    if (!updating) {
                        fireChangeEvent(new ChangeEvent(RulePanel.this));
                    }
                }
            }
        };

        addButton.addActionListener(actionListener);
        removeButton.addActionListener(actionListener);
        fieldBox.addActionListener(actionListener);
        operatorBox.addActionListener(actionListener);

        // If the focus goes missing, bring it back in the first combo box
        focusListener = new FocusAdapter() {
            @Override
            public void focusGained(final FocusEvent focusEvent) {
                // Focus given to the panel itself is passed to the field box, so
                // requestFocusInWindow on a new panel lands on its first control.
                fieldBox.requestFocusInWindow();
            }
        };

        addFocusListener(focusListener);

        // If we change our value, notify listeners
        changeListener = new ChangeListener() {
            public void stateChanged(final ChangeEvent changeEvent) {
                // currentValue is kept current so a later field or operator change can prefill the
                // next editor.
                currentValue = valuePanel.getValue();
                fireChangeEvent(new ChangeEvent(RulePanel.this));
            }
        };

        valuePanel.addChangeListener(changeListener);
    }

    /**
     * Removes the listeners established in wireListeners()
     */
    private void unwireListeners() {
        addButton.removeActionListener(actionListener);
        removeButton.removeActionListener(actionListener);
        fieldBox.removeActionListener(actionListener);
        operatorBox.removeActionListener(actionListener);
        removeFocusListener(focusListener);
        valuePanel.removeChangeListener(changeListener);
    }

    /**
     * Fires an action event to all listeners
     */
    private void fireActionEvent(final ActionEvent event) {

        for (final Object foo : actionListeners) {
            final ActionListener bar = (ActionListener)foo;
            // Each listener gets a copy with this panel as source; the original source is the
            // button.
            bar.actionPerformed(new ActionEvent(this, event.getID(), event.getActionCommand(), event.getWhen(), event.getModifiers()));
        }
    }

    /**
     * Fires a changeEvent to all ChangeListeners
     */
    private void fireChangeEvent(final ChangeEvent changeEvent) {

        for (final Object foo : changeListeners) {
            final ChangeListener bar = (ChangeListener)foo;
            bar.stateChanged(changeEvent);
        }
    }

    /**
     * Rebuilds the operator list and the argument editor for the selected field.
     */
    private void updateOperators() {
        final SearchField newField;
        SearchOperation newOperator;
        final Set validOperators;
        final ArgPanel newPanel;

        if (!updating) {
            updating = true;
            newField = (SearchField)fieldBox.getSelectedItem();
            newOperator = (SearchOperation)operatorBox.getSelectedItem();

            // A new field resets the operator to that field's default, because the old operator
            // may not be valid for it; an operator-only change keeps the user's choice.
            if (selectedField != newField) {
                // If we changed the field for the panel, we reset the operation
                newOperator = CriterionFactory.getDefaultOperator(newField);
                selectedField = newField;
            }

            validOperators = CriterionFactory.getValidOperators(newField);
            operatorBox.removeAllItems();
            for (final Object foo : validOperators) {
                final SearchOperation bar = (SearchOperation)foo;
                operatorBox.addItem(bar);
            }

            // If newOperator is not among the valid operators, the combo box keeps whatever it
            // selects after the refill, so the editor is built from the box's selection rather
            // than from newOperator.
            operatorBox.setSelectedItem(newOperator);

            // UPDATE THE TYPE PANEL
            newPanel = ArgPanelFactory.create(newField, (SearchOperation)operatorBox.getSelectedItem(), dialog);

            // A null editor from the factory leaves the current editor in place.
            if (newPanel != null) {
                // The last value is carried into the new editor so switching field or operator
                // keeps what the user typed where the new editor can accept it.
                if (currentValue != null) {
                    newPanel.setValue(currentValue.getValue());
                }

                replaceEditor(newPanel);
            }

            updating = false;
        }
    }
}
