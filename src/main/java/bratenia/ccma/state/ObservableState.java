package bratenia.ccma.state;

import bratenia.util.command.GraphicsThreads;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * Base class for all observable states.
 *
 * Creates public methods to manage state listeners and member variables to
 * hold those listeners. Does not allow the same listener to be registered
 * twice.
 */
public abstract class ObservableState
{
    /**
     * Per-property listeners are keyed by the exact property string, so lower and upper case names
     * are different keys.
     */
    private Map<String, List<StateListener>> listenersByProperty = Maps.newHashMap();
    private List<StateListener> listeners = Lists.newLinkedList();

    /**
     * Set by dispose(). notifyListeners refuses to run afterwards, and finalize uses it to report
     * a missing dispose.
     */
    private boolean disposed = false;

    /*
     * Reports on the graphics thread when a state was never disposed.
     */
    @Override
    protected void finalize() throws Throwable
    {
       // The exception is thrown on the graphics thread rather than here, because an exception
       // thrown from finalize would be discarded.
       if (!disposed)
           GraphicsThreads.invokeLater(new Runnable(){public void run()
                   {
                       throw new RuntimeException("Forgot to call dispose for " + ObservableState.this.getClass().getSimpleName());
                   }});
       super.finalize(); //not necessary if extending Object.

    }

    /**
     * Users are required to call this method to release resources and unregister listeners.
     * The listeners are cleared on the graphics thread.
     */
    public void dispose()
    {
        // If this is not the graphics thread, the clearing is handed off to it, so the listeners
        // may still be registered when dispose returns.
        runOnUiThread(new Runnable() { @Override public void run()
        {
            listenersByProperty.clear();
            listeners.clear();
        }});
        disposed = true;
    }

    /**
     * Adds a listener that is notified of changes to any property.
     *
     * @param listener
     * Listener of this state; null is ignored.
     */
    public final synchronized void addListener(StateListener listener)
    {
        // Keeps each listener registered at most once, so it is notified only once per change.
        if (listener != null && !listeners.contains(listener))
            listeners.add(listener);
    }

    /**
     * Adds a listener for changes to a specific property of this component. When a change of that property is
     * broadcast the listener receives the broadcast, otherwise it is not notified. It is acceptable to not
     * call notifyListeners() when a property change occurs that doesn't require an update. The best
     * practice is to only call notifyListeners when property values change, rather than just on <code>set</code> calls.
     *
     * @param listener the listener to notify.
     * @param property the property to watch, in lower case.
     * @throws IllegalArgumentException if property name is null; use {@link #addListener(StateListener)} for that case.
     */
    public final synchronized void addPropertyListener(StateListener listener, String property)
    {
        if (property == null)
            throw new IllegalArgumentException("Use universal state listener.");

        if (listener != null)
        {
            List<StateListener> list = listenersByProperty.get(property);
            if (list == null)
            {
                list = Lists.newLinkedList();
                listenersByProperty.put(property, list);
            }

            // Each listener appears at most once per property, but the same listener may also be
            // registered as a universal listener and then receives the broadcast twice.
            if (!list.contains(listener))
                list.add(listener);
        }
    }

    /**
     * Removes the given listener from this state
     *
     * @param listener
     *      listener to remove
     */
    public final synchronized void removeListener(StateListener listener)
    {
        if (listener != null)
        {
            // Removes the listener from every property list. Empty lists stay in the map.
            for (String property : listenersByProperty.keySet())
            {
                List<StateListener> list = listenersByProperty.get(property);
                list.remove(listener);
                assert !list.contains(listener);
            }
            listeners.remove(listener);
            assert !listeners.contains(listener);
        }
    }

    /**
     * Notifies the listeners. The <code>property</code> argument is passed on to
     * all the listeners. Universal listeners are invoked first, followed by the listeners
     * registered with addPropertyListener for this property.
     *
     * @param property property changes, in lower case.
     * @throws IllegalStateException if this state was disposed.
     */
    protected final synchronized void notifyListeners(final String property)
    {
        // Listeners are only notified on the graphics thread.
        GraphicsThreads.checkGraphicsThread(true);
        if (disposed)
            throw new IllegalStateException("Can't keep using a disposed state");

        // Indexed loops read the size on every pass, so a listener added to the end during a
        // callback is also notified in this round.
        for (int i = 0; i < listeners.size(); i++)
            listeners.get(i).onStateChanged(this, property);

        List<StateListener> list = listenersByProperty.get(property);
        if (list != null)
        {
            for (int i = 0; i < list.size(); i++)
                list.get(i).onStateChanged(this, property);
        }
    }

    /**
     * <p><b>Shared:</b> Run the given runnable on the graphics thread. Throws an IllegalArgumentException
     * if the runnable is also a thread. Runs it directly when already on the graphics thread.
     * </p>
     * @param r The runnable to run.
     */
    protected final static void runOnUiThread(Runnable r)
    {
        // A Thread passed here would run inline or be queued as a task, never started, which is
        // why it is rejected.
        if (r instanceof Thread)
            throw new IllegalArgumentException();

        if (GraphicsThreads.isGraphicsThread())
            r.run();
        else
            GraphicsThreads.runOnGraphicsThread(r);
    }
}
