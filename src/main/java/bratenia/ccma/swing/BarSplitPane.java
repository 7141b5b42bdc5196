/*
 * Split pane that requests a bar-style divider through a client property and, each time the pane
 * becomes visible, pulls a stored divider location that lies outside the allowed range back inside
 * it. The check runs from a hierarchy listener but is deferred with GraphicsThreads.invokeLater,
 * so the sizes are read after the event has been handled. A location within 5 pixels of either
 * edge counts as deliberately collapsed and is kept.
 */
package bratenia.ccma.swing;

import bratenia.util.command.GraphicsThreads;
import bratenia.util.log.Log;

import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.JSplitPane;

/**
 * A version of JSplitPane that asks for the "bar" style divider and repairs
 * a divider location outside the allowed range once the pane is shown.
 *
 */
public class BarSplitPane extends JSplitPane
{

  public BarSplitPane()
  {
    super();
    configure();
  }

  public BarSplitPane( int orientation )
  {
    super( orientation );
    configure();
  }

  public BarSplitPane( int orientation, boolean continuousLayout )
  {
    super( orientation, continuousLayout );
    configure();
  }

  private void configure()
  {
    putClientProperty( "Quaqua.SplitPane.style", "bar" );
    addHierarchyListener( new HierarchyListener()
    {
      @Override
      public void hierarchyChanged( final HierarchyEvent event )
      {
        GraphicsThreads.invokeLater( new Runnable()
        {
          @Override
          public void run()
          {
            // Hierarchy events also fire for reparenting and other changes, so the check runs only
            // when the showing state flipped and the pane is now visible.
            if( (event.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) > 0 && isShowing() )
            {
              int maxDivLocation = getMaximumDividerLocation();
              int minDivLocation = getMinimumDividerLocation();
              int divLocation = getDividerLocation();
              // -1 means no location has been set yet, so there is nothing to repair.
              if( divLocation != -1 )
              {
                // Worked example for the edge test: extent 500, divider size 10, location 492
                // gives 492 + 10 - 500 = 2, which is under 5, so the divider stays put.
                int extent = getOrientation() == VERTICAL_SPLIT
                    ? getSize().height : getSize().width;
                // a divider pushed against either edge is left alone
                boolean fixed = Math.abs( divLocation ) < 5 || Math.abs( divLocation + getDividerSize() - extent ) < 5;
                if( !fixed )
                {
                  if( divLocation < minDivLocation )
                  {
                    setDividerLocation( minDivLocation );
                    Log.log( "WARNING: repaired splitpane: min" );
                  }
                  else if( divLocation > maxDivLocation )
                  {
                    // The divider size is taken off the maximum, e.g. maximum 400 with a 10-pixel
                    // divider moves it to 390.
                    setDividerLocation( maxDivLocation - getDividerSize() );
                    Log.log( "WARNING: repaired splitpane: max" );
                  }
                }
              }
            }
          }
        } );
      }
    } );
  }

}
