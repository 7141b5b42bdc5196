package bratenia.ccma.j.jmodifier.command;

import bratenia.ccma.spin.ValidatedSpinModel;
import bratenia.ccma.j.coupling.IndexPair;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import com.google.common.collect.Lists;

import java.util.LinkedList;
import java.util.List;

/**
 * Base class for the commands that add or edit j modifiers.
 * <p/>A state is an object array starting with an add flag and a split flag,
 * followed by the spin index and the split or coupling data.
 */

abstract class JModifierCommand
	extends SimpleCommand {

	public JModifierCommand(boolean isUndoable, boolean isWrappable) {
		super(isUndoable,isWrappable);
	}

	/**
	 * Layout: add flag true, split flag true, then i, m, k, factor (Integer) and value (Double);
	 * applyState unboxes each slot with exactly these types.
	 */
	protected static final Object stateWithSplit(int i,int m,int k,int factor,double value) {
		final Object[] state = new Object[7];
		state[0] = true;
		state[1] = true;
		state[2] = i;
		state[3] = m;
		state[4] = k;
		state[5] = factor;
		state[6] = value;
		return state;
		}

	/**
	 * Layout: add flag true, split flag false, then i, the pair and the coupling value as a
	 * Double; applying it adds that coupling.
	 */
	protected static final Object stateWithMoveAndFactor(int i,IndexPair jPair,double factor) {
		final Object[] state = new Object[5];
		state[0] = true;
		state[1] = false;
		state[2] = i;
		state[3] = jPair;
		state[4] = factor;
		return state;
		}

	/**
	 * Removal of split k of definition m on spin i; applyState reads the factor and value first so
	 * its inverse can reinsert the split.
	 */
	protected static final Object stateWithPair(int i,int m,int k) {
		final Object[] state = new Object[5];
		state[0] = false;
		state[1] = true;
		state[2] = i;
		state[3] = m;
		state[4] = k;
		return state;
		}

	/**
	 * Removal of the coupling for the pair on spin i; the inverse carries the value read just
	 * before removal.
	 */
	protected static final Object stateWithMove(int i,IndexPair jPair) {
		final Object[] state = new Object[4];
		state[0] = false;
		state[1] = false;
		state[2] = i;
		state[3] = jPair;
		return state;
		}

	/** Apply a single state to given model and return its inverse.
	 * <br/>This method runs only on the Graphics Thread (EDT).
	 * @param model  the model to apply state to
	 * @param state  the state to apply
	 * @return the inverse of given state
	 */
	protected final Object applyState(ValidatedSpinModel model,Object state) {
		// Both the model change and the reads feeding the inverse must happen on the graphics
		// thread.
		GraphicsThreads.checkGraphicsThread(true);
		if (model==null || !(state instanceof Object[])) {
			throw new IllegalArgumentException();
			}
		// Slot 0 selects add or remove and slot 1 selects split or coupling; a wrongly typed slot
		// fails with a ClassCastException.
		final Object[] crate = (Object[])state;
		final boolean selected = (Boolean)crate[0];
		final boolean isSplit = (Boolean)crate[1];
		final Object inverse;
		if (selected) {
			if (isSplit) {
				final int i = (int)(Integer)crate[2];
				final int m = (int)(Integer)crate[3];
				final int k = (int)(Integer)crate[4];
				final int factor = (int)(Integer)crate[5];
				final double value = (double)(Double)crate[6];
				model.addSplit(i,m,k ,factor,value);
				inverse = stateWithPair(i,m,k);
				}
			else {
				final int i = (int)(Integer)crate[2];
				final IndexPair jPair = (IndexPair)crate[3];
				final double factor = (double)(Double)crate[4];
				model.addCoupling(i, jPair.getLow(),jPair.getHigh(),factor);
				inverse = stateWithMove(i,jPair);
				}
			}
		else {
			if (isSplit) {
				final int i = (int)(Integer)crate[2];
				final int m = (int)(Integer)crate[3];
				final int k = (int)(Integer)crate[4];
				// Factor and value must be read before removeSplit, because afterwards the split
				// no longer exists to be queried.
				final int factor = model.getSplitFactor(i,m,k);
				final double value = model.getSplitJValueHz(i,m,k);
				model.removeSplit(i,m,k);
				inverse = stateWithSplit(i,m,k,factor,value);
				
				}
			else {
				final int i = (int)(Integer)crate[2];
				final IndexPair jPair = (IndexPair)crate[3];
				// Read before removal so the inverse can add the coupling back with the same
				// value.
				final double factor = model.getCoupling(i,jPair.getLow(),jPair.getHigh());
				model.removeCoupling(i, jPair.getLow(),jPair.getHigh());
				inverse = stateWithMoveAndFactor(i,jPair,factor);
				}
			}
		return inverse;
		}

	/** Apply a list of changes to a model.
	 * @param model  the model to apply inverse to
	 * @param list   the list of states to apply
	 * @return the inverse of given revision, which restores
	 * the model to its previous state when applied with this method.
	 */
	protected final List applyStates(ValidatedSpinModel model,List list) {
		// An empty list is rejected, so callers must skip applying when there is nothing to do.
		if (list==null || list.isEmpty()) {
			throw new IllegalArgumentException();
			}
		// Prepending yields the inverses in reverse order, so a remove-then-insert list undoes as
		// remove-then-insert of the originals.
		final LinkedList inverseList = Lists.newLinkedList();
		for (Object state : list) {
			// note how 'addFirst' reverses the order
			inverseList.addFirst(applyState(model,state));
			}
		return inverseList;
		}

	}
