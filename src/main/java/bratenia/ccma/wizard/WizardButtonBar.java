/*
 * Lays out the wizard's Previous, Next, Finish and Cancel buttons in a platform-dependent order.
 * It keeps their visibility and enablement in step with the wizard by listening to the wizard
 * model and the current page. A single shared ActionListener routes button clicks to the wizard's
 * navigation methods. Listeners are bound in the constructor and removed by dispose, which needs
 * the wizard to still have a current page.
 */
package bratenia.ccma.wizard;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.swing.MinWidthButton;
import bratenia.util.OperatingSystem;
import bratenia.util.command.GraphicsThreads;

import com.google.common.base.Preconditions;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

//
//	WizardButtonBar - draws the bottom button bar for the wizard
//
class WizardButtonBar extends JPanel {
	final Wizard wizard;
	final JButton nextButton = new MinWidthButton(CommonMessages.wizardNextButtonText$);
	/**
	 * The spacer is visible only when both Next and Finish are visible; see updateButtons.
	 */
	private final Component spacer = Box.createHorizontalStrut(4);
	final JButton previousButton = new MinWidthButton(CommonMessages.wizardPreviousButtonText$);
	final JButton finishButton = new MinWidthButton(CommonMessages.wizardFinishButtonText$);
	final JButton cancelButton = new MinWidthButton(CommonMessages.wizardCancelButtonText$);

	private WizardModelListener navListener;
	private ActionListener actionListener;
	PageListener pageListener;

	WizardButtonBar(Wizard wizard) {
		Preconditions.checkNotNull(wizard);

		this.wizard = wizard;
		buildLayout();
		bindListeners();
	}

	void dispose() {
		unbindListeners();
	}

	private void buildLayout() {
		// Setup a right aligned button bar. On the Mac the Cancel button comes first,
		// elsewhere it hangs off on the right.
		this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		this.setBorder(BorderFactory.createEmptyBorder(8,8,8,8));

		// On the Mac, Cancel sits first after the glue. Elsewhere Cancel comes last, and the
		// navigation buttons get arrow icons.
		if(OperatingSystem.isMac()) {
			this.setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
			this.add(Box.createHorizontalGlue());
			this.add(cancelButton);
			this.add(Box.createHorizontalStrut(8));
			this.add(previousButton);
			this.add(Box.createHorizontalStrut(4));
			this.add(nextButton);
			this.add(spacer);
			this.add(finishButton);
		}
		else {
			// A non-reversed ArrowIcon widens from left to right, giving a left-pointing arrow. A
			// reversed one narrows, pointing right; LEADING puts Next's text before its arrow.
			previousButton.setIcon(new ArrowIcon(false));
			nextButton.setIcon(new ArrowIcon(true));
			nextButton.setHorizontalTextPosition(SwingConstants.LEADING);

			this.setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
			this.add(Box.createHorizontalGlue());
			this.add(previousButton);
			this.add(Box.createHorizontalStrut(4));
			this.add(nextButton);
			this.add(spacer);
			this.add(finishButton);
			this.add(Box.createHorizontalStrut(8));
			this.add(cancelButton);
		}
	}

	private void bindListeners() {
		final WizardModel model = wizard.getModel();
		navListener = new WizardModelListener() {
			@Override
			public void onPageChanged(String pageId, String previousPageId) {
				WizardPage page = wizard.getCurrentPage();

				if(pageId != null) {
					WizardPage oldPage = model.getPage(pageId);
					oldPage.removeListener(pageListener);
				}
				// WizardPage keeps listeners in a set, so adding pageListener again to the same
				// page registers it only once.
				page.addListener(pageListener);
				updateButtons();

				// Focus the first visible and enabled button of next,
				// finish and previous, otherwise cancel.
				GraphicsThreads.invokeLater(new Runnable() {
					@Override
					public void run() {
						// The check runs later on the graphics thread, after updateButtons has
						// settled visibility. It tries Next, then Finish, then Previous, and falls
						// back to Cancel.
						if( nextButton.isVisible() && nextButton.isEnabled() ) {
							nextButton.requestFocusInWindow();
						}
						else if( finishButton.isVisible() && finishButton.isEnabled() ) {
							finishButton.requestFocusInWindow();
						}
						else if( previousButton.isVisible() && previousButton.isEnabled() ) {
							previousButton.requestFocusInWindow();
						}
						else {
							cancelButton.requestFocusInWindow();
						}
					}});
			}

			@Override
			public void onStateChanged() { updateButtons(); }
			@Override
			public void onProgressChanged() { updateButtons(); }
			@Override
			public void onCanFinishChanged() { updateButtons(); }
			@Override
			public void onRefreshNeeded() { updateButtons(); }
		};
		model.addListener(navListener);

		actionListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Object source = e.getSource();
				if(source == previousButton) { wizard.previousStep(); }
				else if(source == nextButton) { wizard.nextStep(); }
				else if(source == finishButton) { wizard.finish(); }
				else if(source == cancelButton) { wizard.cancel(false); }
			}
		};
		previousButton.addActionListener(actionListener);
		nextButton.addActionListener(actionListener);
		finishButton.addActionListener(actionListener);
		cancelButton.addActionListener(actionListener);

		// Only completion changes matter here, because updateButtons bases every enabled state on
		// page.isComplete.
		pageListener = new NoOpPageListener() {
			@Override
			public void onCompleteChanged() {
				updateButtons();
			}
		};

		this.addHierarchyListener(new HierarchyListener() {
			@Override
			public void hierarchyChanged(HierarchyEvent e) {
				// Focus goes to Next only on the first showing change while the current page is
				// the first page. The listener then removes itself; if that page is not the first
				// page, the listener stays.
				if((((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) && isShowing())
					&& wizard.getCurrentPage().isFirstPage()) {

					{
						// set focus to the next button if it is the first page
						// This event fires whenever we show, or switch page,
						// so remove the listener once we get it the first time
						nextButton.requestFocusInWindow();
						removeHierarchyListener(this);
					}
				}
			}
		});
	}

	private void unbindListeners() {
		wizard.getModel().removeListener(navListener);
		previousButton.removeActionListener(actionListener);
		nextButton.removeActionListener(actionListener);
		finishButton.removeActionListener(actionListener);
		cancelButton.removeActionListener(actionListener);

		// dispose depends on the wizard still having a current page here.
		wizard.getCurrentPage().removeListener(pageListener);
	}

	final void updateButtons() {
		WizardPage page = wizard.getCurrentPage();
		if(page != null) {
			// WizardTask marks the page complete while a task runs, so all four buttons, Cancel
			// included, are disabled during the task.
			boolean result = page.isComplete();
			// When finish is always shown, both Next and Finish stay visible on every page.
			// Otherwise, at the end, Next is hidden, Finish is shown, and the spacer is hidden.
			boolean finishable = wizard.isFinishAlwaysShown();
			previousButton.setVisible(!wizard.isAtStart());
			nextButton.setVisible(finishable || !wizard.isAtEnd());
			finishButton.setVisible(finishable || wizard.isAtEnd());
			spacer.setVisible(nextButton.isVisible() && finishButton.isVisible());
			// Visibility and enablement are set separately, so a visible button can still be
			// disabled, for example Next when canGoNext is false.
			nextButton.setEnabled(!result && wizard.canGoNext());
			previousButton.setEnabled(!result && wizard.canGoBack());
			finishButton.setEnabled(!result && wizard.isFinished());
			cancelButton.setEnabled(!result);
		}
	}
}
