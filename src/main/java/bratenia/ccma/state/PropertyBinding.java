package bratenia.ccma.state;

/**
 * A property binding listens to a {@link ObservableState} for changes to specific
 * properties.
 */
public abstract class PropertyBinding
{
    private final ObservableState state;
    private final StateListener listener;

    /**
     * Creates a binding to the given state.
     * @param state state to bind to.
     */
    public PropertyBinding(ObservableState state)
    {
        // A null state would only fail later, in unbind or watchProperty, so it is rejected here.
        if (state == null)
            throw new IllegalArgumentException();

        this.state = state;
        this.listener = new StateListener()
        {
            @Override
            public void onStateChanged(ObservableState invoker, String property)
            {
                // The result is only checked when assertions are enabled; otherwise a property
                // that is not handled is ignored silently.
                boolean isHandled = handleProperty(property);
                assert isHandled : "Did not handle property " + property;
            }
        };
    }

    /**
     * Unbinds from the state.
     */
    public void unbind()
    {
        // Removes the listener from every watched property at once.
        state.removeListener(listener);
    }

    /**
     * Starts watching the given property of the state; null is ignored.
     * @param property property to watch.
     */
    protected void watchProperty(String property)
    {
        if (property != null)
            state.addPropertyListener(listener, property);
    }

    /**
     * Handles a state property.
     * @param property property in lower case.
     * @return true if the property was handled.
     */
    protected abstract boolean handleProperty(String property);
}
