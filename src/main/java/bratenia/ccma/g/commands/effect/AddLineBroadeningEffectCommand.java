/*
 * Command that adds a LineBroadening effect at a given index through EffectCommand. The public
 * constructor takes the effect and index. createCommand rebuilds the same command type from an
 * EffectHistory entry and an inverting flag through the private constructor, passing on the stored
 * session. The two getters supply the undo and redo menu labels from ProcessorMessages.
 */
package bratenia.ccma.g.commands.effect;

import bratenia.ccma.effects.LineBroadening;
import bratenia.ccma.processor.Processor;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.util.command.Command;

import com.google.common.base.Preconditions;

import bratenia.ccma.effects.EffectHistory;

public final class AddLineBroadeningEffectCommand extends EffectCommand
{
    private final Processor session;

    public AddLineBroadeningEffectCommand(
        Processor session,
        LineBroadening effect,
        int    index)
    {
        super(session, effect, index);
        // The null check runs only after super has already received the session.
        Preconditions.checkNotNull(session);
        this.session = session;
    }

    private AddLineBroadeningEffectCommand(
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
        return new AddLineBroadeningEffectCommand(this.session, entry, inverting);
    }

    @Override
    protected String getRedoMenuName()
    {
        return ProcessorMessages.addLineBroadeningEffectRedoMenuName$;
    }

    @Override
    protected String getUndoMenuName()
    {
        return ProcessorMessages.addLineBroadeningEffectUndoMenuName$;
    }
}
