package bratenia.ccma.axis;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.chemistry.IntensityUnit;
import bratenia.ccma.swing.ExclusiveButtonGroup;
import bratenia.ccma.ui.popup.ColumnMenu;
import bratenia.ccma.ui.popup.RadioMenuItem;
import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.graph.view.GraphActionBinder;
import bratenia.ccma.graph.view.GraphViewBase;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;

import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

/**
 * Popup menu for y axis scale options.
 *
 */
public final class YScaleMenu extends ColumnMenu
{
  private final GraphViewBase document;
  private final YScaleItems items;
  private StateListener scaleListener = null;

  /**
   * Creates a new popup menu offering y axis scale settings.
   */
  public YScaleMenu(GraphViewBase document)
  {
    super(CommonMessages.menuBarViewMenuYScaleSubmenuText$);
    setWrapEnabled(false);

    if(document == null)
    {
      throw new IllegalArgumentException();
    }

    this.document = document;

    // Items must exist before registerListener, since its callback syncs their selection.
    items = new YScaleItems();

    add(items.itemFor(IntensityUnit.SI));
    add(items.itemFor(IntensityUnit.NI));
    
    // Point units are only shown in debug mode
    if(UiHelper.isDebugMode())
    {
      // Point units appear only in debug mode, the same condition that joins ptsItem to the
      // exclusive group.
      add(items.itemFor(IntensityUnit.PTS));
    }
    
    // Keep the selection in sync with the y scale
    registerListener();
  }

  /**
   * Stops listening for y axis scale changes.
   */
  public void dispose()
  {
    unregisterListener();
  }

  /**
   * Registers the listener for the y axis scale change on the {@link GraphViewBase}
   * associated with this y axis scale menu.
   */
  private void registerListener()
  {
    scaleListener = new StateListener()
    {
      @Override
      public void onStateChanged(ObservableState subject, String propertyName)
      {
        // The items check guards against a callback that arrives before the item group is
        // assigned.
        if("y_scale".equals(propertyName) && items != null)
        {
            items.syncSelection();
        }
      }
    };

    document.getSettings().addPropertyListener(scaleListener, "y_scale");
  }

  /**
   * Unregisters the listener for the y axis scale change on the {@link GraphViewBase}.
   */
  private void unregisterListener()
  {
    document.getSettings().removeListener(scaleListener);
  }
  
  /**
   * Manages all of the menu items in the y axis scale menu.
   */
  private class YScaleItems extends ExclusiveButtonGroup
  {
      private JRadioButtonMenuItem siItem;
      private JRadioButtonMenuItem niItem;
      private JRadioButtonMenuItem ptsItem;

    /**
     * Creates an object that manages all the items that show up in the y
     * scale menu.
     */
    private YScaleItems()
    {
      super();

      GraphActionBinder listeners = document.getActionBinder();

      siItem = new RadioMenuItem(listeners.moveDownAction);
      add(siItem);

      niItem = new RadioMenuItem(listeners.fitAction);
      add(niItem);

      ptsItem = new RadioMenuItem(listeners.gridAction);
      
      // Point units are only available in debug mode
      if(UiHelper.isDebugMode())
      {
        add(ptsItem);
      }

      syncSelection();
    }

      /**
       * Returns the menu item that represents a specific y scale unit.
       * 
       * @param unit the y scale unit
       * @return  The menu item for this unit
       */
      public JMenuItem itemFor(IntensityUnit unit)
      {
          if (unit.equals(IntensityUnit.SI))
              return siItem;
          if (unit.equals(IntensityUnit.NI))
              return niItem;
          if (unit.equals(IntensityUnit.PTS))
              return ptsItem;
          // Any unit without a menu item is rejected rather than returning null.
          throw new IllegalArgumentException();
      }

    /**
     * Selects the menu item matching the y scale of the graph settings
     * associated with this menu.
     */
    private void syncSelection()
    {
        // An unrecognised scale leaves the current selection unchanged.
        IntensityUnit viewYScale = document.getSettings().getYScale();
            
        if (viewYScale.equals(IntensityUnit.SI))
            siItem.setSelected(true);
        else if (viewYScale.equals(IntensityUnit.NI))
            niItem.setSelected(true);
        else if (viewYScale.equals(IntensityUnit.PTS))
            ptsItem.setSelected(true);
    }
  }
}
