/*
 * A Ratio that reports progress to Swing change listeners. It posts notices to the graphics thread
 * only when the value has moved at least one thousandth from the last notified value.
 */
package bratenia.ccma.delaydialog;

import bratenia.util.command.GraphicsThreads;
import bratenia.util.ratio.SimpleRatio;

import com.google.common.collect.Sets;

import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ObservableProgress extends SimpleRatio
{
	private final Set listeners = Sets.newHashSet();
	private double value2 = 0D;

	// Thread-safe and synchronized observable setValue
	@Override
	public synchronized void setValue( double value )
	{
		// value2 holds the last notified value. From 0.5, setting 0.5004 stores the value without
		// firing (diff 0.4), but a later 0.5011 gives diff 1.1 and fires.
		double diff = Math.abs( value2 - value ) * 1000.0;
		super.setValue( value );
		if ( diff >= 1 ) {
			value2 = value;
			fireStateChanged();
		}
	}

	void addChangeListener( ChangeListener listener )
	{
		synchronized (listeners) {
			if ( listener != null ) {
				listeners.add( listener );
			}
		}
	}

	void removeChangeListener( ChangeListener listener )
	{
		synchronized (listeners) {
			if ( listener != null ) {
				listeners.remove( listener );
			}
		}
	}

	private void fireStateChanged()
	{
		final ChangeEvent event = new ChangeEvent( this );
		// listeners are notified later on the graphics thread
		GraphicsThreads.invokeLater( new Runnable() {
			@Override
			public void run()
			{
				synchronized (listeners) {
					// Iterating over a copy lets a listener change the set during its callback.
					for ( ChangeListener listener : Sets.newHashSet( (Set<ChangeListener>) listeners ) ) {
						listener.stateChanged( event );
					}
				}
			}
		} );
	}
}
