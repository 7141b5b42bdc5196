package bratenia.ccma.compound.details;

import bratenia.ccma.ui.swing.StatusLabel.StatusMessage;
import bratenia.ccma.compound.AbstractCompound;
import bratenia.util.ImageUtils;
import bratenia.util.Platform;
import bratenia.util.Strings;

import com.google.common.collect.Maps;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Iterator;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Base class for the details tabs. It holds the owner dialog and shows a per-control description
 * panel while a bound control has focus.
 */
abstract class CompoundDetailsTab extends JPanel
{

	private final CompoundDetailsDialog owner;

	private final Map focusTargets = Maps.newHashMap();

	private final JLabel titleLabel = new JLabel();

	private final JPanel descriptionPanel = new JPanel();

	private FocusListener focusListener;

	protected CompoundDetailsTab(CompoundDetailsDialog owner)
	{
		if (owner == null)
		{
			throw new IllegalArgumentException();
		}
		this.owner = owner;
		final Font font = UIManager.getFont("LabelFont");
		if (Platform.isMacLike() && font != null)
		{
			titleLabel.setFont(font);
		}
		// buildUi runs inside this constructor, before subclass field initializers. Subclass state
		// it needs must therefore be set up in buildUi or afterwards.
		buildUi();
	}

	public void detach()
	{
		removeFocusListeners();
		focusTargets.clear();
	}

	/** @return custom dialog */
	protected CompoundDetailsDialog getOwner()
	{
		return owner;
	}

	/** @return owner's abstract compound */
	protected AbstractCompound getCompound()
	{
		return owner.getWorkingCopy();
	}

	/*
	 * Create panel to display descriptions under the dialog's tabbed panes
	 */
	protected JComponent createDescriptionPanel()
	{
		descriptionPanel.setLayout(new GridBagLayout());
		final GridBagConstraints gbc = new GridBagConstraints();
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.BOTH;
		descriptionPanel.setBorder(ImageUtils.createTitledBorder((String)null));
		titleLabel.setBorder(BorderFactory.createEmptyBorder(10, 15, 10, 15));
		descriptionPanel.add(titleLabel, gbc);
		// Hidden until a bound control gains focus.
		descriptionPanel.setVisible(false);

		return descriptionPanel;
	}

	/** Set what text to show when a swing component is focus */
	protected void bindDescription(JComponent c, String description)
	{
		// Both a component and a non-blank description are required. One shared listener serves
		// every bound component.
		if (c == null || Strings.isBlank(description))
		{
			throw new IllegalArgumentException();
		}

		focusTargets.put(c, description);
		if (focusListener == null)
		{
			focusListener = new FocusAdapter()
			{
				@Override
				public void focusGained(FocusEvent e)
				{
					final Object source = e.getSource();
					final String text = (String)focusTargets.get(source);
					if (text != null)
					{
						descriptionPanel.setVisible(true);
						titleLabel.setText(text);
					}
				}

				@Override
				public void focusLost(FocusEvent e)
				{
					boolean visible = false;
					// Focus may move to another bound control, so the panel stays visible if any
					// of them still owns focus.
					for (Iterator i = focusTargets.keySet().iterator(); i.hasNext();)
					{
						final Object component = i.next();
						if (((JComponent)component).isFocusOwner())
						{
							visible = true;
							break;
						}
					}
					descriptionPanel.setVisible(visible);
				}
			};
		}
		c.addFocusListener(focusListener);
	}

	private void removeFocusListeners()
	{
		for (Iterator si = focusTargets.keySet().iterator(); si.hasNext();)
		{
			JComponent c = (JComponent)si.next();
			c.removeFocusListener(focusListener);
		}
	}

	/** Tab's title to display along top row */
	protected abstract String tabTitle();

	/** Create tab's UI */
	protected abstract void buildUi();

	/** @return true if value in UI differs from passed in value */
	protected abstract boolean isModified(AbstractCompound working);

	/**
	 * @return Null if valid; Warning if set and Ok button enabled; implicit ERR if set and OK is not enabled
	 */
	protected abstract StatusMessage getValidationMessage();

	/** Write the UI's values to the working compound */
	protected abstract void applyChanges();

	/** Load the working compound's values into the UI */
	protected abstract void loadFromModel();

}
