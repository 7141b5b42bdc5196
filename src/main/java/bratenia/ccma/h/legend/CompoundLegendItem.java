/*
 * A legend row that shows the custom color of one fixed compound, or of the currently selected
 * compound when the row sits on the legend's selection line. On the graphics thread, the
 * constructor chooses the compound, registers listeners through rebuildActionBar and syncs the
 * row. Later, preference, settings and annotation events recolor the row through layoutComponents.
 * reset removes those listeners before the superclass reset runs. resolveCompound is the lookup
 * shared by layout and by the annotation filter.
 */
package bratenia.ccma.h.legend;

import bratenia.ccma.application.prefs.PrefListener;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.annotation.Annotations;
import bratenia.ccma.annotation.NoOpListener;
import bratenia.ccma.annotation.ProfileListener;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.colorpicker.ColorButton;
import bratenia.ccma.a.b.panel.CategoryPanel;
import bratenia.ccma.a.b.panel.LegendEntry;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.settings.ProfileSettings;
import bratenia.util.GuiUtils;
import bratenia.util.command.GraphicsThreads;

final class CompoundLegendItem extends LegendEntry {
   /**
    * Null means the row follows the current selection instead of a fixed compound.
    */
   private CompoundKey compound = null;
   private PrefListener colorListener;
   private StateListener metaListener;
   private ProfileListener compoundListener;

   public CompoundLegendItem(CategoryPanel panel, final int index, ColorButton picker) {
      super(panel, index, picker);
      GraphicsThreads.runOnGraphicsThread(new Runnable() {
         @Override
         public void run() {
            ProfilerLegend legend = (ProfilerLegend)CompoundLegendItem.this.getCategoryPanel().getRegistry();
            // A row whose index is missing from the legend state gets no compound, no listeners
            // and no sync.
            if (legend.getLegendState().containsEntry(index)) {
               // The selection entry follows whichever compound is currently selected
               if (index == legend.getSelectedLine()) {
                  CompoundLegendItem.this.compound = null;
               } else {
                  CompoundLegendItem.this.compound = (CompoundKey)legend.getEntryCompounds().get(index);
               }

               CompoundLegendItem.this.rebuildActionBar();
               CompoundLegendItem.this.syncWithModel();
            }

         }
      });
   }

   @Override
   public void reset() {
      GraphicsThreads.runOnGraphicsThread(new Runnable() {
         @Override
         public void run() {
            CompoundLegendItem.this.unregisterListeners();
            CompoundLegendItem.super.reset();
         }
      });
   }

   @Override
   protected void syncWithModel() {
      super.syncWithModel();
      this.layoutComponents();
   }

   /**
    * Returns the fixed compound if there is one, otherwise the key of the selected compound data,
    * or null when nothing is selected.
    */
   private CompoundKey resolveCompound() {
      CompoundKey key;
      if (this.compound != null) {
         key = this.compound;
      } else {
         Compound selected = ((ProfilerLegend)this.getCategoryPanel().getRegistry()).getProfiler().getSettings().getSelectedCompoundData();
         key = selected == null ? null : selected.getKey();
      }

      return key;
   }

   /**
    * Shows only the custom color from findColor, or no color when no compound resolves; the
    * preference fallback in getColor is not used here.
    */
   private void layoutComponents() {
      ProfilerWindow window = ((ProfilerLegend)this.getCategoryPanel().getRegistry()).getProfiler();
      CompoundKey key = this.resolveCompound();
      this.setColor(key == null ? null : CompoundColorMenu.findColor(window, key));
   }

   /**
    * Registers three listeners, kept in fields for unregisterListeners: one on the select-line
    * preference, one on the metaprofile and selcmpds settings properties, and one on the compound
    * profile.
    */
   private void rebuildActionBar() {
      ProfilerLegend legend = (ProfilerLegend)this.getCategoryPanel().getRegistry();
      this.colorListener = new PrefListener() {
         @Override
         public void prefChanged(String prefKey) {
            CompoundLegendItem.this.layoutComponents();
         }
      };
      Prefs.addListener(this.colorListener, "profiler.color.selectline");
      ProfileSettings settings = legend.getProfiler().getSettings();
      this.metaListener = new StateListener() {
         @Override
         public void onStateChanged(ObservableState state, String property) {
            CompoundLegendItem.this.layoutComponents();
         }
      };
      settings.addPropertyListener(this.metaListener, "metaprofile");
      settings.addPropertyListener(this.metaListener, "selcmpds");
      this.compoundListener = new NoOpListener() {
         @Override
         public void onBatchChanged(boolean adjusting) {
            // A batch can touch any compound, so only the adjusting flag is checked here.
            if (!adjusting) {
               CompoundLegendItem.this.layoutComponents();
            }

         }

         @Override
         public void onAnnotationChanged(CompoundKey key, Annotations oldAnnotations, Annotations newAnnotations, boolean adjusting) {
            // Only the row's own compound matters. It is resolved at event time, so a selection
            // row compares against whatever is selected at that moment.
            if (!adjusting && GuiUtils.safeEquals(key, CompoundLegendItem.this.resolveCompound())) {
               CompoundLegendItem.this.layoutComponents();
            }

         }
      };
      settings.getFilterAdapter().putProfile(this.compoundListener, false);
   }

   /**
    * Detaches the listeners registered by rebuildActionBar; reset calls it on the graphics thread.
    */
   private void unregisterListeners() {
      Prefs.removeListener(this.colorListener);
      ProfileSettings settings = ((ProfilerLegend)this.getCategoryPanel().getRegistry()).getProfiler().getSettings();
      settings.removeListener(this.metaListener);
      settings.getFilterAdapter().removeProfile(this.compoundListener);
   }
}
