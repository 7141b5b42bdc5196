/*
 * A quick filter text field that registers a platform hot key to move focus into it and binds
 * Escape to the action key "clearField". Both bindings use the window-wide input map, so they fire
 * while any component in the field's window has focus. dispose removes the focus action before the
 * parent class disposes.
 */
package bratenia.ccma.a.b.f.quickfilter;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.a.b.i.quickfilter.QuickFilterField;
import bratenia.util.GuiUtils;
import bratenia.util.OperatingSystem;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

public abstract class CompoundQuickFilterField extends QuickFilterField
{
	// Platform shortcut.
	private static final KeyStroke focusKeyStroke = GuiUtils.getKeyStroke(CommonMessages.compoundQuickFilterFocusHotKey$);

	protected CompoundQuickFilterField()
	{
		// WHEN_IN_FOCUSED_WINDOW lets the hot key reach this field even when it is not focused.
		InputMap inputMap = getInputMap(WHEN_IN_FOCUSED_WINDOW);
		inputMap.put(focusKeyStroke, "requestFocus");
		// Only the key binding is made here; what "clearField" does depends on the action map
		// entry under that key.
		inputMap.put(KeyStroke.getKeyStroke("ESCAPE"), "clearField");
		getActionMap().put("requestFocus", new AbstractAction()
		{
			@Override public void actionPerformed(ActionEvent event)
			{
				requestFocusInWindow();
			}
		});
	}

	@Override public void dispose()
	{
		// The focus action is removed before the parent dispose, so the shortcut binding stays but no
		// longer triggers focusing.
		getActionMap().remove("requestFocus");
		super.dispose();
	}

	@Override protected String installDocumentListener()
	{
		// The text is chosen by pluralize with a flag that is true on macOS, then filled in with
		// the look-and-feel's accelerator delimiter.
		return CommonMessages.printf(
				CommonMessages.pluralize(CommonMessages.compoundQuickFilterFieldText$, OperatingSystem.isMac()),
					UIManager.getString("MenuItem.acceleratorDelimiter"));
	}
}
