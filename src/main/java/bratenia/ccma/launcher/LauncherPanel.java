/*
 * Draws the launcher background and one image per clickable shape, and turns mouse input over
 * those shapes into action calls. Three maps keyed by the same shape hold each action, its normal
 * image and its brightened hover image. Mouse moves track which enabled shape is under the
 * pointer, releases run that shape's action, and tooltips come from the action's description. The
 * whole panel is enabled only while the app's command view reports pending input, and disabled
 * parts are painted faded. Buttons must be added after construction, since addButton attaches the
 * listener that addListeners creates.
 */
package bratenia.ccma.launcher;

import bratenia.ccma.desktop.IconLoader;
import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.ui.CursorFactory;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.launcher.view.ModuleView;
import bratenia.util.log.Log;

import com.google.common.collect.Maps;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * The main panel of the LauncherWindow.
 *
 * This panel is overlaid on an image of the launcher. Hot spots are associated
 * with actions that are highlighted on mouseover and fired on mouseclick.
 */
class LauncherPanel extends JPanel {

    /**
     * Used for brightening icons on mouseovers.
     */
    public static final RenderingHints renderingHints =
            new RenderingHints(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
    /**
     * Each colour sample becomes sample × 1.05 + 8, clamped to the sample range, so 100 becomes
     * 113 and 250 saturates at 255.
     */
    public static final RescaleOp highlightOp = new RescaleOp(1.05f, 8, renderingHints);
    /**
     * Draws over existing pixels at 30% opacity; used for the background while the panel is
     * disabled and for any button whose action or panel is disabled.
     */
    public static final AlphaComposite disabledComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f);

    private final LauncherApp app;

    private final Image backgroundImage;
    /**
     * All three maps use the same shape keys, filled together by addButton; the image maps hold
     * null where nothing is drawn for a shape.
     */
    private final Map<Shape, DelegatingAction> actionsByShape = Maps.newHashMap();
    private final Map<Shape, Image> imagesByShape = Maps.newHashMap();
    private final Map<Shape, Image> hoverImagesByShape = Maps.newHashMap();
    /**
     * The shape under the pointer whose action is enabled, or null; it selects the hover image and
     * the hand cursor.
     */
    private Shape hoveredShape = null;

    private MouseMotionListener mouseMotionListener = null;
    private MouseListener mouseListener = null;
    private PropertyChangeListener propertyListener = null;
    private StateListener eventListener = null;

    /**
     * Instantiate a new LauncherPanel.
     *
     * @param app the launcher app that owns this window
     * @param img the background image for the launcher
     */
    public LauncherPanel(final LauncherApp app, final Image img) {

        if (app == null) {
            throw new IllegalArgumentException();
        }

        // The text passed here is not what hot spots show; getToolTipText(MouseEvent) computes
        // that from the pointer position.
        UiHelper.updateToolTip(this, "ignored");
        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder(100, 40, 100, 0));
        this.app = app;
        this.backgroundImage = img;

        // Without an image the preferred size is left to the layout.
        if (backgroundImage != null) {
            setPreferredSize(new Dimension(img.getWidth(null), img.getHeight(null)));
        }

        addListeners();

    }

    /**
     * Remove any listeners registered on the panel or the associated actions.
     */
    public void dispose() {
        removeListeners();
    }

    private void addListeners() {
        // Clearing first keeps a repeated call from leaving an earlier set of listeners attached.
        removeListeners();

        mouseMotionListener = new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent ev) {
                Shape newShape = null;
                // The first shape containing the point ends the search; if its action is disabled
                // nothing is hovered, even when another shape also contains the point.
                for (Shape s : actionsByShape.keySet()) {
                    if (s.contains(ev.getPoint())) {
                        if (((Action) actionsByShape.get(s)).isEnabled()) {
                            newShape = s;
                        }
                        break;
                    }
                }
                // Reference comparison with the previous hover, so the cursor update and repaint
                // happen only when the hovered shape changes, not on every move.
                if (newShape != hoveredShape) {
                    hoveredShape = newShape;
                    updateCursor();
                    repaint();
                }
            }
        };

        addMouseMotionListener(mouseMotionListener);

        mouseListener = new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent ev) {
                // Repaint is skipped only when an enabled action ran; any change to its enabled
                // state repaints through propertyListener instead.
                boolean needsRepaint = true;
                for (Shape s : actionsByShape.keySet()) {
                    if (s.contains(ev.getPoint())) {
                        DelegatingAction action = actionsByShape.get(s);
                        if (action.isEnabled()) {
                            action.performAction();
                            // An action that disabled itself while running is no longer eligible
                            // for hover, so its brightened image is dropped.
                            if (!action.isEnabled()) {
                                hoveredShape = null;
                            }
                            needsRepaint = false;
                        }
                        break;
                    }
                }
                if (needsRepaint) {
                    repaint();
                }
            }
        };

        addMouseListener(mouseListener);

        propertyListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Only the enabled property affects painting, through the faded composite.
                if ("enabled".equals(evt.getPropertyName())) {
                    repaint();
                }
            }
        };

        eventListener = new StateListener() {
            @Override
            public void onStateChanged(ObservableState s, String propertyChanged) {
                final ModuleView commands = (ModuleView) s;
                // The whole panel's enabled state mirrors whether the command view has pending
                // input; paintComponent reads it through isEnabled().
                setEnabled(commands.hasPendingInput());
            }
        };
        
        // Only changes to the command view's user_input property reach this listener.
        app.getCommands().addPropertyListener(eventListener, "user_input");
    }

    private void removeListeners() {
        removeMouseMotionListener(mouseMotionListener);
        removeMouseListener(mouseListener);

        // Detaches from every registered action, undoing the attach done in addButton.
        for (DelegatingAction action : actionsByShape.values()) {
            action.removePropertyChangeListener(propertyListener);
        }

        app.getCommands().removeListener(eventListener);

    }

    /**
     * Add a clickable area to the launcher panel.
     *
     * @param shape the shape that defines the clickable area
     * @param action the action to perform on clicks (or null)
     * @param imageName the resource name of the image or null to draw nothing
     */
    public void addButton(final Shape shape, final DelegatingAction action, final String imageName) {

        if (shape != null) {
            // Each shape may be registered once; this is checked only when assertions are enabled.
            assert !actionsByShape.containsKey(shape);
            actionsByShape.put(shape, action);

            if (action != null) {
                action.addPropertyChangeListener(propertyListener);
            }

            Image image = null;
            if (imageName != null) {
                ImageIcon icon = IconLoader.loadIcon(imageName);
                // A missing image is logged, and the shape stays clickable with nothing drawn for
                // it.
                if (icon == null) {
                    Log.log("Warning: couldn't find image " + imageName);
                } else {
                    image = icon.getImage();
                }
            }

            imagesByShape.put(shape, image);

            Image hoverImage = null;
            // The hover variant is computed once here rather than on each paint.
            if (image != null) {
                hoverImage = brighten(image);
            }
            hoverImagesByShape.put(shape, hoverImage);

        }
    }

    /**
     * Return a brightened version of an image.
     */
    private Image brighten(Image img) {

        if (img == null) {
            throw new IllegalArgumentException();
        }

        // Copies the image into an ARGB buffer of the same size so that highlightOp can rescale
        // its pixels, then brightens that buffer.
        BufferedImage ret = new BufferedImage(img.getWidth(null),
                img.getHeight(null), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = ret.createGraphics();
        g.drawImage(img, null, this);
        return highlightOp.filter(ret, ret);
    }

    /**
     * Update the cursor to reflect the state of the hot spots.
     */
    private void updateCursor() {
        if (hoveredShape == null) {
            setCursor(CursorFactory.getDefaultCursor());
        } else {
            setCursor(CursorFactory.getHandCursor());
        }
    }

    /**
     * Paint this panel.
     *
     * @param g the Graphics object
     */
    @Override
    public void paintComponent(Graphics g) {

        Graphics2D g2 = (Graphics2D) g;
        // Saved so that enabled parts keep the composite the panel received; each image switches
        // between it and disabledComposite.
        final Composite oldComposite = g2.getComposite();

        super.paintComponent(g2);

        if (backgroundImage != null) {
            g2.setComposite(isEnabled() ? oldComposite : disabledComposite);
            g2.drawImage(backgroundImage, 0, 0, this);
        }
        for (Shape shape : actionsByShape.keySet()) {
            Action a = (Action) actionsByShape.get(shape);
            assert a != null;

            Image image = null;

            // The hovered shape shows its brightened image; hoveredShape is only ever set to a
            // shape with an enabled action.
            if (shape == hoveredShape) {
                image = hoverImagesByShape.get(shape);
            } else {
                image = imagesByShape.get(shape);
            }
            // Images are drawn at the top-left of the shape's bounding box, so a polygon whose
            // smallest x is 43 and smallest y is 120 gets its image at (43, 120).
            Point p = shape.getBounds().getLocation();
            assert p != null;

            if (image != null) {
                // Faded if either the panel or this button's action is disabled.
                g2.setComposite((isEnabled() && a.isEnabled()) ? oldComposite : disabledComposite);
                g2.drawImage(image, (int) p.getX(), (int) p.getY(), this);
            }
        }
    }

    /**
     * Return the tooltip to display for a specified mouse event.
     *
     * @param ev the mouse event for which to get a tooltip
     * @return the tooltip to display for a specified mouse event.
     */
    @Override
    public String getToolTipText(MouseEvent ev) {

        String retval = null;
        // The tooltip comes from the first shape containing the point, whether or not its action
        // is enabled; null means no tooltip is shown.
        for (Shape shape : actionsByShape.keySet()) {
            if (shape.contains(ev.getPoint())) {
                DelegatingAction action = actionsByShape.get(shape);
                retval = UiHelper.formatToolTip(this, action.getDescription());
                break;
            }
        }

        return retval;

    }
}
