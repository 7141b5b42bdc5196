package bratenia.ccma.ui.swing;

import bratenia.ccma.desktop.UiHelper;
import bratenia.util.Strings;
import bratenia.util.log.Log;

import java.awt.Desktop;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Paths;

import javax.swing.JEditorPane;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.Document;
import javax.swing.text.View;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

/**
 * Read-only pane that renders messages in HTML and provides hyperlink
 * capabilities, including a context menu on links.
 * 
 */
public class MessagePane extends JEditorPane
{
	//
	// Constructors
	//
	
	public MessagePane()
	{
		//
		// Set default properties
		//
		
		setEditable(false);
		// Transparent, so the parent's background shows through like a label.
		setOpaque(false);
		// Must run before the HTMLDocument casts below, which rely on the HTML content type.
		setContentType("text/html");
		
		// Use the label font
		Font font = UIManager.getFont("Label.font");
		// Matches the look of a label. For example, a 12-point Dialog font yields the rule "body {
		// font-family: Dialog; font-size: 12pt; }".
		setFont(font);
		setFocusable(false);
		
		// Style the document with the label font
		String fontRule = "body { font-family: " + font.getFamily() + "; " + "font-size: " + font.getSize() + "pt; }";
		String linkRule = "a { text-decoration: none; }";
		((HTMLDocument) getDocument()).getStyleSheet().addRule(fontRule);
		((HTMLDocument) getDocument()).getStyleSheet().addRule(linkRule);
		
		//
		// Custom listeners
		//
		
		addHyperlinkListener(new HyperlinkListener()
		{
			@Override
			public void hyperlinkUpdate(HyperlinkEvent evt)
			{
				URL url = evt.getURL();
				// Activation of a file URL opens it with the desktop's default application. Any
				// other scheme is opened externally.
				if ((url != null) && (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED))
				{
					if ("file".equals(url.getProtocol()))
					{
						// Open the file with the desktop's default application
						try
						{
							Desktop.getDesktop().open(Paths.get(url.toURI()).toFile());
						}
						catch (IOException | URISyntaxException e)
						{
							// Failure is only logged, and the user sees no message.
							Log.logWithCause("Error encountered opening file: ", e);
						}
					}
					else
					{
						// Otherwise, open it externally
						UiHelper.openExternalUrl(url.toExternalForm());
					}
				}
				else if ((url != null) && (evt.getEventType() == HyperlinkEvent.EventType.ENTERED))
				{
					AttributeSet attributes = evt.getSourceElement().getAttributes();
					String text = url.toExternalForm();
					// A non-blank title attribute on the anchor is preferred over the raw URL for
					// the tooltip.
					if (attributes != null)
					{
						AttributeSet linkSet = (AttributeSet) attributes.getAttribute(HTML.Tag.A);
						if (linkSet != null)
						{
							String title = (String) linkSet.getAttribute(HTML.Attribute.TITLE);
							text = Strings.isBlank(title) ? text : title;
						}
					}
					
					UiHelper.updateToolTip(MessagePane.this, text);
				}
				else if (evt.getEventType() == HyperlinkEvent.EventType.EXITED)
				{
					// Clears the tooltip on exit even when the event has no URL.
					UiHelper.updateToolTip(MessagePane.this, null);
				}
			}
		});
		
		//
		// Create link menu handler so users can open or copy links.
		//
		
		final LinkMenuHandler handler = new LinkMenuHandler();
		// The popup check runs on click, press and release because platforms differ in which event
		// reports the popup trigger.
		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent evt)
			{
				handlePopupTrigger(evt);
			}
			
			@Override
			public void mousePressed(MouseEvent evt)
			{
				handlePopupTrigger(evt);
			}
			
			@Override
			public void mouseReleased(MouseEvent evt)
			{
				handlePopupTrigger(evt);
			}
			
			private void handlePopupTrigger(MouseEvent evt)
			{
				// The href is passed to URI.create as written, so relative links are not resolved
				// against any base.
				AttributeSet linkSet = linkAt(evt.getPoint());
				if (evt.isPopupTrigger() && (linkSet != null))
				{
					String link = (String) linkSet.getAttribute(HTML.Attribute.HREF);
					handler.showForLink(MessagePane.this, evt.getX(), evt.getY(), URI.create(link));
				}
			}
		});
	}
	
	//
	// Utilities
	//
	
	/*
	 * Gets the AttributeSet at the point specified that corresponds to an HTML
	 * link. Returns null if there is no link at the point provided.
	 */
	private AttributeSet linkAt(Point pt)
	{
		AttributeSet aSet = null;
		
		View view = getUI().getRootView(this);
		if (null != view)
		{
			Document doc = view.getDocument();
			if (doc instanceof HTMLDocument)
			{
				// The point maps to the nearest model position. The anchor attributes of the
				// character element there identify the link, and they are null when there is none.
				javax.swing.text.Element element = ((HTMLDocument) doc).getCharacterElement(viewToModel(pt));
				aSet = (AttributeSet) element.getAttributes().getAttribute(HTML.Tag.A);
			}
		}
		
		return aSet;
	}
}
