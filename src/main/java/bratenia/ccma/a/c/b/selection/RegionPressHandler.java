/*
 * On each mouse press, queues a call to the tool's updateGuide with the press point on the
 * graphics thread, so the guide also follows presses and not only mouse motion.
 */
package bratenia.ccma.a.c.b.selection;

import bratenia.util.command.GraphicsThreads;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class RegionPressHandler extends MouseAdapter {

   final RegionSelectionTool tool;

   RegionPressHandler(RegionSelectionTool regionSelectionTool) {
      super();
      this.tool = regionSelectionTool;
   }

   @Override
   public void mousePressed(final MouseEvent event) {
      GraphicsThreads.invokeLater(new Runnable() {
         final MouseEvent e = event;

         @Override
         public void run() {
            tool.updateGuide(e.getPoint());
         }
      });
   }
}
