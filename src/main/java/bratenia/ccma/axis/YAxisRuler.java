package bratenia.ccma.axis;

import bratenia.ccma.chemistry.IntensityUnit;
import bratenia.ccma.a.b.format.SignificantDigitsFormat;
import bratenia.ccma.graph.view.EmptyGraphListener;
import bratenia.ccma.graph.view.GraphSettings;
import bratenia.ccma.graph.view.GraphViewListener;
import bratenia.ccma.graph.view.ListenerRegistry;
import bratenia.ccma.graph.view.SpectrumView;
import bratenia.ccma.graph.zoom.ViewBox;
import bratenia.ccma.spectrum.AcquisitionSettings;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;

import com.google.common.collect.Lists;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * A ruler column for a {@link SpectrumView}. This ruler can be placed
 * to the side of the spectrum and will provide a vertical scale reading
 * using the current y scale.
 *
 */
public final class YAxisRuler extends AbstractTickAxis
{
  /// Area where the ruler is drawn
  private final Rectangle m_bounds = new Rectangle();
  
  /// Formatter for labels
  private final SignificantDigitsFormat m_axis = new SignificantDigitsFormat(1, 6);

  /// True if the ticks are out of date
  private boolean m_ticksDirty;

  private GraphViewListener m_scaleListener;
  private StateListener m_scaleChangeListener;
  private final AcquisitionSettings.Listener m_dataListener;
  
  private List/*<Double>*/ m_ticks;
  private List/*<String>*/ m_values;
  private List/*<Integer>*/ m_displayTicks;

  /**
   * Creates a spectrum y ruler for the given plot and graph settings.
   */
  public YAxisRuler(SpectrumView graph, GraphSettings document)
  {
    super(graph, document);
    
    // Layer 90 places this ruler one below the x ruler at 91.
    setLayer(90);

    // Ticks are computed on the next paint
    m_ticksDirty = true;

    // Bounds are sized in the constructor so layout has a width before the first paint.
    updateBounds();
    m_dataListener = new DataChangeHandler();
    attachListeners();
  }

  /**
   * Unlistens to model events.
   */
  public void dispose()
  {
    detachListeners();
  }

  /**
   * Returns a copy of the ruler's bounds, or an empty rectangle when the
   * ruler is disabled.
   */
  public Rectangle getVisibleBounds()
  {
    return isEnabled() ? (Rectangle)m_bounds.clone() : new Rectangle();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isVisible()
  {
    return super.isVisible() && getPlot() != null && getModel().getSpectrum() != null;
  }
  
  /**
   * Returns the empty shape.
   * {@inheritDoc}
   */
  @Override
  public Shape getShape()
  {
    return EMPTY_BOUNDS;
  }

  /**
   * Paints the axis, including ticks and axis labels.
   *
   * {@inheritDoc}
   */
  @Override
  public void paint(Graphics2D gc)
  {
    final SpectrumView plot = getPlot();
    final GraphSettings model = getModel();
    assert plot != null && model != null;
    final FourierSpectrum s = model.getSpectrum();
    assert s != null;

    // Recompute the ticks if they are out of date
    if(m_ticksDirty)
    {
      recomputeTicks();
    }

    // ruler edges
    final int h = 6;
    final int lft = (int)m_bounds.getX();
    final int top = (int)m_bounds.getY();
    final int bot = (int)(m_bounds.getY() + m_bounds.getHeight());
    // When the plot is taller than the ruler, the cleared area is extended to the full plot height
    // so no stale pixels show below the ruler.
    final int artificialHeight = (int)plot.getBounds().getHeight();
    Rectangle clipBounds = m_bounds;
    if(artificialHeight > m_bounds.getHeight())
    {
      clipBounds = new Rectangle((int)m_bounds.getX(), (int)m_bounds.getY(), (int)m_bounds.getWidth(), artificialHeight);
    }

    // Clear the ruler area
    gc.setColor(plot.getBackground());
    gc.fill(clipBounds);

    // Draw the axis line along the left edge; tick marks extend to the right
    // with labels beside them
    gc.setColor(plot.getForeground());
    gc.setFont(font);
    gc.setFont(font);

    final Color ruler = plot.getForeground();
    boolean b = plot.hasFocus() || plot.isPaintingForPrint();
    // Labels are dimmed to alpha 105 unless the plot has focus or is printing, as in the x ruler.
    final Color lbl = b ? ruler : new Color(ruler.getRed(), ruler.getGreen(), ruler.getBlue(), 105);
    
    gc.setPaint(ruler);
    gc.drawLine(lft, top, lft, bot);

    // draw tick mark and label
    assert m_ticks.size() == m_values.size();
    assert m_values.size() == m_displayTicks.size();

    // Draw tick position, tick size mark, and tick label for all ticks computed by the most
    // recent invocation of recomputeTicks
    final int tx2 = lft + h;
    // Labels start 4 pixels right of the tick end, matching the spacing used to size the ruler
    // width.
    final int xPos = tx2 + 4;

    for(int i = 0; i < m_ticks.size(); i++)
    {
      final double yPos = ((Double)m_ticks.get(i)).doubleValue();

      gc.setPaint(ruler);
      gc.drawLine(lft, (int)yPos, tx2, (int)yPos);

      final String label = (String)m_values.get(i);
      final int baseline = ((Integer)m_displayTicks.get(i)).intValue();

      gc.setPaint(lbl);
      gc.drawString(label, xPos, baseline);
    }
  }

  @Override
  protected SignificantDigitsFormat getAxis()
  {
    return m_axis;
  }
  
  private void attachListeners()
  {
    detachListeners();
    
    m_scaleListener = new EmptyGraphListener()
    {
      @Override
      public void onClose()
      {
        updateBounds();
        requestRepaint();
      }
      
      @Override
      public void onRangeChanged(ViewBox range)
      {
        // Unlike the x ruler, a range change can change label width, so the bounds are rebuilt as
        // well.
        updateBounds();
        requestRepaint();
      }
    };
    
    getPlot().addListener(m_scaleListener);

    // Monitor spectrum events for those that affect the computed y axis data.
    // Scale event affect where ticks and values are displayed.
    m_scaleChangeListener = new StateListener()
    {
      @Override
      public void onStateChanged(ObservableState subject, String propertyName)
      {
        if("y_scale".equals(propertyName))
        {
          updateBounds();
          requestRepaint();
        }
        else if("spctrum".equals(propertyName))
        {
          updateBounds();
          requestRepaint();
        }
      }
    };

    final GraphSettings model = getModel();
    model.addPropertyListener(m_scaleChangeListener, "y_scale");
    model.addPropertyListener(m_scaleChangeListener, "spctrum");
        
    // If any of these change, we need to update the ticks
    final ListenerRegistry view = model.getListenerRegistry();
    view.addListener(m_dataListener, "freqdata");
    view.addListener(m_dataListener, "vertswp");
    view.addListener(m_dataListener, "calibpeak");
    view.addListener(m_dataListener, "ph");
    view.addListener(m_dataListener, "specfreq");
  }
  
  private void detachListeners()
  {
    getPlot().removeListener(m_scaleListener);
    getModel().removeListener(m_scaleChangeListener);
    getModel().getListenerRegistry().removeListener(m_dataListener, null);
  }
  
  private void updateBounds()
  {
    if(getPlot() == null)
    {
      m_bounds.setRect(0, 0, 0, 0);
      return;
    }

    final Rectangle2D plotBounds = getPlot().getPlotBounds();
    // The plot bounds are widened by the ruler's current width, so the ruler claims a column at
    // the right of that enlarged area.
    plotBounds.setRect(plotBounds.getX(), plotBounds.getY(), plotBounds.getWidth() + m_bounds.width, plotBounds.getHeight());

    final double hy = plotBounds.getHeight();

    final int h = 6;
    final int txtSpacing = 4;
    final FontMetrics fm = getPlot().getFontMetrics(font);

    // Reference label used to size the ruler width
    String referenceLabel = "MMMMMMMM";
    if(getModel().getSpectrum() != null)
    {
      // Widest expected label plus one character of padding
      referenceLabel = (new SignificantDigitsFormat(1, 6)).format(computeStep()) + "M";
    }

    final int wX = h + fm.stringWidth(referenceLabel) + txtSpacing;
    final int dw = (int)plotBounds.getWidth();
    final double x = plotBounds.getX() + dw - wX;
    final double y = plotBounds.getY();
    // Bounds are reset, and listeners notified, only on a real change; this keeps the repaint
    // inside this method from looping.
    if(m_bounds.getX() != x || m_bounds.getY() != y || m_bounds.getWidth() != wX || m_bounds.getHeight() != hy)
    {
      // Only update when the bounds change
      m_bounds.setRect(x, y, wX, hy);
      fireStateChanged();
      getPlot().repaint();
    }
  }

  /**
   * Flag the tick layout as "dirty" so it will be recomputed the next time the
   * ruler needs to draw itself and signal this fact to the
   * plot onto which the ruler is drawn.
   */
  private void requestRepaint()
  {
    m_ticksDirty = true;
    getPlot().repaint();
  }
  
  /**
   * Recomputes tick positions and labels for the current y scale.
   */
  private void recomputeTicks()
  {
    assert getPlot() != null && getModel() != null;
    final IntensityUnit s = getModel().getYScale();
    final FourierSpectrum spectrum = getModel().getSpectrum();
    assert spectrum != null;

    final Rectangle2D dataBounds = getPlot().getDataBounds();
    final double step = computeStep();
    getAxis().setValue(step);
    final double ptsStep = spectrum.convertUnitInverse(s, IntensityUnit.PTS, step);

    final double min = dataBounds.getMinY();
    final double max = dataBounds.getMaxY();
    
    // Intensity ticks start from zero, and the step is made positive because the unit conversion
    // can return a negative value.
    buildTicks(min, max, 0, Math.abs(ptsStep));

    m_ticksDirty = false;
  }
  
  private double computeStep()
  {
    assert getPlot() != null && getModel() != null;
    final IntensityUnit s = getModel().getYScale();
    final FourierSpectrum spectrum = getModel().getSpectrum();
    assert spectrum != null;

    final Rectangle2D dataBounds = getPlot().getDataBounds();
    final double ptsMin = spectrum.convertUnit(IntensityUnit.PTS, s, dataBounds.getMinY());
    final double ptsMax = spectrum.convertUnit(IntensityUnit.PTS, s, dataBounds.getMaxY());

    // About 7 ticks are targeted over the visible height.
    final int desiredTickCount = 7;

    final double tickPx = Math.abs(ptsMax - ptsMin);
    
    return niceTickSpacing(tickPx, desiredTickCount);
  }

  /**
   * Create lists of tick positions, labels, and Y position of label for some range
   * of data values.
   */
  private void buildTicks(double minx, double maxx, double origin, double step)
  {
    m_ticks = Lists.newArrayList();
    m_values = Lists.newArrayList();
    m_displayTicks = Lists.newArrayList();

    assert getPlot() != null && getModel() != null;
    final FourierSpectrum s = getModel().getSpectrum();
    assert s != null;

    final IntensityUnit scale = getModel().getYScale();

    // We only care about the vertical range for getting the data bounds
    final int min = (int)m_bounds.getY();
    final int max = (int)(m_bounds.getY() + m_bounds.getHeight());

    final List ticks = tickValues(minx, maxx, origin, step);
    for(int i = 0; i < ticks.size(); ++i)
    {
      final double v = (Double)ticks.get(i);
      addTick(v, scale, min, max);
    }
  }

  /**
   * Adds a tick mark if its label fits vertically inside the ruler.
   */
  private void addTick(double value, IntensityUnit scale, int min, int max)
  {
    assert getPlot() != null && getModel() != null;
    final FourierSpectrum s = getModel().getSpectrum();
    assert s != null;
    final FontMetrics fontMetrics = getPlot().getFontMetrics(font);

    // Compute the tick's tick mark location and text.
    final double scaledValue = s.convertUnit(IntensityUnit.PTS, scale, value); // convert the value from points to the y scale
    final String label = getAxis().format(scaledValue);

    final double yPos = getPlot().dataToScreenValue(value, false);
    // The baseline is moved down by half the ascent so the text is centred vertically on the tick.
    final double txtYPos = yPos + fontMetrics.getAscent() / (double)2; // Center the text vertically around tick

    // check the value against the max/min values, if it is out of range, don't add it in.
    if(txtYPos > max || (txtYPos - fontMetrics.getAscent()) < min)
    {
      return;
    }

    // Finally add the tick to our list of ticks so it can be later drawn
    m_ticks.add(yPos);
    m_values.add(label);
    m_displayTicks.add((int)txtYPos);
  }

  /**
    * Listens for acquisition setting changes that affect the y scale.
    */
  private class DataChangeHandler implements AcquisitionSettings.Listener
  {
    /**
      * Updates the ruler bounds and flags the tick layout as dirty if
      * the change affects y scale calculations.
      *
      * {@inheritDoc}
      */
    @Override
    public void onSettingChanged(AcquisitionSettings model, String name)
    {
      if("freqdata".equals(name) || "vertswp".equals(name))
      {
        updateBounds();
        requestRepaint();
      }
      
      // On these changes, we need to recompute the y-axis ruler if the
      // current unit is SI
      else if("calibpeak".equals(name) || "ph".equals(name) || "specfreq".equals(name))
      {
        // These settings only change the mapping for the SI unit, so other units skip the rebuild.
        if(getModel().getYScale() == IntensityUnit.SI)
        {
          updateBounds();
          requestRepaint();
        }
      }
    }
  }
}
