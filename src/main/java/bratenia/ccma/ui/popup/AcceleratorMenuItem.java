package bratenia.ccma.ui.popup;

import bratenia.util.GuiUtils;
import bratenia.util.OperatingSystem;

import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;

/**
 * A menu item that ignores tool tip text matching its label text. Tool tip
 * text should complement the label text.
 */
public class AcceleratorMenuItem extends JMenuItem
{

    /**
     * Wrapper installed in place of the JMenuItem's doClick action.
     */
    private Action clickAction = null;
    
    public AcceleratorMenuItem()
    {
    }
    
    public AcceleratorMenuItem(String text)
    {
        super(text);
    }
    
    public AcceleratorMenuItem(Action action)
    {
        super(action);
    }

    public AcceleratorMenuItem(String text, Icon icon)
    {
        super(text, icon);
    }

    /**
     * Sets the menu item tool tip text, unless it equals the menu item label
     * text.
     * 
     * @param text  New tool tip text, or null if none.
     */
    public void setToolTipText(String text)
    {
        if (!GuiUtils.safeEquals(text, getText()))
        {
            super.setToolTipText(text);
        }
    }

    /**
     * Mnemonics are never set on Mac, so they are ignored there.
     */
    public void setMnemonic(int mnemonic) {
        if (!OperatingSystem.isMac()) {
            super.setMnemonic(mnemonic);    
        }
    }

    public Icon getIcon() {
        Icon icon = super.getIcon();
        // Every item without an icon shows the shared blank image so labels line up.
        return icon != null
            ? icon
            : ColumnMenu.placeholderIcon;
    }
    
    public void setAccelerator(KeyStroke keyStroke) {
    	
        super.setAccelerator(keyStroke);
        
        // Wrap the doClick action once.
        
        if (clickAction == null) {
            clickAction = new ClickForwardAction(getActionMap().get("doClick"));
            getActionMap().put("doClick", clickAction);
        }
        
    }
    
    /**
     * This class is used to wrap the JMenuItem doClick action. Requests
     * without modifiers, or with the modifier value 64, are ignored while a
     * JTextComponent has the keyboard focus. All other requests are forwarded.
     */
    private static class ClickForwardAction
        extends AbstractAction
    {
        
        final private Action target;
        
        ClickForwardAction(Action action) {
            // The action map must already hold "doClick", or construction fails here.
            if (action == null) {
                throw new IllegalArgumentException();
            }
            this.target = action;
        }
        
        public void actionPerformed(ActionEvent e) {
            
            boolean forward = false;
            int modifiers = e.getModifiers();
            
            // A keystroke with no modifiers, or with modifier value 64, is left to a focused text
            // field instead of firing the menu item.
            if (modifiers == 0) {
                // No modifier keys available. We need to peek at the current 
                // component to see if it is a JTextComponent.
                KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
                forward = !(focusManager.getFocusOwner() instanceof JTextComponent);
            } else if (modifiers == 64) {
                // Treated like no modifiers: peek at the current component to
                // see if it is a JTextComponent.
                KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
                forward = !(focusManager.getFocusOwner() instanceof JTextComponent);
            } else {
                // Any other modifiers are always forwarded.
                forward = true;
            }
            
            if (forward) {
                target.actionPerformed(e);
            }
            
        }

    }
    
}
