/*
 * Draws axis triangles around the signals of the selected spin definitions and turns user moves of
 * them into model edits: a drag shifts the signal centres, any other update changes the scaling
 * factor. Listeners only set the dirty flag and repaint the canvas, and updateGeometry rebuilds
 * the single triangle rectangle on the next paint. One or more selected definitions are enough.
 * Both edit handlers recheck the model before submitting a command and return null when they
 * cannot act.
 */
package bratenia.ccma.j.overlay;

import bratenia.ccma.a.b.panel.EntryListener;
import bratenia.ccma.a.b.panel.EntryRegistry;
import bratenia.ccma.a.b.panel.NoOpLegendListener;
import bratenia.ccma.axis.AxisTriangleOverlay;
import bratenia.ccma.graph.view.EmptyGraphListener;
import bratenia.ccma.graph.view.GraphViewListener;
import bratenia.ccma.graph.zoom.ViewBox;
import bratenia.ccma.j.commands.edit.AdjustCentersCommand;
import bratenia.ccma.j.commands.edit.AdjustScalingFactorCommand;
import bratenia.ccma.j.coupling.CacheListener;
import bratenia.ccma.j.coupling.Simulator;
import bratenia.ccma.simulator.SimLegendPanel;
import bratenia.ccma.simulator.SimulatorController;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.spin.ValidatedSpinModel;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.engine.simulation.analytic.ExerciseRecord;
import bratenia.ccma.workload.curve.Curve;
import bratenia.util.log.Log;
import bratenia.util.range.DoubleRange;

import com.google.common.collect.Lists;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.Set;

final class TriangleOverlay extends AxisTriangleOverlay {
  private final SimulatorController    owner;
  /**
   * True until updateGeometry has run for the current state; it starts true so the first paint
   * builds the rectangles.
   */
  private boolean                   dirty                                   = true;
  private final PeakPicker          functionSource;
  private StateListener             selectionListener;
  private CacheListener             spinListener;
  private GraphViewListener         redrawListener;
  private EntryListener             colorListener;

  TriangleOverlay(final SimulatorController owner, final PeakPicker functionSource) {
    super(owner);
    if (functionSource == null) {
      throw new IllegalArgumentException();
    }

    this.owner = owner;
    this.functionSource = functionSource;

    final SimLegendPanel legend = this.owner.getSimLegendPanel();
    final Color entryColor = legend.getLegendState().getEntryColor(legend.getSimLineId());
    // The base colour follows the legend colour of the simulation line, here and in colorListener.
    setBaseColor(entryColor);
    addListeners();
  }

  @Override
  public void release() {
    // Listeners are detached before the base release; addListeners is not called again here, so
    // after release this overlay no longer reacts to state changes.
    removeListeners();
    super.release();
  }

  @Override
  public void paint(final Graphics2D g) {
    if (dirty) {
      // Geometry is rebuilt only when a listener has marked it dirty since the last paint.
      updateGeometry();
    }
    super.paint(g);
  }

  @Override
  public boolean isVisible() {
    final Simulator cpl = owner.getSimulationModel();
    final EntryRegistry ereg = owner.getSimLegendPanel().getLegendState();
    final int entryId = owner.getSimLegendPanel().getSimLineId();

    // Same conditions as the single-spin overlay, except that any non-empty selection of
    // definitions is enough.
    return super.isVisible() &&
            cpl.isAddingMode() == false &&
            cpl.getSpinSystem() != null &&
            ereg.isEntryVisible(entryId) == true &&
            cpl.getSelectedSpin() >= 0 &&
            cpl.getSpectrum() != null &&
            cpl.getSelectedDefs().isEmpty() == false;
  }

  @Override
  public Object updateValue(final int axisId, final double value, final double value2,
          final boolean isDrag, final Object clientData) {
    // axisId is not used; only isDrag chooses between moving the centres and changing the scaling
    // factor.
    if (isDrag) {
      return addPointEvent(value, value2, clientData);
    } else {
      return addRangeEvent(value, value2, clientData);
    }
  }

  /**
   * Both points sit at y 0 because only their x values feed the centre adjustment; null is
   * returned when the spectrum, spin system, selected spin or selection is missing.
   */
  private Object addPointEvent(final double value1, final double value2, final Object clientData) {
    final Simulator cpl = owner.getSimulationModel();
    final FourierSpectrum spectrum = cpl.getSpectrum();
    final ValidatedSpinModel svx = cpl.getSpinSystem();
    final int spinIndex = cpl.getSelectedSpin();

    if (spectrum != null && svx != null && spinIndex >= 0 && cpl.getSelectedDefs().size() > 0) {
      final Point2D start = new Point2D.Double(value1, 0.);
      final Point2D end = new Point2D.Double(value2, 0.);
      final AdjustCentersCommand cmd = AdjustCentersCommand.createFromPoints(owner, start, end,
              clientData == null);
      owner.getTaskRunner().execute(cmd);
      return Boolean.TRUE;
    } else {
      return null;
    }
  }

  private Object addRangeEvent(final double value1, final double value2, final Object clientData) {
    final Simulator cpl = owner.getSimulationModel();
    final FourierSpectrum spectrum = cpl.getSpectrum();
    final ValidatedSpinModel ssys = cpl.getSpinSystem();
    final int spinIndex = cpl.getSelectedSpin();

    if (spectrum != null && ssys != null && spinIndex >= 0 && cpl.getSelectedDefs().size() > 0) {
      // The signed distance between the two values becomes the scaling delta; for example 3.10 to
      // 3.25 gives 0.15, and the reverse move gives -0.15.
      final double delta = value2 - value1;
      final AdjustScalingFactorCommand cmd = AdjustScalingFactorCommand.createFromScaling(owner,
              delta, clientData == null);
      owner.getTaskRunner().execute(cmd);
      return Boolean.TRUE;
    } else {
      return null;
    }
  }

  private final void addListeners() {
    // Detaching first keeps a repeated call from registering duplicate listeners.
    removeListeners();
    selectionListener = new StateListener() {
      @Override
      public void onStateChanged(final ObservableState src, final String key) {
        // Every watched key marks the geometry dirty and repaints the whole canvas.
        requestRepaint(null);
      }
    };
    final Simulator cpl = owner.getSimulationModel();
    cpl.addPropertyListener(selectionListener, "sel_defs");
    cpl.addPropertyListener(selectionListener, "spinsys");
    cpl.addPropertyListener(selectionListener, "mag_frq");
    cpl.addPropertyListener(selectionListener, "adding_mode");

    spinListener = new CacheListener() {
      @Override
      public void onInvalidatedAll() {
        requestRepaint(null);
      }

      @Override
      public void onInvalidated(final int spinIndex) {
        // Only an invalidation of the selected spin marks the geometry dirty; changes to other
        // spins leave the triangles as they are.
        if (owner.getSimulationModel().getSelectedSpin() == spinIndex) {
          requestRepaint(null);
        }
      }
    };
    cpl.getSpinTracker().addListener(spinListener);

    redrawListener = new EmptyGraphListener() {
      @Override
      public void onRangeChanged(final ViewBox state) {
        // A range change or close marks the geometry dirty before the canvas is repainted.
        requestRepaint(null);
      }

      @Override
      public void onClose() {
        requestRepaint(null);
      }
    };
    owner.getViewManager().addListener(redrawListener);

    final SimLegendPanel solver = owner.getSimLegendPanel();
    colorListener = new NoOpLegendListener() {
      @Override
      public void onColorChanged(final int entryId, final Color newColor) {
        // The entryId argument is ignored; the colour is reread for the simulation line.
        final Color entryColor = solver.getLegendState().getEntryColor(solver.getSimLineId());
        setBaseColor(entryColor);
      }

      @Override
      public void onSelectedChanged(final int entryId, final boolean isSelected) {
        // A selection change only repaints; dirty stays as it was.
        getCanvas().repaint();
      }
    };
    solver.addStateListener(colorListener, solver.getSimLineId());
  }

  private final void removeListeners() {
    final Simulator cpl = owner.getSimulationModel();
    cpl.removeListener(selectionListener);
    cpl.getSpinTracker().removeListener(spinListener);
    owner.getViewManager().removeListener(redrawListener);
    owner.getSimLegendPanel().removeStateListener(colorListener);
  }

  /**
   * A null bounds argument repaints the whole canvas, and every caller in this class passes null.
   */
  private final void requestRepaint(final Rectangle2D bounds) {
    dirty = true;
    if (bounds == null) {
      getCanvas().repaint();
    } else {
      getCanvas().repaint(bounds.getBounds());
    }
  }

  /**
   * Collects the extreme signal centres over the selected spins and builds one rectangle reaching
   * 1.5 times the larger of the two extreme peak widths beyond them, as tall as the curve's
   * maximum over that widened span. The same list serves as both the horizontal and vertical
   * rectangles.
   */
  private final void updateGeometry() {
    final Simulator cpl = owner.getSimulationModel();
    final ValidatedSpinModel ssys = cpl.getSpinSystem();
    final FourierSpectrum spectrum = cpl.getSpectrum();
    final int spinIndex = cpl.getSelectedSpin();
    final Set<Integer> spinDefs = cpl.getSelectedDefs();

    if (spectrum != null && ssys != null && !spinDefs.isEmpty() && spinIndex >= 0) {
      final ExerciseRecord record = cpl.getSpinTracker().getCachedEntry(spinIndex);
      final int[] spins = ssys.getSpinIndices(spinIndex, spinDefs);
      assert spins.length > 0;

      double minPosition = Double.POSITIVE_INFINITY;
      double maxPosition = Double.NEGATIVE_INFINITY;
      // These stay at negative infinity only when no signal was found, a case the later
      // minPosition > maxPosition test catches before the assertion.
      double widthPpm4min = Double.NEGATIVE_INFINITY;
      double widthPpm4max = Double.NEGATIVE_INFINITY;
      for (final int spin : spins) {
        final int nt = record.getSignalCount(spin);
        for (int i = 0; i < nt; i++) {
          final double pos = record.getSignalCenter(spin, i);
          // The peak width belongs to the spin, so every signal of the same spin reads the same
          // value.
          final double wid = record.getPeakWidth(spin);
          if (pos < minPosition) {
            minPosition = pos;
            widthPpm4min = wid;
          }
          if (pos > maxPosition) {
            maxPosition = pos;
            widthPpm4max = wid;
          }
        }
      }
      final Curve model = functionSource.createSampler((DoubleRange) null);
      // Without a curve or without any signal there is nothing to measure, so both rectangle sets
      // are cleared.
      if (model == null || minPosition > maxPosition) {
        Log.log("WARNING: can't get function for triangles");
        setHorizontalRects(null);
        setVerticalRects(null);
      } else {
        final double trianglePpm = Math.max(widthPpm4min, widthPpm4max);
        assert !Double.isInfinite(trianglePpm);
        // Example: extremes 2.00 and 2.30 with widths 0.04 and 0.02 give trianglePpm 0.04, a
        // margin of 0.06, and a span of 1.94 to 2.36.
        final double width = 3. * trianglePpm / 2.;
        final double xMin = minPosition - width;
        final double xMax = maxPosition + width;
        final double[] yMin = new double[2];
        final double[] yMax = new double[2];
        // The height is taken over the widened span, including the margins on each side.
        model.range(xMin, xMax, yMin, yMax);
        final double height = Math.max(yMax[0], yMax[1]);

        final List rects = Lists.newArrayList();
        // The rectangle is in data units, from y 0 up to the curve height.
        rects.add(new Rectangle2D.Double(xMin, 0., xMax - xMin, height));
        setHorizontalRects(rects);
        setVerticalRects(rects);
      }
    } else {
      // When the model lacks a spectrum, spin system, selected spin or selection, no triangles are
      // drawn.
      setHorizontalRects(null);
      setVerticalRects(null);
    }
    // Cleared on every path, so a failed or empty build is not retried until a listener marks the
    // geometry dirty again.
    dirty = false;
  }
}
