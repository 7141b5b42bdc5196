/*
 * Keeps a legend category in step with the compounds that the window's meta profile marks as
 * pinned, with one row for each pinned compound that is also present in the selection cache.
 * pinnedCompounds maps each shown compound key to its legend entry index. refresh rebuilds that
 * map by removing stale rows, adding new ones and recoloring every row. refresh runs once after
 * construction and again on settings events, non-adjusting annotation events, cache events and
 * select-line preference events. Row and category commands arrive through handleEntryAction and
 * isKnownAction, which mostly submit edit commands to the window instead of changing rows
 * directly.
 */
package bratenia.ccma.h.legend;

import bratenia.ccma.application.ParameterRanges;
import bratenia.ccma.application.prefs.PrefListener;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.annotation.Annotations;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.annotation.NoOpListener;
import bratenia.ccma.annotation.ProfileListener;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.colorpicker.ColorButton;
import bratenia.ccma.a.b.panel.EntryRegistry;
import bratenia.ccma.a.b.panel.LabelStyle;
import bratenia.ccma.a.b.panel.LegendAction;
import bratenia.ccma.a.b.panel.LegendCategory;
import bratenia.ccma.a.b.panel.LegendEntry;
import bratenia.ccma.a.b.panel.LegendPanel;
import bratenia.ccma.a.c.subtraction.SubtractionEntry;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.h.cache.CacheListener;
import bratenia.ccma.h.cache.CompoundCache;
import bratenia.ccma.h.cache.NoOpCacheListener;
import bratenia.ccma.h.actions.adjust.AdjustColorsCommand;
import bratenia.ccma.h.actions.adjust.AnnotationEditCommand;
import bratenia.ccma.h.actions.adjust.PinAdjust;
import bratenia.ccma.profiler.settings.ProfileSettings;
import bratenia.util.command.GraphicsThreads;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.awt.Color;
import java.text.Format;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public abstract class LegendPinnedCompounds extends SubtractionEntry {
   /**
    * The single category that holds all pinned rows. createEntry and createEntryPicker compare
    * against it by identity to give those rows compound-specific widgets.
    */
   private static final LegendCategory legendGroup;
   private final LegendAction.CategoryAction unpinAllItem;
   private final ProfilerWindow host;
   /**
    * Maps each shown compound key to its legend entry index. The rows and this map change
    * together, only in pinCompound and unpinCompound.
    */
   private final Map pinnedCompounds;
   private final LegendAction.CategoryAction singleColorItem;
   private final LegendAction.CategoryAction autoColorItem;
   static final boolean assertionsDisabled;
   /**
    * Formats a compound's rate for the row description, using the format created from the ph
    * spinner range.
    */
   private static final Format legendFormat;
   private ProfileListener compoundListener;
   private StateListener metaListener;
   private CacheListener legendListener;
   private PrefListener selectLineColorListener;

   static {
      assertionsDisabled = !LegendPinnedCompounds.class.desiredAssertionStatus();
      legendGroup = new LegendCategory(ProfilerMessages.legendCompoundCategoryName$, 20, LegendCategory.SortOrder.ALPHABETICALLY);
      legendFormat = ParameterRanges.phSpinnerRange.createFormat();
   }

   /**
    * Listeners are registered at once, while adding the category and the first refresh are queued
    * through invokeLater.
    */
   public LegendPinnedCompounds(ProfilerWindow window) {
      super(window);
      this.pinnedCompounds = Maps.newHashMap();
      this.host = window;
      this.unpinAllItem = new LegendPinnedCompounds.UnpinAllItem(this, legendGroup);
      this.singleColorItem = new LegendPinnedCompounds.AutoColorAllItem(this, legendGroup);
      this.autoColorItem = new LegendPinnedCompounds.SingleColorAllItem(this, legendGroup);
      this.updateButtons();
      GraphicsThreads.invokeLater(new Runnable() {
         @Override
         public void run() {
            LegendPinnedCompounds.this.addCategoryActions(LegendPinnedCompounds.legendGroup, new LegendAction[0]);
            LegendPinnedCompounds.this.refresh();
         }
      });
   }

   /**
    * Rows are removed while the map is still intact. Listeners are then detached so no later event
    * refills the category, and only then does the superclass dispose.
    */
   @Override
   public void dispose() {
      this.unpinAll();
      this.syncOverlays();
      super.dispose();
   }

   /**
    * Every listener here calls refresh. Annotation and batch events are ignored while adjusting.
    */
   private void updateButtons() {
      ProfileSettings settings = this.host.getSettings();
      this.metaListener = new StateListener() {
         @Override
         public void onStateChanged(ObservableState state, String property) {
            LegendPinnedCompounds.this.refresh();
         }
      };
      settings.addPropertyListener(this.metaListener, "metaprofile");
      settings.addPropertyListener(this.metaListener, "selcmpds");
      this.compoundListener = new NoOpListener() {
         @Override
         public void onBatchChanged(boolean adjusting) {
            if (!adjusting) {
               LegendPinnedCompounds.this.refresh();
            }

         }

         @Override
         public void onAnnotationChanged(CompoundKey key, Annotations oldAnnotations, Annotations newAnnotations, boolean adjusting) {
            if (!adjusting) {
               LegendPinnedCompounds.this.refresh();
            }

         }
      };
      settings.getFilterAdapter().putProfile(this.compoundListener, false);
      CompoundCache cache = settings.getSelectionModel();
      this.legendListener = new NoOpCacheListener() {
         @Override
         public void onLoadFinished() {
            LegendPinnedCompounds.this.refresh();
         }

         @Override
         public void onCompoundToggled(CompoundKey key, boolean enabled) {
            LegendPinnedCompounds.this.refresh();
         }
      };
      cache.addListener(this.legendListener);
      this.selectLineColorListener = new PrefListener() {
         @Override
         public void prefChanged(String key) {
            LegendPinnedCompounds.this.refresh();
         }
      };
      Prefs.addListener(this.selectLineColorListener, "profiler.color.selectline");
   }

   /**
    * Detaches the four listeners registered by updateButtons; it leaves the rows alone.
    */
   private void syncOverlays() {
      ProfileSettings settings = this.host.getSettings();
      settings.removeListener(this.metaListener);
      settings.getFilterAdapter().removeProfile(this.compoundListener);
      settings.getSelectionModel().removeListener(this.legendListener);
      Prefs.removeListener(this.selectLineColorListener);
   }

   @Override
   protected boolean handleEntryAction(LegendEntry legendEntry, final int index, String command) {
      boolean handled = false;
      MetaProfile metaProfile = this.host.getSettings().getMetaProfile();
      CompoundKey key = null;
      Iterator entries = this.pinnedCompounds.entrySet().iterator();

      while(entries.hasNext()) {
         Entry entry = (Entry)entries.next();
         if (index == (Integer)entry.getValue()) {
            key = (CompoundKey)entry.getKey();
            break;
         }
      }

      boolean applicable = key != null && metaProfile != null;
      AnnotationEditCommand editCommand;
      // The picked color is submitted as a single-color edit. The row is then set to getColor,
      // which falls back to the select-line preference when the compound has no custom color.
      if (applicable && "legend.changed.color".equals(command)) {
         Color color = legendEntry.getColor();
         editCommand = AdjustColorsCommand.createSingleColorCommand(this.host, key, color);
         this.host.submit(editCommand, true);
         this.getLegendState().setEntryColor(index, CompoundColorMenu.getColor(this.host, key));
         handled = true;
      } else if (applicable && "legend.changed.bold".equals(command)) {
         this.host.getSettings().setSelectedCompounds(ImmutableSet.of(key));
         handled = true;
      } else if (applicable && "unpin-compound-with-legend".equals(command)) {
         editCommand = PinAdjust.createForCompound(this.host, key, false);
         this.host.submit(editCommand, true);
         handled = true;
      } else {
         handled = super.handleEntryAction(legendEntry, index, command);
      }

      return handled;
   }

   @Override
   protected boolean isKnownAction(LegendCategory category, String command) {
      boolean handled = false;
      // Unpin-all submits a PinAdjust. The two color commands submit a ColorUpdater built with
      // true for auto-color-all-pinned and false for single-color-all-pinned.
      if ("unpin-all-compounds-with-legend".equals(command)) {
         AnnotationEditCommand editCommand = PinAdjust.createUnpinAll(this.host);
         this.host.submit(editCommand, true);
         handled = true;
      } else {
         ColorUpdater updater;
         if ("auto-color-all-pinned".equals(command)) {
            updater = new ColorUpdater(this.host, true);
            this.host.submit(updater, false);
            handled = true;
         } else if ("single-color-all-pinned".equals(command)) {
            updater = new ColorUpdater(this.host, false);
            this.host.submit(updater, false);
            handled = true;
         } else {
            handled = super.isKnownAction(category, command);
         }
      }

      return handled;
   }

   @Override
   protected LegendEntry createEntry(final LegendCategory category, final int index) {
      LegendEntry legendEntry;
      if (category == legendGroup) {
         legendEntry = new CompoundLegendItem(this.getCategoryPanel(category), index, this.createEntryPicker(category, index, this.getLegendState().getEntry(index)));
      } else {
         legendEntry = super.createEntry(category, index);
      }

      return legendEntry;
   }

   @Override
   protected ColorButton createEntryPicker(LegendCategory category, int index, LabelStyle style) {
      ColorButton picker;
      if (category == legendGroup) {
         picker = new CompoundColorMenu((ProfilerWindow)this.getModel());
      } else {
         picker = super.createEntryPicker(category, index, style);
      }

      return picker;
   }

   /**
    * A null compound gets an empty description; otherwise the formatted rate is filled into the
    * message template.
    */
   private static String describeCompound(Compound compound) {
      return compound == null ? "" : ProfilerMessages.printf(ProfilerMessages.legendCompoundDescriptionText$, new Object[]{legendFormat.format(compound.getRate())});
   }

   /**
    * Must run on the graphics thread. A null or already pinned key throws
    * IllegalArgumentException. A compound missing from the cache, or one without annotations, is
    * skipped without error and the map stays unchanged, so a later refresh tries again.
    */
   private void pinCompound(CompoundKey key) {
      GraphicsThreads.checkGraphicsThread(true);
      if (key != null && !this.pinnedCompounds.containsKey(key)) {
         EntryRegistry registry = this.getLegendState();
         ProfileSettings settings = this.host.getSettings();
         Compound compound = settings.getSelectionModel().getIndexSet(key);
         MetaProfile metaProfile = settings.getMetaProfile();
         Annotations annotations = metaProfile == null ? null : metaProfile.getAnnotation(key);
         if (annotations != null && compound != null) {
            // The row is labelled with the compound name and its rate description; refresh sets
            // the row's color after pinning.
            LabelStyle style = new LabelStyle(compound.getName(), describeCompound(compound), true, true, false, Color.BLACK);
            int index = this.addEntry(style, legendGroup);
            // Each row offers select, color, bold and unpin actions.
            this.addEntryActions(index, new LegendAction[]{new LegendPanel.SelectAction(this, index), new LegendPanel.ColorAction(this, index), new LegendPanel.BoldAction(this, index), new UnpinCompoundItem(this, index)});
            if (!assertionsDisabled && !registry.containsEntry(index)) {
               throw new AssertionError();
            }

            this.pinnedCompounds.put(key, index);
         }
      } else {
         throw new IllegalArgumentException();
      }
   }

   /**
    * Removes both the row and its map entry. A null or unknown key throws
    * IllegalArgumentException.
    */
   private void unpinCompound(CompoundKey key) {
      GraphicsThreads.checkGraphicsThread(true);
      if (key != null && this.pinnedCompounds.containsKey(key)) {
         int index = (Integer)this.pinnedCompounds.get(key);
         this.removeEntry(index);
         this.pinnedCompounds.remove(key);
      } else {
         throw new IllegalArgumentException();
      }
   }

   /**
    * Unpins every shown compound. The assertion checks that the map ends up empty.
    */
   private void unpinAll() {
      // Iterate over a copy, unpinCompound removes from the map
      Iterator keys = (new HashSet(this.pinnedCompounds.keySet())).iterator();

      while(keys.hasNext()) {
         CompoundKey key = (CompoundKey)keys.next();
         this.unpinCompound(key);
      }

      if (!assertionsDisabled && this.pinnedCompounds.size() != 0) {
         throw new AssertionError();
      }
   }

   /**
    * Reconciles the rows with the meta profile. Without a meta profile or a spectrum the wanted
    * set stays empty, so every row is removed. Example: with rows for A and B and a wanted set of
    * B and C, A is unpinned, C is pinned, and then B and C are recolored.
    */
   private void refresh() {
      ProfileSettings settings = this.host.getSettings();
      MetaProfile metaProfile = settings.getMetaProfile();
      CompoundCache cache = settings.getSelectionModel();
      // A sorted set using the keys' natural order, so new rows are pinned in a stable order.
      Set pinnedKeys = Sets.newTreeSet();
      if (metaProfile != null && settings.getSpectrum() != null) {
         Map annotationsByKey = metaProfile.snapshot();
         Iterator keys = annotationsByKey.keySet().iterator();

         while(keys.hasNext()) {
            CompoundKey key = (CompoundKey)keys.next();
            Annotations annotations = (Annotations)annotationsByKey.get(key);
            // A pinned compound that is absent from the selection cache gets no row, which matches
            // pinCompound's need for cache data.
            if (cache.getIndexSet(key) != null && annotations.isPinned()) {
               pinnedKeys.add(key);
            }
         }
      }

      // The keys are copied because unpinCompound removes entries from the map during this loop.
      Iterator shown = (new HashSet(this.pinnedCompounds.keySet())).iterator();

      while(shown.hasNext()) {
         CompoundKey key = (CompoundKey)shown.next();
         if (!pinnedKeys.contains(key)) {
            this.unpinCompound(key);
         }
      }

      Iterator wanted = pinnedKeys.iterator();

      while(wanted.hasNext()) {
         CompoundKey key = (CompoundKey)wanted.next();
         if (!this.pinnedCompounds.containsKey(key)) {
            this.pinCompound(key);
         }
      }

      // Every row, old or new, takes its color from getColor and its selected state from the
      // settings.
      EntryRegistry registry = this.getLegendState();
      Iterator entries = this.pinnedCompounds.entrySet().iterator();

      while(entries.hasNext()) {
         Entry entry = (Entry)entries.next();
         CompoundKey key = (CompoundKey)entry.getKey();
         int index = (Integer)entry.getValue();
         registry.setEntryColor(index, CompoundColorMenu.getColor(this.host, key));
         registry.setEntrySelected(index, settings.isCompoundSelected(key));
      }

      // Unpin-all is offered only when two or more rows exist; with one row or none, all three
      // category actions are removed. With several rows, exactly one of the two color-all actions
      // is shown, chosen by whether hasVisibleCompound returns true.
      boolean severalPinned = this.pinnedCompounds.size() > 1;
      boolean visibleCompound = ColorUpdater.hasVisibleCompound(this.host);
      if (severalPinned) {
         this.addCategoryAction(legendGroup, this.unpinAllItem);
         if (visibleCompound) {
            this.removeCategoryAction(legendGroup, this.singleColorItem);
            this.addCategoryAction(legendGroup, this.autoColorItem);
         } else {
            this.addCategoryAction(legendGroup, this.singleColorItem);
            this.removeCategoryAction(legendGroup, this.autoColorItem);
         }
      } else {
         this.removeCategoryAction(legendGroup, this.unpinAllItem);
         this.removeCategoryAction(legendGroup, this.singleColorItem);
         this.removeCategoryAction(legendGroup, this.autoColorItem);
      }

   }

   /**
    * Returns a new index-to-compound map, the inverse of pinnedCompounds. The assertion fails if
    * two compounds share an index. Must run on the graphics thread.
    */
   public Map getEntryCompounds() {
      GraphicsThreads.checkGraphicsThread(true);
      Map compounds = Maps.newHashMap();
      Iterator entries = this.pinnedCompounds.entrySet().iterator();

      while(entries.hasNext()) {
         Entry entry = (Entry)entries.next();
         compounds.put(entry.getValue(), entry.getKey());
      }

      if (!assertionsDisabled && compounds.size() != this.pinnedCompounds.size()) {
         throw new AssertionError();
      } else {
         return compounds;
      }
   }

   /**
    * Category action carrying the unpin-all command handled in isKnownAction.
    */
   private static class UnpinAllItem extends LegendAction.CategoryAction {
      public UnpinAllItem(LegendPanel panel, LegendCategory category) {
         super(panel, category);
         this.actionCommandKey = "unpin-all-compounds-with-legend";
         this.iconName = "/graphics/icons/common/legend/16x16/hide.item.png";
         this.description = ProfilerMessages.legendUnpinAllToolTipText$;
         this.priority = 20;
         this.applyPending();
      }
   }

   /**
    * Row action carrying the unpin command handled in handleEntryAction.
    */
   private static class UnpinCompoundItem extends LegendAction.EntryAction {
      public UnpinCompoundItem(LegendPanel panel, int index) {
         super(panel, index);
         this.actionCommandKey = "unpin-compound-with-legend";
         this.iconName = "/graphics/icons/common/legend/16x16/hide.item.png";
         this.description = ProfilerMessages.singular(ProfilerMessages.legendPinCompoundToolTipText$);
         this.priority = 10;
         this.applyPending();
      }
   }

   /**
    * Category action carrying the auto-color-all-pinned command; refresh shows it and the
    * single-color action as alternatives.
    */
   private static class AutoColorAllItem extends LegendAction.CategoryAction {
      public AutoColorAllItem(LegendPanel panel, LegendCategory category) {
         super(panel, category);
         this.actionCommandKey = "auto-color-all-pinned";
         this.iconName = "/graphics/icons/common/legend/16x16/auto.color.png";
         this.description = ProfilerMessages.legendAutoColorAllPinnedToolTipText$;
         this.priority = 14;
         this.applyPending();
      }
   }

   /**
    * Category action carrying the single-color-all-pinned command handled in isKnownAction.
    */
   private static class SingleColorAllItem extends LegendAction.CategoryAction {
      public SingleColorAllItem(LegendPanel panel, LegendCategory category) {
         super(panel, category);
         this.actionCommandKey = "single-color-all-pinned";
         this.iconName = "/graphics/icons/common/legend/16x16/single.color.png";
         this.description = ProfilerMessages.legendSingleColorAllPinnedToolTipText$;
         this.priority = 15;
         this.applyPending();
      }
   }
}
