package bratenia.ccma.modulet;

import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.swing.ListeningAction;
import bratenia.ccma.swing.MinWidthButton;
import bratenia.ccma.ui.swing.StatusLabel.Severity;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.effect.EffectTab;
import bratenia.ccma.ui.panels.ToolbarPanel;
import bratenia.util.OperatingSystem;

import com.google.common.base.Preconditions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.KeyStroke;

/**
 * Defines the panel whose buttons control whether a {@link Modulet} is
 * {@link Modulet#onAccept(String) accepted} or {@link Modulet#onCancel()
 * cancelled}. Either button then reverts the modulet. The {@code esc} key
 * activates the {@code Cancel} button.
 */
public abstract class ModuletControls extends ToolbarPanel {

    private final Modulet modulet;
    private final JButton okButton = new MinWidthButton();
    private final JButton cancelButton = new MinWidthButton();
    private StateListener userInputListener;

    /**
     * Creates a control panel for the given modulet.
     */
    public ModuletControls(Modulet modulet) {
        Preconditions.checkNotNull(modulet);

        this.modulet = modulet;
        setupButtons();
        initListeners();
    }

    // Inherited from class ToolbarPanel
    @Override
    public void release() {
        removeListeners();
        super.release();
    }

    /**
     * Listens for changes of the {@link EffectTab#isUserInputEnabled() user
     * input setting} and enables this panel accordingly. Also binds the
     * {@code esc} key on the panel's {@code InputMap} to a click of the
     * {@link #getCancelButton() cancel button}.
     */
    private void initListeners() {
        final EffectTab effectTab = modulet.getHost().getProcessorState();

        StateListener listener = new StateListener() {
            @Override
            public void onStateChanged(ObservableState state, String property) {
                // Any "user_input" change re-reads the flag, so the buttons always follow the
                // tab's current setting.
                setEnabled(effectTab.isUserInputEnabled());
            }
        };
        userInputListener = listener;
        effectTab.addPropertyListener(listener, "user_input");

        // WHEN_IN_FOCUSED_WINDOW lets esc cancel from anywhere in the window, not only when the
        // panel has focus.
        getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "closeModulet");
        getActionMap().put("closeModulet", new ListeningAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Going through doClick gives esc the same path as a mouse click. A disabled
                // cancel button ignores doClick, so esc does nothing while input is disallowed.
                ModuletControls.this.getCancelButton().doClick();
            }
        });
    }

    /**
     * Disposes of state listeners created by {@link #initListeners()}.
     */
    private void removeListeners() {
        EffectTab effectTab = modulet.getHost().getProcessorState();
        // The esc key binding is removed together with the listener, so a cleared panel no longer
        // reacts to esc.
        effectTab.removeListener(userInputListener);
        getInputMap(WHEN_IN_FOCUSED_WINDOW).remove(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
        getActionMap().remove("closeModulet");
    }

    /**
     * Sets the state of the cancel and ok buttons and the message panel.
     */
    @Override
    public void setEnabled(boolean isEnabled) {
        okButton.setEnabled(isEnabled);
        cancelButton.setEnabled(isEnabled);
        // The message panel is disabled together with the buttons, and the panel itself is
        // switched last.
        getMessagePanel().setEnabled(isEnabled);
        super.setEnabled(isEnabled);
    }

    /**
     * @return The OK button of this panel.
     */
    protected JButton getOkButton() {
        return okButton;
    }

    /**
     * @return The cancel button of this panel, which is clicked when the user
     *         presses {@code esc}.
     */
    protected JButton getCancelButton() {
        return cancelButton;
    }

    /**
     * Shows the prompt about using the OK and {@link #getCancelButton() Cancel}
     * buttons. Subclasses can override this method to customize the prompt.
     */
    protected void showHelpText() {
        String message = ProcessorMessages.printf(ProcessorMessages.effectTabHelperText$,
                ProcessorMessages.effectTabOKButtonText$, ProcessorMessages.effectTabCancelButtonText$);
        getMessagePanel().setMessage(message, Severity.INFO);
    }

    /**
     * Constructs the ok and cancel buttons in this panel.
     */
    private void setupButtons() {
        okButton.setText(ProcessorMessages.effectTabOKButtonText$);
        okButton.setMnemonic(ProcessorMessages.firstChar(ProcessorMessages.effectTabOKButtonMnemonic$));
        cancelButton.setText(ProcessorMessages.effectTabCancelButtonText$);
        cancelButton.setMnemonic(ProcessorMessages.firstChar(ProcessorMessages.effectTabCancelButtonMnemonic$));

        ActionListener listener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                onButtonClicked((JButton) event.getSource());
            }
        };
        okButton.addActionListener(listener);
        cancelButton.addActionListener(listener);

        // Lay out buttons, depending on os
        if (OperatingSystem.isMac()) {
            addButton(okButton);
            addButton(cancelButton);
        } else {
            addButton(cancelButton);
            addButton(okButton);
        }

        // Show help text.
        showHelpText();
    }

    /**
     * Called when the OK or Cancel button is clicked, causing the associated
     * modulet event to be triggered.
     * 
     * @param button
     *            The button that was clicked.
     */
    private void onButtonClicked(JButton button) {
        if (button == okButton) {
            // Accept passes null, so the default onAccept logs "Accepted modulet." Both buttons
            // call revert after the hook, which restores the saved state in either case.
            modulet.onAccept(null);
            modulet.revert();
        } else if (button == cancelButton) {
            modulet.onCancel();
            modulet.revert();
        } else {
            throw new IllegalStateException();
        }
    }
}
