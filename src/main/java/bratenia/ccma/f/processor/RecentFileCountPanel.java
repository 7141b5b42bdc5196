/*
 * Wraps a spinner that is limited to whole numbers from 1 to 10, starts at 5, and cannot be typed
 * into, so the value changes only through the spinner arrows. Its value, enabled state and change
 * listeners are forwarded straight to the spinner.
 */
package bratenia.ccma.f.processor;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeListener;

class RecentFileCountPanel extends JPanel {
	private final JSpinner spinner = new JSpinner();
	
	RecentFileCountPanel () {
		super (new BorderLayout()); 
		
		// Initial value 5, minimum 1, maximum 10, step 1. SimulatorPanel.loadValues uses 5 as the
		// fallback for stored counts outside this range.
		spinner.setModel(new SpinnerNumberModel (5, 1, 10, 1));
		
		JComponent c = spinner.getEditor();
		// Only the default editor types expose a text field, so any other editor stays as it is.
		if (c instanceof JSpinner.DefaultEditor) {
			JTextField tf = ((JSpinner.DefaultEditor)c).getTextField();
			tf.setEditable(false);
		}

		add(spinner, BorderLayout.CENTER);
	}
	
	@Override
	public void setEnabled (boolean f) {
		super.setEnabled(f);
		spinner.setEnabled(f);
	}
	
	final void setValue (int value) { spinner.setValue(value); }
	
	/**
	 * Returns Object as the spinner gives it; callers turn it into an int through toString and
	 * Integer.parseInt.
	 */
	final Object getValue () { return spinner.getValue(); }

	final void addChangeListener (ChangeListener l) { spinner.addChangeListener(l); }
	final void removeChangeListener (ChangeListener l) { spinner.removeChangeListener(l); }
}
