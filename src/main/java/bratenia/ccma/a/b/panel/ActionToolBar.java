package bratenia.ccma.a.b.panel;

import bratenia.ccma.swing.MinWidthButton;
import bratenia.ccma.swing.NonFloatingToolBar;
import bratenia.util.GuiUtils;
import bratenia.util.Platform;

import com.google.common.collect.Maps;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;

/**
 * A toolbar of actions and components that represents a {@link CategoryPanel}.
 */
public abstract class ActionToolBar extends Box {
    /**
     * Only the "enabled" property of this model is watched; see listenToModel().
     */
    private final CategoryPanel model;
    /**
     * Keyed by Integer priority, so iteration order gives the button order on the bar; one key
     * holds one button.
     */
    private final SortedMap actions = Maps.newTreeMap();
    /**
     * Keyed by Integer position, so components are laid out left to right in ascending position
     * order.
     */
    private final SortedMap components = Maps.newTreeMap();
    /**
     * Holds the margins for each component; layoutComponents() expects an entry for every
     * component in the map above.
     */
    private final Map insets = Maps.newHashMap();
    private final JPanel componentPanel = new ComponentPanel();
    private JComponent expandedComponent;
    private final JToolBar actionBar = new NonFloatingToolBar();
    private boolean active = false;
    /**
     * Set by scheduleRefresh() and cleared after syncWithModel() runs during paint.
     */
    private boolean dirty = false;
    private PropertyChangeListener enabledListener;
    
    /**
     * Creates a new toolbar that represents the specified model.
     * 
     * @param aModel the model this toolbar represents; cannot be {@code null}
     * 
     * @throws IllegalArgumentException if {@code aModel} is {@code null}
     */
    public ActionToolBar(final CategoryPanel aModel) {
        super(BoxLayout.X_AXIS);
        if (aModel == null) {
            throw new IllegalArgumentException();
        }
        
        model = aModel;
        initLayout();
        listenToModel();
    }
    
    /**
     * Stops listening to the model and clears the referenced actions and
     * components.
     */
    public void reset() {
        // The listener stays registered until this is called, so callers must reset a toolbar they
        // discard.
        stopListening();
        actions.clear();
        components.clear();
        insets.clear();
    }

    private void listenToModel() {
        enabledListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(final PropertyChangeEvent anEvent) {
                scheduleRefresh();
            }
        };
        model.addPropertyChangeListener("enabled", enabledListener);
    }
    
    private void stopListening() {
        model.removePropertyChangeListener("enabled", enabledListener);
    }
    
    private void initLayout() {
        add(componentPanel);
        actionBar.setOpaque(false);
        actionBar.setBorder(null);
        add(actionBar);
        // The trailing glue takes up spare width, which keeps the panel and bar packed to the
        // left.
        add(Box.createHorizontalGlue());
    }
    
    private void layoutComponents() {
        // The panel is rebuilt from scratch each time, so insertion order follows the sorted
        // position keys.
        componentPanel.removeAll();
        
        final GridBagConstraints c = new GridBagConstraints();
        c.weighty = 1.0d;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.VERTICAL;
        for (final JComponent component : (Collection<JComponent>)components.values()) {
            c.insets = (Insets)insets.get(component);
            assert c.insets != null;
            // Only the expanded component takes extra horizontal space; all others keep their
            // preferred width.
            c.weightx = (GuiUtils.safeEquals(expandedComponent, component)) ? 1.0d : 0.0d;
            componentPanel.add(component, c);
        }
    }
    
    private void rebuildActionBar() {
        actionBar.removeAll();
        for (final ActionButton actionButton : (Collection<ActionButton>)actions.values()) {
            actionBar.add(actionButton);
        }
    }
    
    /**
     * @return a flag indicating whether or not this toolbar is considered to be
     *         active
     * 
     * @see #setActive(boolean)
     */
    public final boolean getActive() {
        return active;
    }
    
    /**
     * Sets this toolbar's active flag.
     * <p>
     * While the toolbar is inactive, its action buttons are painted suppressed.
     * 
     * @param anIsActive {@code true} to flag the entry as active; {@code false} otherwise
     */
    public final void setActive(final boolean anIsActive) {
        if (anIsActive != active) {
            active = anIsActive;
            scheduleRefresh();
        }
    }
    
    @Override
    public void paint(final Graphics aGraphics) {
        // Model changes are batched: several scheduleRefresh() calls before a paint cause one
        // sync.
        if (dirty) {
            syncWithModel();
            
            dirty = false;
        }
        
        super.paint(aGraphics);
    }
    
    /**
     * Marks the toolbar to be synchronized with its model's state on the next paint.
     */
    protected final void scheduleRefresh() {
        dirty = true;
        repaint();
    }
    
    protected final void setExpandedComponent(final JComponent aComp) {
        expandedComponent = aComp;
        layoutComponents();
        scheduleRefresh();
    }
    
    protected final void addComponent(final JComponent aComp, final int leftRightMargins, final int aPosition) {
        final Insets insets = new Insets(0, leftRightMargins, 0, leftRightMargins);
        // Reusing a position replaces the component stored under it, though the old component's
        // insets stay in the map.
        components.put(aPosition, aComp);
        this.insets.put(aComp, insets);
        layoutComponents();
        scheduleRefresh();
    }
    
    protected final void addAction(final LegendAction anAction) {
        if (anAction == null) {
            throw new IllegalArgumentException();
        }
        
        boolean containsAction = false;
        // Actions are matched by identity, so the same action added twice produces only one
        // button.
        for (final ActionButton actionButton : (Collection<ActionButton>)actions.values()) {
            if (actionButton.getAction() == anAction) {
                containsAction = true;
            }
        }
        if (!containsAction) {
            final ActionButton button = new ActionButton(anAction);
            int key = anAction.getPriority();
            // A priority of Integer.MAX_VALUE means "append": with keys 0 and 5 present, the new
            // key is 6; with none, it is 0.
            if (key == Integer.MAX_VALUE) {
                key = (actions.isEmpty()) ? 0 : (((Integer)actions.lastKey()).intValue() + 1);
            }
            actions.put(key, button);
            rebuildActionBar();
            scheduleRefresh();
        }
    }
    
    protected final void removeAction(final Action anAction) {
        Integer key = null;
        for (final Integer aKey : (Set<Integer>)actions.keySet()) {
            // Unlike addAction, this matches with equals() and removes only the first matching
            // key.
            if (((JButton)actions.get(aKey)).getAction().equals(anAction)) {
                key = aKey;
                break;
            }
        }
        
        if (key != null) {
            actions.remove(key);
            rebuildActionBar();
            scheduleRefresh();
        }
    }
    
    protected CategoryPanel getCategoryPanel() {
        return model;
    }
    
    protected void syncWithModel() {
        // The toolbar's enabled state follows the model's before the buttons are updated.
        setEnabled(model.isEnabled());
        
        // Match each button's enable state to its action's enable state
        boolean aParentEnabled = isEnabled();
        
        for (final ActionButton actionButton : (Collection<ActionButton>)actions.values()) {
            actionButton.updateSuppressed(!active);
            final Action action = actionButton.getAction();
            assert action != null;
            
            // A button is enabled only when both the toolbar and its action are enabled.
            actionButton.setEnabled(aParentEnabled && action.isEnabled());
        }
    }
        
    private static final class ComponentPanel extends JPanel {

        private ComponentPanel() {
            super(new GridBagLayout());
        }
        
        @Override
        public Dimension getMaximumSize() {
            // Capping the maximum at the preferred size keeps BoxLayout from stretching the panel.
            return super.getPreferredSize();
        }
        
        @Override
        public Dimension getMinimumSize() {
            final Dimension d = getPreferredSize();
            // Allows the panel to shrink to 30 pixels wide while keeping its preferred height.
            d.width = 30;
            return d;
        }
    }
    
    /**
     * A convenience button, specifically made for an {@code ActionToolBar}.
     */
    private static class ActionButton extends MinWidthButton {
        private boolean suppressed = false;
        
        /**
         * Constructs a new button using the specified action.
         * 
         * @param anAction the action this button binds to; cannot be {@code null}
         * 
         * @throws IllegalArgumentException if {@code anAction} is {@code null}
         */
        public ActionButton(final Action anAction) {
            super(anAction);
            if (anAction == null) {
                throw new IllegalArgumentException();
            }
            
            // configure
            setHideActionText(true);
            setFocusable(false);
            setEnforceMinWidth(false);
            setBorderPainted(false);
            
            // On Mac the border is shown only while the mouse is over an enabled button, giving a
            // rollover effect.
            if (Platform.isMac()) {
                addMouseListener(new MouseAdapter() {

                    @Override
                    public void mouseEntered(final MouseEvent anEvent) {
                        setBorderPainted(ActionButton.this.isEnabled());
                    }
                    
                    @Override
                    public void mouseExited(final MouseEvent anEvent) {
                        setBorderPainted(false);
                    }
                });
            }
        }
        
        /**
         * Sets this button's suppressed state.
         * <p>
         * If the newly-specified suppressed state differs from this button's
         * current suppressed state, its state changes accordingly. A
         * suppressed button paints only its background.
         * 
         * @param anIsSuppressed {@code true} to suppress the button; 
         *                       {@code false} otherwise
         */
        private void updateSuppressed(final boolean anIsSuppressed) {    
            if (anIsSuppressed != suppressed) {
                suppressed = anIsSuppressed;
                // A null mouse position means the pointer is outside the button, so there is no
                // rollover.
                final boolean isRollover = (getMousePosition() != null) && isEnabled();
                setBorderPainted(Platform.isMac() && !suppressed && isRollover);
                getModel().setRollover(!suppressed && isRollover);
                repaint();
            }
        }
        
        @Override
        public void paint(final Graphics aGraphics) {
            // The background is painted over the whole area so the button keeps its space while
            // hiding its content; the caller's color is restored afterwards.
            if (suppressed) {
                final Graphics2D g2 = (Graphics2D)aGraphics;
                final Color color = g2.getColor();
                g2.setColor(getBackground());
                g2.fillRect(0, 0, getWidth(), getHeight());
                g2.setColor(color);
            } else {
                super.paint(aGraphics);
            }
        }
    }
}
