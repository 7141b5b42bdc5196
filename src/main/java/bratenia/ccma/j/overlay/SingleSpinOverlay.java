/*
 * Shows an arrow handle over the signals of a single selected spin definition and turns moves of
 * that handle into width-adjustment commands. Listeners on the simulator model, its spin tracker,
 * the view manager and the legend only mark the overlay dirty and request a repaint. The bounds
 * are recomputed lazily in paint, so several changes between two paints cost one recomputation.
 * isVisible demands exactly one selected definition, which recomputeRange's assertions rely on.
 * The handle colour follows the legend colour of the simulation line.
 */
package bratenia.ccma.j.overlay;

import bratenia.ccma.a.b.panel.EntryListener;
import bratenia.ccma.a.b.panel.EntryRegistry;
import bratenia.ccma.a.b.panel.NoOpLegendListener;
import bratenia.ccma.graph.view.EmptyGraphListener;
import bratenia.ccma.graph.view.GraphViewListener;
import bratenia.ccma.graph.zoom.ViewBox;
import bratenia.ccma.j.commands.edit.AdjustWidthCommand;
import bratenia.ccma.j.coupling.CacheListener;
import bratenia.ccma.j.coupling.Simulator;
import bratenia.ccma.simulator.SimLegendPanel;
import bratenia.ccma.simulator.SimulatorController;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.spin.ValidatedSpinModel;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.engine.simulation.analytic.ExerciseRecord;
import bratenia.ccma.ui.handles.ArrowHandle;
import bratenia.ccma.workload.curve.Curve;
import bratenia.util.log.Log;
import bratenia.util.range.DoubleRange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Set;

final class SingleSpinOverlay extends ArrowHandle {
  private final SimulatorController       owner;
  /**
   * True until recomputeRange has run for the current state; it starts true so the first paint
   * computes the bounds.
   */
  private boolean                      dirty         = true;
  /**
   * Supplies the curve that sets the handle height; the constructor rejects null.
   */
  private final PeakPicker             functionSource;
  private StateListener                selectionListener;
  private GraphViewListener            redrawListener;
  private EntryListener                colorListener;
  private CacheListener                spinListener;

  SingleSpinOverlay(final SimulatorController owner, final PeakPicker functionSource) {
    super(owner);
    if (functionSource == null) {
      throw new IllegalArgumentException();
    }

    this.owner = owner;
    this.functionSource = functionSource;

    final SimLegendPanel legend = this.owner.getSimLegendPanel();
    // The initial colour comes from the legend entry of the simulation line, and colorListener
    // keeps it in step afterwards.
    setColor(legend.getLegendState().getEntryColor(legend.getSimLineId()));

    addListeners();
  }

  /**
   * Detaches all four listeners so the overlay stops receiving model, view and legend
   * notifications.
   */
  void release() {
    removeListeners();
  }

  @Override
  public void paint(final Graphics2D g) {
    if (dirty) {
      // Recomputing here rather than inside the listeners means the model is read only when a
      // frame is actually drawn.
      recomputeRange();
    }

    super.paint(g);
  }

  @Override
  public boolean isVisible() {
    final Simulator cpl = owner.getSimulationModel();
    final EntryRegistry ereg = owner.getSimLegendPanel().getLegendState();
    final int entryId = owner.getSimLegendPanel().getSimLineId();
    // Hidden during adding mode and whenever the simulation line is hidden in the legend; it also
    // needs exactly one selected definition.
    return super.isVisible()
            && cpl.isAddingMode() == false
            && cpl.getSpinSystem() != null
            && ereg.isEntryVisible(entryId) == true
            && cpl.getSelectedSpin() >= 0
            && cpl.getSpectrum() != null
            && cpl.getSelectedDefs().size() == 1;
  }

  @Override
  protected Object moveHandle(final double pixel1, final double pixel2, final boolean isDrag,
          final Object clientData) {
    final SpectrumPanel sm = owner.getViewManager();

    // Both pixel positions become data x values; y is NaN because the width command uses only
    // horizontal positions. clientData == null is passed as the command's last flag, and TRUE is
    // always returned.
    final double pos1 = sm.toDataX(pixel1, true);
    final double pos2 = sm.toDataX(pixel2, true);

    final Point2D.Double p1 = new Point2D.Double(pos1, Double.NaN);
    final Point2D.Double p2 = new Point2D.Double(pos2, Double.NaN);
    final AdjustWidthCommand cmd = AdjustWidthCommand.createFromPoints(owner, p1, p2, isDrag,
            clientData == null);
    owner.getTaskRunner().execute(cmd);
    return Boolean.TRUE;
  }

  @SuppressWarnings("synthetic-access")
  private final void addListeners() {
    // Detaching first keeps a repeated call from registering duplicate listeners.
    removeListeners();

    // resize the width triangle when the selection has changed
    selectionListener = new StateListener() {
      @Override
      public void onStateChanged(final ObservableState src, final String key) {
        scheduleRepaint();
      }
    };
    final Simulator cpl = owner.getSimulationModel();
    cpl.addPropertyListener(selectionListener, "sel_defs");
    cpl.addPropertyListener(selectionListener, "spinsys");
    cpl.addPropertyListener(selectionListener, "mag_frq");
    cpl.addPropertyListener(selectionListener, "adding_mode");

    // Every invalidated spin index triggers a repaint, not only the selected one.
    spinListener = new CacheListener() {
      @Override
      public void onInvalidatedAll() {
        scheduleRepaint();
      }

      @Override
      public void onInvalidated(final int spinIndex) {
        scheduleRepaint();
      }
    };
    cpl.getSpinTracker().addListener(spinListener);

    // A range change moves the pixel-based arrow padding, so the bounds must be recomputed, not
    // just repainted.
    redrawListener = new EmptyGraphListener() {
      @Override
      public void onRangeChanged(final ViewBox state) {
        scheduleRepaint();
      }

      @Override
      public void onClose() {
        scheduleRepaint();
      }
    };
    owner.getViewManager().addListener(redrawListener);

    final SimLegendPanel solver = owner.getSimLegendPanel();
    colorListener = new NoOpLegendListener() {
      @Override
      public void onColorChanged(final int entryId, final Color newColor) {
        // The entryId argument is ignored; the colour is reread for the simulation line.
        final Color entryColor = solver.getLegendState().getEntryColor(solver.getSimLineId());
        setColor(entryColor);
      }

      @Override
      public void onSelectedChanged(final int entryId, final boolean isSelected) {
        // A selection change only repaints; the bounds stay valid, so dirty is left unchanged.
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
   * Finds the lowest and highest signal centre over the selected spins, widens each side by the
   * peak width of the spin owning that extreme, and takes the curve height over the unwidened
   * span. It then pads each side by 24 pixels on screen and converts back to data x.
   */
  private final void recomputeRange() {
    final Simulator cpl = owner.getSimulationModel();
    final int spinIndex = cpl.getSelectedSpin();
    assert spinIndex >= 0;

    final Set<Integer> selSpinDefs = cpl.getSelectedDefs();
    assert selSpinDefs.size() == 1;
    // With exactly one selected definition the loop leaves defIndex as that element; defIndex only
    // feeds the assertion.
    int defIndex = -1;
    for (final int index : selSpinDefs) {
      defIndex = index;
    }
    assert defIndex != -1;

    final ValidatedSpinModel ssys = cpl.getSpinSystem();
    assert ssys != null;

    final FourierSpectrum sp = cpl.getSpectrum();
    assert sp != null;

    // The infinities ensure the first signal seen replaces both extremes.
    double xmin = Double.POSITIVE_INFINITY;
    double xmax = Double.NEGATIVE_INFINITY;
    double width4min = 0;
    double width4max = 0;
    final SpectrumPanel sm = owner.getViewManager();

    final ExerciseRecord record = cpl.getSpinTracker().getCachedEntry(spinIndex);
    final int[] spins = ssys.getSpinIndices(spinIndex, selSpinDefs);
    for (final int spin : spins) {
      final double width = record.getPeakWidth(spin);
      for (int i = 0, nt = record.getSignalCount(spin); i < nt; i++) {
        final double pos = record.getSignalCenter(spin, i);
        if (pos < xmin) {
          xmin = pos;
          width4min = width;
        }
        if (pos > xmax) {
          xmax = pos;
          width4max = width;
        }
      }
    }

    // xmin still exceeds xmax only when none of the spins had a signal, and the bounds are then
    // cleared.
    if (xmin > xmax) {
      Log.log("WARNING: no transitions in selected spins");
      setBounds((Rectangle2D) null);
    } else {
      // the curve height is taken over the transitions only, before widening
      final double lowestPosition = xmin;
      final double highestPosition = xmax;
      // Example: extremes 3.10 and 3.40 with widths 0.02 and 0.05 give 3.08 to 3.45 before the
      // pixel padding.
      xmin -= 1 * width4min;
      xmax += 1 * width4max;

      final Curve model = functionSource.createSampler((DoubleRange) null);

      final double[] yLower = new double[2];
      final double[] yUpper = new double[2];
      model.range(lowestPosition, highestPosition, yLower, yUpper);
      // range fills both two-element arrays, and the larger of the two upper values becomes the
      // handle height.
      final double yMax = Math.max(yUpper[0], yUpper[1]);
      xmin = sm.dataToScreenValue(xmin, true);
      xmax = sm.dataToScreenValue(xmax, true);

      // grow by arrow sizes
      double arrowSize = 24.;
      xmin -= arrowSize;
      xmax += arrowSize;
      xmin = sm.toDataX(xmin, true);
      xmax = sm.toDataX(xmax, true);

      // The rectangle starts at y 0 and reaches the curve height, in data units.
      final Rectangle2D shape = new Rectangle2D.Double(xmin, 0., xmax - xmin, yMax);
      setBounds(shape);
    }
    // Cleared even when the bounds were emptied, so an empty result is not recomputed until the
    // next change.
    dirty = false;
  }

  @SuppressWarnings("synthetic-access")
  private final void scheduleRepaint() {
    // mark myself as dirty; the range is recomputed
    // on the next call to paint()
    dirty = true;
    invalidate();
    owner.getViewManager().repaint();
  }
}
