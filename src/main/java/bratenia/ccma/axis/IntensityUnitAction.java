/*
 * Command that sets the chart's Y scale to one intensity unit when run. Three menu actions, one
 * each for the SI, NI and PTS units, take their name from the unit's label and forward to an
 * external listener under a fixed command key.
 */
package bratenia.ccma.axis;

import bratenia.ccma.graph.view.GraphSettings;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.chemistry.IntensityUnit;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import java.awt.event.ActionListener;

public final class IntensityUnitAction extends SimpleCommand {
   public IntensityUnitAction(GraphSettings chart, IntensityUnit unit) {
      super(true, false);
      // A null chart or unit is rejected here, so run() never works on a missing value.
      if((chart == null) || (unit == null)) throw new IllegalArgumentException("received null parameter");
      this.chart = chart;
      this.unit = unit;
   }
   
   
   @Override
   public void run() {
      super.run();
      // The graphics-thread check comes before setYScale, so the chart is changed only after that
      // check.
      GraphicsThreads.checkGraphicsThread(true);
      chart.setYScale(unit);
   }
   
   
   public static class SiUnitItem extends DelegatingAction {
      public SiUnitItem(final ActionListener export) {
         super(export);
         // The label comes from the unit, and the action command key is the string that tells the
         // listener which item fired. applyPending is called after both are assigned.
         name = IntensityUnit.SI.getLabel();
         actionCommandKey = "switch-to-si-command";
         applyPending();
      }
   }
   
   
   public static class NiUnitItem extends DelegatingAction {
      public NiUnitItem(final ActionListener export) {
         super(export);
         name = IntensityUnit.NI.getLabel();
         actionCommandKey = "switch-to-ni-command";
         applyPending();
      }
   }
   
   
   public static class YptsUnitItem extends DelegatingAction {
      public YptsUnitItem(final ActionListener export) {
         super(export);
         name = IntensityUnit.PTS.getLabel();
         actionCommandKey = "switch-to-ypts-command";
         applyPending();
      }
   }
   
   
   private final GraphSettings chart;
   protected final IntensityUnit unit;
}
