package bratenia.ccma.ui.handles;

import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.graph.view.GraphViewBase;
import bratenia.ccma.graph.view.SpectrumView;
import bratenia.ccma.ui.KeyStrokeSuppressor;
import bratenia.util.command.GraphicsThreads;

import com.google.common.collect.Maps;

import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;

import bratenia.util.command.SimpleCommand;

/**
 * Super class for adjustments to curves based on keyboard movements.
 */
public abstract class KeyNudge extends SimpleCommand {
    /** Keys of interest for each curve */
    private static final String[] keyBindings =
        new String[] { "pressed UP", "pressed KP_UP", "pressed W", "shift pressed W",
                "shift pressed UP", "shift pressed KP_UP", 
                "pressed DOWN", "pressed KP_DOWN", "pressed S", "shift pressed DOWN",
                "shift pressed KP_DOWN", "shift pressed S", "pressed LEFT",
                "pressed KP_LEFT", "pressed A", "shift pressed LEFT",
                "shift pressed KP_LEFT", "shift pressed A", "pressed RIGHT",
                "pressed KP_RIGHT", "pressed D", "shift pressed RIGHT",
                "shift pressed KP_RIGHT", "shift pressed D" };

    /**
     * Shared across all instances and never cleared; keyed by nudgeKey and holding the time in
     * milliseconds of the last completed nudge.
     */
    private static final Map lastNudgeTimes = Maps.newHashMap();

    /** Chart containing the graph we are manipulating. */
    private final GraphViewBase chart;
    /** Keystroke attached to the action */
    private final KeyStroke keyStroke;
    /** Cached horizontal and vertical delta points, computed once at construction,
     * so that every run adjusts by exactly the same amount. */
    private final Point2D[] deltaPoints; 

    /**
     * Returns the set of delta points to evaluate at each run for the
     * given keystroke and chart.  The deltas between points
     * are always the same, but their actual position is arbitrary (they are
     * centered on the model's data bounds).
     *
     * @param keyStroke keystroke whose direction and modifiers determine the deltas.
     * @return list of points containing vertical and horizontal deltas.
     */
    private final Point2D[] computePoints(KeyStroke keyStroke) {
        if(keyStroke == null) {
            throw new IllegalArgumentException("null keystroke not allowed");
        }
        Point2D[] rv = null;
        // Shift alone selects a single scale step; any other modifier set moves by ten steps.
        boolean fineAdjust = UiHelper.isShiftOnly(keyStroke.getModifiers());

        SpectrumView model = this.chart.getModel();
        double t_yScale = model.getYScale();
        // For a y scale of 0.5, a plain UP gives a delta of 5.0 and shift UP gives 0.5.
        double yScale = t_yScale * (fineAdjust ? 1 : 10);
        double xScale = model.getXScale() * (fineAdjust ? 1 : 10);
        Rectangle2D mds = model.getDataBounds();
        // Points are centered on the data bounds only so they are finite; run uses only their
        // difference.
        double x = mds.getCenterX();
        double y = mds.getCenterY();
        switch(keyStroke.getKeyCode()) {
            case KeyEvent.VK_UP:
            case KeyEvent.VK_KP_UP:
            case KeyEvent.VK_W: {
                // The unused axis is NaN so that only one coordinate carries a delta.
                rv = new Point2D[] {
                        new Point2D.Double(Double.NaN, y),
                        new Point2D.Double(Double.NaN, y + yScale)
                };
                break;
            }
            case KeyEvent.VK_DOWN:
            case KeyEvent.VK_KP_DOWN:
            case KeyEvent.VK_S: {
                rv = new Point2D[] {
                        new Point2D.Double(Double.NaN, y),
                        new Point2D.Double(Double.NaN, y - yScale)
                };
                break;
            }
            case KeyEvent.VK_LEFT:
            case KeyEvent.VK_KP_LEFT:
            case KeyEvent.VK_A: {
                rv = new Point2D[] {
                        new Point2D.Double(x, Double.NaN),
                        new Point2D.Double(x - xScale, Double.NaN)
                };
                break;
            }
            case KeyEvent.VK_RIGHT:
            case KeyEvent.VK_KP_RIGHT:
            case KeyEvent.VK_D: {
                            rv = new Point2D[] {
                                    new Point2D.Double(x, Double.NaN),
                                    new Point2D.Double(x + xScale, Double.NaN)
                            };
                break;
            }
            default:
                // Only the directions listed in keyBindings are accepted; anything else fails at
                // construction.
                throw new IllegalArgumentException("unrecognized keystroke: " + keyStroke);
        }
        return rv;
    }

    protected KeyNudge(GraphViewBase chart, KeyStroke keyStroke) {
        super(true, false);
        if(chart == null) {
            throw new IllegalArgumentException("received null parameter");
        }
        this.chart = chart;
        this.keyStroke = keyStroke;
        // The deltas are fixed here from the current scale, so a later scale change does not alter
        // this command.
        this.deltaPoints = computePoints(keyStroke);
        // The keystroke stays suppressed until run completes; run releases it in its finally
        // block.
        KeyStrokeSuppressor.suppressKeyStroke(keyStroke);
    }

    protected abstract void nudgeVertical(double deltaX);

    protected abstract void nudgeHorizontal(double deltaX);
    
    protected void nudgeUp(double deltaX) {
        nudgeVertical(deltaX);
    }
    
    protected void nudgeRight(double deltaX) {
        nudgeHorizontal(deltaX);
    }

    @Override
    public void run() {
        GraphicsThreads.checkGraphicsThread(true);
        try {
            super.run();
            switch(this.keyStroke.getKeyCode()) {
                    case KeyEvent.VK_UP:
                    case KeyEvent.VK_KP_UP:
                    case KeyEvent.VK_W: {
                        // Up and right go through overridable hooks, while down and left call the
                        // base nudges directly; the delta sign already carries the direction.
                        nudgeUp(this.deltaPoints[1].getY() - this.deltaPoints[0].getY());
                        break;
                    }
                    case KeyEvent.VK_DOWN:
                    case KeyEvent.VK_KP_DOWN:
                    case KeyEvent.VK_S: {
                        nudgeVertical(this.deltaPoints[1].getY() - this.deltaPoints[0].getY());
                        break;
                    }
                    case KeyEvent.VK_LEFT:
                    case KeyEvent.VK_KP_LEFT:
                    case KeyEvent.VK_A: {
                        nudgeHorizontal(this.deltaPoints[1].getX() - this.deltaPoints[0].getX());
                        break;
                    }
                    case KeyEvent.VK_RIGHT:
                    case KeyEvent.VK_KP_RIGHT:
                    case KeyEvent.VK_D: {
                        nudgeRight(this.deltaPoints[1].getX() - this.deltaPoints[0].getX());
                        break;
                    }
                    default:
                        throw new IllegalStateException();
            }
            // Recorded only after a successful nudge, so a throwing nudge does not count toward
            // wasRecentlyNudged.
            lastNudgeTimes.put(nudgeKey(), System.currentTimeMillis());
        } finally {
            KeyStrokeSuppressor.unsuppressKeyStroke(keyStroke);
        }
    }

    protected final KeyStroke getKeyStroke() {
        assert keyStroke != null;
        return keyStroke;
    }
    
    /**
     * Signals that the keystroke that spawned this action was fired within a threshold
     * value of the supplied chart and key stroke.   
     * 
     * @return true if the same chart, key code and command class were nudged
     * within the last 750 milliseconds
     */
    protected final boolean wasRecentlyNudged() {
        Long val = (Long) lastNudgeTimes.get(nudgeKey());
        boolean res = false;
        if(val == null) {
            res = false;
        } else {
            // The 750 millisecond window is inclusive.
            res = System.currentTimeMillis() - val <= 750.0;
        }
        return res;
    }

    private String nudgeKey() {
        // The key concatenates digits without a separator, so different hash and key code pairs
        // can produce the same string.
        return Integer.toString(this.chart.hashCode()) + Integer.toString(this.keyStroke.getKeyCode())
                 + this.getClass().getName();       
    }

    /**
     * Factory for {@link KeyNudge} instances based on individual keystrokes. 
     */
    public static interface Factory {
        KeyNudge create(GraphViewBase chart, KeyStroke keyStroke); 
    }

    /**
     * Helper to configure key bindings and actions for a graph canvas. The
     * factory parameter is optional.  If left out, the bindings are created to
     * suppress further processing of the keystrokes.
     * 
     * @param chart context
     * @param ref graph canvas on which to apply the actions
     * @param factory for generating new commands in response to key presses
     */
    public final static 
        void install(final GraphViewBase chart, SpectrumView ref, final Factory factory) {
        if(chart == null || ref == null) {
            throw new IllegalArgumentException();
        }
        ActionMap canvasActions = ref.getActionMap();
        InputMap canvasInput = ref.getInputMap(JComponent.WHEN_FOCUSED);
        for(int i = 0; i < keyBindings.length; i++) {
            String keyStr = keyBindings[i];
            KeyStroke keyStroke = KeyStroke.getKeyStroke(keyStr);
            if(keyStroke == null) {
                throw new IllegalStateException("couldn't build key: " + keyStr);
            }
            AbstractAction action = null;
            // Without a factory the keystroke is bound to a null action, so the binding exists but
            // does nothing.
            if(factory != null) {
                action = new AbstractAction() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Skipped while a text component owns focus, so arrow and letter keys keep
                        // editing text.
                        if(KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner()
                                instanceof JTextComponent) {
                            return;
                        }
                        KeyNudge cmd = factory.create(chart, keyStroke);
                        chart.submit(cmd, false);
                    }
                };
            }
            // The binding string doubles as the action key, linking the input map and action map
            // entries.
            canvasInput.put(keyStroke, keyStr);
            canvasActions.put(keyStr, action);
        }
    }
}
