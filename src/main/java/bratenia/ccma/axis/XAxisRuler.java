package bratenia.ccma.axis;

import bratenia.ccma.chemistry.FrequencyUnit;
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
 * A horizontal ruler that labels the spectrum in units of the current
 * x scale.
 *
 */
public final class XAxisRuler extends AbstractTickAxis
{
  /// Area where the ruler is drawn
  private final Rectangle m_bounds = new Rectangle();
  /// Formatter for labels
  private final SignificantDigitsFormat m_axis = new SignificantDigitsFormat(1, 8);

  /// True if the ticks are out of date
  private boolean m_ticksDirty;
  /// Horizontal screen coordinate of each tick mark
  private List m_ticks;
  /// Label for each tick mark
  private List m_values;
  /// Horizontal screen position of each label
  private List m_displayTicks;
  
  private GraphViewListener m_scaleListener;
  private StateListener m_scaleChangeListener;
  private final AcquisitionSettings.Listener m_dataListener;

  /**
   * Creates an xaxis ruler that will be associated with a particular {@link SpectrumView}.
   *
   */
  public XAxisRuler(SpectrumView graph, GraphSettings document)
  {
    // Both rulers use the same superclass; the layer number set next orders this ruler against the
    // other plot decorations.
    super(graph, document);
    setLayer(91);
    // Start dirty so the first paint builds the tick lists; paint reads them without a null check.
    m_ticksDirty = true;
    updateBounds();
    // The data listener must exist before attachListeners registers it, which is why it is not
    // created inline at the field.
    m_dataListener = new ViewChangeHandler();
    attachListeners();
  }

  /**
   * Release resources and unlisten to model events
   */
  public void dispose()
  {
    detachListeners();
    m_ticks = null;
    m_values = null;
    m_displayTicks = null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isVisible()
  {
    // Painting asserts a plot and a spectrum, so the ruler reports itself hidden whenever either
    // is missing.
    return super.isVisible() && getPlot() != null && getModel().getSpectrum() != null;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public Shape getShape()
  {
    // The ruler takes no hit area of its own, so it never intercepts pointer events on the plot.
    return EMPTY_BOUNDS;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void paint(Graphics2D gc)
  {
    final SpectrumView graph = getPlot();
    final GraphSettings model = getModel();
    assert graph != null && model != null;
    final FourierSpectrum s = model.getSpectrum();
    assert s != null;

    // Tick layout is recomputed lazily here rather than in listeners, so several changes between
    // paints cost one rebuild.
    if(m_ticksDirty)
    {
      recomputeTicks();
    }

    // ruler edges
    final int lft = (int)m_bounds.getX();
    final int rgt = (int)(m_bounds.getX() + m_bounds.getWidth());
    final int top = (int)m_bounds.getY();

    // Clear the ruler area
    gc.setColor(graph.getBackground());
    gc.fill(m_bounds);

    // Draw the axis line along the top edge; tick marks hang below it with
    // labels under them
    gc.setColor(graph.getForeground());
    gc.setFont(font);

    final Color ruler = graph.getForeground();
    boolean b = graph.hasFocus() || graph.isPaintingForPrint();
    // Without focus, and when not printing, labels are drawn at alpha 105 of 255 so they look
    // dimmed while the tick marks keep full strength.
    final Color lbl = b ? ruler : new Color(ruler.getRed(), ruler.getGreen(), ruler.getBlue(), 105);
    
    gc.setPaint(ruler);
    gc.drawLine(lft, top, rgt, top);

    // Draw tick position, tick size mark, and tick label for all ticks computed by the most
    // recent invocation of recomputeTicks
    final int tickTop = top + 6;

    // draw tick mark and label
    assert m_ticks.size() == m_values.size();
    // The three lists are filled together by addTick, so index i in each describes the same tick.
    assert m_displayTicks.size() == m_values.size();

    final FontMetrics fontMetrics = graph.getFontMetrics(font);
    final int tickLabelHeight = fontMetrics.getAscent();
    // The label baseline sits one font ascent below the tick end, so text hangs directly under
    // each mark.
    final int txtTop = tickTop + tickLabelHeight;
    for(int i = 0; i < m_ticks.size(); i++)
    {
      final double xPos = (Double)m_ticks.get(i);

      gc.setPaint(ruler);
      gc.drawLine((int)xPos, top, (int)xPos, tickTop);

      final String label = (String)m_values.get(i);
      final int labelXPos = (Integer)m_displayTicks.get(i);

      gc.setPaint(lbl);
      gc.drawString(label, labelXPos, txtTop);
    }
  }

  /**
   * Returns a copy of the ruler's bounds, or an empty rectangle when the
   * ruler is disabled.
   */
  public Rectangle getVisibleBounds()
  {
    return isEnabled() ? (Rectangle)m_bounds.clone() : new Rectangle();
  }
  
  @Override
  protected SignificantDigitsFormat getAxis()
  {
    return m_axis;
  }
  
  private void attachListeners()
  {
    // Detaching first keeps a repeated attach from registering the same ruler twice.
    detachListeners();
    
    m_scaleListener = new EmptyGraphListener()
    {
      @Override
      public void onClose()
      {
        // Closing the plot can change its size, so the bounds are rebuilt before the repaint
        // request.
        updateBounds();
        requestRepaint();
      }
      
      @Override
      public void onRangeChanged(ViewBox range)
      {
        // A pan or zoom keeps the ruler size but moves every tick, so only the ticks are marked
        // dirty.
        requestRepaint();
      }
    };
    
    getPlot().addListener(m_scaleListener);

    // Monitor spectrum events for those that affect the computed x axis data.
    // Scale event affect where ticks and values are displayed.
    m_scaleChangeListener = new StateListener()
    {
      @Override
      public void onStateChanged(ObservableState subject, String propertyName)
      {
        if("spctrum".equals(propertyName))
        {
          requestRepaint();
        }
        else if("x_scale".equals(propertyName))
        {
          requestRepaint();
        }
      }
    };

    final GraphSettings model = getModel();
    model.addPropertyListener(m_scaleChangeListener, "spctrum");
    model.addPropertyListener(m_scaleChangeListener, "x_scale");
        
    // If any of these change, we need to update the ticks
    final ListenerRegistry view = model.getListenerRegistry();
    view.addListener(m_dataListener, "calibpeak");
    view.addListener(m_dataListener, "ph");
    view.addListener(m_dataListener, "specfreq");
  }
  
  private void detachListeners()
  {
    // Removal goes through the same fields used when attaching, so dispose must run on the plot
    // and model this ruler was built with.
    getPlot().removeListener(m_scaleListener);
    getModel().removeListener(m_scaleChangeListener);
    getModel().getListenerRegistry().removeListener(m_dataListener, null);
  }
  
  /**
   * Called when the ruler needs to be redrawn. Signal this fact to the
   * plot onto which the ruler is drawn and flag the tick layout as
   * "dirty" so it will be recomputed the next time the ruler needs to draw
   * itself.
   */
  private void requestRepaint()
  {
    m_ticksDirty = true;
    getPlot().repaint();
  }
  
  private void updateBounds()
  {
    if(getPlot() == null)
    {
      m_bounds.setRect(0, 0, 0, 0);
      return;
    }

    final Rectangle2D plotBounds = getPlot().getPlotBounds();
    // The plot bounds are grown by the ruler's current height, so the ruler is placed in a strip
    // at the bottom of that enlarged area.
    plotBounds.setRect(plotBounds.getX(), plotBounds.getY(), plotBounds.getWidth(), plotBounds.getHeight() + m_bounds.height);

    final double x = plotBounds.getWidth();
    final int h = 6;
    final int txtSpacing = 4;
    final FontMetrics fm = getPlot().getFontMetrics(font);
    // Strip height is tick length 6 plus text ascent plus 4 pixels of spacing; with an ascent of
    // 11 that makes 21 pixels.
    final int hX = h + fm.getAscent() + txtSpacing;
    final double plotX = plotBounds.getX();
    final double plotY = plotBounds.getY();
    final double y = plotY + plotBounds.getHeight() - hX;
    m_bounds.setRect(plotX, y, x, hX);
  }

  /**
   * Recomputes tick positions and labels for the current x scale.
   */
  private void recomputeTicks()
  {
    assert getPlot() != null && getModel() != null;
    final FrequencyUnit s = getModel().getXScale();
    final FourierSpectrum spectrum = getModel().getSpectrum();
    assert spectrum != null;

    final Rectangle2D dataBounds = getPlot().getDataBounds();
    // The visible range is measured in the current scale to pick a readable step, then the step is
    // converted back to points for placing ticks.
    final double ptsMinX = spectrum.convertScale(FrequencyUnit.PTS, s, dataBounds.getMinX());
    final double ptsMaxX = spectrum.convertScale(FrequencyUnit.PTS, s, dataBounds.getMaxX());
    final int desiredTickCount = 10;
    final double tickPx = Math.abs(ptsMaxX - ptsMinX);
    // About 10 ticks are targeted across the visible width; the formatter is given the step so
    // labels show just enough digits.
    final double step = niceTickSpacing(tickPx, desiredTickCount);
    getAxis().setValue(step);
    final double ptsStep = spectrum.convertScaleInverse(s, FrequencyUnit.PTS, step);

    final double max = dataBounds.getMaxX();
    final double min = dataBounds.getMinX();
    
    // default origin is 0 points
    double pointZero = 0;
    
    // if the current scale is ppm or hz, we want to use the actual origin point, instead of 0 points
    if((FrequencyUnit.PPM == s) || (FrequencyUnit.HZ == s))
    {
      // In ppm and Hz, ticks are aligned to the spectrum origin so labels land on round values of
      // that scale rather than round point indices.
      pointZero = spectrum.originPoint();
    }

    buildTicks(min, max, pointZero, ptsStep);
    // The flag is cleared only after the lists are rebuilt, so a failure here leaves it set and
    // the next paint tries again.
    m_ticksDirty = false;
  }
  
  /**
   * Create lists of tick positions, labels, and X position of label for some range
   * of data values.
   */
  private void buildTicks(double minx, double maxx, double origin, double step)
  {
    m_ticks = Lists.newArrayList();
    m_values = Lists.newArrayList();
    m_displayTicks = Lists.newArrayList();

    assert getModel() != null;
    final FourierSpectrum s = getModel().getSpectrum();
    assert s != null;
    final FrequencyUnit scale = getModel().getXScale();

    // Tick limits use the ruler's screen span, not the data range, because addTick compares screen
    // positions.
    final int min = (int)m_bounds.getX();
    final int max = (int)(m_bounds.getX() + m_bounds.getWidth());

    final List ticks = tickValues(minx, maxx, origin, step);
    for(int i = 0; i < ticks.size(); ++i)
    {
      final double v = (Double)ticks.get(i);
      addTick(v, scale, min, max);
    }
  }

  /**
   * Adds a tick mark if its label fits inside the ruler and the plot.
   */
  private void addTick(double value, FrequencyUnit scale, int minXRange, int maxXRange)
  {
    assert getModel() != null && getPlot() != null;
    final FourierSpectrum s = getModel().getSpectrum();
    assert s != null;
    final FontMetrics fontMetrics = getPlot().getFontMetrics(font);

    final Rectangle2D g = getPlot().getBounds();
    final int maxX = (int)(g.getX() + g.getWidth());

    // Compute the tick's tick mark location and text
    final double valuePts = s.convertScale(FrequencyUnit.PTS, scale, value);
    final String label = getAxis().format(valuePts);

    final double xPos = getPlot().dataToScreenValue(value, true);
    final int labelW = fontMetrics.stringWidth(label);
    // The label is centred on the tick; for a 40 pixel label at x 200 it starts at 180.
    final int txtXPos = (int)(xPos - labelW / 2.0);

    // Ticks are dropped when the label would touch the ruler's left edge, the mark would sit at or
    // past its right edge, or the text would run past the plot's right edge.
    if(txtXPos <= minXRange || xPos >= maxXRange || txtXPos + labelW >= maxX)
    {
      return;
    }

    // Finally add the tick to our list of ticks so it can be later drawn
    m_ticks.add(xPos);
    m_values.add(label);
    m_displayTicks.add(txtXPos);
  }

  /**
   * Listens for acquisition setting changes that affect the x scale.
   */
  private class ViewChangeHandler implements AcquisitionSettings.Listener
  {
    /**
     * Updates the ruler bounds and flags the tick layout as dirty.
     *
     * {@inheritDoc}
     */
    @Override
    public void onSettingChanged(AcquisitionSettings model, String name)
    {
      // Acquisition changes can alter the x mapping, so bounds and ticks are both rebuilt.
      updateBounds();
      requestRepaint();
    }
  }
}
