package bratenia.ccma.ui.swing;

import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.ui.CursorFactory;
import bratenia.ccma.swing.ListeningAction;
import bratenia.util.Strings;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.Set;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * <p>
 * Provides an implementation of {@link JLabel} that subscribes to property
 * changes of the action used when constructing this component to bind its
 * properties to the action's properties, and registers the action as a listener
 * for clicks on the label.
 * </p>
 * 
 */
public class ActionButton extends JLabel
{
	/**
	 * Fixed at construction. Its name, tooltip and icon drive the label's text, tooltip and icon.
	 */
	private final Action action;
	
	//
	// Collections
	//
	
	private final Set<ActionListener> listeners = Sets.newHashSet();
	
	//
	// Constructors
	//
	
	/**
	 * Creates a link-styled label out of an action
	 */
	public ActionButton(Action action)
	{
		Preconditions.checkNotNull(action);
		this.action = action;
		
		// Add action listener and subscribe to value changes
		addActionListener(action);
		// The action is the first click listener, so a click runs it. Name and description must be
		// Strings, and the icon an Icon, or these casts throw.
		setText((String) action.getValue(Action.NAME));
		UiHelper.updateToolTip(this, (String) action.getValue(Action.SHORT_DESCRIPTION));
		setIcon((Icon) action.getValue(Action.SMALL_ICON));
		// The listener holds the label only weakly, so a long-lived action does not keep the label
		// alive.
		action.addPropertyChangeListener(new ActionPropertyListener(this));
		
		// Style to look like a link
		setCursor(CursorFactory.getHandCursor());
		setForeground(Color.blue);
		
		//
		// Create default menu handler and mouse listener to use it.
		//
		
		final LinkMenuHandler handler = new LinkMenuHandler();
		// The popup check runs on click, press and release because platforms differ in which mouse
		// event reports the popup trigger.
		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent evt)
			{
				handlePopupTrigger(evt);
				// Listeners run only while enabled and only for a primary-button click. The
				// event's command string is the label text.
				if (isEnabled() && UiHelper.isPrimaryButtonClick(evt))
				{
					ActionEvent event =
						new ActionEvent(ActionButton.this, ActionEvent.ACTION_PERFORMED, ActionButton.this.getText());
					for (ActionListener listener : listeners)
					{
						listener.actionPerformed(event);
					}
				}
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
				// Only a LinkAction has a URI, so other actions get no context menu.
				if (isEnabled() && evt.isPopupTrigger() && (action instanceof LinkAction))
				{
					URI uri = ((LinkAction) action).getUri();
					handler.showForLink(ActionButton.this, evt.getX(), evt.getY(), uri);
				}
			}
		});
	}
	
	/**
	 * Creates a link label for a URI given as a String
	 */
	public ActionButton(String uri, String description, String shortDescription)
	{
		// The description becomes the action name and must not be blank. A malformed URI string
		// makes URI.create throw IllegalArgumentException.
		this(new LinkAction(uri, description, shortDescription));
	}
	
	/**
	 * Gets the action this component is subscribed to
	 */
	public Action getAction()
	{
		return action;
	}
	
	/**
	 * Adds an {@link ActionListener} to be executed when this component is
	 * activated by a mouse click event.
	 */
	public void addActionListener(ActionListener listener)
	{
		if (null != listener)
		{
			listeners.add(listener);
		}
	}
	
	/**
	 * This class listens to property change events and adjusts the label's
	 * properties accordingly
	 */
	public static class ActionPropertyListener extends WeakReference<ActionButton> implements PropertyChangeListener
	{
		//
		// Constructors
		//
		
		public ActionPropertyListener(ActionButton referent)
		{
			super(referent);
		}
		
		@Override
		public void propertyChange(PropertyChangeEvent event)
		{
			Object source = event.getSource();
			if (source instanceof Action)
			{
				Action action = (Action) source;
				// Null once the label has been garbage-collected. Property names other than name,
				// short description and small icon are ignored.
				ActionButton component = get();
				if (null != component)
				{
					String propertyName = event.getPropertyName();
					if (Action.NAME.equals(propertyName))
					{
						component.setText((String) action.getValue(Action.NAME));
					}
					else if (Action.SHORT_DESCRIPTION.equals(propertyName))
					{
						UiHelper.updateToolTip(component, (String) action.getValue(Action.SHORT_DESCRIPTION));
					}
					else if (Action.SMALL_ICON.equals(propertyName))
					{
						component.setIcon((Icon) action.getValue(Action.SMALL_ICON));
					}
				}
				else
				{
					// If the label was collected and we get a property change
					// event, we can remove the listener
					component = null;
					action.removePropertyChangeListener(this);
				}
			}
		}
	}
	
	/**
	 * Stores its URI under the "linkURI" value key. Activating it opens that URI externally.
	 */
	public static class LinkAction extends ListeningAction
	{
		//
		// Constructors
		//
		
		/**
		 * Creates an instance of LinkAction and initializes it with name,
		 * description and the link URI
		 */
		public LinkAction(URI uri, String name, String description)
		{
			// The URI must be non-null and the name non-blank. The description may be null.
			Preconditions.checkNotNull(uri);
			Preconditions.checkArgument(!Strings.isBlank(name));
			this.name = name;
			this.description = description;
			applyPending();
			putValue("linkURI", uri);
		}
		
		public LinkAction(String uri, String name, String description)
		{
			this(URI.create(uri), name, description);
		}
		
		//
		// Interface
		//
		
		public URI getUri()
		{
			return (URI) getValue("linkURI");
		}
		
		//
		// ListeningAction overrides
		//
		
		@Override
		public void actionPerformed(ActionEvent event)
		{
			URI uri = getUri();
			if (null != uri)
			{
				UiHelper.openExternalUrl(uri.toString());
			}
		}
	}
}
