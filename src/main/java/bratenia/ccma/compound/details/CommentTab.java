/*
 * Provides the tab that edits a compound's free-text label in a scrolling text pane. Each edit to
 * the pane's document is copied at once into the dialog's working compound, and the dialog's
 * status is refreshed. loadFromModel writes the label back into the pane under an updating flag so
 * that this copy-back is skipped. The tab never reports a validation message, so it never blocks
 * the OK button.
 */
package bratenia.ccma.compound.details;

import bratenia.ccma.ui.swing.StatusLabel.StatusMessage;
import bratenia.ccma.swing.SizedTextPane;
import bratenia.ccma.compound.AbstractCompound;
import bratenia.ccma.customizer.Messages;
import bratenia.util.GuiUtils;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

final class CommentTab extends CompoundDetailsTab
{

	private SizedTextPane editor;

	private boolean updating = false;

	/**
	 * This initializer runs after the superclass constructor has built the editor, and before
	 * attachDocumentListener needs the listener.
	 */
	private final DocumentListener documentListener = new CommentDocumentListener();

	CommentTab(CompoundDetailsDialog owner)
	{
		super(owner);
		// Attaching must follow super(owner), because the editor only exists once buildUi has run.
		attachDocumentListener();
	}

	@Override
	public void detach()
	{
		detachDocumentListener();
		super.detach();
	}

	@Override
	protected String tabTitle()
	{
		return Messages.compoundDetailsCommentTabTitleText$;
	}

	@Override
	protected void applyChanges()
	{
		getCompound().setLabel(editor.getText());
	}

	@Override
	protected void buildUi()
	{
		setLayout(new BorderLayout());
		setOpaque(false);
		editor = new SizedTextPane();
		final JPanel panel = new JPanel(new GridBagLayout());
		panel.setOpaque(false);
		final GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 1;
		c.weighty = 1;
		c.insets = new Insets(20, 20, 20, 20);
		panel.add(new JScrollPane(
				editor,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER),
				c);
		add(panel, BorderLayout.CENTER);
	}

	@Override
	protected StatusMessage getValidationMessage()
	{
		return null;
	}

	@Override
	protected boolean isModified(AbstractCompound working)
	{
		return !GuiUtils.safeEquals(working.getLabel(), editor.getText());
	}

	private final void attachDocumentListener()
	{
		// Removing first means a repeated attach leaves the listener registered only once.
		detachDocumentListener();
		editor.getDocument().addDocumentListener(documentListener);
	}

	private final void detachDocumentListener()
	{
		editor.getDocument().removeDocumentListener(documentListener);
	}

	@Override
	protected void loadFromModel()
	{
		// Without a compound the pane keeps its text, but status is still refreshed.
		if (getCompound() != null)
		{
			// setText fires remove and insert events, which the flag stops from being copied back
			// to the compound.
			updating = true;
			editor.setText(getCompound().getLabel());
			updating = false;
		}
		getOwner().updateStatus();
	}

	private final class CommentDocumentListener implements DocumentListener
	{

		@Override
		public void changedUpdate(DocumentEvent e)
		{
			handleChange(e);
		}

		@Override
		public void insertUpdate(DocumentEvent e)
		{
			handleChange(e);
		}

		@Override
		public void removeUpdate(DocumentEvent e)
		{
			handleChange(e);
		}

		private void handleChange(DocumentEvent e)
		{
			if (e == null)
			{
				throw new IllegalArgumentException();
			}
			if (!updating)
			{
				final Document source = editor.getDocument();
				final Document document = e.getDocument();
				// Only events from the pane's current document update the label, while status
				// refreshes for any event outside a load.
				if (source != null && source == document)
				{
					getCompound().setLabel(editor.getText());
				}
				getOwner().updateStatus();
			}
		}

	}

}
