/*
 * Builds one legend row: a select check box, a color button and a vertical box holding a title
 * label above a description label, all placed through the inherited tool bar. The constructor lays
 * out the controls and attaches listeners. Those listeners turn check box clicks, color choices
 * and presses on the labels into the bound select, color and bold actions; LegendPanel then
 * applies these to the registry. syncWithModel reads the entry's title, description, color,
 * visibility and selection back from the category panel's registry and pushes them into the
 * controls. setColor mutes the color listener so that this push is not reported as a user change.
 */
package bratenia.ccma.a.b.panel;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.colorpicker.ColorButton;
import bratenia.util.Platform;
import bratenia.util.Strings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
* <p>This class represents a single entry in the Legend.</p>
*/
public class LegendEntry extends ActionToolBar
{
    private static final Icon checkBoxIcon   = UIManager.getIcon("CheckBox.icon");
    /**
     * A fully transparent image the size of the check box icon, shown in place of the check box
     * when no select action applies so the row keeps its width.
     */
    private static final Icon blankIcon      = new ImageIcon(new BufferedImage(checkBoxIcon.getIconWidth(), checkBoxIcon.getIconHeight(), BufferedImage.TYPE_4BYTE_ABGR));

    private static final Color labelForeground = UIManager.getColor("Label.foreground");
    private static final Color disabledColor  = new Color(80, 80, 80);
    private static final Color grayColor      = Color.GRAY;

    private static final Font labelFont       = UIManager.getFont("Label.font");
    /**
     * Two points smaller than the label font; used for the description line.
     */
    private static final Font smallFont       = labelFont.deriveFont(labelFont.getSize2D()-2.f);
    private static final Font boldFont        = labelFont.deriveFont(Font.BOLD);
    private static final Font boldSmallFont   = smallFont.deriveFont(Font.BOLD);

    /**
     * Registry id of this entry, used by syncWithModel to look up its state and reported through
     * getEntryId.
     */
    private final int entryIndex;
    /**
     * The three special bindings stay null until installAction binds them, and each listener
     * forwards input only while its binding is non-null.
     */
    private LegendAction colorAction;
    private LegendAction selectAction;
    private LegendAction boldAction;

    private final JCheckBox selectCheckBox;
    private final ColorButton colorPicker;
    private final JLabel nameLabel;
    private final JLabel descriptionLabel;

    // Suppresses color events while the color is set programmatically.
    private boolean suppressEvents = false;
    /**
     * Kept so detachListeners removes exactly the instances that attachListeners added.
     */
    private ActionListener colorPickerListener;
    private ActionListener selectListener;
    private MouseListener mouseListener;

    protected LegendEntry(CategoryPanel categoryPanel, int eventIndex, ColorButton colorPicker)
    {
        super(categoryPanel);

        selectCheckBox = new JCheckBox();
        nameLabel = new TruncatedLabel();
        descriptionLabel = new TruncatedLabel();

        // Checked after the check box and labels exist but before anything is laid out or listened
        // to, so a null picker fails early.
        if (colorPicker == null)
        {
            throw new IllegalArgumentException();
        }
        this.entryIndex = eventIndex;
        this.colorPicker = colorPicker;

        // The action bar is built before the listeners are attached in attachListeners.
        rebuildActionBar();

        // Runs after colorPicker is assigned, since the first listener is registered on it.
        attachListeners();

        scheduleRefresh();
    }

    @Override
    public void reset()
    {
        // Releases the color picker before the listeners are detached.
        colorPicker.release();

        // After this, input on the controls is no longer forwarded to any action.
        detachListeners();

        super.reset();
    }

    private void attachListeners()
    {
        colorPickerListener = new ActionListener()
            {
                @Override public void actionPerformed(ActionEvent event)
                {
                    // Broadcast the business event to any listeners.
                    if (!suppressEvents && colorAction != null)
                    {
                        // The new event carries the color action's own command, so
                        // LegendPanel.handleEntryAction receives "legend.changed.color" and copies
                        // getColor() into the registry.
                        colorAction.actionPerformed(new ActionEvent(colorPicker, ActionEvent.ACTION_FIRST, colorAction.getActionCommand()));
                    }
                }
            };
        colorPicker.addActionListener(colorPickerListener);

        selectListener = new ActionListener()
            {
                @Override public void actionPerformed(ActionEvent e)
                {
                    Object source = e.getSource();
                    // Only clicks from this row's own check box are forwarded, and only once a
                    // select action is installed.
                    if (selectAction != null && source == selectCheckBox)
                    {
                        // Keeps the source and id but replaces the command with the select
                        // action's, which LegendPanel handles by toggling the entry's visibility.
                        selectAction.actionPerformed(new ActionEvent(e.getSource(), e.getID(), selectAction.getActionCommand()));
                    }
                }
            };
        selectCheckBox.addActionListener(selectListener);

        mouseListener = new MouseAdapter()
        {
            @Override public void mousePressed(MouseEvent event)
            {
                Object source = event.getSource();
                // A press on either label toggles the entry's selected (bold) state through
                // boldAction.
                if (boldAction != null && (source == nameLabel || source == descriptionLabel))
                {
                    boldAction.actionPerformed(new ActionEvent(event.getSource(), ActionEvent.ACTION_FIRST, boldAction.getActionCommand()));
                }
            }
        };
        nameLabel.addMouseListener(mouseListener);
        descriptionLabel.addMouseListener(mouseListener);
    }


    /**
     * Detaches every listener that attachListeners attached. After this the controls no longer forward
     * user input.
     */
    private void detachListeners()
    {
        this.colorPicker.removeActionListener(colorPickerListener);
        this.selectCheckBox.removeActionListener(selectListener);
        this.nameLabel.removeMouseListener(mouseListener);
        this.descriptionLabel.removeMouseListener(mouseListener);
    }

    /**
     * Lays out the select checkbox, the color picker and the labels.
     */
    private void rebuildActionBar()
    {
        // Add select checkbox.
        selectCheckBox.setFocusable(false);
        Dimension selectSize = selectCheckBox.getPreferredSize();
        if (Platform.usesSquareCheckBox())
        {
            // Where the platform draws square check boxes, the width is forced to equal the
            // height; the minimum size then matches so layout cannot shrink it.
            selectSize.width = selectSize.height;
            selectCheckBox.setPreferredSize(selectSize);
        }
        selectCheckBox.setMinimumSize(selectSize);
        addComponent(selectCheckBox, 3, 10);


        // Add color picker.
        // Add padding to top and bottom of the color picker.
        Border padding = BorderFactory.createEmptyBorder(3, 0, 5, 0);
        // Wraps the picker's existing border in 3 pixels of padding above and 5 below.
        colorPicker.setBorder(BorderFactory.createCompoundBorder(padding, colorPicker.getBorder()));
        // Pinning the minimum to the preferred size keeps the layout from squeezing the button.
        colorPicker.setMinimumSize(colorPicker.getPreferredSize());
        // Assign the tool tip text.
        UiHelper.updateToolTip(this.colorPicker, CommonMessages.legendColorPickerToolTipText$);

        addComponent(colorPicker, 3, 20);

        // Set the label fonts.
        nameLabel.setFont(labelFont);
        descriptionLabel.setFont(smallFont);

        // Add the labels to a vertical panel.
        JPanel vbox = new JPanel(new GridBagLayout());
        GridBagConstraints verticalConstraints = new GridBagConstraints();
        verticalConstraints.weightx = 1;
        verticalConstraints.fill = GridBagConstraints.HORIZONTAL; // Force full horizontal expansion.
        verticalConstraints.gridwidth = GridBagConstraints.REMAINDER; // Last component.
        verticalConstraints.anchor = GridBagConstraints.WEST;

        nameLabel.setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));
        vbox.add(nameLabel, verticalConstraints);

        descriptionLabel.setBorder(BorderFactory.createEmptyBorder(4, 1, 5, 0));
        vbox.add(descriptionLabel, verticalConstraints);

        addComponent(vbox, 3, 30);

        setExpandedComponent(vbox);


        scheduleRefresh();
    }

    /**
     * @return The color currently held by the color picker.
     */
    public final Color getColor()
    {
        return colorPicker.getSelectedColor();
    }

    protected final void setColor(Color color)
    {
        // While the flag is set, the color listener ignores events, so a color pushed from the
        // registry is not sent back as a new user choice.
        suppressEvents = true;
        this.colorPicker.setSelectedColor(color);
        suppressEvents = false;
    }

    protected final int getEntryId()
    {
        return entryIndex;
    }


    // Adds the specified actions to the widget in order.
    protected final void addActions(LegendAction... actions)
    {
        // The set of actions can be empty.
        if (actions == null)
        {
            throw new IllegalArgumentException();
        }

        // Installed in the given order; an empty array installs nothing.
        for (LegendAction action : actions)
        {
            installAction(action);
        }
    }

    /**
     * Binds the color, select and bold actions to their own controls; any other action
     * is added to the tool bar.
     * @param action The action to install.
     */
    protected void installAction(LegendAction action)
    {
        if (action == null)
        {
            throw new IllegalArgumentException();
        }

        // Only the first action for each special command is bound to its control. Example:
        // installing two color actions binds the first to the picker and adds the second to the
        // tool bar through addAction.
        if (colorAction == null && action.matchesCommand("legend.changed.color"))
        {
            colorAction = action;
        }
        else if (selectAction == null && action.matchesCommand("legend.changed.select"))
        {
            selectAction = action;
        }
        else if (boldAction == null && action.matchesCommand("legend.changed.bold"))
        {
            boldAction = action;
        }
        else
        {
            addAction(action);
        }
        scheduleRefresh();
    }

    protected void uninstallAction(LegendAction action)
    {
        if (action == null)
        {
            throw new IllegalArgumentException();
        }

        // Removal matches by command alone, so it clears the binding even if a different instance
        // with the same command was installed; the control's tool tip is cleared as well.
        if (action.matchesCommand("legend.changed.color"))
        {
            colorAction = null;
            UiHelper.updateToolTip(this.colorPicker, null);
        }
        else if (action.matchesCommand("legend.changed.select"))
        {
            this.selectAction = null;
            UiHelper.updateToolTip(this.selectCheckBox, null);
        }
        else if (action.matchesCommand("legend.changed.bold"))
        {
            boldAction = null;
        }
        else
        {
            removeAction((Action) action);
        }
        scheduleRefresh();
    }

    @Override
    protected void syncWithModel()
    {
        super.syncWithModel();

        final boolean enabled = isEnabled();

        final EntryRegistry state = getCategoryPanel().getRegistry().getLegendState();
        String  title   = state.getEntryTitle(entryIndex);
        String  text    = state.getEntryDescription(entryIndex);
        Color   color   = state.getEntryColor(entryIndex);
        boolean visible = state.isEntryVisible(entryIndex);
        boolean selected = state.isEntrySelected(entryIndex);

        // A hidden entry in an enabled row is drawn gray; in every other case the normal label
        // foreground is used, and the disabled look comes from setEnabled.
        Color textColor = (!visible && enabled? grayColor : labelForeground);

        // Only display the name text in bold when the actual row is selected.
        nameLabel.setFont(selected? boldFont : labelFont);
        nameLabel.setForeground(textColor);

        nameLabel.setEnabled(enabled);
        nameLabel.setText(title);

        // Gray the description too.
        textColor = (!visible && enabled? grayColor : disabledColor);
        descriptionLabel.setEnabled(enabled);
        // Only display the description text in bold when the actual row is selected.
        descriptionLabel.setFont(selected? boldSmallFont : smallFont);
        descriptionLabel.setForeground(textColor);

        String description = Strings.format(CommonMessages.legendEntryDescriptionText$, text);
        // An empty description becomes a single space so the label keeps its line height;
        // otherwise the text is formatted through the description message.
        descriptionLabel.setText(text.isEmpty() ? " " : description);

        // Disable the color picker when disabled or when the entry is hidden.
        colorPicker.setEnabled(enabled && visible);
        // The picker shows its dropdown only while a color action is bound, because only then is a
        // chosen color forwarded.
        colorPicker.setDropdownEnabled(colorAction != null);

        setColor(color);

        // The real check box icon and its tool tip appear only when a select action is bound and
        // the row is active; otherwise the blank icon hides the box. The checked state always
        // mirrors visibility.
        boolean hasSelectAction = (selectAction != null && getActive());
        selectCheckBox.setIcon(hasSelectAction? checkBoxIcon : blankIcon);
        UiHelper.updateToolTip(this.selectCheckBox, hasSelectAction ? CommonMessages.legendSelectCheckboxToolTipText$ : null);
        this.selectCheckBox.getModel().setSelected(visible);
        this.selectCheckBox.getModel().setEnabled(enabled);
        // Rollover follows whether the mouse is currently over the check box, so the hover look
        // stays correct after a refresh.
        this.selectCheckBox.getModel().setRollover(this.selectCheckBox.getMousePosition() != null);
    }


    /**
     * Label that offers its full text as a tool tip only when it is too narrow to show it.
     */
    private static class TruncatedLabel extends JLabel
    {
        public TruncatedLabel()
        {
            // Registers a placeholder so the label takes part in tool tips at all; the placeholder
            // is never displayed because getToolTipText is overridden.
            UiHelper.updateToolTip(this, "ignored");
        }

        @Override
        public String getToolTipText()
        {
            String text = null;
            // Example: a width of 80 with a preferred width of 120 yields the full text as the
            // tip, while a width of 120 or more yields null and no tip.
            if (this.getWidth() < this.getPreferredSize().width)
            {
                text = UiHelper.formatToolTip(this, this.getText());
            }
            return text;
        }
    }

}
