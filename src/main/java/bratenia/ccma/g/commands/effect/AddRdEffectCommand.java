/*
 * Command that adds a SatelliteCorrectionTerm effect at a given index through EffectCommand.
 * createCommand uses the private constructor to build the same type from an EffectHistory entry
 * and inverting flag, reusing the stored session, and the getters give the Rd undo and redo menu
 * labels.
 */
package bratenia.ccma.g.commands.effect;

import bratenia.ccma.effects.EffectHistory;
import bratenia.ccma.effects.SatelliteCorrectionTerm;
import bratenia.ccma.processor.Processor;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.util.command.Command;

import com.google.common.base.Preconditions;

public final class AddRdEffectCommand extends EffectCommand
{
    private final Processor session;

    public AddRdEffectCommand(
        Processor session,
        SatelliteCorrectionTerm effect,
        int    index)
    {
        super(session, effect, index);
        // Checked after super has already been handed the session.
        Preconditions.checkNotNull(session);
        this.session = session;
    }

    private AddRdEffectCommand(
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
        // Keeps the same session, so every command rebuilt from history works on the one
        // Processor.
        return new AddRdEffectCommand(this.session, entry, inverting);
    }

    @Override
    protected String getRedoMenuName()
    {
        return ProcessorMessages.addRDEffectRedoMenuName$;
    }

    @Override
    protected String getUndoMenuName()
    {
        return ProcessorMessages.addRDEffectUndoMenuName$;
    }
}
