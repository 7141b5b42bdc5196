package bratenia.ccma.reference.panel;

import bratenia.ccma.desktop.IconLoader;
import bratenia.ccma.ui.CursorFactory;
import bratenia.util.GuiUtils;
import bratenia.util.Strings;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A simple checkable panel that can be configured to use a hand cursor and exposes a toggle listener
 * interface to capture mouse clicks. Additionally, a sessionKey can be provided to persist any toggled
 * state applied to the panel. Hidden icons on the right side of the panel are made visible when this panel
 * is made expandable via {@link #setExpandable(boolean)}.
 */
class ExpandablePanel extends JPanel
{
    /**
     * Shared by all panels, so a state stays with its session key across panels for the life of
     * the process.
     */
    private static final Map<String,Boolean> expandedStates = Maps.newHashMap();
    private static final Icon expandIcon = IconLoader.loadIcon("/graphics/icons/common/refpanel/16x16/expand.png");
    private static final Icon collapseIcon = IconLoader.loadIcon("/graphics/icons/common/refpanel/16x16/collapse.png");

    private final Set<ActionListener> listeners = Sets.newHashSet();
    private final JCheckBox checkBox;
    private final JLabel iconLabel = new JLabel(expandIcon);
    private boolean expanded = false;
    private boolean checked = false;
    private String sessionKey;

    ExpandablePanel(String caption)
    {
        this(caption, null, false);
    }
    /**
     * Constructs a panel which displays a checkbox (title) and a vertically aligned expand/collapse icon.
     *
     * @param title           the title of the panel
     * @param key             the sessionKey to persist the expanded/collapsed state of the panel
     * @param isExpandable    indicates if the panel can be expanded/collapsed
     * @throws java.lang.IllegalArgumentException if the caption is blank
     */
    ExpandablePanel(String title, String key, boolean isExpandable)
    {
        Preconditions.checkArgument(!Strings.isBlank(title));
        setOpaque(false);
        setLayout(new BorderLayout());

        JPanel northPanel = new JPanel(new BorderLayout());
        northPanel.setOpaque(false);

        // The transparent 1x1 icon replaces the check mark, so the box shows as a plain title.
        checkBox = new JCheckBox(title, new ImageIcon(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB)));
        checkBox.setMargin(new Insets(0, 0, 0, 0));
        checkBox.setIconTextGap(0);
        checkBox.setHorizontalTextPosition(JCheckBox.LEFT);
        checkBox.setOpaque(false);
        checkBox.setFont(RefPanelSection.labelFont);

        northPanel.add(checkBox, BorderLayout.WEST);
        iconLabel.setHorizontalAlignment(JLabel.LEFT);
        iconLabel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 0));

        northPanel.add(iconLabel, BorderLayout.EAST);
        add(northPanel, BorderLayout.WEST);

        setExpandable(isExpandable);
        iconLabel.setVisible(expanded);
        if (isExpandable)
        {
            iconLabel.setCursor(CursorFactory.getHandCursor());
            checkBox.setCursor(CursorFactory.getHandCursor());
        }
        checkBox.setFocusable(isExpandable);
        setSessionKey(key);

        MouseAdapter clickListener = new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // Clicking the icon acts like clicking the title.
                checkBox.doClick();
            }
        };
        iconLabel.addMouseListener(clickListener);

        checkBox.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent actionEvent)
            {
                // A click toggles the stored state rather than reading the box, since the box's
                // own selection is not used.
                setChecked(!checked);
            }
        });
    }

    @Override
    public void setEnabled(boolean b)
    {
        super.setEnabled(b);
        checkBox.setEnabled(b);
    }

    boolean isChecked()
    {
        return checked;
    }

    @Override
    public Dimension getMinimumSize()
    {
        return getPreferredSize();
    }

    void setCategory(String category)
    {
        if ( !GuiUtils.safeEquals(checkBox.getText(), category))
        {
            String old = checkBox.getText();
            checkBox.setText(category);
            this.firePropertyChange("category", old, category);
        }
    }

    void setSessionKey(String sessionKey)
    {
        if ( !GuiUtils.safeEquals(sessionKey, this.sessionKey))
        {
            String oldKey = this.sessionKey;
            this.sessionKey = sessionKey;

            boolean isChecked = false;
            if ( this.sessionKey != null )
            {
                // The stored value is the checked state. A new key is stored as
                // false.
                Boolean storedState = expandedStates.get(sessionKey);
                if (storedState == null)
                {
                    storedState = false;
                    expandedStates.put(sessionKey, isChecked);
                }
                isChecked = storedState;
            }
            // Applies the restored state; this has no effect while the panel is not expandable.
            setChecked(isChecked);

            this.firePropertyChange("sessionKey", oldKey, sessionKey);
        }
    }

    void setExpandable(boolean value)
    {
        if ( expanded != value )
        {
            expanded = value;
            iconLabel.setVisible(expanded);
            Cursor c = value ? CursorFactory.getHandCursor() : CursorFactory.getDefaultCursor();
            iconLabel.setCursor(c);
            checkBox.setCursor(c);
            checkBox.setFocusable(value);
            this.firePropertyChange("isExpandable", !value, value);
        }
    }

    void setChecked(boolean value)
    {
        // Non-expandable panels ignore changes and stay unchecked.
        if ( expanded && value != checked )
        {
            checked = value;
            iconLabel.setIcon(checked ? collapseIcon : expandIcon);
            if ( this.sessionKey != null )
            {
                expandedStates.put(sessionKey, value);
            }
            fireToggle();
        }
    }

    void addToggleListener(ActionListener listener)
    {
        if ( listener != null )
        {
            listeners.add(listener);
        }
    }

    private void fireToggle()
    {
        for (ActionListener listener : listeners)
        {
            // Listener order is not defined because they are kept in a hash set.
            listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, ""));
        }
    }
}
