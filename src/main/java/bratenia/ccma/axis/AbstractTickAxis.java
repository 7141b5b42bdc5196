/*
 * Base for spectrum-axis tools that pick a tick spacing from a range and a tick budget, then list
 * tick values on a grid through an anchor. A GraphSettings model is required at construction, and
 * an enabled flag hides the axis when false. Registered ChangeListeners are told of state changes
 * through fireStateChanged.
 */
package bratenia.ccma.axis;

import bratenia.ccma.a.b.format.SignificantDigitsFormat;
import bratenia.ccma.canvas.interaction.GraphPanel;
import bratenia.ccma.canvas.interaction.MouseTool;
import bratenia.ccma.graph.view.GraphSettings;
import bratenia.ccma.graph.view.SpectrumView;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.awt.Font;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class AbstractTickAxis extends MouseTool {
	
	protected static final Font font = GraphPanel.DEFAULT_FONT;
	
	@SuppressWarnings ("all")
	private final GraphSettings model;
	
	private boolean enabled = true;
	
	private Set listeners = Sets.newHashSet();
	
	
	
	public AbstractTickAxis( SpectrumView parent, GraphSettings drawSettings ) {
		super( parent );
		
		if( drawSettings == null )
			throw new IllegalArgumentException();
		model = drawSettings;
	}
	
	
	
	@Override
	public Shape getShape() {
		return EMPTY_BOUNDS;
	}
	
	
	protected SpectrumView getPlot() {
		return (SpectrumView) getFrame();
	}
	
	
	protected GraphSettings getModel() {
		return model;
	}
	
	
	protected abstract SignificantDigitsFormat getAxis();
	
	
	/**
	 * Starts from the power of ten at or above range/maxTicks, then adjusts by tick count.
	 * Example: range 3, maxTicks 10 gives spacing 1 and 3 ticks, at most half of 10, so it returns
	 * 0.5.
	 */
	protected double niceTickSpacing( double range, int maxTicks ) {
		// find the magnitude of the minimum tick spacing
		double tickSpacing = Math.pow( 10, (int) Math.ceil( Math.log( range / maxTicks ) / Math.log( 10 ) ) );
		// determine what units we're working with
		double nTicks = range / tickSpacing;
		int halfMaxTicks = (int) Math.floor( (double) maxTicks / 2.0 );
		// If there's a lot of white space, divide the spacing to show more detailed ticks
		if( nTicks <= 2.0 )
			tickSpacing /= 5.0;
		else if( nTicks <= halfMaxTicks )
			tickSpacing /= 2.0;
		else if( nTicks > maxTicks )
			tickSpacing *= 10.0;
		return tickSpacing;
	}
	
	
	/**
	 * Ticks lie on anchor + k*tickSpacing within [rangeStart, rangeEnd]. Ticks at or below the
	 * anchor come first in descending order, then higher ones ascending. Example: range 2 to 7,
	 * anchor 0, spacing 2 gives 2, 4, 6.
	 */
	protected List tickValues( double rangeStart, double rangeEnd, double anchor, double tickSpacing ) {
		// A zero or negative spacing would keep the loops below from ever ending.
		if( tickSpacing <= 0 )
			throw new IllegalArgumentException( "bad tickspacing: " + tickSpacing );
		
		ArrayList ticks = Lists.newArrayList();
		double value;
		
		// An anchor above the range jumps to the first grid point at or below rangeEnd.
		if( rangeEnd < anchor )
			value = anchor - ( Math.ceil( ( anchor - rangeEnd ) / tickSpacing ) * tickSpacing );
		else
			value = anchor;
		// add lower ticks
		while( value >= rangeStart ) {
			ticks.add( value );
			value -= tickSpacing;
		}
		
		if( rangeStart > anchor )
			value = anchor + ( Math.ceil( ( rangeStart - anchor ) / tickSpacing ) * tickSpacing );
		else
			value = anchor + tickSpacing;
		// add upper ticks
		while( value <= rangeEnd ) {
			ticks.add( value );
			value += tickSpacing;
		}
		return ticks;
	}
	
	
	public boolean isEnabled() {
		return enabled;
	}
	
	
	/**
	 * Visible only if enabled
	 */
	@Override
	public boolean isVisible() {
		return super.isVisible() &&
		       isEnabled();
	}
	
	
	public void addChangeListener( ChangeListener l ) {
		if( l != null ) listeners.add( l );
	}
	
	
	public void removeChangeListener( ChangeListener l ) {
		if( l != null ) listeners.remove( l );
	}
	
	
	protected void fireStateChanged() {
		// Listeners sit in a hash set, so they are called in no set order, each with its own
		// event.
		for( Object x : listeners ) {
			ChangeListener l = (ChangeListener) x;
			l.stateChanged( new ChangeEvent( this ) );
		}
	}
	
}
