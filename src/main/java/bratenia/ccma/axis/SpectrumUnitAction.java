/*
 * Command that sets the chart's X scale to one frequency unit when run. Three menu actions, one
 * each for the PPM, HZ and PTS units, take their name from the unit's label and forward to an
 * external listener under a fixed command key.
 */
package bratenia.ccma.axis;

import bratenia.ccma.graph.view.GraphSettings;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import java.awt.event.ActionListener;

public final class SpectrumUnitAction extends SimpleCommand {
   public SpectrumUnitAction(GraphSettings chart, FrequencyUnit unit) {
      super(true, false);
      // A null chart or unit is rejected here, so run() never works on a missing value.
      if((chart == null) || (unit == null)) throw new IllegalArgumentException("received null parameter");
      this.chart = chart;
      this.unit = unit;
   }
   
   
   @Override
   public void run() {
      super.run();
      // The graphics-thread check comes before setXScale, so the chart is changed only after that
      // check.
      GraphicsThreads.checkGraphicsThread(true);
      chart.setXScale(unit);
   }
   
   
   public static class PpmUnitItem extends DelegatingAction {
      public PpmUnitItem(final ActionListener export) {
         super(export);
         // The label comes from the unit, and the action command key is the string that tells the
         // listener which item fired. applyPending is called after both are assigned.
         name = FrequencyUnit.PPM.getLabel();
         actionCommandKey = "switch-to-ppm-command";
         applyPending();
      }
   }
   
   
   public static class HzUnitItem extends DelegatingAction {
      public HzUnitItem(final ActionListener export) {
         super(export);
         name = FrequencyUnit.HZ.getLabel();
         actionCommandKey = "switch-to-hz-command";
         applyPending();
      }
   }
   
   
   public static class PtsUnitItem extends DelegatingAction {
      public PtsUnitItem(final ActionListener export) {
         super(export);
         name = FrequencyUnit.PTS.getLabel();
         actionCommandKey = "switch-to-pts-command";
         applyPending();
      }
   }
   
   
   private final GraphSettings chart;
   protected final FrequencyUnit unit;
}
