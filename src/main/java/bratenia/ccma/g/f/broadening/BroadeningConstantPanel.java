/*
 * A Swing panel with one number field for a line-broadening width in Hz, which keeps that field
 * and the owner module's target LineBroadening in step. The constructor builds the layout, fills
 * the field from the owner's target, and then attaches the listener. A value change on the field
 * becomes a new LineBroadening at the spectrum's base frequency, handed to owner.applyChange. Text
 * edits only revalidate, updating the message panel and the OK button. release detaches the
 * listener.
 */
package bratenia.ccma.g.f.broadening;

import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.effects.LineBroadening;
import bratenia.ccma.application.ParameterRanges;
import bratenia.ccma.field.range.EditListener;
import bratenia.ccma.field.range.NoOpEditListener;
import bratenia.ccma.field.range.NumberField;
import bratenia.ccma.field.range.TextChangeEvent;
import bratenia.ccma.modulet.ModuletControls;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.ui.swing.StatusLabel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

final class BroadeningConstantPanel extends ModuletControls {
	final private NumberField broadeningField = new NumberField(ParameterRanges.shiftSpinner, true);

	private final BroadeningModule owner;
	private final FourierSpectrum processor;
	private EditListener listener;

	public BroadeningConstantPanel(BroadeningModule owner, FourierSpectrum processor) {
		super(owner);
		this.owner = owner;
		this.processor = processor;
		// The layout helper only builds the label and field; the edit listener is attached
		// afterwards by attachListener.
		setContent(buildPanel());
		// The field is filled before the listener exists, so this first load cannot reach
		// onValueChanged and push a change back to the owner.
		updateFromTarget();
		attachListener();
		showHelpText();
	}

	@Override
	public void release() {
		detachListener();
		super.release();
	}

	@Override
	public void setEnabled(boolean e) {
		super.setEnabled(e);
		broadeningField.setEnabled(e);
		// OK-button state depends on isEnabled, so it is recomputed after the enabled flag
		// changes.
		updateFromTarget();
	}

	private JPanel buildPanel() {
		GridBagConstraints gbc = new GridBagConstraints();
		JPanel panel = new JPanel(new GridBagLayout());

		panel.add(new JLabel(ProcessorMessages.printf(
			ProcessorMessages.lbTabBroadeningConstantLabel$, FrequencyUnit.HZ.getSymbol())), gbc);
		gbc.insets = new Insets(0, 5, 0, 0);
		broadeningField.setColumns(8);
		panel.add(broadeningField, gbc);

		return panel;
	}

	private void attachListener() {
		listener = new NoOpEditListener() {
			@Override
			public void onEdit(TextChangeEvent ev) {
				updateState();
			}

			@Override
			public void onValueChanged(Object ev) {
				// Only value changes from the broadening field itself are turned into a new
				// target.
				if (ev == broadeningField) {
					Number number = broadeningField.getNumberValue();
					if (number == null)
						number = 0.0;
					LineBroadening lb = new LineBroadening(number.doubleValue(),
						processor.getBaseFrequency());
					owner.applyChange(lb, true);
				}
			}
		};
		broadeningField.addEditListener(listener);
	}

	private void detachListener() {
		broadeningField.removeEditListener(listener);
	}

	private void updateState() {
		boolean valid = broadeningField.getValidity().isValid();
		if (valid) {
			showHelpText();
		} else {
			String msg = broadeningField.getStatusText(false);
			getMessagePanel().setMessage(msg, StatusLabel.Severity.ERR);
		}
		Number number = broadeningField.getNumberValue();
		// For example, a blank field or 0 leaves OK disabled even when the text is valid.
		boolean broadeningNotyetEntered = (number == null) ||
			(number.doubleValue() == 0.0);
		getOkButton().setEnabled(isEnabled() && valid && !broadeningNotyetEntered);
	}

	void updateFromTarget() {
		// BroadeningModule always sets a LineBroadening as target, which this cast relies on.
		LineBroadening lb = (LineBroadening) owner.getTarget();
		broadeningField.setNumberValue(lb.getLineWidth());
		updateState();
	}

}
