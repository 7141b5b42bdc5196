/*
 * Builds a cut, copy and paste popup tied to one text component, with each item calling that
 * component's own cut, copy or paste. The constructor attaches listeners to the items and to the
 * component. A popup-trigger press or release on the component, while it is enabled and focusable,
 * shows the menu, and caret moves refresh the item states while it is visible. The populate hooks
 * add the three items only when the component has a transfer handler and set their enabled states.
 * release detaches every listener before the base release runs.
 */
package bratenia.ccma.ui.popup;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.desktop.IconLoader;

import java.awt.Component;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.TransferHandler;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.JTextComponent;

/**
 * Basic cut/copy/paste popup for text components.
 */
public class TextPopupMenu extends PopupMenuBase
{
    /**
     * The three items are created once per menu and reused on every showing; one shared listener
     * tells them apart by event source.
     */
    private final AcceleratorMenuItem cutItem = new AcceleratorMenuItem(
            CommonMessages.textPopupMenuCutItemText$,
            IconLoader.load("/graphics/icons/common/24x24/cut.png"));

    private final AcceleratorMenuItem copyItem = new AcceleratorMenuItem(
            CommonMessages.textPopupMenuCopyItemText$,
            IconLoader.load("/graphics/icons/common/24x24/copy.png"));

    private final AcceleratorMenuItem pasteItem = new AcceleratorMenuItem(
            CommonMessages.textPopupMenuPasteItemText$,
            IconLoader.load("/graphics/icons/common/24x24/paste.png"));

    private final JTextComponent textComponent;

    private ActionListener actionListener;
    private MouseAdapter mouseListener;
    private CaretListener caretListener;

    public TextPopupMenu(JTextComponent component)
    {
        // Rejected before any listener is attached.
        if (component == null)
        {
            throw new IllegalArgumentException("recieved null param!");
        }

        this.textComponent = component;
        installListeners();
    }

    @Override
    public void release()
    {
        // Listeners come off first, so no caret, mouse or item event reaches the menu once it is
        // released.
        removeListeners();
        super.release();
    }

    private void installListeners()
    {
        // action listens for clicks on menu items
        actionListener = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                // Identity comparison against the item fields picks the text operation; any other
                // source does nothing.
                Object source = event.getSource();
                if (source == cutItem)
                {
                    textComponent.cut();
                }
                else if (source == copyItem)
                {
                    textComponent.copy();
                }
                else if (source == pasteItem)
                {
                    textComponent.paste();
                }
            }
        };
        cutItem.addActionListener(actionListener);
        copyItem.addActionListener(actionListener);
        pasteItem.addActionListener(actionListener);

        // listens for requests to show the popup
        mouseListener = new MouseAdapter()
        {
            @Override
            public void mouseReleased(MouseEvent event)
            {
                handlePopup(event);
            }

            @Override
            public void mousePressed(MouseEvent event)
            {
                handlePopup(event);
            }

            private void handlePopup(MouseEvent event)
            {
                Component component = event.getComponent();
                // Only triggers on this menu's own text component open it. Which of press or
                // release is the popup trigger depends on the platform, so both handlers check.
                if (event.isPopupTrigger()
                        && component.equals(textComponent)
                        && textComponent.isFocusable()
                        && textComponent.isEnabled())
                {
                    show(event.getComponent(), event.getX(), event.getY());
                }
            }
        };
        textComponent.addMouseListener(mouseListener);

        // fires when caret/selection change
        caretListener = new CaretListener()
        {
            @Override
            public void caretUpdate(CaretEvent e)
            {
                // if showing perform init to refresh enabled states
                if (isVisible())
                {
                    updateItemStates();
                }
            }
        };
        textComponent.addCaretListener(caretListener);
    }

    private void removeListeners()
    {
        // assume all were installed
        cutItem.removeActionListener(actionListener);
        copyItem.removeActionListener(actionListener);
        pasteItem.removeActionListener(actionListener);

        textComponent.removeMouseListener(mouseListener);
        textComponent.removeCaretListener(caretListener);
    }

    @Override
    protected void onAfterPopulate(Component component, Point point)
    {
        // Without a transfer handler, the items are left out rather than shown disabled.
        if (textComponent.getTransferHandler() != null)
        {
            add(cutItem);
            add(copyItem);
            add(pasteItem);
        }
    }

    @Override
    protected void onPopulate(Component component, Point point)
    {
        updateItemStates();
    }

    @Override
    protected void onBeforePopulate(Component component, Point point)
    {}

    protected void updateItemStates()
    {
        TransferHandler handler = textComponent.getTransferHandler();
        boolean support = (handler != null);

        boolean editable = textComponent.isEditable();
        // Null selected text means nothing is selected.
        boolean selected = textComponent.getSelectedText() != null;
        boolean pasteOk = false;

        Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
        if ((support) && (cb != null))
        {
            // Paste is possible only if the handler accepts one of the flavors now on the system
            // clipboard.
            pasteOk = handler.canImport(textComponent, cb.getAvailableDataFlavors());
        }

        // Example: a read-only field with a selection and text on the clipboard enables only copy,
        // since cut and paste both need the field to be editable.
        cutItem.setEnabled(support && selected && editable);
        copyItem.setEnabled(support && selected);
        pasteItem.setEnabled(support && editable && pasteOk);
    }
}
