/*
 * Command that adds a RegionDeletion effect at a given index through EffectCommand. Its private
 * constructor, reached only from createCommand, builds the same command from an EffectHistory
 * entry and an inverting flag with the stored session; the undo and redo labels come from
 * ProcessorMessages.
 */
package bratenia.ccma.g.commands.effect;

import bratenia.ccma.effects.EffectHistory;
import bratenia.ccma.effects.RegionDeletion;
import bratenia.ccma.processor.Processor;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.util.command.Command;

import com.google.common.base.Preconditions;

public final class AddRegionDeletionEffectCommand extends EffectCommand
{
    /**
     * Stored so createCommand can pass the same session to every command it builds from history.
     */
    private final Processor session;

    public AddRegionDeletionEffectCommand(
        Processor session,
        RegionDeletion effect,
        int    index)
    {
        super(session, effect, index);
        Preconditions.checkNotNull(session);
        this.session = session;
    }

    private AddRegionDeletionEffectCommand(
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
        return new AddRegionDeletionEffectCommand(this.session, entry, inverting);
    }

    @Override
    protected String getRedoMenuName()
    {
        return ProcessorMessages.addRegionDeletionEffectRedoMenuName$;
    }

    @Override
    protected String getUndoMenuName()
    {
        return ProcessorMessages.addRegionDeletionEffectUndoMenuName$;
    }
}
