package bratenia.ccma.ui.panels;

import bratenia.ccma.ui.swing.StatusLabel;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Base type for panels used within the toolbar panel.
 * Panels can show a message on a status label, a content component and buttons.
 */
public abstract class ToolbarPanel extends javax.swing.JPanel
{
    //--------------------------------------------------------------
    // Instance Variables
    //--------------------------------------------------------------

    /** Panel that holds the toolbar buttons */
    private final JPanel buttonPanel = new JPanel();

    /** A panel displaying informational messages */
    private final StatusLabel messagePanel = new StatusLabel();

    /** Content component shown in the center of the panel */
    private JComponent contentComponent = null;

    //--------------------------------------------------------------
    // Constructors
    //--------------------------------------------------------------

    /**
     * Create ToolbarPanel
     */
    protected ToolbarPanel()
    {
        layoutComponents();
    }

    //--------------------------------------------------------------
    // Public-scope Methods
    //--------------------------------------------------------------

    /**
     * Remove all buttons from the toolbar and forget the content component.
     */
    public void release()
    {
        // Buttons are removed and the content reference is cleared.
        buttonPanel.removeAll();
        contentComponent = null;
    }

    //--------------------------------------------------------------
    // Private-scope Methods
    //--------------------------------------------------------------

    /**
     * Layout components
     */
    private void layoutComponents()
    {
        messagePanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
        // Zero preferred width keeps long messages from widening the toolbar; the height is the
        // label's own.
        messagePanel.setPreferredSize(new Dimension(0, messagePanel.getPreferredSize().height));

        JPanel bottomPanel = new JPanel(new BorderLayout());
        bottomPanel.add(messagePanel, BorderLayout.CENTER);
        // Buttons sit on the right and the message takes the remaining width.
        bottomPanel.add(buttonPanel, BorderLayout.EAST);

        setLayout(new BorderLayout());
        add(bottomPanel, BorderLayout.SOUTH);
    }

    //--------------------------------------------------------------
    // Protected-scope Methods
    //--------------------------------------------------------------

    /**
     * Add a button to the toolbar
     * @param button button to display on toolbar
     */
    protected void addButton(JButton button)
    {
        if (button != null)
        {
            // Each button is inserted at index 0, so buttons appear in reverse order of adding.
            buttonPanel.add(button, 0);
        }
    }

    /**
     * Add content section to toolbar
     * @param content content panel to add
     */
    protected void setContent(JComponent content)
    {
        if (contentComponent != null)
        {
            // The previous content is removed first, so the center holds at most one component.
            remove(contentComponent);
        }
        // Passing null only removes the current content.
        if (content != null)
        {
            contentComponent = content;
            add(content, BorderLayout.CENTER);
        }
    }

    /**
     * Retrieve the panel used by this class to manage messages.
     * @return The message panel.
     */
    protected StatusLabel getMessagePanel()
    {
        return messagePanel;
    }
}
