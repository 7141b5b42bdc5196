package bratenia.ccma.profiler.cache.actions.adjust;

import bratenia.ccma.dialog.ColorChooserDialog;
import bratenia.ccma.h.actions.adjust.AdjustColorsCommand;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.util.command.SimpleCommand;

import com.google.common.base.Preconditions;

import java.awt.Color;
import java.awt.event.ActionListener;

/**
 * Asks for a color and assigns it to the selected compounds. A cancelled dialog does nothing.
 */
public final class ChooseColors extends SimpleCommand
{
    private final ProfilerWindow profiler;

    public ChooseColors(ProfilerWindow profiler)
    {
        // Not tracked in undo itself; only the color command it submits enters the undo history.
        super(/* graphicsSafe = */ true, /* trackInUndo = */ false);
        Preconditions.checkNotNull(profiler);
        this.profiler = profiler;
    }

    @Override
    public void run()
    {
        super.run();

        ColorChooserDialog dialog = new ColorChooserDialog(profiler.getMainFrame(),
            ProfilerMessages.chooseColorDialogTitle$, null);
        dialog.show();

        // A cancelled dialog gives null whatever value it holds, so cancelling never recolors.
        Color color = dialog.isCancelled() ? null : (Color)dialog.getValue();
        if (color != null && !profiler.getSettings().getSelectedCompounds().isEmpty())
        {
            // The color command is submitted on its own, so it is undone in one step.
            profiler.submit(AdjustColorsCommand.createSelectedColorCommand(profiler, color), false);
        }
        else
        {
            // Nothing was submitted: the dialog was cancelled, gave no color, or no compound is
            // selected.
            setSilent(true);
        }
    }

    /** action that lets the user choose a color for the selected compounds */
    public static class ChooseColorsAction extends DelegatingAction
    {
        public ChooseColorsAction(ActionListener target)
        {
            super(target);
            name = ProfilerMessages.chooseColorActionName$;
            actionCommandKey = "choose-colors-command";
            iconName = "/graphics/icons/profiler/24x24/custom.color.png";
            applyPending();
        }
    }
}
