/*
 * Assembles the wizard window: the header on top, a content panel with a right-aligned status
 * label in the middle, and the button bar below a separator. A model listener swaps the current
 * page into the content panel on every page change and moves a page listener along so that only
 * that page's status reaches the label. The window close button and Escape both go through
 * wizard.cancel(false), which may refuse to close. On first showing, a one-shot timer calls onNext
 * on the current page. Disposal unbinds the header, the button bar and this dialog's listeners
 * before the window itself is released.
 */
package bratenia.ccma.wizard;

import bratenia.ccma.desktop.IconLoader;
import bratenia.ccma.ui.swing.StatusLabel;
import bratenia.ccma.ui.swing.StatusLabel.StatusMessage;
import bratenia.util.log.Log;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.Border;

/**
 * The dialog housing all the wizard pages and the buttons.
 */
class WizardDialog extends JDialog {

    private final KeyStroke escapeKey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
    final Wizard wizard;
    private final JPanel contentPanel = new JPanel(new BorderLayout());
    private final WizardHeader header;
    private final WizardButtonBar buttonBar;
    private final StatusLabel statusLabel = new StatusLabel();
    private WindowListener closeListener;
    private WizardModelListener modelListener;
    private PageListener pageListener;

    WizardDialog(Wizard wizard, String title, boolean modal, Window owner) {
        // A true modal flag selects DOCUMENT_MODAL, so only the owner's window tree is blocked;
        // false blocks the whole application.
        super(owner, title,
                (modal ? ModalityType.DOCUMENT_MODAL : ModalityType.APPLICATION_MODAL));
        if (wizard == null) {
            throw new IllegalArgumentException();
        }
        this.wizard = wizard;

        // The window is never closed directly; windowClosing calls cancel, which can leave the
        // dialog open, for example when the user declines the confirmation.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setResizable(true);
        if (owner == null) {
            // wizard has it's own main window.
            setIconImage(IconLoader.load("/graphics/icons/nmrSuite/32x32/nmr.suite.png").getImage());
        }
        header = new WizardHeader(wizard);
        buttonBar = new WizardButtonBar(wizard);
        buildLayout();
        bindListeners();
    }

    @Override
    public void dispose() {
        // Children unbind from the model first, then this dialog's own listeners are removed, and
        // only then are the native window resources freed.
        buttonBar.dispose();
        header.dispose();
        unbindListeners();
        super.dispose();
    }

    /**
     * Layout the components.
     */
    private void buildLayout() {
        // frame layout
        setLayout(new BorderLayout());
        add(header, BorderLayout.NORTH);

        // main contentPanel section
        final JPanel mainContentPanel = new JPanel(new BorderLayout());
        final Border contentBorder = BorderFactory.createEmptyBorder(8, 8, 8, 8);
        mainContentPanel.setBorder(contentBorder);
        mainContentPanel.add(contentPanel, BorderLayout.CENTER);
        statusLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        final Border statusLabelBorder = BorderFactory.createEmptyBorder(5, 0, 0, 0);
        statusLabel.setBorder(statusLabelBorder);
        mainContentPanel.add(statusLabel, BorderLayout.SOUTH);
        add(mainContentPanel, BorderLayout.CENTER);

        // button panel
        JPanel buttonPanel = new JPanel(new BorderLayout());
        buttonPanel.add(new JSeparator(SwingConstants.HORIZONTAL), BorderLayout.NORTH);
        buttonPanel.add(buttonBar, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);
    }

    private void bindListeners() {
        closeListener = new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                wizard.cancel(false);
            }
        };
        this.addWindowListener(closeListener);

        final WizardModel model = wizard.getModel();
        // The same listener instance is moved from page to page, so status updates from pages that
        // are no longer shown are ignored.
        pageListener = new NoOpPageListener() {
            @Override
            public void onStatusChanged(StatusMessage oldStatus, StatusMessage newStatus) {
                updateStatus();
            }
        };

        modelListener = new NoOpWizardModelListener() {
            @Override
            public void onPageChanged(String oldId, String newId) {
                WizardPage page = wizard.getCurrentPage();
                // oldId is null only for the first change, fired by model.start(), when there is
                // no previous page to detach.
                if (oldId != null) {
                    WizardPage oldPage = model.getPage(oldId);
                    oldPage.removeListener(pageListener);
                    // The old page is told it was left forward (it stores its valid settings)
                    // before the new page's onShown, so the pages see the change in that order.
                    if (model.isVisited(oldId)) oldPage.onBack();
                }
                // onShown runs before the page is placed in the panel; the status is taken from
                // the new page right after its listener is attached.
                page.onShown();
                // add listener so that status changes are shown
                page.addListener(pageListener);
                updateStatus();
                contentPanel.removeAll();
                contentPanel.add(page, BorderLayout.CENTER);
                page.revalidate();
                contentPanel.revalidate();
                contentPanel.repaint();
                // During start() the dialog is not yet visible, so the first page gets its onNext
                // from the hierarchy listener's timer instead.
                if (isShowing()) {
                    page.onNext();
                }
            }
        };

        model.addListener(modelListener);

        // A WHEN_IN_FOCUSED_WINDOW binding fires Escape wherever the focus is inside the dialog;
        // an existing Escape binding is kept and only a warning is logged.
        InputMap im = contentPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        if (im.get(escapeKey) == null) {
            contentPanel.getActionMap().put("wizardEsc", new AbstractAction() {
                @Override
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    wizard.cancel(false);
                }
            });
            im.put(escapeKey, "wizardEsc");
        } else {
            Log.log("WARNING: Escape already used by Wizard");
        }

        this.addHierarchyListener(new HierarchyListener() {
            @Override
            public void hierarchyChanged(HierarchyEvent e) {
                // The listener reacts only to the first transition to showing and then removes
                // itself. The 50 ms non-repeating timer defers onNext until the window has been
                // laid out and displayed.
                if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing()) {
                    Timer timer = new Timer(50, new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent evt) {
                            Timer timer = (Timer) evt.getSource();
                            wizard.getCurrentPage().onNext();
                            timer.stop();
                        }
                    });
                    timer.setRepeats(false);
                    timer.start();
                    removeHierarchyListener(this);
                }
            }
        });
    }

    private void unbindListeners() {
        removeWindowListener(closeListener);
        // The page listener is only ever attached to the current page, so detaching it there
        // removes it completely.
        wizard.getCurrentPage().removeListener(pageListener);
        wizard.getModel().removeListener(modelListener);
        InputMap im = contentPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        Object o = im.get(escapeKey);
        // The mapping is removed only when it is the one this dialog installed, so a foreign
        // Escape binding stays in place.
        if (o != null && o.equals("wizardEsc")) {
            im.remove(escapeKey);
            contentPanel.getActionMap().remove("wizardEsc");
        }
    }

    private void updateStatus() {
        StatusMessage msg = wizard.getCurrentPage().getStatus();
        // A null status clears the label instead of leaving the previous page's message.
        if (msg == null) {
            statusLabel.clear();
        } else {
            statusLabel.setMessage(msg);
        }
    }


}
