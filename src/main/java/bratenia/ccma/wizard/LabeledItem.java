package bratenia.ccma.wizard;

import bratenia.ccma.state.ObservableState;

/**
 * A state object with a label that can be used to represent the state.
 */
public abstract class LabeledItem extends ObservableState {

	/**
	 * @return the displayable label for this item
	 */
	public abstract String getLabel();

}
