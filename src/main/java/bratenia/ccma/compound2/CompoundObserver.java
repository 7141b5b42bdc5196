package bratenia.ccma.compound2;

import bratenia.ccma.cluster.PeakCompoundListener;
import bratenia.ccma.model.compound.CompoundListener;

/**
 * CompoundObserver is a listener for both peak compounds and region compounds.
 */
public interface CompoundObserver extends PeakCompoundListener, CompoundListener {

}
