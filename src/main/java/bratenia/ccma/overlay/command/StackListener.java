package bratenia.ccma.overlay.command;

/**
 * A listener interface for receiving information about changes to a {@link StackModel stack model}.
 * 
 * <p>
 * To monitor changes made through the {@link StackSliderTool stack slider}, register an object
 * implementing this interface with the {@link StackModel stack model}. This will inform the caller
 * when the total is changed and whenever one of the sub-totals changes.
 */
public interface StackListener
    {
    /**
     * Called when the total has been changed.
     * 
     * @param total the new total in data points
     */
    void onTotalChanged(double total);

    /**
     * Called when the value associated with a given key changes.
     * 
     * @param key the key associated with the entry that has changed
     * @param value the new value associated with the given key
     */
    void onValueChanged(int key, double value);
    }
