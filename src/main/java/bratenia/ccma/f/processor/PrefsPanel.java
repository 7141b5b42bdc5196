package bratenia.ccma.f.processor;

import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.modes.Messages;
import bratenia.ccma.modes.PrefManager;
import bratenia.ccma.prefs.model.PrefsModel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Abstract base class for tabs in the prefs dialog.
 */
public abstract class PrefsPanel extends JPanel {

    /**
     * PrefsDialog which contains this tab. Use for some helper methods that panels need.
     */
	protected final PrefManager prefsDialog;

	/**
	 * Listener for changes of the model's user input state.
	 */
	private StateListener inputListener;

	/**
	 * @param prefsDialog The dialog that holds this tab.
	 * @throws IllegalArgumentException if param is null.
	 */
	public PrefsPanel(PrefManager prefsDialog) {
		// The layout is fixed to GridBagLayout because subclasses add their cells with
		// GridBagConstraints.
		super(new GridBagLayout());
		if (prefsDialog == null)
			throw new IllegalArgumentException("null params received!");

		this.prefsDialog = prefsDialog;

		// This runs before the subclass constructor body, so the model's user_input listener is
		// live before the subclass builds its GUI.
		addListener();
	}

	/**
	 * Applies components of this panel to the prefs.
	 */
	public abstract void apply();

	@Override
    public void setVisible(boolean show) {
		// Refuse to show a panel whose GUI was never built.
		if (show && getComponentCount() == 0)
			throw new IllegalStateException("No components! You may not have called buildGUI().");
		super.setVisible(show);
	}

	/**
	 * Removes the listener added in the constructor; subclasses remove their own listeners.
	 */
	public void unbind() {
		removeListener();
	}

	/**
	 * Subclasses call this after adding their components. Adds a placeholder label if the panel is empty and a
	 * vertical filler, then loads values and refreshes.
	 */
    protected void buildGui() {
		final GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		// The placeholder label appears only when the subclass added nothing.
		if (getComponentCount() == 0) {
			gbc.anchor = GridBagConstraints.WEST;
			gbc.weightx = 1.0;
			add(new JLabel(Messages.modePanelEmptyLabelText$), gbc);
		}

		// The zero-size filler takes all the vertical weight, which pins the real content to the
		// top.
		gbc.weighty = 1.0;
		final JPanel dummy = new JPanel();
		dummy.setPreferredSize(new Dimension(0,0));
		dummy.setMinimumSize(new Dimension(0,0));
		add(dummy,gbc);

		loadValues();
		refresh();
    }

	/**
	 * Loads values in this tab to match the backing stores. DOES NOT REFRESH.
	 * This can be used inside buildGui in boilerplate setup.
	 */
	protected abstract void loadValues();

	/**
	 * Updates the GUI to match the current values.
	 */
	protected abstract void refresh();

	private void addListener() {
		final PrefsModel model = prefsDialog.getModel();

		// Respond to a change in user_input.
		inputListener = new StateListener(){
			@Override
            public void onStateChanged(ObservableState state, String property) {
				// The panel's enabled state follows the model, and refresh then passes it on to
				// the subclass controls.
				setEnabled(model.hasPendingInput());
				refresh();
			}
		};
		model.addPropertyListener(inputListener, "user_input");
	}

	private void removeListener() {
		prefsDialog.getModel().removeListener(inputListener);
	}

}
