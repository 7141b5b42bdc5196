/*
 * Keeps Action properties in pending fields that subclasses fill in and applyPending then copies
 * into the AbstractAction value table, clearing each field once applied. The getters read that
 * table, not the pending fields, so values set without a following applyPending stay invisible.
 * performAction and fireAction build an ACTION_PERFORMED event with the stored action command and
 * hand it to the subclass's actionPerformed.
 */
package bratenia.ccma.swing;

import bratenia.ccma.desktop.IconLoader;
import bratenia.util.GuiUtils;
import bratenia.util.OperatingSystem;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.log.Log;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

public abstract class ListeningAction extends AbstractAction
{
	/**
	 * Null strings and keystroke, and -1 for the mnemonic, mean there is nothing pending.
	 */
	protected String name = null;
	protected String iconName = null;
	protected String description = null;
	protected int mnemonicKey = -1;
	protected KeyStroke acceleratorKey = null;
	protected String actionCommandKey = null;

	
	/**
	 * Each pending value is stored only when GuiUtils.safeEquals reports it differs from the
	 * current one, and the field is reset afterwards, so a second call without new values changes
	 * nothing.
	 */
	protected void applyPending()
	{
		// Don't set values if not necessary
		if (name != null)
		{
			Object old = getValue(Action.NAME);
			if (!GuiUtils.safeEquals(old, this.name))
			{
				putValue(Action.NAME, this.name);
			}
			
			// Default the description to the name
			if (description == null)
			{
				// The name becomes the pending description, so the step below stores it as the
				// tooltip text in this same call.
				description = name;
			}

			// Clear pending set value
			name = null;
		}

		 // Use applicable provided icon for this action
		if (iconName != null)
		{
			ImageIcon icon = IconLoader.loadIcon(iconName);
			if (icon == null)
			{
				// A missing icon is only logged, and any icon stored earlier stays.
				Log.log("Warning: ListeningAction couldn't find image: " + iconName);
			}
			else
			{
				Object old = getValue(Action.SMALL_ICON);
				if (!GuiUtils.safeEquals(old, icon))
				{
					putValue(Action.SMALL_ICON, icon);
				}
			}
			// Clear pending set value
			iconName = null;
		}

		if (actionCommandKey != null)
		{
			Object old = getValue(Action.ACTION_COMMAND_KEY);
			if (!GuiUtils.safeEquals(old, actionCommandKey))
			{
				putValue(Action.ACTION_COMMAND_KEY, actionCommandKey);
			}

			// Clear pending set value
			actionCommandKey = null;
		}

		// Zero and negative key codes count as unset.
		if (mnemonicKey > 0)
		{
			Object old = getValue(Action.MNEMONIC_KEY);
			if (!GuiUtils.safeEquals(old, mnemonicKey))
			{
				putValue(Action.MNEMONIC_KEY, mnemonicKey);
			}
			// Clear pending set value
			mnemonicKey = -1;
		}

		// On Mac, the accelerator is dropped if it is the delete key, or if it has modifiers
		// other than none or the meta key alone
		boolean usesDeleteKey = KeyStroke.getKeyStroke("DELETE").equals(acceleratorKey);
		boolean usesModifierKey = (acceleratorKey != null) && acceleratorKey.getModifiers() == 0;
		usesModifierKey |= (acceleratorKey != null)
				&& acceleratorKey.getModifiers() == (InputEvent.META_DOWN_MASK | InputEvent.META_MASK);
		// Clearing only the pending key leaves any accelerator stored earlier untouched.
		if ((OperatingSystem.isMac()) && (acceleratorKey != null) && (usesDeleteKey || (!usesModifierKey)))
		{
			acceleratorKey = null;
		}

		if (acceleratorKey != null)
		{
			Object old = getValue(Action.ACCELERATOR_KEY);
			if (!GuiUtils.safeEquals(old, acceleratorKey))
			{
				putValue(Action.ACCELERATOR_KEY, acceleratorKey);
			}
			acceleratorKey = null;
		}
		if (description != null)
		{
			Object old = getValue(Action.SHORT_DESCRIPTION);
			if (!GuiUtils.safeEquals(old, description))
			{
				putValue(Action.SHORT_DESCRIPTION, description);
			}
			description = null;
		}
	}

	public void performAction()
	{
		fireAction(this);
	}

	public void fireAction(Object source)
	{
		GraphicsThreads.checkGraphicsThread(true);
		// fireAction lets a caller name another object as the event source; performAction uses the
		// action itself.
		ActionEvent ae = new ActionEvent(source, ActionEvent.ACTION_PERFORMED, getActionCommand());
		actionPerformed(ae);
	}

	public boolean matchesCommand(String command)
	{
		// command must not be null, since equals is called on it; a null stored command just
		// yields false.
		return command.equals(getActionCommand());
	}

	public String getActionCommand()
	{
		return (String) getValue(Action.ACTION_COMMAND_KEY);
	}

	public String getDescription()
	{
		return (String) getValue(Action.SHORT_DESCRIPTION);
	}

	public String getActionName()
	{
		return (String) getValue(Action.NAME);
	}

	public KeyStroke getAccelerator()
	{
		return (KeyStroke) getValue(Action.ACCELERATOR_KEY);
	}

}
