/*
 * Forwards every action event unchanged to the single ActionListener given at construction, while
 * ListeningAction supplies the property handling.
 */
package bratenia.ccma.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public abstract class DelegatingAction extends ListeningAction
{
	final ActionListener listener;

	public DelegatingAction(ActionListener listener)
	{
		// Null is rejected here, not at the first event.
		if (listener == null)
		{
			throw new IllegalArgumentException();
		}
		this.listener = listener;
	}

	@Override
	public final void actionPerformed(ActionEvent e)
	{
		listener.actionPerformed(e);
	}
}
