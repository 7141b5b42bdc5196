/*
 * Shows one mode as a clickable tile, with its icon above its name, and keeps the tile's look in
 * step with the model. The constructor sets the icon and text and lays out both labels. It then
 * subscribes to mouse events, to the model's pref-mode and user_input properties and, on Mac, to
 * active-window changes; dispose undoes all of these. Each of these events leads to
 * updateAppearance, which chooses icon, background and label state from selection, hover and
 * enabled state. On Mac the selected tile paints its own gradient highlight.
 */
package bratenia.ccma.modes;

import ch.randelshofer.quaqua.QuaquaUtilities;

import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.prefs.command.ShowErrorCommand;
import bratenia.ccma.prefs.model.PrefsModel;
import bratenia.util.ImageUtils;
import bratenia.util.Platform;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.LinearGradientPaint;
import java.awt.MouseInfo;
import java.awt.Paint;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Stroke;
import java.awt.SystemColor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

class ModeButton extends JPanel
{
    /**
     * Shared with ModeBar, which builds its own background and gradients from it.
     */
    static final Color backgroundColor = (Platform.isMac())
                                        ? SystemColor.control.darker()
                                        : Color.WHITE;

    private static final Color highlightColor = (Platform.isMac())
                                                ? backgroundColor.darker()
                                                : new Color(0xC1, 0xD2, 0xEE);

    /**
     * On Mac hover keeps the plain background, so hovering only swaps in the undimmed icon.
     * blendColor reads backgroundColor and highlightColor, so both must stay declared above this
     * field for static initialisation order.
     */
    private static final Color hoverColor = (Platform.isMac())
                                                ? backgroundColor
                                                : blendColor();

    /**
     * Label and icon spacing; verticalOffset is negative on Mac, pulling the name up towards the
     * icon.
     */
    private static final int padding = (Platform.isMac())  ? 5 : 10;
    private static final int verticalOffset = (Platform.isMac()) ? -5 : 5;

    /**
     * Stops for the four arrays below. Opacity peaks at 0.4 and fades to zero at both ends, so the
     * highlight is strongest just above mid-height.
     */
    private static final float[] gradientFractions = { 0.0f, 0.25f, 0.4f, 0.6f, 1.0f };
    private static final Color[] activeGradient = { ImageUtils.withOpacity(highlightColor, 0.0f),
                                                    ImageUtils.withOpacity(highlightColor, 0.6f),
                                                    ImageUtils.withOpacity(highlightColor, 0.8f),
                                                    ImageUtils.withOpacity(highlightColor, 0.6f),
                                                    ImageUtils.withOpacity(highlightColor, 0.0f) };

    /**
     * The darker variants are used only for the selected tile's two vertical edge lines.
     */
    private static final Color[] darkActiveGradient = { ImageUtils.withOpacity(highlightColor, 0.0f),
                                                        ImageUtils.withOpacity(highlightColor.darker(), 0.8f),
                                                        ImageUtils.withOpacity(highlightColor.darker(), 1.0f),
                                                        ImageUtils.withOpacity(highlightColor.darker(), 0.8f),
                                                        ImageUtils.withOpacity(highlightColor.darker(), 0.0f) };

    private static final Color[] inactiveGradient = { ImageUtils.withOpacity(highlightColor, 0.0f),
                                                      ImageUtils.withOpacity(highlightColor, 0.2f),
                                                      ImageUtils.withOpacity(highlightColor, 0.3f),
                                                      ImageUtils.withOpacity(highlightColor, 0.2f),
                                                      ImageUtils.withOpacity(highlightColor, 0.0f) };

    private static final Color[] darkInactiveGradient = {   ImageUtils.withOpacity(highlightColor, 0.0f),
                                                            ImageUtils.withOpacity(highlightColor.darker(), 0.2f),
                                                            ImageUtils.withOpacity(highlightColor.darker(), 0.3f),
                                                            ImageUtils.withOpacity(highlightColor.darker(), 0.2f),
                                                            ImageUtils.withOpacity(highlightColor.darker(), 0.0f) };

    private static final Stroke borderStroke = new BasicStroke(3.0f);

    private final JLabel label = new JLabel();

    private final JLabel iconLabel = new JLabel();
    /**
     * The icon at 80% alpha, shown unless the tile is selected, or hovered while enabled.
     */
    private final ImageIcon dimmedIcon;

    private final PrefMode mode;
    private final PrefManager controller;

    private StateListener modeListener;
    private MouseAdapter mouseHandler;
    private PropertyChangeListener focusListener;

    /**
     * controller must be non-null with a model, since layoutComponents and installListeners both
     * call getModel. updateAppearance first runs during layout, before any listener exists.
     */
    ModeButton(PrefMode mode, PrefManager controller)
    {
        this.controller = controller;
        this.mode = mode;

        final ImageIcon icon = mode.getIcon();
        dimmedIcon = ImageUtils.withAlpha(icon, 0.8f);

        // Client property read by the Quaqua look and feel to draw the name embossed.
        label.putClientProperty("Quaqua.Label.style", "emboss");
        label.setText(this.mode.getName());

        iconLabel.setIcon(icon);

        layoutComponents();
        installListeners();
    }

    void dispose()
    {
        uninstallListeners();
    }

    /**
     * Any change of enabled state, including one driven by user_input events, refreshes the icon,
     * background and labels here.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        updateAppearance();
    }

    @Override
    protected void paintComponent(Graphics graphics)
    {
        // Paints only on Mac and only for the tile holding the model's current mode; other Mac
        // tiles are non-opaque and show the bar behind them.
        final PrefsModel model = (controller == null) ? null : controller.getModel();
        if ((Platform.isMac()) && (model != null) && (model.getMode() == this.mode))
        {
            final Graphics2D g = (Graphics2D) graphics;
            final Paint oldPaint = g.getPaint();
            final Color oldColor = g.getColor();
            final Stroke oldStroke = g.getStroke();

            final boolean isActive = QuaquaUtilities.isOnActiveWindow(this);

            final int width = getWidth();
            final int height = getHeight();
            final Point2D.Double start = new Point2D.Double(width / 2, 0);
            final Point2D.Double end = new Point2D.Double(width / 2, height);

            g.setPaint(new LinearGradientPaint(start, end, gradientFractions, (isActive) ? activeGradient : inactiveGradient));
            g.fillRect(0, 0, width, height);

            // The edges are drawn 3 pixels wide with the darker gradient at the same stops, so
            // they fade in and out with the fill.
            g.setStroke(borderStroke);
            g.setPaint(new LinearGradientPaint(start, end, gradientFractions, (isActive) ? darkActiveGradient : darkInactiveGradient));
            g.drawLine(0, 0, 0, height);
            g.drawLine(width - 1, 0, width - 1, height);
            g.setPaint(oldPaint);
            g.setColor(oldColor);
            g.setStroke(oldStroke);
        }

        super.paintComponent(graphics);
    }

    private void installListeners()
    {
        mouseHandler = new MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent event)
            {
                // Only a primary-button press on an enabled tile runs the command for this mode;
                // the event is passed on either way.
                if (UiHelper.isPrimaryButtonClick(event) && isEnabled())
                {
                    new ShowErrorCommand(controller, mode).run();
                }

                super.mousePressed(event);
            }

            // Enter is not handled: the first mouseMoved over the tile sets the hover state, and
            // exit clears it.
            @Override
            public void mouseExited(MouseEvent event)
            {
                updateAppearance();
            }

            @Override
            public void mouseMoved(MouseEvent event)
            {
                updateAppearance();
            }
        };
        addMouseListener(mouseHandler);
        addMouseMotionListener(mouseHandler);

        final PrefsModel model = controller.getModel();

        modeListener = new StateListener()
        {
            @Override
            public void onStateChanged(ObservableState src, String property)
            {
                // On user_input the enabled state follows model.hasPendingInput(). The refresh
                // below also covers pref-mode, which changes which tile is selected.
                if (property.equals("user_input"))
                {
                    setEnabled(model.hasPendingInput());
                }

                updateAppearance();
            }
        };
        // One listener under two property names; uninstallListeners removes it with a single
        // removeListener call.
        model.addPropertyListener(modeListener, "pref-mode");
        model.addPropertyListener(modeListener, "user_input");

        if (Platform.isMac())
        {
            focusListener = new PropertyChangeListener()
            {
                @Override
                public void propertyChange(PropertyChangeEvent event)
                {
                    final Container w = getTopLevelAncestor();

                    // if either value is 'w', we changed state

                    if ((event.getOldValue() == w) || (event.getNewValue() == w))
                    {
                        repaint();
                    }
                }
            };

            final KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
            kfm.addPropertyChangeListener("activeWindow", focusListener);
        }
    }

    /**
     * Mirror of installListeners, reached through dispose, which ModeBar.dispose calls for each
     * button.
     */
    private void uninstallListeners()
    {
        removeMouseListener(mouseHandler);
        removeMouseMotionListener(mouseHandler);
        controller.getModel().removeListener(modeListener);

        if (Platform.isMac())
        {
            final KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
            kfm.removePropertyChangeListener("activeWindow", focusListener);
        }
    }

    private void layoutComponents()
    {
        setLayout(new GridBagLayout());
        setOpaque(!Platform.isMac());
        setBackground(backgroundColor);

        final GridBagConstraints gc = new GridBagConstraints();
        gc.gridwidth = GridBagConstraints.REMAINDER;
        // Non-Mac icon insets are (5,10,0,10) and label insets (5,10,10,5). On Mac, padding 5
        // gives icon (2,5,0,5), because 5/2 is 2, and label (-5,5,5,2).
        gc.insets = new Insets(padding / 2, padding, 0, padding);
        add(iconLabel, gc);

        gc.insets = new Insets(verticalOffset, padding, padding, padding / 2);
        add(label, gc);

        updateAppearance();
    }

    /**
     * Reads the live pointer position instead of tracking enter and exit, so the answer is right
     * even when called from model events. A null PointerInfo or location counts as not hovered.
     */
    private boolean isMouseOver()
    {
        boolean result = false;
        final PointerInfo info = MouseInfo.getPointerInfo();
        if (info != null)
        {
            Point pt = info.getLocation();
            if (pt != null)
            {
                // Converts the screen point in place into this tile's coordinates before the
                // bounds test.
                SwingUtilities.convertPointFromScreen(pt, this);
                result = contains(pt);
            }
        }

        return result;
    }

    private void updateAppearance()
    {
        // Selection takes priority over hover, and hover applies only while enabled.
        boolean selected = (mode == controller.getModel().getMode());
        final boolean enabled = isEnabled();

        if (selected)
        {
            iconLabel.setIcon(mode.getIcon());
            setBackground(highlightColor);
        }
        else
        {
            iconLabel.setIcon(dimmedIcon);
            setBackground(backgroundColor);

            if (isMouseOver() && enabled)
            {
                iconLabel.setIcon(mode.getIcon());
                setBackground(hoverColor);
            }
            else
            {
                iconLabel.setIcon(dimmedIcon);
                setBackground(backgroundColor);
            }
        }


        label.setEnabled(enabled);
        iconLabel.setEnabled(enabled);

        // On Mac the selected highlight is custom-painted, so a repaint makes paintComponent
        // redraw it for the new state.
        if (Platform.isMac())
        {
            repaint();
        }
    }

    /**
     * Per channel: 0.8 × background + 0.2 × highlight, truncated and capped at 255. It is called
     * only off Mac, where white (255,255,255) and highlight (193,210,238) give red 204+38.6=242,
     * green 204+42=246 and blue 204+47.6=251, so hover is (242,246,251).
     */
    private static Color blendColor()
    {
        final int r = Math.min(255, (int) (backgroundColor.getRed() * 0.8f + highlightColor.getRed() * 0.2f));
        final int g = Math.min(255, (int) (backgroundColor.getGreen() * 0.8f + highlightColor.getGreen() * 0.2f));
        final int b = Math.min(255, (int) (backgroundColor.getBlue() * 0.8f + highlightColor.getBlue() * 0.2f));
        return new Color(r, g, b);
    }
}
