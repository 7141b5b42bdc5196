/*
 * Builds a horizontal strip with one ModeButton per requested PrefMode, centred between two
 * stretchable empty panels, and on non-Mac platforms a full-width separator row beneath. The
 * constructor validates its inputs, fills a map of mode to button, lays the buttons out, then on
 * Mac registers an active-window listener. dispose tears down the buttons and that listener, so
 * callers must invoke it when the bar is discarded. On Mac the bar is non-opaque and paints its
 * own gradient, whose colours depend on whether its window is active.
 */
package bratenia.ccma.modes;

import ch.randelshofer.quaqua.QuaquaUtilities;

import bratenia.util.ImageUtils;
import bratenia.util.Platform;

import com.google.common.collect.Maps;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.SystemColor;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

class ModeBar extends JPanel
{
    /**
     * Stop positions from top (0.0) to bottom (1.0); each colour array below must keep exactly
     * five entries to match.
     */
    private static final float[] gradientFractions = { 0.0f, 0.3f, 0.6f, 0.8f, 1.0f };
    /**
     * Active-window colours: opacity climbs from 0.1 to 0.8 towards the bottom, against a peak of
     * only 0.3 in inactiveGradient.
     */
    private static final Color[] activeGradient = { ImageUtils.withOpacity(ModeButton.backgroundColor, 0.1f),
                                                    ImageUtils.withOpacity(ModeButton.backgroundColor.darker(), 0.2f),
                                                    ImageUtils.withOpacity(ModeButton.backgroundColor.darker(), 0.4f),
                                                    ImageUtils.withOpacity(ModeButton.backgroundColor.darker(), 0.6f),
                                                    ImageUtils.withOpacity(ModeButton.backgroundColor.darker(), 0.8f) };

    private static final Color[] inactiveGradient = { ImageUtils.withOpacity(ModeButton.backgroundColor, 0.1f),
                                                      ImageUtils.withOpacity(ModeButton.backgroundColor.darker(), 0.0f),
                                                      ImageUtils.withOpacity(ModeButton.backgroundColor.darker(), 0.1f),
                                                      ImageUtils.withOpacity(ModeButton.backgroundColor.darker(), 0.2f),
                                                      ImageUtils.withOpacity(ModeButton.backgroundColor.darker(), 0.3f) };

    private static final Color borderColor = Color.BLACK;
    private static final Color separatorColor = SystemColor.control.darker().darker();

    private final PrefManager modeProvider;
    /**
     * Maps each requested PrefMode to its ModeButton; being raw-typed, it needs the casts in
     * dispose and layoutComponents.
     */
    private final Map buttons = Maps.newHashMap();

    private PropertyChangeListener focusListener;

    /**
     * Requires a non-null provider and a non-empty mode set. Buttons must exist before
     * layoutComponents, which reads the map to place them.
     */
    ModeBar(PrefManager modeProvider, EnumSet modes)
    {
        if ((modeProvider == null) || (modes == null))
        {
            throw new IllegalArgumentException("null param received!");
        }

        if (modes.isEmpty())
        {
            throw new IllegalArgumentException("no modes defined!");
        }

        this.modeProvider = modeProvider;

        createButtons(modes);
        layoutComponents();
        installListeners();
    }

    void dispose()
    {
        // Each button drops its own model and focus listeners before the bar removes its own.
        for (ModeButton b : (Collection<ModeButton>) buttons.values())
        {
            b.dispose();
        }

        uninstallListeners();
    }

    private void createButtons(EnumSet modes)
    {
        for (PrefMode mode : (Iterable<PrefMode>) modes)
        {
            final ModeButton mb = new ModeButton(mode, modeProvider);
            buttons.put(mode, mb);
        }
    }

    /**
     * Row one holds a left filler, the buttons and a right filler; row two holds the separator on
     * non-Mac. Both fillers have weightx 1 and the buttons 0, so spare width splits evenly between
     * the fillers and the buttons stay centred.
     */
    private void layoutComponents()
    {
        setLayout(new GridBagLayout());
        // Non-opaque on Mac so Swing skips the background fill and the gradient from
        // paintComponent shows; elsewhere the background colour below is filled.
        setOpaque(!Platform.isMac());
        setBackground(ModeButton.backgroundColor);

        final GridBagConstraints gc = new GridBagConstraints();
        gc.weightx = 1;
        gc.gridwidth = 2;

        final JPanel left = new JPanel();
        left.setOpaque(false);
        left.setLayout(new BorderLayout());
        add(left, gc);

        final GridBagConstraints buttonGc = new GridBagConstraints();
        buttonGc.gridwidth = 2;
        buttonGc.insets = new Insets(0, 10, 0, 2);
        buttonGc.weightx = 0;

        int i = 0;
        // Iterating allOf rather than the HashMap places buttons in enum declaration order,
        // skipping modes not requested.
        for (PrefMode mode : EnumSet.allOf(PrefMode.class))
        {
            if (buttons.keySet().contains(mode))
            {
                final ModeButton b = (ModeButton) buttons.get(mode);

                // Outer edges get 10 pixels and inner gaps 2: three buttons get (0,10,0,2),
                // (0,2,0,2), (0,2,0,10). A single button gets (0,2,0,10), because this check
                // overwrites the first-button insets.
                if (i == buttons.size() - 1)
                {
                    buttonGc.insets = new Insets(0, 2, 0, 10);
                }

                add(b, buttonGc);
                buttonGc.insets = new Insets(0, 2, 0, 2);
                i++;
            }
        }

        final GridBagConstraints rightGc = new GridBagConstraints();
        rightGc.weightx = 1;
        // REMAINDER ends the row, so the separator starts a new one and its fill spans the full
        // width.
        rightGc.gridwidth = GridBagConstraints.REMAINDER;

        final JPanel right = new JPanel();
        right.setOpaque(false);
        right.setLayout(new BorderLayout());
        add(right, rightGc);

        if (!Platform.isMac())
        {
            final GridBagConstraints sepGc = new GridBagConstraints();
            sepGc.gridwidth = GridBagConstraints.REMAINDER;
            sepGc.fill = GridBagConstraints.HORIZONTAL;
            sepGc.weightx = 1;

            final JSeparator sep = new JSeparator(SwingConstants.HORIZONTAL);
            sep.setBorder(null);
            add(sep, sepGc);
        }
    }

    @Override
    protected void paintComponent(Graphics graphics)
    {
        // Only Mac gets custom painting; elsewhere the opaque panel is filled by
        // super.paintComponent.
        if (Platform.isMac())
        {
            final Graphics2D g = (Graphics2D) graphics;
            final Paint oldPaint = g.getPaint();
            final Color oldColor = g.getColor();
            final boolean isActive = QuaquaUtilities.isOnActiveWindow(this);
            g.setColor(((isActive) ? getBackground() : SystemColor.control));

            final int width = getWidth();
            final int height = getHeight();

            g.fillRect(0, 0, width, height);

            // Start and end share x, so the colour varies only with y, from the top row to the
            // last row, which is left for the edge line.
            final Point2D.Double start = new Point2D.Double(width / 2, 0);
            final Point2D.Double end = new Point2D.Double(width / 2, height - 1);
            g.setPaint(new LinearGradientPaint(start, end, gradientFractions, (isActive) ? activeGradient : inactiveGradient));
            g.fillRect(0, 0, width, height - 1);

            g.setColor(((isActive) ? borderColor : separatorColor));
            g.drawLine(0, height - 1, width, height - 1);

            // Restores paint and colour so super.paintComponent and later painting see the
            // Graphics unchanged.
            g.setPaint(oldPaint);
            g.setColor(oldColor);
        }

        super.paintComponent(graphics);
    }

    /**
     * Only Mac needs this, because only there do the painted colours depend on whether the
     * containing window is active.
     */
    private void installListeners()
    {
        if (Platform.isMac())
        {
            focusListener = new PropertyChangeListener()
            {
                @Override
                public void propertyChange(PropertyChangeEvent evt)
                {
                    final Container w = getTopLevelAncestor();

                    // if either value is 'w', we changed state

                    if ((evt.getOldValue() == w) || (evt.getNewValue() == w))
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
     * Must remove the same instance installListeners added; otherwise the global focus manager
     * keeps a reference to this bar.
     */
    private void uninstallListeners()
    {
        if (Platform.isMac())
        {
            final KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
            kfm.removePropertyChangeListener("activeWindow", focusListener);
        }
    }
}
