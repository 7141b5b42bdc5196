package bratenia.ccma.ui;

/**
 * Interface for receiving notifications when a monitored component is hovered.
 *
 */public interface HoverListener {

	/**
	 * Subclasses implement this method to react to the start of the component hover state.
	 */
	public void onEnter();

	/**
	 * Subclasses implement this method to react to the end of the component hover state, which happens when the
	 * cursor leaves the component, the component is no longer visible, or the mouse events come from another window.
	 */
	public void onExit();

}
