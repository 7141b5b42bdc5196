/*
 * Runs the stack-overlays command. When the stack slider has a spectrum and at least one overlay,
 * it opens StackOverlaysDialog and, unless the dialog is cancelled, applies the chosen value to
 * the StackModel total and then submits an AutoZoom. When there is nothing to stack or the user
 * cancels, the command is marked silent instead. The nested StackOverlaysCommand is the action
 * that carries this command's name, key and icon.
 */
package bratenia.ccma.overlay.command;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.zoom.action.AutoZoom;
import bratenia.ccma.overlay2.OverlayContext;
import bratenia.ccma.overlay2.OverlayManager;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import com.google.common.base.Preconditions;

/**
 * Command handling the Stack Overlays Command.
 *
 */
public class StackOverlaysTask extends SimpleCommand
    {

    private final OverlayContext context;

    /**
     * Constructor.
     * 
     * @param ctx the overlay context
     */
    public StackOverlaysTask(OverlayContext ctx)
        {
        super(false, false);

        Preconditions.checkNotNull(ctx);
        this.context = ctx;
        }

    @Override
    public void run()
        {
        super.run();

        final FourierSpectrum spectrum = this.context.getStackSlider().getSpectrum();
        final StackModel model = this.context.getStackSlider().getStackHandler();
        final OverlayManager overlays = this.context.getStackSlider().getStack();
        // With no spectrum or no overlays there is nothing to stack, and the dialog's own
        // precondition would reject an empty stack.
        if (null == spectrum || 0 >= overlays.size())
            {
            this.setSilent(true);
            return;
            }

        final StackOverlaysDialog dialog = new StackOverlaysDialog(this.context);
        dialog.show();
        
        // nothing to do if cancelled
        if (dialog.isCancelled())
            {
            this.setSilent(true);
            }
        else
            {
            // The model update is posted to the graphics thread because StackModel's notification
            // methods check that thread. The zoom is submitted only after setTotal has
            // redistributed the values.
            GraphicsThreads.invokeLater(new Runnable()
                {
                @Override
                public void run()
                    {
                    double value = (Double) dialog.getValue();
                    // The dialog value is multiplied by the spectrum's widthPoint() to get the
                    // total passed to setTotal, which rejects negative, infinite or NaN totals.
                    model.setTotal(value * spectrum.widthPoint());
                    AutoZoom action = new AutoZoom(context, null);
                    context.submit(action, false);
                    }
                });
            }
        }

    /**
     * Delegating action class for Stack Overlays Command.
     * 
     */
    public static class StackOverlaysCommand extends DelegatingAction
        {
        /**
         * Constructor setting all fields unique to this command.
         * 
         * @param context OverlayContext
         */
        public StackOverlaysCommand(OverlayContext context)
            {
            super(context);
            this.name = CommonMessages.stackOverlaysActionName$;
            this.actionCommandKey = "stack-overlays-command";
            this.iconName = "/graphics/icons/common/24x24/stack.overlays.png";
            // applyPending runs only after the name, key and icon have been assigned.
            this.applyPending();
            }
        }
    }
