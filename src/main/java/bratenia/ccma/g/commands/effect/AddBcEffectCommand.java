/*
 * EffectCommand subclass for adding a baseline-correction effect. The base class builds the new
 * effect history from the effect and whereTo; this class supplies the undo and redo message keys
 * and a factory that EffectCommand uses to build the inverse from the history it replaces.
 */
package bratenia.ccma.g.commands.effect;

import bratenia.ccma.effects.BaselineCorrection;
import bratenia.ccma.effects.EffectHistory;
import bratenia.ccma.processor.Processor;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.util.command.Command;

import com.google.common.base.Preconditions;

public final
class AddBcEffectCommand extends EffectCommand {
    /**
     * A negative whereTo appends the effect; zero or more truncates the history at that index and
     * appends, and the effect already there must be a BaselineCorrection.
     */
    public AddBcEffectCommand(Processor document, BaselineCorrection effect, int whereTo) {
        super(document, effect, whereTo);
        Preconditions.checkNotNull(document);
        Preconditions.checkNotNull(effect);

        this.document = document;
    }

    //////////////////////////////////////////////////////////////////////////////
    // Constructors (private)
    //////////////////////////////////////////////////////////////////////////////

    private AddBcEffectCommand(Processor document, EffectHistory effect, boolean useLongDescription) {
        super(document, effect, useLongDescription);
        Preconditions.checkNotNull(document);

        this.document = document;
    }

    @Override
    protected Command createCommand(EffectHistory effect, boolean useLongDescription) {
        return new AddBcEffectCommand(document, effect, useLongDescription);
    }

    @Override
    protected String getRedoMenuName() {
        return ProcessorMessages.addBCEffectRedoMenuName$;
    }

    @Override
    protected String getUndoMenuName() {
        return ProcessorMessages.addBCEffectUndoMenuName$;
    }

    private final Processor document;
}
