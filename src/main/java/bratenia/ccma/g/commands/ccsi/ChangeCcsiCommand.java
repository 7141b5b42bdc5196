/*
 * Undoable command that swaps a value held statically by ChannelType. run first saves the value
 * returned by ChannelType.getCcsi and then installs the given expression. getInverse builds a
 * command that restores the saved value, with the long-description flag flipped, so the undo and
 * redo entries alternate between the two descriptions.
 */
package bratenia.ccma.g.commands.ccsi;

import bratenia.ccma.chemistry.ChannelType;
import bratenia.ccma.chemistry.CsiExpression;
import bratenia.ccma.processor.Processor;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.util.command.Command;
import bratenia.util.command.SimpleCommand;

import com.google.common.base.Preconditions;

public final
class ChangeCcsiCommand extends SimpleCommand {
    public ChangeCcsiCommand(Processor document, CsiExpression ccsi) {
        this(document, ccsi, false);
    }

    //////////////////////////////////////////////////////////////////////////////
    // Constructors (private)
    //////////////////////////////////////////////////////////////////////////////

    private ChangeCcsiCommand(Processor document, CsiExpression ccsi, boolean useLongDescription) {
        super(false, true, useLongDescription);

        Preconditions.checkNotNull(document);

        this.document = document;
        this.ccsi = ccsi;

        // The private constructor also builds every inverse, so each command in an undo/redo chain
        // registers the same pair of message keys.
        getInt(ProcessorMessages.changeCcsiUndoMenuName$);
        getLong(ProcessorMessages.changeCcsiRedoMenuName$);
    }

    @Override
    public void run() {
        super.run();
        // The previous value must be read before setCcsi overwrites it; getInverse passes it on,
        // so getInverse gives a meaningful command only after run.
        undoCommand = ChannelType.getCcsi();
        ChannelType.setCcsi(ccsi);
    }

    @Override
    public Command getInverse() {
        return new ChangeCcsiCommand(document, undoCommand, !isUseLongDescription());
    }

    private final Processor document;
    private final CsiExpression ccsi;
    private CsiExpression undoCommand = null;
}
