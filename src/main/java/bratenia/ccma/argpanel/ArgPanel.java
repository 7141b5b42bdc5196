package bratenia.ccma.argpanel;

import bratenia.ccma.search.criteria.TypedValue;
import bratenia.ccma.field.range.StringField;

import com.google.common.collect.Sets;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This is the base class for the various ArgPanels, each of which supports a
 * particular Operation type or types. Instances are created by
 * ArgPanelFactory.
 */
abstract class ArgPanel
extends JPanel
{
    /**
     * Holds ChangeListener instances only; addChangeListener skips null, and the set ignores a
     * listener that is already registered, so each one is notified once per event.
     */
    private final Set listeners = Sets.newHashSet();
    private static final int preferredWidth;
    
    static
    {
        // Preferred width is 36 M's wide.
        JTextField tf = new StringField();
        // Computed once per class load from a fresh StringField's font, so every ArgPanel shares
        // the same width regardless of its own font.
        preferredWidth = 36 * tf.getFontMetrics(tf.getFont()).charWidth('M');
    }

    protected ArgPanel()
    {
        
    }

    @Override
    public Dimension getPreferredSize()
    {
        // Override the default preferred size, to set a fixed
        // width but otherwise keep the height as designed.
        Dimension pref = super.getPreferredSize();
        // Only the width is replaced; the height still comes from the layout, so panels line up in
        // width whatever their contents.
        pref.width = preferredWidth;
        return pref;
    }

    /** 
     * Overriding to propagate to components.
     */
    @Override
    public void setEnabled(boolean val)
    {
        // Only direct children are changed; components nested deeper inside a child depend on that
        // child passing the state on.
        Component[] comps = getComponents();
        for(Component c: comps) {
            c.setEnabled(val);
        }
        super.setEnabled(val);
    }

    /** Removes all registered change listeners. Subclasses override
     * this to also detach the listeners they installed on their fields.
     */
    void clearListeners()
    {
        listeners.clear();
    }

    abstract TypedValue getValue();
    
    /**
     * @return null if the field's input is acceptable, otherwise the
     * field's status text.
     */
    abstract String getDisplayString();

    /**
     * Sets the panel's editor to the given value.
     */
    abstract void setValue(Object val);

    final void addChangeListener(ChangeListener listener)
    {
        if(listener != null) {
            listeners.add(listener);
        }
    }

    final void removeChangeListener(ChangeListener listener)
    {
        if(listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Notifies all registered change listeners.
     */
    protected final void fireStateChanged(ChangeEvent e)
    {
        // Iteration order is the hash set's order, so listeners must not rely on being called in
        // registration order.
        for(Iterator it = listeners.iterator(); it.hasNext();) {
            ChangeListener listener = (ChangeListener)it.next();
            listener.stateChanged(e);
        }
    }
}
