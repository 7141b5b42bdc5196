package bratenia.ccma.a.b.i.quickfilter;

/**
 * A <code>FilterChangeListener</code> can be used to receive notifications when a <code>QuickFilterField</code>'s filter
 * state has changed.
 * 
 */
public interface FilterChangeListener {

    /**
     * Called after the field's filter changes by text, including a change to or from null.
     */
    void onChange();
}
