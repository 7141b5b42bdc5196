/*
 * Command that adds a Phasing effect at a given index through EffectCommand. It is built either
 * from the effect and index or, through createCommand and the private constructor, from an
 * EffectHistory entry and inverting flag with the stored session. Its menu labels come from
 * ProcessorMessages.
 */
package bratenia.ccma.g.commands.effect;

import bratenia.ccma.effects.EffectHistory;
import bratenia.ccma.effects.Phasing;
import bratenia.ccma.processor.Processor;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.util.command.Command;

import com.google.common.base.Preconditions;

public final class AddPhasingEffectCommand extends EffectCommand
{
    private final Processor session;

    public AddPhasingEffectCommand(
        Processor session,
        Phasing effect,
        int    index)
    {
        super(session, effect, index);
        Preconditions.checkNotNull(session);
        this.session = session;
    }

    private AddPhasingEffectCommand(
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
        return new AddPhasingEffectCommand(this.session, entry, inverting);
    }

    /**
     * Overridden to return true; among the add-effect commands in these files, only this one
     * overrides hasDelayDialog.
     */
    @Override
    protected boolean hasDelayDialog()
    {
        return true;
    }

    @Override
    protected String getRedoMenuName()
    {
        return ProcessorMessages.addPhasingEffectRedoMenuName$;
    }

    @Override
    protected String getUndoMenuName()
    {
        return ProcessorMessages.addPhasingEffectUndoMenuName$;
    }
}
