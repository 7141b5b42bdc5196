/*
 * Builds and drives a Swing panel for editing one spin definition, identified by a spin-system
 * index and a definition number: its proton count, center in ppm and width, plus a list of J
 * modifiers with add, edit and remove buttons. The constructor lays out the widgets, fills them
 * from the simulation model through refresh and then attaches listeners. Model notifications for
 * this definition, or changes to user input or the spectrum, call refresh again. Committed field
 * values become commands run on the controller's task runner, while each keystroke only
 * revalidates and updates the error label and the model's save prohibition. The shared updating
 * flag keeps values written during refresh from being sent back as commands, and dispose detaches
 * what registerListeners attached.
 */
package bratenia.ccma.j.definition;

import bratenia.ccma.a.b.i.a.e.validation.BoundsStatus;
import bratenia.ccma.a.b.i.a.e.validation.Validity;
import bratenia.ccma.application.ParameterRanges;
import bratenia.ccma.desktop.IconLoader;
import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.field.range.EditListener;
import bratenia.ccma.field.range.NoOpEditListener;
import bratenia.ccma.field.range.NumberField;
import bratenia.ccma.field.range.NumberLimits;
import bratenia.ccma.field.range.TextChangeEvent;
import bratenia.ccma.field.range.ValidatedTextField;
import bratenia.ccma.j.commands.SimulationWarningCommand;
import bratenia.ccma.j.commands.edit.AdjustCentersCommand;
import bratenia.ccma.j.commands.edit.AdjustWidthCommand;
import bratenia.ccma.j.commands.edit.SetValueCommand;
import bratenia.ccma.j.coupling.Simulator;
import bratenia.ccma.j.overlay.SpectrumPanel;
import bratenia.ccma.simulator.SimulatorActions;
import bratenia.ccma.simulator.SimulatorController;
import bratenia.ccma.simulator.SpinDefPopupMenu;
import bratenia.ccma.simulator.spindef.select.SelectSpinAction;
import bratenia.ccma.spin.SpinModelAdapter;
import bratenia.ccma.spin.SpinModelListener;
import bratenia.ccma.spin.ValidatedSpinModel;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.swing.MinWidthButton;
import bratenia.ccma.app.base.ui.swing.layout.WrapLayout;
import bratenia.ccma.ui.popup.PopupMenuBase;
import bratenia.ccma.ui.swing.StatusLabel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import static bratenia.ccma.simulator.SimulatorMessages.*;

final class DefinitionTab extends JPanel {
    /**
     * Proton counts outside 1 to 10 are flagged by the field's own range check; updateMessage
     * compares against the same upper bound of 10 to tell a range failure from a spin-system
     * rejection.
     */
    static private final NumberLimits PROTON_RANGE = NumberLimits.of(1, 10);
    static private final ImageIcon arrowIcon = IconLoader.load("/graphics/icons/common/16x16/right.arrow.png");
    /**
     * Together with elementIndex this picks the one definition the tab shows; every model event
     * and command is filtered or addressed by both values.
     */
    private final int definitionNumber;
    private final int elementIndex;
    private final SimulatorController document;
    private final StatusLabel messageLabel = new StatusLabel();
    private ModifierJList modifierPanel;
    private NumberField centerField;
    private NumberField protonField;
    private NumberField widthField;
    private JLabel titleLabel;
    private PopupMenuBase popupMenu;
    /**
     * True only while refresh writes model values into the fields; FieldChangeListener ignores
     * value changes while it is set.
     */
    private boolean updating = false;

    /**
     * buildLayout must run before refresh, which writes into the fields and the modifier list it
     * creates. Listeners are attached last, so the initial values written by refresh produce no
     * commands.
     */
    public DefinitionTab(SimulatorController document, int index, int definitionNumber) {
        this.document = document;
        elementIndex = index;
        this.definitionNumber = definitionNumber;
        buildLayout();
        refresh();
        popupMenu = new SpinDefPopupMenu(document);
        registerListeners();
    }

    /**
     * Every registration here has a matching removal in unregisterListeners; the two model
     * properties share inputListener, and each number field reports both committed values and raw
     * edits.
     */
    private void registerListeners() {
        Simulator model = document.getSimulationModel();
        model.addPropertyListener(inputListener, "user_input");
        model.addPropertyListener(inputListener, "spctrum");
        protonField.addPropertyChangeListener("value", fieldChangeListener);
        centerField.addPropertyChangeListener("value", fieldChangeListener);
        widthField.addPropertyChangeListener("value", fieldChangeListener);
        protonField.addEditListener(updateListener);
        centerField.addEditListener(updateListener);
        widthField.addEditListener(updateListener);
        model.getListener().addListener(modelListener);
        centerField.addRightActionListener(centerActionListener);
        addMouseListener(popupListener);
    }

    private void unregisterListeners() {
        document.getSimulationModel().removeListener(inputListener);
        protonField.removePropertyChangeListener("value", fieldChangeListener);
        centerField.removePropertyChangeListener("value", fieldChangeListener);
        widthField.removePropertyChangeListener("value", fieldChangeListener);
        protonField.removeEditListener(updateListener);
        centerField.removeEditListener(updateListener);
        widthField.removeEditListener(updateListener);
        document.getSimulationModel().getListener().removeListener(modelListener);
        centerField.removeActionListener(centerActionListener);
        removeMouseListener(popupListener);
    }

    /**
     * Must be called when the tab is discarded, because the model keeps references to this tab's
     * listeners until they are removed here.
     */
    public void dispose() {
        unregisterListeners();
        modifierPanel.initialize();
        popupMenu.release();
    }

    private void buildLayout() {
        JPanel topPanel = buildTopPanel();
        JPanel bottomPanel = buildBottomPanel();

        setLayout(new BorderLayout());
        add(topPanel, BorderLayout.NORTH);
        add(bottomPanel, BorderLayout.CENTER);
        setOpaque(false);
    }

    /**
     * The asserts require that this runs only once, while the fields it creates are still unset.
     */
    private JPanel buildTopPanel() {
        assert titleLabel == null;
        assert protonField == null;
        assert centerField == null;
        assert widthField == null;
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setOpaque(false);
        panel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
        JPanel parmPanel = new JPanel(new GridBagLayout());
        parmPanel.setOpaque(false);
        titleLabel = new JLabel(printf(definitionTabTitleLabelText$, definitionNumber));
        titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
        Font font = titleLabel.getFont();
        Font largerFont = font.deriveFont(font.getSize2D() + 2);
        titleLabel.setFont(largerFont);
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.NORTH;
        constraints.insets = new Insets(5, 0, 5, 0);
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(titleLabel, constraints);
        GridBagConstraints labelConstraints = new GridBagConstraints();
        labelConstraints.anchor = GridBagConstraints.EAST;
        labelConstraints.insets = new Insets(5, 0, 0, 0);
        GridBagConstraints fieldConstraints = new GridBagConstraints();
        fieldConstraints.fill = GridBagConstraints.HORIZONTAL;
        fieldConstraints.gridwidth = GridBagConstraints.REMAINDER;
        fieldConstraints.weightx = 1;
        fieldConstraints.insets = new Insets(5, 10, 0, 0);
        parmPanel.add(new JLabel(definitionTabProtonsLabelText$, SwingConstants.RIGHT), labelConstraints);
        protonField = new ProtonField(PROTON_RANGE);
        protonField.setColumns(7);
        // Pinning the minimum to the preferred size keeps GridBagLayout from shrinking the field
        // below seven columns when space runs short.
        protonField.setMinimumSize(protonField.getPreferredSize());
        protonField.setHorizontalAlignment(SwingConstants.LEFT);
        parmPanel.add(protonField, fieldConstraints);
        parmPanel.add(new JLabel(definitionTabCenterLabelText$, SwingConstants.RIGHT), labelConstraints);
        centerField = new JumpField(ParameterRanges.ppmSpinner);
        centerField.setColumns(7);
        // The preferred size is measured once after setColumns and then fixed, so it is not
        // recomputed later.
        Dimension preferredSize = centerField.getPreferredSize();
        centerField.setMinimumSize(preferredSize);
        centerField.setPreferredSize(preferredSize);
        centerField.setHorizontalAlignment(SwingConstants.LEFT);
        parmPanel.add(centerField, fieldConstraints);
        parmPanel.add(new JLabel(definitionTabWidthLabelText$, SwingConstants.RIGHT), labelConstraints);
        widthField = new BaseField(ParameterRanges.scaleSpinner);
        widthField.setColumns(7);
        widthField.setMinimumSize(widthField.getPreferredSize());
        widthField.setHorizontalAlignment(SwingConstants.LEFT);
        parmPanel.add(widthField, fieldConstraints);
        constraints = new GridBagConstraints();
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(parmPanel, constraints);
        constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        messageLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        messageLabel.setBorder(BorderFactory.createEmptyBorder(10, 5, 5, 5));
        panel.add(messageLabel, constraints);
        return panel;
    }

    private JPanel buildBottomPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setOpaque(false);
        JLabel modifierLabel = new JLabel(definitionTabJModifiersLabelText$);
        Font font = modifierLabel.getFont();
        Font largerFont = font.deriveFont(font.getSize2D() + 2);
        modifierLabel.setFont(largerFont);
        modifierLabel.setHorizontalAlignment(SwingConstants.CENTER);
        modifierLabel.setBorder(BorderFactory.createEmptyBorder(5, 2, 10, 2));
        panel.add(modifierLabel, BorderLayout.NORTH);
        // The modifier list gets the same system index and definition number, so it addresses the
        // same definition as the fields above it.
        modifierPanel = new ModifierJList(document, elementIndex, definitionNumber);
        JScrollPane scrollPane = new JScrollPane(modifierPanel);
        panel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
        panel.add(scrollPane, BorderLayout.CENTER);
        JPanel couplingPanel = new JPanel(new WrapLayout());
        couplingPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0));
        couplingPanel.setOpaque(false);
        // The buttons take their behaviour and enabled state from the controller's shared actions;
        // only the text, mnemonic and icon are overridden for this tab.
        SimulatorActions sa = document.getSimulatorActions();
        MinWidthButton addButton = new MinWidthButton(sa.addJModifierAction);
        addButton.setOpaque(false);
        addButton.setEnforceMinWidth(false);
        addButton.setText(definitionTabAddJModifierButtonText$);
        addButton.setMnemonic(firstChar(definitionTabAddJModifierButtonMnemonic$));
        addButton.setIcon(null);
        couplingPanel.add(addButton);
        MinWidthButton editButton = new MinWidthButton(sa.editJModifierAction);
        editButton.setOpaque(false);
        editButton.setEnforceMinWidth(false);
        editButton.setText(definitionTabEditJModifierButtonText$);
        editButton.setMnemonic(firstChar(definitionTabEditJModifierButtonMnemonic$));
        editButton.setIcon(null);
        couplingPanel.add(editButton);
        MinWidthButton removeButton = new MinWidthButton(sa.removeJModifierAction);
        removeButton.setOpaque(false);
        removeButton.setEnforceMinWidth(false);
        removeButton.setText(definitionTabRemoveJModifierButtonText$);
        removeButton.setMnemonic(firstChar(definitionTabRemoveJModifierButtonMnemonic$));
        removeButton.setIcon(null);
        couplingPanel.add(removeButton);
        // Freezing the minimum at the preferred size keeps all buttons requested even when
        // WrapLayout wraps them onto several rows.
        couplingPanel.setMinimumSize(couplingPanel.getPreferredSize());
        panel.add(couplingPanel, BorderLayout.SOUTH);
        return panel;
    }

    /**
     * Rereads the definition from the model, writes it into the fields, revalidates, and enables
     * the editors only when input is allowed and the definition exists.
     */
    private void refresh() {
        Simulator model = document.getSimulationModel();
        ValidatedSpinModel spinSystem = model.getSpinSystem();
        // is the definition in the model
        boolean knownDefinition = false;
        // The definition is known only if both indexes are in range. For example, with
        // elementIndex 1 and definitionNumber 2, a model with two systems whose second has only
        // two definitions gives false, so the fields keep their previous values but are disabled.
        if (spinSystem != null && spinSystem.getSpinSystemCount() > elementIndex) {
            knownDefinition = spinSystem.getSpinDefinitionCount(elementIndex) > definitionNumber;
        }
        // Set before any setNumberValue call so FieldChangeListener does not turn the model's own
        // values back into edit commands.
        updating = true;
        titleLabel.setText(printf(definitionTabTitleLabelText$, definitionNumber));
        if (knownDefinition) {
            assert spinSystem != null;
            protonField.setNumberValue(spinSystem.getProtons(elementIndex, definitionNumber));
        }
        if (knownDefinition) {
            assert spinSystem != null;
            centerField.setNumberValue(spinSystem.getCenterPpm(elementIndex, definitionNumber));
        }
        if (knownDefinition) {
            assert spinSystem != null;
            widthField.setNumberValue(spinSystem.getWidthSw(elementIndex, definitionNumber));
        }
        // Called while updating is still true, so the messages and save prohibition match the
        // values just loaded.
        updateMessage();
        updating = false;
        // Enabling happens after the flag is cleared; the modifier list follows the same rule as
        // the three number fields.
        boolean enabled = model.isUserInputEnabled() && knownDefinition;
        protonField.setEnabled(enabled);
        centerField.setEnabled(enabled);
        widthField.setEnabled(enabled);
        modifierPanel.setEnabled(enabled);
    }

    // update validation results
    private void updateMessage() {
        boolean isProtXValid = protonField.computeStatus().isValid();
        boolean isCenterValid = centerField.computeStatus().isValid();
        boolean isWidthValid = widthField.computeStatus().isValid();
        boolean isValid = isProtXValid && isCenterValid && isWidthValid;
        Simulator model = document.getSimulationModel();
        if (isValid) {
            messageLabel.clear();
            model.setSaveProhibited(false, "SSDefinitionTab");
        } else {
            String message = null;
            if (!isProtXValid) {
                BoundsStatus status = protonField.computeStatus();
                message = protonField.getStatusText(false);
                // TOO_HIGH with a value of at most 10 cannot come from PROTON_RANGE, so it must
                // come from ProtonField's spin-system check. For example, 12 keeps the range
                // status text, while 8 rejected by the spin system shows the simulation warning
                // text instead.
                if (status == BoundsStatus.TOO_HIGH) {
                    Number numValue = protonField.getNumberValue();
                    if (numValue != null && 10 >= numValue.intValue()) {
                        message = SimulationWarningCommand.getWarningShortText();
                    }
                }
            } else if (!isCenterValid) {
                message = centerField.getStatusText(false);
            } else if (!isWidthValid) {
                message = widthField.getStatusText(false);
            }
            messageLabel.setMessage(message, StatusLabel.Severity.ERR);
            model.setSaveProhibited(true, "SSDefinitionTab");
        }
    }

    /**
     * Both watched properties trigger a full refresh, because either can change whether the fields
     * are enabled or what they should show.
     */
    private class InputListener implements StateListener {

        @Override
        public void onStateChanged(ObservableState observed, String property) {
            if ("user_input".equals(property)) {
                refresh();
            } else if ("spctrum".equals(property)) {
                refresh();
            }
        }
    }

    /**
     * Allows a focus change only when the source is a SpectrumPanel whose mode is active for this
     * tab's definition number; any other source is refused.
     */
    private class BaseField extends NumberField {
        public BaseField(NumberLimits limits) {
            super(limits);
        }

        @Override
        protected boolean isFocusChangeAllowed(Component source) {
            if (source instanceof SpectrumPanel) {
                return ((SpectrumPanel)source).isModeActive(definitionNumber);
            } else {
                return false;
            }
        }
    }

    /**
     * Center field with an arrow icon as a right-hand hotspot; clicking it fires the action
     * handled by CenterActionListener.
     */
    private class JumpField extends BaseField {
        private JumpField(NumberLimits limits) {
            super(limits);
            setRightIcon(arrowIcon);
        }

        @Override
        public String getToolTipText(MouseEvent event) {
            // Over the arrow hotspot the tooltip explains the jump; elsewhere the normal field
            // tooltip is shown.
            if (isOverRightHotspot(event)) {
                return UiHelper.formatToolTip(this, definitionTabJumpToolTip$);
            } else {
                return super.getToolTipText(event);
            }
        }

        /**
         * Also allows the focus change while the SpectrumPanel's navigator is active, even when
         * the base rule would refuse it.
         */
        @Override
        protected boolean isFocusChangeAllowed(Component source) {
            boolean result = super.isFocusChangeAllowed(source);
            boolean isBoundsVisible = false;
            if (source instanceof SpectrumPanel) {
                isBoundsVisible = ((SpectrumPanel)source).isNavigatorActive();
            }
            return result || isBoundsVisible;
        }
    }

    /**
     * The model reports changes for every definition; only those matching both elementIndex and
     * definitionNumber refresh this tab.
     */
    private class ValueChangeAdapter extends SpinModelAdapter {

        @Override
        public void onCenterChanged(int systemID, int definitionID) {
            if (elementIndex == systemID && definitionNumber == definitionID) {
                refresh();
            }
        }

        @Override
        public void onWidthChanged(int systemID, int definitionID) {
            if (elementIndex == systemID && definitionNumber == definitionID) {
                refresh();
            }
        }

        @Override
        public void onProtonsChanged(int systemID, int definitionID) {
            if (elementIndex == systemID && definitionNumber == definitionID) {
                refresh();
            }
        }
    }

    /**
     * Proton field that adds a spin-system check on top of the 1 to 10 range check.
     */
    private final class ProtonField extends BaseField {

        public ProtonField(NumberLimits protonRange) {
            super(protonRange);
        }

        @Override
        public BoundsStatus computeStatus() {
            // The extra check runs only after the range check passes, so isValidProtonCount always
            // receives a count of at least 1 here and its negative-value exception is not reached
            // through this path.
            BoundsStatus status = super.computeStatus();
            if (status.isValid()) {
                // a count within range may still be rejected by the selected spin system
                Number protons = (Number) parseText();
                if (protons != null && !isValidProtonCount(protons.intValue())) {
                    status = BoundsStatus.TOO_HIGH;
                }
            }
            return status;
        }

        private boolean isValidProtonCount(int protons) {
            if (protons < 0) {
                throw new IllegalArgumentException();
            }
            Simulator model = document.getSimulationModel();
            ValidatedSpinModel spinSystem = model.getSpinSystem();
            boolean isValid = true;
            if (spinSystem != null) {
                int spinSystemIndex = model.getSelectedSpin();
                // The check is skipped, and the count accepted, when there is no spin model, no
                // selected system, or the selected system has no definition at this number.
                if (spinSystemIndex >= 0 && spinSystem.getSpinDefinitionCount(spinSystemIndex) > definitionNumber) {

                    isValid = SetValueCommand.isValidProtons(document, spinSystemIndex, definitionNumber, protons);
                }
            }
            return isValid;
        }

        /**
         * Validity is derived from computeStatus, so anything that queries the field's validity
         * sees the spin-system rejection as well as range errors.
         */
        @Override
        public Validity getValidity() {
            return computeStatus();
        }
    }

    private class FieldChangeListener implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            assert "value".equals(evt.getPropertyName());
            // ignore values set while refreshing from the model
            if (!updating) {
                // The source tells which property changed, and each field maps to its own command
                // type addressed to this definition.
                ValidatedTextField source = (ValidatedTextField) evt.getSource();
                Number value = (Number) evt.getNewValue();
                if (source == protonField) {
                    int protons = value.intValue();
                    // A proton count the controller rejects produces no command; the field keeps
                    // the value and updateMessage reports it as invalid.
                    if (SetValueCommand.isValidProtons(document, elementIndex, definitionNumber, protons)) {
                        SetValueCommand command = new SetValueCommand(document, elementIndex, definitionNumber, protons);
                        document.getTaskRunner().execute(command);
                        assert !command.isSilent();
                    }
                } else if (source == centerField) {
                    double center = value.doubleValue();
                    // A center change is sent as an adjustment of this single definition, built by
                    // the command's createSingle factory.
                    AdjustCentersCommand command = AdjustCentersCommand.createSingle(document, elementIndex, definitionNumber, center);
                    document.getTaskRunner().execute(command);
                } else if (source == widthField) {
                    double width = value.doubleValue();
                    AdjustWidthCommand command = AdjustWidthCommand.createSingle(document, elementIndex, definitionNumber, width);
                    document.getTaskRunner().execute(command);
                }
            }
        }
    }

    /**
     * Runs on each text edit before a value is committed, so the error label and save prohibition
     * track the text as it is typed.
     */
    private class UpdateListener extends NoOpEditListener {

        @Override
        public void onEdit(TextChangeEvent event) {
            updateMessage();
        }
    }

    private final class CenterActionListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent event) {
            // Only the center field's action starts the spin selection for this definition number;
            // actions from other sources are ignored.
            if (event.getSource() == centerField) {
                SelectSpinAction action = new SelectSpinAction(document, definitionNumber);
                document.getTaskRunner().execute(action);
            }
        }
    }

    private final class PopupMouseAdapter extends MouseAdapter {

        @Override
        public void mousePressed(MouseEvent e) {
            showPopupIfTriggered(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            showPopupIfTriggered(e);
        }

        /**
         * Checked on both press and release because platforms differ in which mouse event is the
         * popup trigger.
         */
        private void showPopupIfTriggered(MouseEvent e) {
            if (e.isPopupTrigger()) {
                popupMenu.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }

    /**
     * These initializers run before the constructor body, so registerListeners already sees
     * non-null listener instances.
     */
    private final ActionListener centerActionListener = new CenterActionListener();
    private final EditListener updateListener = new UpdateListener();
    private final PropertyChangeListener fieldChangeListener = new FieldChangeListener();
    private final SpinModelListener modelListener = new ValueChangeAdapter();
    private final StateListener inputListener = new InputListener();
    private final MouseListener popupListener = new PopupMouseAdapter();
}
