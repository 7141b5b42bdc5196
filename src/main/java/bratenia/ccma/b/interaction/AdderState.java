package bratenia.ccma.b.interaction;

import bratenia.ccma.compound2.SelectionController;
import bratenia.ccma.state.StateListener;

/**
 * Listens to the adding mode of a peak adder tool; holds the tool and the selection whose mode it
 * follows.
 */
abstract class AdderState implements StateListener
{
    /**
     * These fields are package-visible so that anonymous subclasses can reach the tool and the
     * selection.
     */
    final PeakCrosshairTool tool;
    final SelectionController controller;

    AdderState(final PeakCrosshairTool tool, final SelectionController controller)
    {
        this.tool = tool;
        this.controller = controller;
    }
}
