package bratenia.ccma.axis;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.chemistry.FrequencyUnit;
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
 * Popup menu for x axis scale options.
 *
 */
public final class XScaleMenu extends ColumnMenu
{
  private final GraphViewBase document;
  private final XScaleItems items;
  private StateListener scaleListener = null;

  /**
   * Creates a new popup menu offering x axis scale options.
   */
  public XScaleMenu(GraphViewBase document)
  {
    super(CommonMessages.menuBarViewMenuXScaleSubmenuText$);
    setWrapEnabled(false);

    // The document is dereferenced by the item group and listener, so null is rejected early.
    if(document == null)
    {
      throw new IllegalArgumentException();
    }

    this.document = document;

    // Items must exist before the listener is registered, because the listener calls syncSelection
    // on them.
    items = new XScaleItems();

    add(items.itemFor(FrequencyUnit.PPM));
    add(items.itemFor(FrequencyUnit.HZ));
    
    // Point units are only shown in debug mode
    if(UiHelper.isDebugMode())
    {
      // Point units are added only in debug mode, matching the item group, which joins ptsItem to
      // the exclusive group only in that mode.
      add(items.itemFor(FrequencyUnit.PTS));
    }
    
    // Keep the selection in sync with the x scale
    registerListener();
  }

  /**
   * Stops listening for x axis scale changes.
   */
  public void dispose()
  {
    unregisterListener();
  }

  /**
   * Registers the listener for the x axis scale change event on the {@link GraphViewBase}
   * associated with this x axis scale menu.
   */
  private void registerListener()
  {
    scaleListener = new StateListener()
    {
      @Override
      public void onStateChanged(ObservableState subject, String propertyName)
      {
        // The items check guards against a callback arriving before the constructor has assigned
        // the group.
        if("x_scale".equals(propertyName) && items != null)
        {
            items.syncSelection();
        }
      }
    };

    document.getSettings().addPropertyListener(scaleListener, "x_scale");
  }

  /**
   * Unregisters the listener for the x axis scale change event on the {@link GraphViewBase}.
   */
  private void unregisterListener()
  {
    document.getSettings().removeListener(scaleListener);
  }

  /**
   * Manages all of the menu items in the x axis scale menu.
   */
  private class XScaleItems extends ExclusiveButtonGroup
  {
      private JRadioButtonMenuItem ppmItem;
      private JRadioButtonMenuItem hzItem;
      private JRadioButtonMenuItem ptsItem;

    /**
     * Creates an object that manages all the items that show up in the x
     * scale menu.
     */
    private XScaleItems()
    {
      super();

      // Each menu item takes its action from the binder returned by the document, which sets the
      // label and the effect of selecting it.
      GraphActionBinder listeners = document.getActionBinder();

      ppmItem = new RadioMenuItem(listeners.moveLeftAction);
      add(ppmItem);

      hzItem = new RadioMenuItem(listeners.moveRightAction);
      add(hzItem);

      ptsItem = new RadioMenuItem(listeners.moveUpAction);
      
      // Point units are only available in debug mode
      if(UiHelper.isDebugMode())
      {
        add(ptsItem);
      }

      syncSelection();
    }

      /**
       * Returns the menu item that represents a specific x scale unit.
       * 
       * @param unit the x scale unit
       * @return  The menu item for this unit
       */
      public JMenuItem itemFor(FrequencyUnit unit)
      {
          if (unit.equals(FrequencyUnit.PPM))
              return ppmItem;
          if (unit.equals(FrequencyUnit.HZ))
              return hzItem;
          if (unit.equals(FrequencyUnit.PTS))
              return ptsItem;
          // Any unit without a menu item is rejected rather than returning null.
          throw new IllegalArgumentException();
      }

    /**
     * Selects the menu item matching the x scale of the graph settings
     * associated with this menu.
     */
    private void syncSelection()
    {
        // An unrecognised scale leaves the current selection as it is.
        FrequencyUnit viewXScale = document.getSettings().getXScale();
            
        if (viewXScale.equals(FrequencyUnit.PPM))
            ppmItem.setSelected(true);
        else if (viewXScale.equals(FrequencyUnit.HZ))
            hzItem.setSelected(true);
        else if (viewXScale.equals(FrequencyUnit.PTS))
            ptsItem.setSelected(true);
    }
  }
}
