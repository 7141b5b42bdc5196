/*
 * Extends ButtonGroup so that registered ActionListeners hear about selection changes: an
 * ItemListener on each member reacts to SELECTED events, while add, remove and clearSelection fire
 * by hand in the cases where no such event arrives. Every notification is an ACTION_PERFORMED
 * event from the group whose command is the selected button's action command, or null when nothing
 * is selected.
 */
package bratenia.ccma.swing;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;

/**
 * A ButtonGroup that notifies action listeners when the selected button changes.
 */
public class ExclusiveButtonGroup extends ButtonGroup
{
	/**
	 * Raw HashSet: a listener added twice is notified once, and notification order is unspecified.
	 */
	private final Set listeners = Sets.newHashSet();

	private final ItemListener selectionListener = new ItemListener()
	{
		@Override
		public void itemStateChanged(ItemEvent ie)
		{
			// DESELECTED events are ignored, so moving the selection from one member to another
			// produces a single notification for the new one.
			if (ie.getStateChange() == ItemEvent.SELECTED)
			{
				fireSelectionChanged(getSelectedButton());
			}
		}
	};


	public ExclusiveButtonGroup()
	{
		super();
	}

	public ExclusiveButtonGroup(AbstractButton... abs)
	{
		super();
		addAll(abs);
	}


	public void addAll(AbstractButton... buttons)
	{
		if (this.buttons == null)
		{
			throw new IllegalArgumentException();
		}

		for (AbstractButton button : buttons)
		{
			add(button);
		}
	}


	@Override
	public void add(AbstractButton b)
	{
		// buttons is ButtonGroup's own list of members, so null and repeated buttons are skipped
		// without notice.
		if (b == null || buttons.contains(b))
		{
			return;
		}

		b.addItemListener(selectionListener);
		super.add(b);

		// If the group already had a selection, super.add deselects a pre-selected newcomer, so
		// this test only passes when the newcomer became the selection.
		if (getSelection() == b.getModel())
		{
			// Newly added buttons that come pre-selected must fire a change event!
			fireSelectionChanged(b);
		}
	}

	@Override
	public void remove(AbstractButton b)
	{
		// Read before super.remove, which drops the selection along with the button.
		boolean selected = (getSelection() == b.getModel());
		super.remove(b);
		b.removeItemListener(selectionListener);
		if (selected)
		{
			fireSelectionChanged(null);
		}
	}

	public Set getButtons()
	{
		// Snapshot: later changes to the group are not reflected.
		return ImmutableSet.copyOf(this.buttons);
	}


	@Override
	public Enumeration getElements()
	{
		return super.getElements();
	}

	public AbstractButton getSelectedButton()
	{
		AbstractButton result = null;
		for (AbstractButton b : buttons)
		{
			if (b.getModel() == getSelection())
			{
				result = b;
				break;
			}
		}
		return result;
	}

	public boolean isSelected(AbstractButton b)
	{
		return (getSelection() == b.getModel());
	}

	public void select(AbstractButton b)
	{
		setSelected(b.getModel(), true);
	}


	@Override
	public void setSelected(ButtonModel m, boolean b)
	{
		boolean found = false;
		for (AbstractButton button : buttons)
		{
			if (button.getModel() == m)
			{
				found = true;
				break;
			}
		}
		if (found)
		{
			super.setSelected(m, b);
		}
	}


	/**
	 * Clears any selected button which may be selected.
	 */
	@Override
	public void clearSelection()
	{
		super.clearSelection();
		// Fires even when nothing was selected before.
		fireSelectionChanged(null);
	}

	public void addActionListener(ActionListener calcListener)
	{
		if (calcListener != null)
		{
			listeners.add(calcListener);
		}
	}


	public void removeActionListener(ActionListener calcListener)
	{
		if (calcListener != null)
		{
			listeners.remove(calcListener);
		}
	}

	private void fireSelectionChanged(AbstractButton b)
	{
		String actionCommand = (b == null)? null: b.getActionCommand();
		ActionEvent ae = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);

		for (ActionListener l : (Set<ActionListener>) listeners)
		{
			l.actionPerformed(ae);
		}
	}



}
