/*
 * Builds a context menu for one link. showForLink stores the link's text in linkUrl and then shows
 * the menu. onAfterPopulate adds the open and copy entries only when that text is not blank. Both
 * actions read linkUrl when they run, so they act on the link from the latest showForLink call.
 */
package bratenia.ccma.ui.swing;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.swing.ListeningAction;
import bratenia.ccma.ui.popup.PopupMenuBase;
import bratenia.util.Strings;

import com.google.common.base.Preconditions;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.net.URI;

/**
 * Provides a context menu for opening or copying a link.
 * 
 */
public class LinkMenuHandler extends PopupMenuBase
{
	/**
	 * Overwritten on each showForLink call and shared by both actions, which read it when run
	 * rather than when built.
	 */
	private String linkUrl;
	
	//
	// PopupMenuBase overrides
	//
	
	@Override
	protected void onAfterPopulate(Component invoker, Point point)
	{
		super.onAfterPopulate(invoker, point);
		// Blank text means no link is known, so no link entries are added.
		if (!Strings.isBlank(linkUrl))
		{
			add(new OpenLinkAction());
			add(new CopyLinkAction());
		}
	}
	
	//
	// Interface
	//
	
	public void showForLink(Component component, int x, int y, URI link)
	{
		// A null link fails here, before linkUrl or the menu is touched.
		Preconditions.checkNotNull(link);
		// Stored before showing so the entries work on this link.
		linkUrl = link.toString();
		show(component, x, y);
	}
	
	@Override
	public void show(Component invoker, int x, int y)
	{
		super.show(invoker, x, y);
	}
	
	//
	// ListeningActions
	//
	
	/**
	 * Opens the link externally.
	 */
	private class OpenLinkAction extends ListeningAction
	{
		//
		// Constructors
		//
		
		private OpenLinkAction()
		{
			iconName = "/graphics/icons/common/24x24/open.link.png";
			name = CommonMessages.linkPopupMenuOpenActionName$;
			applyPending();
		}
		
		//
		// ListeningAction override
		//
		
		@Override
		public void actionPerformed(ActionEvent evt)
		{
			UiHelper.openExternalUrl(linkUrl);
		}
	}
	
	/**
	 * Copies the link's URI to the system clipboard.
	 */
	private class CopyLinkAction extends ListeningAction
	{
		//
		// Constructors
		//
		
		public CopyLinkAction()
		{
			iconName = "/graphics/icons/common/24x24/copy.png";
			name = CommonMessages.linkPopupMenuCopyActionName$;
			applyPending();
		}
		
		//
		// ListeningAction override
		//
		
		@Override
		public void actionPerformed(ActionEvent evt)
		{
			// Copies the stored text as a plain string; the null owner means no notice is given
			// when other contents later replace it.
			getToolkit().getSystemClipboard().setContents(new StringSelection(linkUrl), null);
		}
	}
}
