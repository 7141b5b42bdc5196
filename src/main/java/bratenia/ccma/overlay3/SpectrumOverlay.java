package bratenia.ccma.overlay3;

import bratenia.ccma.a.b.panel.EntryListener;
import bratenia.ccma.a.b.panel.NoOpLegendListener;
import bratenia.ccma.workload.curve.Curve;
import bratenia.ccma.render.plot.ChangeNotifyingPlot;
import bratenia.ccma.render.plot.StyledPlot;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.h.cache.SpectrumModel;
import bratenia.ccma.h.legend.ProfilerLegend;
import bratenia.ccma.profiler.settings.ProfileSettings;
import bratenia.util.range.DoubleRange;

import java.awt.event.MouseEvent;

/**
 * Graph overlay which displays the curve of the window's spectrum model.
 */
final class SpectrumOverlay extends ChangeNotifyingPlot
{
   /**
    * Kept because the listeners are attached and detached through the window.
    */
   private final ProfilerWindow window;
   
   private StateListener refreshListener = null;
   
   private EntryListener profileListener = null;
   private SpectrumModel.ChangeListener modelListener = null;

   /**
    * Constructor
    */
   SpectrumOverlay(ProfilerWindow window)
   {
      super(window);
      this.window = window;
      setShowOutline(true);
      setFillLevel(StyledPlot.FillLevel.LIGHT_ALPHA);
      setStyles(new StyledPlot.StyleFlag[]{StyledPlot.StyleFlag.THICK});
      
      // Bind this overlay to its legend entry
      ProfilerLegend legend = this.window.getProfilerLegend();
      // Ties this overlay to the model entry of the legend and is undone in dispose.
      bind(legend, legend.getSumLine());
      
      // Install a popup menu
      setPopupMenu(new PeakContextMenu(window, false));
      
      // Attach the listeners through the window
      this.window.runWhenShown(new Runnable()
      {
         @Override
         public void run()
         {
            // Listeners are attached only once the window is shown, not in the constructor.
            attachListeners();
         }
      });
   }

   /**
    * Teardown: unbinds the legend entry, detaches the listeners and clears the cache before the
    * base teardown.
    */
   @Override
   public void dispose()
   {
      stop();
      detachListeners();
      getCache().reset();
      
      super.dispose();
   }
   
   /**
    * Attach listeners.
    */
   private void attachListeners()
   {
      // Reload the overlay when the metabolite profile or the spectrum changes
      refreshListener = new StateListener() 
      {
         @Override
         public void onStateChanged(ObservableState source, String property)
         {
            if (property.equals("metaprofile"))
            {
               // Data is reloaded before the style is updated, and only then is the view
               // repainted.
               refreshData();
               updateStyle();
               getDataSet().repaint();
            }
            else if (property.equals("spctrum"))
            {
               refreshData();
               updateStyle();
               getDataSet().repaint();
            }
         }
      };
      
      ProfileSettings settings = window.getSettings();
      settings.addPropertyListener(refreshListener, "metaprofile");
      settings.addPropertyListener(refreshListener, "spctrum");
      
      // Listen for changes in the legend entries
      profileListener = new NoOpLegendListener()
      {
         @Override
         public void onSelectedChanged(int index, boolean isSelected)
         {
            getDataSet().repaint();
         }
      };
      
      ProfilerLegend legend = window.getProfilerLegend();
      // The same listener watches both the model and the spectrum entries, so a selection change
      // on either repaints the panel.
      legend.addStateListener(profileListener, legend.getSumLine());
      legend.addStateListener(profileListener, legend.getSpectrumLine());
      
      // Reload the overlay when the spectrum model changes
      modelListener = new SpectrumModel.ChangeListener()
      {
         @Override
         public void onChange()
         {
            refreshData();
            updateStyle();
            getDataSet().repaint();
         }
      };
      
      window.getSpectrumModel().addListener(modelListener);
   }
   
   /*
    * Detaches listeners.
    */
   private void detachListeners()
   {
      window.getSettings().removeListener(refreshListener);
      window.getProfilerLegend().removeStateListener(profileListener);
      window.getSpectrumModel().removeListener(modelListener);
   }

   @Override
   public Curve createSampler(DoubleRange range)
   {
      // The range argument is ignored; the whole buffer of the model is always returned.
      return window.getSpectrumModel().getBuffer();
   }

   @Override
   public boolean isVisible()
   {
      // Show the overlay only if the settings have a profile
      return super.isVisible() && window.getSettings().getProfile() != null;
   }
   
   @Override
   public void mousePressed(MouseEvent event)
   {
      super.mousePressed(event);
      
      // Only an unmodified primary press selects the next compound and passes the event on for
      // deferred handling.
      if (UiHelper.hasNoModifiers(event) && UiHelper.isPrimaryButtonClick(event))
      {
         PeakContextMenu.selectNextCompound(window, event.getPoint(), false);
         
         // Pass the event on to the graph panel
         getDataSet().handlePressDeferred(event, this);
      }
   }
   
   
}
