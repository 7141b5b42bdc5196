package bratenia.ccma.overlay3;

import bratenia.ccma.a.b.panel.EntryListener;
import bratenia.ccma.a.b.panel.EntryRegistry;
import bratenia.ccma.a.b.panel.NoOpLegendListener;
import bratenia.ccma.canvas.interaction.CanvasItem;
import bratenia.ccma.canvas.interaction.GraphPanelListener;
import bratenia.ccma.canvas.interaction.NullInteractionListener;
import bratenia.ccma.graph.view.SpectrumView;
import bratenia.ccma.render.plot.StyledPlot;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.cluster.ClusterKey;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.h.legend.ProfilerLegend;
import bratenia.ccma.profiler.settings.ProfileSettings;
import bratenia.util.range.DoubleRange;

import com.google.common.collect.Sets;

import java.awt.Color;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Shape;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.SwingUtilities;

/**
 * Displays class selections for the current compound in the current metabolite profile.
 */
final class SelectionOverlay extends AbstractCompoundLayer
{
   /**
    * Class from which shift-click range selections start. Plain clicks, ctrl-clicks and shift-clicks update it.
    */
   private ClusterKey anchorItem = null;

   // Listener for changes to this profile's legend entry
   private EntryListener settingsListener;

   // Objects which listen for selection-state changes
   private StateListener stateListener;

   // Objects which handle mouse interactions with the spectrum and compound overlays
   private GraphPanelListener hitListener;
   /**
    * Removed together with the graph-panel listener on teardown; it must be kept so the same
    * instance can be detached.
    */
   private MouseListener clickListener;

   /**
    * Constructor
    */
   public SelectionOverlay(ProfilerWindow window)
   {
      super(window);

      // Starts with the HIDDEN style flag; the layer draws through the heavy alpha fill set next.
      setStyles(new StyledPlot.StyleFlag[]{StyledPlot.StyleFlag.HIDDEN});
      setFillLevel(StyledPlot.FillLevel.HEAVY_ALPHA);

      // Use the color of this profile's legend entry
      ProfilerLegend legend = getWindow().getProfilerLegend();
      setLineColor(legend.getLegendState().getEntryColor(legend.getSelectedLine()));

      // Attach listeners
      attachListeners();
   }

   /**
    * Teardown: clears the range anchor before detaching, so a leftover anchor can't start a
    * shift-click range on a later compound.
    */
   @Override
   public void dispose()
   {
      anchorItem = null;
      detachListeners();
      super.dispose();
   }

   /** Attach listeners to the profile settings, the graph panel and the profile legend */
   private void attachListeners()
   {
      // Add a selection listener
      stateListener = new StateListener()
      {
         @Override
         public void onStateChanged(ObservableState source, String property)
         {
            // Selection and hover changes only repaint; they leave the anchor as it is, because
            // clicks on this layer set those properties themselves.
            if ("selclsts".equals(property))
            {
               invalidateCurve();
            }
            else if ("hovclst".equals(property))
            {
               invalidateCurve();
            }
            else if ("selcmpds".equals(property))
            {
               // Compound changed - clear anchor item
               anchorItem = null;
               // A new compound, spectrum or profile makes the old anchor's index point at a
               // different class, so the anchor is cleared first.
               invalidateCurve();
            }
            else if ("spctrum".equals(property))
            {
               anchorItem = null;
               invalidateCurve();
            }
            else if ("metaprofile".equals(property))
            {
               anchorItem = null;
               invalidateCurve();
            }
         }
      };

      // The same listener instance is registered for every property so that one removeListener
      // call in detachListeners drops all of them.
      ProfileSettings settings = getSettings();
      settings.addPropertyListener(stateListener, "selclsts");
      settings.addPropertyListener(stateListener, "hovclst");
      settings.addPropertyListener(stateListener, "selcmpds");
      settings.addPropertyListener(stateListener, "spctrum");
      settings.addPropertyListener(stateListener, "metaprofile");

      // Add a mouse interaction listener to the spectrum panel
      hitListener = new SelectionMouseHandler();
      getDataSet().addListener(hitListener);

      // This deselects classes when the user clicks on anything that isn't a hittable item
      clickListener = new MouseAdapter()
      {
         @Override
         public void mouseClicked(MouseEvent e)
         {
            // Any click that lands off the drag and spectrum selection layers clears the whole
            // class selection.
            CanvasItem item = getDataSet().itemAt(e.getPoint());
            if (!isHittable(item))
            {
               settings.setSelectedClasses(null);
            }
         }
      };
      getDataSet().addMouseListener(clickListener);

      // Observe changes to the legend entry that affect the appearance of the overlay
      ProfilerLegend legend = getWindow().getProfilerLegend();
      settingsListener = new NoOpLegendListener()
      {
         @Override
         public void onColorChanged(int index, Color newColor)
         {
            setLineColor(legend.getLegendState().getEntryColor(legend.getSelectedLine()));
         }

         @Override
         public void onSelectedChanged(int index, boolean selected)
         {
            // Repaint the plot when the entry's selection changes
            getDataSet().repaint();
         }
      };

      // Registered for this profile's entry only, so color and selection changes on other entries
      // are not received.
      legend.addStateListener(settingsListener, legend.getSelectedLine());
   }

   /** Detach listeners which observe change in the profile legend and/or profile settings */
   private void detachListeners()
   {
      // Detaches exactly the four instances stored by attachListeners; those fields must not be
      // replaced without detaching first.
      getSettings().removeListener(stateListener);
      getDataSet().removeListener(hitListener);
      getDataSet().removeMouseListener(clickListener);
      getWindow().getProfilerLegend().removeStateListener(settingsListener);
   }

   @Override
   public boolean isVisible()
   {
      // This layer is displayed only if its profile's legend entry is visible
      ProfilerLegend legend = getWindow().getProfilerLegend();
      EntryRegistry entryRegistry = legend.getLegendState();
      // Hidden whenever the legend entry is hidden, even if the base layer would show itself.
      return super.isVisible() && entryRegistry.isEntryVisible(legend.getSelectedLine());
   }

   /** Returns the compound which this layer is selecting classes of */
   @Override
   protected CompoundKey getCompoundKey()
   {
      return getSettings().getSelectedCompound();
   }

   /**
    * Returns the set of selected classes together with the hovered class, if any.
    */
   @Override
   protected Set getClusterKeys()
   {
      ProfileSettings settings = getSettings();
      // Copy the set so the settings' own set is not altered
      Set selected = new HashSet(settings.getSelectedClasses());
      ClusterKey hovered = settings.getHoveredClass();

      // The hovered class is drawn as if it were selected but is never added to the settings'
      // selection.
      if (hovered != null)
      {
         selected.add(hovered);
      }

      return selected;
   }
   
   /** Returns the class under the mouse pointer for the specified canvas item, or null if there is none. */
   private final ClusterKey findItemAt(CanvasItem item)
   {
      // The default bounds exclude no point, so the pointer test below passes unless the spectrum
      // overlay supplies its shape.
      Shape ignoreBounds = CanvasItem.EMPTY_BOUNDS;
      PeakCompound currCompound = (PeakCompound)getSettings().getSelectedCompoundData();
      int index = -1;
      
      if (currCompound != null)
      {
         if (item instanceof DragSelectionOverlay)
         {
            // Get the class being dragged from the drag layer
            index = ((DragSelectionOverlay)item).draggingIndex();
         }
         else if (item instanceof SpectrumSelectionOverlay)
         {
            SpectrumSelectionOverlay spectrumOverlay = (SpectrumSelectionOverlay)item;
            index = spectrumOverlay.draggingIndex();
            // Points inside the spectrum overlay's own shape are skipped by the nearest-class
            // search below.
            ignoreBounds = spectrumOverlay.getHandleShape(false);
         }
         else
         {
            // Callers check isHittable first, so only the two overlay types reach this branch.
            assert (!isHittable(item));
         }
      }

      // Without a class from the layers, find the class nearest to the mouse pointer
      if (index == -1 && currCompound != null && isHittable(item))
      {
         // The pointer's current screen position is used, not the event point, so the result
         // follows the mouse even for deferred events.
         Point point = MouseInfo.getPointerInfo().getLocation();
         SpectrumView spectrumView = getDataSet();
         SwingUtilities.convertPointFromScreen(point, spectrumView);
         
         // Ignore points that lie inside the spectrum selection overlay's shape
         boolean testHit = (point != null && !ignoreBounds.contains(point));

         if (testHit)
         {
            double argPts = spectrumView.screenToDataValue(point.x, true);
            double argPpm = getSettings().getSpectrum().convertScale(FrequencyUnit.PTS, FrequencyUnit.PPM, argPts);

            int size = currCompound.size();
            double minDiff = Double.POSITIVE_INFINITY;
            int hitClusterId = -1;
            // Picks the class whose PPM is closest to the pointer. For example, with PPMs 1.2, 3.4
            // and 3.9 and a pointer at 3.6, index 1 wins with a difference of 0.2. On a tie the
            // lower index wins because the comparison is strict. An empty compound leaves -1.
            for (int i = 0; i < size; i++)
            {
               double diff = Math.abs(currCompound.midpoint(i) - argPpm);
               if (diff < minDiff)
               {
                  minDiff = diff;
                  hitClusterId = i;
               }
            }

            boolean inRange = (hitClusterId != -1);
            if (inRange)
            {
               index = hitClusterId;
            }
         }
      }
      
      ClusterKey hit = null;
      // isValidIndex rejects -1 along with any other out-of-range index, so a miss yields null.
      if (currCompound != null && currCompound.isValidIndex(index))
      {
         hit = new ClusterKey(currCompound.getKey(), index);
      }
      
      return hit;
   }
   
   /**
    * Returns true if the specified item is a type that should be hittable. 
    */
   private final boolean isHittable(CanvasItem item)
   {
      return (item instanceof DragSelectionOverlay) || (item instanceof SpectrumSelectionOverlay);
   }
   
   /**
    * Selects the range of classes spanning the first class to the second class, where the range is defined based on
    * the PPM value of each class.
    */
   private final void selectRange(ClusterKey common, ClusterKey hit)
   {
      // The range covers both end classes in either order of PPM. Every class whose PPM falls
      // between them is selected, even if the user never clicked it, and the previous selection is
      // replaced.
      ProfileSettings settings = getSettings();
      PeakCompound compoundData = (PeakCompound)settings.getSelectedCompoundData();
      CompoundKey compound = settings.getSelectedCompound();
      assert (compoundData != null && compound != null);
   
      // Construct a range based on the clusters' PPM values, then walk the entire compound to compile a list of clusters
      DoubleRange range = new DoubleRange(compoundData.midpoint(common.getIndex()), compoundData.midpoint(hit.getIndex()));
      Set<ClusterKey> ids = Sets.newHashSet();
      int size = compoundData.size();
      for (int i = 0; i < size; i++)
      {
         if (range.contains(compoundData.midpoint(i)))
         {
            ids.add(new ClusterKey(compound, i));
         }
      }
      
      // Commit the selection change
      settings.setSelectedClasses(ids);
   }
   
   /**
    * Handles mouse interactions with hittable items and uses them to change the selected and hovered classes.
    */
   private class SelectionMouseHandler extends NullInteractionListener
   {
      @Override
      public void onClick(CanvasItem item, MouseEvent e)
      {
         if (!isHittable(item))
         {
            return;
         }
         ProfileSettings settings = getSettings();
         ClusterKey hit = findItemAt(item);
         // Plain clicks only; ctrl and shift presses are handled in onPress, so they are excluded
         // here to avoid handling them twice.
         boolean doClick = (hit != null && UiHelper.isPrimaryButtonClick(e) &&
            !UiHelper.isPrimaryModifierOnly(e) && !UiHelper.isShiftOnly(e));

         if (doClick)
         {
            // Starts empty, so a single click replaces the whole selection rather than adding to
            // it.
            Set ids = Sets.newHashSet();

            // A double-click selects every class of the compound, not just the one clicked.
            if (e.getClickCount() >= 2)
            {
               // Double-click - select all clusters in the current compound
               PeakCompound compoundData = (PeakCompound)settings.getSelectedCompoundData();
               CompoundKey compound = settings.getSelectedCompound();
               assert (compoundData != null && compound != null);

               int size = compoundData.size();
               for (int i = 0; i < size; i++)
               {
                  ids.add(new ClusterKey(compound, i));
               }
            }
            else if (settings.isClassSelected(hit))
            {
               // Clicked an already-selected item - deselect it
               ids.remove(hit);
               anchorItem = null;
               // The clicked class stays the hovered class
               settings.setHoveredClass(hit);
            }
            else
            {
               // Clicked an unselected item - select it
               ids.add(hit);
               // The clicked class becomes the start of the next shift-click range.
               anchorItem = hit;
            }

            settings.setSelectedClasses(ids);
         }
      }

      @Override
      public void onEnter(CanvasItem item, MouseEvent e)
      {
         if (!isHittable(item))
         {
            return;
         }
         getSettings().setHoveredClass(findItemAt(item));
      }

      @Override
      public void onExit(CanvasItem item, MouseEvent e)
      {
         if (!isHittable(item))
         {
            return;
         }
         getSettings().setHoveredClass(null);
      }

      @Override
      public void onMove(CanvasItem item, MouseEvent e)
      {
         if (!isHittable(item))
         {
            return;
         }
         getSettings().setHoveredClass(findItemAt(item));
      }

      @Override
      public void onPress(CanvasItem item, MouseEvent e)
      {
         if (!isHittable(item))
         {
            return;
         }
         ProfileSettings settings = getSettings();
         ClusterKey hit = findItemAt(item);
         // Unlike onClick, modified presses are let through here so shift and ctrl can be handled.
         boolean doClick = (hit != null && UiHelper.isPrimaryButtonClick(e));
   
         // Handle Shift and Ctrl clicks
         // N.B. Shift must be checked first since Shift+Ctrl is treated as Shift
         if (doClick)
         {
            // Shift is tested before ctrl, so Shift+Ctrl behaves as a range selection.
            if (UiHelper.isShiftPrimary(e) || UiHelper.isShiftOnly(e))
            {
               // A shift-press on the anchor itself, or with no anchor, only sets the anchor and
               // leaves the selection alone.
               if (anchorItem != null && !anchorItem.equals(hit))
               {
                  // An anchor has been found that differs from the item under the mouse - select the range
                  selectRange(anchorItem, hit);
               }
   
               anchorItem = hit;
            }
            else if (UiHelper.isPrimaryModifierOnly(e))
            {
               // Copied so the toggle doesn't change the settings' set before setSelectedClasses
               // is called.
               Set selection = new HashSet(settings.getSelectedClasses());
               
               if (selection.contains(hit))
               {
                  // Clicked an already-selected item - deselect it
                  selection.remove(hit);
               }
               else
               {
                  // Clicked an unselected item - select it
                  selection.add(hit);
               }
   
               settings.setSelectedClasses(selection);
               anchorItem = hit;
            }
            else
            {
               // If the clicked class isn't selected, deselect classes
               if (!settings.isClassSelected(hit))
               {
                  settings.setSelectedClasses(null);
               }
               
               anchorItem = null;
            }
   
            // The pressed class stays hovered, so a drag that starts right away includes it.
            settings.setHoveredClass(hit);
         }
   
         // Repaint the spectrum view
         getDataSet().repaint();
      }

      @Override
      public void onRelease(CanvasItem item, MouseEvent e)
      {
         if (!isHittable(item))
         {
            return;
         }
         // Repaint the spectrum view
         getDataSet().repaint();
      }
   }
}
