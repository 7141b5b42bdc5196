/*
 * Adds optional clickable icons at the left and right ends of a formatted text field. Setting an
 * icon widens the margin on that side so text does not run under it, and records the hotspot width
 * used for hit testing. Mouse listeners track hovering to choose between the normal, faded and
 * disabled icon variants and the cursor. A primary press on a hotspot commits or reverts the text,
 * fires that side's action listeners and then shows its popup menu if one is set. A press on a
 * hotspot also keeps the resulting focus gain from selecting the text.
 */
package bratenia.ccma.field.range;

import bratenia.ccma.desktop.ObservedImageIcon;
import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.ui.CursorFactory;
import bratenia.ccma.ui.popup.PopupMenuBase;
import bratenia.util.GuiUtils;
import bratenia.util.ImageUtils;

import com.google.common.collect.Sets;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.text.Format;
import java.util.Iterator;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFormattedTextField;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;

/**
 * Provides a basic implementation to add left/right hotspots to a {@link JFormattedTextField}.
 */
public abstract class HotspotField extends EnhancedTextField {
    /*
     * STATE
     */
    private final Set rightActionListeners = Sets.newHashSet();
    /**
     * Hash sets: a listener is held at most once and firing order is not defined.
     */
    private final Set leftActionListeners = Sets.newHashSet();

    private ImageIcon leftIcon = null;
    private ImageIcon leftRolloverIcon = null;
    private Icon leftDisabledIcon = null;
    private int leftIconX;
    /**
     * Width in pixels from the left edge that counts as the left hotspot; zero while no left icon
     * is set.
     */
    private int leftHotspotWidth;

    private ImageIcon rightIcon = null;
    private ImageIcon rightRolloverIcon = null;
    private Icon rightDisabledIcon = null;
    private int rightIconX;
    /**
     * Width in pixels from the right edge that counts as the right hotspot; zero while no right
     * icon is set.
     */
    private int rightHotspotWidth;

    private JPopupMenu leftPopupMenu = null;
    private JPopupMenu rightPopupMenu = null;

    private boolean leftHovered = false;
    private boolean rightHovered = false;
    /**
     * Set by a press on either hotspot and cleared on the next permanent focus gain.
     */
    private boolean hotspotPressed = false;

    /*
     * INITIALIZATION
     */
    public HotspotField(final Object value) {
        super(value);

        this.init();
    }

    public HotspotField(final JFormattedTextField.AbstractFormatter formatter) {
        super(formatter);

        this.init();
    }

    public HotspotField(final Format formatter) {
        super(formatter);

        this.init();
    }

    @Override
    protected void processMouseEvent(final MouseEvent e) {
        // The flag is set before the event is dispatched, so the focus handling that follows the
        // press can see it.
        if ((e.getID() == MouseEvent.MOUSE_PRESSED) && (this.isOverLeftHotspot(e) || this.isOverRightHotspot(e))) {
            hotspotPressed = true;
        }

        super.processMouseEvent(e);
    }

    @Override
    protected void processFocusEvent(final FocusEvent evt) {
        final boolean selectOnFocusWasSet = this.isSelectOnFocus();

        // When focus arrives because a hotspot was pressed, select-on-focus is switched off for
        // this one event so clicking an icon does not select the text.
        if ((!evt.isTemporary()) && (evt.getID() == FocusEvent.FOCUS_GAINED) && (selectOnFocusWasSet) && (hotspotPressed)) {

            this.setSelectOnFocus(false);
        }

        super.processFocusEvent(evt);

        // After the permanent focus gain the original select-on-focus setting is restored and the
        // press flag is reset.
        if ((!evt.isTemporary()) && evt.getID() == FocusEvent.FOCUS_GAINED) {
            this.hotspotPressed = false;
            this.setSelectOnFocus(selectOnFocusWasSet);
        }
    }

    public void setLeftIcon(final ImageIcon icon) {
        // Setting the same icon again changes nothing, so the margin is never adjusted twice.
        if (GuiUtils.safeEquals(this.leftIcon, icon)) { return; }

        int marginAdjustment = 0;

        // Removal subtracts exactly what adding put in, the icon width plus the 5 pixel padding.
        if (icon == null) {
            // decreasing the margin, update insets
            marginAdjustment = -(leftIcon.getIconWidth() + 5);
            leftIconX = 0;
            leftHotspotWidth = 0;

            leftIcon = null;
            leftRolloverIcon = null;
            leftDisabledIcon = null;
        } else if (leftIcon != null) {
            // Replacing goes through removal and then addition, so the margin ends up sized for
            // the new icon only.
            this.setLeftIcon((ImageIcon) null);
            this.setLeftIcon(icon);
        } else {
            final boolean isObservedIcon = icon instanceof ObservedImageIcon;
            final int insidePadding = 5;

            final int iconWidth = icon.getIconWidth();
            leftIconX = this.getInsets().left;
            // With left insets 3 and a 16 pixel icon the hotspot covers x below 24 and the left
            // margin grows by 21.
            leftHotspotWidth = leftIconX + iconWidth + insidePadding;
            marginAdjustment = iconWidth + insidePadding;

            leftIcon = icon;
            // Observed icons are used as they are for all three states; others get an 80% alpha
            // rollover version and a look-and-feel disabled version.
            leftRolloverIcon = isObservedIcon ? icon : ImageUtils.withAlpha(icon, 0.80f);
            leftDisabledIcon = isObservedIcon ? icon : UIManager.getLookAndFeel().getDisabledIcon(this, icon);
        }

        adjustMargin(marginAdjustment, 0);
        repaint();
    }

    public void setRightIcon(final ImageIcon icon) {
        if (GuiUtils.safeEquals(rightIcon, icon)) { return; }

        int marginAdjustment = 0;

        if (icon == null) {
            // decreasing the margin, update insets
            marginAdjustment = -(rightIcon.getIconWidth() + 5);
            rightIconX = 0;
            rightHotspotWidth = 0;

            rightIcon = null;
            rightRolloverIcon = null;
            rightDisabledIcon = null;
        } else if (rightIcon != null) {
            this.setRightIcon((ImageIcon) null);
            this.setRightIcon(icon);
        } else {
            final boolean isObservedIcon = icon instanceof ObservedImageIcon;
            final int iconWidth = icon.getIconWidth();
            final int insidePadding = 5;
            rightIconX = this.getInsets().right;
            // With right insets 3 and a 16 pixel icon the hotspot spans the rightmost 24 pixels
            // and the right margin grows by 21.
            rightHotspotWidth = insidePadding + iconWidth + rightIconX;
            marginAdjustment = insidePadding + iconWidth;

            rightIcon = icon;
            rightRolloverIcon = isObservedIcon ? icon : ImageUtils.withAlpha(icon, 0.80f);
            rightDisabledIcon = isObservedIcon ? icon : UIManager.getLookAndFeel().getDisabledIcon(this, icon);
        }
        adjustMargin(0, marginAdjustment);
        repaint();
    }

    public void addRightActionListener(final ActionListener listener) {
        if (listener != null) {
            rightActionListeners.add(listener);
        }
    }

    public void removeRightActionListener(final ActionListener listener) {
        if (listener != null) {
            rightActionListeners.remove(listener);
        }
    }

    public void setLeftPopupMenu(final JPopupMenu menu) {
        // A popup menu needs its hotspot, so the icon must be set before the menu.
        if (leftIcon == null) { throw new IllegalStateException("Cannot set a left popup menu when no left hotspot is set!"); }
        this.leftPopupMenu = menu;
        // Menus based on PopupMenuBase get repeat suppression switched on.
        if (leftPopupMenu instanceof PopupMenuBase) {
            ((PopupMenuBase) leftPopupMenu).setSuppressRepeat(true);
        }
    }

    public void setRightPopupMenu(final JPopupMenu menu) {
        if (rightIcon == null) { throw new IllegalStateException("Cannot set a right popup menu when no right hotspot is set!"); }
        this.rightPopupMenu = menu;
        if (rightPopupMenu instanceof PopupMenuBase) {
            ((PopupMenuBase) rightPopupMenu).setSuppressRepeat(true);
        }
    }

    protected final void showLeftPopupMenu() {
        if ((leftIcon == null) || (leftPopupMenu == null)) { throw new IllegalStateException(
                "Cannot show left popup with a left hotspot and a left popup menu set"); }
        this.showPopupMenu(leftPopupMenu);
    }

    protected final void showRightPopupMenu() {
        if ((rightIcon == null) || (rightPopupMenu == null)) { throw new IllegalStateException(
                "Cannot show right popup with a right hotspot and a right popup menu set"); }
        this.showPopupMenu(rightPopupMenu);
    }

    /**
     * Returns true if the event occurred above the left hotspot icon
     * 
     * @param evt the mouse event
     * @return true on left hotspot, false otherwise
     */
    protected boolean isOverLeftHotspot(final MouseEvent evt) {
        if (leftIcon == null) { return false; }
        // Only the x position is tested; the hotspot spans the full height of the field.
        return (evt.getX() < leftHotspotWidth);
    }

    /**
     * Returns true if the event occurred above the right hotspot icon
     * 
     * @param evt the mouse event
     * @return true on right hotspot, false otherwise
     */
    protected boolean isOverRightHotspot(final MouseEvent evt) {
        if (rightIcon == null) { return false; }

        final Rectangle bounds = this.getBounds();
        // For a field 100 pixels wide and a 24 pixel hotspot, any x above 76 counts.
        return (evt.getX() > bounds.width - rightHotspotWidth);
    }

    /**
     * Draws the left/right icons.
     */
    @Override
    protected void paintComponent(final Graphics graphics) {
        super.paintComponent(graphics);
        final Graphics2D g = (Graphics2D) graphics.create();

        if (leftIcon != null) {
            Icon icon = leftRolloverIcon;
            boolean hasActions = !leftActionListeners.isEmpty() || (leftPopupMenu != null);
            // Hotspots with actions are drawn faded until hovered; hotspots without actions always
            // show the full icon, and a disabled field overrides both with the disabled icon.
            if ((leftHovered && hasActions) || !hasActions) {
                icon = this.leftIcon;
            }
            if (!isEnabled()) {
                icon = leftDisabledIcon;
            }
            icon.paintIcon(this, g, leftIconX, (this.getHeight() / 2) - (leftIcon.getIconHeight() / 2));
        }

        if (rightIcon != null) {
            Icon icon = rightRolloverIcon;
            boolean hasActions = !rightActionListeners.isEmpty() || (rightPopupMenu != null);
            if ((rightHovered && hasActions) || !hasActions) {
                icon = this.rightIcon;
            }
            if (!isEnabled()) {
                icon = rightDisabledIcon;
            }
            // The icon sits rightIconX pixels from the right edge: in a 100 pixel field with a 16
            // pixel icon and 3 pixel insets it is drawn at x 81, vertically centred.
            icon.paintIcon(this, g, this.getWidth() - (rightIcon.getIconWidth() + rightIconX),
                    (this.getHeight() / 2) - (rightIcon.getIconHeight() / 2));
        }
    }

    /**
     * Shows the default (arrow) cursor while a hotspot icon is hovered; otherwise, the text cursor is reset.
     */
    protected void updateCursor() {
        if (leftHovered && (leftIcon != null)) {
            this.setCursor(CursorFactory.getDefaultCursor());
        } else if (rightHovered && (rightIcon != null)) {
            this.setCursor(CursorFactory.getDefaultCursor());
        } else {
            this.setCursor(CursorFactory.getTextCursor());
        }
    }

    /**
     * Convenience method for showing a popup menu on an {@link HotspotField}, setting the location just bottom-left
     * under the text field.
     * 
     * @param menu the popup menu to show
     */
    private void showPopupMenu(final JPopupMenu menu) {
        if (menu == null) { throw new IllegalStateException("trying to show a null popup menu"); }
        // Anchored at the field's left edge, directly below it.
        menu.show(this, 0, this.getBounds().height);
    }

    private void init() {
        this.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(final MouseEvent evt) {
                // A disabled field ignores presses on its hotspots.
                if (!HotspotField.this.isEnabled()) { return; }

                if (UiHelper.isPrimaryButtonClick(evt)) {
                    if (HotspotField.this.isOverLeftHotspot(evt)) {
                        // The text is committed or reverted before listeners run, so they see a
                        // settled value; listeners fire before the popup is shown.
                        HotspotField.this.commitOrRevert();
                        HotspotField.this.fireLeftActionListeners();
                        if (HotspotField.this.leftPopupMenu != null) {
                            HotspotField.this.showLeftPopupMenu();
                        }
                    } else if (HotspotField.this.isOverRightHotspot(evt)) {
                        HotspotField.this.commitOrRevert();
                        HotspotField.this.fireRightActionListeners();
                        if (HotspotField.this.rightPopupMenu != null) {
                            HotspotField.this.showRightPopupMenu();
                        }
                    }
                }
            }

            @Override
            public void mouseExited(final MouseEvent e) {
                // Fields without icons skip the repaint when the mouse leaves.
                if ((HotspotField.this.leftIcon != null) || (HotspotField.this.rightIcon != null)) {
                    HotspotField.this.leftHovered = false;
                    HotspotField.this.rightHovered = false;
                    HotspotField.this.repaint();
                }
            }
        });
        this.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(final MouseEvent evt) {
                if (!HotspotField.this.isEnabled()) { return; }

                // The right hotspot is tested first, so it wins where the two areas overlap in a
                // narrow field.
                if (HotspotField.this.isOverRightHotspot(evt)) {
                    HotspotField.this.rightHovered = true;
                    HotspotField.this.repaint();
                } else if (HotspotField.this.isOverLeftHotspot(evt)) {
                    HotspotField.this.leftHovered = true;
                    HotspotField.this.repaint();
                } else if (HotspotField.this.leftHovered || HotspotField.this.rightHovered) {
                    HotspotField.this.leftHovered = false;
                    HotspotField.this.rightHovered = false;
                    HotspotField.this.repaint();
                }

                // The cursor is managed only when at least one icon is set, leaving plain fields
                // with their own cursor.
                if ((HotspotField.this.leftIcon != null) || (HotspotField.this.rightIcon != null)) {
                    HotspotField.this.updateCursor();
                }
            }
        });
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////////
    // /////////////////////////////// PRIVATE HELPER METHODS /////////////////////////////////////////
    // ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Adjusts the textfield's margin by adding to the left and right fields
     * 
     * @param leftAdjustment adjustment to the left margin
     * @param rightAdjustment adjustment to the right margin
     */
    private void adjustMargin(final int leftAdjustment, final int rightAdjustment) {
        final Insets marginInsets = this.getMargin();
        // Top and bottom are kept; the deltas are added to the current left and right margins, so
        // positive values make room for an icon and negative values give it back.
        final Insets newMargin = new Insets(marginInsets.top, marginInsets.left + leftAdjustment, marginInsets.bottom,
                marginInsets.right + rightAdjustment);
        this.setMargin(newMargin);
    }

    private void fireLeftActionListeners() {
        for (final Iterator iter = leftActionListeners.iterator(); iter.hasNext();) {
            final ActionListener listener = (ActionListener) iter.next();
            // Each listener gets a fresh event from this field with id -1 and an empty command.
            listener
                    .actionPerformed(new ActionEvent(this, -1, ""));
        }
    }

    private void fireRightActionListeners() {
        for (final Iterator iter = rightActionListeners.iterator(); iter.hasNext();) {
            final ActionListener listener = (ActionListener) iter.next();
            // Same as the left side: id -1, empty command, in the set's unspecified order.
            listener
                    .actionPerformed(new ActionEvent(this, -1, ""));
        }
    }
}
