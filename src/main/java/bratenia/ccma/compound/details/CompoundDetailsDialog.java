package bratenia.ccma.compound.details;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.buttondialog.ButtonDialog;
import bratenia.ccma.ui.swing.StatusLabel.Severity;
import bratenia.ccma.ui.swing.StatusLabel.StatusMessage;
import bratenia.ccma.swing.LoggedOptionPane;
import bratenia.ccma.field.range.StringField;
import bratenia.ccma.field.range.ValidatedTextField;
import bratenia.ccma.compound.AbstractCompound;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.IndexedCompound;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.model.compound.RegionCompound;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.Messages;
import bratenia.util.OperatingSystem;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Dialog that edits a copy of the navigator's current compound across three tabs. The copy is only
 * returned as the dialog value when OK is pressed.
 */
public final class CompoundDetailsDialog extends ButtonDialog
{
	/**
	 * Used as a multiplier of the line height, so the tabbed pane is this many text lines tall.
	 */
	private static final int tabHeight = OperatingSystem.isMac() ? 28 : 25;

	private final CustomizerController context;

	private final boolean editable;

	private final Set tabPanels = Sets.newLinkedHashSet();

	private JTabbedPane tabbedPane;

	private final AbstractCompound workingCopy;

	private ChangeListener changeListener;

	/**
	 * Construct a dialog with multiple tabs by which to view and edit the details of the current compound. The
	 * first is a general information panel. This is followed by advanced controls.
	 * Lastly, a tab with a large text field for editing notes about the compound. These tabs are contained within a
	 * tabbed pane.
	 * 
	 * @param controller
	 *            Object to manage the customizer
	 * @param editable
	 *            True enables the OK button only once the details differ from the current compound
	 */
	public CompoundDetailsDialog(CustomizerController controller, boolean editable)
	{
		super(true);

		Preconditions.checkNotNull(controller);
		context = controller;
		this.editable = editable;

		//get the compound from the customizer view model
		final AbstractCompound compound = controller.getCompoundNavigator().getCompound();
		Preconditions.checkNotNull(compound);

		//Make working copy for edits.
		workingCopy =
				compound.isPeak() ? new PeakCompound((PeakCompound)compound) :
						new RegionCompound((RegionCompound)compound);

		tabbedPane =
				new JTabbedPane(SwingConstants.TOP);
		// The linked set keeps insertion order, which decides the order of tab display, loading
		// and applying.
		tabPanels.add(new CompoundGeneralTab(this));
		tabPanels.add(new AdvancedTab(this));
		tabPanels.add(new CommentTab(this));
		super.initializeDialog2(controller.getCustomizerFrame(), true);
		setTitle2(Messages.compoundDetailsTitleText$);

		for (Iterator si = tabPanels.iterator(); si.hasNext();)
		{
			final CompoundDetailsTab tab = (CompoundDetailsTab)si.next();
			tab.loadFromModel();
		}

		installTabListener();
		updateStatus();

	}

	//listen for changes in the state of the dialog so we can update status messages and enable/disable controls
	private void installTabListener()
	{
		changeListener = new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e)
			{
				updateStatus();
			}
		};
		tabbedPane.addChangeListener(changeListener);
	}

	private void uninstallTabListener()
	{
		tabbedPane.removeChangeListener(changeListener);
	}

	@Override
	protected final JComponent createContent()
	{
		for (Iterator si = tabPanels.iterator(); si.hasNext();)
		{
			final CompoundDetailsTab tab = (CompoundDetailsTab)si.next();
			tabbedPane.add(tab.tabTitle(), tab);
		}

		final ValidatedTextField sample = new StringField();
		final FontMetrics metrics = sample.getFontMetrics(sample.getFont());
		// Sizes the pane from font metrics: for example, 45 widths of 'm' wide and 28 or 25 line
		// heights tall, depending on platform.
		final int width = metrics.charWidth('m') * 45;
		final int height = metrics.getHeight() * tabHeight;
		tabbedPane.setPreferredSize(new Dimension(width, height));

		return tabbedPane;
	}

	@Override
	protected final void handleButton(AbstractButton b)
	{
		if (b == getOkButton())
		{
			for (Iterator si = tabPanels.iterator(); si.hasNext();)
			{
				final CompoundDetailsTab tab = (CompoundDetailsTab)si.next();
				// Every tab writes its controls into the working copy before the author and name
				// checks compare it against the current compound.
				tab.applyChanges();
			}

			AbstractCompound comp = context.getCompoundNavigator().getCompound();

			//handle the author
			String author = workingCopy.getDescription();
			// The new author is saved as a preference only when the description differs from the
			// current compound's.
			if (!comp.getDescription().equals(author))
			{
				//only store the author if it has changed
				Prefs.setValue("customizer.compound.author", author);
			}

			//Display a confirmation dialog if we've changed the name and not yet the id
			final boolean no_name =
					Compound.defaultName.equals(comp.getName());
			final boolean name_changed =
					!comp.getName().equals(workingCopy.getName());
			final boolean id_changed =
					!comp.getId().equals(workingCopy.getId());

			// The confirmation only appears when a non-default name was changed and the UUID was
			// left alone. Answering yes gives the copy a fresh random UUID.
			if (name_changed && !no_name && !id_changed
					&& LoggedOptionPane.confirm(
							context.getCustomizerFrame(),
							Messages.compoundDetailsNameChangedDialogText$,
							Messages.compoundDetailsNameChangedDialogTitle$,
							JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
			{
				//new id on name change
				workingCopy.setId(UUID.randomUUID());
			}
			setValue(workingCopy);
		}
		super.handleButton(b);
	}

	@Override
	protected void cleanup()
	{
		uninstallTabListener();
		tabbedPane.removeAll();
		for (Iterator si = tabPanels.iterator(); si.hasNext();)
			((CompoundDetailsTab)si.next()).detach();
		super.cleanup();
	}

	/** @return the working copy edited by the tabs */
	AbstractCompound getWorkingCopy()
	{
		return workingCopy;
	}

	final void updateStatus()
	{
		getHeaderLabel().clear();

		final CompoundDetailsTab selected = (CompoundDetailsTab)tabbedPane.getSelectedComponent();
		boolean valid = false;
		StatusMessage message;
		if (selected != null)
		{
			message = selected.getValidationMessage();
			// INFO and ERR block OK, while null, OK and WARN allow it.
			valid = (message == null) || message.getSeverity() == Severity.OK || message.getSeverity() == Severity.WARN;

			for (Iterator si = tabPanels.iterator(); si.hasNext();)
			{
				CompoundDetailsTab tab = (CompoundDetailsTab)si.next();
				if (tab != selected)
				{
					final StatusMessage m2 = tab.getValidationMessage();
					if (m2 != null
							&& (m2.getSeverity() == Severity.ERR || m2.getSeverity() == Severity.INFO))
					{
						// Other tabs must never be in an error state, since switching away from an
						// invalid tab is disabled below.
						throw new IllegalStateException();
					}
				}
			}
			if (message != null)
			{
				getHeaderLabel().setMessage(message);
			}
		}
		// For editable dialogs, OK also needs at least one tab to differ from a fresh copy of the
		// current compound.
		getOkButton().setEnabled(valid && (!editable || hasChanges()));
		for (int i = 0; i < tabbedPane.getTabCount(); i++)
		{
			final boolean tabSelected = tabbedPane.getComponentAt(i) == selected;
			// While the selected tab is invalid, every other tab is disabled so the user has to
			// fix it first.
			tabbedPane.setEnabledAt(i, tabSelected || valid);
		}
	}

	private final boolean hasChanges()
	{
		boolean result = false;
		final AbstractCompound compound = context.getCompoundNavigator().getCompound();
		final IndexedCompound copy =
				compound.isPeak() ? new PeakCompound((PeakCompound)compound) :
						new RegionCompound((RegionCompound)compound);
		for (Iterator si = tabPanels.iterator(); si.hasNext();)
		{
			final CompoundDetailsTab tab = (CompoundDetailsTab)si.next();
			// Each tab is compared against a fresh copy of the navigator's compound rather than
			// the working copy. The loop stops at the first modified tab.
			result = tab.isModified(copy);
			if (result)
			{
				break;
			}
		}
		return result;
	}

}
