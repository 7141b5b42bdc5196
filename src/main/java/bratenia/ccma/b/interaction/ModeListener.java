package bratenia.ccma.b.interaction;

import bratenia.ccma.compound2.SelectionController;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;

import javax.swing.JComponent;

/**
 * Reacts to adding mode toggles by showing or hiding the guide line and binding or unbinding
 * Escape on the plot view.
 */
class ModeListener implements StateListener
{
    final PeakAdderTool tool;
    final SelectionController selection;
    
    ModeListener(PeakAdderTool tool, SelectionController selection)
    {
        this.tool = tool;
        this.selection = selection;
    }
    
    @Override
    public void onStateChanged(ObservableState emitter, String propertyId)
    {
    
        if ("adding_mode".equals(propertyId))
        {
            if (selection.isAddingMode() &&
                    !selection.isPeakCompound())
            {
                //Make sure we render the guideline
                tool.getView().setCursorFrozen(true);
                // Shows the line at once at the current mouse position; when the mouse is outside
                // the view that position is null and no line is shown.
                tool.updateGuideLine(tool.getView().getMousePosition());
                tool.getView().getActionMap().put("peakAdderEsc",
                        new PeakAdderEscAction(this));

                // Binds Escape while the plot, which takes the focus when pressed, holds focus
                // (condition 1, as PeakCrosshairTool binds it for peak compounds).
                tool.getView().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(tool.escapeKey,
                        "peakAdderEsc");
            } // if - we're now in adding mode
            else if (!selection.isPeakCompound())
            {
                tool.getView().setCursorFrozen(false);
                tool.updateGuideLine(null);
                tool.getView().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).remove(tool.escapeKey);
                tool.getView().getActionMap().remove("peakAdderEsc");
            }
        } // if - the user toggled adding mode

    }

}
