package bratenia.ccma.wizard;

import bratenia.ccma.desktop.IconLoader;
import bratenia.ccma.ui.swing.StatusLabel;
import bratenia.ccma.ui.swing.StatusLabel.Severity;
import bratenia.ccma.ui.swing.StatusLabel.StatusMessage;
import bratenia.util.GuiUtils;
import bratenia.util.Strings;
import bratenia.util.command.GraphicsThreads;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.awt.Dimension;
import java.util.Iterator;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JPanel;

/**
 * {@code WizardPage} is an abstract base class that represents the pages
 * that belong to a wizard. Each {@code WizardPage} owns a single
 * {@code Wizard} object as well as a unique id that is used by the
 * wizard to access this page.
 */
public abstract class WizardPage extends JPanel {
	/**
	 * Shared default size for every page; it is set as the preferred size in the constructor.
	 */
	private static final Dimension preferredSize = new Dimension(550, 250);

	private final Set listeners = Sets.newHashSet();

	private final Wizard wizard;
	private final String pageId;
	/**
	 * A marker meaning no description has been loaded yet; it is compared by reference, so a
	 * description with the same text is still treated as set.
	 */
	private String description = "***NOT_SET***";
	private boolean nextEnabled = true;
	private boolean complete = false;
	private boolean firstPage = false;
	private Runnable pendingAction = null;

	private final Icon icon;
	private String title = "";
	private String subtitle = "";
	private StatusLabel.StatusMessage status = null;

	/**
	 * Constructs a new wizard page with the given identifier and model object.
	 * This {@code WizardPage} will use the icon of the wizard's window.
	 *
	 * @param pageId
	 *            the logical id of this page
	 * @param wizard
	 *            the model for this wizard
	 * @param initialTitle
	 *            the initial title for the top of the wizard
	 * @param initialSubtitle
	 *            the initial description to display below the title
	 */
	public WizardPage(String pageId, Wizard wizard, String initialTitle, String initialSubtitle) {
		this(pageId, wizard, initialTitle, initialSubtitle, IconLoader.getWindowIcon(wizard.getWindow()));
	}


	/**
	 * Constructs a new wizard page with the given identifier and model object.
	 *
	 * @param pageId
	 *            the logical id of this page
	 * @param wizard
	 *            the model for this wizard
	 * @param initialTitle
	 *            the initial title for the top of the wizard
	 * @param initialSubtitle
	 *            the initial description to display below the title
	 * @param icon
	 *            the icon to display for this page
	 */
	public WizardPage(String pageId, Wizard wizard, String initialTitle, String initialSubtitle, Icon icon) {
		Preconditions.checkArgument(!Strings.isBlank(pageId));

		this.icon = icon;
		// The title and subtitle are set before the listener set is used; at this point the set is
		// still empty, so no events go out.
		setTitle(initialTitle);
		setSubtitle(initialSubtitle);

		this.pageId = pageId;
		this.wizard = wizard;
		this.setPreferredSize(preferredSize);
	}

	public final Wizard getWizard() {
		return wizard;
	}

	public final String getPageId() { return pageId; }
	public final boolean isComplete() {
		GraphicsThreads.checkVisibleComponent(this);
		return complete;
	}
	/**
	 * The change is applied on the graphics thread, so a caller on another thread may still read
	 * the old value right after this call.
	 */
	protected final void setComplete(final boolean newValue) {
		GraphicsThreads.runOnGraphicsThread(new Runnable() {
			@Override
			public void run() {
				if(newValue != complete) {
					complete = newValue;
					fireCompleteChanged();
				}
			}
		});
	}
	public final boolean isFirstPage() { return firstPage; }
	protected final void setFirstPage(final boolean firstPage) {
		GraphicsThreads.checkVisibleComponent(this);
		if(firstPage != this.firstPage) {
			this.firstPage = firstPage;
			fireFirstPageChanged();
		}
	}

	public final StatusMessage getStatus() { return status; }

	protected final void setStatus(final StatusMessage newStatus) {
		GraphicsThreads.checkVisibleComponent(this);
		// The status event fires only on a real change, and passes the old status along with the
		// new one.
		if(!GuiUtils.safeEquals(newStatus, status)) {
			StatusMessage oldStatus = status;
			status = newStatus;
			fireStatusChanged(oldStatus);
		}
	}

	protected final void setStatusText(final String text, final Severity severity) {
		setStatus(new StatusMessage(text, severity));
	}


	public final String getTitle() { return title; }
	protected final void setTitle(final String title) {
		Preconditions.checkNotNull(title);
		if(!title.equals(this.title)) {
			this.title = title;
			fireTitleChanged();
		}
	}

	public final String getSubtitle() { return subtitle; }
	protected final void setSubtitle(final String subtitle) {
		Preconditions.checkNotNull(subtitle);
		if(!subtitle.equals(this.subtitle)) {
			this.subtitle = subtitle;
			// A subtitle change uses the same title event, because listeners redraw both together.
			fireTitleChanged();
		}
	}

	public final Icon getIcon() { return icon; }

	/**
	 * Adds a listener to the wizard page.
	 *
	 * @param l
	 *            the listener to be added
	 */
	public final void addListener(PageListener l) {
		if (l != null) {
			listeners.add(l);
		}
	}

	/**
	 * Removes a listener from the wizard page.
	 *
	 * @param l
	 *            the listener to remove
	 */
	public final void removeListener(PageListener l) {
		if (l != null) {
			listeners.remove(l);
		}
	}


	/**
	 * Called for every page when the wizard is disposed; releases the page's listeners.
	 */
	protected abstract void release();

	/**
	 * Method that is called once the page has been shown.
	 */
	protected void onShown() {
		// empty
	}

	/**
	 * Hook for the Next action.
	 */
	protected void onNext() {
		GraphicsThreads.checkGraphicsThread(true);
	}

	/**
	 * Hook for leaving this page forward, to a later page.
	 */
	protected void onBack() {
		GraphicsThreads.checkGraphicsThread(true);
	}

	protected void runPendingAction() {
		if( pendingAction != null )
			pendingAction.run();
	}

	protected final boolean hasPendingAction() {
		return pendingAction != null;
	}


	protected final boolean isNextEnabled() {
		return nextEnabled;
	}

	protected final void setNextEnabled(final boolean newValue) {
		if(newValue != nextEnabled) {
			nextEnabled = newValue;
			Iterator iterator = listeners.iterator();
			while (iterator.hasNext()) {
				PageListener listener = (PageListener) iterator.next();
				listener.onNextEnabledChanged(this);
			}
		}
	}

	/**
	 * The description is the id of the page that Next leads to, null on the last page. Returns
	 * null until a description has been loaded or set.
	 */
	protected final String getDescription() { return description == "***NOT_SET***" ? null : description; }

	protected final void setDescription(final String newDescription) {
		if(!GuiUtils.safeEquals(newDescription, description)) {
			description = newDescription;
			Iterator iterator = listeners.iterator();
			while (iterator.hasNext()) {
				PageListener listener = (PageListener) iterator.next();
				listener.onDescriptionChanged(this);
			}
		}
	}

	protected final void setPendingAction(final Runnable newPendingAction) {
		pendingAction = newPendingAction;
	}


	// This is non-private so that the wizard classes in this package
	// can call it
	void loadDescription() {
		// Asks the model only once for the id of the page added after this one; after that the
		// stored value is kept, even if it is null.
		if(description == "***NOT_SET***") {
			setDescription(wizard.getModel().nextIdAfter(pageId));
		}
	}


	private void fireCompleteChanged() {
		Iterator iterator = listeners.iterator();
		while (iterator.hasNext()) {
			PageListener listener = (PageListener) iterator.next();
			listener.onCompleteChanged();
		}
	}

	private void fireFirstPageChanged() {
		Iterator iterator = listeners.iterator();
		while (iterator.hasNext()) {
			PageListener listener = (PageListener) iterator.next();
			listener.onFirstPageChanged(this);
		}
	}

	private void fireStatusChanged(StatusMessage oldStatus) {
		Iterator iterator = listeners.iterator();
		while (iterator.hasNext()) {
			PageListener listener = (PageListener) iterator.next();
			listener.onStatusChanged(oldStatus, getStatus());
		}
	}
	
	private void fireTitleChanged() {
		Iterator iterator = listeners.iterator();
		while (iterator.hasNext()) {
			PageListener listener = (PageListener) iterator.next();
			listener.onTitleChanged();
		}
	}
}
