/*
 * Command that adds a ReverseSpectrum effect through EffectCommand, creating the effect itself so
 * callers pass only the session. createCommand rebuilds it from an EffectHistory entry and
 * inverting flag through the private constructor. The nested ReverseSpectrumAction sets the menu
 * item's name and icon from VisibleEffect.REVERSE, plus a fixed command key and a hot key from
 * ProcessorMessages.
 */
package bratenia.ccma.g.commands.effect;

import bratenia.ccma.effects.EffectHistory;
import bratenia.ccma.effects.ReverseSpectrum;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.processor.Processor;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.processor.VisibleEffect;
import bratenia.util.GuiUtils;
import bratenia.util.command.Command;

import com.google.common.base.Preconditions;

import java.awt.event.ActionListener;

public final class AddReverseEffectCommand extends EffectCommand
{
    private final Processor session;

    public AddReverseEffectCommand(Processor session)
    {
        // Always a new ReverseSpectrum with index -1, so callers choose neither the effect nor the
        // index.
        super(session, new ReverseSpectrum(), -1);
        this.session = session;
    }

    private AddReverseEffectCommand(
        Processor session,
        EffectHistory entry,
        boolean inverting)
    {
        super(session, entry, inverting);
        Preconditions.checkNotNull(session);
        this.session = session;
    }

    @Override
    protected Command createCommand(EffectHistory entry, boolean inverting)
    {
        return new AddReverseEffectCommand(this.session, entry, inverting);
    }

    @Override
    protected String getRedoMenuName()
    {
        return ProcessorMessages.addReverseEffectRedoMenuName$;
    }

    @Override
    protected String getUndoMenuName()
    {
        return ProcessorMessages.addReverseEffectUndoMenuName$;
    }

    /**
     * ReverseSpectrumAction implements the reverse spectrum menu item.
     */
    public static class ReverseSpectrumAction extends DelegatingAction
    {

        /**
         * Create the action
         * @param listener the command to execute for this action
         */
        public ReverseSpectrumAction(ActionListener listener)
        {
            super(listener);

            name = VisibleEffect.REVERSE.getKey();
            actionCommandKey = "reverse-spectrum";
            acceleratorKey = GuiUtils.getKeyStroke(ProcessorMessages.addReverseEffectActionHotKey$);
            iconName = VisibleEffect.REVERSE.getIconPath();

            // Called last, once name, command key, accelerator and icon are all assigned.
            applyPending();
        }

    }
}
