/*
 * Undoable edit of the comment text on the spectrum held by the effect tab. run reads the old
 * comment and, if it differs, builds an inverse that carries the old text with the
 * long-description flag flipped, then stores the new text and marks the tab modified. getInverse
 * returns that inverse, which stays null when run found no spectrum or an equal comment; an equal
 * comment also makes the command silent.
 */
package bratenia.ccma.g.commands.comment;

import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.processor.Processor;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.effect.EffectTab;
import bratenia.util.command.Command;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;
import bratenia.util.log.Log;

import com.google.common.base.Preconditions;

public final
class ChangeCommentCommand extends SimpleCommand {
    /**
     * redoRequested is only stored here and copied into each inverse; this class reads it nowhere
     * else.
     */
    public ChangeCommentCommand(Processor document, String newComment, boolean redoRequested) {
        super(true, true);
        Preconditions.checkNotNull(document);

        getInt(ProcessorMessages.changeCommentUndoMenuName$);
        getLong(ProcessorMessages.changeCommentRedoMenuName$);

        this.document = document;
        this.newComment = newComment;
        this.redoRequested = redoRequested;
    }

    //////////////////////////////////////////////////////////////////////////////
    // Constructors (private)
    //////////////////////////////////////////////////////////////////////////////

    private ChangeCommentCommand(Processor document, String newComment, boolean redoRequested, boolean useLongDescription) {
        super(true, true, useLongDescription);
        Preconditions.checkNotNull(document);

        getInt(ProcessorMessages.changeCommentUndoMenuName$);
        getLong(ProcessorMessages.changeCommentRedoMenuName$);

        this.document = document;
        this.newComment = newComment;
        this.redoRequested = redoRequested;
        setUseLongDescription(useLongDescription);
    }

    @Override
    public Command getInverse() {
        return undoCommand;
    }

    @Override
    public void run() {
        super.run();
        GraphicsThreads.checkGraphicsThread(true);
        EffectTab effectTab = document.getProcessorState();
        FourierSpectrum spectrum = effectTab.getSpectrum();
        // With no spectrum the command logs and returns, leaving undoCommand null and the command
        // not silenced.
        if (spectrum == null) {
            Log.log("No Spectrum to change!");
            return;
        }

        String oldComment = spectrum.getComment();

        // oldComment must be non-null for equals; a null newComment compares unequal and is then
        // stored as the comment.
        if (oldComment.equals(newComment)) {
            setSilent(true);
            return;
        } else {
            // Built before setComment so it captures the old text; changing "A" to "B" gives an
            // inverse that sets "A", and running that inverse yields one that sets "B" again.
            undoCommand = new ChangeCommentCommand(document, oldComment, redoRequested, !isUseLongDescription());
            spectrum.setComment(newComment);
            effectTab.setModified(true);
        }
    }

    private final Processor document;
    private boolean redoRequested;
    private final String newComment;
    private ChangeCommentCommand undoCommand;
}
