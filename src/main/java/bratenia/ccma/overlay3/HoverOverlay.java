package bratenia.ccma.overlay3;

import bratenia.ccma.a.b.panel.EntryListener;
import bratenia.ccma.a.b.panel.EntryRegistry;
import bratenia.ccma.a.b.panel.NoOpLegendListener;
import bratenia.ccma.canvas.interaction.CanvasItem;
import bratenia.ccma.canvas.interaction.GraphPanelListener;
import bratenia.ccma.canvas.interaction.NullInteractionListener;
import bratenia.ccma.ui.popup.PopupMenuBase;
import bratenia.ccma.plot.range.RangeRenderer;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.cluster.ClusterKey;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.profiler.CompoundPopupMenu;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.h.legend.ProfilerLegend;
import bratenia.ccma.profiler.settings.ProfileSettings;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.MouseEvent;

/**
 * Highlights the class being hovered over by the mouse cursor in the current region compound.
 */
abstract class HoverOverlay extends HighlightOverlay
{
   // Objects which listen for change in the selection model
   private StateListener stateListener;
   /**
    * Kept so the same instances can be removed in detachListeners.
    */
   private EntryListener settingsListener;
   private GraphPanelListener mouseHandler;

   /** Popup menu of this overlay */
   private PopupMenuBase innerLayer;
   
   /**
    * Constructor
    */
   HoverOverlay(ProfilerWindow window)
   {
      super(window);

      setHighlighted(true);
      setAlphaLevel(RangeRenderer.AlphaLevel.MED_ALPHA);
      setShowShape(true);
      
      // Use the color of this profile's legend entry and create a popup menu
      ProfilerLegend currentTab = getHost().getProfilerLegend();
      setBaseColor(currentTab.getLegendState().getEntryColor(currentTab.getSelectedLine()));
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
      detachListeners();
      innerLayer.release();
      super.dispose();
   }

   /** Attach listeners */
   private void attachListeners()
   {
      // Remove listeners
      detachListeners();

      // Add a selection listener
      ProfileSettings settings = getProfileSettings();
      stateListener = new StateListener()
      {
         @Override
         public void onStateChanged(ObservableState source, String property)
         {
            if (property.equals("selcmpds"))
            {
               // Selected compound changed - refresh the display
               markDirty();
            }
            else if ("metaprofile".equals(property))
            {
               // Profile changed - refresh the display
               markDirty();
            }
         }
      };
      settings.addPropertyListener(stateListener, "selcmpds");
      settings.addPropertyListener(stateListener, "metaprofile");

      // Observe changes to the legend entry that affect the appearance of the overlay
      ProfilerLegend currentTab = getHost().getProfilerLegend();
      settingsListener = new NoOpLegendListener()
      {
         @Override
         public void onColorChanged(int index, Color newColor)
         {
            setBaseColor(currentTab.getLegendState().getEntryColor(currentTab.getSelectedLine()));
         }

         @Override
         public void onSelectedChanged(int index, boolean selected)
         {
            // Repaint the plot when the entry's selection changes
            getDataSet().repaint();
         }
      };
      currentTab.addStateListener(settingsListener, currentTab.getSelectedLine());

      // Add a mouse interaction listener to the spectrum panel
      mouseHandler = new NullInteractionListener()
      {
         //
         // Enter/exit events
         //

         @Override
         public void onEnter(CanvasItem item, MouseEvent e)
         {
            // Only events on this overlay change the hover; the other layers manage the hover
            // themselves.
            if (item != HoverOverlay.this)
            {
               // Mouse is hovering over some other item - ignore it
               return;
            }

            getProfileSettings().setHoveredClass(itemAt(e.getPoint()));
         }

         @Override
         public void onExit(CanvasItem item, MouseEvent e)
         {
            if (item != HoverOverlay.this)
            {
               // Mouse is hovering over some other item - ignore it
               return;
            }

            getProfileSettings().setHoveredClass(null);
         }

         @Override
         public void onMove(CanvasItem item, MouseEvent e)
         {
            if (item != HoverOverlay.this)
            {
               // Mouse is hovering over some other item - ignore it
               return;
            }

            // Adjust the hovered class
            getProfileSettings().setHoveredClass(itemAt(e.getPoint()));
         }
      };

      getDataSet().addListener(mouseHandler);
   }

   /** Detach listeners which observe change in the profile legend and/or profile settings */
   private void detachListeners()
   {
      getProfileSettings().removeListener(stateListener);
      getHost().getProfilerLegend().removeStateListener(settingsListener);
      getDataSet().removeListener(mouseHandler);
   }

   /** Returns the class displayed at the specified point in the spectrum panel, or null if the
    * specified point doesn't point to any class. */
   private ClusterKey itemAt(Point points)
   {
      CompoundKey compound = getKey();
      // indexAt returns -1 when the point is on no class.
      int index = indexAt(points);

      ClusterKey ret = null;
      // Without a region compound, or off any class, the hover is cleared to null.
      if (compound != null && index != -1)
      {
         ret = new ClusterKey(compound, index);
      }

      return ret;
   }

   /** Returns the current region compound */
   @Override
   protected CompoundKey getKey()
   {
      CompoundKey current = getProfileSettings().getSelectedCompound();
      
      // Null if there is no selected compound or it isn't a region compound
      return (current != null && current.isRegion() ? current : null);
   }
   
   @Override
   public boolean isVisible()
   {
      // This layer is displayed only if its profile's legend entry is visible
      ProfilerLegend currentTab = getHost().getProfilerLegend();
      EntryRegistry entryRegistry = currentTab.getLegendState();
      return super.isVisible() && entryRegistry.isEntryVisible(currentTab.getSelectedLine());
   }
}
