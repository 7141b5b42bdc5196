/*
 * Zoomable spectrum panel that adds an x-axis and a y-axis ruler layer, holds the selected region
 * in points, and forwards zoom, animation, selection and size events to its GraphViewListeners.
 * Graph settings drive it: changes to user input or the loaded spectrum update the enabled state,
 * and spectrum or frequency-data changes rerun recomputeBounds. The rulers' visible sizes become
 * the bottom and right margins, and any change to plot size, margins or base bounds is reported
 * through fireResized.
 */
package bratenia.ccma.graph.view;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.axis.XAxisRuler;
import bratenia.ccma.axis.YAxisRuler;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.graph.zoom.ViewBox;
import bratenia.ccma.graph.zoom.ZoomableGraph;
import bratenia.ccma.spectrum.AcquisitionSettings;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.util.range.DoubleRange;

import com.google.common.collect.Lists;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.List;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SpectrumView extends ZoomableGraph
{
	// Selected range, stored in PTS units
	private DoubleRange selection = null;
	
	private final XAxisRuler cursorLayer;
	private final YAxisRuler peakLayer;
	
	/**
	 * Listeners are called in insertion order, and adding the same one twice keeps both entries.
	 */
	private final List<GraphViewListener> viewListeners = Lists.newLinkedList();
	
	private StateListener userInputListener;
	private AcquisitionSettings.Listener freqDataListener;
	private ChangeListener layerChangeListener;
	
	public SpectrumView(GraphViewBase g)
	{
		super(g);
		
		GraphSettings gs = getGraphView().getSettings();
		
		// The rulers exist before registerListeners, which attaches the layer change listener to
		// them.
		cursorLayer = new XAxisRuler(this, gs);
		addLayer(cursorLayer);
		
		peakLayer = new YAxisRuler(this, gs);
		addLayer(peakLayer);
		
		registerListeners();
		
		setForeground(Prefs.getColor("platform.graphs.color.foreground"));
		setBackground(Prefs.getColor("platform.graphs.color.background"));
		
		// Focus stays on the view while a zoom animation runs or user input is disabled; verify
		// always accepts.
		setInputVerifier(new InputVerifier() {
			@Override
			public boolean shouldYieldFocus(JComponent input) {
				return !getZoomController().isAnimating() && gs.isUserInputEnabled();
			}
			
			@Override
			public boolean verify(JComponent input) {
				return true;
			}
		});
		
		// The spectrum branch is run once by hand so bounds and enabled state match the current
		// settings right after construction.
		userInputListener.onStateChanged(null, "spctrum");
	}
	
	@Override
	public void dispose()
	{
		unregisterListeners();
		
		viewListeners.clear();
		
		cursorLayer.dispose();
		peakLayer.dispose();
		
		selection = null;
		
		super.dispose();
	}
	
	private void registerListeners()
	{
		unregisterListeners();
		
		final GraphSettings gs = getGraphView().getSettings();
		
		userInputListener = new StateListener() {
			
			@Override
			public void onStateChanged(ObservableState source, String key)
			{
				// The view is enabled only when input is allowed and a spectrum is loaded.
				if (key.equals("user_input"))
				{
					boolean isEnabled = gs.isUserInputEnabled();
					boolean spectrumExists = gs.getSpectrum() != null;
					
					setEnabled(isEnabled && spectrumExists);
				}
				else if (key.equals("spctrum"))
				{
					// A new spectrum recomputes the data bounds before the enabled state is
					// updated.
					recomputeBounds();
					
					boolean spectrumExists = gs.getSpectrum() != null;
					boolean isEnabled = gs.isUserInputEnabled();
					
					setEnabled(isEnabled && spectrumExists);
				}
			}
		};
		
		gs.addPropertyListener(userInputListener, "user_input");
		gs.addPropertyListener(userInputListener, "spctrum");
		
		freqDataListener = new AcquisitionSettings.Listener() {
			
			@Override
			public void onSettingChanged(AcquisitionSettings source, String prop)
			{
				if ("freqdata".equals(prop)) recomputeBounds();
			}
			
		};
		
		gs.getListenerRegistry().addListener(freqDataListener, "freqdata");

		layerChangeListener = new ChangeListener() {
			
			@Override
			public void stateChanged(ChangeEvent e)
			{
				int y = 0;
				if (cursorLayer != null) y = (int) cursorLayer.getVisibleBounds().getHeight();
				
				int x = 0;
				if (peakLayer != null) x = (int) peakLayer.getVisibleBounds().getWidth();
				
				// Bottom margin takes the x-ruler height and right margin the y-ruler width; -1
				// leaves top and left unchanged.
				setMargins(-1, -1, y, x);
			}
		};
		
		cursorLayer.addChangeListener(layerChangeListener);
		peakLayer.addChangeListener(layerChangeListener);
	}
	
	private void unregisterListeners()
	{
		GraphSettings gs = getGraphView().getSettings();
		gs.removeListener(userInputListener);
		gs.getListenerRegistry().removeListener(freqDataListener, null);
		
		cursorLayer.removeChangeListener(layerChangeListener);
		peakLayer.removeChangeListener(layerChangeListener);
	}
	
	public DoubleRange toPixelRange(FrequencyUnit targetUnit)
	{
		// A null unit is rejected even when there is no selection.
		if (targetUnit == null) throw new IllegalArgumentException();
		
		GraphSettings gs = getGraphView().getSettings();
		FourierSpectrum curr = gs.getSpectrum();
		
		// Null with no selection or no loaded spectrum, which GraphActionBinder uses to disable
		// the selection actions.
		if (selection == null || curr == null) return null;
		
		// The selection is stored in points; convert it to the requested unit
		double selectionMin = selection.getLower();
		double selectionMax = selection.getUpper();
		
		selectionMin = curr.convertScale(FrequencyUnit.PTS, targetUnit, selectionMin);
		selectionMax = curr.convertScale(FrequencyUnit.PTS, targetUnit, selectionMax);
		
		return new DoubleRange(selectionMin, selectionMax);
	}
	
	public void setSelection(DoubleRange pixelRange, FrequencyUnit units)
	{
		// A null range clears the selection, firing an event only if one existed.
		if (pixelRange == null)
		{
			if (selection != null)
			{
				selection = null;
				
				fireSelectionChanged();
			}
			
			return;
		}
		
		if (units == null) throw new IllegalArgumentException();
		
		GraphSettings gs = getGraphView().getSettings();
		FourierSpectrum curr = gs.getSpectrum();
		assert curr != null;
		
		double selectionMin = pixelRange.getLower();
		double selectionMax = pixelRange.getUpper();
		
		selectionMin = curr.convertScale(units, FrequencyUnit.PTS, selectionMin);
		selectionMax = curr.convertScale(units, FrequencyUnit.PTS, selectionMax);
		
		// The converted range is clipped to the horizontal extent of the base bounds, in points.
		Rectangle2D dataBounds = getBaseBounds();
		
		DoubleRange bounds = new DoubleRange(dataBounds.getX(), dataBounds.getX() + dataBounds.getWidth());
		DoubleRange newSelection = (new DoubleRange(selectionMin, selectionMax)).intersectWith(bounds);
		
		// No event fires when the intersection is null or both ends are within 1e-9 of the current
		// selection.
		if (newSelection == null || newSelection.equalsWithDelta(selection, 1.0E-9D)) return;
		
		selection = newSelection;
		
		fireSelectionChanged();
	}
	
	@Override
	public void setSize(Dimension d)
	{
		super.setSize(d);
		
		fireResized();
	}
	
	@Override
	public void setSize(int w, int h)
	{
		super.setSize(w, h);
		
		fireResized();
	}
	
	/**
	 * Layout managers resize the view through setBounds, not setSize.
	 */
	@Override
	public void setBounds(int x, int y, int w, int h)
	{
		// Size is compared before super.setBounds changes it; a move without a size change fires
		// nothing.
		boolean resized = w != getWidth() || h != getHeight();
		
		super.setBounds(x, y, w, h);
		
		if (resized) fireResized();
	}
	
	@Override
	public void setMargins(int top, int left, int bottom, int right)
	{
		Rectangle before = getPlotBounds();
		
		super.setMargins(top, left, bottom, right);
		
		// Fires only when the plot rectangle actually changed, e.g. when a ruler's height alters
		// the bottom margin.
		if (!before.equals(getPlotBounds())) fireResized();
	}
	
	@Override
	protected void recomputeBounds()
	{
		Rectangle2D before = getBaseBounds();
		
		super.recomputeBounds();
		
		// Base bounds are compared around the recompute so listeners hear only real changes.
		if (!before.equals(getBaseBounds())) fireResized();
	}
	
	public void addListener(GraphViewListener l)
	{
		// Null listeners are ignored.
		if (l != null) viewListeners.add(l);
	}
	
	public void removeListener(GraphViewListener l)
	{
		if (l != null) viewListeners.remove(l);
	}
	
	@Override
	protected void setAnimationEnabled(boolean enabled)
	{
		// viewListeners is still null while the superclass constructor runs, since field
		// initializers run after it; these checks guard callbacks made then.
		if (viewListeners != null)
		{
			for (GraphViewListener l : viewListeners) l.onEnabledChanged(enabled);
		}
	}
	
	@Override
	protected void onInvalidZoom()
	{
		if (viewListeners != null)
		{
			for (GraphViewListener l : viewListeners) l.onReset();
		}
	}
	
	@Override
	protected void applyZoom(ViewBox r)
	{
		if (viewListeners != null)
		{
			for (GraphViewListener l : viewListeners) l.onRangeChanged(r);
		}
	}
	
	private void fireResized()
	{
		if (viewListeners != null)
		{
			// Size-related changes are announced through onClose on each listener.
			for (GraphViewListener l : viewListeners) l.onClose();
		}
	}
	
	private void fireSelectionChanged()
	{
		if (viewListeners != null)
		{
			// Listeners receive the selection in points, or null when it was cleared or no
			// spectrum is loaded.
			for (GraphViewListener l : viewListeners) l.onSelectionChanged(toPixelRange(FrequencyUnit.PTS));
		}
	}
}
