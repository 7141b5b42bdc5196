/*
 * Abstract annotation overlay that shows status lines about the selected region. These cover the
 * region's length, its integrated area, and an optional extra line supplied by a subclass. The
 * labels are rebuilt lazily in paint, and only when the dirty flag is set. invalidate sets that
 * flag and drops the cached area. Changes to the x_scale and spctrum settings, and any selection
 * change, call invalidate and then repaint. When no region exists, onUpdate lets subclasses fill
 * the labels instead. reset removes both listeners before the base reset.
 */
package bratenia.ccma.a.c.b.selection;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.a.b.format.UnitDecimalFormat;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.chemistry.MolarityValue;
import bratenia.ccma.desktop.PeakUtils;
import bratenia.ccma.graph.view.EmptyGraphListener;
import bratenia.ccma.graph.view.GraphViewBase;
import bratenia.ccma.graph.view.GraphViewListener;
import bratenia.ccma.graph.view.SpectrumView;
import bratenia.ccma.overlay.AnnotationOverlay;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.util.Strings;
import bratenia.util.range.DoubleRange;

import java.awt.Graphics2D;

public abstract class RegionStatusOverlay extends AnnotationOverlay {

  /**
   * NaN means the area has not been computed since the last invalidate; getRegionSize fills it in.
   */
  private double cachedRegionSize = Double.NaN;
  /**
   * Starts true so that the first paint builds the labels.
   */
  private boolean dirty = true;
  /**
   * Shared formatter that is switched to the needed unit with setValue before each format call.
   */
  private final UnitDecimalFormat valueFormat = new UnitDecimalFormat(FrequencyUnit.PPM);
  private final UnitDecimalFormat areaFormat = new UnitDecimalFormat(MolarityValue.class);
  private StateListener settingsListener;
  private GraphViewListener plotListener;

  protected RegionStatusOverlay(GraphViewBase controller) {
    super(controller);
    installListeners();
  }

  @Override
  public void reset() {
    removeListeners();
    super.reset();
  }

  private void installListeners() {
    settingsListener = new StateListener() {
      @Override
      public void onStateChanged(ObservableState controller, String property) {
        invalidate();
        getDataSet().repaint();
      }
    };
    getChart().addPropertyListener(settingsListener, "x_scale");
    getChart().addPropertyListener(settingsListener, "spctrum");

    plotListener = new EmptyGraphListener() {
      @Override
      public void onSelectionChanged(DoubleRange r) {
        invalidate();
        getDataSet().repaint();
      }
    };
    getDataSet().addListener(plotListener);
  }

  private void removeListeners() {
    getChart().removeListener(settingsListener);
    getDataSet().removeListener(plotListener);
  }

  @Override
  public void paint(Graphics2D g) {
    if (dirty) {

      // clear annotation lines
      for (int i = 0; i < 4; ++i) {
        setLabel(null, i);
      }

      // The region test always uses points, whatever unit the x axis displays.
      boolean hasRegion = getDataSet().toPixelRange(FrequencyUnit.PTS) != null;
      if (hasRegion) {
        updateStatusLines();
      } else {
        onUpdate();
      }
      // Until the next invalidate, later paints reuse the labels without rebuilding them.
      dirty = false;
    }
    super.paint(g);
  }

  @Override
  public GraphViewBase getModel() {
    return super.getModel();
  }

  protected final void invalidate() {
    cachedRegionSize = Double.NaN;
    dirty = true;
  }

  /**
   * Updates the annotation Label lines when there is no selected region, in place of the region status lines. The
   * labels lines can be set using setLabel(String, int).
   */
  protected void onUpdate() {
  }

  private final void updateStatusLines() {
    SpectrumView plot = getDataSet();
    FrequencyUnit unit = getChart().getXScale();
    DoubleRange r = plot.toPixelRange(FrequencyUnit.PTS);
    // Length in points; a missing region counts as 0.
    double diff = (r == null ? 0 : r.length());

    // no length status line for an empty region
    String line1 = null;
    // A zero-length region gets no length line.
    if (diff == 0.0) {
      line1 = null;
    } else if (unit == FrequencyUnit.PTS) {
      valueFormat.setValue(unit);
      line1 = CommonMessages
              .printf(CommonMessages.regionStatusLinesLengthPts$, valueFormat.format(diff), unit.getLabel());
    } else {
      DoubleRange rHz = plot.toPixelRange(FrequencyUnit.HZ);
      double diffHz = (rHz == null ? 0 : rHz.length());
      DoubleRange rPPM = plot.toPixelRange(FrequencyUnit.PPM);
      double diffPPM = (rPPM == null ? 0 : rPPM.length());
      valueFormat.setValue(FrequencyUnit.HZ);
      String regionPeakDistHzDecimal = valueFormat.format(diffHz);
      valueFormat.setValue(FrequencyUnit.PPM);
      String regionPeakDistPPM = valueFormat.format(diffPPM);

      line1 = formatHzAndPpm(regionPeakDistHzDecimal, regionPeakDistPPM);
    }

    FourierSpectrum spec = getDataModel();
    double[] freq = (spec == null ? null : spec.getFrequencyData());
    DoubleRange rPts = getDataSet().toPixelRange(FrequencyUnit.PTS);
    // Area is shown only with a spectrum, frequency data and a region, and when isReady is false
    // (isReady is true only for the empty placeholder spectrum made by FourierSpectrum.create).
    boolean invalid = (spec == null ? true : spec.isReady());
    // The same conditions as in getRegionSize, so an area line appears only when that method can
    // compute a real area.
    boolean showArea = freq != null && rPts != null && !invalid;
    String area = (showArea ? formatSpectrumArea(formatValue(getRegionSize())) : null);

    String extra = getExtraStatus();

    // Non-blank lines are packed from slot 0 upward; with no length line but an area, the area
    // goes into slot 0.
    int line = 0;
    if (!Strings.isBlank(line1)) {
      setLabel(line1, line++);
    }
    if (!Strings.isBlank(area)) {
      setLabel(area, line++);
    }
    if (!Strings.isBlank(extra)) {
      setLabel(extra, line++);
    }
  }

  /**
   * Overridable wording for the combined Hz and ppm length line.
   */
  protected String formatHzAndPpm(String regionPeakDistHzDecimal, String regionPeakDistPPM) {
    return CommonMessages.printf(CommonMessages.regionStatusLinesLengthHz$, regionPeakDistHzDecimal,
            FrequencyUnit.HZ.getLabel(), regionPeakDistPPM, FrequencyUnit.PPM.getLabel());
  }

  /**
   * Overridable wording for the area line; it receives the value already formatted.
   */
  protected String formatSpectrumArea(String value) {
    return CommonMessages.printf(CommonMessages.regionStatusLinesSpectrumArea$, value);
  }

  /**
   * The spectrum whose area is measured; by default this is the chart's current spectrum.
   */
  protected FourierSpectrum getDataModel() {
    return getChart().getSpectrum();
  }

  /**
   * Optional third status line; null or blank adds no line.
   */
  protected String getExtraStatus() {
    return null;
  }

  protected final double getRegionSize() {
    if (Double.isNaN(cachedRegionSize)) {
      FourierSpectrum spec = getDataModel();
      double[] freq = (spec == null ? null : spec.getFrequencyData());
      DoubleRange rPts = getDataSet().toPixelRange(FrequencyUnit.PTS);
      boolean invalid = (spec == null ? true : spec.isReady());
      boolean showArea = freq != null && rPts != null && !invalid;
      // Area under the region divided by the spectrum resolution; for example, 50 with resolution
      // 0.5 gives 100. The result is 0.0 when the area cannot be computed, so the cache never
      // stays NaN.
      cachedRegionSize = (showArea ? PeakUtils.areaUnder(freq, rPts) / spec.resolution() : 0.0);
    }
    assert !Double.isNaN(cachedRegionSize);
    return cachedRegionSize;
  }

  protected final String formatValue(double value) {
    // Formats an area value with the molarity formatter.
    return areaFormat.format(value);
  }
}
