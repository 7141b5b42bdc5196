package bratenia.ccma.overlay3;

import bratenia.ccma.a.b.panel.EntryListener;
import bratenia.ccma.a.b.panel.EntryRegistry;
import bratenia.ccma.a.b.panel.NoOpLegendListener;
import bratenia.ccma.ui.popup.PopupMenuBase;
import bratenia.ccma.graph.view.SpectrumView;
import bratenia.ccma.render.plot.StyledPlot;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.cluster.ClusterKey;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.profiler.CompoundPopupMenu;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.h.actions.adjust.AdjustConcentrationAndTransformCommand;
import bratenia.ccma.h.actions.adjust.ConcentrationAdjust;
import bratenia.ccma.h.actions.adjust.SelectionDrag;
import bratenia.ccma.h.legend.ProfilerLegend;
import bratenia.ccma.profiler.settings.ProfileSettings;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Point2D;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Overlay which drags the selected classes of the current peak compound.
 */
abstract class DragSelectionOverlay extends AbstractCompoundLayer
{
   /** Popup menu of this overlay */
   private PopupMenuBase innerLayer;
   
   // Objects which listen for change in the selection model
   private StateListener stateListener;
   /**
    * Kept so the same instances can be removed on teardown and when listeners are reattached.
    */
   private EntryListener settingsListener;
   private MouseListener clickListener;

   /**
    * Tracks state of the item being dragged
    */
   private DragState activeDrag = null;
   
   /**
    * Constructor
    */
   DragSelectionOverlay(ProfilerWindow window)
   {
      super(window);

      // Mouse events must be enabled for this layer, because drags start from it.
      setShowOutline(true);
      setFillLevel(StyledPlot.FillLevel.HEAVY_ALPHA);
      
      // Use the color of this profile's legend entry
      ProfilerLegend legend = getWindow().getProfilerLegend();
      setLineColor(legend.getLegendState().getEntryColor(legend.getSelectedLine()));
      
      // Create a popup menu
      innerLayer = new CompoundPopupMenu(window, false);
      setPopupMenu(innerLayer);
      
      // Attach listeners
      attachListeners();
   } 
   
   /**
    * Teardown: listeners are detached before the popup call and the base teardown.
    */
   @Override
   public void dispose()
   {
      removeListeners();
      innerLayer.release();
      super.dispose();
   }

   /** Attach listeners */
   private void attachListeners()
   {
      // Removes any earlier registration first, so attaching twice never leaves duplicate
      // listeners.
      removeListeners();
      
      // Add a selection listener
      final ProfileSettings settings = getSettings();
      stateListener = new StateListener()
      {
         @Override
         public void onStateChanged(ObservableState source, String property)
         {
            if (property.equals("selcmpds"))
            {
               invalidateCurve();
            }
            else if ("metaprofile".equals(property))
            {
               invalidateCurve();
            }
         }
      };
      
      settings.addPropertyListener(stateListener, "selcmpds");
      settings.addPropertyListener(stateListener, "metaprofile");

      // Add a mouse reset listener
      clickListener = new MouseAdapter()
      {
         @Override
         public void mouseReleased(MouseEvent event)
         {
            // Reset the dragged classes on mouse release
            activeDrag = null;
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
      legend.addStateListener(settingsListener, legend.getSelectedLine());
   }

   /** Detach listeners which observe change in the profile legend and/or profile settings */
   private void removeListeners()
   {
      getSettings().removeListener(stateListener);
      getDataSet().removeMouseListener(clickListener);
      getWindow().getProfilerLegend().removeStateListener(settingsListener);
   }

   @Override
   protected CompoundKey getCompoundKey()
   {
      // Null if there is no selected compound or it isn't a peak compound
      CompoundKey current = getSettings().getSelectedCompound();
      // Only peak compounds can be dragged; for any other compound the layer has nothing to show.
      return (current != null && current.isPeak() ? current : null);
   }

   /**
    * Returning null means this layer keeps no hover or selection items of its own.
    */
   @Override
   protected Set getClusterKeys()
   {
      // This class doesn't track mouse movements or shading - return null
      return null;
   }

   @Override
   public boolean isVisible()
   {
      // This layer is displayed only if its profile's legend entry is visible
      ProfilerLegend currentTab = getWindow().getProfilerLegend();
      EntryRegistry entryRegistry = currentTab.getLegendState();
      return super.isVisible() && entryRegistry.isEntryVisible(currentTab.getSelectedLine());
   }

   @Override
   public Object applyDrag(Point2D dragStart, Point2D /*InOut*/ dragEnd, Object dragState)
   {
      // Get the classes currently being dragged
      ProfilerWindow window = getWindow();
      ProfileSettings settings = getSettings();
      SpectrumView spectrumView = getDataSet();
      FourierSpectrum spectrum = settings.getSpectrum();
      CompoundKey currCompound = settings.getSelectedCompound();
      PeakCompound compoundData = (PeakCompound)settings.getSelectedCompoundData();
      assert (spectrum != null && compoundData != null && currCompound != null);

      // Start a new drag or continue the current drag
      boolean isFirstDrag = (dragState == null);
      // Passing DragSelectionOverlay.class forces a new drag state to be built, but isFirstDrag
      // stays false because it was read earlier.
      if (dragState == DragSelectionOverlay.class)
      {
         // DragSelectionOverlay.class is treated like null: a new drag state is built below
         dragState = null;
      }

      // Convert screen coordinates to data coordinates
      spectrumView.screenToData(dragStart);
      // dragStart and dragEnd are changed in place into data coordinates, and the caller sees the
      // converted dragEnd.
      spectrumView.screenToData(dragEnd);
      
      // Build the drag state from the current selection
      if (dragState == null)
      {
         // First, get the items that are currently selected
         SortedSet itemSet = new TreeSet(settings.getSelectedClasses());
         ClusterKey hoveredClass = settings.getHoveredClass();
         if (hoveredClass != null)
         {
            itemSet.add(hoveredClass);
         }
         
         // Next, find the class nearest to the drag start. Without a class or items there is nothing to drag.
         ClusterKey current = indexAt(dragStart.getX());
         if (current == null || itemSet.isEmpty())
         {
            // Returning null means no drag starts. This happens when the compound has no classes
            // or nothing is selected or hovered.
            return null;
         }
         
         dragState = new DragState(current, itemSet);
      }
      
      // At this point, we should definitely have some items to drag
      DragState ds = (DragState)dragState;
      SortedSet items = ds.getItems();
      ClusterKey item = ds.getItem();
      assert (item != null);
      assert (!items.isEmpty());
      
      // Create our two commands
      SelectionDrag selectionDragCommand = SelectionDrag.create(window, items, dragStart, dragEnd, isFirstDrag);
      ConcentrationAdjust concentrationAdjustCommand = ConcentrationAdjust.create(window, currCompound, dragStart, dragEnd, isFirstDrag);
      
      // Create a compound command which encompasses both commands
      AdjustConcentrationAndTransformCommand compoundCommand = new AdjustConcentrationAndTransformCommand(window, concentrationAdjustCommand, selectionDragCommand);
      
      // Issue the command
      window.submit(compoundCommand, true);
      
      // Track the current drag state
      activeDrag = ds;

      return dragState;
   }
   
   @Override
   public void mouseReleased(MouseEvent event)
   {
      // Cleared before the base handler runs, so lookups made during the release no longer report
      // a drag.
      activeDrag = null;
      super.mouseReleased(event);
   }

   /** Returns the index of the class being dragged, or -1 if no drag is in progress. */
   protected int draggingIndex()
   {
      int index = -1;
      if (activeDrag != null)
      {
         index = activeDrag.item.getIndex();
      }
      
      return index;
   }

   /** Returns the class of the current peak compound nearest to the specified position in points, or null if the
    * compound has no classes. */
   private ClusterKey indexAt(double argPts)
   {
      ProfileSettings settings = getSettings();
      FourierSpectrum spectrum = settings.getSpectrum();
      PeakCompound compoundData = (PeakCompound)settings.getSelectedCompoundData();
      ClusterKey ret = null;

      // The size check keeps hitClusterId from staying -1, so the returned key always has a real
      // index.
      if (compoundData != null && compoundData.size() != 0)
      {
         int size = compoundData.size();
         // The conversion from points to PPM needs a spectrum; there is no null check on it here.
         double argPpm = spectrum.convertScale(FrequencyUnit.PTS, FrequencyUnit.PPM, argPts);
         double minDiff = Double.POSITIVE_INFINITY;
         int hitClusterId = -1;
         for (int i = 0; i < size; i++)
         {
            double diff = Math.abs(compoundData.midpoint(i) - argPpm);
            if (diff < minDiff)
            {
               minDiff = diff;
               hitClusterId = i;
            }
         }

         ret = new ClusterKey(compoundData.getKey(), hitClusterId);
      }

      return ret;
   }

   private static final class DragState
   {
      private final ClusterKey item;
      private final SortedSet items;
      
      public DragState(ClusterKey item, SortedSet items)
      {
         this.item = item;
         this.items = items;
      }

      public ClusterKey getItem()
      {
         return item;
      }

      public SortedSet getItems()
      {
         return items;
      }
      
   }

}
