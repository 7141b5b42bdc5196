package bratenia.ccma.a.c.window;

import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.swing.DelegatingAction;

/**
 * Represents a component managed by another component. This arranges the component to be
 *   notified when manager state changes, and to be updated accordingly.
 */
public abstract class ManagedComponent extends DelegatingAction implements StateListener {
	
	// ----------------------------------------------------------------------
	// fields
	// ----------------------------------------------------------------------
	
	/** reference to enclosing manager */
	private final InputController manager;
	
	// ----------------------------------------------------------------------
	// constructor
	// ----------------------------------------------------------------------
	
	/**
	 * Constructor
	 * @param controller
	 * @param statesOfInterest
	 * @throws {@link IllegalArgumentException} if the controller has no manager, or if no states of interest are given
	 */
	public ManagedComponent(FrameController controller, String... statesOfInterest) {
		// getInputController is read before the checks below because super(controller) has to be
		// the first statement.
		super(controller);
		this.manager = controller.getInputController();
		
		// confirm parameters
		if (this.manager == null) {
			throw new IllegalArgumentException();
		} else if ((statesOfInterest == null) || (statesOfInterest.length == 0)) {
			throw new IllegalArgumentException();
		}
		
		// attach to manager for all states of interest
		for (String state : statesOfInterest) {
			// The same listener is registered once per state; detach removes it from the manager
			// entirely, whatever states it was added for.
			this.manager.addPropertyListener(this, state);
		}
	}
	

	// -------------------------------------------------------------------------
	//  handling methods
	// -------------------------------------------------------------------------

	/**
	 * Detaches from the enclosing manager
	 */
	public void detach() {
		this.manager.removeListener(this);
	}
	
	
	/**
	 * Invoked when state changes; passes through to the overrideable {@link #attachTo(InputController, String)} method.
	 * @see bratenia.ccma.state.StateListener#onStateChanged(ObservableState, String)
	 */
	@Override
	public void onStateChanged(ObservableState source, String group) {
		// The change source is ignored; the update always goes to the manager this component was
		// built with.
		this.attachTo(this.manager, group);
	}
	
	
	/**
	 * Attaches this button to {@link #manager}, if it manages it
	 * @param manager
	 * @param state
	 */
	protected abstract void attachTo(InputController manager, String state);
}
