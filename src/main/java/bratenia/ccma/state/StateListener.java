package bratenia.ccma.state;

/**
 * Listener of an {@link ObservableState}.
 */
public interface StateListener
{
    /**
     * property is the name that was passed to notifyListeners.
     */
    void onStateChanged(ObservableState invoker, String property);
}
