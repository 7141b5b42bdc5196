/*
 * Cancels the current edit of its renderer whenever a mouse press lands inside that renderer. When
 * Platform.needsInvokeLater reports true, the cancel is queued to the graphics thread. Otherwise
 * it runs at once inside the event handler.
 */
package bratenia.ccma.h.selection;

import bratenia.util.Platform;
import bratenia.util.command.GraphicsThreads;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class CellMouseListener extends MouseAdapter
{
    final MetaprofileCellRenderer renderer;

    CellMouseListener(MetaprofileCellRenderer renderer)
    {
        super();
        this.renderer = renderer;
    }

    /**/

    @Override
    public void mousePressed(MouseEvent pEvent)
    {
        Point location = pEvent.getPoint();

        // A press outside the renderer's bounds does nothing, so the edit carries on.
        if (renderer.contains(location))
        {
            Runnable killEditor = new Runnable()
            {
                @Override
                public void run()
                {
                    renderer.cancelCellEditing();
                }
            };

            if (Platform.needsInvokeLater())
                GraphicsThreads.invokeLater(killEditor);
            else
                killEditor.run();
        }
    }

}
