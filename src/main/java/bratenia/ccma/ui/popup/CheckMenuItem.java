package bratenia.ccma.ui.popup;

import bratenia.util.GuiUtils;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;

/**
 * A check box menu item that ignores tool tip text matching its label text.
 */
public class CheckMenuItem extends JCheckBoxMenuItem
{

    public CheckMenuItem()
    {
    }
    
    public CheckMenuItem(String text)
    {
        super(text);
    }
    
    public CheckMenuItem(Action action)
    {
        super(action);
    }
    
    /**
     * Sets the menu item tool tip text, unless it equals the menu item label
     * text.
     * 
     * @param text  New tool tip text, or null if none.
     */
    public void setToolTipText(String text)
    {
        // A tool tip equal to the label is dropped; safeEquals handles null text and a null label.
        if (!GuiUtils.safeEquals(text, getText()))
        {
            super.setToolTipText(text);
        }
    }

}
