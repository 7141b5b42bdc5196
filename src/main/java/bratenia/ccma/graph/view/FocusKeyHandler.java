package bratenia.ccma.graph.view;

import bratenia.ccma.a.c.tutorial.HelpMenu;

/**
 * Base of the menu bars of the module windows that show a spectrum graph; the Help menu comes from
 * the module itself.
 */
@SuppressWarnings("serial")
public class FocusKeyHandler extends HelpMenu
{
	/**
	 * Protected, so only subclasses and this package create one. The context goes straight to
	 * HelpMenu.
	 */
	protected FocusKeyHandler(GraphViewBase context)
	{
		super(context);
	}
}
