package bratenia.ccma.graph.view;

/**
 * Receives paint timings from AbstractGraphPanel, called on the graphics thread.
 */
public interface AnimationListener {
    /**
     * Notification of the time taken to paint a frame.
     *
     * @param animationTime
     *        time in milliseconds to paint a frame.
     */
    public void onFrame(long animationTime);
}
