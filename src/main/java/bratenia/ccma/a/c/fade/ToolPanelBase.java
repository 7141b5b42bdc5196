package bratenia.ccma.a.c.fade;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.a.c.prefman.PrefManContext;

/**
 * The abstract base class implemented by tool panel views.
 */
public abstract class ToolPanelBase extends PrefManContext
{
    /**
     * Creates a new tool panel.
     */
    public ToolPanelBase(final ModuleId identifier)
    {
        // identifier is passed unchanged to the preference context.
        super(identifier);
    }

    /**
     * @return the MessagePanel instance associated with this panel
     */
    public abstract MessagePanel getSidePanel();
}
