package bratenia.ccma.overlay.command;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.overlay2.OverlayContext;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import com.google.common.base.Preconditions;

import java.awt.event.ActionListener;

/**
 * A task handling the Toggle Stack Slider Command.
 *
 */
public final class ToggleStackSliderTask extends SimpleCommand
    {
    private final OverlayContext context;

    /**
     * Constructor.
     * 
     * @param ctx  OverlayContext
     */
    public ToggleStackSliderTask(OverlayContext ctx)
        {
        // Built with flags true and false, unlike StackOverlaysTask, which uses false and false.
        super(true, false);

        Preconditions.checkNotNull(ctx);
        this.context = ctx;
        }

    @Override
    public void run()
        {
        super.run();
        // Checks for the graphics thread, since the toggle changes display state that listeners
        // repaint from.
        GraphicsThreads.checkGraphicsThread(true);

        // Flips the current show-slider state; StackSliderTool catches the change and fixes its
        // margins and visibility.
        boolean isOn = !this.context.getStackSlider().isStackSliderOn();
        this.context.getStackSlider().setStackSliderOn(isOn);
        }

    /**
     * Delegating action class for Toggle Stack Slider Command.
     * 
     */
    public static class ToggleSliderCommand extends DelegatingAction
        {
        /**
         * Constructor setting all fields unique to this command.
         * 
         * @param listener the listener that handles this action
         */
        public ToggleSliderCommand(ActionListener listener)
            {
            super(listener);
            this.name = CommonMessages.toggleStackSliderActionName$;
            // The action command key names this action, so it must be unique among commands.
            this.actionCommandKey = "toggle-stack-slider-command";
            this.applyPending();
            }
        }
    }
