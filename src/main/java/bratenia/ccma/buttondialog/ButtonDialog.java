/*
 * A base for modal Swing dialogs with a row of typed buttons. Subclasses register buttons with
 * addButton before the dialog exists, then call initializeDialog2 once; it builds the JDialog,
 * wraps the component from createContent, sorts buttons into layout groups by ButtonType and
 * installs window-close and Escape handling. Then show packs, centres and blocks in setVisible
 * until close hides the dialog, and schedules cleanup on the graphics thread. Every button press
 * goes through one shared listener to handleButton. Runnables given to runWhenShown wait in
 * pendingTasks until the first componentShown event.
 */
package bratenia.ccma.buttondialog;

import bratenia.ccma.swing.MinWidthButton;
import bratenia.ccma.ui.swing.StatusLabel;
import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.desktop.IconLoader;
import bratenia.ccma.desktop.UiHelper;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.OperatingSystem;
import bratenia.util.Strings;
import bratenia.util.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

public abstract class ButtonDialog {
    /**
     * Three pixels left and right of each button, shared by all layouts. It is copied before being
     * widened for the last left button, so this shared value never changes.
     */
    private static final Insets buttonInsets;

    static {
        buttonInsets = new Insets(0, 3, 0, 3);
    }

    private JDialog dialog;

    /**
     * ButtonEntry objects in registration order; within each layout group that order is the
     * left-to-right order.
     */
    private List buttons;
    /**
     * Result set by subclasses through setValue; Escape or window close with no cancel button
     * resets it to null.
     */
    private Object value;
    private final KeyStroke escapeKey;
    private ActionListener buttonListener;
    private JComponent escapeComponent;
    /**
     * Tasks waiting for the first show; null afterwards means already shown. Reads and writes are
     * synchronized on this instance.
     */
    private LinkedList pendingTasks;

    private WindowAdapter windowListener;
    private final StatusLabel headerLabel;
    private boolean cancelled;


    public ButtonDialog() {
        this(true);
    }

    /**
     * createButtonListener must run before any addButton call, because each button gets
     * buttonListener when it is registered. With showDefaultButtons, OK is added and then Cancel,
     * so OK comes first in each layout's order.
     */
    public ButtonDialog(boolean showDefaultButtons) {
        dialog = null;
        value = null;
        buttons = Lists.newArrayList();
        escapeComponent = null;
        escapeKey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        pendingTasks = Lists.newLinkedList();
        cancelled = false;
        headerLabel = new StatusLabel();

        createButtonListener();

        if (showDefaultButtons) {
            addButton(CommonMessages.buttonDialogOKButtonText$, null, ButtonType.OK);
            addButton(CommonMessages.buttonDialogCancelButtonText$, null, ButtonType.CANCEL);
        }
    }


    /**
     * Only valid before initializeDialog2, as the assertion checks. A null text falls back to the
     * type's default label; a null type throws IllegalArgumentException. The button is returned so
     * callers can adjust it further.
     */
    public final MinWidthButton addButton(final String text, final String tooltip, final ButtonType type) {
        assert dialog == null : "you can't add buttons after intialization";
        if (type == null) {
            throw new IllegalArgumentException();
        }

        MinWidthButton button = new MinWidthButton();
        if (text != null) {
            button.setText(text);
        } else {
            button.setText(type.getText());
        }
        UiHelper.updateToolTip(button, tooltip);

        button.addActionListener(buttonListener);

        ButtonEntry buttonEntry = new ButtonEntry(button, type);
        buttons.add(buttonEntry);
        return button;
    }

    /**
     * Registers a caller-made button; a null button or type throws IllegalArgumentException.
     */
    public final void addButton(final AbstractButton button, final ButtonType type) {
        assert dialog == null : "you can't add buttons after intializaton";
        if (button == null || buttons.contains(button) || type == null) {
            throw new IllegalArgumentException();
        }

        button.addActionListener(buttonListener);

        ButtonEntry buttonEntry = new ButtonEntry(button, type);
        buttons.add(buttonEntry);
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    /**
     * Detaches the Escape binding and listeners, forgets the buttons, disposes the window and
     * nulls dialog. After that, show fails its precondition and setTitle2 has no dialog to use.
     */
    protected void cleanup() {
        removeListeners();
        buttons.clear();
        dialog.dispose();
        dialog = null;
    }

    /**
     * Needs initializeDialog2 to have run, since dialog is null before that.
     */
    public void setTitle2(String title) {
        dialog.setTitle(title);
    }

    /**
     * Before the first show, the task is queued. After it, the task is posted straight to the
     * graphics thread. The lock matches the one the componentShown handler takes while draining
     * the queue, so no task is added to a queue that has already been drained.
     */
    public final void runWhenShown(Runnable runnable) {
        Preconditions.checkNotNull(runnable);

        synchronized (this) {
            if (pendingTasks == null) {
                // already shown
                GraphicsThreads.runOnGraphicsThread(runnable);
            } else {
                pendingTasks.add(runnable);
            }
        }
    }

    public void show() {
        Preconditions.checkNotNull(dialog,
                "You forgot to call initializeDialog() after calling the constructor or you are" +
                        " trying to reshow this dialog");

        // Document-modal dialogs pass through a graphics-thread check before being shown.
        if (dialog.getModalityType() == Dialog.ModalityType.DOCUMENT_MODAL) {
            GraphicsThreads.checkGraphicsThread(false);
        }

        // On Mac the parent window is raised first, so the dialog appears over it.
        if (OperatingSystem.isMac()) {
            Container parent = dialog.getParent();
            if (parent instanceof Window) {
                ((Window)parent).toFront();
            }
        }

        // Packing makes the dialog displayable and sized, which the focus request and the centring
        // that follow depend on.
        dialog.pack();

        JComponent initialFocus = getInitialFocus();
        if (initialFocus != null) {
            initialFocus.requestFocusInWindow();
        }
        dialog.setLocationRelativeTo(dialog.getParent());
        Log.log(Strings.centerWithDashes("BUTTON DIALOG"));
        Log.log("  Dialog Title: " + getDialog().getTitle());
        assert dialog.isModal() : "Non-Modal dialogs don't work for this class";
        // Both modality types initializeDialog2 can choose are modal, so this call blocks until
        // close hides the dialog.
        dialog.setVisible(true);

        // Cleanup is posted rather than run inline, so it runs as a later graphics-thread task.
        GraphicsThreads.runOnGraphicsThread(new Runnable() {
            public void run() {
                cleanup();
            }
        });
    }

    public Object getValue() {
        return value;
    }

    protected final void setValue(Object value) {
        this.value = value;
    }

    /**
     * Returns the first OK entry's button, or null when none is registered.
     */
    protected final AbstractButton getOkButton() {
        AbstractButton okButton = null;
        for (Iterator iter = buttons.iterator(); iter.hasNext();) {
            ButtonEntry entry = (ButtonEntry) iter.next();
            if (entry.getType() == ButtonType.OK) {
                okButton = entry.getButton();
                break;
            }
        }

        return okButton;
    }

    /**
     * Returns the first CANCEL entry's button, or null; Escape and window close rely on this
     * choice.
     */
    protected final AbstractButton getCancelButton() {
        AbstractButton cancelButton = null;
        for (Iterator iter = buttons.iterator(); iter.hasNext();) {
            ButtonEntry entry = (ButtonEntry) iter.next();
            if (entry.getType() == ButtonType.CANCEL) {
                cancelButton = entry.getButton();
                break;
            }
        }

        return cancelButton;
    }

    protected final StatusLabel getHeaderLabel() {
        return headerLabel;
    }

    /**
     * Hiding the dialog releases the blocked setVisible in show. The value line is logged only
     * when describeValue returns non-null.
     */
    protected final void close(boolean appCancelled) {
        cancelled = appCancelled;
        dialog.setVisible(false);

        String value = describeValue();
        if (value != null) {
            Log.log(value);
        }

        Log.log(Strings.centerWithDashes(null));
    }

    protected JComponent getInitialFocus() {
        return null;
    }

    /**
     * Used for the content's top, left and right empty border; the bottom is left at 0 because the
     * button panel has its own border.
     */
    protected int getPadding() {
        return 10;
    }

    /**
     * A second call throws IllegalStateException. The parameter modal=true maps to DOCUMENT_MODAL
     * and false to APPLICATION_MODAL, so the dialog is modal either way. The title starts null.
     */
    protected void initializeDialog2(Window window, boolean modal) {
        if (dialog != null) {
            throw new IllegalStateException("This method should only be called once!");
        }
        assert !buttons.isEmpty() : "dialog should have at least one button!";

        dialog = new LimitedSizeDialog(
                window,
                null,
                modal
                    ? Dialog.ModalityType.DOCUMENT_MODAL
                    : Dialog.ModalityType.APPLICATION_MODAL);
        // Runs on the first real showing. It copies the queue, sets pendingTasks to null, runs the
        // copies in order, then removes itself. A task that calls runWhenShown re-enters the same
        // lock, finds null and posts its task to the graphics thread.
        dialog.addComponentListener(new ComponentAdapter() {
            public void componentShown(final ComponentEvent event) {
                if (dialog.isShowing()) {
                    synchronized (ButtonDialog.this) {
                        LinkedList runnables = new LinkedList(pendingTasks);
                        pendingTasks = null;
                        while (!runnables.isEmpty()) {
                            ((Runnable)runnables.removeFirst()).run();
                        }
                    }
                    dialog.removeComponentListener(this);
                }
            }
        });
        // if we don't specify a parent window, set the icon here
        if (window == null) {
            // Without a parent window there is no inherited icon, so one is set directly.
            final ImageIcon icon = IconLoader.load("/graphics/icons/nmrSuite/32x32/nmr.suite.png");
            getDialog().setIconImage(icon.getImage());
        }

        createWindowListener();

        // main panel
        JPanel panel = new JPanel(new BorderLayout(0, 10));

        // padding on main dialog panel
        final JComponent content = createContent();
        // With the default padding of 10, the content gets an outer empty border of 10,10,0,10
        // inside the main panel. Any border the content already has stays inside it as the inner
        // half of a compound border.
        final int padding = getPadding();
        Border sizeBorder = BorderFactory.createEmptyBorder(padding, padding, 0, padding);
        Border customBorder = content.getBorder();
        if (customBorder != null) {
            sizeBorder = BorderFactory.createCompoundBorder(sizeBorder, customBorder);
        }
        content.setBorder(sizeBorder);

        // buttons
        JPanel buttonPanel = new JPanel(new BorderLayout());
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(0,10,10,10));

        JPanel customLeftPanel = new JPanel(new GridBagLayout());
        List okList = Lists.newArrayList();
        List cancelList = Lists.newArrayList();
        List customLeftList = Lists.newArrayList();
        List customRightList = Lists.newArrayList();
        // Splits buttons into four lists by type, keeping registration order within each.
        for (Iterator iter = buttons.iterator(); iter.hasNext();) {
            ButtonEntry entry = (ButtonEntry) iter.next();

            final ButtonType entryType = entry.getType();
            switch (entryType) {
                case OK:
                    okList.add(entry.getButton());
                    break;
                case CANCEL:
                    cancelList.add(entry.getButton());
                    break;
                case CUSTOM_LEFT:
                    customLeftList.add(entry.getButton());
                    break;
                case CUSTOM_RIGHT:
                    customRightList.add(entry.getButton());
                    break;
                default:
                    // there are no other types
                    break;
            }
        }


        // One constraints object is reused for every add. GridBagLayout keeps its own copy of the
        // constraints at each add, so later changes to insets do not affect buttons already
        // placed.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        if (!customLeftList.isEmpty()) {
            final Insets middleInsets = new Insets(
                    buttonInsets.top,
                    buttonInsets.left,
                    buttonInsets.bottom,
                    buttonInsets.right);
            // The last left-side button gets a right inset of 3*4=12, which sets the left group
            // apart from what follows. The others keep 3 on each side.
            middleInsets.right *= 4;
            for (int i = 0; i < customLeftList.size(); ++i) {
                Insets insets =
                        (i == customLeftList.size() - 1)
                            ? middleInsets
                            : buttonInsets;
                gridBagConstraints.insets = insets;
                customLeftPanel.add((Component) customLeftList.get(i), gridBagConstraints);
            }
        }

        GridBagLayout layout = new GridBagLayout();
        JPanel otherPanel = new JPanel(layout);
        // On Mac the order is custom-right, cancel, OK. Elsewhere it is OK, cancel, custom-right.
        if (OperatingSystem.isMac()) {
            layoutButtonsSplit(otherPanel, okList, cancelList, customRightList);
        } else {
            layoutButtonsInOrder(otherPanel, okList, cancelList, customRightList);
        }

        // The header label sits above the buttons, right-aligned, with 10 pixels below it.
        headerLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        headerLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 5));
        buttonPanel.add(headerLabel, BorderLayout.NORTH);
        buttonPanel.add(customLeftPanel, BorderLayout.WEST);
        buttonPanel.add(otherPanel, BorderLayout.EAST);

        panel.add(content, BorderLayout.CENTER);
        panel.add(buttonPanel, BorderLayout.SOUTH);

        // The binding is installed on the outermost panel with WHEN_IN_FOCUSED_WINDOW, so Escape
        // works whichever child has focus.
        installEscapeKey(panel);

        dialog.getContentPane().add(panel);
        dialog.setResizable(false);
    }


    public JDialog getDialog() {
        return dialog;
    }

    protected abstract JComponent createContent();

    /**
     * Finds the entry by identity. OK closes with cancelled=false and CANCEL with true; custom
     * types do nothing here, so subclasses override this to act on them. A button that was never
     * registered trips the assertion.
     */
    protected void handleButton(AbstractButton button) {
        ButtonEntry bOfInterest = null;
        for (Iterator iter = buttons.iterator(); iter.hasNext();) {
            ButtonEntry entry = (ButtonEntry) iter.next();
            AbstractButton userButton = entry.getButton();
            if (userButton == button) {
                bOfInterest = entry;
                break;
            }
        }
        assert bOfInterest != null;

        switch (bOfInterest.getType()) {
        case OK:
            close(false);
            break;
        case CANCEL:
            close(true);
            break;
        default:
            // do nothing
            break;
        }
    }

    /**
     * Produces, for example, "  Dialog Value: null". An override returning null suppresses the
     * value line in close.
     */
    protected String describeValue() {
        Object dialogValue = getValue();
        String value = "  Dialog Value: " + (dialogValue == null ? "null" : dialogValue.toString());

        return value;
    }

    /**
     * The index is taken before the cancel buttons are added, so it points at the first cancel
     * button, or at the first OK button when there is none.
     */
    private void layoutButtonsSplit(JPanel otherPanel, List okList, List cancelList, List customRightList) {
        GridBagConstraints gridBagConstraints;

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = buttonInsets;
        for (Iterator iter = customRightList.iterator(); iter.hasNext();) {
            AbstractButton button = (AbstractButton) iter.next();
            otherPanel.add(button, gridBagConstraints);
        }

        int okComponentIndex = otherPanel.getComponentCount();
        for (Iterator iter = cancelList.iterator(); iter.hasNext();) {
            AbstractButton button = (AbstractButton) iter.next();
            otherPanel.add(button, gridBagConstraints);
        }
        for (Iterator iter = okList.iterator(); iter.hasNext();) {
            AbstractButton button = (AbstractButton) iter.next();
            otherPanel.add(button, gridBagConstraints);
        }

        if (!okList.isEmpty() || !cancelList.isEmpty()) {
            // separate cancel group with a little more space
            GridBagLayout layout = (GridBagLayout)otherPanel.getLayout();
            Component component = otherPanel.getComponent(okComponentIndex);
            // That button's left inset becomes 12. For example, with one custom-right, one Cancel
            // and one OK, Cancel at index 1 gets 12 pixels to its left.
            gridBagConstraints.insets = new Insets(0, 12, 0, 3);
            layout.setConstraints(component, gridBagConstraints);
        }
    }

    /**
     * All buttons get the same 3-pixel side insets, with no extra gap between groups.
     */
    private void layoutButtonsInOrder(JPanel otherPanel, List okList, List cancelList, List customRightList) {
        GridBagConstraints gridBagConstraints;

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = buttonInsets;
        for (Iterator iter = okList.iterator(); iter.hasNext();) {
            AbstractButton button = (AbstractButton) iter.next();
            otherPanel.add(button, gridBagConstraints);
        }
        for (Iterator iter = cancelList.iterator(); iter.hasNext();) {
            AbstractButton button = (AbstractButton) iter.next();
            otherPanel.add(button, gridBagConstraints);
        }
        for (Iterator iter = customRightList.iterator(); iter.hasNext();) {
            AbstractButton button = (AbstractButton) iter.next();
            otherPanel.add(button, gridBagConstraints);
        }
    }

    private void createButtonListener() {
        // One instance is shared by all buttons, which lets removeListeners detach it from each of
        // them. Sources that are not AbstractButton are ignored.
        buttonListener = new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                Object source = actionEvent.getSource();
                if (source instanceof AbstractButton) {
                    AbstractButton clickedButton = (AbstractButton) source;
                    Log.log("  User pressed button: " + clickedButton.getText());
                    handleButton(clickedButton);
                }
            }
        };
    }

    private void createWindowListener() {
        // Closing from the title bar behaves like pressing the first cancel button, so subclass
        // handleButton overrides still apply. With no cancel button, it clears the value and
        // closes as cancelled.
        windowListener = new WindowAdapter() {
            public void windowClosing(WindowEvent event)
            {
                Log.log("  User cancelled dialog using window decoration");
                // consider the dialog cancelled - look for cancel button. otherwise, close it.
                AbstractButton cancelButton = null;
                for (Iterator iter = buttons.iterator(); iter.hasNext();) {
                    ButtonEntry entry = (ButtonEntry) iter.next();
                    if (entry.getType() == ButtonType.CANCEL) {
                        cancelButton = entry.getButton();
                        break;
                    }
                }
                if (cancelButton != null) {
                    handleButton(cancelButton);
                } else {
                    setValue(null);
                    close(true);
                }
            }
        };
        // Attached directly to dialog, so this must run after the dialog has been created.
        dialog.addWindowListener(windowListener);
    }

    /**
     * Any earlier binding is removed first. If the input map already maps Escape, only a warning
     * is logged and escapeComponent stays null. The action mirrors the window-close path.
     */
    private final void installEscapeKey(final JComponent component) {
        if (component == null) {
            throw new IllegalArgumentException();
        }

        removeEscapeKey();
        final InputMap inputMap = component.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        if (inputMap.get(escapeKey) == null) {
            component.getActionMap().put("buttonDialogEsc", new AbstractAction() {
                public void actionPerformed(ActionEvent actionEvent) {
                    Log.log("  User cancelled dialog using escape");
                    AbstractButton cancelButton = getCancelButton();
                    if (cancelButton != null) {
                        handleButton(cancelButton);
                    } else {
                        setValue(null);
                        close(true);
                    }
                }
            });
            inputMap.put(escapeKey, "buttonDialogEsc");
            escapeComponent = component;
        } else {
            Log.log("WARNING: Escape is already in dialog input map!");
        }
    }


    /**
     * dialog must still be non-null here, so this runs before cleanup disposes it.
     */
    private void removeListeners()
    {
        removeEscapeKey();
        // remove action listener from all buttons
        for (Iterator iter = buttons.iterator(); iter.hasNext();) {
            ButtonEntry entry = (ButtonEntry) iter.next();
            entry.getButton().removeActionListener(buttonListener);
        }
        // remove window listener from dialog
        dialog.removeWindowListener(windowListener);
    }

    /**
     * Does nothing when no binding was installed. Otherwise it removes both the action and the key
     * mapping and forgets the component.
     */
    private final void removeEscapeKey() {
        if (escapeComponent != null) {
            escapeComponent.getActionMap().remove("buttonDialogEsc");
            escapeComponent.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).remove(escapeKey);
            escapeComponent = null;
        }
    }
}
