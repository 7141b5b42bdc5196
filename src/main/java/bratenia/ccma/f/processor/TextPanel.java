/*
 * Shows the text returned by Prefs.describe() in a scroll pane. apply, unbind and loadValues do
 * nothing, and refresh only mirrors the panel's enabled state onto the text pane.
 */
package bratenia.ccma.f.processor;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.swing.SizedTextPane;
import bratenia.ccma.modes.PrefManager;

import java.awt.Dimension;
import java.awt.GridBagConstraints;

import javax.swing.JScrollPane;
import javax.swing.JTextPane;

public class TextPanel extends PrefsPanel {	
	private final JTextPane textPane = new SizedTextPane();
	
	public TextPanel (PrefManager prefsDialog) {
		super(prefsDialog);
			
		buildGui();
	}
	
	@Override
	public void apply () {}


	@Override
	public void unbind () {}


	@Override
	protected void buildGui () {
		// The description is read once, at build time, and the shown text is not updated
		// afterwards.
		StringBuffer buffer = Prefs.describe();
		
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.weightx = 1;
		gbc.fill = GridBagConstraints.BOTH;
		
		textPane.setText(buffer.toString());
		JScrollPane sp = new JScrollPane (textPane);
		// Preferred height 300 with width 0; the width comes from the BOTH fill and the weightx of
		// 1.
		sp.getViewport().setPreferredSize (new Dimension(0, 300));
		
		add (sp, gbc);
		super.buildGui();
	}

	@Override
	protected void loadValues () {}


	@Override
	protected void refresh () {
		textPane.setEnabled(isEnabled());	
	}
}
