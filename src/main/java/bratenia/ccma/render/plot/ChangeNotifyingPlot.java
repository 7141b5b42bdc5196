/*
 * Adds Swing change notification to the spectrum plot. Listeners are kept in a hash set that is
 * guarded by locking on the set itself. fireChangeListener builds one ChangeEvent and hands it to
 * each listener. dispose empties the set before the inherited teardown runs.
 */
package bratenia.ccma.render.plot;

import bratenia.ccma.graph.view.GraphViewBase;
import bratenia.util.command.GraphicsThreads;

import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class ChangeNotifyingPlot extends AbstractSpectrumPlot {

	//--------------------------------- FIELDS -------------------------------------------

	private final Set listeners = Sets.newHashSet();

	//--------------------------------- CONSTRUCTORS -------------------------------------

	protected ChangeNotifyingPlot(final GraphViewBase model) {
		super(model);
	}//end ChangeNotifyingPlot()

	//--------------------------------- INHERITED METHODS --------------------------------

	@Override
	public void dispose() {
		// The set is cleared before the inherited dispose, so no change listener stays attached
		// once the plot is torn down.
		listeners.clear();
		super.dispose();
	}//end dispose()

	//--------------------------------- PUBLIC METHODS -----------------------------------

	public void addChangeListener(final ChangeListener listener) {
		// A null listener is ignored. Because the set is a hash set, adding the same listener
		// twice keeps a single entry, so that listener is notified once per fire.
		if (listener != null) {
			synchronized (listeners) {
				listeners.add(listener);
			}//end sync
		}//end if
	}//end addChangeListener()

	public void removeChangeListener(final ChangeListener listener) {
		if (listener != null) {
			synchronized (listeners) {
				listeners.remove(listener);
			}//end sync
		}//end if
	}//end removeChangeListener()

	//--------------------------------- PROTECTED METHODS --------------------------------

	protected void fireChangeListener() {
		// The graphics-thread check comes before any listener runs. The event is created once and
		// shared, with this plot as its source.
		GraphicsThreads.checkGraphicsThread(true);
		ChangeEvent event = new ChangeEvent(this);
		// Listeners are called while the set's lock is held, so an add or remove from another
		// thread waits until delivery has finished.
		synchronized (listeners) {
			for (Iterator i = listeners.iterator(); i.hasNext();) {
				ChangeListener listener = (ChangeListener) i.next();
				listener.stateChanged(event);
			}//end for
		}//end sync
	}//end fireChangeListener()

}//end ChangeNotifyingPlot
